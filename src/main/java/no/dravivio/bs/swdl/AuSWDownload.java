/*
 * Management bean that takes software download, upload, cancel, restart and query requests for
 * network elements. It routes each request to the NEModule cached for the element and, by module
 * index, to that module's ISoftwareDestination. Only getNEModule creates and caches modules, so
 * methods that read the cache directly (startDownload, startUpload, restart, cancelDownload and
 * others) find nothing for an element until getNEModule, getDownloadModuleIds,
 * getLicensedFeatures, getDestination or getNeTime has run for it. Progress from destinations and
 * from the polling thread goes through the feedback object into the StatusDistributor, which
 * passes it to listeners registered per element. The constructor publishes the most recently
 * created bean as the static instance.
 */
package no.dravivio.bs.swdl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.Logger;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.ShutdownListener;

public class AuSWDownload extends DefaultDynamicMBean implements AuSWDownloadMBean {
    private static final long serialVersionUID = 5722793615385667331L;
    private static Logger log = Logger.getLogger(AuSWDownload.class);
    /**
     * The epoch (time 0); restart passes an equal Date as its reset time.
     */
    public static final Date immediateDate = new Date(0);

    /**
     * Fans status out to the listeners added with addStatusListener, keyed by element MOID.
     */
    private StatusDistributor statusDistributor = new StatusDistributor();
    /**
     * Maps each element MOID to its NEModule; filled only by getNEModule.
     */
    private HashMap neModules = new HashMap();
    /**
     * Maps each element MOID to the NE type read when its NEModule was created; getNEModule
     * compares against it to detect a changed type.
     */
    private HashMap neTypes = new HashMap();
    private static AuSWDownload instance;
    /**
     * Adapter handed to destinations and the polling thread; each call is forwarded under the
     * element MOID taken from the module id, so the module id must not be null.
     */
    private IDownloadStatus feedback = new IDownloadStatus() {
        public void refreshStatus(SoftwareEntry entry, DownloadModuleId module) {
            // A refreshed entry is stamped with its module id before it is published under the key
            // "REFRESH"; a null entry is published as it is.
            if (entry != null) {
                entry.setModuleId(module);
            }
            statusDistributor.setStatus(module.getNe(), "REFRESH", entry);
        }

        public void setStatusText(DownloadModuleId module, String text) {
            statusDistributor.setStatusText(module.getNe(), text);
        }

        public void setStatusText(DownloadModuleId module, String text, int mode) {
            statusDistributor.setStatusText(module.getNe(), text, mode);
        }

        public void setStatusProgress(DownloadModuleId module, int progress) {
            statusDistributor.setStatusProgress(module.getNe(), progress);
        }

        public void setStatus(DownloadModuleId module, Object id, Object status) {
            statusDistributor.setStatus(module.getNe(), id, status);
        }

    };

    /**
     * create returns the already running thread if there is one, so a second bean shares it, and
     * that thread keeps reporting through the first bean's feedback and destinations.
     */
    private AuStatusPollingThread pollingThread = AuStatusPollingThread.create(feedback, this);

    public AuSWDownload(MBeanInfo info) {
        super(info);
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stops the polling loop when the managed resource shuts down; stopAllPolling also clears
        // the thread's singleton, so a later create starts a fresh thread.
        resource.addShutdownListener(new ShutdownListener() {
            public void shutdown(ManagedResource managedResource) {
                if (pollingThread != null) {
                    pollingThread.stopAllPolling();
                }
            }
        });
    }

    /**
     * Goes through getNEModule, so this creates the element's module on first use; the result is
     * null only when no module can be made.
     */
    public List getDownloadModuleIds(MOID neMoid) {
        List list = null;
        NEModule neModule = getNEModule(neMoid);
        if (neModule != null) {
            list = neModule.getDownloadModuleIds();
        }
        return list;
    }

    /**
     * Reads only the cache and returns 0, with no FEATURE_ flags set, when the element has no
     * module yet.
     */
    public int getDownloadFeatures(MOID neMoid) {
        NEModule neModule = (NEModule) neModules.get(neMoid);
        if (neModule != null) {
            return neModule.getFeatures();
        }

        log.error("getDownloadFeatures: No NEModule found for " + neMoid);
        return 0;
    }

    /**
     * Without a cached module the caller gets a fresh entry marked as error instead of null.
     */
    public SoftwareEntry getNeStatusInfo(MOID neMoid) {
        NEModule neModule = (NEModule) neModules.get(neMoid);
        if (neModule != null) {
            return neModule.getNeStatusInfo();
        }

        log.error("getNeStatusInfo: No NEModule found for " + neMoid);
        SoftwareEntry neStatusInfo = new SoftwareEntry();
        // error status and error progress
        neStatusInfo.setStatus(SoftwareEntry.STATUS_ERROR);
        neStatusInfo.setProgress(SoftwareEntry.PROGRESS_ERROR);
        return neStatusInfo;
    }

