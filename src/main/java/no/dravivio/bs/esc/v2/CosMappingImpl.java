/*
 * Builds a default value for the CoS mapping choice the first time it is read. When nothing is
 * stored, getValue reads the "ES_COS_MAPPING" string enumeration for the container and turns each
 * entry into one choice. Each choice carries an attribute list whose "Id" holds the entry's label.
 * It then selects "1", stores the result through setValue and returns what the superclass now
 * holds. Later reads return the stored value directly.
 */
package no.dravivio.bs.esc.v2;

import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxAttributeListEnumConstraint;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.common.val.AxxStringEnumConstraint;
import no.dravivio.im.common.wfm.oldimpl.Committable;
import no.dravivio.mgt.AttributeList;

/**
 * This is the implementation for the COS Mapping table in Ethernet Services.
 */

public class CosMappingImpl extends Committable {

    private final ContId contId;

    public CosMappingImpl(String name, String actGroup, ContId contId) {
        super(name, actGroup, null);
        this.contId = contId;
    }

    public Object getValue() {
        Object val = super.getValue();
        if (val == null) {
            AxxAttributeListEnumConstraint enum_constr = new AxxAttributeListEnumConstraint();
            AxxStringEnum source = new AxxStringEnum("1", "ES_COS_MAPPING", contId);
            AxxStringEnum[] enum_values = ((AxxStringEnumConstraint) source.getConstraint()).getAxxValueSet();
            for (int i = 0; i < enum_values.length; i++) {
                String idx = (String) enum_values[i].getValue();
                Object label = enum_values[i].getLabel();
                String descr = enum_values[i].getDescription();

                // Index "0" gets no choice, so entries "0", "1" and "2" give two choices, "1" and
                // "2".
                if (!idx.equals("0")) {
                    AttributeList attList = new AttributeList();
                    // CosMappingTo8021pTable reads this "Id" back as the profile name to match.
                    attList.add("Id", label);

                    enum_constr.addValue(idx, attList, descr);
                }
            }
            AxxAttributeListEnum attListEnum = new AxxAttributeListEnum();
            attListEnum.setValue("1");
            attListEnum.setDynamicConstraint(enum_constr);
            attListEnum.getValue();
            setValue(attListEnum);
            val = getValue();
        }
        return val;
    }
}
