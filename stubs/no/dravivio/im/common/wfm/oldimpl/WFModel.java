// Stand-in for the workflow framework's model: the attributes of a wizard, bound to one network element.
package no.dravivio.im.common.wfm.oldimpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.Logger;
import no.dravivio.common.config.ContId;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;

public class WFModel
{
	protected ManagementServer server;
	protected Logger log = Logger.getLogger(getClass());
	private final Map attributes = new LinkedHashMap();
	private MOID ne;

	public WFModel() throws MBeanException
	{
	}

	public void setManagementServer(ManagementServer server) throws MBeanException
	{
		this.server = server;
	}

	public ManagementServer getManagementServer()
	{
		return server;
	}

	/** Binds the model to the network element the workflow runs on. */
	public void setNeMoid(MOID ne)
	{
		this.ne = ne;
	}

	public MOID getNeMoid()
	{
		return ne;
	}

	public RID getResourceId()
	{
		return ne == null ? null : ne.getResourceId();
	}

	public ContId getContraintContainerId()
	{
		return new ContId(getResourceId().getId());
	}

	public boolean isFeatureEnabled(String feature)
	{
		return server.getFeatures(ne, false).isEnabled(feature);
	}

	/** Hook that adds the attributes; called once the server and the NE are known. */
	protected void initAttributes() throws MBeanException
	{
	}

	public void add(ModelAttribute att)
	{
		att.model = this;
		attributes.put(att.getName(), att);
	}

	public ModelAttribute getAttribute(String name)
	{
		return (ModelAttribute) attributes.get(name);
	}

	public Collection getAttributes()
	{
		return new ArrayList(attributes.values());
	}

	public Object getValue(String name)
	{
		return getAttribute(name).getValue();
	}

	/** Sets the attribute through its setValue; it counts as set and dirty from then on. */
	public void set(String name, Object value)
	{
		ModelAttribute a = getAttribute(name);
		a.setValue(value);
		a.setDirty(true);
		a.set = true;
	}

	/** As set(name, value); dirty only when markDirty. */
	public void set(String name, Object value, boolean markDirty)
	{
		ModelAttribute a = getAttribute(name);
		a.setValue(value);
		a.setDirty(markDirty || a.isDirty());
		a.set = true;
	}

	/** True once the attribute was set after its creation or last clear. */
	public boolean isAttributeSet(String name)
	{
		ModelAttribute a = getAttribute(name);
		return a != null && a.set;
	}

	/** Commits every committable attribute, in order; true when all succeed. */
	public boolean commit(IStatusFeedback fb)
	{
		boolean rc = true;
		for (Iterator i = getAttributes().iterator(); i.hasNext();)
		{
			Object a = i.next();
			if (a instanceof Committable)
			{
				rc = ((Committable) a).commit(fb) && rc;
			}
		}
		return rc;
	}

	/** Models that commit in steps override this; the base model has no steps. */
	public boolean commit(IMultiStatusFeedback mfb)
	{
		return true;
	}

	public void cleanUp()
	{
		for (Iterator i = getAttributes().iterator(); i.hasNext();)
		{
			Object a = i.next();
			if (a instanceof Committable)
			{
				((Committable) a).cleanUp();
			}
		}
	}
}
