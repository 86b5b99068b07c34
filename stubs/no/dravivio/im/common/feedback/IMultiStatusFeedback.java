// Stand-in for the framework's feedback of a multi-step commit: one row per step, and the caller's choice
// when a step fails.
package no.dravivio.im.common.feedback;

import no.dravivio.mgt.MOID;

public interface IMultiStatusFeedback
{
	/** Adds a row for the step; text[0] is its title. */
	public void registerFeedback(MOID key, String[] text);

	public void updateFeedback(MOID key, FeedbackAttributes atts);

	/** Asks what to do after a failed step: 1 roll back, 2 retry, 3 continue. */
	public int requestErrorHandling(MOID source, int code, String operation, String hint, Throwable cause, int options);
}
