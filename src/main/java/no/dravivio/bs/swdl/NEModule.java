/*
 * Base for per-equipment-type modules that describe what can be downloaded to a network element.
 * create picks an XML configuration by the element's equipment type, instantiates the class it
 * names, and hands it the element, the type and the configuration. Subclasses then register
 * modules with addDownloadModule, which pairs each DownloadModule with an ISoftwareDestination
 * under a shared integer key. refreshModule later reloads either the bank list from the
 * destination or the software list from the SFTP-backed file transfer service, and
 * getLicensedFeatures joins both lists into LicensedFeature objects. The SFTP proxy is static and
 * so shared by every instance.
 */
package no.dravivio.bs.swdl;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.bs.BSLookup;
import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.Env;
import no.dravivio.common.Logger;
import no.dravivio.common.OrderedMap;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.swdl.FileTransferService;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.funcfac.FunctionException;
import no.dravivio.mgt.funcfac.FunctionFactoryMBean;
import no.dravivio.ssh.SFTPMBean;

public abstract class NEModule {
    /**
     * Looked up by create only while null; it stays null if every lookup fails.
     */
    private static SFTPMBean sftpServer;
    private static String configRoot = "../res/config/swdl/";
    private static Logger log = Logger.getLogger(NEModule.class);
    protected MOID ne;
    protected String neType;
    /**
     * Both maps use the same Integer keys taken from indexCounter, so one key finds a module and
     * its destination together.
     */
    protected OrderedMap downloadModules = new OrderedMap();
    protected OrderedMap destinations = new OrderedMap();
    /**
     * Only ever increases, so a key freed by removeDownloadModule is never handed out again.
     */
    private int indexCounter = 0;
    protected Env config;
    private boolean showLic = false;

    /**
     * Resets to true on each call, then takes the EQ_LICENSE branding property when the function
     * factory exists and the value is non-null. A lookup failure is logged and leaves the value
     * true.
     */
    public boolean showLicenses() {
        showLic = true;

        FunctionFactoryMBean ff = (FunctionFactoryMBean) BSLookup.getFunctionFactoryMBean();
        if (ff != null) {
            try {
                Object eqLic = ff.getValue("BRANDING_PROPERTIES", "EQ_LICENSE");
                if (eqLic != null) showLic = (Boolean) eqLic;
            } catch (FunctionException e) {
                log.warn("Failed to get branding property: EQ_LICENSE", e);
            }
        }

        return showLic;
    }

    /**
     * isAu selects the file: for equipment type "ABC" it reads
     * "../res/config/swdl/ABC.ausoftware.xml" when true and "ABC.software.xml" otherwise. Returns
     * null when the configuration has no entries, has no "module" key, or the class cannot be
     * loaded or created.
     */
    public static NEModule create(MOID ne, Boolean isAu) {
        if (sftpServer == null) {
            try {
                sftpServer = (SFTPMBean) BSUtil.getInstance().getMBeanProxy("no.dravivio.ssh.SFTP");
            } catch (Exception e) {
                log.warn("Unable to find SFTPMBean. SFTP will not be supported!", e);
            }
        }

        NEModule module = null;
        String mgt = "ManagementServer";
        ServiceLocator sLocator = ServiceLocator.getInstance();
        ManagementServer mgtService = (ManagementServer) sLocator.lookup(mgt, true);
        String neType = mgtService.getEquipmentType(ne.getResourceId());
        String configFile = null;
        if (isAu) {
            configFile = configRoot + neType + ".ausoftware.xml";
        } else {
            configFile = configRoot + neType + ".software.xml";
        }
        // A configuration with no entries is treated as an unsupported element.
        Env config = new Env(configFile, false);
        if (config != null && config.size() > 0) {
            try {
                String clsName = config.getString("module", null);
                if (clsName != null) {
                    // A bare class name is taken to live in the no.dravivio.bs.swdl.module
                    // package.
                    if (clsName.indexOf('.') == -1) clsName = "no.dravivio.bs.swdl.module." + clsName;
                    // newInstance needs a no-argument constructor. The three setters run before
                    // the module is returned, so callers get it with element, type and
                    // configuration in place.
                    Class cls = Class.forName(clsName);
                    module = (NEModule) cls.newInstance();
                    module.setNe(ne);
                    module.setNeType(neType);
                    module.setConfig(config);
                } else {
                    log.error("Network Element not supported! Missing configuration!");
                }
            } catch (Exception ex) {
                log.error("Unable to create download module!", ex);
            }
        } else {
            log.error("Network Element not supported! Missing configuration!");
        }
        return module;
    }

