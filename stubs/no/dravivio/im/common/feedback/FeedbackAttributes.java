// Stand-in for the framework's update of one feedback row: progress (0..100, -666 error, -66 rollback) and
// the operation text.
package no.dravivio.im.common.feedback;

public class FeedbackAttributes implements java.io.Serializable
{
	private int progress;
	private String operation;

	public int getProgress()
	{
		return progress;
	}

	public void setProgress(int progress)
	{
		this.progress = progress;
	}

	public String getOperation()
	{
		return operation;
	}

	public void setOperation(String operation)
	{
		this.operation = operation;
	}
}
