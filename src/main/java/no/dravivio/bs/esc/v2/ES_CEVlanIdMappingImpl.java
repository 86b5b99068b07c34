/*
 * Backs the "UNI CE-VLAN ID to EVC mapping" table by reading, for the selected UNI, the
 * default-mapping settings and the CeVlanIdToEVC rows through the management server. It publishes
 * the default flags to the model and caches rows per UNI in uniDataMap, so a later load reuses
 * them. The first load returns an iterator wrapped with StoreForUNI, which files each row into the
 * cache by its Id. Later loads iterate the cached rows. validate drains loadTable first, then runs
 * validatePerUNI on each cached UNI that is also selected, and posts the first error to
 * EsUniCeVlansError.
 */
package no.dravivio.bs.esc.v2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import no.dravivio.bs.esc.ESAttribute;
import no.dravivio.bs.esc.ESCEngine;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.AxxInteger;
import no.dravivio.im.common.wfm.oldimpl.Committable;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.TableRef;

import org.apache.commons.collections.Closure;

public class ES_CEVlanIdMappingImpl extends UNIContextTable implements ESAttribute
{

	private static final String ATTS_ID                =  "Id";
	private static final String ATTS_FROM              =  "FromCeVlanId";
	private static final String ATTS_TO                =  "ToCeVlanId";
	private static final String ATTS_SID               =  "ServiceId";
	private static final String ATTS_RELAY_ID          =  "RelayCeVlanId";
	private static final String ATTS_RELAY_ENABEL      =  "RelayCeVlanEnable";

	private static final String NE_ATTS_CEVLAN_SETTINGS = "CeVlanIdToEVCSettings";
	private static final String NE_ATTS_CEVLAN_TABLE    = "CeVlanIdToEVC";

	/**
	 * Passed to getRowIterator so each fetched row carries all these attributes; ATTS_ID is the
	 * key StoreForUNI caches rows under.
	 */
	public static final String[] columns = {
			ATTS_ID,
			ATTS_FROM,
			ATTS_TO,
			ATTS_SID,
			ATTS_RELAY_ID,
			ATTS_RELAY_ENABEL,
	};

	public ES_CEVlanIdMappingImpl(String name, String act)
	{
		super(name, act);
	}
	@Override
	protected String getRowClassname()
	{
		return "no.dravivio.im.bs.esc.ESUNICEVLAN";
	}

	public List<String> getAllColumnNames()
	{
		return Arrays.asList(columns);
	}

	public String getLabel()
	{
		return "UNI CE-VLAN ID to EVC mapping";
	}

