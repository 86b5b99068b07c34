/*
 * Pushes one UNI configuration from the ESC model to the agent. commit builds a create attribute
 * list from model values, invokes createUNI on the Ethernet services handler, sets the default
 * port priority, and then has commitL2CPSingle write the non-default L2CP dispositions into the
 * new UNI's single L2CP table. Each stage reports to its own feedback entry through
 * reportProgress. If any Throwable occurs, the feedback is asked for an error action. A rollback
 * choice calls performRollback, which deletes the created UNI from the UNIView table when a UNI
 * MOID was obtained. Only the success path ends with updateMgtTree querying the UNI folder.
 */
package no.dravivio.bs.esc.v2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.common.val.AxxStringEnumConstraint;
import no.dravivio.im.common.feedback.BasicMultiStatusFeedback;
import no.dravivio.im.common.feedback.FeedbackAttributes;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.im.tech.es.EthernetServicesHandlerMBean;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

/**
 * Commit operation for UNI settings.
 *
 */
public class UNICommit {

	/**
	 * DISCARD and FWD_UNCHANGED are the disposition values counted as the default, depending on
	 * whether the layer equals L1. NUMBER_OF_L2CP_PROTOCOLS is the batch size for every next_n
	 * call.
	 */
	private static final int DISCARD = 1;
	private static final int FWD_UNCHANGED = 5;
	private static final int L1 = 1;
	private static final int NUMBER_OF_L2CP_PROTOCOLS = 15;
	
	private static final String ATTS_UNI_NAME = "UniName";
	private static final String ATTS_UNI_PORT = "LANXPort";
	private static final String ATTS_UNTAGGED_VLAN = "UntaggedVLANassignment";
	private static final String ATTS_SERVICE_MULTIPLEXING = "ServiceMultiplexingIndicator";
	private static final String ATTS_BUNDLING = "BundlingIndicator";
	private static final String ATTS_ALL_TO_ONE = "AllToOneIndicator";
	private static final String ATTS_TARGET_RL = "TargetRateLimitation";
	private static final String ATTS_COS_TYPE = "CosType";
	private static final String ATTS_COS_PROFILE = "UniCosProfile";
	private static final String ATTS_IN_BWP = "IngressUniBandwidthProfile";
	private static final String ATTS_EG_BWP = "EgressUniBandwidthProfile";
	private static final String ATTS_IN_CTP = "IngressColourToPriorityMapping";
	private static final String ATTS_EG_CTP = "EgressColourToPriorityMapping";
	private static final String ATTS_PTC_MAPPING = "PriorityToColourMapping";
	private static final String ATTS_DEF_PORT_PRIORITY = "DefaultPortPriority";
	private static final String ATTS_FLOW_CLASSIFICATION = "FlowClassification";
	private static final String ATTS_LAG_ID = "LagId";
	
	private static final String ATTS_L2CPRNG_DISPOSITION = "Disposition";
	
	private static final String ATTS_L2CP_HANDLE_TBL_SINGLE_REF = "Layer2ControlProtocolUNISingle";
	
	protected final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