    /**
     * Same steps as create(MOID, Boolean) with isAu false, always reading the ".software.xml"
     * file.
     */
    public static NEModule create(MOID ne) {
        if (sftpServer == null) {
            try {
                sftpServer = (SFTPMBean) BSUtil.getInstance().getMBeanProxy("no.dravivio.ssh.SFTP");
            } catch (Exception e) {
                log.warn("Unable to find SFTPMBean. SFTP will not be supported!", e);
            }
        }

        NEModule module = null;
        String mgt = "ManagementServer";
        ServiceLocator sLocator = ServiceLocator.getInstance();
        ManagementServer mgtService = (ManagementServer) sLocator.lookup(mgt, true);
        String neType = mgtService.getEquipmentType(ne.getResourceId());
        String configFile = configRoot + neType + ".software.xml";
        Env config = new Env(configFile, false);
        if (config != null && config.size() > 0) {
            try {
                String clsName = config.getString("module", null);
                if (clsName != null) {
                    if (clsName.indexOf('.') == -1) clsName = "no.dravivio.bs.swdl.module." + clsName;
                    Class cls = Class.forName(clsName);
                    module = (NEModule) cls.newInstance();
                    module.setNe(ne);
                    module.setNeType(neType);
                    module.setConfig(config);
                } else {
                    log.error("Network Element not supported! Missing configuration!");
                }
            } catch (Exception ex) {
                log.error("Unable to create download module!", ex);
            }
        } else {
            log.error("Network Element not supported! Missing configuration!");
        }
        return module;
    }

    private void setConfig(Env config) {
        this.config = config;
    }

    /**
     * Calls the refresh hook first so a subclass can update its modules, then returns new identity
     * copies in the map's iteration order.
     */
    public ArrayList getDownloadModuleIds() {
        refresh();
        ArrayList modules = new ArrayList();
        Iterator i = downloadModules.values().iterator();
        while (i.hasNext()) {
            DownloadModule m = (DownloadModule) i.next();
            modules.add(m.getDownloadModuleId());
        }
        return modules;
    }

    /**
     * The key is the current indexCounter value, used for both maps and as the module's index.
     */
    public void addDownloadModule(DownloadModule module, ISoftwareDestination dest) {
        Integer id = new Integer(indexCounter);
        downloadModules.put(id, module);
        dest.setNE(ne);
        dest.setModule(module);
        dest.setNeModule(this);
        dest.setConfig(config);
        module.setIndex(indexCounter);
        destinations.put(id, dest);
        // By this point the destination already has the element, module, owner and configuration,
        // so it is fully set up when asked for its bank list.
        ArrayList list = dest.getSoftware(true);
        module.setBankList(list);
        module.setEqType(neType);
        module.setPartNumber(dest.getPartNumber());
        // Runs after setPartNumber so that a configured part number overrides the one the
        // destination reports.
        module.setConfig(config);
        indexCounter++;
    }

    /**
     * index must be a key handed out by addDownloadModule, or dest and module are null. NETWORK
     * re-reads the bank list from the destination; any other swType rebuilds the software list
     * from the file transfer service, whatever the module's own type.
     */
    public DownloadModule refreshModule(int index, int swType) {
        Integer id = new Integer(index);
        ISoftwareDestination dest = (ISoftwareDestination) destinations.get(id);
        DownloadModule module = (DownloadModule) downloadModules.get(id);
        if (swType == DownloadModuleId.NETWORK) {
            ArrayList list = dest.getSoftware(true);
            module.setBankList(list);
        } else {
            initSWList(dest, module);
        }
        return module;
    }