	@Override
	protected AxxIterator loadTable()
	{
		getModel().set("EsUniCeVlanStatusReady", Boolean.TRUE);

		AxxIterator it = EmptyIterator.getInstance();

		// Anything other than a MOID, such as no selection, yields the empty iterator and leaves
		// the cache untouched.
		Object currentSelection = getCurrentSelectedUNI();

		if (currentSelection instanceof MOID)
		{
			MOID selectedUNI = (MOID) currentSelection;

			Map<MOID, AttributeList> uniRows = uniDataMap.get(selectedUNI);
			if (uniRows == null)
			{
				try
				{
					// Putting the empty map first marks the UNI as loaded, so a second loadTable
					// takes the cached branch instead of reading the device again.
					uniDataMap.put(selectedUNI, new HashMap<MOID, AttributeList>());
					AttRef cevlan_settings = (AttRef) getManagementServer().getAttribute(selectedUNI,NE_ATTS_CEVLAN_SETTINGS);

					String[] defAtts = new String[]{"UseDefaultMapping","DefaultServiceId"};
					AttributeList atts = getManagementServer().getAttributes(cevlan_settings
							.getMoid(),defAtts);

					Boolean use = (Boolean) atts.getValue(defAtts[0]);
					AxxEnum def = (AxxEnum)atts.getValue(defAtts[1]);

					// Both editability flags are taken from the bundling value before the
					// all-to-one override below changes the default settings.
					Boolean isDefEditable = resolveCEVLANEditable();
					Boolean isTblEditable = resolveCEVLANTableEditable();

					((AxxEnumConstraint) def.getConstraint()).addValue(9999, "(this service)", "");

					// All-to-one bundling (value 2) forces the default mapping on and points it at
					// 9999, the "(this service)" entry just added to the enum's constraint.
					AxxEnum bundling = (AxxEnum) getModel().getAttribute("EsUniServiceMultiplexingBundling").getValue();
					if(bundling!=null&&bundling.value()==2)
					{
						use = Boolean.TRUE;
						def.setValue(9999);
					}

					getModel().set("EsUniDefaultCeVlansEditable",isDefEditable);
					getModel().set("EsUniCeVlansEditable",isTblEditable);
					getModel().set("EsUniDefaultCeVlansEnabled",use);
					getModel().set("EsUniDefaultCeVlansServiceId",def);

					TableRef tr = (TableRef) getManagementServer().getAttribute(cevlan_settings.getMoid(),NE_ATTS_CEVLAN_TABLE);
					AxxMBTableMBean table = (AxxMBTableMBean) MBeanProxy.createInstance(tr.getMoid(), getManagementServer());
					AxxIterator tableIt = table.getRowIterator(columns);//fetch all columns
					// Rows reach the cache only as the caller walks this iterator, which is why
					// validate drains it completely.
					it = new AxxIteratorWrapper(tableIt, new StoreForUNI(selectedUNI));
				}
				catch (Exception e)
				{
					// The empty map is dropped again, so the next load reads the device again.
					uniDataMap.remove(selectedUNI);
					throw new RuntimeException("Could not CeVlanIdToEVC table", e);
				}

			} else
			{
				// The cached path returns stored rows and does not refresh the model flags set on
				// the first load.
				it = new AxxIteratorWrapper(uniRows.values());
			}
		}
		return it;
	}

	
    /**
     * Returns false for bundling values 0 to 3 and true when bundling is unset or has any other
     * value; loadTable stores it as EsUniDefaultCeVlansEditable.
     */
    private Boolean resolveCEVLANEditable()
    {
        AxxEnum bundling = (AxxEnum) getModel().getAttribute("EsUniServiceMultiplexingBundling").getValue();
        if(bundling!=null&&(bundling.value()==0||bundling.value()==3||bundling.value()==1||bundling.value()==2))
        {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
    /**
     * Only all-to-one bundling (value 2) locks the table, matching loadTable forcing the default
     * mapping in that case.
     */
    private Boolean resolveCEVLANTableEditable()
    {
        AxxEnum bundling = (AxxEnum) getModel().getAttribute("EsUniServiceMultiplexingBundling").getValue();
        if(bundling!=null&&bundling.value()==2)
        {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
    
	/**
	 * Recreates the UNI's map if it is missing, so rows still land somewhere even after the entry
	 * has been removed; a row with a repeated Id replaces the earlier one.
	 */
	class StoreForUNI implements Closure
	{
		MOID mapKey = null;

		public StoreForUNI(MOID key)
		{
			mapKey = key;
		}

		public void execute(Object row)
		{
			Map<MOID, AttributeList> allRows = uniDataMap.get(mapKey);
			if (allRows == null)
			{
				allRows = new HashMap<MOID, AttributeList>();
				uniDataMap.put(mapKey, allRows);
			}
			AttributeList rowData = (AttributeList) row;
			MOID rowKey = (MOID) rowData.getValue(ATTS_ID);
			allRows.put(rowKey, rowData);

		}

	}

	/**
	 * Returns true when every selected UNI passes, and writes null or the first error message into
	 * EsUniCeVlansError.
	 */
	public boolean validate()
	{
		try
		{
			//Get selected ones
			ArrayList<MOID> selected_unis = new ArrayList<MOID>();
			AxxIterator selected_iter = (AxxIterator) getModel().getValue("EsSelectedUnis");
			while (selected_iter.hasNext())
			{
				// Selected UNIs arrive in batches of 25; each row's UNI attribute carries an
				// AttributeList label whose Id is the UNI MOID.
				Object[] next_n = selected_iter.next_n(25);
				for (int i = 0; i < next_n.length; i++)
				{
					AttributeList next = (AttributeList) next_n[i];
					AxxAttributeListEnum uniAtt = (AxxAttributeListEnum) next.getValue("UNI");
					AttributeList uniData = (AttributeList) uniAtt.getLabel();
					MOID m = (MOID) uniData.getValue("Id");
					selected_unis.add(m);
				}

			}

			String err_msg = null;
			String uni_id = null;
			//Load entire table
			AxxIterator load_iter = loadTable();
			// The rows themselves are not used here; walking the iterator fills uniDataMap for the
			// current selection.
			while (load_iter.hasNext())
			{
				Object[] next_n = load_iter.next_n(25);
				//Loads all data into map
			}

			Iterator<MOID> iter = uniDataMap.keySet().iterator();
			// Stops at the first error; UNIs that are cached but not selected are skipped without
			// being checked.
			while (iter.hasNext() && err_msg == null)
			{
				MOID key = iter.next();
				Map<MOID, AttributeList> next_uni_ce_vlan = uniDataMap.get(key);
				if (selected_unis.contains(key))
				{
					err_msg = validatePerUNI(key, next_uni_ce_vlan);
				}
				if (err_msg != null)
				{
					uni_id = Committable.prettyPrint(key);
					err_msg = "CE-VLAN ID to EVC mapping validation failed for " + uni_id + "\n  - "
							+ err_msg;
				}

			}
			getModel().set("EsUniCeVlansError", err_msg);

			return err_msg == null;
		}
		catch (Exception e)
		{
			log.error("Validation failed", e);
			// Any exception is logged and validation reports success, leaving EsUniCeVlansError as
			// it was.
			return true;
		}
	}

	/**
	 * Runs the checks in a fixed order and returns null or the first failure: default service
	 * versus "do not use", presence of a mapping, duplicate range starts, bundling rules, then
	 * range order, bounds and overlap. Model values are read per UNI through
	 * UNIContextAttributeImpl.
	 */
	private String validatePerUNI(MOID uniMoid, Map<MOID, AttributeList> next_uni_ce_vlan)
	{
		String err_msg = null;

		//If the default is editable, check that it is not set to "do not use"

		Boolean def_editable = (Boolean) ((UNIContextAttributeImpl) getModel()
				.getAttribute("EsUniDefaultCeVlansEditable")).getValue(uniMoid);
		if (def_editable)
		{
			Boolean def_enabled = (Boolean) ((UNIContextAttributeImpl) getModel().getAttribute(
					"EsUniDefaultCeVlansEnabled")).getValue(uniMoid);
			AxxEnum def_service = (AxxEnum) ((UNIContextAttributeImpl) getModel().getAttribute(
					"EsUniDefaultCeVlansServiceId")).getValue(uniMoid);

			if (def_enabled)
			{
				if (def_service.value() == 0)//Do Not Use
				{
					err_msg = "If Default CE Vlan Mapping is checked, Default Service ID can not be \"do not use\".";
				}
			}
		}

		//Must have at least one...
		if (err_msg == null)
		{
			//Can still have one!
			boolean mapping_exists = false;
			// Only rows whose service id is an AxxEnum count as an existing mapping.
			if (next_uni_ce_vlan.size() != 0)
			{
				Iterator<AttributeList> rows = next_uni_ce_vlan.values().iterator();
				while (rows.hasNext() && !mapping_exists)
				{
					AttributeList next_row = rows.next();
					Object sid_enum = next_row.getValue(ATTS_SID);
					if (sid_enum != null && sid_enum instanceof AxxEnum)
					{
						mapping_exists = true;
					}
				}
			}
			if (!mapping_exists)
			{
				//Check if default
				Boolean def_enabled = (Boolean) ((UNIContextAttributeImpl) getModel().getAttribute(
						"EsUniDefaultCeVlansEnabled")).getValue(uniMoid);
				AxxEnum def_service = (AxxEnum) ((UNIContextAttributeImpl) getModel().getAttribute(
						"EsUniDefaultCeVlansServiceId")).getValue(uniMoid);
				// With no such rows, the UNI passes only if the default is enabled and set to
				// 9999. For example, a disabled default gives "must be configured".
				if (!def_enabled || def_service.value() != 9999)//This service
				{
					err_msg = "CE-VLAN ID to EVC mapping must be configured!";
				}
			}
		}

		//Check for intersections
		TreeMap<Integer, int[]> sorted_by_from = new TreeMap<Integer, int[]>();
		// sorted_by_from holds every row as {from, to} keyed by start; new_rows holds only rows
		// without an AxxInteger or AxxEnum service id, and the bundling checks count only these.
		TreeMap<Integer, int[]> new_rows = new TreeMap<Integer, int[]>();
		Iterator<AttributeList> rows = next_uni_ce_vlan.values().iterator();
		// Does nothing if an earlier check already failed.
		while (rows.hasNext() && err_msg == null)
		{
			AttributeList next_row = rows.next();
			int from = ((AxxInteger) next_row.getValue(ATTS_FROM)).value();
			int to = ((AxxInteger) next_row.getValue(ATTS_TO)).value();
			int sid = -1;
			Object sid_enum = next_row.getValue(ATTS_SID);
			if (sid_enum != null)
			{
				if (sid_enum instanceof AxxInteger)
				{
					sid = ((AxxInteger) sid_enum).value();
				}
				else if (sid_enum instanceof AxxEnum)
				{
					sid = ((AxxEnum) sid_enum).value();
				}
			}

			// This catches only identical starts, such as two rows both starting at 10; overlaps
			// with different starts are found later by the adjacent-pair check.
			Object key = new Integer(from);
			int[] existing = sorted_by_from.get(key);
			if (existing == null)
			{
				sorted_by_from.put(new Integer(from), new int[]
				{ from, to });
				if (sid == -1)
				{
					new_rows.put(new Integer(from), new int[]
					{ from, to });
				}
			}
			else
			{
				String r1 = "(From:" + existing[0] + ", To:" + existing[1] + ")";
				String r2 = "(From:" + from + ", To:" + to + ")";
				err_msg = "Intersecting ranges: Range " + r1 + " and Range " + r2 + "";
			}
		}

		if (err_msg == null)
		{

			//Check bundling versus CE-VLAN
			AxxEnum bndl = (AxxEnum) ((UNIContextAttributeImpl) getModel().getAttribute("EsUniServiceMultiplexingBundling")).getValue(uniMoid);
			if (bndl != null)
			{
				// One-to-one (0 or 3) allows at most one new row, and it must be a single id. For
				// example, (100,100) passes, while (100,105) or two new rows fail.
				if (bndl.value() == 0 || bndl.value() == 3) //One to One
												// Bundling
				{
					int[][] new_values = new int[0][0];
					//Not edited?
					new_values = new_rows.values().toArray(new_values);
					if (new_values.length > 1)
					{
						err_msg = "One-to-one bundling. Only one CE-VLAN ID can be mapped to this service.";
					}
					else if (new_values.length == 1)
					{
						if (new_values[0][0] != new_values[0][1])
						{
							err_msg = "One-to-one bundling. Only one CE-VLAN ID can be mapped to this service.";
						}
					}
				}
				if (bndl.value() == 2) //All-to-One Bundling
				{
					//Only allow default mapping...
					int[][] new_values = new int[0][0];
					//Not edited?
					new_values = new_rows.values().toArray(new_values);
					// Under all-to-one, any new row fails; only the default mapping may be set.
					if (new_values.length > 0)
					{
						err_msg = "All-to-one bundling. Only allowed to specify default mapping.";
					}
				}
				if (bndl.value() == 1) //None
				{
					//Only allow default mapping to this service!
					Boolean def_enabled = (Boolean) ((UNIContextAttributeImpl) getModel().getAttribute(
							"EsUniDefaultCeVlansEnabled")).getValue(uniMoid);
					AxxEnum def_service = (AxxEnum) ((UNIContextAttributeImpl) getModel().getAttribute(
							"EsUniDefaultCeVlansServiceId")).getValue(uniMoid);
					if (def_enabled)
					{
						// With no multiplexing (1), an enabled default may only be 9999 ("this
						// service") or 0 ("do not use").
						if (def_service.value() != 9999 && def_service.value() != 0)//This
																					// service
																					// or
																					// Do
																					// Not
																					// Use!
						{
							err_msg = "No service multiplexing/bundling. Not allowed to configure default mapping to another service.";
						}
					}
				}
			}
		}

		//Check for invalid ranges
		if (err_msg == null)
		{
			int[][] sorted_values = new int[0][0];
			// TreeMap values come out in ascending start order, so comparing neighbours is enough.
			// If an earlier range reaches a later one, it also reaches every range that starts
			// between them.
			sorted_values = sorted_by_from.values().toArray(sorted_values);

			for (int i = 0; i < sorted_values.length && err_msg == null; i++)
			{
				String range = "(From:" + sorted_values[i][0] + ", To:" + sorted_values[i][1]
						+ ")";

				// A reversed range such as (20,10) fails here before the bounds check runs.
				if (sorted_values[i][0] > sorted_values[i][1])//from>to
				{
					err_msg = "Range " + range
							+ " is invalid. Range start must be less or equal to range end";
				}

				if (err_msg == null)
				{
					// Both ends are checked against the ESCEngine bounds.
					if (sorted_values[i][0] < ESCEngine.C_VLAN_MIN || sorted_values[i][1] < ESCEngine.C_VLAN_MIN
							|| sorted_values[i][0] > ESCEngine.C_VLAN_MAX || sorted_values[i][1] > ESCEngine.C_VLAN_MAX)
					{
						err_msg = "Range " + range
								+ " is invalid. Values outside the legal range ";
						err_msg += "1..4094";
					}
				}

				if (err_msg == null)
				{
					if (sorted_values.length > i + 1)
					{
						int next_start = sorted_values[i + 1][0];
						// Example: (10,20) followed by (15,30) gives 15 <= 20 and an intersection
						// error; (10,20) followed by (21,30) passes.
						if (next_start <= sorted_values[i][1])
						{
							String r2 = "(From:" + sorted_values[i + 1][0] + ", To:"
									+ sorted_values[i + 1][1] + ")";
							err_msg = "Intersecting ranges: Range " + range + " and Range " + r2
									+ "";
						}
					}
				}
			}
		}

		return err_msg;
	}



}
