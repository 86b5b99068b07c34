// Stand-in for a management notification: its source MO and text.
package no.dravivio.mgt.notification;

public class Notification implements java.io.Serializable
{
	private final Object source;
	private final String text;

	public Notification(Object source, String text)
	{
		this.source = source;
		this.text = text;
	}

	public Object getSource()
	{
		return source;
	}

	public String getAdditionalText()
	{
		return text;
	}

	public String toString()
	{
		return getClass().getSimpleName() + "[" + source + ": " + text + "]";
	}
}
