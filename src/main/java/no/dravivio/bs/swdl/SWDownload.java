/*
 * Routes software download, upload, cancel and restart requests for network elements (NEs) to
 * per-NE NEModule objects and their ISoftwareDestination entries, and runs CLI script downloads
 * itself over SFTP. getNEModule builds and caches one NEModule per NE MOID. Most other request
 * methods only read that cache, so a creating call (getDownloadModuleIds, getNEModule,
 * getDestination, getNeTime, getLicensedFeatures) must come first, or they return false, null or
 * an error entry. Progress from destinations goes through the shared feedback object into the
 * StatusDistributor, keyed by NE MOID, which passes it to the listeners registered for that NE.
 */
package no.dravivio.bs.swdl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.bs.swdl.module.VINESNEModule;
import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.Logger;
import no.dravivio.common.swdl.FileTransferService;
import no.dravivio.common.util.NetworkUtil;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.IPAddress;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.ShutdownListener;
import no.dravivio.ssh.SFTPMBean;

public class SWDownload extends DefaultDynamicMBean implements
        SWDownloadMBean {
    private static final long serialVersionUID = 5722793615385667331L;
    private static Logger log = Logger.getLogger(SWDownload.class);
    /**
     * Epoch time zero; restart passes an equal Date(0) to the destination.
     */
    public static final Date immediateDate = new Date(0);

    private StatusDistributor statusDistributor = new StatusDistributor();
    /**
     * Cache of NE MOID to NEModule, filled only by getNEModule; a plain unsynchronized HashMap.
     */
    private HashMap neModules = new HashMap();
    /**
     * NE type string recorded for each cached module, compared by getNEModule to spot a type
     * change.
     */
    private HashMap neTypes = new HashMap();
    /**
     * Assigned by every constructor call, so getInstance returns the most recently constructed
     * bean, or null before any.
     */
    private static SWDownload instance;

    /**
     * Class names forming the invoke signature that scriptDownload passes with its parameter
     * array.
     */
    protected final static String CLASS_DATE = "java.util.Date";
    protected final static String CLASS_INTEGER = "java.lang.Integer";
    protected final static String CLASS_STRING = "java.lang.String";
    protected final static String CLASS_IPADDR = "no.dravivio.im.common.IPAddress";
    
    /**
     * Callback handed to destinations; every method forwards to statusDistributor under
     * moduleId.getNe(), so only listeners registered for that NE MOID receive the update.
     */
    private IDownloadStatus feedback = new IDownloadStatus() {
        public void refreshStatus(SoftwareEntry entry, DownloadModuleId moduleId) {
        	// Stamps the entry with its module so it carries the NE reference (getProgress reads
        	// se.moduleId); a null entry is still published under "REFRESH".
        	if (entry != null) {
        		entry.setModuleId(moduleId);
        	}
            statusDistributor.setStatus(moduleId.getNe(), "REFRESH", entry);
        }

        public void setStatusText(DownloadModuleId moduleId, String txt) {
            statusDistributor.setStatusText(moduleId.getNe(), txt);
        }

        public void setStatusText(DownloadModuleId moduleId, String txt, int progress) {
            statusDistributor.setStatusText(moduleId.getNe(), txt, progress);
        }

        public void setStatusProgress(DownloadModuleId moduleId, int progress) {
            statusDistributor.setStatusProgress(moduleId.getNe(), progress);
        }

        public void setStatus(DownloadModuleId moduleId, Object id, Object obj) {
            statusDistributor.setStatus(moduleId.getNe(), id, obj);
        }
    };

    /**
     * Built during field initialisation with this bean and the feedback adapter, before the
     * constructor body runs.
     */
    private StatusPollingThread pollingThread = StatusPollingThread.create(feedback, this);

    
    public SWDownload(MBeanInfo info) {
        super(info);
        instance = this;
    }

    public void onCreate() {
        super.onCreate();

        // Stops all status polling when the managed resource shuts down.
        resource.addShutdownListener(new ShutdownListener() {
            public void shutdown(ManagedResource managedResource) {
                if (pollingThread != null) {
                    pollingThread.stopAllPolling();
                }
            }
        });
    }

    /**
     * Creates and caches the NE module if needed; returns null when NEModule.create yields no
     * module.
     */
    public List getDownloadModuleIds(MOID neMoid) {
        List list = null;

        NEModule neModule = getNEModule(neMoid);

        if (neModule != null) {
            list = neModule.getDownloadModuleIds();
        }
        return list;
    }

    public int getDownloadFeatures(MOID neMoid) {
        // Cache lookup only; 0 means no feature flags are set.
        NEModule neModule = (NEModule) neModules.get(neMoid);
        if (neModule != null) {
        	return neModule.getFeatures();
        }else{
        	log.error("getDownloadFeatures: No NEModule found for " + neMoid);
        	return 0;
        }
    }

    public SoftwareEntry getNeStatusInfo(MOID neMoid) {
        NEModule neModule = (NEModule) neModules.get(neMoid);
        if (neModule != null) {
        	return neModule.getNeStatusInfo();
        }else{
        	log.error("getNeStatusInfo: No NEModule found for " + neMoid);
        	// Placeholder entry marked with error status and error progress, so callers never get
        	// null.
        	SoftwareEntry ne = new SoftwareEntry();
        	ne.setStatus(SoftwareEntry.STATUS_ERROR);
        	ne.setProgress(SoftwareEntry.PROGRESS_ERROR);
        	return ne;
        }
    }
    
    public List getSoftwareEntries(DownloadModuleId moduleId, int swType) {
        DownloadModule module = null;
        NEModule neModule = (NEModule) neModules.get(moduleId.getNe());
        if (neModule != null) {
            // Refreshes the module for the requested swType first, so getSoftware reflects current
            // NE contents.
            neModule.refreshModule(moduleId.getIndex(), swType);
            module = neModule.getDownloadModule(moduleId.getIndex());
            if (module != null) {
                return module.getSoftware();
            }
        }
        return null;
    }

    public boolean startDownload(DownloadModuleId moduleId,
                                 SoftwareEntry swEntry, Date reset, boolean autoSwitchBank) {
        NEModule neModule = (NEModule) neModules.get(moduleId.getNe());
        if (neModule != null) {
            ISoftwareDestination dest = neModule.getDestination(
            		moduleId.getIndex());
            if (dest != null) {
                // The destination receives feedback for its progress reports; true only means a
                // destination was found.
                dest.startDownload(swEntry, reset, autoSwitchBank, feedback);
                return true;
            }
        }
        return false;
    }

    public void addStatusListener(MOID moid, IStatusFeedback status) {
        statusDistributor.addListener(moid, status);
    }

    public void removeStatusListener(IStatusFeedback status) {
        statusDistributor.removeListener(status);
    }

    /**
     * Returns the cached NE module, recreating it when the NE type has changed.
     */
    public NEModule getNEModule(MOID moid) {
        // A cached module is dropped when the current type differs from the one stored at
        // creation, e.g. stored "A" and now "B"; a missing stored type also counts as different.
        // If NEModule.create then returns null, the old map entries stay and null is returned.
        NEModule neModule = (NEModule) neModules.get(moid);
    	String type = BSUtil.getInstance().getNeType(moid);
    	if(neModule != null){
    		String oldType = (String)neTypes.get(moid);
    		if(!type.equals(oldType)){
    			neModule = null;
    		}
    	}
        if (neModule == null) {

        	neModule = NEModule.create(moid);
            if (neModule != null) {
                // Download modules are initialised before caching, so later cache readers get a
                // ready module.
                neModule.initDownloadModules();
                neModules.put(moid, neModule);
                neTypes.put(moid, type);
            }
        }
        return neModule;
    }

    public NEModule getNEModule(DownloadModuleId moduleId) {
        return getNEModule(moduleId.getNe());
    }

    public ISoftwareDestination getDestination(DownloadModuleId moduleId) {
        NEModule neModule = getNEModule((moduleId.getNe()));
        if (neModule != null) {
            return neModule.getDestination(moduleId.getIndex());
        }
        return null;
    }

    public boolean startUpload(DownloadModuleId moduleId, SoftwareEntry swEntry) {
        return startUpload(moduleId, swEntry, null);
    }

    public boolean startUpload(DownloadModuleId id, SoftwareEntry swEntry, DownloadDataSet ds) {
        // A null data set is replaced; the entry is put under "SoftwareEntry", overwriting any
        // value already at that key.
        if(ds == null) ds = new DownloadDataSet();
        ds.put("SoftwareEntry", swEntry);
        NEModule neModule = (NEModule) neModules.get(id.getNe());
        if (neModule != null) {
            ISoftwareDestination dest = neModule.getDestination(
            		id.getIndex());
            if (dest != null) {
                dest.startUpload(ds, feedback);
                return true;
            }
        }
        return false;
    }

    public ArrayList getLicensedFeatures(MOID moid) {
        ArrayList list = new ArrayList();

        List moduleIds = getDownloadModuleIds(moid);
        if (moduleIds != null) {
            Iterator i = moduleIds.iterator();
            while (i.hasNext()) {
                DownloadModuleId moduleId = (DownloadModuleId) i.next();
                // license modules
                if (moduleId.getType() == 3) {
                	// Returns the same cached module on each pass unless the NE type changed in
                	// between.
                	NEModule neModule = getNEModule(moid);
                	if (neModule != null) {
                		List l = neModule.getLicensedFeatures(moduleId);
                		if (l != null) {
                			list.addAll(l);
                		}
                	}
                }
            }
        }
        return list;
    }

    /**
     * @return Reference to the singleton instance of this class.
     */
    public static SWDownload getInstance() {
        return instance;
    }

    public boolean restart(DownloadModuleId moduleId) {
        NEModule neModule = (NEModule) neModules.get(moduleId.getNe());
        if (neModule != null) {
            ISoftwareDestination dest = neModule.getDestination(
            		moduleId.getIndex());
            // A restart time of epoch zero, equal to immediateDate.
            if (dest != null)
                dest.restart(new Date(0));
        }
        return false;
    }

    public DownloadDataSet initDownload(DownloadModuleId moduleId, SoftwareEntry swEntry) {
        // startDownload(DownloadDataSet) reads these same two keys, so the set returned after the
        // destination's initDownload has filled it can be passed on to it.
        DownloadDataSet ds = new DownloadDataSet();
        ds.put("SoftwareEntry", swEntry);
        ds.put("DownloadModuleId", moduleId);
        NEModule neModule = (NEModule) neModules.get(moduleId.getNe());
        if (neModule != null) {
            ISoftwareDestination dest = neModule.getDestination(moduleId.getIndex());
            if (dest != null) {
                dest.initDownload(ds);
            }
        }
        return ds;
    }


    public boolean startDownload(DownloadDataSet ds) {
    	DownloadModuleId moduleId = (DownloadModuleId) ds.get("DownloadModuleId");
        
    	// Without a module id the request cannot be routed.
    	if (moduleId == null) return false;

        // CLI script modules are handled here rather than by a destination
        if (moduleId.getType() == DownloadModuleId.SCRIPT){
        	scriptDownload(ds);
        	return true;
        }

        NEModule neModule = (NEModule) neModules.get(moduleId.getNe());
        if (neModule != null && moduleId != null) {
            ISoftwareDestination dest = neModule.getDestination(moduleId.getIndex());
            if (dest != null) {
                dest.startDownload(ds, feedback);
                return true;
            }
        }
        return false;
    }

    
    
    public boolean cancelDownload(DownloadModuleId moduleId,SoftwareEntry swEntry) {
        // The destination gets the entry and module id in a data set; true is returned whether or
        // not a destination was found.
        DownloadDataSet ds = new DownloadDataSet();
        ds.put("SoftwareEntry", swEntry);
        ds.put("DownloadModuleId", moduleId);
        NEModule neModule = (NEModule) neModules.get(moduleId.getNe());
        if (neModule != null) {
            ISoftwareDestination dest = neModule.getDestination(moduleId.getIndex());
            if (dest != null) {
                dest.cancelDownload(ds);
            }
        }
        return true;
    }


    public int getFileTransferServiceType(MOID moid) {
        NEModule neModule = (NEModule) neModules.get(moid);
        if(neModule != null) {
        	return neModule.getFileTransferServiceType();
        }
        log.error("Unable to find NEModule for "+moid+". Returning 'TFTP'");
        // Falls back to TFTP when no module is cached for the NE.
        return FT_TFTP;
    }

    public MOID getFileTransferService(MOID moid) {
        NEModule neModule = (NEModule) neModules.get(moid);
        if(neModule != null) {
        	// The service object is cast to Mo to obtain its MOID.
        	return ((Mo)neModule.getFileTransferService()).getId();
        }
        log.error("Unable to find NEModule for "+moid+". Returning 'null'");
        return null;
    }

    public Date getNeTime(MOID moid) {
        NEModule ne = getNEModule(moid);
        if(ne==null) return null;
        return ne.getNeTime();
    }

	public boolean invoke(DownloadDataSet ds){
    	// Returns the destination's own result, or false when the module id, cached module or
    	// destination is missing.
    	DownloadModuleId moduleId = (DownloadModuleId) ds.get("DownloadModuleId");
        
    	if (moduleId == null) return false;

        NEModule neModule = (NEModule) neModules.get(moduleId.getNe());
        if (neModule != null && moduleId != null) {
            ISoftwareDestination dest = neModule.getDestination(moduleId.getIndex());
            if (dest != null) {
                return dest.invoke(ds);
            }
        }
		return false;
    }
	
    /**
     * Prepares an SFTP download of the entry's file for the NE and asks the NE's CliScript bean to
     * fetch it. It needs an SSH file transfer service that is running or can be started, and
     * throws AttributesOperationException on any failure.
     */
    private void scriptDownload(DownloadDataSet ds) {

    	DownloadModuleId module = (DownloadModuleId)ds.get("DownloadModuleId");
    	RID rid = module.getNe().getResourceId();
    	SoftwareEntry se = (SoftwareEntry)ds.get("SoftwareEntry");

		Object[] params = null;
		// Eight types that match, position by position, the params array built below.
		String[] signature = new String[]{CLASS_STRING,CLASS_STRING,CLASS_IPADDR,CLASS_INTEGER,CLASS_STRING, CLASS_STRING,CLASS_STRING, CLASS_STRING};
    	
		BSUtil bsUtil = BSUtil.getInstance();
		try {
        	// Looked up by name; a ClassNotFoundException becomes an AttributesOperationException.
        	FileTransferService fts = (SFTPMBean)bsUtil.getMBeanProxy("no.dravivio.ssh.SFTP");
			verifyFtsRunning(fts);
			
	        // Finds the local address used to reach the NE. The server address reachable from it
	        // is then split into IP and port.
	        String myIf = NetworkUtil.getLocalAddress(rid.getId(), 80);
			String serverAddress = fts.accessibleServerIP(myIf);
			IPAddress serip = new IPAddress(VINESNEModule.extractServerIp(serverAddress));
			Integer serp = VINESNEModule.extractServerPort(serverAddress);
			String fileName = se.getLocation();
			// Registers the file for this NE and gets back key bytes and a user name; new
			// String(byte[]) decodes them with the platform default charset.
			Map<String, Object> keyMap = fts.registerDownload(rid.getId(), "SRT", fileName);
			String serrsa = new String((byte[])keyMap.get("host-key"));
			String prirsa = new String((byte[])keyMap.get("private-key"));
			String user = (String) keyMap.get("user-name");
			// Positional: file, protocol, server IP, port, user, empty string, host key, private
			// key.
			params = new Object[]{fileName, "SSH",serip, serp, user, "",serrsa, prirsa};
        } catch (ClassNotFoundException e) {
            log.warn("Unable to find SFTPMBean. SFTP will not be supported", e);
            throw new AttributesOperationException("Unable to find SFTPMBean. SFTP will not be supported");
		}

		// May be null when no CliScript can be resolved.
		MOID scriptMoid = getScriptMoid(bsUtil,rid);

		try {
	    	StatusPollingThread pollingThread = StatusPollingThread.getInstance();
			// The entry is pushed to listeners at 20% before the invoke; polling starts only if
			// the invoke returns normally.
			se.setStatus(SoftwareEntry.STATUS_DOWNLOAD);
			se.setAdditionalStatusInfo("Downloading CLI script file...");
			se.setProgress(20);
			pollingThread.directFeedback(module,se);
			bsUtil.getMgtService().invoke(scriptMoid, "downloadScript",params, signature);
			pollingThread.addPolling(se,module);
		} catch (Exception ex) {
			log.error("startDownload failed.");
			throw new AttributesOperationException(ex.getMessage());
		}
	}

	/**
	 * Tries once to start a stopped transfer service, then checks again and throws with a hint
	 * built from whether the server is embedded.
	 */
	private void verifyFtsRunning(FileTransferService fts) {
		if ( !fts.isImplementationRunning() ) {
			try {
				fts.startImplementation();
			} catch (Exception ex) {
				log.error("Uable to start SSH Server.",ex);
			}
		}
		if ( !fts.isImplementationRunning() ) {
			String msg =  "Unable to start SSH Server.\n";
			// Stays null if the embedded query throws, and then the message has only the generic
			// lines.
			Boolean internal = null;
			try {
				 internal = fts.getIsEmbeddedImplementation();
			} catch (Exception e) {log.error(e.getMessage());}
			if ( internal != null ) {
				   if (internal) {
					msg += "The internal server was probably not able to bind to the specified [interface:port].\n";
				}else{
					msg += "The system was not able to contact the external SSH Server.\n";
				}
			}
			msg += "Please verify the SSH Server settings.";
			throw new AttributesOperationException(msg);
		}
	}

	/**
	 * Prefers a CliScript bean registered under the resource id when exactly one exists. Otherwise
	 * it requires exactly one Device and follows its CliScript attribute reference. Returns null
	 * on any other count, on a missing reference, or on any exception.
	 */
	private MOID getScriptMoid(BSUtil bsUtil, RID rid) {
		try {
        	MOID scriptMoidGhost = new MOID("no.dravivio.im.vines.device.CliScript", null, rid);
        	MOIDList list = bsUtil.getMgtService().queryMBeans(scriptMoidGhost);
        	if ( list.size() == 1 ) return (MOID)list.get(0);
        	// fall back to the CliScript reference of the device
        	MOID deviceMoid = new MOID("no.dravivio.im.vines.device.Device", null, rid);
        	MOIDList dlist = bsUtil.getMgtService().queryMBeans(deviceMoid);
        	if ( dlist.size() != 1 ) return null;
        	deviceMoid = (MOID)dlist.get(0);
        	AttRef script = (AttRef)bsUtil.getAttribute(deviceMoid, "CliScript");
        	if ( script == null ) return null;
        	return script.getMoid();
       	} catch (Exception ex) {
    		log.error("get cliscript moid failed.",ex);
    		return null;
    	}
	}

	/**
	 * Reads the CliScript Status attribute for the entry's NE and maps it onto the entry's status,
	 * progress and info text. The new progress is returned, e.g. value 8 gives 100 and finished.
	 */
	public int getProgress(SoftwareEntry se){
		BSUtil bsUtil = BSUtil.getInstance();
		DownloadModuleId module = se.moduleId;
    	RID rid = module.getNe().getResourceId();

		MOID scriptMoid = getScriptMoid(bsUtil,rid);
		AxxEnum status = (AxxEnum)bsUtil.getAttribute(scriptMoid,"Status");

		int prgr = se.getProgress();
		int seStatus = se.getStatusInt();
		String info = se.getAdditionalStatusInfo();
		// Values 8 and 11 both end at progress 100, with finished and error status respectively;
		// value 1 resets to idle.
		switch ( status.value() ) {
		
		case 8:
			prgr = 100;
			seStatus = SoftwareEntry.STATUS_FINISHED;
			info = "CLI Script file download compleleted successfully";
			break;
			
		case 1:
			seStatus = 0;
			prgr = SoftwareEntry.PROGRESS_IDLE;
			info = "Read for CLI Script file download";
		break;
		
		case 11:
			prgr = 100;
			seStatus = SoftwareEntry.STATUS_ERROR;
			info = "CLI Script file download failed";
			break;

		// For any other value, progress becomes 10 and the status and info are left as they were.
		default:
			prgr = 10;
			break;
		}
		if ( log.isDebugEnabled() ) {
			log.debug("returning state (" + status.value() + ")");
			log.debug("returning progress (" + prgr + "%)");
		}
		// Writes the mapped values back into the caller's entry.
		se.setStatus(seStatus);
		se.setProgress(prgr);
		se.setAdditionalStatusInfo(info);
		return prgr;
	}

	
}
