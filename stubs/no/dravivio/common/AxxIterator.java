// Stand-in for the framework's remote iterator: elements are fetched in batches of at most n.
package no.dravivio.common;

public interface AxxIterator
{
	public boolean hasNext();

	/** Up to max next elements; at least one while hasNext() is true. */
	public Object[] next_n(int max);

	public void close();
}
