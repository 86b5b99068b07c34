/*
 * Connects one network element type to software and configuration download. It registers a device
 * download module and a configuration download module, and it reads the element's clock through
 * the management service. Static helpers split "host:port" strings, derive a software name and
 * version from a file name, and translate three families of numeric status codes into
 * SoftwareEntry status values. The static helpers keep no state and need no instance, while
 * initDownloadModules and getNeTime work on the inherited ne element.
 */
package no.dravivio.bs.swdl.module;

import java.util.Date;

import no.dravivio.bs.swdl.DownloadModule;
import no.dravivio.bs.swdl.DownloadModuleId;
import no.dravivio.bs.swdl.ISoftwareDestination;
import no.dravivio.bs.swdl.NEModule;
import no.dravivio.bs.swdl.SWDownloadMBean;
import no.dravivio.bs.swdl.SoftwareEntry;
import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.Logger;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.EquipmentCommunicationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

public class VINESNEModule extends NEModule
{

  /**
   * Shared by all instances; in this class only getNeTime writes to it, to record a failure before
   * falling back to the epoch.
   */
  protected static Logger log = Logger.getLogger();

  // Download_Oper_status
  public static final int DOWNLOAD_OPER_STATUS__NOT_INITED            = 0;
  /**
   * swdlStatusToSoftwareEntryStatus has a case for every code in this group except NOT_INITED and
   * IDLE, which both come out as 0.
   */
  public static final int DOWNLOAD_OPER_STATUS__IDLE                  = 1;
  public static final int DOWNLOAD_OPER_STATUS__INIT_DOWNLOAD         = 2;
  public static final int DOWNLOAD_OPER_STATUS__AWAITING_DOWNLOAD     = 3;
  public static final int DOWNLOAD_OPER_STATUS__DOWNLOADING           = 4;
  public static final int DOWNLOAD_OPER_STATUS__FLASHING              = 5;
  public static final int DOWNLOAD_OPER_STATUS__AWAITING_ACTIVATION   = 6;
  public static final int DOWNLOAD_OPER_STATUS__ACTIVATING            = 7;
  public static final int DOWNLOAD_OPER_STATUS__COMPLETE              = 8;
  public static final int DOWNLOAD_OPER_STATUS__ROLLBACK              = 9;
  public static final int DOWNLOAD_OPER_STATUS__NR_ALIGN              = 10;
  public static final int DOWNLOAD_OPER_STATUS__FAILED                = 11;
  public static final int DOWNLOAD_OPER_STATUS__AWAITING_COMMIT      = 12;

  // CDB operation status
  public static final int CDB_OPER_STATUS__NOT_INITED          = 0;
  /**
   * cdbStatusToSoftwareEntryStatus has no case for NOT_INITED or IDLE, so both map to 0.
   */
  public static final int CDB_OPER_STATUS__IDLE                = 1;
  public static final int CDB_OPER_STATUS__AWAITING_DOWNLOAD   = 2;
  public static final int CDB_OPER_STATUS__DOWNLOADING         = 3;
  public static final int CDB_OPER_STATUS__UPLOADING           = 4;
  public static final int CDB_OPER_STATUS__AWAITING_RESTORE    = 5;
  public static final int CDB_OPER_STATUS__RESTORING           = 6;
  public static final int CDB_OPER_STATUS__COMPLETE            = 7;
  public static final int CDB_OPER_STATUS__FAILED              = 8;

  // CDB Manager download status
  public static final int MGDL_OPER_STATUS__IDLE                 = 1;
  /**
   * IDLE is the only code in this group without a case in mgdlStatusToSoftwareEntryStatus, so it
   * maps to 0.
   */
  public static final int MGDL_OPER_STATUS__AWAITING_DOWNLOAD    = 2;
  public static final int MGDL_OPER_STATUS__DOWNLOADING          = 3;
  public static final int MGDL_OPER_STATUS__COMPLETE             = 4;
  public static final int MGDL_OPER_STATUS__FAILED               = 5;

  // CDB Kernel: CDBOperation
  public static final int CDB_OPER__BACKUP  = 1;
  public static final int CDB_OPER__RESTORE = 2;


