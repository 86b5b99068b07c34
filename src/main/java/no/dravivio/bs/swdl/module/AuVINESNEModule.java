/*
 * Adapts one kind of network element to the software-download framework. It registers a single
 * download module with its destination, reports a feature mask and a file-transfer service type,
 * and reads the element's clock through the management service. getNeTime scopes its queries by
 * the inherited ne's resource id. Static helpers split "host:port" strings, derive a name and an
 * R-State from definition file names, and turn three families of device status codes into
 * SoftwareEntry statuses.
 */
package no.dravivio.bs.swdl.module;

import java.util.Date;

import no.dravivio.bs.swdl.AuSWDownloadMBean;
import no.dravivio.bs.swdl.DownloadModule;
import no.dravivio.bs.swdl.DownloadModuleId;
import no.dravivio.bs.swdl.ISoftwareDestination;
import no.dravivio.bs.swdl.NEModule;
import no.dravivio.bs.swdl.SoftwareEntry;
import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.Logger;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.EquipmentCommunicationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

public class AuVINESNEModule extends NEModule {
	protected static Logger log = Logger.getLogger();
	
	/**
	 * Download status codes as the device reports them; the numbering skips 1. They are translated
	 * by swdlStatusToSoftwareEntryStatus.
	 */
	public static final int AU_DOWNLOAD_OPER_STATUS__NOT_INITED = 0;
	public static final int AU_DOWNLOAD_OPER_STATUS__IDLE = 2;
	public static final int AU_DOWNLOAD_OPER_STATUS__INIT_DOWNLOAD = 3;
	public static final int AU_DOWNLOAD_OPER_STATUS__AWAITING_DOWNLOAD = 4;
	public static final int AU_DOWNLOAD_OPER_STATUS__DOWNLOADING = 5;
	public static final int AU_DOWNLOAD_OPER_STATUS__DOWNLOAD_FINISHED = 6;
	public static final int AU_DOWNLOAD_OPER_STATUS__UPGRADE_SUCCESS = 7;
	public static final int AU_DOWNLOAD_OPER_STATUS__UPGRADE_FAIL = 8;
	public static final int AU_DOWNLOAD_OPER_STATUS__LOCAL_CACHING = 9;
	public static final int AU_DOWNLOAD_OPER_STATUS__LOCAL_CACHED = 10;

	/**
	 * Status codes for configuration backup and restore, translated by
	 * cdbStatusToSoftwareEntryStatus. The same number means different things across the three
	 * status families (2 is IDLE here only for downloads, but AWAITING_DOWNLOAD for CDB and MGDL),
	 * so each value must go through the mapper of its own family.
	 */
	public static final int CDB_OPER_STATUS__NOT_INITED = 0;
	public static final int CDB_OPER_STATUS__IDLE = 1;
	public static final int CDB_OPER_STATUS__AWAITING_DOWNLOAD = 2;
	public static final int CDB_OPER_STATUS__DOWNLOADING = 3;
	public static final int CDB_OPER_STATUS__UPLOADING = 4;
	public static final int CDB_OPER_STATUS__AWAITING_RESTORE = 5;
	public static final int CDB_OPER_STATUS__RESTORING = 6;
	public static final int CDB_OPER_STATUS__COMPLETE = 7;
	public static final int CDB_OPER_STATUS__FAILED = 8;

	public static final int MGDL_OPER_STATUS__IDLE = 1;
	public static final int MGDL_OPER_STATUS__AWAITING_DOWNLOAD = 2;
	public static final int MGDL_OPER_STATUS__DOWNLOADING = 3;
	public static final int MGDL_OPER_STATUS__COMPLETE = 4;
	public static final int MGDL_OPER_STATUS__FAILED = 5;

	public static final int CDB_OPER__BACKUP = 1;
	public static final int CDB_OPER__RESTORE = 2;

	/**
	 * Class names used to build the MOID query patterns in getNeTime.
	 */
	protected static final String CLASS_DEVICE = "no.dravivio.im.vines.device.Device";
	protected static final String CLASS_TIMEPROTOCOL = "no.dravivio.im.vines.device.TimeProtocol";
	protected static final String ATTR_TIMEPROTOCOL = "TimeProtocol";
	protected static final String ATTR_TIMESTAMP = "Time";

	protected static final String ERR_CHECK_SSH_SERVER = "Please verify the SSH Server settings.";
	protected static final String ERR_INTERNAL_SERVER = "The internal server was probably not able to bind to the specified [interface:port].";
	protected static final String ERR_EXTERNAL_SERVER = "The system was not able to contact the external SSH Server.";
	
	public AuVINESNEModule() {
		super();
	}

	@Override
	public void initDownloadModules() {
		ISoftwareDestination d = new AuVINESDeviceDestination();
		// Registers the single "Device" module, of type NETWORK, paired with its destination.
		DownloadModule m = new DownloadModule(ne, "Device", DownloadModuleId.NETWORK, true);
		addDownloadModule(m, d);

	}

