/*
 * Works out which flow classification choices are allowed, on every getValue, from the stored
 * ETHERNET_FLOW_CLASSIFICATION_TYPE enum and the model's SystemBridgeMode and UniLayer; the stored
 * value is never changed. In bridge mode 2 only tag swapping is kept, and anything else is
 * replaced by a UNI_ENCAPSULATION enum. In other modes the UNI layer decides which values to drop,
 * and excludeValuesFromEnum builds the reduced enum. The constructor names UniPortInfoReady, which
 * PortsForUNI sets in the model.
 */
package no.dravivio.bs.esc.v2;

import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;

public class FlowClassificationAtt extends WaitForAttribute {

    private static final String FLOW_CLASSIFICATION = "ETHERNET_FLOW_CLASSIFICATION_TYPE";
    /**
     * The value 2 serves both as the bridge mode case and as the enum value to keep or drop.
     */
    private final int TAG_SWAPPING = 2;

    public FlowClassificationAtt(String attName, String actName, ContId contId) {
        super(attName, actName, new AxxEnum(FLOW_CLASSIFICATION, contId), "UniPortInfoReady");
    }

    public Object getValue() {
        AxxEnum orig = (AxxEnum) super.getValue();
        AxxEnum rc = null;

        // SystemBridgeMode must be an Integer in the model; a null there throws a
        // NullPointerException.
        int switchMode = ((Integer) getModel().getValue("SystemBridgeMode")).intValue();


        switch (switchMode) {
            case TAG_SWAPPING:
                // only tag swapping is kept, anything else is replaced
                if (orig.value() == TAG_SWAPPING) {
                    rc = orig;
                } else {
                    rc = new AxxEnum("UNI_ENCAPSULATION", getContraintContainerId());
                }

                break;
            case 1:
            default: {
                // reduce the selectable values according to the UNI layer
                boolean set_na = false;
                rc = null;
                int[] to_remove = null;
                AxxEnum layer = (AxxEnum) getModel().getValue("UniLayer");
                // The UniLayer values come from PortsForUNI. Layer 1 keeps all values, 2 and 5
                // drop 2, and 4 drops 1. The placeholder 0, 999 and an NAEnum all fall to default
                // and give NAEnum.
                switch (layer.value()) {
                    case 1:
                        to_remove = new int[0];
                        break;
                    case 2:
                    case 5:
                        to_remove = new int[]{TAG_SWAPPING};
                        break;
                    case 4:
                        to_remove = new int[]{1};
                        break;
                    default:
                        set_na = true;
                        break;
                }
                rc = set_na ? new AxxEnum("NAEnum", getContraintContainerId()) : excludeValuesFromEnum(orig, to_remove);
            }
            break;
        }

        return rc;
    }

    /**
     * Builds a new constraint with the kept values in their original order. The value is kept if
     * it survives; otherwise the first kept value is used. For example, with values 1, 2, 3, value
     * 2 and exclusion of 2, the result offers 1 and 3 and holds 1.
     */
    private AxxEnum excludeValuesFromEnum(AxxEnum orig, int[] exclude_values) {

        Integer default_value = null;
        int orig_value = orig.value();
        boolean orig_value_ok = false;
        AxxEnumConstraint reducedVal = new AxxEnumConstraint();
        AxxEnum[] all_values = ((AxxEnumConstraint) orig.getConstraint()).getAxxValueSet();
        for (int i = 0; i < all_values.length; i++) {
            boolean add = true;
            // The loop stops at the first match, since add turns false.
            for (int j = 0; j < exclude_values.length && add; j++) {
                if (all_values[i].value() == exclude_values[j]) {
                    add = false;
                }
            }
            if (add) {
                if (default_value == null) {
                    default_value = new Integer(all_values[i].value());
                }
                if (orig_value == all_values[i].value()) {
                    orig_value_ok = true;
                }
                reducedVal.addValue(all_values[i].value(), all_values[i].getLabel(), all_values[i].getDescription());
            }
        }
        AxxEnum new_value = null;
        if (orig_value_ok) {
            new_value = new AxxEnum();
            new_value.setContainerId(getContraintContainerId());
            new_value.setDynamicConstraint(reducedVal);
            new_value.setValue(orig_value);
        } else if (default_value != null) {
            new_value = new AxxEnum();
            new_value.setContainerId(getContraintContainerId());
            new_value.setDynamicConstraint(reducedVal);
            new_value.setValue(default_value.intValue());
        } else {
            log.error("No values in enumerator....Returning original");
            // With every value excluded, the unreduced original is returned.
            new_value = orig;
        }
        return new_value;
    }
}
