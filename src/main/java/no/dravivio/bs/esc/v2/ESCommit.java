/*
 * Creates an Ethernet service on a management server from the values held in an ESCModelV2 model,
 * and reports progress through a multi-status feedback object. The public commit method first
 * creates the service and sets its basic attributes. Then, for each selected UNI, it applies the
 * CE-VLAN mapping, associates the UNI (which yields an FCP), and sets up rate limitation,
 * bandwidth profiles, CoS level, transport and CoS mapping. All helpers are static and share only
 * the model, the server handle and the logger. Any failure goes to a user-chosen error action,
 * which may roll back by deleting the created service.
 */
package no.dravivio.bs.esc.v2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.config.ContId;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxBitInteger;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxInteger;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.common.val.AxxMOIDEnumConstraint;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.im.common.CosValueGroups;
import no.dravivio.im.common.feedback.BasicMultiStatusFeedback;
import no.dravivio.im.common.feedback.FeedbackAttributes;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.im.common.wfm.oldimpl.Committable;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.relation.RelationResult;
import no.dravivio.mgt.relation.RelationService;

/**
 * Keeps no state between calls apart from the shared logger, so commits for different models do
 * not affect each other.
 */
public class ESCommit {
	private static Logger log = Logger.getLogger();

	/**
	 * Returns true only when every step succeeds, and only then refreshes the management tree.
	 * After a failure it returns the rollback result if the chosen action was 1, and false for any
	 * other action.
	 */
	public static boolean commit(ESCModelV2 model, IMultiStatusFeedback fb)
			throws ApplicationException, EnvironmentException {
		// These two strings are passed to requestErrorHandling as the operation and fix-hint keys.
		String CURRENT_OPERATION = "CURRENT_OPERATION";
		String CURRENT_FIX_HINT = "CURRENT_FIX_HINT";

		String status_class = "no.dravivio.im.common.feedback.OverallFeedback";
		MOID MOID_OVERALL_STATUS = new MOID(status_class, "Overall status",
				new RID("DBResource"));
		MOID MOID_ES_CREATE = new MOID(status_class, "Service configuration",
				new RID("DBResource"));
		// Starts empty so that the rollback loop in the catch block does nothing when the failure
		// happens before the UNI feedback entries exist.
		MOID[] MOID_ES_UNILIST = new MOID[0];

		// Entries are registered before any updateFeedback call targets them, so the overall and
		// service entries come first.
		fb.registerFeedback(MOID_OVERALL_STATUS,
				new String[] { "Setting up service" });
		fb.registerFeedback(MOID_ES_CREATE, new String[] { "" });

		ManagementServer serv = model.getManagementServer();
		MOID serviceMoid = null;

		try {
			// Clears the dirty flag of EsName on the model before any server work starts.
			model.getAttribute("EsName").setDirty(false); // Force reset name
			// check

			// Determining number of UNIs to associate
			ArrayList<AttributeList> allUNIHolder = new ArrayList<AttributeList>();
			// The selected UNI table is read to its end in batches of 10 and buffered. This lets
			// the iterator be closed before any server call, and lets the list be walked twice:
			// once to register feedback and once to commit.
			UNISelectionTableImpl selected = (UNISelectionTableImpl) model
					.getAttribute("EsSelectedUnis");
			AxxIterator rows = (AxxIterator) selected.getValue();
			while (rows.hasNext()) {
				Object[] next_n = rows.next_n(10);
				for (int i = 0; i < next_n.length; i++) {
					AttributeList next = (AttributeList) next_n[i];
					allUNIHolder.add(next);
				}
			}
			rows.close();

			// Building up FB tree
			MOID_ES_UNILIST = new MOID[allUNIHolder.size()];
			for (int i = 0; i < allUNIHolder.size(); i++) {
				AttributeList nextUniData = allUNIHolder.get(i);
				// The UNI column is an enum whose label is itself an attribute list. Its Id entry
				// is the UNI MOID, which is used for the feedback text and for every per-UNI
				// server call.
				AxxAttributeListEnum uniEnum = (AxxAttributeListEnum) nextUniData
						.getValue("UNI");
				AttributeList uniData = (AttributeList) uniEnum.getLabel();
				MOID cUNI = (MOID) uniData.getValue("Id");

				String fb_text = "Associate " + Committable.prettyPrint(cUNI);
				// Feedback entry i belongs to buffered row i, and the commit loop relies on this
				// shared index.
				MOID_ES_UNILIST[i] = new MOID(status_class, fb_text,
						new RID("DBResource"));
				fb.registerFeedback(MOID_ES_UNILIST[i], new String[] { "" });
			}

			// Committing...
			reportProgress(fb, MOID_OVERALL_STATUS, 5, "Creating service");

			// Phase 1: Create service
			reportProgress(fb, MOID_ES_CREATE, 10, "Creating service instance");
			// The service must exist before its attributes are set and before any UNI is
			// associated. serviceMoid stays null until this call returns, which is what the catch
			// block hands to the rollback.
			serviceMoid = createService(serv, model);

			// Phase 2: Configuring service attributes
			reportProgress(fb, MOID_ES_CREATE, 60, "Configuring basic parameters");
			configureServiceAttributes(serv, model, serviceMoid);
			reportProgress(fb, MOID_ES_CREATE, 100, "Completed");

			// Retrieving new service id
			Integer srvId = new Integer(MOIDUtil.parseIntIndexAt(serviceMoid,
					1));

			// Phase 3+: UNI specific commit phase
			int nofUNIs = allUNIHolder.size();
			// With no selected UNIs, the service is still created and configured, and the overall
			// status moves from 5 straight to 100.
			if (nofUNIs > 0) {
				// Overall progress for the UNI phase spans 20 to 95 and is divided into 8 steps
				// per UNI. See calcProgress for how step and UNI index combine.
				int nofSteps = 8;
				int min_prgr = 20;
				int max_prgr = 95;

				for (int i = 0; i < allUNIHolder.size(); i++) {
					// The post-increments inside the overall-status calls advance step. The UNI's
					// own percentage, step*100/8 in integer arithmetic, therefore reads 0, 12, 25,
					// 50 and 62 for the five phases, followed by 100.
					int step = 0;

					AttributeList nextUniData = allUNIHolder.get(i);
					AxxAttributeListEnum uniEnum = (AxxAttributeListEnum) nextUniData
							.getValue("UNI");
					AttributeList uniData = (AttributeList) uniEnum.getLabel();
					MOID cUNI = (MOID) uniData.getValue("Id");
					// The UNI's CE-VLAN and per-CoS rows are read (and so cached) even if their pages
					// were never shown.
					model.set("EsCurrentUNI", nextUniData.getValue("Id"));
					model.set("EsCurrentBWPUNI", nextUniData.getValue("Id"));
					closeIterator((AxxIterator) model.getValue("EsUniCeVlans"));
					closeIterator((AxxIterator) model.getValue("EsUNI_BWP_COS"));

					String OVERALL_TXT = "Setting up "
							+ Committable.prettyPrint(cUNI);
					int OVERALL_PRGR = calcProgress(i, step, nofUNIs, nofSteps,
							min_prgr, max_prgr);
					reportProgress(fb, MOID_OVERALL_STATUS, OVERALL_PRGR,
							OVERALL_TXT);

					MOID uni_fb = MOID_ES_UNILIST[i];
					reportProgress(fb, uni_fb, step * 100 / nofSteps,
							"configuring CE-VLAN ID to EVC mapping");
					// The CE-VLAN mapping is written on the UNI itself using srvId, so it runs
					// before association and does not need the FCP.
					applyCeVlanMapping(serv, model, cUNI, srvId);

					reportProgress(
							fb,
							MOID_OVERALL_STATUS,
							calcProgress(i, step++, nofUNIs, nofSteps,
									min_prgr, max_prgr), OVERALL_TXT);
					reportProgress(fb, uni_fb, step * 100 / nofSteps,
							"associate to service");
					// The returned FCP is the child the server created for this UNI inside the
					// service. The TRL, CoS level and transport steps all write to it. It is null
					// when no child index matched.
					MOID cFCP = associateUNI(serv, serviceMoid, cUNI, srvId);

					reportProgress(
							fb,
							MOID_OVERALL_STATUS,
							calcProgress(i, step++, nofUNIs, nofSteps,
									min_prgr, max_prgr), OVERALL_TXT);
					reportProgress(fb, uni_fb, step * 100 / nofSteps,
							"configuring TRL settings");
					setUpTargetRateLimitation(serv, model, cUNI, cFCP,
							nextUniData);

					reportProgress(
							fb,
							MOID_OVERALL_STATUS,
							calcProgress(i, step++, nofUNIs, nofSteps,
									min_prgr, max_prgr), OVERALL_TXT);
					// Two overall updates in a row advance step from 2 to 4 with no operation in
					// between, which is why the CoS level phase shows 50.
					reportProgress(
							fb,
							MOID_OVERALL_STATUS,
							calcProgress(i, step++, nofUNIs, nofSteps,
									min_prgr, max_prgr), OVERALL_TXT);
					reportProgress(fb, uni_fb, step * 100 / nofSteps,
							"configuring Cos Level");
					applyCosLevel(serv, model, nextUniData, cUNI, cFCP);

					reportProgress(
							fb,
							MOID_OVERALL_STATUS,
							calcProgress(i, step++, nofUNIs, nofSteps,
									min_prgr, max_prgr), OVERALL_TXT);
					reportProgress(fb, uni_fb, step * 100 / nofSteps,
							"configuring FCP Transport");
					applyTransport(serv, model, nextUniData, cUNI, cFCP);

					reportProgress(
							fb,
							MOID_OVERALL_STATUS,
							calcProgress(i, step++, nofUNIs, nofSteps,
									min_prgr, max_prgr), OVERALL_TXT);
					// Only reached when all phases for this UNI succeeded. A failure skips the
					// remaining UNIs.
					reportProgress(fb, uni_fb, 100, "Completed");
				}
			}

			reportProgress(fb, MOID_OVERALL_STATUS, 100, "Completed");
		} catch (Exception t) {
			// Any exception from the steps above ends here, so later UNIs are never processed and
			// updateMgtTree is not called.
			log.error("Unexpected failure", t);

			// The progress value -666 is passed to the feedback unchanged, together with the
			// exception message.
			reportProgress(fb, MOID_OVERALL_STATUS, -666, "Unexpected error:"
					+ t.getMessage());

			// The action code returned by the handler drives the switch below.
			int action = fb.requestErrorHandling(
					model.getEthernetServicesHandler(), 7, CURRENT_OPERATION,
					CURRENT_FIX_HINT, t,
					BasicMultiStatusFeedback.OPT_ROLLBACK_RETRY_CONTINUE);

			boolean rollbackStatus = false;
			// Codes 2 and 3 return false at once. Code 1 rolls back. Any other code leaves the
			// switch with rollbackStatus still false, so false is returned.
			switch (action) {
			case 2:
			case 3:
				return false;
			case 1:
				reportProgress(fb, MOID_OVERALL_STATUS, -66,
						"Rollback initiated");
				// The service and UNI entries are closed at 100 before the rollback runs, so no
				// entry is left mid-progress.
				reportProgress(fb, MOID_ES_CREATE, 100, "Rollback performed");

				// Resetting all current FBs
				for (int i = 0; i < MOID_ES_UNILIST.length; i++)
					reportProgress(fb, MOID_ES_UNILIST[i], 100,
							"Rollback performed");

				// serviceMoid is still null if the failure came before createService returned. In
				// that case performRollback deletes nothing and reports success.
				rollbackStatus = performRollback(model, fb, MOID_OVERALL_STATUS,
						serviceMoid);
				if (rollbackStatus)
					reportProgress(fb, MOID_OVERALL_STATUS, 100,
							"Rollback successfully performed");
				else
					reportProgress(fb, MOID_OVERALL_STATUS, -666,
							"Rollback failed. Check log for details!");
				break;
			}
			return rollbackStatus;
		}
		// Reached only when no exception occurred.
		updateMgtTree(model);
		return true;
	}

