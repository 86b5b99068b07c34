/*
 * Holds an editable table of layer 2 control protocol settings: three MAC-address ranges plus a
 * fourth row, each with a use flag and a disposition enumeration, kept in a map keyed by row MOID
 * string. Reads go through getValue, which first re-labels every disposition for the model's
 * current UniLayer and then returns an iterator over the rows. Writes go through setValue and
 * editRow, which merge attributes into an existing row. validate reads rows back through getValue,
 * checks three of them for start not above end and for overlap, and publishes the first error, or
 * null, to the model attribute UNI_L2CP_SettingsError.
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
import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.wfm.TableView;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.im.tech.es.L2CPRangeMacAddress;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

/**
 * UNIL2CPSettings implementation with MAC address ranges.
 *
 */
public class UNIL2CPSettingsImpl extends ModelAttribute implements TableView, UNIL2CPSettings {
	/**
	 * Disposition enumeration used while the model's UniLayer is 1; adjustLayerChange switches
	 * between this id and the layer 2 one.
	 */
	private static final String UNI_DISP_ENUM_L1 = "UNI_L2_CONTROL_PROT_DISP_L1";

	private static final String UNI_DISP_ENUM_L2 = "UNI_L2_CONTROL_PROT_DISP_L2";

	private static final String UNI_RANGE_ENUM = "LAYER2_CONTROL_PROTOCOLS";

	/** Attribute IDs in AttributeList */
	 private static final String ATTS_ID = "Id";

	 private static final String ATTS_USE = "Use";

	 private static final String ATTS_RANGE = "Range";

	 private static final String ATTS_FROM = "From";

	 private static final String ATTS_TO = "To";

	 private static final String ATTS_DISP = "Disposition";

	/**
	 * Column order reported to the table view; init adds each row's attributes in the same order.
	 */
	private String columns[] = {ATTS_ID, ATTS_USE, ATTS_RANGE, ATTS_FROM, ATTS_TO, ATTS_DISP};

	// Key is MOID string, value is an AttributeList
	private TreeMap<String, AttributeList> dataMap = new TreeMap<String, AttributeList>();

	private ContId contId;

	/**
	 * Layer whose disposition enumeration the rows currently carry; starts at 2 because init
	 * builds every disposition with the layer 2 enumeration, so the first getValue rebuilds them
	 * only if UniLayer is 1.
	 */
	private int current_layer = 2;

	public UNIL2CPSettingsImpl(String name, String act, ContId c) {
		super(name, act, null);
		contId = c;
		init();
	}

	/**
	 * Initialize data structures
	 */
	private void init() {
		dataMap.clear();
		// Indexed by row number 1 to 3, so slot 0 is never read; row 1 gets 0..15, row 2 the
		// single value 0x10 and row 3 0x20..0x2f.
		int defaultFrom[] = { 0,  0,  0x10, 0x20 };
		int defaultTo[] =   { 0, 15,  0x10, 0x2f };
		for (int i=1; i<=3; i++) {
			MOID rowId = new MOID("UNIL2CP", "#:" + i, new RID("ESC"));
			AttributeList list = new AttributeList();
			list.add(ATTS_ID, rowId);
			list.add(ATTS_USE, Boolean.TRUE);
			list.add(ATTS_RANGE, new AxxEnum(i, UNI_RANGE_ENUM, contId));
			list.add(ATTS_FROM, new L2CPRangeMacAddress(new Integer(defaultFrom[i])));
			list.add(ATTS_TO, new L2CPRangeMacAddress(new Integer(defaultTo[i])));
			list.add(ATTS_DISP, new AxxEnum(1, UNI_DISP_ENUM_L2, contId));
			dataMap.put(rowId.toString(), list);
		}
		// Fourth row has no use flag and no From/To addresses, only a range id and a disposition;
		// validate expects a Boolean and two addresses in each row it reads.
		MOID rowId = new MOID("UNIL2CP", "#:4", new RID("ESC"));
		AttributeList list = new AttributeList();
		list.add(ATTS_ID, rowId);
		list.add(ATTS_USE, null);
		list.add(ATTS_RANGE, new AxxEnum(4, UNI_RANGE_ENUM, contId));
		list.add(ATTS_FROM, null);
		list.add(ATTS_TO, null);
		list.add(ATTS_DISP, new AxxEnum(1, UNI_DISP_ENUM_L2, contId));
		dataMap.put(rowId.toString(), list);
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
		// Returns a fresh empty collection: this table tracks no pending adds, deletes or edits,
		// since editRow writes straight into dataMap.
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
		// Syncing the enumeration on every read means callers always see rows labelled for the
		// current UniLayer.
		adjustLayerChange();
		return new AxxIteratorWrapper(dataMap.values());
	} // getValue