  /**
   * Class names used as query patterns in getNeTime to locate the time bean for this element's
   * resource.
   */
  protected static final String CLASS_DEVICE       = "no.dravivio.im.vines.device.Device";
  protected static final String CLASS_TIMEPROTOCOL = "no.dravivio.im.vines.device.TimeProtocol";

  /**
   * TimeProtocol is read from the device bean and must hold an AttRef, and Time is read from the
   * time bean and must hold a Date.
   */
  protected static final String ATTR_TIMEPROTOCOL  = "TimeProtocol";
  protected static final String ATTR_TIMESTAMP     = "Time";

  protected static final String ERR_CHECK_SSH_SERVER      = "Please verify the SSH Server settings.";
  protected static final String ERR_INTERNAL_SERVER       = "The internal server was probably not able to bind to the specified [interface:port].";
  protected static final String ERR_EXTERNAL_SERVER       = "The system was not able to contact the external SSH Server.";




  /**
   * Pairs each download module with its destination, giving the device module the NETWORK id and
   * the configuration module the CONFIG id.
   */
  @Override
  public void initDownloadModules()
  {

    ISoftwareDestination d = new VINESDeviceDestination();
    DownloadModule m = new DownloadModule(ne, "Device", DownloadModuleId.NETWORK, true);
    addDownloadModule(m, d );

    d = new VINESConfigDestination();
    m = new DownloadModule(ne, "Configuration", DownloadModuleId.CONFIG, false);
    addDownloadModule(m, d);

  }





  /**
   * Returns info on what this module can do
   */
  @Override
  public int getFeatures()
  {
    // Constant value, independent of the element's state or of any earlier calls.
    return 128769;
  }

  /**
   * No restart for M12
   */
  @Override
  public boolean restart(java.util.Date resetTime)
  {
    // Returns false for every reset time without contacting the element.
    return false;
  }

  @Override
  public SoftwareEntry getNeStatusInfo()
  {
    // A new default-constructed entry on each call; nothing is read from the element.
    return new SoftwareEntry();
  }


  /**
   * Get the NE time
   */
  @Override
  public Date getNeTime()
  {

    // Stays null unless one of the two lookups below finds the time bean, and null leads to the
    // epoch return at the end.
    MOID timeMoid = null;
    BSUtil bsUtil = BSUtil.getInstance();
    try
    {

      // First try the TimeProtocol ghost
      MOID timeMoidGhost = new MOID(CLASS_TIMEPROTOCOL, null, ne.getResourceId());
      // A match is accepted only if exactly one bean is found; zero or several results send the
      // lookup to the device path.
      MOIDList list = bsUtil.getMgtService().queryMBeans(timeMoidGhost);

      // Success get the moid
      if (list.size() == 1)
      {
        timeMoid = (MOID)list.get(0);
      } else
      {
        // Else try the old way
        // Get the MOID of the device MBean
        MOID deviceMoid = new MOID(CLASS_DEVICE, null, ne.getResourceId());
        // The same single-match rule applies to the device bean; otherwise timeMoid stays null.
        MOIDList dlist = bsUtil.getMgtService().queryMBeans(deviceMoid);
        if (dlist.size() == 1)
        {
          // Get the TimeProtocol MOID and fetch the attribute
          deviceMoid = (MOID)dlist.get(0);
          // The device's TimeProtocol attribute is a reference whose MOID names the time bean, and
          // a null reference leaves timeMoid null.
          AttRef tprot = (AttRef)bsUtil.getAttribute(deviceMoid, ATTR_TIMEPROTOCOL);

          if (tprot != null)
          {
            timeMoid = tprot.getMoid();
          }
        }
      }

      // Fetch the current time
      if (timeMoid != null)
      {
        // A value that is not a Date raises ClassCastException, which the generic catch logs
        // before falling back to the epoch.
        return (Date)bsUtil.getMgtService().getAttribute(timeMoid, ATTR_TIMESTAMP);
      }



    }catch(EquipmentCommunicationException ece)
    {
      // Communication failures reach the caller instead of becoming the epoch value, so an
      // unreachable element is not reported as time zero.
      throw ece;
    }catch(Exception ex)
    {
      // Any other failure is logged and control falls through to return new Date(0).
      log.error("Unable to get the NE time", ex);
    }

    // Return 0 :)
    return new java.util.Date(0);

  }

