// Stand-in for the management framework's refusal of an operation on attributes, with its message object.
package no.dravivio.mgt;

public class AttributesOperationException extends RuntimeException
{
	/** The refusal's message. */
	public static class Msg implements java.io.Serializable
	{
		private final String msg;

		Msg(String msg)
		{
			this.msg = msg;
		}

		public String getMsg()
		{
			return msg;
		}
	}

	public AttributesOperationException(String msg)
	{
		super(msg);
	}

	public Msg getMsg()
	{
		return new Msg(getMessage());
	}
}