	/**
	 * Writes TransportType and Transport on the FCP according to the model's transport type, and
	 * then the CoS mapping. Type NONE, or an unrecognised type, writes neither the transport nor
	 * the CoS mapping.
	 */
	private static void applyTransport(ManagementServer serv, ESCModelV2 model,
			AttributeList uniData, MOID uni, MOID fcp)
			throws OperationException, MBeanException {
		// Receive transport from model and apply it to FCP
		AxxEnum transType = (AxxEnum) model.getValue("EsTransportType");
		AxxAttributeListEnum trans = (AxxAttributeListEnum) model
				.getValue("EsTransport");
		String transVal = (String) trans.getValue();
		transVal = transVal.matches("0\\.0\\.0\\.0(\\.0)?") ? "MOID[NULL]" : transVal;

		AxxAttributeListEnum VFItrans = (AxxAttributeListEnum) model
				.getValue("EsTransportVFI");
		String VFItransVal = (String) VFItrans.getValue();
		// VFI transport uses its own model value, EsTransportVFI, cleaned the same way.
		VFItransVal = VFItransVal.matches("0\\.0\\.0\\.0(\\.0)?") ? "MOID[NULL]" : VFItransVal;

		if (!transType.getId().equals("NONE")) {
			// TransportType is written before Transport, and with the same enum the model holds.
			serv.setAttribute(fcp, new Attribute("TransportType", transType));
			ContId contId = model.getContraintContainerId();

			AxxMOIDEnum newTransportVal = null;
			// Each supported type uses its own constraint name when the Transport value is
			// wrapped.
			if (transType.getId().equals("L1_VLANMUX")) {
				newTransportVal = new AxxMOIDEnum(transVal,
						"ES_VLAN_MUX_MOIDENUM", contId);
				serv.setAttribute(fcp, new Attribute("Transport",
						newTransportVal));

				// For VLAN MUX: set members too!
				boolean setVMUXProps = true;
				Integer vlanId = null;
				Object vlanIdObj = model.getValue("EsVlanId");
				// The push flag is passed as is, so a null Boolean reaches the server invocation
				// unchanged.
				Boolean pushVlanTag = (Boolean) model.getValue("EsPushVlanTag");
				if (vlanIdObj instanceof Integer) {
					vlanId = (Integer) vlanIdObj;
				} else {
					if (vlanIdObj != null) {
						log
								.error("ES TRANSPORT: Expected VLAN ID to be Integer but received "
										+ vlanIdObj.getClass().getName()
										+ " (value:" + vlanIdObj + ")");
					} else {
						log
								.error("ES TRANSPORT: Expected VLAN ID to be Integer but received null");
					}
					vlanId = new Integer(0);
					log
							.warn("Skipping VLAN MUX member property setup due to VLAN ID error.");
					// Member setup is skipped but the transport already written stays, and the
					// commit continues with the CoS mapping.
					setVMUXProps = false;
				}
				if (setVMUXProps) {
					// NOTE: So far only 1 member upon creation is supported
					// (code should be extended when more than 1 member)!
					Object[] prms = new Object[] { vlanId, pushVlanTag };
					String[] sigs = new String[] { "java.lang.Integer",
							"java.lang.Boolean" };
					try {
						// Failures are logged and rethrown, so they reach the catch block in
						// commit like any other step failure.
						serv.invoke(fcp, "addVlanMuxMemberProperites", prms,
								sigs);
					} catch (Exception ex) {
						log.error("Could not set VLAN MUX member properties for FCP",
								ex);
						throw ex;
					}
				}

			} else if (transType.getId().equals("L2_VLAN")) {
				newTransportVal = new AxxMOIDEnum(transVal,
						"ES_VLAN_MOIDENUM", contId);
				serv.setAttribute(fcp, new Attribute("Transport",
						newTransportVal));

			} else if (transType.getId().equals("L2_VFI")) {

				newTransportVal = new AxxMOIDEnum(VFItransVal,
						"ES_VFI_MOIDENUM", contId);
				serv.setAttribute(fcp, new Attribute("Transport",
						newTransportVal));

			} else {
				// Returning here also skips applyCosMapping.
				log.warn("Unsupported transport type");
				return;
			}

			// Reached only after one of the three supported transports was written.
			applyCosMapping(serv, model, uniData, fcp);
		}
	}