  /**
   * Extract the server ip addition.
   *
   * 203.0.113.1:22
   *
   */
  public static String extractServerIp(String serverIp)
  {

    int split = serverIp.indexOf(":");
    if( split != -1 )
    {
      return serverIp.substring(0, split);
    }

    return serverIp;

  }

  /**
   * Extract the server port
   */
  public static Integer extractServerPort(String serverIp)
  {

    // The port is 22 both without a colon and when the text after the first colon fails to parse;
    // "host:abc" and "host:" give 22, while "host:2222" gives 2222.
    int split = serverIp.indexOf(":");
    if( split != -1 )
    {
      String port = serverIp.substring(split+1);
      try
      {
        return new Integer(port);
      }catch(Exception ex)
      {
      }
    }

    return new Integer(22);
  }

  /**
   * @param defFileName The name of the DEF file(may also have the [Server:Port] pre-pended).
   * @return The name of the M12 software file(M12Dist_R3PRC1_END.sfs -> M12Dist_R3PRC1_END)
   */
  public static String resolveSWName(String defFileName)
  {

    // Extract the file name if the [User Name@Password] is pre-pended
    int pipeIdx = defFileName.indexOf("|");
    // Drops everything up to and including the first '|', so "x|M12Dist_R3PRC1_END.sfs" becomes
    // "M12Dist_R3PRC1_END.sfs".
    if( pipeIdx != -1 )
    {
      defFileName = defFileName.substring(pipeIdx+1);
    }

    // Cuts at the first dot, not the last, so "a.b.sfs" yields "a"; a name without a dot is
    // returned unchanged.
    int dot_idx = defFileName.indexOf(".");
    if( dot_idx != -1 )
    {
      return defFileName.substring(0, dot_idx);
    }
    return defFileName;
  }

  /**
   * @param defFileName The name of the DEF file(may also have the [Server:Port] pre-pended).
   * @return The software version of the M12 software file(M12Dist_R3PRC1_END.sfs -> R-State END)
   */
  public static String resolveSWVersion(String defFileName)
  {

    // Extract the file name if the [User Name@Password] is pre-pended
    int pipeIdx = defFileName.indexOf("|");
    // Same prefix stripping as resolveSWName.
    if( pipeIdx != -1 )
    {
      defFileName = defFileName.substring(pipeIdx+1);
    }

    // A name without a dot skips parsing and gives the empty string.
    int dot_idx = defFileName.indexOf(".");
    if( dot_idx != -1 )
    {
      try
      {
        String fileName = defFileName.substring(0, dot_idx);
        // For "M12Dist_R3PRC1_END", firstDash is 7 and lastDash 14, giving "R3PRC1" and "END".
        int firstDash  = fileName.indexOf("_");
        // With fewer than two underscores lastDash is -1, so substring throws and the catch turns
        // it into "". With more than two, the rest stays together: "a_b_c_d" gives "c_d".
        int lastDash   = fileName.indexOf("_", firstDash+ 1);
        String majorVersionStr = fileName.substring(firstDash+1, lastDash);
        String minorVersionStr = fileName.substring(lastDash + 1);

        int variant = majorVersionStr.indexOf("V");
        if( variant != -1 )
        {
          majorVersionStr = majorVersionStr.substring(variant + 1);
        }

        // Only the text after the second underscore reaches the result.
        return "R-State " + minorVersionStr;

      }catch(Throwable t)
      {
      }
    }

    return "";

  }


