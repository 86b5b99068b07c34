/*
 * Drives network-release (NR) software download, cancellation, rescheduling and rollback for the
 * AU of one NE, by invoking operations on management-server MOs and reading their attributes. The
 * download runs in order: initDownload prepares SSH file-transfer credentials, copies the archive
 * into the transfer user's home directory, invokes initNRDownload and waits for the AuSoftware
 * Status to change. startDownload then sets the download and activation times. readAuSwStatus
 * batches attribute reads into an AUSWDLStatus snapshot, which getProgress turns into a
 * percentage, a status text and a feature mask on a SoftwareEntry, pushed to the shared
 * AuStatusPollingThread. Alarm notifications from the same NE fill last_err_event, which is used
 * in error messages and status text. CURRENT_SW_OPER, canceled_on_init, rollbackSwStatus and the
 * last snapshot are state shared between these calls.
 */
package no.dravivio.bs.swdl.module;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
import no.dravivio.bs.swdl.AuStatusPollingThread;
import no.dravivio.bs.swdl.DownloadDataSet;
import no.dravivio.bs.swdl.IDownloadStatus;
import no.dravivio.bs.swdl.SoftwareEntry;
import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.Env;
import no.dravivio.common.Globals;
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
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.EventNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.ssh.common.TMNAuthenticationProvider;

/**
 * Download destination for the NE held in the inherited fields ne, neModule and module; it listens
 * for notifications so that alarm text can be shown with failures.
 */
