package no.dravivio.bs.esc.v2;

import java.util.ArrayList;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MoAttributeList;

/**
 * This class tries to lookup all  existing UNIs and store their names.
 * Types supported:
 * <ul><li>String[], containing all UNI names</li></ul>
 *
 * Data is resolved from the given MOID using the queryAllUNIs method, which returns an
 * AxxIterator over MoAttributeList objects. Then, just the "UniName" attribute value is
 * fetched. Note that uniqueness is not validated here.
 *
 */
public class UsedUNINames extends ModelAttribute {
	
	private static Logger log = Logger.getLogger();
	
	private MOID ethServ = null;
	
	private String all_names[] = null;
	
	/**
	 * Constructor. 
	 * @param ethServ MOID for EthServiceProfile MO where queryAllUNIs operation can resolve the data
	 * @param name Name of the attribute, mandatory for super class.
	 * @param act Action group, mandatory for super class.
	 */
	public UsedUNINames(MOID ethServ, String name, String act) {
		super(name, act, null);
		this.ethServ = ethServ;
	} // UsedUNINames
	
	/**
	 * Returns the UNI names, resolving them on first use.
	 */
	public Object getValue() {
		// Names are fetched only once and cached until reset. If the lookup fails, all_names stays
		// null, so the lookup is retried on the next call and null is returned.
		if (all_names==null) {
			resolveAllUNIs();
		}
		return all_names;
	} // getValue
	
	/**
	 * Reset internal state so values are refreshed on next attribute getValue call.
	 */
	public void reset() {
		all_names = null;
	}

	/**
	 * Retrieve UNI names
	 */
	private void resolveAllUNIs() {
		Object args[] = new Object[0];
		String sigs[] = new String[0];
		AxxIterator uniIter = null;
		try {
			uniIter = (AxxIterator)getManagementServer().invoke(ethServ, "queryAllUNIs", args, sigs);
			ArrayList holder = new ArrayList();
			while (uniIter.hasNext()) {
				// The result is read in batches of up to 10. The UniName values are cast to String
				// and duplicates or nulls are kept.
				Object next_n[] = uniIter.next_n(10);
				for (int i=0; i<next_n.length; i++) {
					MoAttributeList next = (MoAttributeList)next_n[i];
					String uniName = (String)next.getValue("UniName");
					holder.add(uniName);
				}
			}
			all_names = new String[holder.size()];
			all_names = (String[])holder.toArray(all_names);
		}
		catch (Exception e) {
			log.error("resolveAllUNIs failed", e);
		}
		finally {
			if (uniIter != null) {
				uniIter.close();
			}
		}
	} // resolveAllUNIs
	
} // UsedUNINames