	/**
	 * Commit information from ESC-Model to the agent. The operations
	 * will utilize mgt-feedback to communicate progress and may trigger 
	 * error handling and rollback operations (ROLLBACK, RETRY and CONTINUE).
	 */
	public static boolean commit(ESCModelV2 model, IMultiStatusFeedback fb) throws ApplicationException, EnvironmentException {
		
		// Read once here and passed to commitL2CPSingle, where it chooses which disposition counts
		// as the default.
		AxxEnum layer = (AxxEnum)model.getValue("UniLayer");
		
		// These two strings are handed to requestErrorHandling as the operation and fix-hint
		// labels.
		String CURRENT_OPERATION = "CURRENT_OPERATION";
		String CURRENT_FIX_HINT = "CURRENT_FIX_HINT";
		ManagementServer serv = model.getManagementServer();
		MOID ethMoid = model.getEthernetServicesHandler();
		MOID uniMoid = null;
		
		String status_class = "no.dravivio.im.common.feedback.OverallFeedback";
		// The four feedback MOIDs share class and RID and differ only by name, so each stage gets
		// its own progress line.
		MOID MOID_OVERALL_STATUS = new MOID(status_class, "Overall status", new RID("DBResource"));
		MOID MOID_UNI_CREATE = new MOID(status_class, "Creating UNI", new RID("DBResource"));
		MOID MOID_UNI_PARAMS = new MOID(status_class, "Configuring UNI parameters", new RID("DBResource"));
		MOID MOID_UNI_L2CP = new MOID(status_class, "Configuring L2CP parameters", new RID("DBResource"));		

		try {
			// Every stage is registered with "Waiting..." before the first progress update, so
			// stages not yet reached still show a state.
			fb.registerFeedback(MOID_OVERALL_STATUS, new String[] { "Waiting..." });
			fb.registerFeedback(MOID_UNI_CREATE, new String[] { "Waiting..." });
			fb.registerFeedback(MOID_UNI_PARAMS, new String[] { "Waiting..." });
			fb.registerFeedback(MOID_UNI_L2CP, new String[] { "Waiting..." });
			
			//	--- Gathering information
			reportProgress(fb, MOID_OVERALL_STATUS, 5, "Gathering information");

		
			EthernetServicesHandlerMBean ethBean = (EthernetServicesHandlerMBean)MBeanProxy.createInstance(ethMoid, serv);
			model.getAttribute(ATTS_UNI_NAME).setDirty(false);
			
			
			// A null flag counts as false. When it is set, the selected port is prepared with the
			// chosen layer before any UNI is created on it.
			Boolean setPortLayer = (Boolean)model.getValue("UniEditLayer");
			if (setPortLayer != null && setPortLayer.booleanValue()) {
				AxxMOIDEnum selectedPort = (AxxMOIDEnum)model.getValue("UniPortValue");
				AttributeList prepPortAtts = new AttributeList();
				AxxEnum portLayer = (AxxEnum)model.getValue("UniLayer");
				prepPortAtts.add("PortPrepLayer", portLayer);
				ethBean.prepareUNISource((MOID)selectedPort.getLabel(), prepPortAtts);
			}
			
			String uniName = (String)model.getValue("UniName");
			AxxMOIDEnum uniPort = (AxxMOIDEnum)model.getValue("UniPortValue");
			Integer untagVl = (Integer)model.getValue("UniUntaggedVlan");
			AxxEnum bundl = (AxxEnum)model.getValue("UniBundling");

			// A one-value constraint whose only entry is "0", labelled "none". The profile and
			// mapping attributes below all use it, so the UNI is created without those profiles.
			AxxStringEnumConstraint profileEnum = new AxxStringEnumConstraint();
			profileEnum.addValue("0", "none", "none");

			AttributeList uniCreateAtts = new AttributeList();
			uniCreateAtts.add(ATTS_UNI_NAME, uniName);
			uniCreateAtts.add(ATTS_UNI_PORT, uniPort);
			uniCreateAtts.add(ATTS_UNTAGGED_VLAN, untagVl);

			// LagId is sent only when the agent has the model_1_3_2 feature enabled.
			boolean bLagSupported = serv.getFeatures(ethMoid, false).isEnabled("model_1_3_2");
			
			if(bLagSupported) {
				// the LAG id is the part of the port value after the first '.'
				String strPortVal = (String)uniPort.getValue();
				// For example, port value "2.5" becomes "5" and LagId 5. With no '.', indexOf
				// gives -1, so the whole string is parsed. A non-numeric rest throws
				// NumberFormatException, which lands in the catch below.
				strPortVal = strPortVal.substring(strPortVal.indexOf('.')+1);
				uniCreateAtts.add(ATTS_LAG_ID, Integer.valueOf(strPortVal));
			}

			// All three indicators start at 2, and the bundling choice sets some of them to 1.
			// Choice 1 sets bundling, 2 sets all-to-one, 3 sets service multiplexing, and 4 sets
			// both multiplexing and bundling. Any other value leaves all three at 2.
			AxxEnum smi = new AxxEnum(2);
			AxxEnum bi = new AxxEnum(2);
			AxxEnum ato = new AxxEnum(2);
			switch(bundl.value()) {
				case 1:
					bi = new AxxEnum(1);
					break;
				case 2:
					ato = new AxxEnum(1);
					break;
				case 3:
					smi = new AxxEnum(1);
					break;
				case 4:
					smi = new AxxEnum(1);
					bi = new AxxEnum(1);
					break;
				default:
					break;
			}
			uniCreateAtts.add(ATTS_SERVICE_MULTIPLEXING, smi);
			uniCreateAtts.add(ATTS_BUNDLING, bi);
			uniCreateAtts.add(ATTS_ALL_TO_ONE, ato);
			uniCreateAtts.add(ATTS_TARGET_RL, new AxxEnum(1));
			uniCreateAtts.add(ATTS_COS_TYPE, new AxxEnum(1));

			uniCreateAtts.add(ATTS_IN_BWP, new AxxStringEnum("0", profileEnum));
			uniCreateAtts.add(ATTS_IN_CTP, new AxxStringEnum("0", profileEnum));
			uniCreateAtts.add(ATTS_EG_CTP, new AxxStringEnum("0", profileEnum));
			uniCreateAtts.add(ATTS_COS_PROFILE, new AxxStringEnum("0", profileEnum));
			uniCreateAtts.add(ATTS_PTC_MAPPING, new AxxStringEnum("0", profileEnum));
			// The flow classification attribute is added only when the system flag is true;
			// otherwise it is left out of the create list.
			Boolean setFlowClassification = (Boolean)model.getValue("SystemFlowClassification");
			if (setFlowClassification != null && setFlowClassification.booleanValue()) {
				// if we have flowclassification feature change default value
				AxxEnum flow_class = (AxxEnum)model.getValue("UniFlowClassification");
				Attribute fcAtt = new Attribute(ATTS_FLOW_CLASSIFICATION, flow_class);
				uniCreateAtts.add(fcAtt);
			}
			

			reportProgress(fb, MOID_OVERALL_STATUS, 10, "Creating UNI");
			
			//	--- Create UNI
			reportProgress(fb, MOID_UNI_CREATE, 10, "Preparing create");
			Object[] args = new Object[] { uniCreateAtts };
			// The signature is the runtime class name of the attribute list, matching the single
			// argument passed to createUNI.
			String[] sigs = new String[] { uniCreateAtts.getClass().getName() };
			reportProgress(fb, MOID_UNI_CREATE, 33, "Invoking create");
			// uniMoid stays null until this call returns, so a failure before this point makes the
			// rollback delete nothing.
			uniMoid = (MOID) model.getManagementServer().invoke(ethMoid, "createUNI", args, sigs);
			reportProgress(fb, MOID_UNI_CREATE, 66, "Quering created instance");
			// The returned MOID is replaced by the first result of a query on it. An empty result
			// throws IndexOutOfBoundsException into the catch.
			uniMoid = (MOID) model.getManagementServer().queryMBeans(uniMoid).get(0);
			reportProgress(fb, MOID_UNI_CREATE, 100, "Completed");
			
			reportProgress(fb, MOID_OVERALL_STATUS, 40, "Configuring UNI parameters");
			
			//	--- Setting default port priority
			reportProgress(fb, MOID_UNI_PARAMS, 30, "Setting default port priority");
			AxxEnum port_pri = (AxxEnum)model.getValue("UniDefaultPortPriority");
			Attribute ppAtt = new Attribute(ATTS_DEF_PORT_PRIORITY, port_pri);
			// The port priority is set as a separate attribute write, after creation, on the MOID
			// resolved above.
			model.getManagementServer().setAttribute(uniMoid, ppAtt);

			reportProgress(fb, MOID_UNI_PARAMS, 100, "Completed");
			
			//	--- Committing L2CP settings
			commitL2CPSingle(model, fb, serv, uniMoid, MOID_OVERALL_STATUS, MOID_UNI_L2CP, layer);
			
			reportProgress(fb, MOID_UNI_L2CP, 100, "Completed");
			reportProgress(fb, MOID_OVERALL_STATUS, 100, "Completed");

		} catch (Throwable t) {
			
			// A progress of -666 marks the overall entry as failed. Catching Throwable sends
			// Errors through the same handling path.
			reportProgress(fb, MOID_OVERALL_STATUS, -666, "Unexpected error: " + t.getMessage());
			
			int action = fb.requestErrorHandling(model.getEthernetServicesHandler(),
					7, CURRENT_OPERATION, CURRENT_FIX_HINT, t,
					BasicMultiStatusFeedback.OPT_ROLLBACK_RETRY_CONTINUE);
			
			// Action 1 rolls back. A successful rollback returns true. A failed one falls through
			// into cases 2 and 3 and returns false, as does any other action, so updateMgtTree
			// runs only on the normal path.
			switch(action) {
				case 1: {
					// rollback requested
					reportProgress(fb, MOID_OVERALL_STATUS, -66, "Rollback initiated");
					reportProgress(fb, MOID_UNI_CREATE, 100, "Rollback performed");
					reportProgress(fb, MOID_UNI_PARAMS, 100, "Rollback performed");
					reportProgress(fb, MOID_UNI_L2CP, 100, "Rollback performed");
					boolean rollbackStatus = performRollback(model, fb, MOID_OVERALL_STATUS, uniMoid);
					if (rollbackStatus) {
						reportProgress(fb,MOID_OVERALL_STATUS, 100, "Rollback successfully performed");
						return true;
					} else {
						reportProgress(fb,MOID_OVERALL_STATUS, -666, "Rollback failed");
					}
				}
				case 2:
				case 3:
					
					return false;
			}
			return false;
		}
		updateMgtTree(model);
		return true;
	}
	

