// Stand-in for the management server that hosts these parts: managed objects held in memory with typed
// attributes, tables of row MOs, parent/child relations, operations that the simulated elements register
// per class, Java MBeans registered under a MOID, and notifications to listeners.
package no.dravivio.mgt;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.relation.RelationResult;
import no.dravivio.mgt.relation.RelationService;

public class MemoryServer implements ManagementServer, ManagedResource, RelationService
{
	/** An operation of a simulated MO class. */
	public interface Operation
	{
		public Object invoke(MemoryServer ms, MOID target, Object[] args) throws Exception;
	}

	static class Node
	{
		MOID id;
		Map atts = new LinkedHashMap();
		List rows;
		Object bean;
	}

	private final Map nodes = new LinkedHashMap();
	private final List relations = new ArrayList();
	private final Map operations = new HashMap();
	private final Map interfaces = new HashMap();
	private final List listeners = new ArrayList();
	private final List shutdownListeners = new ArrayList();
	private final Set features = new HashSet();
	private final Map superclasses = new HashMap();
	private int rowSeq;

	// ---- building the content ----

	/** Creates the MO, or adds the attributes to the one there. */
	public synchronized MOID create(MOID id, AttributeList atts)
	{
		Node n = (Node) nodes.get(id);
		if (n == null)
		{
			n = new Node();
			n.id = id;
			nodes.put(id, n);
		}
		for (int i = 0; atts != null && i < atts.size(); i++)
		{
			Attribute a = atts.getAttribute(i);
			n.atts.put(a.getName(), a.getValue());
		}
		return id;
	}

	/** Creates a table MO; its rows are MOs of their own. */
	public synchronized MOID createTable(MOID id)
	{
		create(id, null);
		Node n = (Node) nodes.get(id);
		if (n.rows == null)
		{
			n.rows = new ArrayList();
		}
		return id;
	}

	/** Adds a row MO to a table; a null row id gets the next "<table oid>.<n>". */
	public synchronized MOID addRow(MOID table, MOID row, AttributeList atts)
	{
		Node t = node(table);
		if (row == null)
		{
			row = new MOID(table.getClassname(), table.getObjectId().getId() + "." + (++rowSeq), table.getResourceId());
		}
		create(row, atts);
		if (!t.rows.contains(row))
		{
			t.rows.add(row);
		}
		return row;
	}

	/** Registers a Java MBean under the MOID; a DefaultMo or DefaultDynamicMBean gets this as its resource. */
	public synchronized void register(MOID id, Object bean)
	{
		create(id, null);
		node(id).bean = bean;
		if (bean instanceof DefaultMo)
		{
			((DefaultMo) bean).resource = this;
		}
	}

	public synchronized void relate(String relation, MOID parent, MOID child)
	{
		relations.add(new Object[] {relation, parent, child});
	}

	/** Removes an MO, its rows, its relations and its place in any table. */
	public synchronized void remove(MOID id)
	{
		Node n = (Node) nodes.remove(id);
		if (n != null && n.rows != null)
		{
			for (Iterator i = new ArrayList(n.rows).iterator(); i.hasNext();)
			{
				remove((MOID) i.next());
			}
		}
		for (Iterator i = nodes.values().iterator(); i.hasNext();)
		{
			Node t = (Node) i.next();
			if (t.rows != null)
			{
				t.rows.remove(id);
			}
		}
		for (Iterator i = relations.iterator(); i.hasNext();)
		{
			Object[] r = (Object[]) i.next();
			if (id.equals(r[1]) || id.equals(r[2]))
			{
				i.remove();
			}
		}
	}

	/** Registers an operation of every MO of the class; one named "get" runs before each attribute read. */
	public synchronized void operation(String classname, String name, Operation op)
	{
		operations.put(classname + "#" + name, op);
	}

	/** The MBean interface MBeanProxy gives for MOs of the class. */
	public synchronized void mbeanInterface(String classname, Class iface)
	{
		interfaces.put(classname, iface);
	}

	/** Declares that MOs of classname are also MOs of superclass (a query by the superclass finds them). */
	public synchronized void subclass(String classname, String superclass)
	{
		superclasses.put(classname, superclass);
	}

	/** True when the pattern matches the MOID, its class or one of the class's superclasses. */
	private boolean matches(MOID pattern, MOID m)
	{
		for (String c = m.getClassname(); c != null; c = (String) superclasses.get(c))
		{
			if (pattern.matches(new MOID(c, m.getObjectId().getId(), m.getResourceId())))
			{
				return true;
			}
		}
		return false;
	}

	public synchronized void enableFeature(String name)
	{
		features.add(name);
	}

	/** True when the MO exists. */
	public synchronized boolean exists(MOID id)
	{
		return resolve(id) != null;
	}

