package no.dravivio.bs.esc.v2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.im.common.wfm.TableView;
import no.dravivio.im.common.wfm.WFTable;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * Implementation class for a local UNI-context table. Supporting TableView
 * and WFTable. Uses the local UNI-MOID for super-attribute context.
 *
 */
public abstract class UNIContextTable extends ModelAttribute implements TableView, WFTable {
	
	/**
	 * Maps UNI MOID to that UNI's rows, keyed by row id. Callers must put an inner map for a UNI
	 * before addRow, editRow or deleteRow run for it, or they throw NullPointerException.
	 */
	protected Map<MOID, Map<MOID, AttributeList>> uniDataMap = new HashMap<MOID, Map<MOID, AttributeList>>();
	
	protected int idSeqNum = 0;
	
	
	public UNIContextTable(String name, String act) {
		super(name, act, null);
	}
	
	// --- TO BE SUBCLASSED ----------------------------------------
	
	/**
	 * Returns the class-name of table rows.
	 * @return String
	 */
	protected abstract String getRowClassname();

	/**
	 * Load all rows for this attribute.
	 * @return Iterator
	 */
	protected abstract AxxIterator loadTable();
	
	
	// --- Interface WFTable ---------------------------------------
	
	public Map<MOID, Map<MOID, AttributeList>> getAddMap() {
		return uniDataMap;
	}


	/**
	 * Deletes and edits are never tracked separately; each call returns a new empty collection, so
	 * everything goes through the add map.
	 */
	public Set<MOID> getDeleteSet() {
		return new HashSet<MOID>();
	}


	public Map<MOID, Map<MOID, AttributeList>> getEditMap() {
		return new HashMap<MOID, Map<MOID, AttributeList>>();
	}

	// --- Helper methods ------------------------------------------
 
	protected Object getCurrentSelectedUNI() {
		
		Object currentSelection = getModel().getValue("EsCurrentUNI");
		if (currentSelection instanceof MOID) {
			UNISelectionTableImpl table = 
				(UNISelectionTableImpl)getModel().getAttribute("EsSelectedUnis");
			AttributeList currentRow = table.getAddMap().get(currentSelection);
			if (currentRow != null) {
				AxxAttributeListEnum currentUNIData = (AxxAttributeListEnum)currentRow.getValue("UNI");
				MOID uniMoid = (MOID)((AttributeList)currentUNIData.getLabel()).getValue("Id");
				return uniMoid;
			}
		}
		return null;
	}


	// --- Table manipulation methods ------------------------------
	/**
	 * Adds a new row to the table attribute.
	 * @param newRow
	 * @return The created rows id, or null if no UNI is selected
	 */
	public MOID addRow(AttributeList newRow) {

		Object curr_selected = getCurrentSelectedUNI();
		if (curr_selected instanceof MOID) {
			
			// The inner map is not created here; it must already exist for the selected UNI.
			Map<MOID, AttributeList> currentUniData = uniDataMap.get(curr_selected);
			MOID rowId = createMoid();
			// The Id is set before initRowAttributes so that overrides can see it.
			newRow.add("Id", rowId);
			initRowAttributes(newRow);
			currentUniData.put(rowId, newRow);
			return rowId;
			
		}
		return null;
	}
	
	
	/**
	 * Override to add more default values to new rows.
	 * @param newRow
	 */
	protected void initRowAttributes(AttributeList newRow) {
		// To be overridden
	}


	/**
	 * Edits a row in the table attribute.
	 * @param editedRow
	 */
	public void editRow(AttributeList editedRow) {
		
		Object curr_selected = getCurrentSelectedUNI();
		if (curr_selected instanceof MOID) {

			Map<MOID, AttributeList> currentUniData = uniDataMap.get(curr_selected);
			Attribute uni_row_id_att = editedRow.getAttribute("Id");
			if (uni_row_id_att == null){
				throw new RuntimeException("No ID in Attribute List"); 
			}
			MOID rowId = (MOID)uni_row_id_att.getValue();
			if (rowId == null){
				throw new RuntimeException("No MOID value in ID attribute");
			}
			AttributeList currentRow = currentUniData.get(rowId);
			if (currentRow != null) {
				// Each attribute is replaced by name, so attributes not in editedRow stay the
				// same. An unknown row id is ignored without an error.
				for (int i = 0; i < editedRow.size(); i++) {
					Attribute newAtt = (Attribute)editedRow.get(i);
					currentRow.removeAttribute(newAtt.getName());
					currentRow.add(newAtt);
				}
			}
		}
	}


	/**
	 * Removes the row with <code>rowId</code> id from the table attribute.
	 * @param rowId
	 */
	public void deleteRow(MOID rowId) {

		Object curr_selected = getCurrentSelectedUNI();
		if (curr_selected instanceof MOID) {
			Map<MOID, AttributeList> currentUniData = uniDataMap.get(curr_selected);
			Object test = currentUniData.remove(rowId);
			if (test == null){
				log.warn("Nothing to remove:" + rowId);
			}
		}
	}


	/**
	 * Removes all changes done for this UNI context.
	 */
	public void flushUNIData(MOID uniMoid) {
		uniDataMap.remove(uniMoid);
	}
	
	
	/**
	 * Returns the rows of this table.
	 * @return AxxIterator
	 */
	@Override
	public Object getValue() {
		// Reads rows from loadTable, not from uniDataMap, so pending rows added here do not show
		// up in the value.
		return loadTable();
	}


	@Override
	public void setValue(Object data) {
		// Works only with an AttributeList that contains an "Id"; any other type throws
		// ClassCastException.
		AttributeList newList = (AttributeList)data;
		this.editRow(newList);
	}


	/**
	 * row and seqNum are not used; ids come from the shared counter.
	 */
	public MOID createRowId(AttributeList row, int seqNum) {
		return createMoid();
	}


	/**
	 * Create a row id for the table type. Override the method
	 * <code>getRowClassname()</code> to create more specific id.
	 * @return id generated
	 */
	protected MOID createMoid() {
		// Ids are "#0", "#1" and so on, counting for the whole table rather than per UNI, so ids
		// stay unique across UNIs.
		MOID moid =  new MOID (getRowClassname(), "#"+idSeqNum, getModel().getResourceId());
		idSeqNum++;
		return moid;
	}
	
}
