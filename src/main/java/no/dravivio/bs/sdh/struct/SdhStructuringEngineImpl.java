/*
 * Runs the structuring workflow on the generic workflow engine. It installs a StructuringModel as
 * its only supported model and names the process definition. It also decides whether the workflow
 * may finish, but only after the SUMMARY activity. That decision reads the HasXc, HasNims and
 * RemoveCrossconnectsAndNims model values and reports the outcome with postWorkflowState.
 */
package no.dravivio.bs.sdh.struct;

import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.im.common.wfm.oldimpl.GenericActivity;
import no.dravivio.im.common.wfm.oldimpl.WFEngineImpl;
import no.dravivio.mgt.MBeanException;

public class SdhStructuringEngineImpl extends WFEngineImpl implements SdhStructuringEngine {

    private static final Logger log = Logger.getLogger();
    private static final String PROCESS_DEF_NAME = "STRUCTURING";


    public SdhStructuringEngineImpl() {
        super();
        try {
            StructuringModel model = new StructuringModel();
            model.setManagementServer(getManagementServer());
            this.setModel(model);
        } catch (MBeanException me) {
            log.warn("Failed to instantiate SdhStructuringEngine.", me.getTargetException());
        }
    }


    public String getProcessDefinitionName() {
        return PROCESS_DEF_NAME;
    }


    public Class[] getSupportedModels() {
        return new Class[] {StructuringModel.class};
    }


    public void validateWorkflowState(Map workflow, GenericActivity lastActivity) {
        if (null != lastActivity) {
            String actId = lastActivity.getId();
            // Any other last activity, and a null one, posts no state at all.
            if (actId.equals("SUMMARY")) {
                // If either flag has not been set, the state stays INCOMPLETE.
                if (isAttributeSet(ATT_HAS_XC) && isAttributeSet(ATT_HAS_NIMS)) {
                    boolean enabled = false;
                    Boolean hasXc = (Boolean) this.getModel().getValue(ATT_HAS_XC);
                    Boolean hasNims = (Boolean) this.getModel().getValue(ATT_HAS_NIMS);
                    // Example: with no affected XCs and no NIMs, the state is COMPLETE straight
                    // away. With one affected XC, it is INCOMPLETE while removal is off and
                    // COMPLETE once removal is on.
                    if (hasXc.equals(Boolean.FALSE) && hasNims.equals(Boolean.FALSE)) {
                        enabled = true;
                    } else {
                        Boolean isRemoveXCandNIMsSet = (Boolean)this.getModel().getValue(ATT_REMOVE_CROSSCONNECTS_AND_NIMS);
                        if (isRemoveXCandNIMsSet.equals(Boolean.TRUE)) {
                            enabled = true;
                        }
                    }
                    if (enabled) {
                        postWorkflowState("COMPLETE");
                    } else {
                        postWorkflowState("INCOMPLETE");
                    }
                } else {
                    postWorkflowState("INCOMPLETE");
                }
            }
        }
    }


}   // SdhStructuringEngineImpl
