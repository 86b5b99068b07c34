package no.dravivio.bs.esc.v2;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.bs.esc.UNIContextAttribute;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * Implmentation for local UNI-context attributes.
 *
 */
public class UNIContextAttributeImpl extends ModelAttribute
			implements UNIContextAttribute {

	/**
	 * Values are stored in a Map per UNI.
	 */
	protected Map uniDataMap = new HashMap();
	
	/**
	 * The default value, returned for UNIs without a stored value.
	 */
	protected Object defaultValue = null;

	
	/**
	 * Nothing is passed to the base class as a value, because values live in uniDataMap per UNI;
	 * def is returned for UNIs that have no stored value.
	 */
	public UNIContextAttributeImpl(String name, String act, Object def) {
		super(name, act, null);
		this.defaultValue = def;
	}
	
	
	/**
	 * Get the MOID of the current selected UNI-row.
	 * @return the currently selected uni-mo
	 */
	protected Object getCurrentSelectedUNI() {
		
		Object currentSelection = getModel().getValue("EsCurrentUNI");
		if (currentSelection instanceof MOID) {
			UNISelectionTableImpl table = (UNISelectionTableImpl)getModel().getAttribute("EsSelectedUnis");
			AttributeList currentRow = table.getAddMap().get(currentSelection);
			if (currentRow != null) {
				AxxAttributeListEnum currentUNIData = (AxxAttributeListEnum)currentRow.getValue("UNI");
				MOID uniMoid = (MOID)((AttributeList)currentUNIData.getLabel()).getValue("Id");
				return uniMoid;
			}
		}
		// Returns null when no UNI is selected or the selection is not in the selected-UNI table;
		// a null key then reads and writes one shared slot in the HashMap.
		return null;
	}


	@Override
	public Object getValue() {
		MOID m = (MOID)getCurrentSelectedUNI();
		// A stored null cannot be told apart from a missing entry, so both give the default.
		Object rc = uniDataMap.get(m);
		if (rc == null)
			rc = defaultValue;
		return rc;
	}


	/**
	 * Unlike getValue(), this returns null, not the default, for a key with nothing stored.
	 */
	public Object getValue(Object unikey) {
		return uniDataMap.get(unikey);
	}

	
	@Override
	public void setValue(Object data) {
		MOID m = (MOID)getCurrentSelectedUNI();
		uniDataMap.remove(m);
		uniDataMap.put(m, data);
	}
	
	
	public void setValue(Object unikey, Object data) {
		uniDataMap.put(unikey, data);
	}
	

}
