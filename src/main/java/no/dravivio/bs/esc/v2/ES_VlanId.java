/*
 * Committable VLAN id that marks itself dirty on every setValue, so any assignment counts as a
 * change.
 */
package no.dravivio.bs.esc.v2;

import no.dravivio.im.common.wfm.oldimpl.Committable;

public class ES_VlanId extends Committable {
    public ES_VlanId(String name, String actGroup, Object defData) {
        super(name, actGroup, defData);
    }

    public Object getValue()
    {
        return super.getValue();
    }

    public void setValue(Object data)
    {
        super.setValue(data);
        setDirty(true);
    }
}