    /**
     * The part number sent to the server depends on module type: LICENSE uses the element's serial
     * number, MGTAPP uses the "MGTAPP.Application.partnumber" setting, and every other type uses
     * the module's own part number.
     */
    private void initSWList(ISoftwareDestination dest, DownloadModule dlModule) {
        int type = dlModule.getType();
        String entryType = dlModule.getTypeString();
        String partNumber;
        if (type == DownloadModuleId.LICENSE) {
            partNumber = getSerialNumber();
        } else if (type == DownloadModuleId.MGTAPP) {
            partNumber = config.getString("MGTAPP.Application.partnumber");
        } else {
            partNumber = dlModule.getPartNumber();
        }
        String eqType = dlModule.getEqType();
        String xmlData = null;
        try {
            xmlData = getFileTransferService().retrieveFilesForEquipment(entryType, partNumber, eqType);
        } catch (Exception ex) {
            log.error("Unable to get files from server.", ex);
        }
        // If the request throws or the reply cannot be parsed, this empty list still replaces the
        // module's software list.
        ArrayList swList = new ArrayList();
        if (xmlData != null) {
            Env data = new Env();
            StringReader sr = new StringReader(xmlData);
            int r = data.load(sr, entryType + "-" + partNumber + "-" + eqType);
            // The code treats a load result of 2 as a parse failure; any other result goes on to
            // read the "entries" list.
            if (r == 2) {
                log.error("Unable to parse result from TFTP server!");
            } else {
                ArrayList entries = data.getList("entries");
                Iterator i = entries.iterator();
                while (i.hasNext()) {
                    SoftwareEntry entry = new SoftwareEntry();
                    Env e = (Env) i.next();
                    String ics = e.getString("ics", "");
                    entry.setVersion(ics);
                    entry.setType(SoftwareEntry.TYPE_FILE);
                    // An entry without a date is stamped with the current time.
                    long dateL = e.getLong("date", new Date().getTime());
                    Date date = new Date(dateL);
                    entry.setDate(date);
                    String name = e.getString("name");
                    entry.setName(name);
                    String loc = e.getString("file");
                    entry.setLocation(loc);
                    if (dlModule.getType() == DownloadModuleId.CONFIG) entry.setEditable(true);
                    // The whole Env is kept so getLicensedFeatures can later read its "feature"
                    // and "function" keys.
                    entry.setUserData(e);
                    swList.add(entry);
                }
            }
        }
        dlModule.setSwList(swList);
    }

    public MOID getNe() {
        return ne;
    }

    private void setNe(MOID ne) {
        this.ne = ne;
    }

    /**
     * Reads an attribute of the element's NEInfo object; the attribute name comes from the
     * "serial" setting and defaults to "SerialNumber". Returns the trimmed value, or null when ne
     * is unset, the value is null or the lookup throws.
     */
    public String getSerialNumber() {
        if (ne != null) {
            try {
                // Get serial number...
                MOID neInfoMoid = new MOID("no.dravivio.im.common.NEInfo", "neInfo", ne.getResourceId());
                String snrAtt = config.getString("serial", "SerialNumber");
                Object snr = BSUtil.getInstance().getMgtService().getAttribute(neInfoMoid, snrAtt);
                if (snr != null) {
                    return snr.toString().trim();
                }
                log.error("Unable to find serial number!");
            } catch (Exception ex) {
                log.error("Unable to find serial number!", ex);
            }
        }
        return null;
    }

    public abstract void initDownloadModules();

    public DownloadModule getDownloadModule(int index) {
        return (DownloadModule) downloadModules.get(new Integer(index));
    }

    public ISoftwareDestination getDestination(int index) {
        return (ISoftwareDestination) destinations.get(new Integer(index));
    }