    /**
     * Re-reads the module's software list for swType (SWTYPE_NE or SWTYPE_FILESERVER) before
     * returning it; the result is null when the element or index has no module.
     */
    public List getSoftwareEntries(DownloadModuleId id, int swType) {
        DownloadModule module = null;
        NEModule neModule = (NEModule) neModules.get(id.getNe());
        if (neModule != null) {
            neModule.refreshModule(id.getIndex(), swType);
            module = neModule.getDownloadModule(id.getIndex());
            if (module != null) {
                return module.getSoftware();
            }
        }
        return null;
    }

    /**
     * True means the request reached a destination, not that the transfer finished; progress
     * arrives later through feedback.
     */
    public boolean startDownload(DownloadModuleId id, SoftwareEntry entry, Date resetTime, boolean switchBank) {
        NEModule neModule = (NEModule) neModules.get(id.getNe());
        if (neModule != null) {
            ISoftwareDestination dest = neModule.getDestination(id.getIndex());
            if (dest != null) {
                dest.startDownload(entry, resetTime, switchBank, feedback);
                return true;
            }
        }
        return false;
    }

    public void addStatusListener(MOID neMoid, IStatusFeedback status) {
        statusDistributor.addListener(neMoid, status);
    }

    public void removeStatusListener(IStatusFeedback status) {
        statusDistributor.removeListener(status);
    }

    /**
     * The type is read from BSUtil on every call, including the first, and is stored together with
     * a newly created module.
     */
    public NEModule getNEModule(MOID neMoid) {
        NEModule neModule = (NEModule) neModules.get(neMoid);
        String type = BSUtil.getInstance().getNeType(neMoid);

        if (neModule != null) {   // If we already have a module we must check if the Equipment type is the same as it was during the creation of this baseclass.
            String oldType = (String) neTypes.get(neMoid);
            if (!type.equals(oldType)) {
                neModule = null;   // The NEModule has an invalid type, so we must create a new one.
            }
        }
        if (neModule == null) {   // NB! this is not an ELSE, we must do the next code if we found no module or it was the wrong type.
            neModule = NEModule.create(neMoid, Boolean.TRUE);
            if (neModule != null) {
                // Modules are initialised before the NEModule is cached, so other methods never
                // find an uninitialised one in the map.
                neModule.initDownloadModules();
                neModules.put(neMoid, neModule);
                neTypes.put(neMoid, type);
            }
        }
        return neModule;
    }

    public NEModule getNEModule(DownloadModuleId id) {
        return getNEModule(id.getNe());
    }

    /**
     * Unlike most methods here, this creates the element's module when it is missing; the polling
     * thread uses this lookup to find destinations.
     */
    public ISoftwareDestination getDestination(DownloadModuleId id) {
        NEModule module = getNEModule(id.getNe());
        if (module != null) {
            return module.getDestination(id.getIndex());
        }
        return null;
    }

    public boolean startUpload(DownloadModuleId id, SoftwareEntry entry) {
        return startUpload(id, entry, null);
    }

    /**
     * A null dataset is replaced by an empty one, and the entry is always stored under SOFTWARE,
     * replacing any value already there.
     */
    public boolean startUpload(DownloadModuleId id, SoftwareEntry entry, DownloadDataSet ds) {
        if (ds == null) {
            ds = new DownloadDataSet();
        }
        ds.put(DownloadDataSet.SOFTWARE, entry);
        NEModule neModule = (NEModule) neModules.get(id.getNe());
        if (neModule != null) {
            ISoftwareDestination dest = neModule.getDestination(id.getIndex());
            if (dest != null) {
                dest.startUpload(ds, feedback);
                return true;
            }
        }
        return false;
    }

    /**
     * The result is never null; it is empty when the element has no modules or no licensing module
     * reports features.
     */
    public ArrayList getLicensedFeatures(MOID neMoid) {
        ArrayList list = new ArrayList();
        List modules = getDownloadModuleIds(neMoid);
        if (modules != null) {
            Iterator i = modules.iterator();
            while (i.hasNext()) {
                DownloadModuleId m = (DownloadModuleId) i.next();
                // licensing module
                if (m.getType() == 3) {
                    // Repeated lookups return the cached module as long as the NE type is
                    // unchanged.
                    NEModule neModule = getNEModule(neMoid);
                    if (neModule != null) {
                        List l = neModule.getLicensedFeatures(m);
                        if (l != null) {
                            list.addAll(l);
                        }
                    }
                }
            }
        }
        return list;
    }

