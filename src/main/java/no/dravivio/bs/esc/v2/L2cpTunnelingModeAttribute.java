/*
 * Model attribute whose value is fetched on each getValue by invoking getL2cpTunnelMode, with no
 * arguments, on the handler MBean given at construction; nothing is cached.
 */
package no.dravivio.bs.esc.v2;

import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;

public class L2cpTunnelingModeAttribute extends ModelAttribute {

    private MOID ethHandlerMoid;

    public L2cpTunnelingModeAttribute(MOID ethHandler) {
        super("L2cpTunnelMode", "CREATE_UNI_L2CP_SINGLE", null);
        ethHandlerMoid = ethHandler;
    }

    public Object getValue() {

        try {
            Object[] args = {};
            String[] sigs = {};
            return getManagementServer().invoke(ethHandlerMoid, "getL2cpTunnelMode", args, sigs);
        } catch (MBeanException e) {
            // AssertionError is an Error, so callers catching Exception do not intercept it.
            throw new AssertionError("Fetching getL2cpTunnelMode from EthernetServiceHandler failed");
        }
    }


}
