// Stand-in for the framework's AxxIterator over a collection, an iterator with a Transformer, or another
// AxxIterator with a Closure run on each element as it is consumed.
package no.dravivio.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.Transformer;

public class AxxIteratorWrapper implements AxxIterator
{
	private final Iterator it;
	private final AxxIterator inner;
	private final Transformer transformer;
	private final Closure closure;

	public AxxIteratorWrapper(List list)
	{
		this((Collection) list);
	}

	public AxxIteratorWrapper(Collection c)
	{
		this(c.iterator(), null);
	}

	public AxxIteratorWrapper(Iterator it, Transformer transformer)
	{
		this.it = it;
		this.transformer = transformer;
		this.inner = null;
		this.closure = null;
	}

	public AxxIteratorWrapper(AxxIterator inner, Closure closure)
	{
		this.it = null;
		this.transformer = null;
		this.inner = inner;
		this.closure = closure;
	}

	public boolean hasNext()
	{
		return inner != null ? inner.hasNext() : it.hasNext();
	}

	public Object[] next_n(int max)
	{
		if (inner != null)
		{
			Object[] got = inner.next_n(max);
			for (int i = 0; closure != null && i < got.length; i++)
			{
				closure.execute(got[i]);
			}
			return got;
		}
		List out = new ArrayList();
		while (out.size() < max && it.hasNext())
		{
			Object o = it.next();
			out.add(transformer == null ? o : transformer.transform(o));
		}
		return out.toArray();
	}

	public void close()
	{
		if (inner != null)
		{
			inner.close();
		}
	}
}
