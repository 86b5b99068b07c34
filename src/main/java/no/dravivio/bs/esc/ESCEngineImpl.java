/*
 * Drives the page states of the ESC workflow. validate(Activity) reads model attributes through
 * get and getAttribute, sets the given activity to OK, ENABLED or ERROR, and disables later pages
 * and the summary when an earlier page is incomplete or wrong. Three visit flags keep per-engine
 * state, so the UNI L2CP, BWP and transport pages are judged only after each has once been the
 * current activity. Before a model exists, get answers the task selection from a fresh enum.
 * getModificationSummary picks the UNI or ES summary from the selected task. Activity ids with no
 * branch here fall through to the base engine's validate.
 */
package no.dravivio.bs.esc;

import java.util.ArrayList;
import java.util.Map;

import no.dravivio.bs.esc.v2.ESCModelV2;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.wfm.Activity;
import no.dravivio.im.common.wfm.oldimpl.GenericActivity;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.im.common.wfm.oldimpl.WFEngineImpl;

/**
 * Concrete implementation of WFEngine
 */

public class ESCEngineImpl extends WFEngineImpl implements ESCEngine {

  /**
   * The process definition name is the shared WORKFLOW_ID, "ESC".
   */
  public String getProcessDefinitionName() {
    return WORKFLOW_ID;
  }

  /**
   * A single model class is offered; validate and getModificationSummary cast the model to
   * ESCModel.
   */
  public Class[] getSupportedModels() {
    return new Class[] {ESCModelV2.class};
  }


  public Object get(String id) throws SystemException {
    Object val = null;
    // Before a model is attached, SelectedTask comes from ESCModel.getTaskSelectionEnum(), which
    // defaults to TASK_UNI_N (1). Any other id, or any id once a model exists, goes to the base
    // lookup.
    if (getModel() == null && id.equals(ATT_SELECTED_TASK)) {
      val = ESCModel.getTaskSelectionEnum();
    } else {
      val = super.get(id);
    }
    return val;
  }

  /**
   * Overrides the base hook so that the post-commit activity state is DISABLED.
   */
  protected String activityStateAfterCommit() {
    return DISABLED;
  }


  public String getModificationSummary() {
    // Needs a model whose SelectedTask attribute is set. A value of 2 gives the ES summary, 1
    // gives the UNI summary, and anything else gives the base summary.
    AxxEnum taskEnum = (AxxEnum) (getModel().getAttribute(ATT_SELECTED_TASK).getValue());
    String taskName = taskEnum.getLabel();
    if (log.isDebugEnabled())
      log.debug("Task: " + taskName);
    ESCModel model = (ESCModel) getModel();
    if (taskEnum.value() == ESCEngine.TASK_ES_N)
      return model.generateESSummary();
    if (taskEnum.value() == ESCEngine.TASK_UNI_N)
      return model.generateUNISummary();

    return super.getModificationSummary();
  }

  /**
   * Latches set the first time the matching page is the current activity; nothing in this class
   * clears them. The same BWP flag serves both BWP page versions.
   */
  boolean bwp_page_visited = false;
  boolean uni_l2cp_visited = false;
  boolean transport_page_visited = false;