    public String getNeType() {
        return neType;
    }

    private void setNeType(String neType) {
        this.neType = neType;
    }

    public int getFileTransferServiceType() {
        return SWDownloadMBean.FT_SSHD;
    }

    /**
     * Starts the SFTP implementation on demand when it is not running. A start failure is only
     * logged and the proxy is still returned; the proxy is null when create could not find it.
     */
    public FileTransferService getFileTransferService() {
        if (sftpServer != null && !sftpServer.isImplementationRunning()) {
            try {
                sftpServer.startImplementation();
            } catch (Exception ex) {
                log.error("Uable to start SSH Server.", ex);
            }

        }
        return sftpServer;
    }

    /**
     * Default status for subclasses that report nothing more: idle, with idle progress.
     */
    public SoftwareEntry getNeStatusInfo() {
        SoftwareEntry neStatusInfo = new SoftwareEntry();
        neStatusInfo.setStatus(ISoftwareDestination.STATUS_IDLE);
        neStatusInfo.setProgress(SoftwareEntry.PROGRESS_IDLE);
        return neStatusInfo;
    }

    /**
     * Refreshes only the bank list, so swList is whatever the last non-NETWORK refresh left,
     * possibly null. Each bank entry becomes one feature in bank order, and matching software
     * entries are attached as its add or remove entry; if several match, the last one wins.
     */
    public ArrayList getLicensedFeatures(DownloadModuleId id) {
        ArrayList retList = new ArrayList();
        int index = id.getIndex();
        DownloadModule module = refreshModule(index, DownloadModuleId.NETWORK);
        ArrayList bankList = module.getBankList();
        ArrayList swList = module.getSwList();
        Iterator i = bankList.iterator();
        while (i.hasNext()) {
            SoftwareEntry bankEntry = (SoftwareEntry) i.next();
            String feature = bankEntry.getName().toLowerCase();
            // A status integer of 1 counts as enabled; every other value counts as disabled.
            boolean enabled = bankEntry.getStatusInt() == 1;
            LicensedFeature lf = new LicensedFeature(feature, enabled, id);
            if (swList != null){
            	Iterator j = swList.iterator();
            	while (j.hasNext()) {
                	SoftwareEntry swEntry = (SoftwareEntry) j.next();
                	// User data is the Env stored by initSWList. Both names are lowercased, so
                	// "Foo" matches "foo". A missing function defaults to "add", and values other
                	// than add and remove are ignored.
                	Env e = (Env) swEntry.getUserData();
                	String licFeature = e.getString("feature", "").toLowerCase();
                	if (feature.equals(licFeature)) {
                	    String function = e.getString("function", "add");
                	    if (function.equals("add")) {
                	        lf.setAddEntry(swEntry);
                	    } else if (function.equals("remove")) {
                	        lf.setRemoveEntry(swEntry);
                	    }
                	}
            	}
            }
            retList.add(lf);
        }
        return retList;
    }

    /**
     * Finds the destination by identity rather than equals and removes it and its module under the
     * same key; an unknown destination changes nothing.
     */
    public void removeDownloadModule(ISoftwareDestination dest) {
        Iterator i = destinations.keySet().iterator();
        Integer remId = null;
        while (i.hasNext()) {
            Integer id = (Integer) i.next();
            if (destinations.get(id) == dest) {
                remId = id;
                break;
            }
        }
        if (remId != null) {
            destinations.remove(remId);
            downloadModules.remove(remId);
        }
    }

    public abstract int getFeatures();

    /**
     * Empty hook that getDownloadModuleIds calls first; subclasses may override it to update their
     * modules.
     */
    public void refresh() {        
    }

    public abstract boolean restart(Date date);

    public Map getDestinations() {
        return destinations;
    }

    public Env getConfig() {
        return this.config;
    }

    /**
     * Default returns time zero of the epoch.
     */
    public Date getNeTime() {
        return new Date(0);
    }
}
