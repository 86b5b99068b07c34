/*
 * Holds a committable push-VLAN-tag value, marked dirty on every set.
 */
package no.dravivio.bs.esc.v2;

import no.dravivio.im.common.wfm.oldimpl.Committable;

public class ES_PushVlanTag extends Committable {
    public ES_PushVlanTag(String name, String actGroup, Object defData) {
        super(name, actGroup, defData);
    }

    @Override
    public Object getValue() {
        return super.getValue();
    }

    @Override
    public void setValue(Object data) {
        super.setValue(data);
        // Marked dirty even when the new value equals the old one.
        setDirty(true);
    }
}