  /**
   * Sets the state of the given activity from the current model values.
   *
   * @param act
   */
  public void validate(Activity act) {
    // While a commit is in progress, no activity state is changed.
    if(isCommitInProgress()) return;

    String actId = act.getId();
    // This branch does not return, so after setting the state the call continues to
    // super.validate(act) at the end.
    if (actId.equals(ACT_TASK_SELECTION)) {
      if (getModel().getNeMoid() != null) {
        act.setState(OK);
      } else {
        act.setState(ENABLED);
      }
    }

    if (actId.equals(ACT_CREATE_UNI_BASIC)) {
      String errorMsg = null;
      String uniname = (String) get(ATT_UNI_NAME);
      boolean nameOK = ((uniname != null) && (uniname.length() > 0));
      boolean nameUnique = true;
      // Uniqueness is checked only for a non-empty name. An empty name therefore keeps nameUnique
      // true and ends as ENABLED, not ERROR.
      if (nameOK) {
        nameUnique = ((ESCModel)getModel()).checkUniqueUNIIdentifier(uniname);
        if (!nameUnique) {
          errorMsg = "- UNI identifier is duplicated.";
        }
      }

      AxxAttributeListEnum uniport = (AxxAttributeListEnum) get(ATT_UNI_PORT);
      // portSelectionOK is false for a null port or a port value of "0000".
      boolean portSelectionOK = ((uniport != null) && (!"0000".equals(uniport.getValue())));
      Boolean uni_port_ok = (Boolean) get(ATT_UNI_PORT_OK);
      boolean portSettingsOK = uni_port_ok == null ? false : uni_port_ok.booleanValue();
      // When UniPortOK is false or null, the settings fail without any error message. The layer
      // check and then the untagged VLAN check each run only if the step before passed.
      if(portSettingsOK) {
        AxxEnum uni_layer = (AxxEnum) get(ATT_UNI_LAYER);
        if(uni_layer == null)
          portSettingsOK = false;
        else {
          // only these UNI layers are accepted
          switch(uni_layer.value()) {
            case 1:
            case 2:
            case 4:
            case 5:
              portSettingsOK = true;
              break;
            default:
              portSettingsOK = false;
              break;
          }
        }
        if(portSettingsOK) {
          // A missing or blank value counts as not set; a non-numeric value is out of range.
          Object untagged_vlan_value = get(ATT_UNI_UNTAGGED_VLAN);
          String untagged_vlan_string = untagged_vlan_value == null ? null : untagged_vlan_value.toString();

          if (untagged_vlan_string == null || 0 == untagged_vlan_string.trim().length()) {
            portSettingsOK = false;
          } else {
            try {
              // For example, "4095" parses but exceeds C_VLAN_MAX, and "abc" throws
              // NumberFormatException; both leave portSettingsOK false.
              Integer untagged_vlan = Integer.parseInt(untagged_vlan_string);
              if( untagged_vlan.intValue() < C_VLAN_MIN ||  untagged_vlan.intValue() > C_VLAN_MAX) {
                portSettingsOK = false;
              }
            } catch (NumberFormatException e) {
              portSettingsOK = false;
            }
          }
          // A duplicate-name message set earlier takes precedence over the VLAN range message.
          if(!portSettingsOK && errorMsg == null) {
            errorMsg = "- The range of untagged VLAN ID is 1-4094.";
          }
        }
      }

      // A duplicate name wins over every other outcome. Any failure, ERROR or ENABLED, disables
      // both UNI L2CP page versions.
      if(!nameUnique) {
        act.setState(ERROR);
        getActivity(ACT_CREATE_UNI_L2CP).setState(DISABLED);
        getActivity(ACT_CREATE_UNI_L2CP_SINGLE).setState(DISABLED);
      } else if(nameOK && portSelectionOK && portSettingsOK) {
        act.setState(OK);
      } else {
        act.setState(ENABLED);
        getActivity(ACT_CREATE_UNI_L2CP).setState(DISABLED);
        getActivity(ACT_CREATE_UNI_L2CP_SINGLE).setState(DISABLED);
      }
      // Written on each call, so a null here clears a message left by an earlier validation.
      getModel().set(ATT_UNI_NAME_ERR, errorMsg);
      return;
    }    

    if(actId.equals(ESCEngine.ACT_CREATE_UNI_L2CP)) {
      // validate only once the page has been the current activity
      if(!uni_l2cp_visited) {
        String current_act = getCurrentActivity();
        // Once true, the flag stays set, so later calls validate even when another page is
        // current. Until then, the state is left untouched.
        uni_l2cp_visited = ACT_CREATE_UNI_L2CP.equals(current_act);
      }
      if(uni_l2cp_visited) {
        UNIL2CPSettings uni_l2cp = (UNIL2CPSettings)getAttribute(ESCEngine.ATT_UNI_L2CP_SETTINGS);
        // Failure gives ERROR and disables the summary. Success gives OK, and there is no ENABLED
        // outcome on this page.
        boolean ok = uni_l2cp.validate();
        if(ok) {
          act.setState(OK);
        } else {
          act.setState(ERROR);
          getActivity(ACT_SUMMARY).setState(DISABLED);
        }
      }
      return;
    }

    if (actId.equals(ACT_CREATE_ES_BASIC)) {
      boolean nameOK = false;
      boolean nameUnique = true;
      boolean presvValid = true;
      String errorMsg = null;
      String es_name = (String) get(ATT_ES_NAME);
      if (es_name != null && es_name.length() > 0) {
        // nameOK is true only for a non-empty name that is also unique. An empty name keeps
        // nameUnique true and falls to the ENABLED branch.
        nameOK = ((ESCModel)getModel()).checkUniqueEVCIdentifier(es_name);
        nameUnique = nameOK;
      }
      if (nameOK) {
        // CE CoS preservation is required when CE VLAN ID preservation is set
        Boolean ceVlanIdPreservation = (Boolean) get(ATT_ES_CE_VLAN_PRES);
        Boolean ceVlanCosPreservation = (Boolean) get(ATT_ES_CE_COS_PRES);
        // The preservation rule is checked only once the name is valid. For example, ID
        // preservation true with CoS preservation false gives ERROR and the CoS message.
        if (ceVlanIdPreservation && !ceVlanCosPreservation) {
          presvValid = false;
        }
      }
      if(nameOK && presvValid) {
        act.setState(OK);
      } else {
        // Message precedence is duplicate name first, then preservation. Every non-OK outcome
        // disables both ES UNI page versions.
        if(!nameUnique) {
          errorMsg = "- EVC identifier is duplicated.";
          act.setState(ERROR);
          getActivity(ACT_CREATE_ES_UNI_v1).setState(DISABLED);
          getActivity(ACT_CREATE_ES_UNI_v2).setState(DISABLED);
        } else if (!presvValid) {
          errorMsg = "- CE CoS must be checked when CE VLAN ID is checked.";
          act.setState(ERROR);
          getActivity(ACT_CREATE_ES_UNI_v1).setState(DISABLED);
          getActivity(ACT_CREATE_ES_UNI_v2).setState(DISABLED);
        } else {
          act.setState(ENABLED);
          getActivity(ACT_CREATE_ES_UNI_v1).setState(DISABLED);
          getActivity(ACT_CREATE_ES_UNI_v2).setState(DISABLED);
        }
      }
      // Written on each call; null clears a message left from an earlier validation.
      getModel().set(ATT_ES_BASIC_ERR, errorMsg);
      return;
    }

    if (actId.equals(ACT_CREATE_ES_UNI_v1)) {
      UNISelectionTable sel_unis = (UNISelectionTable)getAttribute(ATT_ES_SELECTED_UNIS);
      ESAttribute ce_vlan = (ESAttribute)getAttribute(ATT_ES_UNI_CEVLANS);
      if(sel_unis != null && ce_vlan != null) {
        boolean sel_empty = sel_unis.getAddMap().size() == 0;
        boolean sel_ok = sel_unis.validateForUNI();
        boolean ce_vlan_ok = true;
        // CE VLAN validation runs only when the selection passes validateForUNI(); otherwise
        // ce_vlan_ok stays true and the selection result decides.
        if(sel_ok) ce_vlan_ok = ce_vlan.validate();
        if(!sel_empty && sel_ok && ce_vlan_ok) {
          act.setState(OK);
        } else {
          // An empty selection gives ENABLED and a non-empty invalid one gives ERROR. Either way
          // the BWP page and summary are disabled and the change is posted; success posts nothing.
          // If either attribute is missing, the state is left untouched.
          act.setState(sel_empty ? ENABLED : ERROR);
          getActivity(ESCEngine.ACT_CREATE_ES_BWP).setState(DISABLED);
          getActivity(ACT_SUMMARY).setState(DISABLED);
          postActivityChange(act);
        }
      }
      return;
    }

    if (actId.equals(ACT_CREATE_ES_UNI_v2)) {
      UNISelectionTable sel_unis = (UNISelectionTable)getAttribute(ATT_ES_SELECTED_UNIS);
      ESAttribute ce_vlan = (ESAttribute)getAttribute(ATT_ES_UNI_CEVLANS);
      if(sel_unis != null && ce_vlan != null) {
        boolean sel_empty = sel_unis.getAddMap().size() == 0;
        boolean sel_ok = sel_unis.validateForUNI();
        boolean ce_vlan_ok = true;
        if(sel_ok) ce_vlan_ok = ce_vlan.validate();
        if(!sel_empty && sel_ok && ce_vlan_ok) {
          act.setState(OK);
        } else {
          act.setState(sel_empty ? ENABLED : ERROR);
          // Unlike version 1, this branch disables the version 2 BWP page and the transport page.
          getActivity(ESCEngine.ACT_CREATE_ES_BWP_v2).setState(DISABLED);
          getActivity(ESCEngine.ACT_CREATE_ES_TRANSPORT).setState(DISABLED);
          getActivity(ACT_SUMMARY).setState(DISABLED);
          postActivityChange(act);
        }
      }
      return;
    }

    if (actId.equals(ACT_CREATE_ES_BWP)) {
      // validate only once the page has been the current activity
      if(!bwp_page_visited) {
        String current_act = getCurrentActivity();
        // This sets the same flag that the version 2 BWP branch uses, so visiting either BWP page
        // enables validation for both.
        bwp_page_visited = ACT_CREATE_ES_BWP.equals(current_act);
      }
      if(bwp_page_visited) {
        UNISelectionTable sel_unis = (UNISelectionTable)getAttribute(ATT_ES_SELECTED_UNIS);
        ES_BWPCosSettings bwp_cos = (ES_BWPCosSettings)getAttribute(ATT_ES_UNI_BWPCOS);
        if(sel_unis != null && bwp_cos != null) {
          boolean sel_ok = sel_unis.validateForBWP();
          boolean bwp_cos_ok = true;
          if(sel_ok) bwp_cos_ok = bwp_cos.validate();
          if(sel_ok && bwp_cos_ok) {
            act.setState(OK);
            // Unlike the UNI pages, the BWP pages post the activity change on success as well as
            // on failure.
            postActivityChange(act);
          } else {
            act.setState(ERROR);
            getActivity(ACT_SUMMARY).setState(DISABLED);
            postActivityChange(act);
          }
        }
      }
      return;
    }

    if (actId.equals(ACT_CREATE_ES_BWP_v2)) {
      // validate only once the page has been the current activity
      if(!bwp_page_visited) {
        String current_act = getCurrentActivity();
        bwp_page_visited = ACT_CREATE_ES_BWP_v2.equals(current_act);
      }
      if(bwp_page_visited) {
        UNISelectionTable sel_unis = (UNISelectionTable)getAttribute(ATT_ES_SELECTED_UNIS);
        ES_BWPCosSettings bwp_cos = (ES_BWPCosSettings)getAttribute(ATT_ES_UNI_BWPCOS);
        if(sel_unis != null && bwp_cos != null) {
          boolean sel_ok = sel_unis.validateForBWP();
          boolean bwp_cos_ok = true;
          if(sel_ok) bwp_cos_ok = bwp_cos.validate();
          if(sel_ok && bwp_cos_ok) {
            act.setState(OK);
            postActivityChange(act);
          } else {
            act.setState(ERROR);
            // The version 2 BWP page also disables the transport page on failure.
            getActivity(ACT_CREATE_ES_TRANSPORT).setState(DISABLED);
            getActivity(ACT_SUMMARY).setState(DISABLED);
            postActivityChange(act);
          }
        }
      }
      return;
    }

    if (actId.equals(ACT_CREATE_ES_TRANSPORT)) {
      if (!transport_page_visited) {
        String current_act = getCurrentActivity();
        // Latches once the transport page has been current; before that, no state is set.
        transport_page_visited = ACT_CREATE_ES_TRANSPORT.equals(current_act);
      }
      if (transport_page_visited) {
        // Starts as passing; only transport type 2 can make it fail.
        boolean transportOK = true;
        AxxEnum transportType = (AxxEnum) get(ESCEngine.ATT_ES_TRANPORTTYPE);
        if ( transportType.value() == 2) {
          AxxAttributeListEnum es_transport_enum = (AxxAttributeListEnum) get(ESCEngine.ATT_ES_TRANPORT);
          String es_transport_value = (String) es_transport_enum.getValue();
          boolean model_1_5_3 = getManagementServer().getFeatures(getModel().getNeMoid(),false).isEnabled("model_1_5_3");
          String apdStr = model_1_5_3 ? ".0" : "";
          // A null, "0" or the compared value above skips the VLAN checks and the page passes. Any
          // other transport value must satisfy every check below.
          if( !(es_transport_value == null || es_transport_value.equals("0") || es_transport_value.equals("0.0.0.0" + apdStr)) ) {
            transportOK = false;
            // Assumed to fail until the VLAN id, the member map and the port's list all check out.
            Integer es_vlanId = (Integer) get(ESCEngine.ATT_ES_VLANID);
            // The same inclusive 1..4094 range as C_VLAN_MIN and C_VLAN_MAX; a null id fails.
            if ( es_vlanId != null && es_vlanId.intValue() >= 1 && es_vlanId.intValue() <= 4094) {
              String transport_port = es_transport_value;
              ModelAttribute attribute = getModel().getAttribute(ESCEngine.ATT_TRANSPORT_MEMBER_VLANIDS);
              if(attribute != null) {
                Map<String, ArrayList<Integer>> transportMemberVlanIdsMap = (Map) attribute.getValue();
                ArrayList<Integer> l1_vlan_mux_vlanids = null;
                if (transportMemberVlanIdsMap != null) {
                  l1_vlan_mux_vlanids = transportMemberVlanIdsMap.get(transport_port);
                }
                // For example, for port "p" with members [10, 20], VLAN 30 passes and VLAN 20
                // fails. A missing attribute, map or port entry also fails.
                if(l1_vlan_mux_vlanids != null && !l1_vlan_mux_vlanids.contains(es_vlanId)) {
                  transportOK = true;
                }
              }
            }
          }
        }
        // transportOK is either true or false, so the page ends as OK, or as ERROR with the
        // summary disabled.
        if(transportOK) {
          act.setState(OK);
        } else if (!transportOK) {
          act.setState(ERROR);
          getActivity(ACT_SUMMARY).setState(DISABLED);
        } else {
          act.setState(ENABLED);
          getActivity(ACT_SUMMARY).setState(DISABLED);
        }
      }
      return;
    }

    // default on others
    super.validate(act);
  }


  /**
   * Performs no workflow state checks.
   *
   * @param workflow
   * @param lastActivity
   */
  public void validateWorkflowState(Map workflow, GenericActivity lastActivity) {
  }

}