	/** The rows of a table, in order. */
	public synchronized MOIDList rows(MOID table)
	{
		return new MOIDList(node(table).rows);
	}

	/** The MO's stored value, or null. */
	public synchronized Object value(MOID id, String name)
	{
		Node n = resolve(id);
		return n == null ? null : n.atts.get(name);
	}

	/** Stores a value as the element does itself, without notifying. */
	public synchronized void put(MOID id, String name, Object value)
	{
		node(id).atts.put(name, value);
	}

	/** Sends a notification to every listener whose filter matches. */
	public void notify(Notification n)
	{
		List copy;
		synchronized (this)
		{
			copy = new ArrayList(listeners);
		}
		for (Iterator i = copy.iterator(); i.hasNext();)
		{
			Object[] l = (Object[]) i.next();
			if (l[1] == null || ((NotificationFilter) l[1]).match(n))
			{
				((NotificationListener) l[0]).handleNotification(n, l[2]);
			}
		}
	}

	public void shutdown()
	{
		for (Iterator i = new ArrayList(shutdownListeners).iterator(); i.hasNext();)
		{
			((ShutdownListener) i.next()).shutdown(this);
		}
	}

	// ---- lookup ----

	/** The exact MO, or for a MOID with no object id the first MO of its class on its resource. */
	private Node resolve(MOID id)
	{
		Node n = (Node) nodes.get(id);
		if (n == null && id.getObjectId().getId() == null)
		{
			for (Iterator i = nodes.values().iterator(); i.hasNext();)
			{
				Node c = (Node) i.next();
				if (matches(id, c.id))
				{
					return c;
				}
			}
		}
		return n;
	}

	private Node node(MOID id)
	{
		Node n = resolve(id);
		if (n == null)
		{
			throw new OperationException("No such MO: " + id, id);
		}
		return n;
	}

	private Node existing(MOID id) throws MBeanException
	{
		Node n = resolve(id);
		if (n == null)
		{
			throw new MBeanException("No such MO: " + id);
		}
		return n;
	}