    public static AuSWDownload getInstance() {
        return instance;
    }

    /**
     * Uses the epoch as the reset time.
     */
    public boolean restart(DownloadModuleId moduleId) {
        NEModule neModule = (NEModule) neModules.get(moduleId.getNe());
        if (neModule != null) {
            ISoftwareDestination dest = neModule.getDestination(moduleId.getIndex());
            if (dest != null) {
                dest.restart(new Date(0));
            }
        }
        return false;
    }

    /**
     * first step if using DataSet download method.
     * Makes an empty dataset with the ModuleId and SoftwareEntry set(if given) in the destination setup correctly for this type.
     */
    public DownloadDataSet initDownload(DownloadModuleId id, SoftwareEntry entry) {
        DownloadDataSet set = new DownloadDataSet();
        set.put(DownloadDataSet.SOFTWARE, entry);
        set.put(DownloadDataSet.MODULE, id);
        // When no module is cached, the set is returned holding only SOFTWARE and MODULE, without
        // destination-specific setup.
        NEModule neModule = (NEModule) neModules.get(id.getNe());
        if (neModule != null) {
            ISoftwareDestination dest = neModule.getDestination(id.getIndex());
            if (dest != null) {
                dest.initDownload(set);
            }
        }
        return set;
    }

    /**
     * Must be called with the dataset created using {@link #initDownload(DownloadModuleId, SoftwareEntry)} in order to set up the connection correctly
     */
    public boolean startDownload(DownloadDataSet dataset) {
        // Requires the MODULE key that initDownload stores; without it nothing is started.
        DownloadModuleId id = (DownloadModuleId) dataset.get(DownloadDataSet.MODULE);
        if (id == null) {
            return false;
        }
        NEModule neModule = (NEModule) neModules.get(id.getNe());
        if (neModule != null) {
            if (id != null) {
                ISoftwareDestination dest = neModule.getDestination(id.getIndex());
                if (dest != null) {
                    dest.startDownload(dataset, feedback);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends the cancel as a dataset shaped like the one from initDownload, and returns true
     * whether or not a destination was found.
     */
    public boolean cancelDownload(DownloadModuleId id, SoftwareEntry entry) {
        DownloadDataSet set = new DownloadDataSet();
        set.put(DownloadDataSet.SOFTWARE, entry);
        set.put(DownloadDataSet.MODULE, id);
        NEModule neModule = (NEModule) neModules.get(id.getNe());
        if (neModule != null) {
            ISoftwareDestination dest = neModule.getDestination(id.getIndex());
            if (dest != null) {
                dest.cancelDownload(set);
            }
        }
        return true;
    }

    /**
     * Falls back to FT_TFTP when the element has no cached module.
     */
    public int getFileTransferServiceType(MOID neMoid) {
        NEModule neModule = (NEModule) neModules.get(neMoid);
        if (neModule != null) {
            return neModule.getFileTransferServiceType();
        }
        log.error("Unable to find NEModule for " + neMoid + ". Returning 'TFTP'");
        return FT_TFTP;
    }

    public MOID getFileTransferService(MOID neMoid) {
        NEModule neModule = (NEModule) neModules.get(neMoid);
        if (neModule != null) {
            // The service object is cast to Mo to obtain its MOID.
            return ((Mo) neModule.getFileTransferService()).getId();
        }
        log.error("Unable to find NEModule for " + neMoid + ". Returning 'null'");
        return null;
    }

    /**
     * Creates the element's module if needed; the result is null only when none can be made.
     */
    public Date getNeTime(MOID neMoid) {
        NEModule ne = getNEModule(neMoid);
        if (ne == null) {
            return null;
        }
        return ne.getNeTime();
    }

    /**
     * Hands the dataset to the destination chosen by its MODULE entry; destinations based on
     * AbstractDestination answer false unless they override invoke.
     */
    public boolean invoke(DownloadDataSet dataset) {
        DownloadModuleId id = (DownloadModuleId) dataset.get(DownloadDataSet.MODULE);
        if (id == null) {
            return false;
        }
        NEModule neModule = (NEModule) neModules.get(id.getNe());
        if (neModule != null) {
            if (id != null) {
                ISoftwareDestination dest = neModule.getDestination(id.getIndex());
                if (dest != null) {
                    return dest.invoke(dataset);
                }
            }
        }
        return false;
    }
}
