// Stand-in for the framework's status feedback that a caller hands to a long operation (text and progress).
package no.dravivio.common;

public interface IStatusFeedback
{
	/** Appends text to the status message. */
	public void setStatusText(String text);

	public void setStatusText(String text, int level);

	/** Progress in percent; 100 = done. */
	public void setStatusProgress(int progress);

	public void setStatus(Object name, Object value);
}
