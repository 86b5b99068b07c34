// Stand-in for the framework's multi-status feedback constants: the options offered on a failed step.
package no.dravivio.im.common.feedback;

public class BasicMultiStatusFeedback
{
	public static final int ROLLBACK = 1;
	public static final int RETRY = 2;
	public static final int CONTINUE = 3;
	public static final int OPT_ROLLBACK_RETRY_CONTINUE = 7;
}
