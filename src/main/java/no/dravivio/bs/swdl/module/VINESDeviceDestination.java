/*
 * Drives software operations on one network element by invoking methods on its management beans
 * and turning the element's reported state into SoftwareEntry progress and status text.
 * initDownload gets the transfer server ready and calls the element's init method, then blocks
 * until the element reports that init has finished. After that, startDownload, invoke and
 * cancelDownload schedule, reschedule, roll back, align, commit or cancel. readNeStatus reads
 * status, times and versions in one batch and caches the last good reading, and getProgress copies
 * it onto this module's entry in the shared polling thread. The notification handler stores alarm
 * text in last_err_event, which error messages and status text read back.
 */
package no.dravivio.bs.swdl.module;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;

import no.dravivio.bs.swdl.AbstractDestination;
import no.dravivio.bs.swdl.DownloadDataSet;
import no.dravivio.bs.swdl.IDownloadStatus;
import no.dravivio.bs.swdl.SoftwareEntry;
import no.dravivio.bs.swdl.StatusPollingThread;
import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.Env;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.swdl.FileTransferService;
import no.dravivio.common.util.NetworkUtil;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxInteger;
import no.dravivio.im.common.IPAddress;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.Batch;
import no.dravivio.mgt.BatchGet;
import no.dravivio.mgt.EquipmentCommunicationException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.EventNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.NotificationListener;

public class VINESDeviceDestination extends AbstractDestination implements NotificationListener {