	@Override
	public int getFeatures() {
		// feature bit mask supported by this module
		return 128769;
	}

	@Override
	public boolean restart(Date resetTime) {
		// TODO: Implement restart
		return false;
	}

	/**
	 * Gives a new, empty SoftwareEntry on every call.
	 */
	@Override
	public SoftwareEntry getNeStatusInfo() {
		return new SoftwareEntry();
	}
	
	@Override
	public Date getNeTime() {
        MOID timeMoid = null;
		BSUtil bsUtil = BSUtil.getInstance();
		// just try to get the time from the device
		try {
			// Method 1:
			// look up the timeprotocol MOID directly, expecting exactly one match
			MOID timeMoidGhost = new MOID(CLASS_TIMEPROTOCOL, null, ne.getResourceId());
			// Zero matches and several matches both fall through to the second lookup, since only
			// a unique match is trusted.
			MOIDList list = bsUtil.getMgtService().queryMBeans(timeMoidGhost);
			if (list.size() == 1) {
				// the primary object was found
				timeMoid = (MOID)list.get(0);
			} else {
				// Method 2:
				// read the timeprotocol reference from the device attribute
				MOID deviceMoid = new MOID(CLASS_DEVICE, null, ne.getResourceId());
				MOIDList dlist = bsUtil.getMgtService().queryMBeans(deviceMoid);
				if (dlist.size() == 1) {
					// only one device found
					deviceMoid = (MOID)dlist.get(0);
					// If the attribute value is not an AttRef, the ClassCastException is caught by
					// the generic handler below, and the epoch is returned.
					AttRef tprot = (AttRef)bsUtil.getAttribute(deviceMoid, ATTR_TIMEPROTOCOL);
					if (tprot != null) {
						// now the time moid is known
						timeMoid = tprot.getMoid();
					}
				}
			}
			// A null value of the time attribute is passed back as null, not as the epoch.
			if (timeMoid != null) {
				// the time moid has been retrieved
				// get the time
				return (Date)bsUtil.getMgtService().getAttribute(timeMoid, ATTR_TIMESTAMP);
			}
		} catch (EquipmentCommunicationException ece) {
			// re-throw communication failures to the caller
			throw ece;
		} catch (Exception ex) {
			// unable to get ne time from device
			log.error("Unable to get the NE time", ex);
		}
        
		// return the epoch if something fails
		return new Date(0);
	}
	
	public static String extractServerIp(String serverIp) {
		int split = serverIp.indexOf(":");
		if (split != -1) {
			return serverIp.substring(0, split);
		} else {
			return serverIp;
		}
	}

	/**
	 * Takes everything after the first colon as the port. "host:2222" gives 2222. "host", "host:"
	 * and "host:abc" all give 22, because a missing or unparsable port falls back to the default.
	 * The parsed number is not range-checked.
	 */
	public static Integer extractServerPort(String serverIp) {
		int split = serverIp.indexOf(":");
		if (split != -1) {
			String port = serverIp.substring(split + 1);
			try {
				return new Integer(port);
			} catch (Exception ex) {
			}
		}
		return new Integer(22);
	}

	/**
	 * Takes the text after the first pipe and before the first dot after it, so
	 * "x|pkg_1_R2A.tar.gz" gives "pkg_1_R2A".
	 */
	public static String resolveSWName(String defFileName) {
		// strip everything up to and including the pipe
		int pipeIdx = defFileName.indexOf("|");
		if (pipeIdx != -1) {
			defFileName = defFileName.substring(pipeIdx + 1);
		}

		// cut off the extension
		int dot_idx = defFileName.indexOf(".");
		if (dot_idx != -1) {
			return defFileName.substring(0, dot_idx);
		} else {
			return defFileName;
		}
	}

	/**
	 * Returns "" when no dot follows the optional pipe prefix, or when the name cannot be parsed.
	 */
	public static String resolveSWVersion(String defFileName) {
		// strip everything up to and including the pipe
		int pipeIdx = defFileName.indexOf("|");
		if (pipeIdx != -1) {
			defFileName = defFileName.substring(pipeIdx + 1);
		}

		// cut off the extension
		int dot_idx = defFileName.indexOf(".");
		if (dot_idx != -1) {
			try {
				String fileName = defFileName.substring(0, dot_idx);
				
				// the r-state version follows the second underscore
				int firstDash = fileName.indexOf("_");
				// With fewer than two underscores, this index is -1, and the substring below
				// throws. The catch then returns "". For example, "pkg_V3.bin" gives "".
				int lastDash = fileName.indexOf("_", firstDash + 1);
				
				String majorVersionStr = fileName.substring(firstDash + 1, lastDash);
				// Everything after the second underscore is kept, so "pkg_V3_R2A_b" yields
				// "R2A_b".
				String minorVersionStr = fileName.substring(lastDash + 1);
				
				int variant = majorVersionStr.indexOf("V");
				if (variant != -1) {
					majorVersionStr = majorVersionStr.substring(variant + 1);
				}
				
				// Only the text after the second underscore is used. For "x|pkg_V3_R2A.bin",
				// fileName is "pkg_V3_R2A", and the result is "R-State R2A".
				return "R-State " + minorVersionStr;
			} catch (Throwable t) {
				// couldn't resolve the version
				return "";
			}
		}
		return "";
	}

