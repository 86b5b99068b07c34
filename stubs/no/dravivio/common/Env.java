// Stand-in for the framework's configuration tree: an XML file (or text) read into nested elements that
// dotted keys address ("NR.Device.partnumber"); the root element itself is not part of a key.
package no.dravivio.common;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class Env
{
	private static final Env GLOBAL = new Env();
	private final List names = new ArrayList();
	private final List children = new ArrayList();
	private String text = "";

	/** The global settings (none are configured here, so every caller gets its default). */
	public static Env getInstance()
	{
		return GLOBAL;
	}

	public Env()
	{
	}

	/** Reads the file; a missing or unreadable file gives an empty Env. */
	public Env(String xmlFile, boolean required)
	{
		if (new File(xmlFile).isFile())
		{
			try (Reader r = new FileReader(xmlFile))
			{
				load(r, xmlFile);
			}
			catch (java.io.IOException e)
			{
				Logger.getLogger(Env.class).warn("Unable to read " + xmlFile, e);
			}
		}
	}

	/** Replaces the content with the XML read; 0 when read, 2 when it could not be parsed. */
	public int load(Reader r, String name)
	{
		names.clear();
		children.clear();
		try
		{
			fill(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(r)).getDocumentElement());
			return 0;
		}
		catch (Exception e)
		{
			Logger.getLogger(Env.class).warn("Unable to parse " + name, e);
			return 2;
		}
	}

	private void fill(Element e)
	{
		StringBuilder b = new StringBuilder();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
			{
				Env c = new Env();
				c.fill((Element) n);
				names.add(n.getNodeName());
				children.add(c);
			}
			else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				b.append(n.getNodeValue());
			}
		}
		text = b.toString().trim();
	}

	/** Number of child elements. */
	public int size()
	{
		return children.size();
	}

	/** The first element at the dotted key, or null. */
	public Env getEnv(String key)
	{
		Env e = this;
		String[] path = key.split("\\.");
		for (int i = 0; e != null && i < path.length; i++)
		{
			int at = e.names.indexOf(path[i]);
			e = at < 0 ? null : (Env) e.children.get(at);
		}
		return e;
	}

	/** Every element at the dotted key (the last part may repeat), as Envs; empty when none. */
	public ArrayList getList(String key)
	{
		ArrayList l = new ArrayList();
		int dot = key.lastIndexOf('.');
		Env parent = dot < 0 ? this : getEnv(key.substring(0, dot));
		for (int i = 0; parent != null && i < parent.names.size(); i++)
		{
			if (parent.names.get(i).equals(key.substring(dot + 1)))
			{
				l.add(parent.children.get(i));
			}
		}
		return l;
	}

	/** The text of the element at the dotted key, or null. */
	public String getString(String key)
	{
		Env e = getEnv(key);
		return e == null ? null : e.text;
	}

	public String getString(String key, String def)
	{
		String s = getString(key);
		return s == null ? def : s;
	}

	public long getLong(String key, long def)
	{
		try
		{
			return Long.parseLong(getString(key));
		}
		catch (RuntimeException e)
		{
			return def;
		}
	}
}
