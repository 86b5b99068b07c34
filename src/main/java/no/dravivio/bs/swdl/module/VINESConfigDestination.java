/*
 * Drives backup (startUpload), restore (startDownload) and erase (invoke with the erase command)
 * of the equipment's CDB by invoking methods on its CDB managed object through the management
 * service. Before a backup or restore, the transfer is registered with the file transfer service,
 * whose server address, port, user name and keys become call arguments. Progress reaches the
 * shared StatusPollingThread as SoftwareEntry objects, first through directFeedback and then
 * through addPolling while an operation is under way. readNeStatus batches reads of the CDB and
 * its current-operation objects into a CDBStatus and caches the last complete result in
 * last_reported_nestatus, so the reported state survives while the equipment cannot be reached.
 * getProgress turns that status into a percentage, info text and offered features. TRANSFER_MODE
 * is instance state set from configuration just before each parameter and signature array pair is
 * built, so the two arrays agree in length.
 */
package no.dravivio.bs.swdl.module;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import no.dravivio.bs.swdl.AbstractDestination;
import no.dravivio.bs.swdl.DownloadDataSet;
import no.dravivio.bs.swdl.DownloadModuleId;
import no.dravivio.bs.swdl.IDownloadStatus;
import no.dravivio.bs.swdl.SWDownloadMBean;
import no.dravivio.bs.swdl.SoftwareEntry;
import no.dravivio.bs.swdl.StatusPollingThread;
import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.Env;
import no.dravivio.common.Globals;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.swdl.FileTransferService;
import no.dravivio.common.util.NetworkUtil;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.IPAddress;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.Batch;
import no.dravivio.mgt.BatchGet;
import no.dravivio.mgt.EquipmentCommunicationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.ssh.SFTPMBean;

/**
 * FileTransferServices must be set by the VINESNEModule.
 * 
 */
public class VINESConfigDestination extends AbstractDestination
{
    /** Logger for this class. */
    private static final Logger log = Logger.getLogger();
    
    /**
     * One per thread. SimpleDateFormat is not thread-safe, so concurrent status formatting must
     * not share one.
     */
    private static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>()
    {
        // Runs once per thread, on that thread's first get(); the pattern comes from the
        // "gui.dateformat" setting, with the shown default, and is used only by
        // CDBStatus.timeStamp.
        protected SimpleDateFormat initialValue()
        {
            return new SimpleDateFormat(Env.getInstance().getString("gui.dateformat", "yyyy/MM/dd HH:mm:ss"));
        }
    };
    
    /** Current "software" entity. */
    private ArrayList<SoftwareEntry> software;
    
    //Class names
    protected static final String CLASS_DATE    = "java.util.Date";
    /**
     * Type names passed as the signature of management invocations; each entry must match the
     * runtime type of the argument at the same position in the parameter arrays built below.
     */
    protected static final String CLASS_INTEGER = "java.lang.Integer";
    protected static final String CLASS_STRING  = "java.lang.String";
    protected static final String CLASS_IPADDR  = "no.dravivio.im.common.IPAddress";
    
    //Attribute IDs
    private static final String ATTR_STATUS = "Status";
    /**
     * Attributes read from the CDB object in one batch by readNeStatus; a progress value is used
     * only if it is an Integer and a status only if it is an AxxEnum.
     */
    private static final String ATTR_PROGRESS = "Progress";
    private static final String ATTR_LAST_BACKUP = "LastBackUpTime";
    private static final String ATTR_LAST_RESTORE = "LastRestoreTime";
    private static final String ATTR_LAST_STATUS = "StatusTimestamp";
    /**
     * Reference attribute on the CDB object whose AttRef leads to the current-operation object;
     * the two names after it are read from that object.
     */
    private static final String ATTR_CURRENT_CDBO = "CurrentCDBOperation";
    private static final String ATTR_CURR_OPERATION = "OperationType";
    private static final String ATTR_CURR_FILENAME = "FileName";
    
    /**
     * Method names invoked on the CDB object: backup from startUpload, restore from startDownload,
     * and erase from eraseCDB with empty argument and signature arrays.
     */
    private static final String METHOD_CFG_BACKUP = "configBackUp";
    private static final String METHOD_CFG_RESTORE = "configRestore";
    
    private static final String METHOD_CFG_ERASE = "eraseCdbLimited";
    
    /**
     * Last complete status read. readNeStatus returns it, patched, when a read comes back
     * incomplete, and compares against it to report a finished erase.
     */
    private CDBStatus last_reported_nestatus = null;
    