	/**
	 * Applies COS mapping to new EVC.
	 */
	@SuppressWarnings("unchecked")
	private static void applyCosMapping(ManagementServer serv,
			ESCModelV2 model, AttributeList uniData, MOID fcp)
			throws MBeanException {
		// A selection of "0" writes nothing. Any other value is wrapped with the ES_COS_MAPPING
		// constraint and set as CosMapping on the FCP.
		AxxAttributeListEnum cosMapVal = (AxxAttributeListEnum) model
				.getValue("EsCosMapping");
		String v = (String) cosMapVal.getValue();

		if (!v.equals("0")) {
			ContId contId = model.getContraintContainerId();
			AxxStringEnum newCosMapVal = new AxxStringEnum(v,
					"ES_COS_MAPPING", contId);
			serv
					.setAttribute(fcp, new Attribute("CosMapping",
							newCosMapVal));
		}
	}

	/**
	 * Writes the row's CoSLevel as Priority on the ClassOfService object referenced from the UNI
	 * (for TRL_UNI) or from the FCP (for TRL_UNI_EVC). Every other TRL value leaves priority
	 * untouched.
	 */
	@SuppressWarnings("unchecked")
	private static void applyCosLevel(ManagementServer serv, ESCModelV2 model,
			AttributeList uniData, MOID cuni, MOID cfcp)
			throws OperationException, MBeanException {
		AxxEnum trl = (AxxEnum) uniData.getValue("TargetRateLimitation");
		if (trl.value() == UNISelectionTableImpl.TRL_UNI) {
			AttRef ref = (AttRef) serv.getAttribute(cuni, "ClassOfService");
			AxxEnum cosLevel = (AxxEnum) uniData.getValue("CoSLevel");
			serv.setAttribute(ref.getMoid(), new Attribute("Priority", cosLevel));

		} else if (trl.value() == UNISelectionTableImpl.TRL_UNI_EVC) {
			AttRef ref = (AttRef) serv.getAttribute(cfcp, "ClassOfService");
			AxxEnum cosLevel = (AxxEnum) uniData.getValue("CoSLevel");
			serv.setAttribute(ref.getMoid(), new Attribute("Priority", cosLevel));
		}
	}

	private static void updateMgtTree(ESCModelV2 model) {
		// Force relation tree update by listing all services
		// (the result itself is not used)
		MOID srvFolder = new MOID("no.dravivio.im.vines.es.ServicesFolder",
				"services_folder", model.getResourceId());
		// The path is the services folder followed by an any-element, so the query matches the
		// folder's children.
		QueryPathElement[] paths = {
				new QueryPathElement(null, null, null, srvFolder, null),
				new AnyElement() };
		model.getManagementServer().queryMBeans(new QueryPath(paths));
	}

