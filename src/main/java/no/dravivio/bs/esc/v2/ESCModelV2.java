/*
 * Builds and drives the model behind the Ethernet service and UNI creation flows. initAttributes
 * runs the base setup and looks up the Ethernet Services Handler. It adds the handler's system
 * settings as attributes, then the UNI and Ethernet service attributes, and lastly subscribes this
 * model to server notifications; cleanUp drops that subscription. The filter passes only bandwidth
 * and CoS profile objects on the handler's resource. Each matching notification makes the
 * selected-UNI table and the per-CoS bandwidth settings reload their profile choices. commit picks
 * a commit routine from the selected task.
 */
package no.dravivio.bs.esc.v2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import no.dravivio.bs.esc.ESCEngine;
import no.dravivio.bs.esc.ESCModel;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.im.common.wfm.oldimpl.Committable;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.NotificationListener;

/**
 * The model for ESC.
 */
public class ESCModelV2 extends ESCModel implements NotificationListener {

    public static String[] getNeTypes() {
        // A new array is built on every call, so a caller changing it does not affect later
        // callers.
        return new String[]{
                "OMS1410", "OMS1410_1_1", "FOX660",
                "FOX660s", "CN1010_1_0",
                "SP210_1_1", "SP310_1_1",
                "SP210_1_2", "SP310_1_2",
                "SP210_1_3", "SP310_1_3",
                "SP210_1_4", "SP310_1_4",
                "SP210_1_5", "SP310_1_5",
                "SP210_1_6", "SP310_1_6"};
    }

    public ESCModelV2() throws MBeanException {
        super();
    }

    public boolean commit(IMultiStatusFeedback mfb) {
            AxxEnum taskEnum = (AxxEnum) getAttribute("SelectedTask").getValue();
            String taskName = taskEnum.getLabel();
            if (log.isDebugEnabled()) {
                log.debug("Task: " + taskName);
            }

            // Tasks are compared by their enum int value: TASK_ES_N goes to ESCommit, TASK_UNI_N
            // to UNICommit, and every other task falls through to the superclass commit.
            if (taskEnum.value() == ESCEngine.TASK_ES_N) {
                return ESCommit.commit(this, mfb);
            } else if (taskEnum.value() == ESCEngine.TASK_UNI_N) {
                return UNICommit.commit(this, mfb);
            }

        return super.commit(mfb);
    }

    public boolean commit(IStatusFeedback fb) {
        // The single-feedback variant always throws, so callers must use the multi-status commit.
        throw new UnsupportedOperationException("Use commit(IMultiStatusFeedback)");
    }

    /**
     * This override initializes all data required by ethernet services
     *
     * @throws MBeanException
     */
    protected void initAttributes() throws MBeanException {
        // Base attributes come first; the listener is registered only after all attributes are
        // added, so notifications from then on find the attributes they refresh.
        super.initAttributes();
        MOID ethServHndlr = getEthernetServicesHandler();
        initSystemProperties(ethServHndlr);
        initUNIFlow(ethServHndlr);
        initEthernetServicesFlow(ethServHndlr);

        UpdateNotificationFilter filter = new UpdateNotificationFilter(ethServHndlr.getResourceId());
        server.addNotificationListener(this, filter, null);
    }

    /**
     * Subclassed to remove notification listener when cleaning up.
     */
    public void cleanUp() {
        // The listener is removed before the base cleanup so no notification reaches a model being
        // torn down.
        server.removeNotificationListener(this);
        super.cleanUp();
    }