	/**
	 * Change UNI_L2_CONTROL_PROT_DISP_L# based on layer 1/2 change.
	 */
	private void adjustLayerChange() {
		// If UniLayer is not an AxxEnum, the cast throws; if it is null, value() throws. validate
		// catches either.
		int new_layer = ((AxxEnum)getModel().getValue("UniLayer")).value();
		if (current_layer != new_layer) {
			// Adjust disp enumeration
			String eid = new_layer == 1 ? UNI_DISP_ENUM_L1 : UNI_DISP_ENUM_L2;
			// On layer 1, disposition values 2 and 4 are not allowed and are reset to defval;
			// moving to layer 2 keeps every value and only swaps the enumeration id. Example: a
			// row holding 4 when going from 2 to 1 becomes value 1 of the L1 enumeration.
			int illegals[] = new_layer == 1 ? new int[]{2,4} : new int[0];
			int defval = 1;
			Iterator<AttributeList> iter = dataMap.values().iterator();
			while (iter.hasNext()) {
				AttributeList row = iter.next();
				AxxEnum disp = (AxxEnum)(row.getValue(ATTS_DISP));
				int disp_val = disp.value();
				// check if we have an illegeal value
				for (int i=0; i<illegals.length; i++) {
					if (disp_val == illegals[i]) {
						disp_val = defval;
					}
				}
				// Every row gets a new AxxEnum even when its value is unchanged, because the
				// enumeration id differs between layers.
				row.set(ATTS_DISP, new AxxEnum(disp_val, eid, contId));
			}
			// Recorded only after all rows are rewritten, so the rewrite is skipped until UniLayer
			// changes again.
			current_layer = new_layer;
		}
	} // adjustLayerChange

	/*
	 * (non-Javadoc)
	 * @see no.dravivio.im.common.wfm.WFMAttributeHolderInterface#setValue(java.lang.Object)
	 */
	public void setValue(Object data) {
		AttributeList newList = (AttributeList) data;
		editRow(newList);
	} // setValue

