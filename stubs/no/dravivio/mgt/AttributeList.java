// Stand-in for the management framework's ordered list of attributes.
package no.dravivio.mgt;

import java.util.Iterator;

public class AttributeList extends java.util.ArrayList
{
	public AttributeList()
	{
	}

	public AttributeList(int size)
	{
		super(size);
	}

	public void add(String name, Object value)
	{
		add(new Attribute(name, value));
	}

	/** Replaces the named attribute's value, or adds it. */
	public void set(String name, Object value)
	{
		for (int i = 0; i < size(); i++)
		{
			if (((Attribute) get(i)).getName().equals(name))
			{
				set(i, new Attribute(name, value));
				return;
			}
		}
		add(name, value);
	}

	public Attribute getAttribute(int i)
	{
		return (Attribute) get(i);
	}

	public Attribute getAttribute(String name)
	{
		for (Iterator i = iterator(); i.hasNext();)
		{
			Attribute a = (Attribute) i.next();
			if (a.getName().equals(name))
			{
				return a;
			}
		}
		return null;
	}

	public Object getValue(String name)
	{
		Attribute a = getAttribute(name);
		return a == null ? null : a.getValue();
	}

	public void removeAttribute(String name)
	{
		Attribute a = getAttribute(name);
		if (a != null)
		{
			remove(a);
		}
	}

	public boolean containsException()
	{
		for (Iterator i = iterator(); i.hasNext();)
		{
			if (((Attribute) i.next()).isException())
			{
				return true;
			}
		}
		return false;
	}
}
