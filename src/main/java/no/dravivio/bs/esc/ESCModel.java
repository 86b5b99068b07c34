package no.dravivio.bs.esc;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.im.common.wfm.oldimpl.ServiceModel;
import no.dravivio.mgt.MBeanException;

/**
 * ESCModel
 */

public abstract class ESCModel extends ServiceModel {

  //  ---------------------------------------------
  public ESCModel() throws MBeanException{

    // The task selection attribute exists from construction on.
    initTaskSelection();

  }



  // ---------- ------------------------------
  // Task selection

  private void initTaskSelection() {
    AxxEnum sel = getTaskSelectionEnum();
    add(new ModelAttribute(ESCEngine.ATT_SELECTED_TASK, ESCEngine.ACT_TASK_SELECTION, sel, true));
  }

  /**
   * Builds the UNI/ES enum with UNI as default; also used by the engine before a model exists.
   */
  protected static AxxEnum getTaskSelectionEnum() {
    AxxEnumConstraint c = new AxxEnumConstraint();
    c.addValue(ESCEngine.TASK_UNI_N, ESCEngine.TASK_UNI, "");
    c.addValue(ESCEngine.TASK_ES_N, ESCEngine.TASK_ES, "");
    AxxEnum sel =  new AxxEnum(ESCEngine.TASK_UNI_N);   //Default is UNI
    sel.setDynamicConstraint(c);
    return sel;
  }

  /**
   * Looks up an EVC with the specified identifier, and returns true if the EVC identifier is unique
   * @param evcIdentifier
   * @return boolean
   */
  public abstract boolean checkUniqueEVCIdentifier(String evcIdentifier);
  /**
   * Returns true if the UNI identifier is unique
   * @param uniIdentifier
   * @return boolean
   */
  public abstract boolean checkUniqueUNIIdentifier(String uniIdentifier);


  // ---------------------------------------------
  public abstract String generateUNISummary();
  public abstract String generateESSummary();

}