    /**
     * This method is used to initialize all system dependent properties.
     * The properties will be disabled by default and activated if enabled
     * by the system.
     *
     * @param ethServHndlr retrieved from ManagementServer
     */
    private void initSystemProperties(MOID ethServHndlr) throws MBeanException {
        // CTP support is fixed at FALSE here and is not among the settings asked of the server.
        Boolean CTP_SUPPORT = Boolean.FALSE;
        add(new ModelAttribute("SystemCTPSupport", CTP_SUPPORT));

        try {
            // The three setting names go as one String[] argument, and the signature is that
            // array's class name, "[Ljava.lang.String;", which the invoke call uses to pick the
            // method.
            String[] sysatts = new String[]{"SystemBridgeMode",
                                            "SystemFlowClassification", "SystemESUNIModelVersion"};
            Object[] args = new Object[]{sysatts};
            String[] sigs = new String[]{sysatts.getClass().getName()};
            AttributeList al = (AttributeList) getManagementServer().invoke(ethServHndlr,
                                                                            "resolveSystemSettings",
                                                                            args,
                                                                            sigs);
            // Each returned system setting becomes a model attribute under its own name; if the
            // call fails, the model is not set up.
            for (int i = 0; i < al.size(); i++) {
                Attribute next = al.getAttribute(i);
                add(new ModelAttribute(next.getName(), next.getValue()));
            }
        } catch (Exception ex) {
            // Any failure, including a null result making al.size() throw, becomes an
            // MBeanException that aborts initAttributes.
            throw new MBeanException("Could not resolve the system settings", ex);
        }
    }

    /**
     * Initializes the attributes of the UNI flow.
     */
    private void initUNIFlow(MOID ethServHndlr) {
        // The container id comes from the handler's resource id, and the AxxEnum attributes below
        // take their value sets from it.
        ContId contId = new ContId(ethServHndlr.getResourceId().getId());
        String IEEE_PRIORITY = "IEEE_PRIORITY";
        String UNI_BUNDLING = "UNI_BUNDLING";
        String NA_ENUM = "NAEnum";
        String L2CP_MODE = "L2CP_MODE";

        add(new Committable("UniName", "CREATE_UNI", ""));
        add(new ModelAttribute("UniNameError", "CREATE_UNI", null));

        add(new ModelAttribute("UniPortValue", "CREATE_UNI", null));
        add(new ModelAttribute("UniPortInfoReady", "CREATE_UNI", Boolean.FALSE));
        add(new ModelAttribute("UniPortOK", "CREATE_UNI", Boolean.FALSE));
        add(new ModelAttribute("UniEditLayer", "CREATE_UNI", Boolean.FALSE));

        // The three WaitForAttribute entries all name UniPortInfoReady, registered above as FALSE,
        // as their readiness flag.
        add(new WaitForAttribute("UniPortInfo", "CREATE_UNI", "", "UniPortInfoReady"));
        add(new WaitForAttribute("UniLayer", "CREATE_UNI", new AxxEnum(NA_ENUM, contId), "UniPortInfoReady"));
        add(new WaitForAttribute("UniDefaultPortPriority", "CREATE_UNI", new AxxEnum(IEEE_PRIORITY, contId), "UniPortInfoReady"));
        // always enabled.
        add(new ModelAttribute("L2CpMode", "CREATE_UNI", new AxxEnum(L2CP_MODE, contId), true));
        add(new ModelAttribute("UniDot1adPortType", "CREATE_UNI", null));
        add(new FlowClassificationAtt("UniFlowClassification", "CREATE_UNI", contId));
        add(new PortsForUNI(ethServHndlr));
        add(new ModelAttribute("UniBcStormProtection", "CREATE_UNI", Boolean.FALSE));
        add(new ModelAttribute("UniMcStormProtection", "CREATE_UNI", Boolean.FALSE));
        add(new ModelAttribute("UniBcMaxPackets", "CREATE_UNI", new Integer(0)));
        add(new ModelAttribute("UniMcMaxPackets", "CREATE_UNI", new Integer(0)));
        add(new ModelAttribute("UniUntaggedVlan", "CREATE_UNI", new Integer(1)));
        add(new ModelAttribute("UniBundling", "CREATE_UNI", new AxxEnum(UNI_BUNDLING, contId)));
        add(new L2cpTunnelingModeAttribute(ethServHndlr));
        add(new UNIL2CPSettingsSingleImpl("UNI_L2CP_Settings_Single", "CREATE_UNI_L2CP_SINGLE", contId));
        add(new UNIL2CPSettingsImpl("UNI_L2CP_Settings", "CREATE_UNI_L2CP", contId));
        add(new ModelAttribute("UNI_L2CP_SettingsError", "CREATE_UNI_L2CP", null));
    }