	private static Method method(Object bean, String name, int args)
	{
		Method[] ms = bean.getClass().getMethods();
		for (int i = 0; i < ms.length; i++)
		{
			if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args)
			{
				return ms[i];
			}
		}
		return null;
	}

	private static Object call(Object bean, Method m, Object[] args) throws MBeanException
	{
		try
		{
			return m.invoke(bean, args);
		}
		catch (InvocationTargetException e)
		{
			throw new MBeanException(String.valueOf(e.getCause().getMessage()), e.getCause());
		}
		catch (IllegalAccessException e)
		{
			throw new MBeanException(e.getMessage(), e);
		}
	}

	// ---- ManagementServer ----

	public Object getAttribute(MOID moid, String name) throws MBeanException
	{
		Node n;
		synchronized (this)
		{
			n = existing(moid);
		}
		if (operations.containsKey(n.id.getClassname() + "#get"))
		{
			invoke(n.id, "get", new Object[] {name}, new String[] {String.class.getName()});
		}
		synchronized (this)
		{
			if (n.atts.containsKey(name))
			{
				return n.atts.get(name);
			}
		}
		Method m = n.bean == null ? null : method(n.bean, "get" + name, 0);
		m = (m == null && n.bean != null) ? method(n.bean, "is" + name, 0) : m;
		if (m == null)
		{
			throw new MBeanException("No attribute " + name + " on " + moid);
		}
		return call(n.bean, m, new Object[0]);
	}

	public AttributeList getAttributes(MOID moid, String[] names) throws MBeanException
	{
		synchronized (this)
		{
			existing(moid);
		}
		AttributeList l = new AttributeList();
		for (int i = 0; i < names.length; i++)
		{
			try
			{
				l.add(names[i], getAttribute(moid, names[i]));
			}
			catch (MBeanException e)
			{
				l.add(names[i], e);
			}
		}
		return l;
	}

	public void setAttribute(MOID moid, Attribute att) throws MBeanException
	{
		Node n;
		synchronized (this)
		{
			n = existing(moid);
		}
		Method m = n.bean == null ? null : method(n.bean, "set" + att.getName(), 1);
		if (m != null)
		{
			call(n.bean, m, new Object[] {att.getValue()});
		}
		else
		{
			Operation check = (Operation) operations.get(n.id.getClassname() + "#set");
			if (check != null)
			{
				invoke(n.id, "set", new Object[] {att}, new String[] {Attribute.class.getName()});
			}
			else
			{
				synchronized (this)
				{
					n.atts.put(att.getName(), att.getValue());
				}
			}
		}
		notify(new Notification(n.id, "AttributeValueChange " + att.getName()));
	}

	public void setAttributes(MOID moid, AttributeList atts) throws MBeanException
	{
		for (int i = 0; i < atts.size(); i++)
		{
			setAttribute(moid, atts.getAttribute(i));
		}
	}

	public Object invoke(MOID moid, String operation, Object[] params, String[] signature) throws MBeanException
	{
		Node n;
		Operation op;
		synchronized (this)
		{
			n = existing(moid);
			op = (Operation) operations.get(n.id.getClassname() + "#" + operation);
		}
		if (op == null && n.bean != null)
		{
			Method m = method(n.bean, operation, params == null ? 0 : params.length);
			if (m != null)
			{
				return call(n.bean, m, params);
			}
		}
		if (op == null)
		{
			throw new MBeanException("No operation " + operation + " on " + moid);
		}
		try
		{
			return op.invoke(this, n.id, params == null ? new Object[0] : params);
		}
		catch (MBeanException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new MBeanException(String.valueOf(e.getMessage()), e);
		}
	}

	public synchronized MOIDList queryMBeans(MOID pattern)
	{
		MOIDList l = new MOIDList();
		for (Iterator i = nodes.keySet().iterator(); i.hasNext();)
		{
			MOID m = (MOID) i.next();
			if (matches(pattern, m))
			{
				l.add(m);
			}
		}
		return l;
	}

	public synchronized MOIDList queryMBeans(QueryPath path)
	{
		List current = null;
		QueryPathElement[] els = path.getQueryPathElements();
		for (int e = 0; e < els.length; e++)
		{
			QueryPathElement el = els[e];
			List from = new ArrayList();
			if (el.getAnchor() != null)
			{
				from.add(el.getAnchor());
			}
			else if (current != null)
			{
				from.addAll(current);
			}
			List next = new ArrayList();
			for (Iterator f = from.iterator(); f.hasNext();)
			{
				next.addAll(related(el.getRelation(), el.getFromRole(), (MOID) f.next(), el.getPattern()));
			}
			current = next;
		}
		return new MOIDList(current == null ? new ArrayList() : current);
	}

	/** The MOs in the other role of the relation (null or "*" = any) where moid is in role. */
	private List related(String relation, String role, MOID moid, MOID pattern)
	{
		boolean fromParent = !"child".equals(role);
		List l = new ArrayList();
		for (Iterator i = relations.iterator(); i.hasNext();)
		{
			Object[] r = (Object[]) i.next();
			if ((relation == null || relation.equals("*") || relation.equals(r[0])) && moid.equals(r[fromParent ? 1 : 2]))
			{
				MOID other = (MOID) r[fromParent ? 2 : 1];
				if ((pattern == null || matches(pattern, other)) && !l.contains(other))
				{
					l.add(other);
				}
			}
		}
		return l;
	}

	public synchronized RelationResult[] getReferencedMBeans(String relation, String role, MOID moid, String otherRole, String classPattern)
	{
		List l = related(relation, role, moid, "*".equals(classPattern) ? null : new MOID(classPattern, null, null));
		RelationResult[] r = new RelationResult[l.size()];
		for (int i = 0; i < r.length; i++)
		{
			r[i] = new RelationResult((MOID) l.get(i));
		}
		return r;
	}

	/** The "EquipmentType" of the NE MO on the resource. */
	public synchronized String getEquipmentType(RID resource)
	{
		for (Iterator i = nodes.values().iterator(); i.hasNext();)
		{
			Node n = (Node) i.next();
			if (resource.equals(n.id.getResourceId()) && n.atts.containsKey("EquipmentType"))
			{
				return (String) n.atts.get("EquipmentType");
			}
		}
		return null;
	}

	public void executeBatch(Batch batch)
	{
		for (Iterator i = batch.getBatchList().iterator(); i.hasNext();)
		{
			BatchGet g = (BatchGet) i.next();
			try
			{
				AttributeList l = getAttributes(g.moid, g.names);
				g.result = l.containsException() ? null : l;
			}
			catch (MBeanException e)
			{
				g.result = null;
			}
		}
	}

	/** The features enabled on this server, and those in the NE's "Features" list (comma separated). */
	public synchronized FeatureSet getFeatures(MOID moid, boolean refresh)
	{
		Set s = new HashSet(features);
		RID rid = moid.getResourceId();
		for (Iterator i = nodes.values().iterator(); rid != null && i.hasNext();)
		{
			Node n = (Node) i.next();
			if (rid.equals(n.id.getResourceId()) && n.atts.get("Features") instanceof String)
			{
				s.addAll(java.util.Arrays.asList(((String) n.atts.get("Features")).split(",")));
			}
		}
		return new FeatureSet(s);
	}

	public synchronized void addNotificationListener(NotificationListener l, NotificationFilter f, Object handback)
	{
		listeners.add(new Object[] {l, f, handback});
	}

	public synchronized void removeNotificationListener(NotificationListener l)
	{
		for (Iterator i = listeners.iterator(); i.hasNext();)
		{
			if (((Object[]) i.next())[0] == l)
			{
				i.remove();
			}
		}
	}

	public synchronized void addShutdownListener(ShutdownListener l)
	{
		shutdownListeners.add(l);
	}

	// ---- proxies ----

	/** A table bean for a table MO, the registered Java MBean, or a proxy for the class's MBean interface. */
	public synchronized Object proxy(final MOID moid)
	{
		final Node n = node(moid);
		if (n.rows != null)
		{
			return new TableBean(n.id);
		}
		if (n.bean != null)
		{
			return n.bean;
		}
		Class iface = (Class) interfaces.get(n.id.getClassname());
		if (iface == null)
		{
			throw new OperationException("No MBean interface for " + moid, moid);
		}
		return Proxy.newProxyInstance(iface.getClassLoader(), new Class[] {iface}, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] args) throws Throwable
			{
				String name = m.getName();
				try
				{
					if (name.startsWith("get") && (args == null || args.length == 0))
					{
						return getAttribute(n.id, name.substring(3));
					}
					if (name.startsWith("set") && args != null && args.length == 1)
					{
						setAttribute(n.id, new Attribute(name.substring(3), args[0]));
						return null;
					}
					String[] sig = new String[m.getParameterTypes().length];
					for (int i = 0; i < sig.length; i++)
					{
						sig[i] = m.getParameterTypes()[i].getName();
					}
					return MemoryServer.this.invoke(n.id, name, args, sig);
				}
				catch (MBeanException e)
				{
					Throwable c = e.getCause();
					if (c instanceof RuntimeException || c instanceof Error)
					{
						throw c;
					}
					for (int i = 0; c != null && i < m.getExceptionTypes().length; i++)
					{
						if (m.getExceptionTypes()[i].isInstance(c))
						{
							throw c;
						}
					}
					throw new OperationException(e.getMessage(), n.id);
				}
			}
		});
	}

	/** The table MBean of a table MO. */
	class TableBean implements AxxMBTableMBean
	{
		private final MOID table;

		TableBean(MOID table)
		{
			this.table = table;
		}

		private MoAttributeList row(MOID r, String[] columns)
		{
			MoAttributeList l = new MoAttributeList(r);
			Node n = (Node) nodes.get(r);
			if (columns == null)
			{
				for (Iterator i = n.atts.entrySet().iterator(); i.hasNext();)
				{
					Map.Entry e = (Map.Entry) i.next();
					l.add((String) e.getKey(), e.getValue());
				}
			}
			for (int i = 0; columns != null && i < columns.length; i++)
			{
				l.add(columns[i], n.atts.get(columns[i]));
			}
			return l;
		}

		public AxxIterator getRowIterator(String[] columns)
		{
			return new AxxIteratorWrapper(java.util.Arrays.asList(rows(columns)));
		}

		private MoAttributeList[] rows(String[] columns)
		{
			synchronized (MemoryServer.this)
			{
				List rows = node(table).rows;
				MoAttributeList[] r = new MoAttributeList[rows.size()];
				for (int i = 0; i < r.length; i++)
				{
					r[i] = row((MOID) rows.get(i), columns);
				}
				return r;
			}
		}

		public MoAttributeList[] getRows()
		{
			return rows(null);
		}

		/** Adds rows; a table class with an "addRow" operation creates each row itself and answers its MOID. */
		public AxxIterator addRows(AttributeList[] add)
		{
			List out = new ArrayList();
			for (int i = 0; i < add.length; i++)
			{
				MOID r;
				Operation op = (Operation) operations.get(table.getClassname() + "#addRow");
				try
				{
					r = op != null ? (MOID) op.invoke(MemoryServer.this, table, new Object[] {add[i]}) : addRow(table, null, add[i]);
				}
				catch (RuntimeException e)
				{
					throw e;
				}
				catch (Exception e)
				{
					throw new OperationException(e.getMessage(), table);
				}
				synchronized (MemoryServer.this)
				{
					out.add(row(r, null));
				}
			}
			return new AxxIteratorWrapper(out);
		}

		public void editRows(MoAttributeList[] edit)
		{
			for (int i = 0; i < edit.length; i++)
			{
				try
				{
					setAttributes(edit[i].getMOID(), edit[i]);
				}
				catch (MBeanException e)
				{
					throw new OperationException(e.getMessage(), edit[i].getMOID());
				}
			}
		}

		/** Deletes a row; a table class with a "deleteRow" operation deletes it (and what hangs on it) itself. */
		public void deleteRow(MOID row)
		{
			Operation op = (Operation) operations.get(table.getClassname() + "#deleteRow");
			try
			{
				if (op != null)
				{
					op.invoke(MemoryServer.this, table, new Object[] {row});
				}
				else
				{
					remove(row);
				}
			}
			catch (RuntimeException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new OperationException(e.getMessage(), table);
			}
		}
	}
}
