// Stand-in for the MBean interface of the Ethernet element's services handler (what MBeanProxy answers).
package no.dravivio.im.tech.es;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

public interface EthernetServicesHandlerMBean
{
	/** Prepares a port to become a UNI (e.g. its layer, "PortPrepLayer"). */
	public Object prepareUNISource(MOID port, AttributeList atts);
}
