// Stand-in for the management server's interface; MemoryServer is the in-memory implementation.
package no.dravivio.mgt;

import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.query.QueryPath;

public interface ManagementServer
{
	public Object getAttribute(MOID moid, String name) throws MBeanException;

	public AttributeList getAttributes(MOID moid, String[] names) throws MBeanException;

	public void setAttribute(MOID moid, Attribute att) throws MBeanException;

	public void setAttributes(MOID moid, AttributeList atts) throws MBeanException;

	public Object invoke(MOID moid, String operation, Object[] params, String[] signature) throws MBeanException;

	/** MOs matching the pattern; a null object id matches every instance. */
	public MOIDList queryMBeans(MOID pattern);

	public MOIDList queryMBeans(QueryPath path);

	public String getEquipmentType(RID resource);

	public void executeBatch(Batch batch);

	public FeatureSet getFeatures(MOID moid, boolean refresh);

	public void addNotificationListener(NotificationListener l, NotificationFilter f, Object handback);

	public void removeNotificationListener(NotificationListener l);
}
