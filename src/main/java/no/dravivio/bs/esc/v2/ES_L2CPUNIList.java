/*
 * Gathers the UNIs from the model's EsSelectedUnis iterator into an array. Rows are read in
 * batches of 100, and each row's UNI enum label is taken as an AttributeList. Rows without a UNI
 * are skipped, and the iterator is closed afterwards.
 */
package no.dravivio.bs.esc.v2;

import java.util.ArrayList;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.mgt.AttributeList;

public class ES_L2CPUNIList extends ModelAttribute {
    private static final String ATTS_UNI = "UNI";

    public ES_L2CPUNIList(String att, String act) {
        super(att, act, null);
    }

    @Override
    public Object getValue() {
        ArrayList uniAttListHolder = new ArrayList();
        AxxIterator iter = (AxxIterator) getModel().getValue("EsSelectedUnis");
        while(iter.hasNext()) {
            Object[] next_n = iter.next_n(100);
            for(int i = 0; i < next_n.length; i++) {
                AttributeList rowAtts = (AttributeList) next_n[i];
                AxxAttributeListEnum uniData =
                        (AxxAttributeListEnum) rowAtts.getValue(ATTS_UNI);
                if(uniData != null) {
                    uniAttListHolder.add(uniData.getLabel());
                }
            }
        }
        iter.close();
        AttributeList[] rc = new AttributeList[uniAttListHolder.size()];
        // Each label must be an AttributeList, since toArray stores the labels into an
        // AttributeList array.
        rc = (AttributeList[]) uniAttListHolder.toArray(rc);
        return rc;
    }
}