	/**
	 * Deletes the created service and reports on its own Rollback feedback entry. Returns false
	 * only when the delete throws; a null esMoid skips the delete and still counts as success.
	 */
	private static boolean performRollback(ESCModelV2 model,
			IMultiStatusFeedback fb, MOID overall, MOID esMoid) {
		// Rollback when creation of service fails partially or completely
		MOID MOID_ROLLBACK = new MOID(
				"no.dravivio.im.common.feedback.OverallFeedback", "Rollback",
				new RID("DBResource"));
		fb.registerFeedback(MOID_ROLLBACK, new String[] { "Rollback operation" });

		reportProgress(fb, overall, 10, "Cancelled - Rollback initiated");
		reportProgress(fb, MOID_ROLLBACK, 10, "Rollback operation");

		if (esMoid != null) {
			try {
				ManagementServer serv = model.getManagementServer();

				MOID ethHandler = model.getEthernetServicesHandler();
				// The service is removed as a row of the handler's EthernetServiceView table,
				// through an MBean proxy, with the service MOID as the row key.
				TableRef esViewRef = (TableRef) serv.getAttribute(ethHandler,
						"EthernetServiceView");
				AxxMBTableMBean esViewTable = (AxxMBTableMBean) MBeanProxy
						.createInstance(esViewRef.getMoid(), serv);

				esViewTable.deleteRow(esMoid);
			} catch (Exception e) {
				// The failure is reported on the Rollback entry. The caller then marks the overall
				// status as failed.
				log.error("Unexpected failure during rollback", e);
				reportProgress(fb, MOID_ROLLBACK, -666, "Rollback failed!");
				return false;
			}
		}

		reportProgress(fb, MOID_ROLLBACK, 100, "Rollback performed");
		return true;
	}

	/**
	 * Calls createEthernetService on the handler and then resolves the MOID to use. The invoke
	 * signature is built from the runtime classes of the arguments, so EsType and EsDescription
	 * must both be non-null.
	 */
	private static MOID createService(ManagementServer serv, ESCModelV2 model)
			throws Exception {
		AxxEnum esType = (AxxEnum) model.getValue("EsType");
		String esDescr = (String) model.getValue("EsDescription");

		MOID ethHandler = model.getEthernetServicesHandler();

		// Creating service
		Object[] args = new Object[] { esType, esDescr };
		String[] sigs = new String[] { esType.getClass().getName(),
				esDescr.getClass().getName() };

		MOID serviceMoidCreated = (MOID) serv.invoke(ethHandler,
				"createEthernetService", args, sigs);

		// Retrieving actual PROVISIONED_SERVICE_MOID!
		MOID serviceMoid = null;
		MOIDList qr = serv.queryMBeans(serviceMoidCreated);
		// The MOID returned by the create call is used as a query, and its first match is taken as
		// the service. If nothing matches, the returned MOID itself is used, so that a rollback
		// still deletes the created service.
		if (qr != null && qr.size() > 0) {
			serviceMoid = (MOID) qr.get(0);
		}
		if (serviceMoid == null) {
			log.error("Unable to find created service:" + serviceMoidCreated);
			serviceMoid = serviceMoidCreated;
		}

		return serviceMoid;
	}

	/**
	 * Sets EvcName and both preservation flags in one setAttributes call. true maps to AxxEnum(1)
	 * and false to AxxEnum(2); a null Boolean fails on booleanValue.
	 */
	private static void configureServiceAttributes(ManagementServer serv,
			ESCModelV2 model, MOID serviceMoid) throws Exception {
		String esName = (String) model.getValue("EsName");

		Boolean vlanPreservation = (Boolean) model
				.getValue("CeVlanIdPreservation");
		Boolean cosPreservation = (Boolean) model
				.getValue("CeVlanCosPreservation");

		AttributeList serviceAtts = new AttributeList();
		serviceAtts.add("EvcName", esName);
		serviceAtts.add("CeVlanIdPreservation",
				vlanPreservation.booleanValue() ? new AxxEnum(1)
						: new AxxEnum(2));
		serviceAtts.add("CeVlanCosPreservation",
				cosPreservation.booleanValue() ? new AxxEnum(1)
						: new AxxEnum(2));

		serv.setAttributes(serviceMoid, serviceAtts);
	}

	/**
	 * Adds one row to the service's UniList table, then finds the FCP the server created for that
	 * UNI among the service's children.
	 */
	@SuppressWarnings("unchecked")
	private static MOID associateUNI(ManagementServer serv, MOID serviceMoid,
			MOID uni, Integer srvId) throws Exception {
		// (1) Associate UNI
		TableRef uniListRef = (TableRef) serv.getAttribute(serviceMoid,
				"UniList");
		AxxMBTableMBean uniListTable = (AxxMBTableMBean) MBeanProxy
				.createInstance(uniListRef.getMoid(), serv);

		// A one-entry constraint keyed by the UNI's object id makes the enum value resolve to
		// exactly this UNI MOID.
		AxxMOIDEnumConstraint uniConstr = new AxxMOIDEnumConstraint();
		uniConstr.addValue(uni.getObjectId().getId(), uni, "");
		AxxMOIDEnum selectedUNI = new AxxMOIDEnum(uni.getObjectId().getId(),
				uniConstr);

		AttributeList newUNI = new AttributeList();
		newUNI.add("ServiceId", srvId);
		newUNI.add("Uni", selectedUNI);

		AxxIterator iter = uniListTable
				.addRows(new AttributeList[] { newUNI });
		// The iterator returned by addRows is drained and closed; its rows are not used.
		closeIterator(iter);

		// (2) Getting FCP created when the UNI is added
		String uniIdx = MOIDUtil.getIndexPart(uni);
		MOID rc = null;

		ServiceLocator sLocator = ServiceLocator.getInstance();
		RelationService relService = (RelationService) sLocator.lookup(
				"RelationService", true);
		// The relation service is asked for every MBean linked to the service as parent to child,
		// which includes the new FCP.
		RelationResult[] res = relService.getReferencedMBeans("*", "parent",
				serviceMoid, "child", "*");
		if (res != null) {
			for (int i = 0; i < res.length; i++) {
				String fcpIdx = MOIDUtil.getIndexPart(res[i].getMOID());
				// The FCP is found by its index starting with the UNI index and a dot (UNI 1.1 takes
				// no FCP of UNI 1.10). If several children match, the last one found wins. If none
				// match, null is returned.
				if (fcpIdx.startsWith(uniIdx + ".")) {
					rc = res[i].getMOID();
				}
			}
		}
		return rc;
	}

