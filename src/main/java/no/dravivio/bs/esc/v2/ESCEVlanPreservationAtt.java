package no.dravivio.bs.esc.v2;

import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;

public class ESCEVlanPreservationAtt extends ModelAttribute {

    public ESCEVlanPreservationAtt(String name) {
        super(name, "CREATE_ES_BASIC", Boolean.TRUE);
    }

    /**
     * Stores the value first, so the refreshed UNI rows see the new VLAN preservation setting.
     */
    public void setValue(Object data) {
        super.setValue(data);
        // Mark the selected UNI rows dirty so they are refreshed.
        UNISelectionTableImpl unis = (UNISelectionTableImpl) getModel().getAttribute("EsSelectedUnis");
        // Assumes "EsSelectedUnis" is already in the model; if it is not, this throws a
        // NullPointerException.
        unis.setRowsDirty();

    }
}
