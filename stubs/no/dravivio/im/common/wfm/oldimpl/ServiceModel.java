// Stand-in for the workflow framework's model of a service wizard.
package no.dravivio.im.common.wfm.oldimpl;

import no.dravivio.mgt.MBeanException;

public class ServiceModel extends WFModel
{
	public ServiceModel() throws MBeanException
	{
	}
}
