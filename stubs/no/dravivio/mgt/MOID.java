// Stand-in for the management framework's managed-object id: class name, object id (null = wildcard) and resource.
// Text form "class/oid@rid" (MOID(String) parses it); the null id prints "MOID[NULL]".
package no.dravivio.mgt;

public class MOID implements java.io.Serializable, Comparable
{
	public static final MOID NULL = new MOID(null, null, null);

	/** The object id part of a MOID. */
	public static class ObjectId implements java.io.Serializable
	{
		private final String id;

		ObjectId(String id)
		{
			this.id = id;
		}

		public String getId()
		{
			return id;
		}

		public String toString()
		{
			return id;
		}
	}

	private final String classname;
	private final String oid;
	private final RID rid;

	public MOID(String classname, String objectId, RID resource)
	{
		this.classname = classname;
		this.oid = objectId;
		this.rid = resource;
	}

	/** Parses "class/oid@rid", "class/oid" or a bare class name. */
	public MOID(String text)
	{
		String c = text, o = null;
		RID r = null;
		int at = c.lastIndexOf('@');
		if (at > 0 && c.indexOf('/') > 0 && at > c.indexOf('/'))
		{
			r = new RID(c.substring(at + 1));
			c = c.substring(0, at);
		}
		int sl = c.indexOf('/');
		if (sl > 0)
		{
			o = c.substring(sl + 1);
			c = c.substring(0, sl);
		}
		this.classname = c;
		this.oid = (o == null || o.equals("*")) ? null : o;
		this.rid = r;
	}

	public String getClassname()
	{
		return classname;
	}

	public ObjectId getObjectId()
	{
		return new ObjectId(oid);
	}

	public RID getResourceId()
	{
		return rid;
	}

	public boolean isNull()
	{
		return classname == null;
	}

	/** True when this pattern (null object id or resource = any) matches the given MOID. */
	public boolean matches(MOID m)
	{
		return (classname == null || classname.equals("*") || classname.equals(m.classname))
				&& (oid == null || oid.equals(m.oid)) && (rid == null || rid.equals(m.rid));
	}

	public boolean equals(Object o)
	{
		return o instanceof MOID && toString().equals(o.toString());
	}

	public int hashCode()
	{
		return toString().hashCode();
	}

	public int compareTo(Object o)
	{
		return toString().compareTo(o.toString());
	}

	public String toString()
	{
		if (isNull())
		{
			return "MOID[NULL]";
		}
		return classname + "/" + (oid == null ? "*" : oid) + (rid == null ? "" : "@" + rid.getId());
	}
}