    /**
     * Either "NONE" or the "mode" value of the SW.Transfer configuration; any value other than
     * "NONE" is appended to the invocation as a trailing String argument.
     */
    protected Object TRANSFER_MODE = "NONE";
    
    @Override
    public boolean invoke(DownloadDataSet dataset)
    {
        // A Command value that is not an Integer throws ClassCastException here. A missing or
        // unrecognised command makes the method return false; only the erase command returns true.
        Integer commandId = (Integer)dataset.get("Command");
        if(commandId != null)
        {
            switch(commandId.intValue())
            {
                case SWDownloadMBean.FEATURE_ERASE_CDB: //erase
                    eraseCDB(dataset);
                    return true;
                    
                default:
                    log.warn("invoke : Unhandled command id "+commandId);
                    break;
            }
        }
        return false;
    }

    /**
     * Get CDB-status from the NE 
     * @see no.dravivio.bs.swdl.AbstractDestination#getSoftware(boolean)
     */
    public ArrayList<SoftwareEntry> getSoftware(boolean refresh)
    {
        // The placeholder list is built only on first use or on request, and it always holds
        // exactly one entry; the equipment status below is read on every call, whether or not the
        // list was rebuilt.
        if(refresh || software == null)
        {
            currentStatus = 0;
            software = new ArrayList<SoftwareEntry>();
            //No reported configuration file on the unit
            SoftwareEntry sm = new SoftwareEntry();
            sm.setType(10);
            sm.setVersion("");
            sm.setStatus(1);
            sm.setName("Configuration");
            sm.setLocation("On equipment");
            software.add(sm);
        }
        
        // Overwrites the 0 set above, so currentStatus reflects the equipment even when the cached
        // list is returned.
        CDBStatus neStatus = readNeStatus();
        currentStatus = neStatus.status;
        
        //Get currently active SW-element
        StatusPollingThread pollingThread = StatusPollingThread.getInstance();
        // If the polling thread already holds an entry for this module, that entry is left alone
        // and nothing more is pushed.
        SoftwareEntry statusEntry = pollingThread.getPollingEntry(module.getDownloadModuleId());
        if(statusEntry == null)
        {
            statusEntry = new SoftwareEntry();
            statusEntry.setType(11);
            statusEntry.setModuleId(module.getDownloadModuleId());
            statusEntry.setStatus(1);
            //No polling thread needed when no operation is in progress
            if( (currentStatus == 0) || 
                (currentStatus == 7) || 
                (currentStatus == 2))
            {
                // Statuses 0, 7 and 2 are the idle states ("Ready", "completed" and "failed" in
                // CDBStatus.getInfoTxt), so the state is sent once. getProgress performs a second
                // equipment read to fill the entry.
                getProgress(statusEntry);
                pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);
            }
            else
            {
                if(log.isDebugEnabled())
                    log.debug("Adding polling-thread...");
                // Any other status means an operation is in progress, so the entry is handed over
                // for repeated polling instead of a single feedback.
                pollingThread.addPolling(statusEntry, module.getDownloadModuleId());
            }
        }
        
