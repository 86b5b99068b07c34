/*
 * Declares the structuring workflow's id and the activity and attribute name constants. The
 * workflow definition, the engine's state check and the model's attributes all use these strings
 * as keys.
 */
package no.dravivio.bs.sdh.struct;

import no.dravivio.im.common.wfm.WFEngine;

/**
 * A workflow for defining SDH structures
 */
public interface SdhStructuringEngine extends WFEngine {
    /** Workflow id */
    String WORKFLOW_ID  = "Structuring";


    /** Name constants */
    final String ACT_SHOW_EXISTING_STRUCTURE   = "SHOW_EXISTING_STRUCTURE";
    /**
     * Activity names. The model binds its structure and MSP attributes to the first name and the
     * target attribute to SELECT_STRUCTURE.
     */
    final String ACT_MSP_EXIST                 = "MSP_EXIST";
    final String ACT_SELECT_STRUCTURE          = "SELECT_STRUCTURE";
    final String ACT_CUSTOM_STRUCTURE          = "CUSTOM_STRUCTURE";
    
    /*
     * Attribute names
     */
    final String ATT_STRUCTURE_ROOT             = "StructureRoot";
    final String ATT_STRUCTURE                  = "Structure";
    final String ATT_USED_IN_MSP                = "UsedInMSP";
    final String ATT_STRUCTURE_TARGET           = "StructureTarget";
    /**
     * Boolean chosen in the summary step. It is copied into the structure before the structure is
     * applied, and when true it lets the state check complete even with affected XCs or NIMs.
     */
    final String ATT_REMOVE_CROSSCONNECTS_AND_NIMS = "RemoveCrossconnectsAndNims";
    final String ATT_SUMMARY_STRUCT            = "Summary_Structure";
    final String ATT_SUMMARY_DETAILED_STRUCT   = "Summary_DetailedStruct";
    final String ATT_SUMMARY_XCS               = "Summary_Xcs";
    final String ATT_SUMMARY_NIM               = "Summary_Nim";
    final String ATT_FAILURE                   = "FailureReason";
    /**
     * The user does not set these two flags. The XC and NIM summary attributes write them each
     * time their lists are read.
     */
    final String ATT_HAS_XC                       = "HasXc";
    final String ATT_HAS_NIMS                     = "HasNims";
}   // SdhStructuringEngine
