// Stand-in for the framework's global locations: the product storage folder is "software" in the working
// directory (stubs/software when started as the README says); the SFTP service serves it.
package no.dravivio.common;

import java.io.File;

public class Globals
{
	public static File getProductStorageDir()
	{
		return new File("software");
	}
}
