// Stand-in for the server's SFTP service MBean interface.
package no.dravivio.ssh;

import no.dravivio.common.swdl.FileTransferService;

public interface SFTPMBean extends FileTransferService
{
	/** The software root of an external server ("" for the embedded one). */
	public String getExternalSoftwareRoot();
}
