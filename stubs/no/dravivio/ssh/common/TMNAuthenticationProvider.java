// Stand-in for the SSH server's user authentication: where each SFTP user's home folder is.
package no.dravivio.ssh.common;

import java.io.File;

import no.dravivio.common.Globals;

public class TMNAuthenticationProvider
{
	/** The home folder of the user: home/<user> in the product storage folder. */
	public static String getHome(String userId)
	{
		return new File(new File(Globals.getProductStorageDir(), "home"), userId).getPath();
	}
}
