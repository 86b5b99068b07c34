// Stand-in for the framework's network helper.
package no.dravivio.common.util;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class NetworkUtil
{
	/** The local address this host uses to reach remoteHost (a UDP connect picks the route; nothing is sent). */
	public static String getLocalAddress(String remoteHost, int port)
	{
		try (DatagramSocket s = new DatagramSocket())
		{
			s.connect(new InetSocketAddress(remoteHost, port));
			return s.getLocalAddress().getHostAddress();
		}
		catch (Exception e)
		{
			throw new IllegalStateException("No route to " + remoteHost + ": " + e.getMessage());
		}
	}
}