	/**
	 * Writes changed default CE-VLAN settings, then adds the model's new CE-VLAN rows for this UNI
	 * to the server table. It returns true on success; every failure is rethrown as an
	 * AttributesOperationException naming the UNI.
	 */
	@SuppressWarnings("unchecked")
	private static boolean applyCeVlanMapping(ManagementServer serv,
			ESCModelV2 model, MOID uniMoid, Integer serv_id) throws Exception {
		try {
			AttRef uniCeVlanSettingsRef = (AttRef) serv.getAttribute(uniMoid,
					"CeVlanIdToEVCSettings");
			MOID ceVlan = uniCeVlanSettingsRef.getMoid();

			// (3) Applying UNI specific settings (to MOID defined above)
			AttributeList currentDefaultValues = serv.getAttributes(ceVlan,
					new String[] { "UseDefaultMapping", "DefaultServiceId" });
			AttributeList defSettings = new AttributeList();
			// Only dirty model attributes are considered, and their values are taken per UNI.
			if (model.getAttribute("EsUniDefaultCeVlansEnabled").isDirty()) {
				Boolean def_enabled = (Boolean) ((UNIContextAttributeImpl) model
						.getAttribute("EsUniDefaultCeVlansEnabled"))
						.getValue(uniMoid);
				// only add to edit request if really changed
				if (!def_enabled.equals(currentDefaultValues
						.getValue("UseDefaultMapping"))) {
					defSettings.add("UseDefaultMapping", def_enabled);
				}
			}
			if (model.getAttribute("EsUniDefaultCeVlansServiceId").isDirty()) {
				AxxEnum def_serv_id = (AxxEnum) ((UNIContextAttributeImpl) model
						.getAttribute("EsUniDefaultCeVlansServiceId"))
						.getValue(uniMoid);
				// A selected value of 9999 is replaced by the new service's id. For example, with
				// srvId 42 the default service id becomes AxxEnum(42).
				if (def_serv_id.value() == 9999) {
					def_serv_id = new AxxEnum(serv_id.intValue());
				}

				AxxEnum currentDefServId = (AxxEnum) currentDefaultValues
						.getValue("DefaultServiceId");
				// A missing current value counts as -1, so any selected id other than -1 is
				// written.
				int currentDefServIdInt = (currentDefServId != null) ? currentDefServId
						.value()
						: -1;
				if (currentDefServIdInt != def_serv_id.value()) {
					defSettings.add("DefaultServiceId", def_serv_id);
				}
			}

			// (4) Getting contributed rows, updating and then pushing new rows
			ES_CEVlanIdMappingImpl mdlCeVlanTable = (ES_CEVlanIdMappingImpl) model
					.getAttribute("EsUniCeVlans");
			// The model's add map has the entry for this UNI, loaded before its steps.
			Map rows = (Map) mdlCeVlanTable.getAddMap().get(uniMoid);
			Iterator<AttributeList> iter = rows.values().iterator();

			ArrayList<AttributeList> toAddHolder = new ArrayList<AttributeList>();
			while (iter.hasNext()) {
				AttributeList next = iter.next();

				Object serv_id_test = next.getValue("ServiceId");
				if (serv_id_test instanceof AxxEnum) {
					AxxEnum sel_serv_id = (AxxEnum) serv_id_test;

					// Only rows whose ServiceId is an AxxEnum with value -1 are sent. They are
					// edited in place to carry the new Integer service id. Rows with other ids, or
					// non-enum values, are left out.
					if (sel_serv_id.value() == -1) {
						next.set("ServiceId", serv_id);
						toAddHolder.add(next);
					}
				}
			}

			// Default settings are written before the rows are added, and only if at least one of
			// them changed.
			if (defSettings.size() > 0) {
				serv.setAttributes(ceVlan, defSettings);
			}

			TableRef uniCeVlanRef = (TableRef) serv.getAttribute(
					uniCeVlanSettingsRef.getMoid(), "CeVlanIdToEVC");
			AxxMBTableMBean uniCeVlanTable = (AxxMBTableMBean) MBeanProxy
					.createInstance(uniCeVlanRef.getMoid(), serv);

			AttributeList[] newRows = new AttributeList[toAddHolder.size()];
			newRows = toAddHolder.toArray(newRows);
			// addRows is called even when no row qualified, in which case the array is empty.
			AxxIterator row_iter = uniCeVlanTable.addRows(newRows);
			closeIterator(row_iter);

			return true;
		} catch (Exception e) {
			// Wrapping keeps the UNI name in the message that reaches commit's error handling; the
			// original exception is logged here.
			String uni_src = Committable.prettyPrint(uniMoid);
			log
					.error(
							"Failed to apply CE-VLAN ID to EVC settings for " + uni_src,
							e);
			throw new AttributesOperationException(
					"Failed to apply CE-VLAN ID to EVC settings for " + uni_src
							+ " - " + e.getMessage());
		}
	}

