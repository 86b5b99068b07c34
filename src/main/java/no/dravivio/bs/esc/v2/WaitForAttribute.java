package no.dravivio.bs.esc.v2;

import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;

/**
 * This (experimental) attribute is used in cases where you need to wait for one attribute
 * to become true (as specified in attribute name e.g. "Done") before continuing (e.g. in the
 * get block of the RPC controlling the attribute to be waited for).
 * This attribute will make up to 4 attempts at a 250ms interval before returning if the
 * corresponding attribute is never set to true.
 *
 */
public class WaitForAttribute extends ModelAttribute {

	private String wait_att_id = null;

	public WaitForAttribute(String name, String actGroup, Object defData, String waitAtt) {
		super(name, actGroup, defData);
		wait_att_id = waitAtt;
	} // Constructor
	
	/*
	 * (non-Javadoc)
	 * @see no.dravivio.im.common.wfm.WFMAttributeHolderInterface#getValue()
	 */
	public Object getValue() {
		int wait_max = 4;
		int wait_cnt = 0;
		boolean wait = true;
		// Polling stops at the first true value or after 4 reads, which gives up to about one
		// second of sleep in total.
		while (wait && wait_cnt<wait_max) {
			wait_cnt++;
			// A null value for the awaited attribute throws an exception here.
			Boolean state = (Boolean)getModel().getValue(wait_att_id);
			if (state.booleanValue()) {
				wait = false;
			} else {
				try {
					// An interrupt stops the polling and is kept for the caller.
					Thread.sleep(250);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		if (wait) {
			log.warn("Returning for " + getName() + " before state " + wait_att_id + " returned true");
		}
		// The value is returned even if the wait timed out. The timeout is only logged.
		return super.getValue();
	} // getValue
	
} // class WaitForAttribute
