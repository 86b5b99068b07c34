package no.dravivio.bs.swdl;

import java.util.ArrayList;
import java.util.Date;

import no.dravivio.common.Env;
import no.dravivio.mgt.MOID;

/**
 * A network element end point that lists, downloads, uploads and invokes software for one
 * DownloadModule.
 */
public interface ISoftwareDestination {
	public static final int LICENSE_NONE = -1;
	public static final int LICENSE_FILE = 0;
	public static final int LICENSE_KEY = 1;

    public static final int STATUS_IDLE = 0;
    public static final int STATUS_WORKING = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_SUCCESS = 3;
    public static final int STATUS_RESTARTING = 4;

    /**
     * The flag selects the bank list (true) rather than other software.
     */
    public ArrayList getSoftware(boolean bank);	

	/**
	* Used to download a single file.
	* @param entry The entry/file/software to download
	* @param sTime Time to start the download 
	* @param force Force the transfer
	* @param statusFnc The statusFunction callback (implementation of IDownloadStatus)
	*/	
    public void startDownload(SoftwareEntry entry, Date sTime, boolean force, IDownloadStatus statusFnc);	
	
	/**
	* Used to initialize the download.
	*/
    public void initDownload(DownloadDataSet dataSet);
	
	/**
	* Used to download a package of multiple files/images.
	*/
    public void startDownload(DownloadDataSet dataSet, IDownloadStatus statusFnc);		
	
	/**
	* Cancel the download of the given data set.
	*/
    public void cancelDownload(DownloadDataSet dataSet);
	
	/**
	* Set the Network Element Id.
	*/
    public void setNE(MOID ne);
	
	/**
	* Returns the Network Element Id.
	*/
    public MOID getNE();
	
    /**
     * NEModule calls setNE, setModule, setNeModule and setConfig, in that order, before it first
     * asks for software.
     */
    public void setModule(DownloadModule module);
	
    public void setNeModule(NEModule nemodule);
	
    public DownloadModule getModule();

	/**
	* Returns the download progress.
	*/
    public int getProgress(SoftwareEntry entry);
	
	/**
	* Start upload of files from the network element.
	*/
    public void startUpload(DownloadDataSet dataSet, IDownloadStatus statusFnc);

	/**
	* Set the configuration of the NE in the destination
	*/
	public void setConfig(Env config);

	public Env getConfig(Env defaults);

    /**
     * Returns the status of this destination
     */
    public int getStatus();


    public String getPartNumber();
	
	/**
	* Restart the NE
	* @param time The time at which the NE should be restarted
	*/
    public boolean restart(Date time);
	
	/**
	* Invoke the downloaded software.
	*/
    public boolean invoke(DownloadDataSet dataSet);
}
