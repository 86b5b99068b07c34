// The simulated SDH element's structure point and multiplexing rule: an STM-N port holds N AU-4s or
// concatenated AU-4-Xc, an AU-4 three TUG-3s, a TUG-3 one TU-3 or seven TUG-2s, a TUG-2 three TU-12s.
// A structure is written as edits "path=level,..." applied in order to the unstructured port (path 0 is the
// port, "2.1" the first child of its second child), as the port's "Structure" attribute holds it.
package host.sdh;

import java.util.Iterator;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.struct.CommonAbstractStructurePoint;

public class SdhPoint extends CommonAbstractStructurePoint
{
	private final String kind;
	private final String path;
	private final int rate;

	private SdhPoint(String kind, String path, int rate, int level)
	{
		super(path == null ? kind : kind + " " + path, level);
		this.kind = kind;
		this.path = path;
		this.rate = rate;
	}

	/** An unstructured STM-N port. */
	public static SdhPoint port(int rate)
	{
		return new SdhPoint("STM-" + rate, null, rate, 1);
	}

	protected CommonAbstractStructurePoint[] layout(int level)
	{
		if (path == null)
		{
			switch (level)
			{
			case 1: return new CommonAbstractStructurePoint[0];
			case 2: case 3: case 5: return points("AU-4", rate, level);
			case 6: return rate < 4 ? null : points("AU-4-4c", rate / 4, 0);
			case 8: return rate < 16 ? null : points("AU-4-16c", rate / 16, 0);
			case 9: return rate < 8 ? null : points("AU-4-8c", rate / 8, 0);
			case 10: return rate < 2 ? null : points("AU-4-2c", rate / 2, 0);
			default: return null;
			}
		}
		if (kind.equals("AU-4"))
		{
			return level == 5 ? new CommonAbstractStructurePoint[0] : level == 2 || level == 3 ? points("TUG-3", 3, level) : null;
		}
		if (kind.equals("TUG-3"))
		{
			return level == 2 ? new CommonAbstractStructurePoint[] {new SdhPoint("TU-3", path, 0, 0)} : level == 3 ? points("TUG-2", 7, 3) : null;
		}
		return kind.equals("TUG-2") && level == 3 ? points("TU-12", 3, 0) : null;
	}

	private CommonAbstractStructurePoint[] points(String kind, int n, int level)
	{
		CommonAbstractStructurePoint[] p = new CommonAbstractStructurePoint[n];
		for (int i = 0; i < n; i++)
		{
			p[i] = new SdhPoint(kind, (path == null ? "" : path + ".") + (i + 1), 0, level);
		}
		return p;
	}

	/** Applies the edits "path=level,..." to the tree below root. */
	public static void edit(CommonAbstractStructurePoint root, String edits)
	{
		String[] e = edits.trim().length() == 0 ? new String[0] : edits.split(",");
		for (int i = 0; i < e.length; i++)
		{
			String[] pl = e[i].trim().split("=");
			CommonAbstractStructurePoint p = root;
			String[] idx = pl[0].equals("0") ? new String[0] : pl[0].split("\\.");
			for (int j = 0; j < idx.length && p != null; j++)
			{
				p = p.getChildAt(Integer.parseInt(idx[j]) - 1);
			}
			if (p == null)
			{
				throw new IllegalArgumentException("no point " + pl[0] + " in " + root.getDisplayHint());
			}
			p.applyValue(new AxxEnum(Integer.parseInt(pl[1]), LEVELS));
		}
	}

	/** The edits that make the tree below root: its level, then each point whose level differs from its parent's. */
	public static String encode(CommonAbstractStructurePoint root)
	{
		StringBuffer b = new StringBuffer("0=" + root.getStructureValue().value());
		encode(b, root, "");
		return b.toString();
	}

	private static void encode(StringBuffer b, CommonAbstractStructurePoint p, String path)
	{
		int n = 0;
		for (Iterator i = p.getChildren().iterator(); i.hasNext();)
		{
			CommonAbstractStructurePoint c = (CommonAbstractStructurePoint) i.next();
			String cp = path + (++n);
			if (c.getStructureValue() != null && c.getStructureValue().value() != p.getStructureValue().value())
			{
				b.append("," + cp + "=" + c.getStructureValue().value());
			}
			encode(b, c, cp + ".");
		}
	}
}
