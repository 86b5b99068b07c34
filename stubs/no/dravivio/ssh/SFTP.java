// Stand-in for the server's embedded SFTP service (MBean "no.dravivio.ssh.SFTP"): serves the product storage
// folder on this machine's loopback address. A registration makes a user (named by its key) with a key
// pair made with the JDK; that user may fetch the registered file, or put files. The simulated elements
// transfer through get/put, which check the address, the host key and the user's key as an SSH login does.
package no.dravivio.ssh;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.Globals;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.deploy.Component;
import no.dravivio.mgt.deploy.ComponentListImpl;
import no.dravivio.ssh.common.TMNAuthenticationProvider;

public class SFTP implements SFTPMBean, Mo
{
	public static final MOID MOID = new MOID("no.dravivio.ssh.SFTP", "SFTP", new RID("DBResource"));
	public static final int PORT = 2222;
	private static final SFTP INSTANCE = new SFTP();
	/** The folder each transfer type lives in, under the root. */
	private static final Map FOLDERS = new HashMap(Map.of("NR", "NR", "CDB", "CFG", "SRT", "SRT"));
	private KeyPair hostKey;
	/** user -> {public key, type, registered file or null for an upload} */
	private final Map users = new HashMap();

	/** The one SFTP service of this machine. */
	public static SFTP getInstance()
	{
		return INSTANCE;
	}

	public MOID getId()
	{
		return MOID;
	}

	private static File root()
	{
		return Globals.getProductStorageDir();
	}

	public synchronized boolean isImplementationRunning()
	{
		return hostKey != null;
	}

	public synchronized void startImplementation() throws Exception
	{
		hostKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		System.setProperty("com.maverick.sshd.vfs.VFSRoot", root().getAbsolutePath());
	}

	public Boolean getIsEmbeddedImplementation()
	{
		return Boolean.TRUE;
	}

	public String getExternalSoftwareRoot()
	{
		return "";
	}

	/** The server listens on the loopback interface. */
	public String accessibleServerIP(String localIf)
	{
		return InetAddress.getLoopbackAddress().getHostAddress() + ":" + PORT;
	}

	public synchronized Map<String, Object> registerDownload(String key, String type, String file)
	{
		return register(key, type, file);
	}

	public synchronized Map<String, Object> registerUpload(String key, String type)
	{
		return register(key, type, null);
	}

	private Map<String, Object> register(String user, String type, String file)
	{
		if (hostKey == null)
		{
			throw new IllegalStateException("SFTP server is not running");
		}
		KeyPair k;
		try
		{
			k = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		}
		catch (java.security.GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
		users.put(user, new Object[] {k.getPublic(), type, file});
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("user-name", user);
		m.put("host-key", pem("PUBLIC KEY", hostKey.getPublic().getEncoded()));
		m.put("private-key", pem("PRIVATE KEY", k.getPrivate().getEncoded()));
		return m;
	}

	private static byte[] pem(String what, byte[] der)
	{
		return ("-----BEGIN " + what + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
				+ "\n-----END " + what + "-----\n").getBytes(StandardCharsets.US_ASCII);
	}

	public synchronized void unRegisterDownload(String key)
	{
		users.remove(key);
	}

	/** The files in the type's folder: NR files named "<part number>_<ics>...", CFG files "<name>.<brand>.cdb". */
	public String retrieveFilesForEquipment(String type, String partNumber, String eqType)
	{
		Component c = ComponentListImpl.getInstance().getComponent(eqType);
		String brand = c == null || c.getProperty("UserLabel") == null ? eqType : c.getProperty("UserLabel").toString().replace(' ', '_').replace('.', '_');
		File[] files = new File(root(), type).listFiles();
		Arrays.sort(files == null ? new File[0] : files);
		StringBuilder b = new StringBuilder("<files>");
		for (int i = 0; files != null && i < files.length; i++)
		{
			String n = files[i].getName();
			String name = n.substring(0, n.lastIndexOf('.') < 0 ? n.length() : n.lastIndexOf('.'));
			String stem = n.substring(0, n.indexOf('.') < 0 ? n.length() : n.indexOf('.'));
			String ics = stem.indexOf('_') < 0 ? "" : stem.substring(stem.indexOf('_') + 1);
			if (files[i].isFile() && (partNumber != null ? n.startsWith(partNumber + "_") : n.endsWith("." + brand + ".cdb")))
			{
				b.append("<entries><name>").append(name).append("</name><ics>").append(ics)
						.append("</ics><date>").append(files[i].lastModified()).append("</date><file>").append(type + "/" + n)
						.append("</file></entries>");
			}
		}
		return b.append("</files>").toString();
	}

	/** Fetches a file as the NE's SFTP client does (the user's home first, then the served folders). */
	public byte[] get(String address, int port, String hostKeyText, String user, String privateKey, String path) throws IOException
	{
		Object[] u = login(address, port, hostKeyText, user, privateKey);
		String file = (String) u[2];
		if (file == null || !new File(path).getName().equals(new File(file).getName()))
		{
			throw new IOException("Permission denied: " + path);
		}
		File[] tries = {new File(TMNAuthenticationProvider.getHome(user), path), new File(root(), path),
				new File(new File(root(), (String) FOLDERS.get(u[1])), path)};
		for (int i = 0; i < tries.length; i++)
		{
			if (tries[i].isFile())
			{
				return Files.readAllBytes(tries[i].toPath());
			}
		}
		throw new FileNotFoundException("No such file: " + path);
	}

	/** Stores a file as the NE's SFTP client does; the user must be registered for an upload. */
	public void put(String address, int port, String hostKeyText, String user, String privateKey, String path, byte[] data) throws IOException
	{
		Object[] u = login(address, port, hostKeyText, user, privateKey);
		if (u[2] != null)
		{
			throw new IOException("Permission denied: " + path);
		}
		File f = new File(root(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	/** Checks the server address and host key, then the user's key (a signature the registered public key verifies). */
	private synchronized Object[] login(String address, int port, String hostKeyText, String user, String privateKey) throws IOException
	{
		if (hostKey == null || !(InetAddress.getLoopbackAddress().getHostAddress() + ":" + PORT).equals(address + ":" + port))
		{
			throw new IOException("Connection refused: " + address + ":" + port);
		}
		if (!new String(pem("PUBLIC KEY", hostKey.getPublic().getEncoded()), StandardCharsets.US_ASCII).equals(hostKeyText))
		{
			throw new IOException("Host key verification failed");
		}
		Object[] u = (Object[]) users.get(user);
		try
		{
			byte[] challenge = new byte[32];
			new SecureRandom().nextBytes(challenge);
			PrivateKey k = KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey.replaceAll("-----[A-Z ]+-----|\\s", ""))));
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initSign(k);
			s.update(challenge);
			byte[] sig = s.sign();
			s.initVerify((PublicKey) u[0]);
			s.update(challenge);
			if (s.verify(sig))
			{
				return u;
			}
		}
		catch (Exception e)
		{
			// a bad key or an unknown user
		}
		throw new IOException("Permission denied (publickey) for " + user);
	}
}