	/**
	 * Writes the target rate limitation to the UNI and/or FCP, then applies either per-CoS or
	 * plain bandwidth profiles. Which one applies depends on the TRL value and the number of EVCs
	 * already configured on the UNI.
	 */
	@SuppressWarnings("unchecked")
	private static void setUpTargetRateLimitation(ManagementServer serv,
			ESCModelV2 model, MOID uni, MOID fcp, AttributeList uniData)
			throws Exception {
		// Setting up TRL
		AttributeList origUniValue = serv.getAttributes(uni,
				new String[] { "TargetRateLimitation", "UniCosProfile" });
		AttributeList origFcpValue = serv.getAttributes(fcp,
				new String[] { "TargetRateLimitation", "EvcCosProfile" });

		Integer nof_evcs = (Integer) uniData.getValue("NoOfConfiguredEVCs");

		AxxEnum trl = (AxxEnum) uniData.getValue("TargetRateLimitation");

		boolean apply_bwp_per_cos = false;
		boolean apply_bwp = false;
		// TRL_UNI with 0 configured EVCs, or TRL_UNI_EVC, gets plain profiles. TRL_UNI_COS with 0
		// EVCs, or TRL_UNI_EVC_COS, gets per-CoS profiles. TRL_UNI or TRL_UNI_COS with EVCs
		// already present gets neither.
		if ((trl.value() == UNISelectionTableImpl.TRL_UNI && nof_evcs.intValue() == 0)
				|| (trl.value() == UNISelectionTableImpl.TRL_UNI_EVC)) {
			apply_bwp = true;
		} else if ((trl.value() == UNISelectionTableImpl.TRL_UNI_COS && nof_evcs.intValue() == 0)
				|| (trl.value() == UNISelectionTableImpl.TRL_UNI_EVC_COS)) {
			apply_bwp_per_cos = true;
		}

		// UNI-level targets write only the UNI. Every other value sets the UNI to TRL_UNI_EVC and
		// writes the selected value on the FCP.
		if ((trl.value() == UNISelectionTableImpl.TRL_UNI) || (trl.value() == UNISelectionTableImpl.TRL_UNI_COS)) {
			AxxEnum currentValue = (AxxEnum) origUniValue
					.getValue("TargetRateLimitation");
			setOnlyIfDifferent(serv, uni, "TargetRateLimitation", trl, currentValue);
		} else {
			AxxEnum currentUniValue = (AxxEnum) origUniValue
					.getValue("TargetRateLimitation");
			AxxEnum currentFcpValue = (AxxEnum) origFcpValue
					.getValue("TargetRateLimitation");

			AxxEnum uniTrl = new AxxEnum(UNISelectionTableImpl.TRL_UNI_EVC,
					"RATE_LIMITATION_TARGETS_UNI_VALID");
			setOnlyIfDifferent(serv, uni, "TargetRateLimitation", uniTrl,
					currentUniValue);
			setOnlyIfDifferent(serv, fcp, "TargetRateLimitation", trl,
					currentFcpValue);
		}

		if (apply_bwp_per_cos) {
			// The CoS profile goes to the UNI for TRL_UNI_COS and to the FCP for TRL_UNI_EVC_COS,
			// under the attribute name matching that target.
			MOID target = trl.value() == UNISelectionTableImpl.TRL_UNI_COS ? uni : fcp;
			AttributeList coSAtts = new AttributeList();
			if (trl.value() == UNISelectionTableImpl.TRL_UNI_COS) { // If uni
				coSAtts.set("UniCosProfile", uniData.getValue("CosProfile"));
			} else {
				coSAtts.set("EvcCosProfile", uniData.getValue("CosProfile"));
			}
			serv.setAttributes(target, coSAtts);

			// The profile attribute is set before the per-CoS table rows are edited.
			applyBwpPerCos(serv, model, uni, target, trl.value());
		} else if (apply_bwp) {
			applyBwp(serv, model, trl, uniData, uni, fcp);
		}
	}

	/**
	 * Compares the int values. A null current value counts as -1, so the new value is written
	 * unless it is also -1.
	 */
	private static void setOnlyIfDifferent(ManagementServer serv, MOID moid, String attName,
			AxxEnum trl, AxxEnum currentValue) throws MBeanException
	{
		int currentValueInt = (currentValue != null) ? currentValue.value() : -1;
		if (trl.value() != currentValueInt)
		{
			System.out.println("Setting different value!");
			serv.setAttribute(moid, new Attribute(attName, trl));
		}
	}

	/**
	 * Applies the ingress (and, if supported, egress) bandwidth profiles on
	 * the UNI or the FCP. PRI = private attributes
	 */
	@SuppressWarnings("unchecked")
	private static void applyBwp(ManagementServer serv, ESCModelV2 model,
			AxxEnum trl, AttributeList uniData, MOID uni, MOID fcp)
			throws Exception {
		// Only TRL_UNI targets the UNI; every other call, which here means TRL_UNI_EVC, targets
		// the FCP and uses the Evc attribute names.
		boolean apply_on_uni = (trl.value() == UNISelectionTableImpl.TRL_UNI);
		MOID target = (apply_on_uni) ? uni : fcp;

		// Ingress BWP
		AxxStringEnum in_bwp = (AxxStringEnum) uniData
				.getValue("IngressBandwidthProfile");
		Map<String, ?> in_pp_data = (HashMap) uniData
				.getValue("IngressPPData");
		String in_att_name = (apply_on_uni) ? "IngressUniBandwidthProfile"
				: "IngressEvcBandwidthProfile";
		// Ingress is always applied. Colour-to-priority needs mef_ctp, and egress needs esrelx;
		// egress colour mapping needs both.
		applyBandwidthProfile(serv, target, in_att_name, in_bwp, in_pp_data);

		if (supportsColourPriorityMapping(model)) {
			AxxStringEnum in_ctp = (AxxStringEnum) uniData
					.getValue("IngressColourToPriorityMapping");
			applyCtpProfile(serv, target, "IngressColourToPriorityMapping",
					in_ctp);
		}

		if (supportsEgressRL(model)) {
			AxxStringEnum eg_bwp = (AxxStringEnum) uniData
					.getValue("EgressBandwidthProfile");
			Map<String, ?> eg_pp_data = (HashMap) uniData
					.getValue("EgressPPData");
			String eg_att_name = (apply_on_uni) ? "EgressUniBandwidthProfile"
					: "EgressEvcBandwidthProfile";
			applyBandwidthProfile(serv, target, eg_att_name, eg_bwp, eg_pp_data);

			if (supportsColourPriorityMapping(model)) {
				AxxStringEnum eg_ctp = (AxxStringEnum) uniData
						.getValue("EgressColourToPriorityMapping");
				applyCtpProfile(serv, target, "EgressColourToPriorityMapping",
						eg_ctp);
			}
		}
	}