  /**
   * MON Flash Status
   */
  public static int swdlStatusToSoftwareEntryStatus(int status)
  {
    // Codes without a case, and any unknown value, leave 0.
    int seStatus = 0;

    switch (status)
    {
      case DOWNLOAD_OPER_STATUS__AWAITING_DOWNLOAD:
        seStatus = SoftwareEntry.STATUS_AWAIT_DOWNLOAD;
        break;
      case DOWNLOAD_OPER_STATUS__INIT_DOWNLOAD:
        seStatus = SoftwareEntry.STATUS_INIT_DOWNLOAD;
        break;
      case DOWNLOAD_OPER_STATUS__DOWNLOADING:
        seStatus = SoftwareEntry.STATUS_DOWNLOAD;
        break;

      case DOWNLOAD_OPER_STATUS__FLASHING:
        seStatus = SoftwareEntry.STATUS_FLASHING;
        break;

      case DOWNLOAD_OPER_STATUS__AWAITING_ACTIVATION:
        seStatus = SoftwareEntry.STATUS_AWAIT_ACTIVATION;
        break;

      // AWAITING_COMMIT maps to the NR commit wait state, separate from STATUS_AWAIT_ACTIVATION.
      case DOWNLOAD_OPER_STATUS__AWAITING_COMMIT:
        seStatus = SoftwareEntry.STATUS_AWAIT_NR_COMMIT;
        break;

      case DOWNLOAD_OPER_STATUS__ACTIVATING:
        seStatus = SoftwareEntry.STATUS_ACTIVATING;
        break;
      case DOWNLOAD_OPER_STATUS__COMPLETE:
        seStatus = SoftwareEntry.STATUS_FINISHED;
        break;
      case DOWNLOAD_OPER_STATUS__ROLLBACK:
        seStatus = SoftwareEntry.STATUS_ROLLBACK;
        break;
      case DOWNLOAD_OPER_STATUS__NR_ALIGN:
        seStatus = SoftwareEntry.STATUS_NR_ALIGNMENT;
        break;
      case DOWNLOAD_OPER_STATUS__FAILED:
        seStatus = SoftwareEntry.STATUS_ERROR;
        break;


    }

    return seStatus;
  }

  /**
   * CDB Config Status
   */
  public static int cdbStatusToSoftwareEntryStatus(int status)
  {
    // NOT_INITED, IDLE and unknown codes fall through the switch and return 0.
    int seStatus = 0;

    switch (status)
    {
      case CDB_OPER_STATUS__AWAITING_DOWNLOAD:
        seStatus = SoftwareEntry.STATUS_AWAIT_DOWNLOAD;
        break;
      case CDB_OPER_STATUS__UPLOADING:
        seStatus = SoftwareEntry.STATUS_UPLOAD;
        break;
      case CDB_OPER_STATUS__DOWNLOADING:
        seStatus = SoftwareEntry.STATUS_DOWNLOAD;
        break;
      case CDB_OPER_STATUS__COMPLETE:
        seStatus = SoftwareEntry.STATUS_FINISHED;
        break;
      // Restore steps reuse the activation states: AWAITING_RESTORE becomes
      // STATUS_AWAIT_ACTIVATION and RESTORING becomes STATUS_ACTIVATING.
      case CDB_OPER_STATUS__AWAITING_RESTORE:
        seStatus = SoftwareEntry.STATUS_AWAIT_ACTIVATION;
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
   * CDB Manager Config Status
   */
  public static int mgdlStatusToSoftwareEntryStatus(int status)
  {
    // IDLE and unknown codes return 0.
    int seStatus = 0;

    switch (status)
    {
      case MGDL_OPER_STATUS__AWAITING_DOWNLOAD:
        seStatus = SoftwareEntry.STATUS_AWAIT_DOWNLOAD;
        break;
      case MGDL_OPER_STATUS__DOWNLOADING:
        seStatus = SoftwareEntry.STATUS_DOWNLOAD;
        break;
      case MGDL_OPER_STATUS__COMPLETE:
        seStatus = SoftwareEntry.STATUS_FINISHED;
        break;
      case MGDL_OPER_STATUS__FAILED:
        seStatus = SoftwareEntry.STATUS_ERROR;
        break;

    }

    return seStatus;
  }

  @Override
  public int getFileTransferServiceType()
  {
    // Chooses SWDownloadMBean.FT_SSHD as the transfer type for this element.
    return SWDownloadMBean.FT_SSHD;
  }
  

} // VINESNEModule
