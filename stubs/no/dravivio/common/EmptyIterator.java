// Stand-in for the framework's empty AxxIterator.
package no.dravivio.common;

public class EmptyIterator implements AxxIterator
{
	private static final EmptyIterator INSTANCE = new EmptyIterator();

	public static EmptyIterator getInstance()
	{
		return INSTANCE;
	}

	public boolean hasNext()
	{
		return false;
	}

	public Object[] next_n(int max)
	{
		return new Object[0];
	}

	public void close()
	{
	}
}