    /**
     * Initializes the attributes of the Ethernet Services flow.
     */
    private void initEthernetServicesFlow(MOID ethServHndlr) {
        ContId contId = new ContId(ethServHndlr.getResourceId().getId());
        // Choosing the type with value 1 sets both CE-VLAN preservation attributes to TRUE before
        // the type is stored, while other values leave them alone. This enum takes its value set
        // from getContraintContainerId() rather than the handler-based contId.
        add(new ModelAttribute("EsType", "CREATE_ES_BASIC", new AxxEnum("ETHERNET_SERVICE_TYPES", getContraintContainerId())) {
            public void setValue(Object data) {
                if (((AxxEnum) data).value() == 1) {
                    ESCModelV2.this.set("CeVlanIdPreservation", Boolean.TRUE);
                    ESCModelV2.this.set("CeVlanCosPreservation", Boolean.TRUE);
                }
                super.setValue(data);
            }
        });
        add(new Committable("EsName", "CREATE_ES_BASIC", ""));
        add(new ModelAttribute("EsBasicError", "CREATE_ES_BASIC", null));
        add(new ModelAttribute("EsDescription", "CREATE_ES_BASIC", ""));
        // Setting either preservation attribute casts EsSelectedUnis and marks its rows dirty, so
        // that attribute, added a few lines below, must be in the model before either is set.
        add(new ESCEVlanPreservationAtt("CeVlanIdPreservation"));
        add(new ESCECoSPreservationAtt("CeVlanCosPreservation"));
        add(new UsedUNINames(ethServHndlr, "USED_UNI_NAMES", "CREATE_ES_BASIC"));
        add(new ES_FreeRateLimiters(ethServHndlr, "EsUniFreeRateLimiterFunctions", "CREATE_ES_UNI2", null));
        add(new ES_FCPEncapsulationSettings(ethServHndlr, "EsUniExistingFcpEncapsulation", "CREATE_ES_UNI2", null));
        add(new UNISelectionTableImpl(ethServHndlr, "EsSelectedUnis", "CREATE_ES_UNI2"));
        add(new ES_CEVlanIdMappingImpl("EsUniCeVlans", "CREATE_ES_UNI2"));
        add(new ModelAttribute("EsCurrentUNI", "CREATE_ES_UNI2", ""));
        add(new ModelAttribute("EsUniCeVlansError", "CREATE_ES_UNI2", null));
        add(new UNIContextAttributeImpl("EsUniCeVlanStatusReady", "CREATE_ES_UNI2", Boolean.FALSE));
        add(new UNIContextAttributeImpl("EsUniCeVlansEditable", "CREATE_ES_UNI2", Boolean.TRUE));
        add(new UNIContextAttributeImpl("EsUniDefaultCeVlansEditable", "CREATE_ES_UNI2", Boolean.TRUE));
        add(new UNIContextAttributeImpl("EsUniDefaultCeVlansEnabled", "CREATE_ES_UNI2", Boolean.FALSE));
        add(new UNIContextAttributeImpl("EsUniDefaultCeVlansServiceId", "CREATE_ES_UNI2", new AxxEnum(0, "ALL_EVC_IDENTIFIERS_PLUS_NONE", contId)));
        add(new UNIContextAttributeImpl("EsUniServiceMultiplexingBundling", "CREATE_ES_UNI2", new AxxEnum("UNI_BUNDLING", contId)));
        add(new ES_StormProtectionSettings("EsUniStormProtection", "CREATE_ES_UNI2", contId));
        add(new ModelAttribute("EsUNI_BWP_Error", "CREATE_ES_BWP2", null));
        add(new ES_BWPCosSettingsImpl(ethServHndlr, "EsUNI_BWP_COS", "CREATE_ES_BWP2"));
        add(new ModelAttribute("EsCurrentBWPUNI", "CREATE_ES_BWP2", ""));

        // Two ready-flag and data pairs, each starting as TRUE with an empty map, are handed by
        // name to a PrivateBWPTemplates attribute.
        add(new ModelAttribute("EsPrivateBWPTemplateDataReady", "CREATE_ES_BWP2", Boolean.TRUE));
        add(new WaitForAttribute("EsPrivateBWPTemplateData", "CREATE_ES_BWP2", new HashMap<Object, Object>(), "EsPrivateBWPTemplateDataReady"));
        add(new PrivateBWPTemplates(ethServHndlr, "EsPrivateBWPTemplate", "CREATE_ES_BWP2", "EsPrivateBWPTemplateDataReady", "EsPrivateBWPTemplateData"));

        add(new ModelAttribute("EsBWPValidationTemplatesDataReady", "CREATE_ES_BWP2", Boolean.TRUE));
        add(new WaitForAttribute("EsBWPValidationTemplatesData", "CREATE_ES_BWP2", new HashMap<Object, Object>(), "EsBWPValidationTemplatesDataReady"));
        add(new PrivateBWPTemplates(ethServHndlr, "EsBWPValidationTemplates", "CREATE_ES_BWP2", "EsBWPValidationTemplatesDataReady", "EsBWPValidationTemplatesData"));

        add(new TransportTypeImpl("EsTransportType", "CREATE_ES_TRANSPORT", new AxxEnum("ETHERNET_SERVICE_TRANSPORT_TYPES", contId)));
        add(new TransportImpl("EsTransport", "CREATE_ES_TRANSPORT", contId, ethServHndlr));
        add(new TransportImpl("EsTransportVFI", "CREATE_ES_TRANSPORT_VFI", contId, ethServHndlr));
        // CosMappingTo8021pTable reads EsCosMapping by that name, so the two entries must keep
        // these names together.
        add(new CosMappingImpl("EsCosMapping", "CREATE_ES_TRANSPORT", contId));
        add(new CosMappingTo8021pTable("EsCosMappingTo8021p", "CREATE_ES_TRANSPORT", contId));
        add(new ES_VlanId("EsVlanId", "CREATE_ES_TRANSPORT", new Integer(1)));
        add(new ES_PushVlanTag("EsPushVlanTag", "CREATE_ES_TRANSPORT", new Boolean(true)));
        add(new ModelAttribute("EsTransportMemberVlanIds", "CREATE_ES_TRANSPORT", new HashMap()));
        add(new ES_L2CPUNIList("FCP_L2CP_UNIList", "CREATE_ES_L2CP"));
        add(new ModelAttribute("EsCurrentL2CPUNI", "CREATE_ES_L2CP", null));
        add(new ES_L2CPSettingsImpl("FCP_L2CP_Settings", "CREATE_ES_L2CP"));
        add(new ES_L2CPSingleSettings("FCP_L2CP_Single_Settings", "CREATE_ES_L2CP"));
    }