	/**
	 * Maps a device download status to a SoftwareEntry status. Statuses without a case, including
	 * IDLE and NOT_INITED, map to 0.
	 */
	public static int swdlStatusToSoftwareEntryStatus(int status) {
		int seStatus = 0;
		switch (status) {
		case AU_DOWNLOAD_OPER_STATUS__AWAITING_DOWNLOAD:
			seStatus = SoftwareEntry.STATUS_AWAIT_DOWNLOAD;
			break;
		case AU_DOWNLOAD_OPER_STATUS__DOWNLOAD_FINISHED:
			seStatus = SoftwareEntry.STATUS_AWAIT_ACTIVATION;
			break;
		case AU_DOWNLOAD_OPER_STATUS__UPGRADE_SUCCESS:
			seStatus = SoftwareEntry.STATUS_FINISHED;
			break;
		case AU_DOWNLOAD_OPER_STATUS__UPGRADE_FAIL:
			seStatus = SoftwareEntry.STATUS_ERROR;
			break;
		case AU_DOWNLOAD_OPER_STATUS__DOWNLOADING:
			seStatus = SoftwareEntry.STATUS_DOWNLOAD;
			break;
		case AU_DOWNLOAD_OPER_STATUS__INIT_DOWNLOAD:
			seStatus = SoftwareEntry.STATUS_INIT_DOWNLOAD;
			break;
		case AU_DOWNLOAD_OPER_STATUS__LOCAL_CACHING:
			seStatus = SoftwareEntry.STATUS_LOCAL_CACHING;
			break;
		case AU_DOWNLOAD_OPER_STATUS__LOCAL_CACHED:
			seStatus = SoftwareEntry.STATUS_LOCAL_CACHED;
			break;
		}
		return seStatus;
	}

	/**
	 * IDLE, NOT_INITED and any other value without a case map to 0. UPLOADING maps to an upload
	 * status and RESTORING to an activating status, since a backup moves data off the device and a
	 * restore applies it.
	 */
	public static int cdbStatusToSoftwareEntryStatus(int status) {
		int seStatus = 0;
		switch (status) {
		case CDB_OPER_STATUS__AWAITING_DOWNLOAD:
			seStatus = SoftwareEntry.STATUS_AWAIT_DOWNLOAD;
			break;
		case CDB_OPER_STATUS__AWAITING_RESTORE:
			seStatus = SoftwareEntry.STATUS_AWAIT_ACTIVATION;
			break;
		case CDB_OPER_STATUS__COMPLETE:
			seStatus = SoftwareEntry.STATUS_FINISHED;
			break;
		case CDB_OPER_STATUS__DOWNLOADING:
			seStatus = SoftwareEntry.STATUS_DOWNLOAD;
			break;
		case CDB_OPER_STATUS__UPLOADING:
			seStatus = SoftwareEntry.STATUS_UPLOAD;
			break;
		case CDB_OPER_STATUS__RESTORING:
			seStatus = SoftwareEntry.STATUS_ACTIVATING;
			break;
		case CDB_OPER_STATUS__FAILED:
			seStatus = SoftwareEntry.STATUS_ERROR;
			break;
		}
		return seStatus;
	}
	
	/**
	 * Only four statuses have a case here. IDLE and unknown values map to 0.
	 */
	public static int mgdlStatusToSoftwareEntryStatus(int status) {
		int seStatus = 0;
		switch (status) {
		case MGDL_OPER_STATUS__AWAITING_DOWNLOAD:
			seStatus = SoftwareEntry.STATUS_AWAIT_DOWNLOAD;
			break;
		case MGDL_OPER_STATUS__COMPLETE:
			seStatus = SoftwareEntry.STATUS_FINISHED;
			break;
		case MGDL_OPER_STATUS__DOWNLOADING:
			seStatus = SoftwareEntry.STATUS_DOWNLOAD;
			break;
		case MGDL_OPER_STATUS__FAILED:
			seStatus = SoftwareEntry.STATUS_ERROR;
			break;
		}
		return seStatus;
	}

	/**
	 * Tells the framework to transfer files through the SSH daemon service.
	 */
	@Override
	public int getFileTransferServiceType() {
		return AuSWDownloadMBean.FT_SSHD;
	}

}