	/*
	 * Applies the ingress CoS based bandwidth profiles of the model to the
	 * matching rows of the target's CoS BWP table.
	 */
	private static void applyBwpPerCos(ManagementServer serv, ESCModelV2 model,
			MOID uni, MOID target, int trl) throws Exception {
		// Edits the rows of the target's IngressCosBWPs table whose CoS value matches the model
		// rows for this UNI, then applies private profile data to each matched row.
		ES_BWPCosSettingsImpl bwp_cos = (ES_BWPCosSettingsImpl) model
				.getAttribute("EsUNI_BWP_COS");
		// The model's rows for this UNI come from the add map of EsUNI_BWP_COS.
		Map model_rows = (Map) bwp_cos.getAddMap().get(uni);

		AxxMBTableMBean in_bwpCosTable = null;
		Map<Integer, MoAttributeList> neDataHolder = new HashMap<Integer, MoAttributeList>();

		if (trl == UNISelectionTableImpl.TRL_UNI_COS || trl == UNISelectionTableImpl.TRL_UNI_EVC_COS) { // Ingress/CoS Based
			TableRef cosTblRef = (TableRef) serv.getAttribute(target,
			"IngressCosBWPs");
			in_bwpCosTable = (AxxMBTableMBean) MBeanProxy.createInstance(
					cosTblRef.getMoid(), serv);
			// Table rows are read in batches of 10 and indexed by their CoS type value. A later
			// row with the same value overwrites the earlier one.
			AxxIterator in_bwpCosRows = in_bwpCosTable.getRowIterator(null);

			while (in_bwpCosRows.hasNext()) {
				Object[] next_n = in_bwpCosRows.next_n(10);
				for (int i = 0; i < next_n.length; i++) {
					MoAttributeList next = (MoAttributeList) next_n[i];
					// Feature model_1_4_0 on the UNI decides whether CosTypeValues0to31 or
					// CosTypeValues holds the key; this is checked for every row.
					boolean bDSCPSupported = serv
							.getFeatures(uni, false)
							.isEnabled("model_1_4_0");

					if (bDSCPSupported) {

						Object oRawCosValueType = next
								.getValue("CosTypeValues0to31");
						AxxInteger cosValueType = new AxxInteger();

						if (oRawCosValueType instanceof AxxInteger) {
							cosValueType = (AxxInteger) next.getValue("CosTypeValues0to31");
						} else if (oRawCosValueType instanceof AxxBitInteger) {
							// A bit-integer key is converted to a plain AxxInteger so both column
							// types give the same map key.
							cosValueType = new AxxInteger(((AxxBitInteger) oRawCosValueType).value());
						}

						neDataHolder.put(cosValueType.value(), next);

					} else {
						AxxInteger cosValueType = (AxxInteger) next
								.getValue("CosTypeValues");
						neDataHolder.put(cosValueType.value(), next);
					}
				}
			}
		}

		List<MoAttributeList> editRowHolder = new ArrayList<MoAttributeList>();
		Iterator<AttributeList> iter = model_rows.values().iterator();
		while (iter.hasNext()) {
			AttributeList row = iter.next();
			boolean bDSCPSupported = serv.getFeatures(uni, false).isEnabled(
					"model_1_4_0");

			if (bDSCPSupported) {
				NastyHack oNastyHack = (NastyHack) row
						.getValue("CosTypeValues0to31");
				CosValueGroups ctv = oNastyHack.getGroups();
				int[] value = ctv.getValue();

				// The first value of the model row's CoS group selects the table row. If no table
				// row has that value, neRow is null and the call fails.
				MoAttributeList neRow = neDataHolder.get(value[0]);
				MoAttributeList editRow = new MoAttributeList(neRow.getMOID());

				AxxStringEnum bwp = (AxxStringEnum) row
						.getValue("IngressBandwidthProfile");
				AxxEnum cosLevel = (AxxEnum) row.getValue("CoSLevel");

				// Only Bandwidth and ClassOfService are sent, keyed by the table row's MOID.
				editRow.add("Bandwidth", bwp);
				editRow.add("ClassOfService", cosLevel);
				editRowHolder.add(editRow);
			} else {
				CosValueGroups ctv = (CosValueGroups) row
						.getValue("CosTypeValues");
				int[] value = ctv.getValue();

				MoAttributeList neRow = neDataHolder.get(value[0]);
				MoAttributeList editRow = new MoAttributeList(neRow.getMOID());

				AxxStringEnum bwp = (AxxStringEnum) row
						.getValue("IngressBandwidthProfile");
				AxxEnum cosLevel = (AxxEnum) row.getValue("CoSLevel");

				editRow.add("Bandwidth", bwp);
				editRow.add("ClassOfService", cosLevel);
				editRowHolder.add(editRow);
			}

		}

		// Edits are pushed in one call. The private profile pass runs only after them, so each row
		// already carries its Bandwidth value.
		if (editRowHolder.size() > 0 && in_bwpCosTable != null) {
			MoAttributeList[] attLists = new MoAttributeList[editRowHolder
			                                                 .size()];
			attLists = editRowHolder.toArray(attLists);
			in_bwpCosTable.editRows(attLists);

			// The second pass resolves each model row to its table row again, the same way as the
			// first.
			Iterator<AttributeList> iter1 = model_rows.values().iterator();
			while (iter1.hasNext()) {
				AttributeList row = iter1.next();

				AxxStringEnum in_bwp = (AxxStringEnum) row
				.getValue("IngressBandwidthProfile");
				Map in_pp_data = (HashMap) row.getValue("IngressPPData");

				boolean bDSCPSupported = serv.getFeatures(uni, false).isEnabled(
						"model_1_4_0");
				if (bDSCPSupported) {
					NastyHack oNastyHack = (NastyHack) row.getValue("CosTypeValues0to31");
					CosValueGroups ctv = oNastyHack.getGroups();
					int[] value = ctv.getValue();
					MoAttributeList neRow = neDataHolder.get(value[0]);
					applyPrivateBandwidthProfilePerCosType(serv, neRow.getMOID(), in_bwp, in_pp_data);
				} else {
					CosValueGroups ctv = (CosValueGroups) row.getValue("CosTypeValues");
					int[] value = ctv.getValue();
					MoAttributeList neRow = neDataHolder.get(value[0]);
					applyPrivateBandwidthProfilePerCosType(serv, neRow.getMOID(), in_bwp, in_pp_data);
				}
			}
		}
	}