	/**
	 * Reads all of the UNI's L2CP rows from the agent, walks the model's rows in the same batches,
	 * and collects an edit holding only the disposition for each non-default row. It sends these
	 * in one editRows call. Exceptions propagate to commit's catch.
	 */
	private static void commitL2CPSingle(ESCModelV2 model, IMultiStatusFeedback fb, ManagementServer serv, MOID uniMoid,
			MOID MOID_OVERALL_STATUS, MOID MOID_UNI_L2CP, AxxEnum layer) throws OperationException, MBeanException,
			ClassNotFoundException {
		
		reportProgress(fb, MOID_OVERALL_STATUS, 80, "Configuring L2CP parameters");
		reportProgress(fb, MOID_UNI_L2CP, 10, "Preparing L2CP configuration");
		
		List<MoAttributeList> neL2cpRows = new ArrayList<MoAttributeList>();
		
		// The table is reached through a TableRef attribute on the new UNI, then proxied so its
		// rows can be iterated and edited.
		TableRef l2cpSingleRef = (TableRef)serv.getAttribute(uniMoid, ATTS_L2CP_HANDLE_TBL_SINGLE_REF);
		AxxMBTableMBean l2cpSingleTable = (AxxMBTableMBean)MBeanProxy.createInstance(l2cpSingleRef.getMoid(), serv);

		// Rows are pulled in batches of NUMBER_OF_L2CP_PROTOCOLS, and the iterator is closed in
		// finally even if reading fails.
		AxxIterator l2cpSingleIter = l2cpSingleTable.getRowIterator(null);
		try {
			while(l2cpSingleIter.hasNext()) {
				Object[] next_n = l2cpSingleIter.next_n(NUMBER_OF_L2CP_PROTOCOLS);
				for (int i = 0; i < next_n.length; i++) {
					MoAttributeList next = (MoAttributeList)next_n[i];
					neL2cpRows.add(next);
				}
			}
		} finally {
			l2cpSingleIter.close();
		}

		List<MoAttributeList> editRowHolder = new ArrayList<MoAttributeList>();

		AxxIterator l2cpIter = (AxxIterator)model.getValue("UNI_L2CP_Settings_Single");
		int done = 0;
		while(l2cpIter.hasNext() ) {
			Object[] next_n = l2cpIter.next_n(NUMBER_OF_L2CP_PROTOCOLS);
			// done + i picks the matching agent row, so model rows and agent rows must arrive in
			// the same order; done counts the model rows of the earlier batches.
			for (int i = 0; i < next_n.length; i++) {
				AttributeList next_row = (AttributeList)next_n[i];
				AxxEnum disp = (AxxEnum)next_row.getValue(ATTS_L2CPRNG_DISPOSITION);

				boolean isDispostitionDefault;
				// For layer L1 the default is FWD_UNCHANGED, otherwise DISCARD. For example,
				// disposition 5 is skipped on layer 1 but sent on any other layer.
				if(layer.value() == L1) {
					isDispostitionDefault = disp.value() == FWD_UNCHANGED; // all rows has the same default value
				} else {
					isDispostitionDefault = disp.value() == DISCARD;
				}

				if(isDispostitionDefault) {
					// is it necessary to clear non-default mo entries?
				} else {
					// For example, in the second batch with done = 15 and i = 3, agent row 18 is
					// used. More model rows than agent rows throws IndexOutOfBoundsException. Only
					// the agent row's MOID is reused; the edit carries just the disposition.
					MoAttributeList orginalEditedRow = neL2cpRows.get(done + i);
					MoAttributeList editedRow = new MoAttributeList(orginalEditedRow.getMOID());
					editedRow.add(ATTS_L2CPRNG_DISPOSITION, disp);
					editRowHolder.add(editedRow);
				}
			}
			done += next_n.length;
		}

		// push settings to agent
		reportProgress(fb, MOID_UNI_L2CP, 20, "Applying L2CP single settings");
		// editRows is skipped entirely when every row has the default disposition.
		if(editRowHolder.size() > 0) {
			MoAttributeList[] attLists = new MoAttributeList[editRowHolder.size()];
			attLists = editRowHolder.toArray(attLists);
			l2cpSingleTable.editRows(attLists);
		}
		
	}
	

