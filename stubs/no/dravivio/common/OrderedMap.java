// Stand-in for the framework's map that keeps its keys in insertion order.
package no.dravivio.common;

public class OrderedMap extends java.util.LinkedHashMap
{
}