    /**
     * Returns a MOID to Ethernet Services Handler
     */
    protected MOID getEthernetServicesHandler() {
        // The query MOID has no instance part and is scoped to this model's resource; when
        // queryOne finds nothing, the error is logged and null is returned.
        MOID lookup = new MOID("no.dravivio.im.tech.es.EthernetServicesHandler", null, getResourceId());
        MOID rc = IMLookup.queryOne(lookup);
        if (rc == null) {
            log.error("Unable to find Ethernet Services Handler instance...");
        }
        return rc;
    }

    /**
     * Returns false if the identifier equals the text after the first " - " in any existing EVC
     * label, so "12 - Gold" is compared as "Gold"; the loop stops at the first match.
     */
    public boolean checkUniqueEVCIdentifier(String identifier) {
        //  identify all already defined EVCs, unique for system.
        AxxEnum evcList = new AxxEnum("ALL_EVC_IDENTIFIERS", new ContId(getResourceId().getId()));
        AxxEnum values[] = ((AxxEnumConstraint) evcList.getConstraint()).getAxxValueSet();

        //  look through existing EVCs and check if the chosen name is already used.
        boolean isUnique = true;
        for (int i = 0; i < values.length && isUnique; i++) {
            String lbl = values[i].getLabel();
            int split = lbl.indexOf(" - ");
            lbl = lbl.substring(split + 3);
            if (identifier.equals(lbl)) {
                isUnique = false;
            }
        }
        return isUnique;
    }

