// Stand-in for the framework's file-transfer service interface (what the NEs fetch software from and put
// backups to).
package no.dravivio.common.swdl;

import java.util.Map;

public interface FileTransferService
{
	public boolean isImplementationRunning();

	public void startImplementation() throws Exception;

	public Boolean getIsEmbeddedImplementation();

	/** "ip:port" of the server as seen from the given local interface. */
	public String accessibleServerIP(String localIf);

	/** Lets the user "key" fetch the file; answers "user-name" (String), "host-key" and "private-key" (byte[]). */
	public Map<String, Object> registerDownload(String key, String type, String file);

	/** Lets the user "key" put files of the type; answers as registerDownload. */
	public Map<String, Object> registerUpload(String key, String type);

	public void unRegisterDownload(String key);

	/** The files of the type for the part number and equipment type, as XML ("entries" elements). */
	public String retrieveFilesForEquipment(String type, String partNumber, String eqType);
}
