/*
 * Base class for software destinations that holds the network element identifier, its download and
 * NE modules, a status code and an uploaded file name. It gives subclasses two helpers: turning an
 * equipment type into a label-based name, and choosing the local address the NE should use to
 * reach a TFTP server. invoke answers false unless a subclass overrides it.
 */
package no.dravivio.bs.swdl;

import no.dravivio.common.Logger;
import no.dravivio.common.util.NetworkUtil;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.deploy.Component;
import no.dravivio.mgt.deploy.ComponentList;
import no.dravivio.mgt.deploy.ComponentListImpl;

public abstract class AbstractDestination implements ISoftwareDestination {
    protected Logger log = Logger.getLogger();
    protected MOID ne;
    protected DownloadModule module;
    protected String partNumber;

    /**
     * Starts at 0; this class only reads it, through getStatus.
     */
    protected int currentStatus = 0;
    protected NEModule neModule;
    protected String uploadedFile = null;

    public void setNE(MOID ne) {
        this.ne = ne;
    }

    public MOID getNE() {
        return ne;
    }

    public void setModule(DownloadModule module) {
        this.module = module;
    }

    public DownloadModule getModule() {
        return module;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public int getStatus() {
        return currentStatus;
    }

    public NEModule getNeModule() {
        return neModule;
    }

    public void setNeModule(NEModule neModule) {
        this.neModule = neModule;
    }

    public boolean invoke(DownloadDataSet dataset) {
        return false;
    }

    /**
     * Looks the equipment type up in the shared component list and uses the component's UserLabel
     * property with spaces and dots turned into underscores, so a label "AB 1.2" gives "AB_1_2".
     * When there is no component or no label, the type itself is returned unchanged and a warning
     * is logged.
     */
    protected String mapEqTypeToBrandType(String eqType) {
        ComponentList cmpList = ComponentListImpl.getInstance();
        Object userLabel = null;
        Component cmp = cmpList.getComponent(eqType);
        if (cmp != null) {
            userLabel = cmp.getProperty("UserLabel");
        }
        String res = eqType;

        if (userLabel != null) {
            res = userLabel.toString().replace(' ', '_').replace('.', '_');
        } else {
            log.warn("Failed to get branding id for: " + eqType);
        }
        return res;
    }

    protected String getTFTPConnectionAddress(String tftpServerIp, String remoteAddress) {
        String tftpConAddr = NetworkUtil.getLocalAddress(remoteAddress, 161);

        if ((!"0.0.0.0".equals(tftpServerIp)) && (!tftpServerIp.equals(tftpConAddr))) {

            final String msg = "TFTP configuration problem.\n The NE can not access the interface " + tftpServerIp
                               + ".\n" + "Try to set the TFTP host to 0.0.0.0 or " + tftpConAddr;
            throw new AttributesOperationException(msg);
        }
        return tftpConAddr;
    }

    public String getUploadedFile() {
        return uploadedFile;
    }

    public void setUploadedFile(String uploadedFile) {
        this.uploadedFile = uploadedFile;
    }
}