	/**
	 * Builds a query path of the UNI folder followed by AnyElement and runs it against the
	 * management server. The query result is not used.
	 */
	private static void updateMgtTree(ESCModelV2 model) {
		
		MOID uniFolder = new MOID("no.dravivio.im.vines.es.UNIFolder", "uni_folder", (model.getResourceId()));
		QueryPathElement[] paths = new QueryPathElement[] {
				new QueryPathElement(null, null, null, uniFolder, null),
				new AnyElement()
		};
		QueryPath qp_UNI_FOLDER = new QueryPath(paths);
		
		model.getManagementServer().queryMBeans(qp_UNI_FOLDER);
		
	}
	

	/**
	 * Returns true when there is nothing to delete or the delete succeeds, and false when any
	 * Exception occurs. Progress goes to a separate "Rollback" feedback entry and to the overall
	 * entry.
	 */
	private static boolean performRollback(ESCModelV2 model, IMultiStatusFeedback fb, MOID overall, MOID uniMoid) {
		MOID MOID_ROLLBACK = new MOID("no.dravivio.im.common.feedback.OverallFeedback", "Rollback", new RID("DBResource"));
		fb.registerFeedback(MOID_ROLLBACK, new String[] { "Rollback UNI create operation" });
		reportProgress(fb, overall, 10, "Cancelled - Rollback iniated");
		reportProgress(fb, MOID_ROLLBACK, 10, "Rollback UNI create operation");
		try {
			// A null uniMoid means createUNI never returned, so nothing is deleted and the
			// rollback still counts as successful.
			if (uniMoid != null) {
				ManagementServer serv = model.getManagementServer();
				MOID ethHandler = model.getEthernetServicesHandler();
				// The created UNI is removed as a row of the handler's UNIView table, not through
				// the UNI's own MOID.
				TableRef uniViewRef = (TableRef)serv.getAttribute(ethHandler,"UNIView");
				AxxMBTableMBean uniViewTable = (AxxMBTableMBean)MBeanProxy.createInstance(uniViewRef.getMoid(), serv);
				uniViewTable.deleteRow(uniMoid);
			}
		} catch (Exception e) {
			reportProgress(fb, MOID_ROLLBACK, -666, "Rollback failed!");
			return false;
		}
		reportProgress(fb, MOID_ROLLBACK, 100, "Rollback performed");
		return true;
	}


	/**
	 * Each call sends a new FeedbackAttributes with only progress and operation text. Negative
	 * progress values are used elsewhere in this class to signal failure or rollback.
	 */
	private static void reportProgress(IMultiStatusFeedback fb, MOID fbm, int prgr, String op) {
		FeedbackAttributes fatts = new FeedbackAttributes();
		fatts.setProgress(prgr);
		fatts.setOperation(op);
		fb.updateFeedback(fbm, fatts);
	}


}
