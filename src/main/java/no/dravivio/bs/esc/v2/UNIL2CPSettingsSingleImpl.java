/*
 * Holds one disposition row per layer 2 control protocol: fifteen rows keyed by MOID string, each
 * with a protocol enumeration, a disposition and a destination-address enumeration. getValue first
 * calls adjustLayerChange. On a UniLayer change, that method resets every row's disposition to a
 * layer-dependent default value, under an enumeration id chosen by protocol label and by whether
 * the network element enables feature model_1_5_8. setValue and editRow merge a partial row into
 * the stored one, and validate accepts any state.
 */
package no.dravivio.bs.esc.v2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import no.dravivio.bs.esc.UNIL2CPSettings;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.wfm.TableView;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

/**
 * UNIL2CPSettings implementation with one row per protocol.
 *
 */
public class UNIL2CPSettingsSingleImpl extends ModelAttribute implements TableView, UNIL2CPSettings {
	private static final String UNI_L2_CONTROL_PROT_DISP_L1_MAC_PAUSE = "UNI_L2_CONTROL_PROT_DISP_L1_MAC_PAUSE";

	private static final String MAC_PAUSE = "MAC Pause";

	/**
	 * Enumeration values used as disposition defaults: DISCARD for the initial rows and after a
	 * switch to layer 2, FWD_UNCHANGED after a switch to layer 1.
	 */
	private static final int DISCARD = 1;
	private static final int FWD_UNCHANGED = 5;

	private static final String LABLE_LINK_OAM = "Link OAM";

	private static final String LACP = "Link Aggregation Control Protocol (LACP)";

	private static final String LAMP = "Link Aggregation Marker Protocol (LAMP)";

	private static final String BPDU = "Customer Bridge Protocol Data Unit (BPDU)";

	private static final String PROVIDER_BPDU = "Provider Bridge Protocol Data Unit (BPDU)";

	private static final String UNI_L2_CONTROL_PROT_DISP_FWD_UNCHANGED = "UNI_L2_CONTROL_PROT_DISP_FWD_UNCHANGED";

	private static final String NA_ENUM = "NAEnum";

	private static final String ESC = "ESC";

	/**
	 * Protocol enumeration values 1 to this count, one row each.
	 */
	private static final int NUMBER_OF_PROTOCOLS = 15;

	private final String ATTS_ID = "Id";

	private final String ATTS_DISP = "Disposition";

	private final String ATTS_PROTOCOL = "Protocol";

	private final String ATTS_DEST_ADDRESS = "DaMac";

	/**
	 * Starts at 2 to match init, which builds every disposition under the layer 2 enumeration.
	 */
	private int currentLayer = 2;

	private final String UNI_DISP_ENUM_L1 = "UNI_L2_CONTROL_PROT_DISP_L1";

	private final String UNI_DISP_ENUM_L2 = "UNI_L2_CONTROL_PROT_DISP_L2";

	private final String UNI_DISP_ENUM = "UNI_L2_CONTROL_PROT_DISP_L2";

	private final String UNI_PROTOCOL_ENUM = "SINGLE_LAYER2_CONTROL_PROTOCOLS";

	private final String UNI_L2_CONTROL_PROT_DISP_L1_LINK_OAM = "UNI_L2_CONTROL_PROT_DISP_L1_LINK_OAM";

	private String columns[] = {ATTS_ID, ATTS_DISP, ATTS_PROTOCOL, ATTS_DEST_ADDRESS};

	// Key is MOID string, value is an AttributeList
	private TreeMap<String, AttributeList> dataMap = new TreeMap<String, AttributeList>();

	private ContId contId;

	public UNIL2CPSettingsSingleImpl(String name, String act, ContId c) {
		super(name, act, null);
		contId = c;
		init();
	}

	/**
	 * Initialize data structures
	 */
	private void init() {
		dataMap.clear();
		for (int i=1; i<=NUMBER_OF_PROTOCOLS; i++) {
			// Zero-pads the row number to two digits, so row 3 gets id #:03 and row 12 gets #:12.
			MOID rowId = new MOID("UNIL2CPSINGLE", "#:" + (i<10 ? "0" : "") + i, new RID("ESC"));
			AttributeList list = new AttributeList();
			list.add(ATTS_ID, rowId);
			list.add(ATTS_DISP, new AxxEnum(DISCARD, UNI_DISP_ENUM_L2, contId));
			list.add(ATTS_PROTOCOL, new AxxEnum(i, UNI_PROTOCOL_ENUM, contId));
			// Destination address starts as an AxxEnum of the NAEnum enumeration with no value
			// passed.
			list.add(ATTS_DEST_ADDRESS, new AxxEnum(NA_ENUM, contId));
			dataMap.put(rowId.toString(), list);
		}
	}

	/* (non-Javadoc)
	 * @see no.dravivio.im.common.wfm.TableView#getAllColumnNames()
	 */
	public List<String> getAllColumnNames() {
		return Arrays.asList(columns);
	} // getAllColumnNames

	/*
	 * (non-Javadoc)
	 * @see no.dravivio.im.common.wfm.TableView#getAddMap()
	 */
	public Map getAddMap() {
		return new HashMap();
	} // getAddMap

