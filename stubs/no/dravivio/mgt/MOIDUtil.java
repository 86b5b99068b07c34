// Stand-in for the management framework's MOID helpers. An object id "<name>:<i0>.<i1>..." has the index
// part "<i0>.<i1>..." (the whole id when there is no ':').
package no.dravivio.mgt;

public class MOIDUtil
{
	public static String getIndexPart(MOID moid)
	{
		String oid = moid.getObjectId().getId();
		return oid == null ? null : oid.substring(oid.indexOf(':') + 1);
	}

	/** The i-th dot-separated element of the index part, or null. */
	public static String getIndexAt(MOID moid, int i)
	{
		String idx = getIndexPart(moid);
		String[] p = idx == null ? new String[0] : idx.split("\\.");
		return i < p.length ? p[i] : null;
	}

	public static int parseIntIndexAt(MOID moid, int i)
	{
		return Integer.parseInt(getIndexAt(moid, i));
	}
}