        return software;
    }

    /**
     * Older entry point; it only logs and starts nothing.
     */
    public void startDownload(SoftwareEntry entry, Date resetTime, boolean switchBank, IDownloadStatus status)
    {
        if(log.isDebugEnabled())
            log.debug("startDownload, old version called ("+getClass().getName()+")");
    }

    public void initDownload(DownloadDataSet dataSet)
    {
        if(log.isDebugEnabled())
            log.debug("initDownload called ("+getClass().getName()+")");
        //Nothing to initialize
    }
    
    /**
     * Starts a CDB restore. It ensures the transfer server runs, finds a server address the
     * equipment can reach, registers the download of the named file under "CDB", builds the
     * argument arrays and invokes configRestore on the CDB object.
     */
    public void startDownload(DownloadDataSet dataset, IDownloadStatus status)
    {
        BSUtil bsUtil = BSUtil.getInstance();
        FileTransferService fts = neModule.getFileTransferService();
        SoftwareEntry se = (SoftwareEntry)dataset.get("SoftwareEntry");
        // The location-attribute refers to an absolute filename
        String fileName = se.getLocation();
        // The restore call expects an Integer flag: 1 means rewrite MAC, 2 means do not.
        Integer rewriteMAC = se.isRewriteMAC() ? new Integer(1) : new Integer(2);
        
        IPAddress serip = null;
        Integer serp = null;
        String user = null;
        String serrsa = null;
        String prirsa = null;
        // Throws AttributesOperationException when the server cannot be started, so no transfer is
        // registered in that case.
        verifyFtsRunning(fts);
        
        // Picks the local interface used to reach the equipment (probed with port 80).
        // accessibleServerIP turns it into the server address, which the VINESNEModule helpers
        // split into IP and port.
        String myIf = NetworkUtil.getLocalAddress(ne.getResourceId().getId(),80);
        String serverAddress = fts.accessibleServerIP(myIf);
        serip = new IPAddress(  VINESNEModule.extractServerIp(serverAddress)  );
        serp = VINESNEModule.extractServerPort(serverAddress);

        Map<String,Object> keyMap = fts.registerDownload(
                ne.getResourceId().getId(), "CDB", fileName);
        // The key maps hold byte arrays, which are turned into Strings with the platform default
        // charset.
        serrsa = new String((byte[])keyMap.get("host-key"));
        prirsa = new String((byte[])keyMap.get("private-key"));
        user = (String)keyMap.get("user-name");
        
        // Must be refreshed before both builders below, because they each branch on it. With
        // "NONE" both give 8 entries, otherwise both give 9.
        TRANSFER_MODE = getTransferModeFromEnv();
        Object prms[] = getSwdlParams(fileName, serip, serp, user, serrsa, "", prirsa, rewriteMAC);
        String sigs[] = getSwdlSignatures();
        MOID cdbMoid = getCDBMoid();
        try
        {
            StatusPollingThread pollingThread = StatusPollingThread.getInstance();
            // The entry shows status 3 ("Transferring CDB to be restored...") and 10 % before the
            // call, so the user sees activity while the invocation is still running.
            se.setStatus(3);
            se.setAdditionalStatusInfo("Transferring CDB to be restored...");
            se.setProgress(10);
            
            pollingThread.directFeedback(module.getDownloadModuleId(), se);
            bsUtil.getMgtService().invoke(cdbMoid, METHOD_CFG_RESTORE, prms,sigs);
            // The entry joins polling only after the invoke succeeds. On failure the message is
            // rethrown as AttributesOperationException and no polling is added.
            pollingThread.addPolling(se, module.getDownloadModuleId());
        }
        catch (Exception ex)
        {
            log.error("startDownload failed.", ex);
            throw new AttributesOperationException(ex.getMessage());
        }
    }

    private Object getTransferModeFromEnv()
    {
        // If no "SW.Transfer" config exists, or it has no "mode" value, the mode is "NONE" and the
        // shorter argument lists are used.
        Object retval = "NONE";
        
        // When the SW.Transfer section is absent, getEnv returns null and the mode stays "NONE".
        Env transfer = neModule.getConfig().getEnv("SW.Transfer");
        if (transfer != null)
            retval = transfer.getString("mode", "NONE");
        
        return retval;
    }

    private String[] getSwdlSignatures()
    {
        String[] retval = null;
        
        // Order must match getSwdlParams: file, server IP, port, user, host key, extra, private
        // key, rewrite-MAC flag, and then the mode only when it is not "NONE".
        if (TRANSFER_MODE.equals("NONE"))
        {
            retval = new String[]{  CLASS_STRING,CLASS_IPADDR, CLASS_INTEGER,  
                    CLASS_STRING, CLASS_STRING, CLASS_STRING, CLASS_STRING, CLASS_INTEGER };
        }
        else
        {
            retval = new String[]{  CLASS_STRING, CLASS_IPADDR, CLASS_INTEGER,  
                    CLASS_STRING, CLASS_STRING, CLASS_STRING, CLASS_STRING, CLASS_INTEGER, CLASS_STRING };
        }
        
        return retval;
    }
    private Object[] getSwdlParams( String fileName, IPAddress serip, Integer serp, String user, 
            String serrsa, String extra, String prirsa, Integer rewriteMAC)
    {
        Object[] retval = null;
        
        // The extra argument is "" at the only caller shown. With mode "NONE" the array has 8
        // entries; otherwise TRANSFER_MODE is added as a 9th.
        if (TRANSFER_MODE.equals("NONE"))
        {
            retval = new Object[] { fileName, serip, serp, user, serrsa, extra, prirsa, rewriteMAC };
        }
        else
        {
            retval = new Object[] { fileName, serip, serp, user, 
                    serrsa, extra, prirsa, rewriteMAC, TRANSFER_MODE };
        }
        
        return retval;
    }

    /**
     * Backup variant without the rewrite-MAC Integer: 7 signatures, or 8 when a transfer mode is
     * configured.
     */
    private String[] getSwdlSignaturesForBackup()
    {
        String[] retval = null;
        
        if (TRANSFER_MODE.equals("NONE"))
        {
            retval = new String[]{  CLASS_STRING,CLASS_IPADDR, CLASS_INTEGER,  
                    CLASS_STRING, CLASS_STRING, CLASS_STRING, CLASS_STRING  };
        }
        else
        {
            retval = new String[]{  CLASS_STRING, CLASS_IPADDR, CLASS_INTEGER,  
                    CLASS_STRING, CLASS_STRING, CLASS_STRING, CLASS_STRING, CLASS_STRING };
        }
        
        return retval;
    }
    /**
     * Must match getSwdlSignaturesForBackup position by position: 7 values with mode "NONE",
     * otherwise 8 with the mode last.
     */
    private Object[] getSwdlParamsForBackup(String fileName, IPAddress serip, Integer serp, String user, 
            String serrsa, String extra, String prirsa)
    {
        Object[] retval = null;
        
        if (TRANSFER_MODE.equals("NONE"))
        {
            retval = new Object[] { fileName, serip, serp, user, serrsa, extra, prirsa };
        }
        else
        {
            retval = new Object[] { fileName, serip, serp, user, 
                    serrsa, extra, prirsa, TRANSFER_MODE };
        }
        
        return retval;
    }

    
    
    /**
     * This will not be supported this way.<br/>
     * CDB-Restore should be initiated using 'startDownload' instead
     */
    public void cancelDownload(DownloadDataSet dataSet)
    {
        // Only logs a warning; a running restore or backup is not affected.
        log.warn("cancelDownload should not be called...");
    }

    /**
     * Read the relevant attributes from the current CDB and it's current operation. <br/>
     * Also update the parameter {@link SoftwareEntry} with current operation's progress, 
     * status, info text and features (actions).
     *
     * @return current progress
     */
    public int getProgress(SoftwareEntry se)
    {
        // Device progress is scaled to 70 % and then offset by phase. Example: status 3 with
        // device progress 50 gives (int)35.0 + 10 = 45. Status 13 at 100 gives 70 + 20 = 90. The
        // unread default -2 becomes (int)-1.4 = -1, so status 8 would show 9. Status 0 forces -1,
        // while 7 and 2 force 100.
        CDBStatus neStatus = readNeStatus();
        int dlprgr = neStatus.progress;
        int prgr = (int)(  dlprgr * 0.7  );
        switch (neStatus.status)
        {
            case 0: prgr = -1; break;
            case 7: prgr = 100; break;
            case 2: prgr = 100; break;
            case 3: prgr += 10; break;
            case 10: prgr += 10; break;
            case 12: prgr += 10; break;
            case 13: prgr += 20; break;
            case 8: prgr += 10; break;
            // Statuses not listed keep just the scaled device progress.
            default: 
        }
        if (log.isDebugEnabled())
        {
            log.debug("returning state ("+neStatus.status+")");
            log.debug("returning progress ("+prgr+"%)");
        }
        // Also updates currentStatus as a side effect, so callers of getProgress refresh the
        // destination's state too.
        currentStatus = neStatus.status;
        se.setStatus(neStatus.status);
        se.setProgress(prgr);
        String connected = "";
        // A note is appended when the read hit an EquipmentCommunicationException.
        if (!neStatus.connected) connected = " (NE is unreachable currently)";
        se.setAdditionalStatusInfo(neStatus.getInfoTxt()+connected);
        se.setFeatures(neStatus.getFeatures());
        // The entry is named after the file reported by the current-operation object only when it
        // has no name yet.
        if(se.getName() == null || se.getName().length() == 0)
            se.name = neStatus.cdbFile;
        return prgr;
    }

    /**
     * The dataset gets only "SoftwareEntry", while the other overload reads "Filename", so this
     * path always uses the generated resource-id-and-time file name.
     */
    public void startUpload(SoftwareEntry entry, IDownloadStatus status)
    {
        DownloadDataSet ds = new DownloadDataSet();
        ds.put("SoftwareEntry", entry);
        startUpload(ds, status);
    }
    
    public void startUpload(DownloadDataSet ds, IDownloadStatus status)
    {
        // Starts a CDB backup: it builds the target file name, registers the upload with the file
        // transfer service, and invokes configBackUp with the server address, user and keys.
        String cdb_fn = (String)ds.get("Filename");
        
        BSUtil bsUtil = BSUtil.getInstance();
        
        FileTransferService fts = neModule.getFileTransferService();

        verifyFtsRunning(fts);
        
        String server_root = "";
        // An external server gets its software root as a prefix, with a trailing "/" when that
        // root is non-empty; the embedded server uses paths relative to "".
        if (!fts.getIsEmbeddedImplementation())
        {
            // A non-embedded service is expected to be an SFTPMBean; any other type throws
            // ClassCastException here.
            server_root = ((SFTPMBean)fts).getExternalSoftwareRoot();
            if(server_root.length() > 0)
                server_root += "/";
        }

        String configRoot = server_root + DownloadModuleId.typeStrings[DownloadModuleId.CONFIG];
        String eqType = bsUtil.getMgtService().getEquipmentType( ne.getResourceId() );
        // The mapped equipment type becomes the second-to-last part of the file name, giving
        // "<name>.<type>.cdb".
        eqType = mapEqTypeToBrandType(eqType);
        String fileName;
        // A given name produces configRoot + "/" + name + "." + type + ".cdb" and is recorded
        // through setUploadedFile. The local directory is created first, because the product
        // storage directory may not contain the config root yet.
        if(cdb_fn != null && cdb_fn.length() > 0)
        {
            //Spesified "location"/filename
            String cfgFilePath = Globals.getProductStorageDir().getPath()+File.separator+configRoot;
            File cfgFile = new File(cfgFilePath);
            if(!cfgFile.exists())
            {
                log.info("Creating path: "+cfgFilePath);
                // The local path uses File.separator, while the name passed to the equipment
                // always uses "/".
                cfgFile.mkdirs();
            }
            fileName = configRoot + "/" + cdb_fn + "." + eqType + ".cdb";
            setUploadedFile(fileName);
        }
        else
        {
            //Name based on resource id and current time
            SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
            fileName = configRoot + "/" + ne.getResourceId() + "_" +
                         fileDateFormat.format(new Date()) + "." + eqType + ".cdb";
        }
        IPAddress serip = null;
        Integer serp = null;
        String user = null;
        String serrsa = null;
        String prirsa = null;

        String myIf = NetworkUtil.getLocalAddress(ne.getResourceId().getId(),80);
        String serverAddress = fts.accessibleServerIP(myIf);
        serip = new IPAddress(VINESNEModule.extractServerIp(serverAddress)  );
        serp = VINESNEModule.extractServerPort(serverAddress);
        
        // Unlike the restore path, no file name is registered; the name reaches the equipment only
        // through the invocation arguments.
        Map<String,Object> keyMap = fts.registerUpload(ne.getResourceId().getId(), "CDB");
        serrsa = new String((byte[])keyMap.get("host-key"));
        prirsa = new String((byte[])keyMap.get("private-key"));
        user = (String)keyMap.get("user-name");
        
        TRANSFER_MODE = getTransferModeFromEnv();
        Object prms[] = getSwdlParamsForBackup(fileName, serip, serp, user, serrsa, "", prirsa);
        String sigs[] = getSwdlSignaturesForBackup();
        MOID cdbMoid = getCDBMoid();
        SoftwareEntry statusEntry = null;
        StatusPollingThread pollingThread = null;
        try
        {
            statusEntry = new SoftwareEntry();
            statusEntry.setType(11);
            statusEntry.setModuleId(module.getDownloadModuleId());
            // Status 8 matches "CDB backup in progess..." in CDBStatus.getInfoTxt, and the
            // starting progress of 10 matches the restore path.
            statusEntry.setStatus(8);
            statusEntry.setName(fileName);
            statusEntry.setAdditionalStatusInfo("CDB backup in progess...");
            statusEntry.setProgress(10);
            pollingThread = StatusPollingThread.getInstance();
            pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);
            bsUtil.getMgtService().invoke(cdbMoid, METHOD_CFG_BACKUP, prms,sigs);
            pollingThread.addPolling(statusEntry, module.getDownloadModuleId());
        }
        catch (Exception ex)
        {
            log.error("startUpload failed.", ex);
            // When the status entry was already created, it is still added to polling before the
            // exception is rethrown, so the next equipment read can replace the in-progress state.
            // Otherwise the error is only logged and the method returns normally.
            if (statusEntry != null && pollingThread != null)
            {
                pollingThread.addPolling(statusEntry, module.getDownloadModuleId());
                throw new AttributesOperationException(ex.getMessage());
            }
        }
    }

    public void setConfig(Env config)
    {
        if(log.isDebugEnabled())
            log.debug("setConfig called ("+getClass().getName()+")");
        //Not implemented at the moment
    }

    public Env getConfig(Env config)
    {
        if(log.isDebugEnabled())
            log.debug("getConfig called ("+getClass().getName()+")");
        //Not implemented at the moment
        return null;
    }

    /**
     * There is no restart action for this destination, so false is always returned.
     */
    public boolean restart(Date resetTime)
    {
        //Nothing to restart
        return false;
    }
    
    /**
     * Tries once to start the transfer server if it is not running, logging any start failure, and
     * then checks again. If it is still down, the message depends on whether the server is
     * embedded, with a generic text if that flag cannot be read, and the method throws
     * AttributesOperationException.
     */
    private void verifyFtsRunning(FileTransferService fts)
    {
        if(!fts.isImplementationRunning())
        {
            try { fts.startImplementation(); }
            catch (Exception ex) { log.error("Uable to start SSH Server.", ex); }
        }
        
        if(!fts.isImplementationRunning())
        {
            String msg = "Unable to start SSH Server.\n";
            Boolean internal = null;
            try { internal = fts.getIsEmbeddedImplementation(); }
            catch (Exception e) {}
            if(internal != null)
            {
                if(internal)
                    msg += "The internal server was probably not able to bind " +
                    		"to the specified [interface:port].\n";
                else
                    msg += "The system was not able to contact the external SSH Server.\n";
            }
            msg += "Please verify the SSH Server settings.";
            throw new AttributesOperationException(msg);
        }
    }
    
    /**
     * Reuses the module's existing polling entry when there is one, so the display keeps a single
     * entry. It is set to status 13 ("Activating new CDB..." in getInfoTxt) and pushed before the
     * call, since the equipment may not answer afterwards.
     */
    private void eraseCDB(DownloadDataSet dataset)
    {
        StatusPollingThread pollingThread = StatusPollingThread.getInstance();
        SoftwareEntry statusEntry = pollingThread.getPollingEntry(module.getDownloadModuleId());
        if(statusEntry == null)
        {
            statusEntry = new SoftwareEntry();
            statusEntry.setType(11);
            statusEntry.setModuleId(module.getDownloadModuleId());
        }
        statusEntry.setStatus(13);
        statusEntry.setAdditionalStatusInfo("Erasing CDB. Activating minimal configuration. Connection may not be restored!");
        pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);

        BSUtil bsUtil = BSUtil.getInstance();
        MOID cdbMoid = getCDBMoid();
        // eraseCdbLimited takes no arguments, so both arrays are empty.
        Object prms[] = new Object[]{};
        String sigs[] = new String[]{};

        try
        {
            bsUtil.getMgtService().invoke(cdbMoid, METHOD_CFG_ERASE, prms,sigs);
        }
        catch (Exception ex)
        {
            log.error("erase cdb failed.", ex);
            // On failure the entry is refreshed from a fresh equipment read and pushed again
            // before the error is rethrown, replacing the optimistic status 13.
            getProgress(statusEntry);
            pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);
            throw new AttributesOperationException(ex.getMessage());
        }
    }
    
    /**
     * Reads the CDB attributes and the current-operation attributes in one batch. The results are
     * taken by position, 0 then 1, which is the order in which the two getAttributes calls were
     * added.
     */
    private CDBStatus readNeStatus()
    {
        ServiceLocator locator = ServiceLocator.getInstance();
        ManagementServer mgtServer = (ManagementServer)locator.lookup("ManagementServer", true);

        CDBStatus retval = new CDBStatus();
        // Defaults used when nothing can be read: status 0 and progress -2. getProgress turns -2
        // into -1 for most statuses.
        retval.status = 0; //default to OK
        retval.progress = -2;
        MOID cdbMoid = getCDBMoid();
        MOID curMoid = getCurrentCDBOperationMoid(cdbMoid);
        Boolean isConnected = true;
        
        try
        {
            Batch neStatus = new Batch();
            neStatus.getAttributes(cdbMoid, new String[]
                                             {ATTR_PROGRESS, ATTR_STATUS, ATTR_LAST_STATUS, ATTR_LAST_RESTORE, ATTR_LAST_BACKUP});
            neStatus.getAttributes(curMoid, new String[]{ATTR_CURR_OPERATION, ATTR_CURR_FILENAME});
            AttributeList cdbAtts = null;
            AttributeList curAtts = null;
            try
            {
                // A communication error marks the result unreachable; any other error is only
                // logged. Both cases leave the attribute lists null and lead to the fallback
                // below.
                mgtServer.executeBatch(neStatus);
                cdbAtts = (AttributeList) ((BatchGet) neStatus.getBatchList().get(0)).getResult();
                curAtts = (AttributeList) ((BatchGet) neStatus.getBatchList().get(1)).getResult();
            }
            catch (EquipmentCommunicationException ex) { isConnected = false; retval.connected = false; }
            catch (Exception ex) { log.error("readNeStatus:Unexpected error",ex); }

            // When either attribute list is missing but an earlier read succeeded, the previous
            // status object is returned instead of a fresh one, patched with whatever progress and
            // status could still be read. This keeps the status stable while the equipment is
            // unreachable. On the very first read there is nothing cached, so the defaults below
            // stay in place (status 0, progress -2), marked unreachable on communication errors.
            if( (cdbAtts == null || curAtts == null) && last_reported_nestatus != null)
            {
                //Mgt-server should be running but isn't able to contact the NE.
                //This could be because the NE is booting after the activation of a new SW/CFG...
                log.warn("Box is probably booting...");
                //Use the last known values of "progress" and "status".
                if (cdbAtts != null)
                {
                    Object prgr = extractAttributeValue(cdbAtts, ATTR_PROGRESS);
                    if(prgr != null && prgr instanceof Integer)
                        last_reported_nestatus.progress = ((Integer)prgr).intValue();
                    
                    Object stat = extractAttributeValue(cdbAtts, ATTR_STATUS);
                    if(stat != null && stat instanceof AxxEnum)
                        last_reported_nestatus.status = VINESNEModule.cdbStatusToSoftwareEntryStatus(   ((AxxEnum)stat).value()   );
                }
                if (!isConnected)
                    last_reported_nestatus.connected = false;

                return last_reported_nestatus;
            }
            
            Object prgr = extractAttributeValue(cdbAtts, ATTR_PROGRESS);
            if(prgr != null && prgr instanceof Integer)
                retval.progress = ((Integer)prgr).intValue();

            Object stat = extractAttributeValue(cdbAtts, ATTR_STATUS);
            if(stat != null && stat instanceof AxxEnum)
            {
                // A status of 0 right after a cached 13 is reported as 7. For example, "Activating
                // new CDB..." followed by "Ready" is shown as a completed operation.
                int newStatus = VINESNEModule.cdbStatusToSoftwareEntryStatus(   ((AxxEnum)stat).value()   );
                if (newStatus == 0 && 
                                last_reported_nestatus != null && 
                                last_reported_nestatus.status == 13 )
                {
                    // Erased...
                    retval.status = 7;
                }
                else retval.status = newStatus;
            }
            
            // Each timestamp replaces its Date(0) default only when the attribute holds a Date;
            // timeStamp treats 0 as "no time".
            Object bacTime = extractAttributeValue(cdbAtts, ATTR_LAST_BACKUP);
            if(bacTime != null && bacTime instanceof Date)
                retval.bacTime = ((Date)bacTime);
            
            Object resTime = extractAttributeValue(cdbAtts, ATTR_LAST_RESTORE);
            if(resTime != null && resTime instanceof Date)
                retval.resTime = ((Date)resTime);
            
            Object stTime = extractAttributeValue(cdbAtts, ATTR_LAST_STATUS);
            if(stTime != null && stTime instanceof Date)
                retval.stTime = ((Date)stTime);
            
            Object fileName = extractAttributeValue(curAtts, ATTR_CURR_FILENAME);
            if(fileName != null && fileName instanceof String)
                retval.cdbFile = ((String)fileName);

            Object oper = extractAttributeValue(curAtts, ATTR_CURR_OPERATION);
            if(oper != null && oper instanceof AxxEnum)
                retval.cdbOper = ((AxxEnum)oper).value();

            // The result is cached only after a complete read, so partial or failed reads never
            // become the fallback for later calls.
            last_reported_nestatus = retval;
        }
        catch (Exception ex)
        {
            // Errors here are logged and the partly filled retval is returned without being
            // cached.
            log.error("readNeStatus() failed. Unable to read update status.", ex);
        }
        return retval;
    }

    /**
     * Returns null when the list has no attribute of that name.
     */
    private Object extractAttributeValue(AttributeList list, String attName)
    {
        Attribute att = list.getAttribute(attName);
        if( att != null )
            return att.getValue();

        return null;
    }

    /**
     * First looks for CDB objects of this resource and uses the match only when there is exactly
     * one. Otherwise it looks up the single Device object and follows its "CDB" reference. Zero or
     * several devices, a missing reference or any error all give null.
     */
    private MOID getCDBMoid()
    {
        BSUtil bsUtil = BSUtil.getInstance();
        try
        {
            MOID cdbMoidGhost = new MOID(
                    "no.dravivio.im.vines.device.CDB", null, ne.getResourceId());
            MOIDList list = bsUtil.getMgtService().queryMBeans(cdbMoidGhost);
            if (list.size() == 1)
                return (MOID)list.get(0);

            //Fall back to the CDB reference of the device
            MOID deviceMoid = new MOID(
                    "no.dravivio.im.vines.device.Device", null, ne.getResourceId());
            MOIDList dlist = bsUtil.getMgtService().queryMBeans(deviceMoid);
            if (dlist.size() == 1)
            {
                deviceMoid = (MOID)dlist.get(0);
                AttRef cdb = (AttRef)bsUtil.getAttribute(deviceMoid, "CDB");
                if(cdb == null)
                    return null; // no CDB reference on the device
                return cdb.getMoid();
            }
        }
        catch (Exception ex)
        {
            log.error("getCDBMoid() failed.", ex);
        }
        return null;
    }

    /**
     * Follows the CDB object's CurrentCDBOperation reference; a missing reference or a lookup
     * error gives null.
     */
    private MOID getCurrentCDBOperationMoid(MOID cdbMoid)
    {
        try
        {
            BSUtil mgtUtil = BSUtil.getInstance();
            AttRef cur = (AttRef)mgtUtil.getAttribute(cdbMoid, ATTR_CURRENT_CDBO);
            if(cur == null) return null;
            return cur.getMoid();
        }
        catch (Exception ex) 
        {
            log.error("Unable to get the CurrentCDBOperation MOID", ex);
        }
        return null;
    }
    
    
    //=========================================================================
    // INNER CLASS
    //=========================================================================
    
    public class CDBStatus
    {
        /**
         * The Date(0) defaults below mean "no time known", and timeStamp prints nothing for them.
         */
        private int status = 0; //default to OK
        
        private Date stTime = new Date(0);
        private int progress = 0;
        private Date bacTime = new Date(0);
        private Date resTime = new Date(0);
        private String cdbFile = "";
        private int cdbOper = 0; //AxxEnum: OperationType
        private boolean connected = true;
        
        /**
         * Each status code used by this class has a fixed text. Statuses 2 and 7 add the operation
         * name and its time; unknown codes log a warning and give "".
         */
        public String getInfoTxt()
        {
            switch (status)
            {
                case 0:
                    return "Ready for backup/restore";
                case 2:
                    return "CDB "+operation()+" failed!" + timeStamp();
                case 7:
                    return "CDB "+operation()+" completed successfully." + timeStamp();
                case 10:
                    return "Awaiting CDB transfer...";
                case 12:
                    return "Awaiting activation of new CDB...";
                case 3:
                    return "Transferring CDB to be restored...";
                case 13:
                    return "Activating new CDB...";
                case 8:
                    return "CDB backup in progess...";
                default:
                    log.warn("CDBStatus.getInfoTxt() : State not handled "+status+".");
            }
            return "";
        }
        
        /**
         * Any operation code other than backup is described as "restore".
         */
        private String operation()
        {
            switch (cdbOper)
            {
                case VINESNEModule.CDB_OPER__BACKUP: return "backup";
                case VINESNEModule.CDB_OPER__RESTORE: return "restore";
            }
            return "restore";
        }
        /**
         * Picks the backup or restore time according to the current operation, otherwise the
         * status time. It returns "" when that time is null or the epoch, and otherwise "
         * (formatted date)" using this thread's formatter.
         */
        private String timeStamp()
        {
            Date useTime = null;
            switch (cdbOper)
            {
                case VINESNEModule.CDB_OPER__BACKUP: useTime = bacTime; break;
                case VINESNEModule.CDB_OPER__RESTORE: useTime = resTime; break;
                default: useTime = stTime; break;
            }
            if(useTime == null || useTime.getTime() == 0)
                return "";
            return " ("+dateFormat.get().format(useTime)+")";
        }

        /**
         * Erase is offered only in the idle states 0, 7 and 2, the same set that getSoftware
         * treats as needing no polling; every other state offers no actions (0).
         */
        public int getFeatures()
        {
            switch(status)
            {
                case 0:
                case 7:
                case 2:
                    //Currently no other actions...
                    return SWDownloadMBean.FEATURE_ERASE_CDB; //erase

                default:
                    break;
            }
            return 0;
        }
    }
}