    public boolean checkUniqueUNIIdentifier(String uniname) {
        //  identify all already defined UNIs, unique for system.
        UsedUNINames names = (UsedUNINames) getAttribute("USED_UNI_NAMES");
        // The names come from the USED_UNI_NAMES attribute; the comparison is exact and
        // case-sensitive, stops at the first match, and an empty array gives true.
        String[] used_names = (String[]) names.getValue();

        //  look through existing UNIs and check if the chosen name is already used.
        boolean unique = true;
        for (int i = 0; i < used_names.length && unique; i++) {
            unique = !uniname.equals(used_names[i]);
        }
        return unique;
    }

    public void handleNotification(Notification notification, Object handback) {
        // The notification's content and handback are not used: every notification that passes the
        // filter refreshes both attributes, and each is null-checked.
        UNISelectionTableImpl uni_selection = (UNISelectionTableImpl) getAttribute("EsSelectedUnis");
        ES_BWPCosSettingsImpl bwp_per_cos = (ES_BWPCosSettingsImpl) getAttribute("EsUNI_BWP_COS");
        if (uni_selection != null) {
            uni_selection.updateProfileEnumerators();
        }
        if (bwp_per_cos != null) {
            bwp_per_cos.updateProfileEnumerators();
        }
    }

    public void handleNotifications(List<Notification> notifications, Object handback) {
        Iterator<Notification> iter = notifications.iterator();
        // Notifications in a batch are handled one by one in list order, each refreshing both
        // attributes again.
        while (iter.hasNext()) {
            Notification next = iter.next();
            handleNotification(next, handback);
        }
    }

    /**
     * Passes a notification only if its source is a MOID on the handler's resource whose class's
     * simple name is BandwidthProfile or CosProfile.
     */
    class UpdateNotificationFilter implements NotificationFilter {

        private static final long serialVersionUID = -5209259258470423071L;

        private RID rid = null;

        public UpdateNotificationFilter(RID rid) {
            this.rid = rid;
        }

        public boolean match(Notification notif) {
            boolean match = false;
            if (notif.getSource() instanceof MOID) {
                MOID src = (MOID) notif.getSource();
                if (rid.equals(src.getResourceId())) {
                    // With no dot in the class name, lastIndexOf gives -1 and the whole name is
                    // compared, so "CosProfile" and "x.y.CosProfile" both match.
                    String last_name = src.getClassname().substring(src.getClassname().lastIndexOf(".") + 1);
                    match = "BandwidthProfile".equals(last_name) || "CosProfile".equals(last_name);
                }
            }
            return match;
        }
    }

    public String generateESSummary() {
        return SummaryGenerator.generateESSummary(this);
    }

    public String generateUNISummary() {
        return SummaryGenerator.generateUNISummary(this);
    }

    String s[] =
            new String[]{"OMS1410", "OMS1410_2_0", "FOX660"};
}
