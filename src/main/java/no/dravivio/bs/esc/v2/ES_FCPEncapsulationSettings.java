/*
 * Per-UNI attribute that fills itself in lazily: when no value is stored for a UNI, getValue asks
 * the management server to invoke resolveCurrentFCPEncapsulation on ethServ, stores the AxxEnum it
 * returns and reads it again.
 */
package no.dravivio.bs.esc.v2;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.MOID;

public class ES_FCPEncapsulationSettings extends UNIContextAttributeImpl {

	private MOID ethServ = null;
	
	public ES_FCPEncapsulationSettings(MOID ethServ, String name, String act, Object def) {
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
	 * The signature is the UNI's runtime class name. On any failure nothing is stored, so getValue
	 * returns null and the next call tries again.
	 */
	private void ensureLoaded(MOID uni) {
		if(uni !=null){
			try {
				Object[] args = new Object[] {uni};
				String[] sigs = new String[] {uni.getClass().getName()};
				AxxEnum rc = (AxxEnum) getManagementServer().invoke(ethServ,"resolveCurrentFCPEncapsulation", args, sigs);
				
				super.setValue(uni, rc);
			} catch (Exception ex) {
				//NOOP
			}
		}
	}

		
}