public class AuVINESDeviceDestination
	extends AbstractDestination
	implements NotificationListener
{

	protected Logger log = Logger.getLogger();
	// One per thread: SimpleDateFormat keeps internal state, so concurrent format calls must not
	// share one.
	static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			// The pattern comes from the "gui.dateformat" setting, with a default when it is
			// absent; every status timestamp in this class is formatted with it.
			return new SimpleDateFormat(Env.getInstance().getString("gui.dateformat", "yyyy/MM/dd HH:mm:ss"));
		}
	};

	/** Classname for the IPAddress ValObject class */
	protected static final String CLASS_IPADDR = "no.dravivio.im.common.IPAddress";

	/** Classname for the Device Mo class */
	protected static final String CLASS_DEVICE = "no.dravivio.im.vines.device.Device";
	/** Classname for the AuSoftware Mo class */
	protected static final String CLASS_AUSOFTWARE = "no.dravivio.im.vines.device.AuSoftware";
	/** Classname for the NEInfo Mo class */
	protected static final String CLASS_NE_INFO = "no.dravivio.im.vines.device.NEInfo";
	/** Classname for the AU Mo class */
	protected static final String CLASS_AU = "no.dravivio.im.vines.AU";
	/** ObjectInstance identifier for the AU Mo class */
	protected static final String CLASS_AU_OID = "706:";

	/** Classname for the java.util.Date class */
	protected static final String CLASS_DATE = "java.util.Date";
	/** Classname for the java.lang.Integer class */
	protected static final String CLASS_INTEGER = "java.lang.Integer";
	/** Classname for the java.lang.String class */
	protected static final String CLASS_STRING = "java.lang.String";

	/** Method name for initiating a NR software download to standby SC card */
	protected static final String METHOD_INIT_DL = "initNRDownload";
	/** Method name for setting the activation and download time of current download */
	protected static final String METHOD_DOWNLOAD = "downloadNR";
	/** Method name for cancelling any current Sw operation */
	protected static final String METHOD_CANCEL_DL = "cancel";
	/** Method name for re-scheduling of active download */
	protected static final String METHOD_RESCHEDULE = "reschedule";
	/** Method name for rollback-operation of standby SC card */
	protected static final String METHOD_ROLLBACK = "rollback";

	/** Attribute name for Progress */
	protected static final String ATTR_AU_PROGRESS = "Progress";
	/** MO attribute name for Running NR Table */
	protected static final String ATTR_AU_RUNNING_NR = "RunningNR";
	/** MO attribute name for Rollback NR Table */
	protected static final String ATTR_AU_ROLLBCK_NR = "RollbackNR";
	/** Attribute name for AuSoftware */
	protected static final String ATTR_AUSOFTWARE = "AuSoftware";
	/** Attribute name for AuIndex */
	protected static final String ATTR_AUINDEX = "AuIndex";

	/** Attribute name for AuCurrentDownload */
	protected static final String ATTR_AUCURRENT_DL = "AuCurrentDownload";
	/** Attribute name for Total download size */
	protected static final String ATTR_DL_SIZE = "TotalDownloadSize";

	/** Attribute name for Result of current AU SW operation */
	protected static final String ATTR_AURESULT = "AuResult";
	/** Attribute name for the AuSoftware MOs status */
	protected static final String	ATTR_AUSW_STATUS = "Status";
	/** Attribute name for the DownloadTime of the AuSW MO */
	protected static final String ATTR_AUSW_DL_TIME = "DownloadTime";
	/** Attribute name for the ActivationTime of the AuSW MO */
	protected static final String ATTR_AUSW_ACT_TIME = "ActivationTime";
	/** Attribute name for the StatusTimestamp of the AuSW MO */
	protected static final String ATTR_AUSW_ST_TIME = "StatusTimestamp";

	/** Attribute name for NEInfo */
	protected static final String ATTR_NE_INFO = "NEInfo";
	/** Attribute name for the IM version of the NEInfo MO */
	protected static final String ATTR_IM_VERSION = "IMVersion";
	/** Attribute name for the NR version of the AuCurrentDownload MO */
	protected static final String ATTR_AU_CDL_NRVERSION = "VersionNR";
	/** Attribute name for AuIndex */
	protected static final String ATTR_AU_INDEX = "AuIndex";

	/** Attribute name for the AuSwInventory of the AuSW MO */
	protected static final String ATTR_AUSWINVENTORY = "AuSwInventory";
	/** Attribute name for the 'Traffic Interruption' of the AuSW MO */
	protected static final String ATTR_TRAF_INT = "TrafficInterruption";

	/** Active State Constant */
	protected static final int SC_ACTIVE_STATE = 1;
	/** AuCurrentDownload operation code value for download */
	protected int CURRENT_SW_OPER = 3;

	/**
	 * Listener given to startDownload after the NE accepted the schedule; getSoftware asks it to
	 * refresh when the inventory is rebuilt.
	 */
	protected IDownloadStatus downloadStatus;

	/**
	 * Snapshot of one AuSoftware status read. As an inner class it reads the outer
	 * CURRENT_SW_OPER, last_err_event, canceled_on_init and rollbackSwStatus, so its text and
	 * features also depend on those.
	 */
	public class AUSWDLStatus {
		int status = 0;
		/**
		 * A Date of 0 ms means "not set"; downloadTime() and activationTime() test for it, and
		 * readAuSwStatus normalizes small NE values to it.
		 */
		Date stTime = new Date(0L);
		int progress = 0;
		Date dlTime = new Date(0L);
		Date actTime = new Date(0L);
		String nrVersion = null;

		/**
		 * Stays true except when readAuSwStatus falls back to the previous snapshot after an
		 * equipment communication failure.
		 */
		boolean connected = true;
		String imVersion = null;
		
		/**
		 * Maps the entry status to operator text. For status 7 the text depends on which operation
		 * ran last: CURRENT_SW_OPER 3 gives the download text, 14 the rollback text and 19 the
		 * alignment text, each followed by the formatted StatusTimestamp.
		 */
		public String getInfoTxt() {
			switch (status) {
			case 0:
				return "Ready for download";
			case 3:
				return "Downloading software";
			case 4:
				return "Moving software to cards";
			case 12:
				return "Awaiting software activation. "+activationTime();
			case 13:
				return "Activating new software";
			case 14:
				return "Rolling back to previous NR....";
			case 7:{
				String rc = "";
				switch(CURRENT_SW_OPER) {
				case 3:{
					rc = "Software download completed successfully.";
				} break;
				case 14:{
					rc = "Rollback completed successfully.";					
				} break;
				case 19:{
					rc = "NR alignment completed successfully.";
				} break;
				default:break;
				}
				// For any other CURRENT_SW_OPER value rc is still empty, so the text is only a
				// line break and the bracketed timestamp.
				rc = rc + "\n (" + dateFormat.get().format(stTime) + ")";
				return rc;
			}
			case 19:
				return "Aligning NR on standby SC card";
			case 10:
				return "Awaiting software download. "+downloadTime();
			case 17:
				return "Initiating download....";
			case 18:
				return "Cancelling current download operation....";
				case 2:{

				// When alarm text has been captured, the result is wrapped in html so that the
				// <br/> breaks the line between the alarm and the hint.
				if(!"".equals(last_err_event)){
					return "<html>"+last_err_event + "<br/>Check Current Alarms, Alarm Trace and Event Trace in the Notification List for additional information!</html>";
				}
				return "Check Current Alarms, Alarm Trace and Event Trace in the Notification List for additional information!";
			}
			default:
				log.warn("SWDLStatus.getInfoTxt() : State handled "+status+".");
			}
			// Only the default branch reaches this point, since every listed status returns
			// earlier; it clears canceled_on_init and returns an empty text.
			if(status!=17)
				canceled_on_init = false;

			return "";
		}

		/**
		 * With no download time set, the text is empty, so status 10 shows only "Awaiting software
		 * download. ".
		 */
		private String downloadTime(){
			if(dlTime.getTime()!=0)
				return "Scheduled to " + dateFormat.get().format(dlTime) + " (NE Time)";
			return "";
		}

		private String activationTime(){
			if(actTime.getTime()!=0)
				return "Scheduled to " + dateFormat.get().format(actTime) + " (NE Time)";
			return "";
		}


		/**
		 * The "---" value is a marker that getProgress compares against so it can skip the
		 * "Network Release" prefix.
		 */
		String currentDownloadNrInfo() {
			if((nrVersion == null)||((nrVersion.length()<=0))) {
				return "---";
			} else {
				return nrVersion;
			}
		}

		/**
		 * Returns a bit mask of the operations the UI may offer, using the same numbers as the
		 * command ids that invoke dispatches. For example 1792 = 1024 + 512 + 256, which allows
		 * cancel (1024) and both reschedule ids, while 1536 drops 256. Idle, finished and failed
		 * states give 1, plus 4096 (rollback) when the last inventory read found a rollback NR,
		 * e.g. 4097.
		 */
		public int getFeatures() {
			int f = 0;
			switch (status) {
			case 7:
			case 2:
			case 0:{
				// rollbackSwStatus is only set by resolveAuEntry during getAuSwInventory, so the
				// rollback bit reflects the last inventory read and not this status snapshot.
				if(rollbackSwStatus == 14) {
					f += 4096;
				}
				f += 1;
				return f;
			}
			case 10:{
				f = 1792;
				return f;
			}
			case 4:
			case 3:
			case 12:{
				f = 1536;
				return f;
			}
			case 17:
				return 1024;
			case 13:
			case 19:
			case 14:{
				return 0;
			}
			case 20:{
				f = 32768;
				return f;
			}
			// Status 18 (cancelling) and unknown statuses offer no operation and are logged.
			case 18:
			default:
				log.warn("SWDLStatus.getFeatures() : State not handled "+status+".");
				return 0;
			}
		}
	}

	/**
	 * Cached inventory entries; getSoftware rebuilds it when asked to refresh or when it has not
	 * been built yet.
	 */
	protected ArrayList<SoftwareEntry> software;
	/**
	 * -1 while unknown, 14 once any AU in the last inventory read has a rollback NR, 0 when only
	 * empty rollback NRs were seen.
	 */
	protected int rollbackSwStatus = -1;
	/**
	 * Either "NONE" or the mode from the "SW.Transfer" config; it decides whether initNRDownload
	 * gets a ninth parameter.
	 */
	protected Object TRANSFER_MODE = "NONE";
	/**
	 * Polling limit handed to AuStatusPollingThread.addPolling: 3600000 ms is one hour.
	 */
	private long POLLING_TO = 3600000;
	
	/**
	 * Last snapshot that readAuSwStatus completed; it is returned instead of a new one when a
	 * batch read lacks the AuSoftware or current-download results.
	 */
	private AUSWDLStatus last_reported_nestatus = null;
	/**
	 * Additional text of the last alarm from this NE; it is cleared when a download init wait or a
	 * rollback starts, so it only holds alarms that arrived after that.
	 */
	String last_err_event = "";
	/**
	 * Set by cancelDownload while the NE is initiating (status 17); it lets waitForDownloadInit
	 * treat a return to idle as a cancel rather than an unexpected state.
	 */
	boolean canceled_on_init = false;
	
	/**
	 * Registers this instance as a notification listener when it is built, using a filter that
	 * passes only the four event or alarm ids below.
	 */
	public AuVINESDeviceDestination() {
		NotificationFilter filter = new NotificationFilter() {
			private static final long serialVersionUID = -1546556665635393335L;

			Set<String> idSet = new HashSet<String>();
			{
				idSet.add("1.2.40");
				idSet.add("1.2.44");
				idSet.add("1.2.47");
				idSet.add("1.2.48");
			}

			@Override
			public boolean match(Notification notification) {
				// A notification that is neither an event nor an alarm keeps the empty id, which
				// is not in the set, so it is rejected.
				String notifId = "";
				if(notification instanceof EventNotification)
					notifId = ((EventNotification)notification).getEventId();
				else if(notification instanceof AlarmNotification)
					notifId = ((AlarmNotification)notification).getAlarmId();
				return idSet.contains(notifId);
			}
		};

		BSUtil.getInstance().getMgtService().addNotificationListener(this, filter, null);
	}

	/**
	 * Returns the AU software inventory, reading it from the NE when refresh is true or nothing is
	 * cached. Each call also reads the current NE status and pushes it to the polling thread.
	 */
	public ArrayList<SoftwareEntry> getSoftware(boolean refresh) {

		Env swProd = neModule.getConfig().getEnv("SW.Device");
		// partNumber is inherited; it is rebuilt from the "SW.Device" config on every call,
		// whether or not the inventory is refreshed.
		partNumber = "CXP" + swProd.getString("partnumber");

		if (refresh || software == null) {

			// currentStatus is cleared while the inventory is rebuilt and is overwritten with the
			// fresh NE status just below.
			currentStatus = 0;
			if (downloadStatus != null) {
				downloadStatus.refreshStatus(null, module.getDownloadModuleId());
			}
			software = new ArrayList<SoftwareEntry>();
			ArrayList<SoftwareEntry> neEntries = getAuSwInventory();
			software.addAll(neEntries);
		}

		AUSWDLStatus neStatus = readAuSwStatus();
		currentStatus = neStatus.status;
		AuStatusPollingThread pollingThread = AuStatusPollingThread.getInstance();
		SoftwareEntry statusEntry = pollingThread.getPollingEntry(module.getDownloadModuleId());
		// With no polling entry registered, the idle (0), finished (7) and failed (2) states get
		// one direct status push. Every other state means an operation is running, so polling is
		// started for up to one hour.
		if(statusEntry==null) {
			statusEntry = new SoftwareEntry();
			statusEntry.setType(11);
			statusEntry.setModuleId(module.getDownloadModuleId());
			if ((currentStatus == 0)||(currentStatus == 7)||(currentStatus == 2)) {
				boolean servicesUp = neModule.getFileTransferService().isImplementationRunning();
				if ( servicesUp && neModule.getFileTransferService().getIsEmbeddedImplementation() ) {
				}
				getProgress(statusEntry);
				pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);
			} else {
				if(log.isDebugEnabled())
					log.debug("Adding polling-thread...");

				pollingThread.addPolling(statusEntry, module.getDownloadModuleId(), POLLING_TO);
			}
		}else {
			// An existing polling entry is pushed again as it stands; the polling thread keeps
			// updating it.
			pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);
		}
		return software;
	}

	/**
	 * Prepares and starts an NR download on the NE and must run before startDownload, which only
	 * sets the times. It throws AttributesOperationException when the NE call or the init wait
	 * fails, and RuntimeException when the archive copy fails.
	 */
	public void initDownload(DownloadDataSet dataset) {
		// Downloading new software
		CURRENT_SW_OPER = 3;
		log.debug("initDownload");
		FileTransferService fts = neModule.getFileTransferService();

		String myIf = NetworkUtil.getLocalAddress(ne.getResourceId().getId(), 80);

		// The defaults go into the dataset first, so callers still find zero times, an empty
		// result map and a zero size if a later step throws.
		dataset.put("DownloadTime", new Date(0));
		dataset.put("ActivationTime", new Date(0));
		dataset.put("AuResult", new HashMap());
		dataset.put("DownloadSize", new Integer(0));

		SoftwareEntry se = (SoftwareEntry)dataset.get("SoftwareEntry");
		String fileName = se.getActualLocation();

		String archName = se.getArchive();
		// Without an archive name, the actual location serves as both the archive name and the
		// file name; otherwise the file name comes from the entry's location.
		if ( archName == null )	//archive information is not available in MO
			archName = fileName;	//fileName here is the actualLocation
		else
			fileName = se.getLocation();

		fileName = fileName.trim();
		String newFileName = "";
		// Spaces are escaped with a backslash for the NE side: "my file.tar" becomes "my\
		// file.tar". Because the tokenizer skips empty tokens, runs of spaces collapse into one
		// escaped space, and trim() has already removed leading and trailing spaces.
		StringTokenizer rpl_space = new StringTokenizer(fileName, " ");
		while (rpl_space.hasMoreTokens()){
			newFileName += rpl_space.nextToken();
			if (rpl_space.hasMoreTokens())
				newFileName += "\\ ";
		}
		fileName = new String(newFileName);

		// Force value 1 is the default; 2 is used only when the VINES.TESTSW config sets FORCED to
		// exactly "false".
		Integer force = new Integer(1);
		Env testSwEnv = neModule.getConfig().getEnv("VINES.TESTSW");
		if ( testSwEnv != null ) {
			String frcStr = testSwEnv.getString("FORCED");
			if ( "false".equals(frcStr) ) {
				force = new Integer(2);
			}
		}

		IPAddress serip = null;
		Integer serp = null; 
		String user = null;
		String serrsa = null; 
		String prirsa = null; 
		// With a test server configured, the address, port, user and key files come from config,
		// and a non-numeric SERPO throws NumberFormatException. Otherwise the local file-transfer
		// service must be running, and it supplies the address and per-download credentials.
		if ( (testSwEnv != null) && "true".equals(testSwEnv.getString("TEST_SERVER")))  {
			serip = new IPAddress(testSwEnv.getString("SERIP"));
			serp = new Integer(testSwEnv.getString("SERPO"));
			user = testSwEnv.getString("SERUS");
			serrsa = readFrom(testSwEnv.getString("SERKEY")); 
			prirsa = readFrom(testSwEnv.getString("PRIKEY"));
		}
		else {

			// Throws if the SSH server cannot be started, so nothing gets registered in that case.
			verifyFtsRunning(fts);
			
			String serverAddress = fts.accessibleServerIP(myIf);
			serip = new IPAddress(AuVINESNEModule.extractServerIp(serverAddress));
			serp = AuVINESNEModule.extractServerPort(serverAddress);

			Map<String, Object> keyMap = fts.registerDownload(myIf, "NR", archName);
			// The keys arrive as byte arrays and are decoded with the platform default charset.
			serrsa = new String((byte[])keyMap.get("host-key"));
			prirsa = new String((byte[])keyMap.get("private-key"));
			user = (String)keyMap.get("user-name");
		}

		// The copy happens only when the file-transfer implementation is running; on the
		// test-server path it may not be, and the copy is then skipped.
		if ( fts.isImplementationRunning() ) {
			// The archive is copied from the VFS root into the home directory of the user named by
			// the local interface address, under the relative path "NR/<archive>".
			String nrfilename = "NR" + File.separator + archName;
			// NB! destination is the user-dir
			String uid = myIf;
			String homeDir = TMNAuthenticationProvider.getHome(uid);
			String root = System.getProperty("com.maverick.sshd.vfs.VFSRoot");
			// nrfilename always starts with "NR" plus the separator, so idx is 0 and repoFile
			// equals nrfilename. For archive "a.tar" the file is read from <VFSRoot>/NR/a.tar and
			// written to <home>/NR/a.tar.
			int idx = nrfilename.indexOf("NR" + File.separator);
			String repoFile = nrfilename.substring(idx);

			log.info("Copying file '" + repoFile + "' into '" + homeDir + "' for AU download.");
			try{
				byte[] buf = read(new File(root+File.separator+nrfilename));
				File targetFile = new File(homeDir+File.separator+repoFile);

				// The NR subdirectory may not exist yet in the user's home, so it is created
				// before the write.
				File parentCheck = new File(targetFile.getParent());
				if(!parentCheck.exists())
					parentCheck.mkdirs();

				// In silent mode write rethrows IOException, which the catch below turns into a
				// RuntimeException that aborts the download setup.
				write(targetFile, buf, true);

			}catch(IOException e){
				String msg = "Failed to set up download: " + e.getMessage();
				log.warn(msg,e);
				throw new RuntimeException(msg);			
			}
		}

		BSUtil bsUtil = BSUtil.getInstance();
		MOID auswMoid = getAuSWMoid();
		// TRANSFER_MODE must be set before the two calls below, because both choose between eight
		// and nine parameters from it.
		TRANSFER_MODE = getTransferModeFromEnv();
		Object[] prms = getSwdlParams(fileName, serip, serp, user, serrsa, "", prirsa, force);
		String[] sigs = getSwdlSignatures();

		try {
			if(log.isDebugEnabled())
				log.debug("FILENAME : '"+fileName+"'");
			
			bsUtil.getMgtService().invoke(auswMoid,METHOD_INIT_DL, prms, sigs);

			AuStatusPollingThread pollingThread = AuStatusPollingThread.getInstance();
			// Polling starts before the wait, so the UI can follow the NE while initDownload is
			// still blocked.
			pollingThread.addPolling(se, module.getDownloadModuleId(), POLLING_TO);

			String errMsg = "Unable to initiate download of "+se.name+" - ICS "+se.getVersion();

		    // Waits up to 60000 ms (one minute); a failure or time-out throws, and the catch below
		    // unregisters the transfer.
		    waitForDownloadInit(60000, errMsg);		    		    
			
		}
		catch (Exception ex) {
			// Every failure from the invoke or the wait unregisters this interface's download and
			// is rethrown with only the message kept.
			log.error("initNRDownload failed.", ex);
			fts.unRegisterDownload(myIf);
			throw new AttributesOperationException(ex.getMessage());
		}

		Integer totalFileSize = new Integer(0); 
		HashMap auResult = new HashMap();

		// Read and set size over all
		MOID aucdlMoid = getAuCurrentDownloadMoid(auswMoid);
		// Without a current-download MO, the dataset receives a size of 0 and an empty result map.
		if (aucdlMoid != null) {
			try {
				Object tfsTest = new AxxInteger(0L);

				if ( (tfsTest != null) && (tfsTest instanceof AxxInteger)) {
					totalFileSize = new Integer(((AxxInteger)tfsTest).value());
				}
				// With a zero size, the length of the archive in the product storage directory is
				// used instead, narrowed from long to int; a missing file leaves the size at 0.
				if ( totalFileSize == 0 ) {
					String realfilename = Globals.getProductStorageDir() + "\\" + archName;
					File idFile = new File(realfilename);

					if ( idFile.exists() )
						totalFileSize = (int)idFile.length();
				}
			}
			catch (Exception ex) {
				log.error("Unable to get attribute 'TotalDownloadSize' from 'CurrentDownload'", ex);
			}

			// Read IM AU download info
			try {
				// Each AuResult row's AuIndex number is replaced by the matching AU MOID, so for
				// AuIndex 2 the instance id becomes "706:2". The resulting map goes from the row
				// MOID to its attribute list.
				Object srTest = bsUtil.getMgtService().getAttribute(aucdlMoid, ATTR_AURESULT);

				if ( (srTest != null) && (srTest instanceof AttRef) ) {
					MOID tableMoid = ((AttRef)srTest).getMoid();
					AxxMBTableMBean proxy = (AxxMBTableMBean)MBeanProxy.createInstance(tableMoid, bsUtil.getMgtService());
					AxxIterator iter = proxy.getRowIterator(new String[]{ATTR_AUINDEX, ATTR_TRAF_INT});

					while (iter.hasNext()) {
						// Rows are fetched in batches of up to 30.
						Object[] next_n = iter.next_n(30);

						for (int i = 0; i < next_n.length; i++) {
					        MoAttributeList next = (MoAttributeList) next_n[i];

							// Extract AUINDEX value from result and set value to be the AU MO
							AxxInteger snr = (AxxInteger)next.getValue(ATTR_AUINDEX);
							MOID sMoid = new MOID(CLASS_AU, CLASS_AU_OID+snr, next.getMOID().getResourceId());

							next.removeAttribute(ATTR_AUINDEX);		// E.g. 2
							next.add(ATTR_AUINDEX, sMoid);					// AU MO

							auResult.put(next.getMOID(), next.getAttributeList());
						}
					}
				}
			}
			catch (Exception ex) {
				log.error("Unable to info from 'AuResult'", ex);
			}
		}

		dataset.put("AuResult", auResult);
		dataset.put("DownloadSize", totalFileSize);
		// A final status read stores the NE state in the entry, and currentStatus is taken back
		// from it.
		AUSWDLStatus neStatus = readAuSwStatus();
		se.setStatus(neStatus.status);
		currentStatus = se.getStatusInt();

		if(se.moduleId==null)
			se.moduleId = module.getDownloadModuleId();
	}

	/**
	 * Reads the whole file in 1024-byte chunks, copying each chunk into the result buffer in
	 * order.
	 */
	private byte[] read(File f) throws IOException {
		// The buffer is sized from the file length at the time of opening. Open and read errors
		// are thrown to the caller.
		byte[] rc = new byte[(int)f.length()];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			byte[] buf = new byte[1024];
			int cur = 0;
			int read = 0;
			while(-1<(read = fis.read(buf))){
				System.arraycopy(buf, 0, rc, cur, read);
				cur += read;
			}
		}finally{
			if(fis!=null)
				fis.close();
		}
		return rc;
	}

	/**
	 * In silent mode an IOException is rethrown to the caller; otherwise it is printed and
	 * swallowed. The stream is closed in both cases.
	 */
	private void write(File f, byte[] b, boolean silent) throws IOException {

		if(!silent)
			System.out.println("Writing " + f.getAbsoluteFile()+"...");

		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(f);
			fos.write(b);
			fos.flush();

			if(!silent)
				System.out.println("Wrote " + b.length + " bytes.");

		} catch (IOException e) {
			if ( ! silent ) {
				System.out.println("ERROR: Failed to write: " + e.getMessage());
				return;
			}
			throw e;
		} finally {
			if (fos != null)
				fos.close();
		}
	}

	/**
	 * Returns "NONE" when there is no "SW.Transfer" section or it has no "mode" key.
	 */
	private Object getTransferModeFromEnv() {

		Object retval = "NONE";

		Env transfer = neModule.getConfig().getEnv("SW.Transfer");
		
		if(transfer!=null) {
			retval = transfer.getString("mode", "NONE");
		}
		return retval;
	}

	/**
	 * The signature array must match getSwdlParams entry by entry: eight types, plus a trailing
	 * String for the transfer mode when it is not "NONE".
	 */
	private String[] getSwdlSignatures() {

		String[] retval = null;

		if ( TRANSFER_MODE.equals("NONE") )
			retval = new String[] {CLASS_STRING, CLASS_IPADDR, CLASS_INTEGER,
									CLASS_STRING, CLASS_STRING, CLASS_STRING, CLASS_STRING, CLASS_INTEGER };
		else
			retval = new String[] {CLASS_STRING, CLASS_IPADDR, CLASS_INTEGER,
									CLASS_STRING, CLASS_STRING, CLASS_STRING, CLASS_STRING, CLASS_INTEGER, CLASS_STRING };

		return retval;
	}

	/**
	 * Parameter order: file name, server IP, port, user, host key, an extra string, private key,
	 * force flag, then the transfer mode when it is not "NONE".
	 */
	private Object[] getSwdlParams(String fileName, IPAddress serip, Integer serp,
							String user, String serrsa, String extra, String prirsa, Integer force) {

		Object[] retval = null;

		if ( TRANSFER_MODE.equals("NONE") )
			retval = new Object[] {fileName, serip, serp, user, serrsa, extra, prirsa, force};
		else
			retval = new Object[] {fileName, serip, serp, user, serrsa, extra, prirsa, force, TRANSFER_MODE};

		return retval;
	}

	/**
	 * Tries once to start the SSH server if it is down, logging any error, then checks again. If
	 * it is still down it throws, naming an embedded-server bind problem or an unreachable
	 * external server; when the embedded flag cannot be read, only the generic advice remains.
	 */
	private void verifyFtsRunning(FileTransferService fts) {

		if ( ! fts.isImplementationRunning() ) {
			try {
				fts.startImplementation();
			}
			catch (Exception ex) {
				log.error("Uable to start SSH Server.", ex);
			}
		}
		if (! fts.isImplementationRunning() ) {
			String msg = "Unable to start SSH Server.\n";
			Boolean internal = null;
			try {
				internal = fts.getIsEmbeddedImplementation();
			}
			catch (Exception e) {}

			if ( internal != null ) {
				if ( internal.booleanValue() )
					msg += "The internal server was probably not able to bind to the specified [interface:port].\n";
				else
					msg += "The system was not able to contact the external SSH Server.\n"; 
			}
			msg += "Please verify the SSH Server settings.";
			throw new AttributesOperationException(msg);
		}
	}


	/**
	 * Finished result size (from AuResult).
	 */
	protected int getSlotResultFinishedSize() {
		return 3;
	}

	/**
	 * Polls the AuSoftware status until the download init has finished, failed or timed out.
	 */
	private void waitForDownloadInit(long maxMs, String errorMsg) {

		boolean exit = false;
		boolean timedout = false;
		boolean failed = false;
		
		BSUtil bsUtil = BSUtil.getInstance();	   
	    
		MOID swMoid = getAuSWMoid();
	    MOID cdlMoid = getAuCurrentDownloadMoid(swMoid);
	    
		long stopTime = System.currentTimeMillis() + maxMs;
	    // Cleared so that only alarms arriving during this wait end up in the error message.
	    last_err_event = "";

	    while(!exit){		    				
			try {
				int srSize = 0;
				Object stateAttr = bsUtil.getMgtService().getAttribute(swMoid, ATTR_AUSW_STATUS);
				
				Object srTest = bsUtil.getMgtService().getAttribute(cdlMoid, ATTR_AURESULT);				
				if ( (srTest != null) && (srTest instanceof AttRef) ) {
					
					MOID tableMoid = ((AttRef)srTest).getMoid();
					
					AxxMBTableMBean proxy = (AxxMBTableMBean)MBeanProxy.createInstance(tableMoid, bsUtil.getMgtService());
					AxxIterator iter = proxy.getRowIterator(new String[]{ATTR_AUINDEX, ATTR_TRAF_INT});
					while (iter.hasNext()) {
						Object[] next_n = iter.next_n(30);
						srSize = next_n.length;
					}
				}
				
				if(stateAttr!=null && stateAttr instanceof AxxEnum){					
					final int stateVal = ((AxxEnum)stateAttr).value();
					
					if(stateVal  == AuVINESNEModule.AU_DOWNLOAD_OPER_STATUS__INIT_DOWNLOAD){
						exit = true;
					}					
					else if (stateVal != AuVINESNEModule.AU_DOWNLOAD_OPER_STATUS__INIT_DOWNLOAD){
						if(stateVal == AuVINESNEModule.AU_DOWNLOAD_OPER_STATUS__UPGRADE_FAIL) {
							exit = true;
							failed = true;
						} else if ((stateVal == AuVINESNEModule.AU_DOWNLOAD_OPER_STATUS__IDLE) && canceled_on_init) {
							// Consider the init as canceled
							exit = true;
						} else {
							log.error("waitForDownloadInit: Got unexpected 'Status':"+((AxxEnum)stateAttr).getLabel());
						}
					}
				}				
				
			}
			catch (Exception ex) {
				log.error("Unable to read 'Status'", ex);
			}	
			
			if(!exit){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
				
				// Verify time
				if (stopTime < System.currentTimeMillis()) {
					exit = true;
					timedout = true;
					failed = true;
				}
			}
		}

		if (failed) {
			if (timedout) {
				String details = "\nOperation timed out.\n"+last_err_event;
				throw new AttributesOperationException(errorMsg+details);
			}

			// On a non-time-out failure with no alarm text yet, waiting 2 seconds gives
			// handleNotification a chance to record the alarm before the message is built.
			if("".equals(last_err_event)){
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ie) {
				}
			}
			throw new AttributesOperationException(errorMsg+"\n"+last_err_event);
		}		

		// Reached only on a success or a cancelled exit; a failure throws first and leaves the
		// flag as it was.
		canceled_on_init = false;
	}

	/**
	 * Returns at most the first 2048 characters, taken from a single read call. A missing file
	 * gives "" with a warning. An empty file makes read return -1, so the String constructor
	 * throws, and the catch logs it and leaves "".
	 */
	private String readFrom(String fileName) {
		String retval = "";
		File idFile = new File(fileName);
		
		String absolutePath = idFile.getAbsolutePath();
					
		if (idFile.exists()) {
			FileReader reader = null;
			try {					
				char[] buf = new char[2048];
				reader = new FileReader(idFile);
					
				int len = reader.read(buf);
				retval = new String(buf, 0, len);
			}		
			catch(Exception ex) {
				log.error(fileName+" read error", ex);
			}
			finally {
				if (reader != null) {
					try {
						reader.close();
					}
					catch (IOException e) {
						log.error(fileName+" read error", e);

					}
				}
			}		
		}
		else {
			log.warn(fileName+" does not exist ("+absolutePath+")");
		}

		return retval;
	}

	/**
	 * Sends the download and activation times of a download prepared by initDownload. A missing
	 * time becomes 0 ms, meaning unscheduled, and activation is never before download: download
	 * 5000 ms with activation 3000 ms sends 5000 ms for both.
	 */
	public void startDownload(DownloadDataSet dataset, IDownloadStatus status) {

		Date downloadTime = (Date)dataset.get("DownloadTime");
		Date activationTime = (Date)dataset.get("ActivationTime");				
		
		if(downloadTime == null)
			downloadTime = new Date(0);
		
		if(activationTime==null)
			activationTime = new Date(0);
		
		if(downloadTime.getTime()>activationTime.getTime())
			activationTime = downloadTime;

		// The commit time may be absent and is then passed on as null.
		Integer commitValue = (Integer)dataset.get("NrCommitTime");

		BSUtil bsUtil = BSUtil.getInstance();
		MOID swdlMoid = getAuSWMoid();
		Object[] prms = new Object[] {downloadTime, activationTime, commitValue};
		String[] sigs = new String[] {CLASS_DATE, CLASS_DATE, CLASS_INTEGER};

		try {			
			bsUtil.getMgtService().invoke(swdlMoid,METHOD_DOWNLOAD, prms, sigs);
		}
		catch (Exception ex) {
			log.error("downloadNR failed.", ex);

			throw new AttributesOperationException(ex.getMessage());
		}
		// Forward state-change to GUI listener
		downloadStatus = status;
	}

	/**
	 * Stops polling and immediately shows a cancelling state, then unregisters the file transfer.
	 * The NE cancel is invoked only while it is initiating, waiting, downloading, moving or
	 * awaiting activation; in any other state only the status is refreshed.
	 */
	public void cancelDownload(DownloadDataSet dataSet) {
		
		AUSWDLStatus neStatus = readAuSwStatus();

		AuStatusPollingThread pollingThread = AuStatusPollingThread.getInstance();
		SoftwareEntry statusEntry = pollingThread.getPollingEntry(module.getDownloadModuleId());

		if(statusEntry!=null) {
			pollingThread.stopPolling(statusEntry);
		} else {
			statusEntry = new SoftwareEntry();
			statusEntry.setType(11);
			statusEntry.setModuleId(module.getDownloadModuleId());
		}
		// Progress -2 matches the value getProgress gives for rollback and alignment.
		statusEntry.setProgress(-2);
		statusEntry.setStatus(18);
		statusEntry.setAdditionalStatusInfo("Cancelling current download operation....");

		pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);

		String myIf = NetworkUtil.getLocalAddress(ne.getResourceId().getId(), 80);
		neModule.getFileTransferService().unRegisterDownload(myIf);

		final int _status = neStatus.status;
		if ( _status == 17 ||
			 _status == 10 ||
			 _status == 3 ||
			 _status == 4 ||
			 _status == 12 ) {
			
			if(_status == 17) {
				// Lets a waitForDownloadInit still running in initDownload end quietly when the NE
				// goes back to idle.
				canceled_on_init = true;
			}
			BSUtil bsUtil = BSUtil.getInstance();
			MOID swdlMoid = getAuSWMoid();
			Object[] prms = new Object[] {};
			String[] sigs = new String[] {};

			try {
				bsUtil.getMgtService().invoke(swdlMoid, METHOD_CANCEL_DL, prms, sigs);

			}
			catch (Exception ex) {
				log.error("cancelDownload failed.", ex);
				getProgress(statusEntry);
				pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);

				throw new AttributesOperationException(ex.getMessage());
			}
		}
		getProgress(statusEntry);
		pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);
	}


	/**
	 * Changes the download and activation times of a scheduled operation. Times missing from the
	 * dataset are kept at the NE's current values. The next polling time is reset to 0 only for an
	 * entry that was already being polled, and the refreshed status is pushed on both success and
	 * failure.
	 */
	private void reschedule(DownloadDataSet dataset) {

		boolean resetPollDelay = true;

		AuStatusPollingThread pollingThread = AuStatusPollingThread.getInstance();
		SoftwareEntry statusEntry = pollingThread.getPollingEntry(module.getDownloadModuleId());
		if(statusEntry==null) {
			statusEntry = new SoftwareEntry();
			statusEntry.setType(11);
			statusEntry.setModuleId(module.getDownloadModuleId());
			resetPollDelay = false;
		}

		Date downloadTime = (Date)dataset.get("DownloadTime");
		Date activationTime = (Date)dataset.get("ActivationTime");

		if(downloadTime == null || activationTime == null) {
			AUSWDLStatus nestat = readAuSwStatus();
			if(downloadTime== null) downloadTime = nestat.dlTime;
			if(activationTime== null) activationTime = nestat.actTime;
		}

		Integer commitValue = (Integer)dataset.get("NrCommitTime");

		BSUtil bsUtil = BSUtil.getInstance();
		MOID swdlMoid = getAuSWMoid();
		Object[] prms = new Object[] {downloadTime, activationTime, commitValue};
		String[] sigs = new String[] {CLASS_DATE, CLASS_DATE, CLASS_INTEGER};

		try {
			bsUtil.getMgtService().invoke(swdlMoid,METHOD_RESCHEDULE, prms, sigs);

			if(resetPollDelay)
				pollingThread.setNextPollingTime(statusEntry, 0L);

			getProgress(statusEntry);
			pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);
		}
		catch (Exception ex) {
			log.error("reschedule failed.", ex);

			getProgress(statusEntry);
			pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);

			throw new AttributesOperationException(ex.getMessage());
		}
	}


	/**
	 * Sets CURRENT_SW_OPER to 14 so the later completion text reads as a rollback, and shows the
	 * rollback state before the NE call. Polling is added only for a newly created entry and only
	 * after the NE accepted the rollback.
	 */
	private void rollback(DownloadDataSet dataset) {

		CURRENT_SW_OPER = 14;
		last_err_event = "";

		boolean startPolling = false;
		
		AuStatusPollingThread pollingThread = AuStatusPollingThread.getInstance();
		SoftwareEntry statusEntry = pollingThread.getPollingEntry(module.getDownloadModuleId());
		if(statusEntry == null){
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
		MOID swdlMoid = getAuSWMoid();
		Object[] prms = new Object[] {};
		String[] sigs = new String[] {};

		try {
			bsUtil.getMgtService().invoke(swdlMoid, METHOD_ROLLBACK, prms, sigs);

			if(startPolling)
				pollingThread.addPolling(statusEntry, module.getDownloadModuleId(), POLLING_TO);
		}
		catch (Exception ex) {
			log.error("rollback failed.", ex);
			
			getProgress(statusEntry);
			pollingThread.directFeedback(module.getDownloadModuleId(), statusEntry);

			throw new AttributesOperationException(ex.getMessage());
		}
	}

	/**
	 * Does nothing; the dataset variant is the one used here.
	 */
	public void startDownload(SoftwareEntry entry, Date resetTime, boolean switchBank, IDownloadStatus status) {
	}

	/**
	 * Reads the NE status and writes status, progress, text, features and name into se; it also
	 * updates currentStatus and, in waiting states, the next polling time. NE progress is scaled
	 * to 70% and then offset by state: 50 while downloading gives 35 + 2 = 37, 100 while
	 * activating gives 80, and 100 in status 20 gives 95. Idle, finished and failed give -1;
	 * rollback and alignment give -2.
	 */
	public int getProgress(SoftwareEntry se) {

		AUSWDLStatus neStatus = readAuSwStatus();
		int dlprgr = neStatus.progress;
		int prgr = (int) (dlprgr * 0.7);

		switch (neStatus.status) {

		case 0:{
			prgr = -1;
			break;
		}
		case 2:
		case 7:{
			prgr = -1;
			break;
		}
		case 3:
		case 10:
		case 17:{
			prgr += 2;
			break;
		}
		case 12:{
			prgr += 2;
			break;
		}
		case 13:{
			prgr += 10;
			break;
		}
		case 14:
		case 19:{
			prgr = -2;
			break;
		}
		case 20:{
			prgr += 25;
			break;
		}
		// Other statuses, such as 4 (moving software to cards), keep the scaled value without an
		// offset.
		default:{
			break;
		}
		}
		if (log.isDebugEnabled()) {
			log.debug("returning progress ("+prgr+"%)");
		}

		currentStatus = neStatus.status;

		se.setStatus(neStatus.status);
		se.setProgress(prgr);			

		String connected = "";
		if(!neStatus.connected){
			connected = " (NE is unreachable currently)";
		}
		se.setAdditionalStatusInfo(neStatus.getInfoTxt()+connected);
		se.setFeatures(neStatus.getFeatures());

		String nrName = neStatus.currentDownloadNrInfo();
		if(!"---".equals(nrName)){
			nrName = "Network Release " + nrName;
		}
		se.name = nrName;

		// While waiting for the scheduled download (10) or activation (12), a time more than
		// 180000 ms (3 minutes) ahead on the NE clock sets the next poll to one minute from now on
		// the local clock. Otherwise the next poll is 0: with activation 2 minutes ahead or
		// already past, next_poll stays 0.
		long next_poll = 0;
		Date next_state_date = null;
		switch(neStatus.status){
		case 10:{
			next_state_date = neStatus.dlTime;
			break;
		}
		case 12:{
			next_state_date = neStatus.actTime;
			break;
		}
		default: break;
		}

		if(next_state_date != null){
			//we are waiting for download or activation
			Date currNeTime = neModule.getNeTime();
			long timeToStateChange = next_state_date.getTime() - currNeTime.getTime();

			if (timeToStateChange > 180000){
				next_poll = System.currentTimeMillis()+60000;
			}
			AuStatusPollingThread pollingThread = AuStatusPollingThread.getInstance();
			pollingThread.setNextPollingTime(se,next_poll);
		}

		return prgr;
	}


	/**
	 * The two upload variants, setConfig and getConfig do nothing; getConfig always returns null.
	 */
	public void startUpload(SoftwareEntry entry, IDownloadStatus status) {
	}
	public void startUpload(DownloadDataSet ds, IDownloadStatus status) {
	}

	public void setConfig(Env config) {
	}

	public Env getConfig(Env config) {
		return null;
	}

	/**
	 * Ignores resetTime and invokes nodeRestart on the Device MO only when exactly one exists for
	 * the NE. Errors are logged, and the method returns true whether or not the restart was
	 * invoked.
	 */
	public boolean restart(Date resetTime) {
		BSUtil mgtUtil = BSUtil.getInstance();
		MOID deviceMoid = new MOID(CLASS_DEVICE, null, ne.getResourceId());
		MOIDList dlist = mgtUtil.getMgtService().queryMBeans(deviceMoid);

		if (dlist.size() == 1) {
			try {
				mgtUtil.getMgtService().invoke((MOID) dlist.get(0), "nodeRestart", new Object[]{}, new String[]{});
			}
			catch (OperationException e) {
				log.error("restart failed", e);
			} catch (MBeanException e) {
				log.error("restart failed", e);
			}
		}
		return true;
	}

	/**
	 * Dispatches a UI command whose id matches a bit from AUSWDLStatus.getFeatures. It returns
	 * true for the ids listed, including the two that are only logged, and false when there is no
	 * command or the id is unknown.
	 */
	@Override
	public boolean invoke(DownloadDataSet dataset) {

		// Handle invoke actions
		Integer commandId = (Integer)dataset.get("Command");
		if(commandId != null){

			switch(commandId){			
	    	//Align takes 2 operations; IMMEDIATE + SC-ID.
	    	case 256 :
	    	case 512 :
	    	case 768 :	    		
	    	case 65536:
	    	case 65792:
	    	case 66048:
	    	case 66304:{
				reschedule(dataset);
				return true;
	    	}
	    	// 8192 and 32768 are accepted but only logged; 32768 is the feature value given for
	    	// status 20.
	    	case 8192:{
				log.warn("invoke : Unhandled command id for AU" + commandId);
				return true;
			}
			case 32768:{
				log.warn("invoke : Unhandled command id for AU" + commandId);
				return true;
			}
	        case 4096:{
	        	rollback(dataset);
				return true;
	        }
	        case 1024:{
				cancelDownload(dataset);
				return true;
	        }
			default:
			
				log.warn("invoke : Unhandled command id " + commandId);
			}
		}
		return false;
	}


	/**
	 * Builds a fresh snapshot with one batch of three reads: AuSoftware status attributes, the
	 * current-download NR version and the NE info IM version. The results are read back by
	 * position 0, 1 and 2 in the order they were added. A communication error marks the NE
	 * unreachable, and a missing result reuses the previous snapshot.
	 */
	private AUSWDLStatus readAuSwStatus() {

		ServiceLocator locator = ServiceLocator.getInstance();
	    ManagementServer mgtServer = (ManagementServer)locator.lookup("ManagementServer", true);
		
		AUSWDLStatus retval = new AUSWDLStatus();
		retval.status = 0;
		retval.progress = -2;

		MOID swMoid = getAuSWMoid();
		MOID cdlMoid = getAuCurrentDownloadMoid(swMoid);
		MOID infMoid = getNeInfoMoid(); 

		Boolean isConnected = true;
		try {

			Batch neStatus = new Batch();
			neStatus.getAttributes(swMoid, new String[] {ATTR_AU_PROGRESS, ATTR_AUSW_STATUS, ATTR_AUSW_DL_TIME, ATTR_AUSW_ACT_TIME, ATTR_AUSW_ST_TIME});
			neStatus.getAttributes(cdlMoid, new String[] {ATTR_AU_CDL_NRVERSION});
			neStatus.getAttributes(infMoid, new String[] {ATTR_IM_VERSION});

			AttributeList statAtts = null, cdlAtts = null, nifAtts = null;
			try{						
				mgtServer.executeBatch(neStatus);
				statAtts = (AttributeList)((BatchGet)neStatus.getBatchList().get(0)).getResult();
				cdlAtts = (AttributeList)((BatchGet)neStatus.getBatchList().get(1)).getResult();
				nifAtts = (AttributeList)((BatchGet)neStatus.getBatchList().get(2)).getResult();
			}
			catch(EquipmentCommunicationException ex){
				isConnected = false;
			} catch (Exception ex){
				log.error("readAuSWStatus:Unexpected error",ex);				
			}

			// The previous snapshot object itself is returned and, when the NE is unreachable,
			// changed. With no earlier snapshot, a missing list makes the lookups below throw, and
			// the outer catch logs it and returns the defaults: status 0, progress -2 and
			// unscheduled dates.
			if( (statAtts==null || cdlAtts==null) && last_reported_nestatus!=null){
				//something missing, need previous value
				if(!isConnected)
					last_reported_nestatus.connected = false;
				return last_reported_nestatus;
			}
			
			Object im_version = extractAttributeValue(nifAtts, ATTR_IM_VERSION);
			if ((im_version != null) && (im_version instanceof String)) {
				final String im_ver_str = (String)im_version;
				// An IM version that does not start with "1.0" only produces an info log line.
				if(!im_ver_str.startsWith("1.0"))
					log.info("enable AU commit_support is usless");
				retval.imVersion = im_ver_str;
			}						
			
			Object prgr = extractAttributeValue(statAtts, ATTR_AU_PROGRESS);
			if ((prgr != null) && (prgr instanceof Integer)) {
				retval.progress = ((Integer)prgr).intValue();
			}

			Object stat = extractAttributeValue(statAtts, ATTR_AUSW_STATUS);
			if ((stat != null) && (stat instanceof AxxEnum)) {
				final int tmn_stat = AuVINESNEModule.swdlStatusToSoftwareEntryStatus(((AxxEnum)stat).value());

				//wait 5 sec so gui is updated with new version.
				if(tmn_stat==7
						&& last_reported_nestatus!=null
						&& !Objects.equals(last_reported_nestatus.imVersion, retval.imVersion)){
					try {
						Thread.sleep(5000);
					} catch (Exception e) {}
				}
				retval.status = tmn_stat;
			}
			
			Object dlTime = extractAttributeValue(statAtts, ATTR_AUSW_DL_TIME);
			if(dlTime != null && dlTime instanceof Date){
				retval.dlTime = (Date)dlTime;
				// Times of 1000 ms or less are normalized to 0 so that downloadTime() and
				// activationTime() treat them as unscheduled.
				if(retval.dlTime.getTime()<=1000)
					retval.dlTime = new Date(0);
			}
			
			Object actTime = extractAttributeValue(statAtts, ATTR_AUSW_ACT_TIME);
			if(actTime != null && actTime instanceof Date){
				retval.actTime = (Date)actTime;				
				if(retval.actTime.getTime()<=1000)
					retval.actTime = new Date(0);
			}
			
			Object stTime = extractAttributeValue(statAtts, ATTR_AUSW_ST_TIME);
			if(stTime != null && stTime instanceof Date)
				retval.stTime = (Date)stTime;
			
			Object version = null;
			version = extractAttributeValue(cdlAtts, ATTR_AU_CDL_NRVERSION);
			if ((version != null) && (version instanceof String)) {
				retval.nrVersion = AuVINESNEModule.resolveSWVersion((String)version);
			}
			
			// Only a read that passed every step becomes the fallback snapshot.
			last_reported_nestatus = retval;
		} catch(Exception ex) {
			log.error("Unable to read AUSW'Progress' and 'Status'", ex);				
		}
		return retval;
	}

	/**
	 * Returns null when the attribute is absent; the list must not be null, and callers rely on
	 * their own catch blocks for that case.
	 */
	private Object extractAttributeValue(AttributeList list, String attName){
		Attribute att = list.getAttribute(attName);
		if(att!=null)
			return att.getValue();
		return null;
	}

	
	/**
	 * Builds the inventory from the AuSwInventory table: one entry for each AU's running NR and
	 * one for its rollback NR. It also reads the AuResult table, keyed by AuIndex, and the
	 * AuSoftware status. Each table read logs its own failure and leaves its result empty.
	 * rollbackSwStatus is recomputed during the loop.
	 */
	private ArrayList<SoftwareEntry> getAuSwInventory() {

		ServiceLocator locator = ServiceLocator.getInstance();
	    ManagementServer server = (ManagementServer)locator.lookup("ManagementServer", true);

		MOID auswMoid = getAuSWMoid();
		ArrayList<AttributeList> auSwInventory = new ArrayList<AttributeList>();
		try {
			Object srTest = server.getAttribute(auswMoid, ATTR_AUSWINVENTORY);
			if ( (srTest != null) && (srTest instanceof AttRef) ) {
				MOID tableMoid = ((AttRef)srTest).getMoid();
				AxxMBTableMBean proxy = (AxxMBTableMBean)MBeanProxy.createInstance(tableMoid, server);
				AxxIterator iter = proxy.getRowIterator(new String[]{ATTR_AUINDEX, ATTR_AU_RUNNING_NR, ATTR_AU_ROLLBCK_NR});
				while (iter.hasNext()) {
					Object[] next_n = iter.next_n(30);
					for (int i = 0; (i < next_n.length); i++) {
				        MoAttributeList next = (MoAttributeList) next_n[i];
				        auSwInventory.add(next.getAttributeList());
					}
				}
			}
		}
		catch (Exception ex) {
			log.error("Unable to info from 'AuSwInventory'", ex);
		}

		HashMap<Integer, AttributeList> auResult = new HashMap<Integer, AttributeList>();
		MOID aucdlMoid = getAuCurrentDownloadMoid(auswMoid);
		try {
			Object srTest = server.getAttribute(aucdlMoid, ATTR_AURESULT);
			if ( (srTest != null) && (srTest instanceof AttRef) ) {
				MOID tableMoid = ((AttRef)srTest).getMoid();
				AxxMBTableMBean proxy = (AxxMBTableMBean)MBeanProxy.createInstance(tableMoid, server);
				AxxIterator iter = proxy.getRowIterator(new String[]{ATTR_AUINDEX, ATTR_AUSW_STATUS, ATTR_AU_PROGRESS});
				while (iter.hasNext()) {
					Object[] next_n = iter.next_n(30);
					for (int i = 0; (i < next_n.length); i++) {
				        MoAttributeList next = (MoAttributeList) next_n[i];
				        ((HashMap) auResult).put((AxxInteger) next.getValue(ATTR_AUINDEX), next);
					}
				}
			}
		}
		catch (Exception ex) {
			log.error("Unable to info from 'AuResult'", ex);
		}
		
		AttributeList auSWAttList = null;		
		try {			
			auSWAttList = server.getAttributes(auswMoid, new String[] { ATTR_AUSW_STATUS, ATTR_AU_PROGRESS });
		}
		catch (Exception ex) {
			log.error("Unable to info from 'AuSoftware'", ex);
		}
		AttributeList auresultAttList = auSWAttList; //default; 
		
		ArrayList<SoftwareEntry> holder = new ArrayList<SoftwareEntry>();
		Iterator<AttributeList> i = auSwInventory.iterator();
		// Rollback (14) is offered when any AU has a rollback NR.
		rollbackSwStatus = -1;
		// Entries keep the table row order; within a row the running NR comes before the rollback
		// NR, and rows with empty ids add nothing.
		while (i.hasNext()) {

			AttributeList swAttList = i.next();						
			
			SoftwareEntry nrEntry = resolveAuEntry(swAttList, ATTR_AU_RUNNING_NR);
			SoftwareEntry rbEntry = resolveAuEntry(swAttList, ATTR_AU_ROLLBCK_NR);

			if (auResult.size() > 0) {
				auresultAttList = auResult.get(swAttList.getValue(ATTR_AUINDEX));
			} 

			if ((nrEntry != null)) {
				holder.add(nrEntry);
			}
			if ((rbEntry != null)) {
				holder.add(rbEntry);
			}
		}
		return holder;
	}

	/**
	 * Builds a type-20 entry from the NR id in attName, or returns null when the id is missing or
	 * empty. The index comes from AuIndex and defaults to 0, and the status is 1 for a running NR
	 * and 0 for a rollback NR. For AuIndex 2 with a running NR this gives index 2, location "Radio
	 * Link NE:2" and status 1.
	 */
	private SoftwareEntry resolveAuEntry(AttributeList neAtts, String attName) {

		SoftwareEntry se = null;
		if (neAtts != null) {
			boolean sc1Active = true;
			Attribute att = neAtts.getAttribute(attName);

			if (att != null) {
				final String softwareId = (String)att.getValue();

				if (softwareId != null && softwareId.length() > 0) {
					final String softwareName = AuVINESNEModule.resolveSWName(softwareId);
					final String softwareVersion = AuVINESNEModule.resolveSWVersion(softwareId);

					se = new SoftwareEntry();
					se.setType(20);
					se.setName(softwareName);
					se.setVersion(softwareVersion);

					Object auindex = extractAttributeValue(neAtts, ATTR_AUINDEX);
					if(auindex==null){// fail safe
						log.error("get auindex error and set auindex to 0");
						auindex = new AxxInteger(0);
					}
					se.setIndex(((AxxInteger)auindex).value());
					se.setLocation("Radio Link NE:" + String.valueOf(se.getIndex()));

					if (attName.equals(ATTR_AU_RUNNING_NR)) {
						se.setStatus(1);
					} else if (attName.equals(ATTR_AU_ROLLBCK_NR)) {
						se.setStatus(0);
						rollbackSwStatus = 14;
					}
				} else {
					// An empty rollback NR sets rollbackSwStatus to 0, which keeps the rollback
					// feature (4096) off, unless another AU has a rollback NR.
					if (attName.equals(ATTR_AU_ROLLBCK_NR) && rollbackSwStatus != 14)
						rollbackSwStatus = 0;
				}
			}
		}

		return se;
	}

	/**
	 * Looks for exactly one AuSoftware MO on the NE; otherwise it follows the AuSoftware reference
	 * of the single Device MO. Returns null when there is no single device, no reference, or an
	 * error occurs, and callers pass that null on.
	 */
	private MOID getAuSWMoid() {

		BSUtil mgtUtil = BSUtil.getInstance();

		try {
			MOID swMoidGhost = new MOID(CLASS_AUSOFTWARE, null, ne
					.getResourceId());
			MOIDList list = mgtUtil.getMgtService().queryMBeans(swMoidGhost);
			if (list.size() == 1) {
				return (MOID) list.get(0);
			}

			MOID deviceMoid = new MOID(CLASS_DEVICE, null, ne.getResourceId());
			MOIDList dlist = mgtUtil.getMgtService().queryMBeans(deviceMoid);

			if (dlist.size() != 1) {
				return null; 
			}
			deviceMoid = (MOID) dlist.get(0);

			AttRef sw = (AttRef) mgtUtil.getAttribute(deviceMoid,
					ATTR_AUSOFTWARE);
			if (sw == null) {
				return null;
			} 

			return sw.getMoid();
		}
		catch (Exception ex) {
			log.error("Unable to get the AU SWDL MOID", ex);
		}

		return null;
	}

	/**
	 * Same lookup as getAuSWMoid, for the NEInfo MO; it is found directly or through the Device's
	 * NEInfo reference, with null on any miss or error.
	 */
	private MOID getNeInfoMoid() {

		BSUtil mgtUtil = BSUtil.getInstance();

		try {
			MOID neInfoMoidGhost = new MOID(CLASS_NE_INFO, null, ne.getResourceId());
			MOIDList list = mgtUtil.getMgtService().queryMBeans(neInfoMoidGhost);

			if (list.size() == 1) {
				return (MOID) list.get(0);
			}

			MOID deviceMoid = new MOID(CLASS_DEVICE, null, ne.getResourceId());
			MOIDList dlist = mgtUtil.getMgtService().queryMBeans(deviceMoid);

			if (dlist.size() != 1) {
				return null;
			}
			deviceMoid = (MOID) dlist.get(0);

			AttRef info = (AttRef) mgtUtil.getAttribute(deviceMoid, ATTR_NE_INFO);
			if (info == null) {
				return null;
			}

			return info.getMoid();
		}
		catch (Exception ex) {
			log.error("Unable to get the Redundancy MOID", ex);
		}

		return null;
	}

	/**
	 * Follows the AuCurrentDownload reference of the given AuSoftware MO; returns null when the
	 * reference is absent or the read fails.
	 */
	private MOID getAuCurrentDownloadMoid(MOID swdlMoid) {

		try {
			BSUtil mgtUtil = BSUtil.getInstance();
			AttRef cdl = (AttRef)mgtUtil.getAttribute(swdlMoid, ATTR_AUCURRENT_DL);
			if (cdl == null)
				return null;

			return cdl.getMoid();
		}
		catch (Exception ex) {
			log.error("Unable to get the CurrentDownload MOID", ex);
		}
		return null;
	}

	@Override
	public void handleNotification(Notification notification, Object handback) {
		// Only alarm text from this destination's NE is kept, and each alarm overwrites the
		// previous text. Matching events are ignored here.
		if(notification instanceof AlarmNotification && notification.getSource() instanceof MOID
				&& ((MOID)notification.getSource()).getResourceId().equals(ne.getResourceId()))
			last_err_event = notification.getAdditionalText();			
	}

	/**
	 * Handles the notifications in list order, so when several alarms match, the text of the last
	 * one is kept.
	 */
	@Override
	public void handleNotifications(List<Notification> notifications, Object handback) {
		Iterator<Notification> iter = notifications.iterator();
		while ( iter.hasNext() ) {
			handleNotification(iter.next(), handback);
		}
	}
}