	/*
	 * (non-Javadoc)
	 * @see no.dravivio.im.common.wfm.TableView#getDeleteSet()
	 */
	public Set getDeleteSet() {
		return new HashSet();
	} // getDeleteSet

	/*
	 * (non-Javadoc)
	 * @see no.dravivio.im.common.wfm.TableView#getEditMap()
	 */
	public Map getEditMap() {
		return new HashMap();
	} // getEditMap

	public String getLabel() {
		return "L2CP settings for EVCs";
	} // getLabel

	/*
	 * (non-Javadoc)
	 * @see no.dravivio.im.common.wfm.WFMAttributeHolderInterface#getValue()
	 */
	public Object getValue() {
		adjustLayerChange();
		// Each read first brings the dispositions in line with the current UniLayer.
		return new AxxIteratorWrapper(dataMap.values());
	} // getValue

	/*
	 * (non-Javadoc)
	 * @see no.dravivio.im.common.wfm.WFMAttributeHolderInterface#setValue(java.lang.Object)
	 */
	public void setValue(Object data) {
		AttributeList newList = (AttributeList) data;
		editRow(newList);
	} // setValue

	/**
	 * Change UNI_L2_CONTROL_PROT_DISP_L# based on layer 1/2 change.
	 */
	private void adjustLayerChange() {
		int newLayer = ((AxxEnum) getModel().getValue("UniLayer")).value();
		// Feature lookup happens on every call, even when the layer has not changed and nothing is
		// rewritten.
		boolean supported = getManagementServer().getFeatures(getModel().getNeMoid(), false).isEnabled("model_1_5_8");
		if (currentLayer  != newLayer) {
			// Adjust disp enumeration
			String eid = newLayer  == 1 ? UNI_DISP_ENUM_L1 : UNI_DISP_ENUM_L2;
			// Existing disposition values are not kept; each row is reset to this default.
			// Example: switching from 2 to 1 sets value 5, switching back sets 1.
			int defval = newLayer  == 1 ? FWD_UNCHANGED : DISCARD;
			Iterator<AttributeList> iter = dataMap.values().iterator();
			while (iter.hasNext()) {
				AttributeList row = iter.next();
				AxxEnum protocol = (AxxEnum) (row.getValue(ATTS_PROTOCOL));
				// eid may be overridden for a single row below; it is restored from oldEid at the
				// end of each pass, so the next row starts from the layer's enumeration.
				String oldEid = eid;
				// On layer 1 the Link OAM row uses its own enumeration; the literal equals
				// LABLE_LINK_OAM.
				if (newLayer == 1 && protocol.getLabel().equals("Link OAM")) {
					eid = UNI_L2_CONTROL_PROT_DISP_L1_LINK_OAM;
				}
				// With the feature enabled, the enumeration depends only on the protocol label,
				// not on the layer: BPDU rows use the layer 2 id, MAC Pause, LACP, LAMP and Link
				// OAM use the MAC-pause id, and all others use the forward-unchanged id; the value
				// is still defval.
				if (supported) {
					if (protocol.getLabel().equals(BPDU) || protocol.getLabel().equals(PROVIDER_BPDU)) {
						eid = UNI_DISP_ENUM_L2;
					} else if (protocol.getLabel().equals(MAC_PAUSE) ||
							protocol.getLabel().equals(LACP) || protocol.getLabel().equals(LAMP)
							|| protocol.getLabel().equals(LABLE_LINK_OAM)) {
						eid = UNI_L2_CONTROL_PROT_DISP_L1_MAC_PAUSE;
					} else {
						eid = UNI_L2_CONTROL_PROT_DISP_FWD_UNCHANGED;
					}
					row.set(ATTS_DISP, new AxxEnum(defval, eid, contId));
				} else if (protocol.getLabel().equals(MAC_PAUSE)) {
						eid = UNI_L2_CONTROL_PROT_DISP_L1_MAC_PAUSE;
						row.set(ATTS_DISP, new AxxEnum(DISCARD, eid, contId));
				} else {
					row.set(ATTS_DISP, new AxxEnum(defval, eid, contId));
				}
				eid = oldEid;
			}
			currentLayer  = newLayer;
		}
	} // adjustLayerChange

	/**
	 * Merges a partial row: each attribute in newRow replaces the same-named one in the stored
	 * row. An unknown id is ignored, while a missing ID attribute or a null MOID throws.
	 */
	public void editRow(AttributeList newRow) {
		// find the corresponding row in dataMap and update
		Attribute id = newRow.getAttribute(ATTS_ID);
		if (id==null) {
			throw new RuntimeException("No ID in Attribute List");
		} else {
			MOID rowId = (MOID)id.getValue();
			if (rowId==null) {
				throw new RuntimeException("No MOID value in ID attribute");
			}
			AttributeList currentRow = dataMap.get(rowId.toString());
			if (currentRow!=null) {
				for (int i=0; i<newRow.size(); i++) {
					Attribute newAtt = (Attribute)newRow.get(i);
					currentRow.removeAttribute(newAtt.getName());
					currentRow.add(newAtt);
				} // for i ...
			}
		}
	} // editRow

	/**
	 * No cross-row checks are made, so every table state is accepted.
	 */
	public boolean validate() {
		return true;
	} // validate


} // class UNIL2CPSettingsSingleImpl