	/**
	 * Only for the value zzzz: copies the private profile data to the object behind the CoS row's
	 * IngressBWPLink. It does not set the bandwidth attribute itself.
	 */
	private static void applyPrivateBandwidthProfilePerCosType(ManagementServer serv,
			MOID target, AxxStringEnum bwp, Map pp_data) throws MBeanException {
		try {

			if ("zzzz".equals(bwp.value())) {
				AttRef pbwpRef = (AttRef) serv.getAttribute(target,
						"IngressBWPLink");
				AttributeList pbwpData = new AttributeList();
				Iterator<String> data_keys_iter = pp_data.keySet().iterator();
				while (data_keys_iter.hasNext()) {
					String key = data_keys_iter.next();

					boolean add = true;

					if (key.equals("CouplingFlag")) {
						AxxEnum cf_val = (AxxEnum) pp_data.get(key);
						// CouplingFlag is copied only when it is non-null and its value is not
						// 999. Other keys are copied whenever they are non-null.
						add = (cf_val != null) && (cf_val.value() != 999);
					}

					if (add) {
						Object tst = pp_data.get(key);
						if (tst != null) {
							pbwpData.add(key, pp_data.get(key));
						} else if (!key.equals("CouplingFlag")
								&& !key.equals("RedAdmission")) {
							// This test is to avoid warnings when
							// values just aren't there for dialogs which do not
							// contain some elements
							log.warn("Private BWP:Value was null for '" + key
									+ "'");
						}
					}
				}
				// RedAdmission is removed after the copy, so it is never written even when
				// present.
				pbwpData.removeAttribute("RedAdmission");

				serv.setAttributes(pbwpRef.getMoid(), pbwpData);
			}
		} catch (Exception e) {
			log.error("applyPrivateBandwidthProfilePerCosType", e);
			if (e instanceof MBeanException)
				throw (MBeanException) e;
		}
	}

	/**
	 * For zzzz, sets the attribute and then writes the private data through the matching link. For
	 * "0", writes nothing. Any other value is set directly.
	 */
	private static void applyBandwidthProfile(ManagementServer serv, MOID target,
			String att_name, AxxStringEnum bwp, Map pp_data) throws MBeanException {
		try {

			if ("zzzz".equals(bwp.value())) {
				// 1. Set BWP attribute to "zzzz" (this is private)
				serv.setAttribute(target, new Attribute(att_name, bwp));
				// 2. Set private properties

				String linkAtt = (att_name.startsWith("Ingress")) ? "IngressBWPLink"
						: "EgressBWPLink";
				AttRef pbwpRef = (AttRef) serv.getAttribute(target, linkAtt);
				AttributeList pbwpData = new AttributeList();
				Iterator<String> data_keys_iter = pp_data.keySet().iterator();
				while (data_keys_iter.hasNext()) {
					String key = data_keys_iter.next();

					boolean add = true;
					if (key.equals("CouplingFlag")) {
						AxxEnum cf_val = (AxxEnum) pp_data.get(key);
						add = (cf_val != null) && (cf_val.value() != 999);
					}

					if (add) {
						Object tst = pp_data.get(key);
						if (tst != null) {
							pbwpData.add(key, pp_data.get(key));
						} else if (!key.equals("CouplingFlag")
								&& !key.equals("RedAdmission")) {
							// This test is to avoid warnings when
							// values just aren't there for dialogs which do not
							// contain some elements
							log.warn("Private BWP:Value was null for '" + key
									+ "'");
						}
					}
				}
				try {
					// 'RedAdmission' is not allowed to set ->
					// remove from attributelist
					pbwpData.removeAttribute("RedAdmission");
					serv.setAttributes(pbwpRef.getMoid(), pbwpData);
				} catch (Exception e) {
					/*
					 * If setting the private BWP values fails, revert back to
					 * "None".
					 */

					log.error(
							"applyBandwidthProfile. Setting of private BWP values failed.",
							e);
					// The profile attribute is reset to "0" on the target, so it does not stay at
					// zzzz without its private data.
					AxxStringEnum none_val = new AxxStringEnum("0", "dummy");
					serv.setAttribute(target, new Attribute(att_name, none_val));
				}
			} else if (!bwp.value().equals("0")) {
				serv.setAttribute(target, new Attribute(att_name, bwp));
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("applyBandwidthProfile", e);
			if (e instanceof MBeanException)
				throw (MBeanException) e;
		}
	}

	/**
	 * Failures are only logged, so a rejected colour-to-priority mapping never stops the commit.
	 */
	private static void applyCtpProfile(ManagementServer serv, MOID target,
			String att_name, AxxStringEnum ctp) {
		try {
			serv.setAttribute(target, new Attribute(att_name, ctp));
		} catch (Exception e) {
			log.error("applyCtpProfile", e);
		}
	}

	/**
	 * iter must be non-null. The rows read while draining are discarded.
	 */
	private static void closeIterator(AxxIterator iter) {
		// Drain remaining rows in batches before closing
		while (iter.hasNext()) {
			iter.next_n(10);
		}
		iter.close();
	}

	/**
	 * Builds new attributes for each call and passes any progress value, negative ones included,
	 * unchanged.
	 */
	private static void reportProgress(IMultiStatusFeedback fb, MOID fbm,
			int prgr, String op) {
		FeedbackAttributes fatts = new FeedbackAttributes();
		fatts.setProgress(prgr);
		fatts.setOperation(op);
		fb.updateFeedback(fbm, fatts);
	}

	/**
	 * Example: UNI index 1 of 2, step 2, 8 steps, range 20 to 95. range 75, total 16, curr 10,
	 * 75*10/16 = 46 (truncated), result 66.
	 */
	private static int calcProgress(int iter, int step, int total_iters,
			int total_steps, int min, int max) {
		int range = max - min;
		long total = total_iters * total_steps;
		// Progress counts the steps of the earlier UNIs and this UNI's steps, so it rises
		// steadily from min towards max.
		long curr = iter * total_steps + step;
		// curr is a long, so range*curr is computed in long before division. The cast back to int
		// truncates toward zero.
		int progr = (int) (range * curr / total);
		return min + progr;
	}

	/**
	 * Egress bandwidth profiles are applied only when the model reports feature esrelx.
	 */
	private static boolean supportsEgressRL(ESCModelV2 model) {
		return model
				.isFeatureEnabled("esrelx");
	}

	/**
	 * Colour-to-priority mappings are applied only when the model reports feature mef_ctp.
	 */
	private static boolean supportsColourPriorityMapping(ESCModelV2 model) {
		return model.isFeatureEnabled("mef_ctp");
	}
}