  protected Logger log = Logger.getLogger();
  /**
   * One per thread; SimpleDateFormat keeps internal state, so concurrent format calls from several
   * destinations must not share one.
   */
  static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
	  protected SimpleDateFormat initialValue() {
		  return new SimpleDateFormat(Env.getInstance().getString("gui.dateformat", "yyyy/MM/dd HH:mm:ss"));
	  }
  };
    
  protected static final String CLASS_IPADDR = "no.dravivio.im.common.IPAddress";
  protected static final String CLASS_DEVICE = "no.dravivio.im.vines.device.Device";
  protected static final String CLASS_SOFTWARE = "no.dravivio.im.vines.device.Software";
  protected static final String CLASS_REDUNDANCY = "no.dravivio.im.vines.device.Redundancy";
  protected static final String CLASS_NE_INFO = "no.dravivio.im.vines.device.NEInfo";
  protected static final String CLASS_SLOT = "no.dravivio.im.vines.shelf.Slot";
  protected static final String CLASS_SLOT_OID = "161:";
  protected static final String CLASS_DATE = "java.util.Date";
  protected static final String CLASS_INTEGER = "java.lang.Integer";
  protected static final String CLASS_STRING = "java.lang.String";
  protected static final String METHOD_INIT_DL = "initNRDownload";
  protected static final String METHOD_DOWNLOAD = "downloadNR";
  protected static final String METHOD_CANCEL_DL = "cancel";
  protected static final String METHOD_RESCHEDULE = "reschedule";
  protected static final String METHOD_ROLLBACK = "rollback";
  protected static final String METHOD_MK_REDUN = "makeSystemRedundant";
  protected static final String METHOD_COMMIT_NR = "commitNR";
  protected static final String ATTR_PROGRESS = "Progress";
  protected static final String ATTR_RUNNING_NR = "RunningNR";
  protected static final String ATTR_STANDBY_NR = "StandbyNR";
  protected static final String ATTR_ROLLBCK_NR = "RollbackNR";
  protected static final String ATTR_SOFTWARE = "Software";
  protected static final String ATTR_CURRENT_DL = "CurrentDownload";
  protected static final String ATTR_DL_SIZE = "TotalDownloadSize";
  protected static final String ATTR_SLOTRESULT = "SlotResult";
  protected static final String ATTR_STATUS = "Status";
  protected static final String ATTR_DL_TIME = "DownloadTime";
  protected static final String ATTR_ACT_TIME = "ActivationTime";
  protected static final String ATTR_ST_TIME = "StatusTimestamp";
  
  protected static final String ATTR_REDUNDANCY = "Redundancy";
  protected static final String ATTR_RED_SYSMODE = "SystemOperMode";
  protected static final String ATTR_RED_SC1 = "SysController1State";
  protected static final String ATTR_RED_SC2 = "SysController2State";
  protected static final String ATTR_RED_NR_CO = "NrCompatibility";
  protected static final String ATTR_RED_MODE_CO = "ModeCompatibility";
  protected static final String ATTR_NE_INFO = "NEInfo";
  protected static final String ATTR_IM_VERSION = "IMVersion";
  protected static final String ATTR_CDL_NRVERSION = "VersionNR";
  protected static final String ATTR_SLOT_NO = "SlotNo";
  protected static final String ATTR_TRAF_INT = "TrafficInterruption";
  protected static final String ATTR_PROT_SLOT = "ProtectedWithSlot";
  
  
  protected static final int SC_ACTIVE_STATE = 1;
  
  
  /**
   * Operation that the completed status (7) is reported for: 3 for download, 14 for rollback, 19
   * for alignment. initDownload, rollback and alignNr set it, and SWDLStatus.getInfoTxt reads it
   * to pick the completion text.
   */
  protected int CURRENT_SW_OPER = 3;		// swdl fase in progress 
  /**
   * Status callback kept by startDownload; getSoftware asks it to refresh when the software list
   * is rebuilt.
   */
  protected IDownloadStatus downloadStatus;
  /**
   * Cached list read from the element; getSoftware rebuilds it only on refresh or while it is
   * still null.
   */
  protected ArrayList<SoftwareEntry> software;
  /**
   * Set by resolveNeEntry to 15, 16 or 0 and read by SWDLStatus.getFeatures; stays -1 until the
   * software list has been read once.
   */
  protected int standbySwStatus = -1;
  protected int rollbackSwStatus = -1;
  /**
   * Transfer mode from SW.Transfer. "NONE" selects the eight-argument init call; any other value
   * is appended as a ninth argument.
   */
  protected Object TRANSFER_MODE = "NONE";
  /**
   * Polling timeout passed to the polling thread: 1000*60*60 = 3,600,000 ms, one hour.
   */
  private long POLLING_TO = 1000*60*60;
  
  
  /**
   * Last complete reading from readNeStatus, returned again when a later batch read yields no
   * Software or CurrentDownload attributes.
   */
  private SWDLStatus last_reported_nestatus = null;
  /**
   * Additional text of the latest alarm from this element. It is cleared before init, rollback and
   * alignment, and shown in error messages and in the error status text.
   */
  String last_err_event = "";
  
  /**
   * Set when a cancel is sent while the element is initiating (status 17), so waitForDownloadInit
   * treats a return to idle as a normal end rather than an unexpected state.
   */
  boolean canceled_on_init = false;
  

  /**
   * Subscribes to management notifications through a filter that accepts four ids;
   * handleNotification then keeps only alarms from this element.
   */
  public VINESDeviceDestination() {
      NotificationFilter filter = new NotificationFilter() {
		private static final long serialVersionUID = -1546556665635393335L;
		Set<String>idSet = new HashSet<String>();{
      		idSet.add("1.2.40");
      		idSet.add("1.2.44");
      		idSet.add("1.2.47");
      		idSet.add("1.2.48");
      	}
          @Override
          public boolean match(Notification notification) {
        	  // A notification that is neither an event nor an alarm keeps the empty id, which is
        	  // not in the set, so it never matches.
        	  String notifId = "";
        	  if(notification instanceof EventNotification){
        		  notifId = ((EventNotification) notification).getEventId();
        	  }
        	  else if(notification instanceof AlarmNotification){
        		  notifId = ((AlarmNotification) notification).getAlarmId();
        	  }  
              return idSet.contains(notifId);
          }
      };
      
      BSUtil.getInstance().getMgtService().addNotificationListener(this,filter,null);
  }
        
  /**
   * Rebuilds the part number from the SW.Device config on every call. On refresh or first use it
   * resets the current status, asks any stored status callback to refresh, and rebuilds the list
   * from the element. The element status then decides polling when no entry is polled for this
   * module: ready, error and completed states (0, 2, 7) get one direct feedback, and any other
   * state starts polling for up to POLLING_TO. An existing entry is simply fed back again.
   */
  public ArrayList<SoftwareEntry> getSoftware(boolean refresh) {
	  Env swProd = neModule.getConfig().getEnv("SW.Device");
	  partNumber = "CXP"+swProd.getString("partnumber");
	  
	  if(refresh||(software==null)) {
		  currentStatus = 0;
		  if(downloadStatus != null) {
			  downloadStatus.refreshStatus(null, this.module.getDownloadModuleId());
		  }
		  software = new ArrayList<SoftwareEntry>();
		  ArrayList<SoftwareEntry> neEntries = getNeSoftwareEntries();
		  software.addAll(neEntries);
	  }
	  
	  // Read on every call, even without refresh, so currentStatus follows the element.
	  SWDLStatus neStatus = readNeStatus();
      currentStatus = neStatus.status;
	  
	  StatusPollingThread pollingThread = StatusPollingThread.getInstance();
      SoftwareEntry statusEntry = pollingThread.getPollingEntry(module.getDownloadModuleId());
      if(statusEntry == null) {
    	  statusEntry = new SoftwareEntry();
          statusEntry.setType(11);
          statusEntry.setModuleId(module.getDownloadModuleId());
          if((currentStatus == 0)||(currentStatus == 2)||(currentStatus == 7)){
        	  /*0:Ready 2:Error 7:Activating*/
        	  if(neModule.getFileTransferService().isImplementationRunning() && neModule.getFileTransferService().getIsEmbeddedImplementation() ) {
        	  }
              // getProgress reads the element again and fills the new entry before it is fed back.
              this.getProgress(statusEntry);
              pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);
          }
          else {
              if(log.isDebugEnabled()) log.debug("Adding polling-thread...");
        	  pollingThread.addPolling(statusEntry, module.getDownloadModuleId(), POLLING_TO);
          }
      }
      else {
          pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);
      }
      return software;
  }
  
  /**
   * Order of steps: fill dataset defaults, pick and escape the file name, get the server address
   * and keys, call the init method, wait for the element to finish init, then read back the size
   * and slot results. A failure in the init call or the wait unregisters the transfer and is
   * rethrown as AttributesOperationException.
   */
  public void initDownload(DownloadDataSet dataset) {
    CURRENT_SW_OPER = 3;
    log.debug("initDownload");
    
    FileTransferService fts= neModule.getFileTransferService(); 
    String myIf = NetworkUtil.getLocalAddress(ne.getResourceId().getId(), 80);

    // Defaults let later readers find values even if reading CurrentDownload fails; epoch 0 means
    // no schedule is set.
    dataset.put("DownloadTime", new Date(0));
    dataset.put("ActivationTime", new Date(0));
    dataset.put("SlotResult", new HashMap<MOID,AttributeList>());
    dataset.put("DownloadSize", new Integer(0));
    
    SoftwareEntry se = (SoftwareEntry) dataset.get("SoftwareEntry");
    // Without an archive, the actual location is both the file sent and the name registered. With
    // an archive, the plain location is sent and the archive name is registered.
    String fileName = se.getActualLocation();
    String archName = se.getArchive();
    if(archName==null) archName=fileName;
    else fileName = se.getLocation();
    
    // Each run of spaces becomes one escaped space, because StringTokenizer drops empty tokens: "
    // my  nr.tar " trims to "my  nr.tar" and becomes "my\ nr.tar".
    fileName = fileName.trim();
    String newFileName = ""; 
    StringTokenizer rpl_space = new StringTokenizer(fileName," ");
    while (rpl_space.hasMoreTokens()){
    	newFileName = newFileName + rpl_space.nextToken();
    	if (rpl_space.hasMoreTokens()){
    		newFileName = newFileName+"\\ ";
    	}
    }
    fileName = new String(newFileName);
    
    // Force value passed as the last init argument: 1 by default, 2 only when VINES.TESTSW sets
    // FORCED to "false".
    Integer force = new Integer(1);
    Env testSwEnv = neModule.getConfig().getEnv("VINES.TESTSW");

    if(testSwEnv != null) {
    	String frcStr = testSwEnv.getString("FORCED");
    	if("false".equals(frcStr)) {
    		force = new Integer(2);
    	}
    }  
    
    IPAddress serip = null;
    Integer serp = null;
    String user = null;
    String serrsa = null;
    String prirsa = null;

    // TEST!!
    if((testSwEnv != null)&&"true".equals(testSwEnv.getString("TEST_SERVER"))) {
    	serip = new IPAddress(testSwEnv.getString("SERIP"));
    	serp = new Integer(testSwEnv.getString("SERPO"));
    	user = testSwEnv.getString("SERUS");
    	serrsa = readFrom(testSwEnv.getString("SERKEY"));
    	prirsa = readFrom(testSwEnv.getString("PRIKEY"));
    } else {
      // Otherwise the transfer service must run before its address is used; verifyFtsRunning
      // throws if it cannot be started.
      verifyFtsRunning(fts);

      String serverAddress = fts.accessibleServerIP(myIf);
      
      serip = new IPAddress(VINESNEModule.extractServerIp(serverAddress));
      serp = VINESNEModule.extractServerPort(serverAddress);

      // Registering against the local interface supplies the host key, private key and user name.
      // The same interface is unregistered when init fails or a download is cancelled.
      Map<String,Object> keyMap = fts.registerDownload(myIf, "NR", archName);
      serrsa = new String((byte[])keyMap.get("host-key"));
      prirsa = new String((byte[])keyMap.get("private-key"));
      user = (String)keyMap.get("user-name");
    }
    
    BSUtil bsUtil = BSUtil.getInstance();

    MOID swdlMoid = getSWDLMoid();

    // Set before the two builders below, which both choose the argument count from TRANSFER_MODE,
    // so the arguments and signatures match this call's configured mode.
    TRANSFER_MODE = getTransferModeFromEnv(); 
    Object[] prms = getSwdlParams(fileName,serip, serp, user, serrsa, "", prirsa, force);
    String[] sigs = getSwdlSignatures();

    try {
        if(log.isDebugEnabled()) log.debug("FILENAME : '"+fileName+"'");
        bsUtil.getMgtService().invoke(swdlMoid,METHOD_INIT_DL,prms,sigs);
    
        StatusPollingThread pollingThread = StatusPollingThread.getInstance();
        // Polling starts before the blocking wait below, so the entry is polled while the wait
        // runs.
        pollingThread.addPolling(se, module.getDownloadModuleId(), POLLING_TO);
        String errMsg = "Unable to initiate download of "+se.name+" - ICS "+se.getVersion();
		// Blocks for up to 60 s and throws on failure or timeout; the catch turns that into an
		// unregister and a rethrow.
		waitForDownloadInit(60000L, errMsg);    	
    } catch (Exception ex) {
       log.error("initNRDownload failed.",ex);
       fts.unRegisterDownload(myIf);
       throw new AttributesOperationException(ex.getMessage());
    }
    
    Integer totalFileSize = new Integer(0);
    HashMap<MOID,AttributeList>slotResult = new HashMap<MOID,AttributeList>();
    
    // Reading the size and slot results is best effort: errors are logged, and the dataset keeps
    // zero size and an empty map.
    MOID cdlMoid = getCurrentDownloadMoid(swdlMoid);
    if(cdlMoid != null) {
      try {
        Object tfsTest = bsUtil.getMgtService().getAttribute(cdlMoid,ATTR_DL_SIZE);
        if((tfsTest != null)&&(tfsTest instanceof AxxInteger)) {
          totalFileSize = new Integer(((AxxInteger)tfsTest).value());
        }

        Object srTest = bsUtil.getMgtService().getAttribute(cdlMoid,ATTR_SLOTRESULT);
        if((srTest != null)&&(srTest instanceof AttRef)) {
          MOID tableMoid = ((AttRef)srTest).getMoid();
          AxxMBTableMBean proxy = (AxxMBTableMBean) MBeanProxy.createInstance(tableMoid, bsUtil.getMgtService());
          // Rows are fetched in chunks of up to 30.
          AxxIterator iter = proxy.getRowIterator(new String[]{ATTR_SLOT_NO,ATTR_TRAF_INT});
          while(iter.hasNext()) {
            Object[] next_n = iter.next_n(30);
            for (int i=0; i < next_n.length; i++) {
              MoAttributeList next = (MoAttributeList) next_n[i];
              AxxInteger snr = (AxxInteger)next.getValue(ATTR_SLOT_NO);
              // Replaces the numeric slot number with a Slot MOID on the same resource whose id is
              // "161:" plus the number, e.g. slot 5 gives "161:5". Results are keyed by the row's
              // own MOID.
              MOID sMoid = new MOID(CLASS_SLOT,CLASS_SLOT_OID+snr,next.getMOID().getResourceId());
              next.removeAttribute(ATTR_SLOT_NO);
              next.add(ATTR_SLOT_NO, sMoid);
              slotResult.put(next.getMOID(),next.getAttributeList());
            }  
          }
          
        }
      } catch (Exception ex) {
        log.error("Unable to info from 'CurrentDownload'", ex );
      }
    }
    
	dataset.put("SlotResult",slotResult);
    dataset.put("DownloadSize",totalFileSize);
	
    // The status after init sets the entry state and currentStatus; a missing module id is filled
    // in from this module.
    SWDLStatus neStatus = readNeStatus();    
    se.setStatus(neStatus.status);
    currentStatus = se.getStatusInt();
    
    if(se.moduleId == null) {
    	se.moduleId = module.getDownloadModuleId();
    }
    // 60 is stored only when the element supports commit. startDownload and reschedule pass this
    // value, or null, as the commit argument.
    if(neStatus.commit_supported) {
    	dataset.put("NrCommitTime", new Integer(60));
    }
  }


  /**
   * Returns "NONE" when SW.Transfer is absent or has no "mode" key.
   */
  private Object getTransferModeFromEnv() {
	  Object retval = "NONE";
	  Env transfer = neModule.getConfig().getEnv("SW.Transfer");
	  if(transfer != null) {
		  retval = transfer.getString("mode", "NONE");
	  }
	  return retval;
  }

  /**
   * Must agree with getSwdlParams: both read TRANSFER_MODE and give eight entries for "NONE" and
   * nine otherwise, the ninth being the mode string.
   */
  private String[] getSwdlSignatures() {
	  String[] retval = null;
	  if(TRANSFER_MODE.equals("NONE")) {
		  retval = new String[]{"java.lang.String",
			      "no.dravivio.im.common.IPAddress",
			      "java.lang.Integer",
			      "java.lang.String",
			      "java.lang.String",
			      "java.lang.String",
			      "java.lang.String",
			      "java.lang.Integer"};
	  } else {
		  retval = new String[]{"java.lang.String",
			      "no.dravivio.im.common.IPAddress",
			      "java.lang.Integer",
			      "java.lang.String",
			      "java.lang.String",
			      "java.lang.String",
			      "java.lang.String",
			      "java.lang.Integer",
			      "java.lang.String"};
	  }
	  return retval;
  }

  /**
   * Argument order is file, server address, port, user, server key, extra, private key, force,
   * then the mode when one is set; initDownload passes "" as extra.
   */
  private Object[] getSwdlParams(String fileName, IPAddress serip,
		Integer serp, String user, String serrsa, String extra,
		String prirsa, Integer force) {
	Object[] retval = null;
	  if(TRANSFER_MODE.equals("NONE")) {
		  retval = new Object[]{fileName,serip,serp,user,serrsa, extra, prirsa, force};
	  } else {
		  retval = new Object[]{fileName,serip,serp,user,serrsa, extra, prirsa, force, TRANSFER_MODE};
	  }
	return retval;
}

	/**
	 * Tries to start the service if it is stopped, then checks again; a start error is only
	 * logged, so the second check decides. If the service is still stopped, it throws with text
	 * saying whether the embedded server could not bind or an external server could not be
	 * reached. If that query fails, the reason line is left out.
	 */
	private void verifyFtsRunning(FileTransferService fts) {
		if(!fts.isImplementationRunning()) {
    	  try {
        	  fts.startImplementation();
    	  } catch(Exception ex) {
    		  log.error("Uable to start SSH Server.",ex);
    	  }
      }
      if(!fts.isImplementationRunning()) {
    	  String msg = "Unable to start SSH Server.\n";
    	  Boolean internal = null;
    	  try {
    		  internal = fts.getIsEmbeddedImplementation();
    	  } catch(Exception e) {
    		  // ignore
    	  }
    	  if(internal != null) {
    		  if(internal.booleanValue()) {
    			  msg += "The internal server was probably not able to bind to the specified [interface:port].\n";
    		  } else {
    			  msg += "The system was not able to contact the external SSH Server.\n";
    		  }
    	  }
    	  msg += "Please verify the SSH Server settings.";
    	  throw new AttributesOperationException(msg);
      }
	}

  /**
   * Number of slot-result rows that marks init as finished: 2 for equipment whose type starts with
   * "SP110", 3 for all other types.
   */
  protected int getSlotResultFinishedSize(RID rid) {
	  String type = BSUtil.getInstance().getMgtService().getEquipmentType(rid);
	  if(type.startsWith("SP110")) {
		  return 2;
	  } else {
		  return 3;
	  }
  }
  
  /**
   * Polls once a second until one of three things happens: the status is init with the expected
   * number of slot-result rows, the status is failed, or the status is idle after a cancel during
   * init. Other states are logged and polling continues. After maxMs the wait fails as timed out.
   * Failures throw errorMsg plus last_err_event. A failure other than a timeout, with no alarm
   * text yet, first waits 2 s so the notification handler can supply the text.
   */
  private void waitForDownloadInit(long maxMs, String errorMsg) {
    BSUtil bsUtil = BSUtil.getInstance();

    MOID swMoid = getSWDLMoid();
    MOID cdlMoid = getCurrentDownloadMoid(swMoid);

    boolean exit=false;
    boolean timedout = false;
    boolean failed = false;
    long stopTime = System.currentTimeMillis()+maxMs;
    
    // Cleared so that only alarms arriving during this wait end up in the error message.
    last_err_event = ""; 

    while(!exit) {
	    try {
	    	int srSize = 0;
	        Object stateAttr = bsUtil.getMgtService().getAttribute(swMoid,ATTR_STATUS);
	        
	        Object srTest = bsUtil.getMgtService().getAttribute(cdlMoid,ATTR_SLOTRESULT);
	        if((srTest != null)&&(srTest instanceof AttRef)) {
	          MOID tableMoid = ((AttRef)srTest).getMoid();
	          AxxMBTableMBean proxy = (AxxMBTableMBean) MBeanProxy.createInstance(tableMoid, bsUtil.getMgtService());
	          AxxIterator iter = proxy.getRowIterator(new String[]{ATTR_SLOT_NO,ATTR_TRAF_INT,ATTR_PROT_SLOT});
	          while(iter.hasNext()) {
	            Object[] next_n = iter.next_n(30);
	            // srSize ends as the length of the last chunk read, which holds at most 30 rows.
	            srSize = next_n.length;
	          }	        	
	        }
	        if((stateAttr != null)&&(stateAttr instanceof AxxEnum)) {
	        	int stateVal = ((AxxEnum)stateAttr).value(); 
	          if (stateVal==VINESNEModule.DOWNLOAD_OPER_STATUS__INIT_DOWNLOAD) {
	        	  // Finished once all slot results are reported
	        	  if(srSize == getSlotResultFinishedSize(cdlMoid.getResourceId())) {
		              exit=true;	        		  
	        	  }
	          } else if(stateVal!=VINESNEModule.DOWNLOAD_OPER_STATUS__INIT_DOWNLOAD) {
	        	  if(stateVal == VINESNEModule.DOWNLOAD_OPER_STATUS__FAILED) {
	        		  exit = true;
	        		  failed = true;        		  
	        	  } else if((stateVal == VINESNEModule.DOWNLOAD_OPER_STATUS__IDLE)&&canceled_on_init) {
	        		  exit = true;
	        	  } else {
	        		  log.error("waitForDownloadInit: Got unexpected 'Status':"+((AxxEnum)stateAttr).getLabel());
	        	  }
	          }
	        }
	    } catch (Exception ex) {
	      log.error("Unable to read 'Status'", ex );
	    }
	    if(!exit) {	
	         try {Thread.sleep(1000);} catch (InterruptedException ie) { ie.printStackTrace(); }
	         // The deadline is checked only after the sleep, so the wait can run about one second
	         // plus the read time past maxMs.
	         if(stopTime < System.currentTimeMillis()) {
	             exit = true;
	             timedout = true;
	             failed = true;
	         }
	    }
    }
    
    if(failed) {
    	if(timedout) {
    		String details = "\nOperation timed out.\n" + last_err_event;
    		throw new AttributesOperationException(errorMsg+details);
    	} else {
    		if("".equals(last_err_event)) {
    			try {Thread.sleep(2000);} catch(InterruptedException ie) {}
    		}
    		throw new AttributesOperationException(errorMsg+"\n"+last_err_event);
    	}
    }
    
    // Reached only when no exception was thrown.
    canceled_on_init = false;
  }
  
  /**
   * Returns the result of one read of up to 2048 characters, or "" when the file is missing or
   * reading fails.
   */
  private String readFrom(String fileName) {
    String retval = "";
    File idFile = new File(fileName);
    String absolutePath = idFile.getAbsolutePath(); 
    if(idFile.exists()) {
      FileReader reader = null;
      try {
        char[] buf = new char[2048];
        reader = new FileReader(idFile);
        int len = reader.read(buf);
        retval = new String(buf,0,len);            
      } catch(Exception ex) {
        log.error(fileName+" read error", ex);
      } finally {
        if(reader != null) {
          try {reader.close();} catch(IOException e) {
        	  log.error(fileName+" read error", e);
          }
        }
      }
    } else {
    	log.warn(fileName+" does not exist ("+absolutePath+")");
    }
    return retval;
  }


  /**
   * Missing dates default to epoch 0. An activation time earlier than the download time is moved
   * up to it: download at 10:00 with activation at 09:00 sends 10:00 for both. The commit value is
   * whatever initDownload put in the dataset, or null. The status callback is stored only after
   * the call succeeds.
   */
  public void startDownload(DownloadDataSet dataset, IDownloadStatus status) {
    Date downloadTime = (Date) dataset.get("DownloadTime");
    Date activationTime = (Date) dataset.get("ActivationTime");
    if(downloadTime == null) {
      downloadTime = new Date(0);
    }
    if(activationTime == null) {
        activationTime = new Date(0);
    }
    if(downloadTime.getTime() > activationTime.getTime()) {
    	activationTime = downloadTime;
    }
   
	Integer commitValue = (Integer) dataset.get("NrCommitTime");
    
    BSUtil bsUtil = BSUtil.getInstance();

    MOID swdlMoid = getSWDLMoid();

    Object[] prms = {downloadTime,activationTime,commitValue};
    String[] sigs = {CLASS_DATE,CLASS_DATE,CLASS_INTEGER};

    try {
        bsUtil.getMgtService().invoke(swdlMoid,METHOD_DOWNLOAD,prms,sigs);
    } catch (Exception ex) {
       log.error("downloadNR failed.",ex);
       throw new AttributesOperationException(ex.getMessage());
    }
    downloadStatus=status;
  }

  /**
   * Shows a cancelling state (18, progress -2) at once, stopping any polling of the entry, and
   * unregisters the transfer. The cancel method is invoked only when the status read on entry is
   * 17, 10, 3, 4 or 12: the initiating, awaiting, downloading, moving and awaiting-activation
   * states in getInfoTxt. In other states the entry is only refreshed from the element. A failure
   * refreshes and feeds back the entry before rethrowing.
   */
  public void cancelDownload(DownloadDataSet dataSet) {
	  
	// Read before anything changes, so the decision below uses the state at the time of the
	// request.
	SWDLStatus neStatus = readNeStatus();

    StatusPollingThread pollingThread = StatusPollingThread.getInstance();
    SoftwareEntry statusEntry = pollingThread.getPollingEntry(module.getDownloadModuleId());
    if(statusEntry != null) {
        pollingThread.stopPolling(statusEntry);
    } else {
    	statusEntry = new SoftwareEntry();
    	statusEntry.setType(11);
    	statusEntry.setModuleId(module.getDownloadModuleId());
    }
    statusEntry.setProgress(-2);
    statusEntry.setStatus(18);
    statusEntry.setAdditionalStatusInfo("Cancelling current download operation....");
    pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);

	String myIf = NetworkUtil.getLocalAddress(ne.getResourceId().getId(), 80);
    neModule.getFileTransferService().unRegisterDownload(myIf);
    
    int _status = neStatus.status;
    if((_status == 17)||(_status == 10)||(_status == 3)||(_status == 4)||(_status == 12)) {
        // Lets a running waitForDownloadInit end normally when the element returns to idle.
        if(_status == 17)
        	canceled_on_init = true;
    	BSUtil bsUtil = BSUtil.getInstance();

        MOID swdlMoid = getSWDLMoid();

        Object[] prms = new Object[]{};
        String[] sigs = new String[]{};
        try {
            bsUtil.getMgtService().invoke(swdlMoid,METHOD_CANCEL_DL,prms,sigs);
        } catch (Exception ex) {
           log.error("cancelDownload failed.",ex);
           this.getProgress(statusEntry);
           pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);
           throw new AttributesOperationException(ex.getMessage());
        }
    }
    
    this.getProgress(statusEntry);
    pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);
 
  }
  
  
  /**
   * Sends new download and activation times to the element; a date missing from the dataset is
   * taken from the element's current schedule. After success, an entry that was already being
   * polled gets a next poll time of 0, while a freshly created entry keeps its delay. Success and
   * failure both refresh the entry and feed it back.
   */
  private void reschedule(DownloadDataSet dataset)
  {
	  
     boolean resetPollDelay = true;
	  
     StatusPollingThread pollingThread = StatusPollingThread.getInstance();
     SoftwareEntry statusEntry = pollingThread.getPollingEntry(module.getDownloadModuleId());
     if(statusEntry == null) {
        statusEntry = new SoftwareEntry();
        statusEntry.setType(11);
        statusEntry.setModuleId(module.getDownloadModuleId());
        resetPollDelay = false;
     }

     
 	Date downloadTime = (Date) dataset.get("DownloadTime");
    Date activationTime = (Date) dataset.get("ActivationTime");
    if((downloadTime == null)||(activationTime == null)) {
    	SWDLStatus nestat = readNeStatus();
    	if(downloadTime == null) {
    		downloadTime = nestat.dlTime;
    	}
    	if(activationTime == null) {
    		activationTime = nestat.actTime;
    	}
    }

	Integer commitValue = (Integer) dataset.get("NrCommitTime");
    
    BSUtil bsUtil = BSUtil.getInstance();

    MOID swdlMoid = getSWDLMoid();

    Object[] prms = {downloadTime,activationTime,commitValue};
    String[] sigs = {CLASS_DATE,CLASS_DATE,CLASS_INTEGER};
     try {
         bsUtil.getMgtService().invoke(swdlMoid,METHOD_RESCHEDULE,prms,sigs);
         
         if(resetPollDelay) {
        	 pollingThread.setNextPollingTime(statusEntry, 0);
         }
         
         this.getProgress(statusEntry);
         pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);
          
     } catch (Exception ex) {
        log.error("reschedule failed.",ex);
        this.getProgress(statusEntry);
        pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);           
        throw new AttributesOperationException(ex.getMessage());
     }
     
  }
  
  
  /**
   * Marks rollback as the current operation, so a later completed status reads "Rollback completed
   * successfully.", and shows status 14. A new entry is created with progress -2 and added to
   * polling only after the call succeeds. An entry that is already polled keeps being polled.
   */
  private void rollback(DownloadDataSet dataset)
  {
	  CURRENT_SW_OPER = 14;

	  last_err_event = "";
	  
	  boolean startPolling = false;
	  
	  StatusPollingThread pollingThread = StatusPollingThread.getInstance();
	  SoftwareEntry statusEntry = pollingThread.getPollingEntry(module.getDownloadModuleId());
      if(statusEntry == null) {
      	statusEntry = new SoftwareEntry();
      	statusEntry.setType(11);
      	statusEntry.setModuleId(module.getDownloadModuleId());
        statusEntry.setProgress(-2);
        startPolling = true;
      }

      statusEntry.setStatus(14);
      statusEntry.setAdditionalStatusInfo("Rolling back to previous NR....");
      pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);
      
      BSUtil bsUtil = BSUtil.getInstance();

      MOID swdlMoid = getSWDLMoid();

      Object[] prms = new Object[]{};
      String[] sigs = new String[]{};

      try {

          bsUtil.getMgtService().invoke(swdlMoid,METHOD_ROLLBACK,prms,sigs);
          
          if(startPolling) {
              pollingThread.addPolling(statusEntry, module.getDownloadModuleId(), POLLING_TO);            	  
          }
          
       } catch (Exception ex) {
          log.error("rollback failed.",ex);
          this.getProgress(statusEntry);
          pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);           
          throw new AttributesOperationException(ex.getMessage());
       }
  }
  
  /**
   * Works like rollback but with operation 19 and the redundancy method. Polling is added after
   * every successful call, even for an existing entry.
   */
  private void alignNr(DownloadDataSet dataset)
  {
	  CURRENT_SW_OPER = 19;

	  last_err_event = "";
	  
	  StatusPollingThread pollingThread = StatusPollingThread.getInstance();
	  SoftwareEntry statusEntry = pollingThread.getPollingEntry(module.getDownloadModuleId());
      if(statusEntry == null) {
      	statusEntry = new SoftwareEntry();
      	statusEntry.setType(11);
      	statusEntry.setModuleId(module.getDownloadModuleId());
        statusEntry.setProgress(-2);
      }

      statusEntry.setStatus(13);
      statusEntry.setAdditionalStatusInfo("Aligning NR on standby SC card...");
      pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);
      
      BSUtil bsUtil = BSUtil.getInstance();

      MOID swdlMoid = getSWDLMoid();

      Object[] prms = new Object[]{};
      String[] sigs = new String[]{};

      try {
          bsUtil.getMgtService().invoke(swdlMoid,METHOD_MK_REDUN,prms,sigs);
          pollingThread.addPolling(statusEntry, module.getDownloadModuleId(), POLLING_TO);            	  
	  } catch (Exception ex) {
          log.error("alignNr failed.",ex);
          this.getProgress(statusEntry);
          pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);           
          throw new AttributesOperationException(ex.getMessage());
       }

  }
  
  /**
   * Shows status 20, with progress 95 on a newly created entry, then calls the commit method and
   * starts polling. On failure it logs and rethrows without sending feedback.
   */
  private void commitNr(DownloadDataSet dataset)
  {

	  StatusPollingThread pollingThread = StatusPollingThread.getInstance();
	  SoftwareEntry statusEntry = pollingThread.getPollingEntry(module.getDownloadModuleId());
      if(statusEntry == null) {
      	statusEntry = new SoftwareEntry();
      	statusEntry.setType(11);
      	statusEntry.setModuleId(module.getDownloadModuleId());
        statusEntry.setProgress(95);
      }

      statusEntry.setStatus(20);
      statusEntry.setAdditionalStatusInfo("Commiting downloaded NR.");
      pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);
      
      BSUtil bsUtil = BSUtil.getInstance();

      MOID swdlMoid = getSWDLMoid();

      Object[] prms = new Object[]{};
      String[] sigs = new String[]{};

      try {
          bsUtil.getMgtService().invoke(swdlMoid,METHOD_COMMIT_NR,prms,sigs);
          pollingThread.addPolling(statusEntry, module.getDownloadModuleId(), POLLING_TO);            	  
	 } catch (Exception ex) {
          log.error("commitNr failed.",ex);
          throw new AttributesOperationException(ex.getMessage());
       }

  }

  
  public void startDownload(SoftwareEntry entry, Date resetTime,
                            boolean switchBank, IDownloadStatus status) {
  }


  /**
   * Scales the element's progress by 0.7 and adds an offset by state. For element progress 50 this
   * gives 35; plus 2 while downloading gives 37, plus 10 while activating gives 45, plus 25 while
   * awaiting commit gives 60. Ready, error and completed states give -1; rollback and alignment
   * give -2. It also writes status, text, features and NR name into the entry, and sets the
   * entry's next poll time when a scheduled state has a target time.
   */
  public int getProgress(SoftwareEntry se) {
	SWDLStatus neStatus = readNeStatus();    
	int dlprgr = neStatus.progress;
    int prgr = (int)(dlprgr*0.7);
    switch(neStatus.status) {
    case 0:
    	prgr = -1;
    	break;
    case 2:
    case 7:
    	prgr = -1;		// Not applicable
    	break;
    case 10:
    case 3:
    case 17:
    	prgr += 2;
    	break;
    case 12:
    	prgr += 2;
    	break;
    case 13:
    	prgr += 10;
    	break;
    case 14:
    case 19:
    	prgr = -2;
    	break;
    case 20:
    	prgr += 25;    // up to 95% can be set for commit
    	break;
	}
    if(log.isDebugEnabled()) log.debug("returning progress ("+prgr+"%)");
    
    currentStatus = neStatus.status;
    se.setStatus(neStatus.status);
    se.setProgress(prgr);
    // The unreachable marker can only appear with a cached reading, since readNeStatus sets
    // connected to false only on the cached copy.
    String connected = "";
    if(!neStatus.connected) {
    	connected = " (NE is unreachable currently)";
    }
    se.setAdditionalStatusInfo(neStatus.getInfoTxt()+connected);
    se.setFeatures(neStatus.getFeatures());

    // "---" means no version; any other value is shown as "Network Release <version>".
    String nrName = neStatus.currentDownloadNrInfo();
    if(!"---".equals(nrName)) {
    	nrName = "Network Release "+nrName;
    }
    se.name=nrName;
    long next_poll = 0;
    Date next_state_date=null;
    // Awaiting download uses the download time, awaiting activation the activation time, and
    // awaiting commit the commit time; other states leave the next poll time untouched.
    switch(neStatus.status) {
	case 10:
    	next_state_date = neStatus.dlTime; 
    	break;
	case 12:
    	next_state_date = neStatus.actTime; 
    	break;
	case 20:
		next_state_date = new Date(neStatus.commit_time); 
		break;
    }
	// Times are compared against the element's own clock. With five minutes left, 300000 > 180000,
	// so the next poll is now+60000. With three minutes or less, 0 is passed.
	if(next_state_date != null) {
		Date currNeTime = neModule.getNeTime();
		long timeToStateChange = next_state_date.getTime() - currNeTime.getTime(); 
		// More than 3 minutes left: poll again in one minute
		if(timeToStateChange>180000L) {
			next_poll = System.currentTimeMillis()+60000L;			
		}
		StatusPollingThread pollingThread = StatusPollingThread.getInstance();
		pollingThread.setNextPollingTime(se, next_poll);
	}
    
    return prgr;
  }

  
  public void startUpload(SoftwareEntry entry, IDownloadStatus status) { }

  public void startUpload(DownloadDataSet ds, IDownloadStatus status) { }

  public void setConfig(Env config) { }

  public Env getConfig(Env config) {
    
    return null;
  }

  /**
   * Calls nodeRestart only when exactly one Device MBean exists for the element. Failures are
   * logged, and true is returned in every case.
   */
  public boolean restart(Date resetTime) {
	  BSUtil mgtUtil = BSUtil.getInstance();

	  MOID deviceMoid = new MOID(CLASS_DEVICE,null,ne.getResourceId());
      MOIDList dlist = mgtUtil.getMgtService().queryMBeans(deviceMoid);
      if(dlist.size()==1) {
    	  try {
    		  mgtUtil.getMgtService().invoke((MOID) dlist.get(0),"nodeRestart",new Object[0],new String[0]); 
    	  } catch(OperationException e) {
        	  log.error("restart failed",e);    
    	  } catch(MBeanException e) {
        	  log.error("restart failed",e);    
    	  }
      }  

	  return true;
  }

  @Override
  public boolean invoke(DownloadDataSet dataset) {
    Integer opId = (Integer)dataset.get("Command");
    if(opId == null) return false;
    switch(opId.intValue()) {
        case 256:
        case 512:
        case 768:
            
        case 65536:
        case 65792:
        case 66048:

        case 66304:
            
            reschedule(dataset);
            return true;
        case 1024:
    		cancelDownload(dataset);
        	return true;
        case 4096:
        	rollback(dataset);
            return true;
        case 8192:
        	alignNr(dataset);
        	return true;
        case 32768:
        	commitNr(dataset);
            return true;
    	default:
    		log.warn("invoke : Unhandled command id "+opId);
    }
    return false;
  }
  
  /**
   * One batch reads the Software status attributes, the CurrentDownload version and the NEInfo IM
   * version. Results are read by position 0, 1 and 2, in the order the gets are added. The reading
   * starts from status 0 and progress -2. A communication failure marks the element unreachable.
   * If the Software or CurrentDownload results are then missing and a previous reading exists,
   * that reading is returned instead.
   */
  private SWDLStatus readNeStatus(){
	  
	  ServiceLocator locator = ServiceLocator.getInstance();
	  ManagementServer mgtServer = (ManagementServer)locator.lookup("ManagementServer",true);
	  
	  SWDLStatus retval = new SWDLStatus();
	  retval.status = 0;
	  retval.progress = -2;
	  
	  MOID swMoid = getSWDLMoid();
	  MOID cdlMoid = getCurrentDownloadMoid(swMoid);
	  MOID infMoid = getNeInfoMoid();

	  
	  Boolean isConnected = true;  
      try {
      
    	Batch neStatus = new Batch();
    	neStatus.getAttributes(swMoid,new String[]{ATTR_PROGRESS,ATTR_STATUS,ATTR_DL_TIME, ATTR_ACT_TIME,ATTR_ST_TIME,ATTR_RUNNING_NR});
    	neStatus.getAttributes(cdlMoid,new String[]{ATTR_CDL_NRVERSION});
    	neStatus.getAttributes(infMoid,new String[]{ATTR_IM_VERSION});
    	AttributeList statAtts = null;
    	AttributeList cdlAtts = null;
    	AttributeList nifAtts = null;
    	
    	try {
    		mgtServer.executeBatch(neStatus);
    		statAtts = (AttributeList) ((BatchGet) neStatus.getBatchList().get(0)).getResult();
    		cdlAtts = (AttributeList) ((BatchGet) neStatus.getBatchList().get(1)).getResult();
    		nifAtts = (AttributeList) ((BatchGet) neStatus.getBatchList().get(2)).getResult();
    	} catch(EquipmentCommunicationException ex) {
    		isConnected = false;
    	} catch(Exception ex) {
    		log.error("readNeStatus:Unexpected error",ex);
    	}
    	
    	// The cached object itself is returned and changed, so connected stays false on it until a
    	// new reading replaces it.
    	if(((statAtts==null)||(cdlAtts==null))&&(last_reported_nestatus != null)) {
    		if(!isConnected) {
    			last_reported_nestatus.connected = false; 			
    		}
    		return last_reported_nestatus;
    	}

        Object im_version = extractAttributeValue(nifAtts,ATTR_IM_VERSION);
        if((im_version != null)&&(im_version instanceof String)) {
            String im_ver_str = (String)im_version;
            // Any IM version not starting with "1.0" means commit is supported: "2.1" does,
            // "1.0.3" does not.
            if(!im_ver_str.startsWith("1.0")) {        	
        	  retval.commit_supported = true;
            }
            retval.imVersion = im_ver_str;
        }

        Object prgr = extractAttributeValue(statAtts,ATTR_PROGRESS);
        if((prgr != null)&&(prgr instanceof Integer)) {
        	retval.progress = ((Integer)prgr).intValue();
        }
    	  
        Object stat = extractAttributeValue(statAtts,ATTR_STATUS);
        if((stat != null)&&(stat instanceof AxxEnum)) {
        	int tmn_stat = VINESNEModule.swdlStatusToSoftwareEntryStatus(((AxxEnum)stat).value());
        	// A completed state (7) becomes awaiting commit (20) when readCommitTime returns
        	// non-zero. If the IM version changed since the last reading, this read is delayed by
        	// 5 s.
        	if(tmn_stat == 7) {
          		// imVersion can be null on either status (NEInfo attribute missing).
          		if((last_reported_nestatus != null)&&(!Objects.equals(last_reported_nestatus.imVersion, retval.imVersion))) {
        			// IM version changed
        			try { Thread.sleep(5000L); } catch(Exception ex) {}
        		}
        		
        		Long ct = (Long)mgtServer.invoke(getSWDLMoid(), "readCommitTime", new Object[]{}, new String[]{});
        		if(ct.longValue() != 0) {
        			retval.commit_time = ct;
        			tmn_stat = 20;
        		}
        	}
        	retval.status = tmn_stat;
        }
        
        Object dlTime = extractAttributeValue(statAtts,ATTR_DL_TIME);
        if((dlTime != null)&&(dlTime instanceof Date)) {
        	retval.dlTime = (Date)dlTime;
        	// Times at or below 1000 ms count as unset and become epoch 0, which downloadTime and
        	// activationTime print as an empty string.
        	if(retval.dlTime.getTime()<=1000) {
        		retval.dlTime = new Date(0); 
        	}
        }

        Object actTime = extractAttributeValue(statAtts,ATTR_ACT_TIME);
        if((actTime != null)&&(actTime instanceof Date)) {
        	retval.actTime = (Date)actTime;
        	if(retval.actTime.getTime()<=1000) {
        		retval.actTime = new Date(0); 
        	}
        }

        Object stTime = extractAttributeValue(statAtts,ATTR_ST_TIME);
        if((stTime != null)&&(stTime instanceof Date)) {
        	retval.stTime = (Date)stTime;
        }

        // Ready and completed states show the running NR; all other states show the version in
        // CurrentDownload.
        Object version = null;
        if((retval.status == 0)||(retval.status == 7)) {
			 version	= extractAttributeValue(statAtts,ATTR_RUNNING_NR);
		} else {
		    version = extractAttributeValue(cdlAtts,ATTR_CDL_NRVERSION);
		}
		if((version != null)&&(version instanceof String)) {
        	retval.nrVersion = VINESNEModule.resolveSWVersion((String)version);
		}
        
        // Cached only here, after every field has been filled without an exception.
        last_reported_nestatus = retval;
      } catch (Exception ex) {
	        log.error("Unable to read 'Progress' and 'Status'", ex );
      }
	  return retval;
  }
  
  /**
   * Returns null when the attribute is absent from the list.
   */
  private Object extractAttributeValue(AttributeList list, String attName) {
	  Attribute att = list.getAttribute(attName);
	  if(att != null) return att.getValue();
	  return null;
  }
  
  /**
   * Reads the running, standby and rollback NR ids plus the first system controller state and
   * merges them into one list; either read may fail on its own and is logged. Returns entries in
   * running, standby, rollback order, skipping any that resolve to null.
   */
  private ArrayList<SoftwareEntry> getNeSoftwareEntries() {
	  
	  ServiceLocator locator = ServiceLocator.getInstance();
	  ManagementServer mgtServer = (ManagementServer)locator.lookup("ManagementServer",true);
	  
	  MOID swMoid = getSWDLMoid();

      AttributeList swAttList = null;
      if(swMoid!=null) {
        try {
          String[] swAtts = new String[]{ATTR_RUNNING_NR,ATTR_STANDBY_NR,ATTR_ROLLBCK_NR};
          swAttList = mgtServer.getAttributes(swMoid,swAtts);
        } catch (Exception ex) {
          log.error("Unable to read 'RunningNR' & 'StandbyNR", ex );
        }
      }

      MOID redMoid = getRedundancyMoid();

      AttributeList redAttList = null;
      if(redMoid!=null) {
        try {
          String[] redAtts = new String[]{ATTR_RED_SC1};
          redAttList = mgtServer.getAttributes(redMoid,redAtts);
          if(swAttList==null) swAttList = new AttributeList(); 
          swAttList.addAll(redAttList);
        } catch (Exception ex) {
          log.error("Unable to read redundancy attributes", ex );
        }
      }
      
      SoftwareEntry nrEntry=resolveNeEntry(swAttList,ATTR_RUNNING_NR);
      SoftwareEntry sbEntry=resolveNeEntry(swAttList,ATTR_STANDBY_NR);
      SoftwareEntry rbEntry=resolveNeEntry(swAttList,ATTR_ROLLBCK_NR);
      
      ArrayList<SoftwareEntry> holder = new ArrayList<SoftwareEntry>();
      if(nrEntry!=null) holder.add(nrEntry);
      if(sbEntry!=null) holder.add(sbEntry);
      if(rbEntry!=null) holder.add(rbEntry);
      return holder;
  }
  
  
  /**
   * Builds one entry for the named NR attribute and, as a side effect, sets standbySwStatus and
   * rollbackSwStatus, which getFeatures reads. SC1 counts as active when its state is missing.
   * Running NR: status 1, and type 19 when SC1 is not active. Standby NR: type 19 when SC1 is
   * active, status 15 when its version equals the running one and 16 otherwise. Rollback NR: type
   * 17, status 0 when equal to running and 14 otherwise. An empty id sets the matching field to 0
   * and returns null.
   */
  private SoftwareEntry resolveNeEntry(AttributeList neAtts, String attName)
  {
	  SoftwareEntry se=null;
	  if(neAtts!=null) {
		  boolean sc1Active = true;
		  Attribute sc1State = neAtts.getAttribute(ATTR_RED_SC1);
		  if((sc1State!=null)&&(sc1State.getValue() instanceof AxxEnum)) {
			  AxxEnum sc1StateVal = (AxxEnum)sc1State.getValue(); 
			  sc1Active = sc1StateVal.value()==VINESDeviceDestination.SC_ACTIVE_STATE;
		  }
		  Attribute att=neAtts.getAttribute(attName);
		  if(att!=null)
		  {
			  String softwareId = (String)att.getValue();
			  if((softwareId!=null)&&(softwareId.length()>0))
			  {
				  String softwareName = VINESNEModule.resolveSWName(softwareId);
				  String softwareVersion = VINESNEModule.resolveSWVersion(softwareId);
				  se = new SoftwareEntry();
				  se.setType(18);
				  se.setName(softwareName);
				  se.setVersion(softwareVersion);
				  se.setLocation("On equipment");
				  
				  if(attName.equals(ATTR_RUNNING_NR))
				  {
					  se.setStatus(1);
					  if(!sc1Active) se.setType(19);
				  }
				  else
				  {
					  boolean isStdby = attName.equals(ATTR_STANDBY_NR);
					  Attribute running = neAtts.getAttribute(ATTR_RUNNING_NR);
					  if(running!=null) {
							String runningId = (String)running.getValue();
							String runningVer = VINESNEModule.resolveSWVersion(runningId);
							if(softwareVersion.equals(runningVer)) {
								if(isStdby) {
									if(sc1Active) se.setType(19);
									se.setStatus(15);
									this.standbySwStatus = 15;									
								} else {
									se.setType(17);
									se.setStatus(0);
									this.rollbackSwStatus = 0;								
								}
							} else {
								if(isStdby) {
									if(sc1Active) se.setType(19);
									se.setStatus(16);
									this.standbySwStatus = 16;
								} else {
									se.setType(17);
									se.setStatus(14);
									this.rollbackSwStatus = 14;
								}
							}
					  } else {
						  if(isStdby) {
							  if(sc1Active) se.setType(19);
							  se.setStatus(16);
							  this.standbySwStatus = 16;
						  } else {
							  se.setType(17);
							  se.setStatus(14);
							  this.rollbackSwStatus = 14;							  
						  }
						  
					 }
				 }
				  
			  }
			  else {
				 if(attName.equals(VINESDeviceDestination.ATTR_ROLLBCK_NR)) this.rollbackSwStatus = 0;  
				 else if(attName.equals(VINESDeviceDestination.ATTR_STANDBY_NR)) this.standbySwStatus = 0;
			 }
		  }
	  }
	  return se;
  }
  
  /**
   * Finds the Software MBean for the element. A direct query by class is used when it returns
   * exactly one match; otherwise the Software reference of the single Device MBean is followed.
   * Returns null when neither gives exactly one result, or on errors.
   */
  private MOID getSWDLMoid()
  {
	  MOID retval = null;
	  BSUtil mgtUtil = BSUtil.getInstance();  
      try {
          MOID swMoidGhost = new MOID(CLASS_SOFTWARE,null,ne.getResourceId());
	      MOIDList list = mgtUtil.getMgtService().queryMBeans(swMoidGhost);
	      if(list.size()==1) {
	    	  retval = (MOID) list.get(0);
	      } else {
	    	  MOID deviceMoid = new MOID(CLASS_DEVICE,null,ne.getResourceId());
	    	  MOIDList dlist = mgtUtil.getMgtService().queryMBeans(deviceMoid);
	    	  if(dlist.size()==1) {
	    		  deviceMoid = (MOID) dlist.get(0);
	    		  AttRef sw = (AttRef) mgtUtil.getAttribute(deviceMoid,ATTR_SOFTWARE);
	    		  if(sw == null) return null;              	  
	    		  retval = sw.getMoid();
	    	  }
	      }
      } catch (Exception ex) {
          log.error("Unable to get the SWDL MOID", ex );
      }
	  return retval;
  }
  
  /**
   * Same lookup as getSWDLMoid, but for the Redundancy MBean via the Device's Redundancy
   * reference.
   */
  private MOID getRedundancyMoid()
  {
	  MOID retval = null;
	  BSUtil mgtUtil = BSUtil.getInstance();  
      try {
          MOID redMoidGhost = new MOID(CLASS_REDUNDANCY,null,ne.getResourceId());
	      MOIDList list = mgtUtil.getMgtService().queryMBeans(redMoidGhost);
	      if(list.size()==1) {
	    	  retval = (MOID) list.get(0);
	      } else {
	    	  MOID deviceMoid = new MOID(CLASS_DEVICE,null,ne.getResourceId());
	    	  MOIDList dlist = mgtUtil.getMgtService().queryMBeans(deviceMoid);
	    	  if(dlist.size()==1) {
	    		  deviceMoid = (MOID) dlist.get(0);
	    		  AttRef red = (AttRef) mgtUtil.getAttribute(deviceMoid,ATTR_REDUNDANCY);
	    		  if(red == null) return null;              	  
	    		  retval = red.getMoid();
	    	  }
	      }
      } catch (Exception ex) {
          log.error("Unable to get the Redundancy MOID", ex );
      }
	  return retval;
  }

  /**
   * Same lookup, but for NEInfo via the Device's NEInfo reference.
   */
  private MOID getNeInfoMoid()
  {
	  MOID retval = null;
	  BSUtil mgtUtil = BSUtil.getInstance();  
      try {
          MOID neInfoMoidGhost = new MOID(CLASS_NE_INFO,null,ne.getResourceId());
	      MOIDList list = mgtUtil.getMgtService().queryMBeans(neInfoMoidGhost);
	      if(list.size()==1) {
	    	  retval = (MOID) list.get(0);
	      } else {
	    	  MOID deviceMoid = new MOID(CLASS_DEVICE,null,ne.getResourceId());
	    	  MOIDList dlist = mgtUtil.getMgtService().queryMBeans(deviceMoid);
	    	  if(dlist.size()==1) {
	    		  deviceMoid = (MOID) dlist.get(0);
	    		  AttRef info = (AttRef) mgtUtil.getAttribute(deviceMoid,ATTR_NE_INFO);
	    		  if(info == null) return null;              	  
	    		  retval = info.getMoid();
	    	  }
	      }
      } catch (Exception ex) {
          log.error("Unable to get the Redundancy MOID", ex );
      }
	  return retval;
  }

  /**
   * Follows the Software MBean's CurrentDownload reference. Returns null when the reference is
   * absent or reading fails, in which case initDownload skips the slot results.
   */
  private MOID getCurrentDownloadMoid(MOID swdlMoid) {
      try {
          BSUtil mgtUtil = BSUtil.getInstance();
          AttRef cdl = (AttRef) mgtUtil.getAttribute(swdlMoid,ATTR_CURRENT_DL);
          if(cdl == null) return null;
          return cdl.getMoid();
      } catch (Exception ex) {
          log.error("Unable to get the CurrentDownload MOID", ex );
      }
      return null;
  }
  
  /**
   * Only alarms from this destination's NE are kept; event notifications that pass the filter are
   * ignored.
   */
  public void handleNotification(Notification notification, Object handback) {
	  // Overwrites rather than appends, so only the latest matching alarm text is kept.
	  if((notification instanceof AlarmNotification)&&(notification.getSource() instanceof MOID)
			  &&((MOID)notification.getSource()).getResourceId().equals(ne.getResourceId())) {
		  last_err_event = notification.getAdditionalText();
	  }
  }

  /**
   * Handles the list in order, so the last matching alarm's text is the one kept.
   */
  public void handleNotifications(List<Notification> notifications,
          Object handback) {
      Iterator<Notification> iter = notifications.iterator();
      while(iter.hasNext()) {
          this.handleNotification(iter.next(), handback);
      }
  }
  
  /**
   * Snapshot of the element's software state. It is non-static, so its texts read the outer
   * last_err_event, CURRENT_SW_OPER and standby/rollback fields, and getInfoTxt can clear
   * canceled_on_init.
   */
  public class SWDLStatus {
	  
	  int status = 0;
	  Date stTime = new Date(0);
	  int progress = 0;
	  Date dlTime = new Date(0);
	  Date actTime = new Date(0);
	  String nrVersion = null;
	  boolean connected = true;
	  long commit_time = 0;
	  boolean commit_supported = false;
	  String imVersion = null;
		
		
	  /**
	   * Maps status to display text; states not listed log a warning, clear canceled_on_init and
	   * return "". The completed state (7) names the current operation, adds the status time and,
	   * when a commit time is set, the commit text. The error state (2) prepends the last alarm
	   * text in HTML when one exists.
	   */
	  public String getInfoTxt() {
		  switch(status) {
		  case 0:
			  return "Ready for download";
		  case 2:
			  if("".equals(last_err_event)) {
				  return "Check Current Alarms, Alarm Trace and Event Trace in the Notification List for additional information!";
			  } else {
				  return "<html>"+last_err_event+"<br/>Check Current Alarms, Alarm Trace and Event Trace in the Notification List for additional information!</html>";
			  }
		  case 7:
			  String rc = "";
			  switch(CURRENT_SW_OPER) {
			  case 3:
				  rc = "Software download completed successfully.";
				  break;
			  case 14:
				  rc = "Rollback completed successfully.";
				  break;
			  case 19:
				  rc = "NR alignment completed successfully.";
				  break;
			  }
			  rc +="\n ("+dateFormat.get().format(stTime)+")"; 
			  if(commit_time != 0) {
				  rc += ". "+commitTime();
			  }
			  return rc;
		  case 3:
			  return "Downloading software";
		  case 4:
			  return "Moving software to cards";
		  case 10:
			  return "Awaiting software download. "+downloadTime();
		  case 12:			  
			  return "Awaiting software activation. "+activationTime();
		  case 13:
			  return "Activating new software";
		  case 14:  
			  return "Rolling back to previous NR....";
		  case 19:	
			  return "Aligning NR on standby SC card";
		  case 20:	
			  return "Awaiting NR commit. "+commitTime();
		  case 18:
			  return "Cancelling current download operation....";
		  case 17:
			  return "Initiating download....";
		  }
		  log.warn("SWDLStatus.getInfoTxt() : State handled "+status+".");
		  if(status != 17) {
			  canceled_on_init = false;
		  }
		  return "";
	  }
	
	  private String downloadTime() {
		  if(dlTime.getTime() != 0) {
			  return "Scheduled to "+dateFormat.get().format(dlTime)+" (NE Time)";
		  }
		  return "";
	  }
	  
	  private String activationTime() {
		  if(actTime.getTime() != 0) {
			  return "Scheduled to "+dateFormat.get().format(actTime)+" (NE Time)";
		  }		  
		  return "";
	  }
	
	  /**
	   * -1 means a manual commit is needed and a positive value is an auto-commit time in ms; 0
	   * and other negative values report the NR as committed.
	   */
	  private String commitTime() {
		  if(commit_time == -1) {
			  return "Manual commit required.";
		  }
		  if(commit_time > 0) {
			  Date d = new Date(commit_time);
			  return "Auto commit scheduled to "+dateFormat.get().format(d)+" (NE Time)";
		  }
		  return "NR commited!";
	  }
	  
	  String currentDownloadNrInfo() {
		  if((nrVersion != null)&&(nrVersion.length()>0)) {
			  return nrVersion;
		  } 
		  return "---";
	  }
	  
	  /**
	   * Sums feature numbers by state. Idle states (0, 2, 7) add 8192 when standbySwStatus is 16,
	   * 4096 when rollbackSwStatus is 14 and 32768 when a commit time is set, then add 1. For
	   * example, standby 16 and rollback 14 with no commit gives 12289. Downloading, moving and
	   * awaiting activation give 1536, and awaiting download gives 1792, each plus 65536 when
	   * commit is supported. Initiating gives 1024, awaiting commit gives 32768, and activation,
	   * rollback and alignment give 0.
	   */
	  public int getFeatures() {
		  int f = 0;
		  switch(status) {
		  case 0:
		  case 2:
		  case 7:
			  if(standbySwStatus == 16) {
				  f += 8192;
			  }
			  if(rollbackSwStatus == 14) {
				  f += 4096;
			  }
			  if(commit_time != 0) {
				  f += 32768;
			  }			  
			  f++;
			  break;
		  case 3:
		  case 4:
		  case 12:
			  f = 1536;
			  if(commit_supported) {
				  f += 65536;
			  }
			  break;
		  case 10:
			  f = 1792;
			  if(commit_supported) {
				  f += 65536;
			  }
			  break;
		  case 17:
			  f = 1024;
			  break;
		  case 13:
		  case 14:
		  case 19:
			  break;
		  case 20:
			  f = 32768;
			  break;
		  default:
			  log.warn("SWDLStatus.getFeatures() : State not handled "+status+".");  
		  }
		  return f;
	  }
	  
  }

  
  
}