	/**
	 * Merges a partial row: each attribute in newRow replaces the same-named attribute of the
	 * stored row, and attributes newRow lacks are kept. An id not in dataMap is ignored silently,
	 * while a missing ID attribute or a null MOID throws.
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
	 * Runs the checks in order (ranges 1, 2 and 3 for start not above end, then overlap) and stops
	 * at the first message.
	 */
	public boolean validate() {
		try {
			// get all the data
			boolean usage[] = new boolean[3];
			int from[] = new int[3];
			int to[] = new int[3];
			// Going through getValue also applies any pending layer change before the values are
			// read.
			AxxIterator dataIter = (AxxIterator) getValue();
			// Asks for three rows; if fewer come back, the remaining slots keep false, 0 and 0 and
			// pass every check.
			Object next_n[] = dataIter.next_n(3);
			for (int i=0; i<next_n.length; i++) {
				AttributeList data = (AttributeList) next_n[i];
				// A null Use flag or a null From/To address makes these lines throw, and the catch
				// below then accepts the settings.
				usage[i] = ((Boolean) data.getValue(ATTS_USE)).booleanValue();
				from[i] = ((L2CPRangeMacAddress)data.getValue(ATTS_FROM)).getValue();
				to[i] = ((L2CPRangeMacAddress)data.getValue(ATTS_TO)).getValue();
			} // for i ...
			String err_msg = checkFromLessThanTo(usage[0], from[0], to[0], 1);
			if (err_msg==null) {
				err_msg = checkFromLessThanTo(usage[1], from[1], to[1], 2);
			}
			if (err_msg==null) {
				err_msg = checkFromLessThanTo(usage[2], from[2], to[2], 3);
			}
			// Range numbers used in error messages, matching array positions 0 to 2.
			int ranges[] = { 1, 2, 3 };
			if (err_msg==null) {
				err_msg = checkForIntersectingRanges(usage, from, to, ranges);
			}
			if (err_msg!=null) {
				getModel().set("UNI_L2CP_SettingsError", err_msg);
				return false;
			}
			else {
				getModel().set("UNI_L2CP_SettingsError", null);
				return true;
			}
		} catch (Exception ex) {
			// Any failure while reading or checking leaves UNI_L2CP_SettingsError as it was and
			// accepts the settings.
			log.warn("Validation failed", ex);
			// don't block user on error
			return true;
		}
	} // validate

	/**
	 * Check if enabled ranges intersects each other.
	 * @param usage Values for the "Use" column.
	 * @param from Values for the "From" column.
	 * @param to Values for the "To" column.
	 * @param ranges The number for each range (1, 2, 3).
	 */
	private String checkForIntersectingRanges(boolean usage[], int from[], int to[], int ranges[]) {
		String err_msg = null;
		// Enabled ranges keyed by start address, each stored as {from, to, rangeNr}, so values
		// come back in ascending start order.
		TreeMap<Integer, int[]> sorted_by_from = new TreeMap<Integer, int[]>();
		// start filling list
		for (int i=0; i<from.length && err_msg==null; i++) {
			if (usage[i]) {
				Integer key = new Integer(from[i]);
				int existing[] = sorted_by_from.get(key);
				// Two enabled ranges with the same start always overlap, and the map can hold only
				// one of them, so this is reported at once.
				if (existing==null) {
					sorted_by_from.put(key, new int[]{from[i], to[i], ranges[i]});
				} else {
					// boom - problem!
					err_msg = "Invalid settings. Intersecting ranges: Range " +
					existing[2] + " and Range " + ranges[i] + "";
				}
			}
		} // for i ...
		// start checking
		if (err_msg==null) {
			int sorted_ranges[][] = new int[0][0];
			// Checking neighbours in start order is enough: for sorted ranges 0..15, 16..16 and
			// 32..47, each next start is above the previous end; if range 2 started at 15, then
			// 15<=15 reports Range 1 and Range 2.
			sorted_ranges = sorted_by_from.values().toArray(sorted_ranges);
			for (int i=0; i<sorted_ranges.length && err_msg==null; i++) {
				int end = sorted_ranges[i][1];
				if (sorted_ranges.length>i+1) {
					int next_start = sorted_ranges[i+1][0];
					if (next_start<=end) {
						// boom - problem!
						err_msg = "Invalid settings. Intersecting ranges: Range " +
						sorted_ranges[i][2] + " and Range " + sorted_ranges[i+1][2] + "";
					}
				}
			} // for i ...
		} // if err_msg==null
		return err_msg;
	} // checkForIntersectingRanges

	/**
	 * Check that from is less than or equal to to.
	 * In case of problems, return error message, null otherwise.
	 */
	private String checkFromLessThanTo(boolean inUse, int from, int to, int rangeNr) {
		// Disabled ranges are never rejected, and equal bounds such as 0x10..0x10 pass.
		if (inUse && from > to) {
			return "Range " + rangeNr + " is invalid. Range start must be less or equal to range end";
		}
		return null;
	} // checkFromLessThanTo

} // class UNIL2CPSettingsImpl
