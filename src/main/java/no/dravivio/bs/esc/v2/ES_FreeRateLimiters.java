/*
 * Per-UNI attribute that fills itself in lazily: a missing value makes getValue invoke
 * resolveFreeRateLimiters on ethServ through the management server, store the Integer it returns
 * and read it again.
 */
package no.dravivio.bs.esc.v2;

import no.dravivio.mgt.MOID;

public class ES_FreeRateLimiters extends UNIContextAttributeImpl {

	private MOID ethServ = null;
	
	public ES_FreeRateLimiters(MOID ethServ, String name, String act, Object def) {
		super(name,act,def);
		this.ethServ = ethServ;
	}

	
	@Override
	public Object getValue(Object unikey)
    {
        Object rc = super.getValue(unikey);
        if(rc==null){
        	ensureLoaded((MOID)unikey);
        	rc = super.getValue(unikey);
        }
        return rc;
    }

	
	/**
	 * Failures are ignored and nothing is stored, so the caller gets null and a later getValue
	 * retries the lookup.
	 */
	private void ensureLoaded(MOID uni) {
		if(uni !=null){
			try {
				Object[] args = new Object[] {uni};
				String[] sigs = new String[] {uni.getClass().getName()};
				Integer rc = (Integer) getManagementServer().invoke(ethServ,"resolveFreeRateLimiters", args, sigs);
				
				super.setValue(uni, rc);
			} catch (Exception ex) {
				//NOOP
			}
		}
	}

		
}
