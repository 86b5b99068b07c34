// Stand-in for the information model's CoS value groups: each group a bit mask of CoS values (bit n = value
// n; for DSCP 32..63 bit n = value 32+n).
package no.dravivio.im.common;

public class CosValueGroups implements java.io.Serializable
{
	private final int[] groups;
	private final int range;

	public CosValueGroups()
	{
		this(new int[0]);
	}

	public CosValueGroups(int[] groups)
	{
		this(groups, 0);
	}

	/** range 1: the masks are of the DSCP values 32..63. */
	public CosValueGroups(int[] groups, int range)
	{
		this.groups = groups;
		this.range = range;
	}

	public int[] getValue()
	{
		return groups;
	}

	/** The values of each group, groups separated by "; ", e.g. "0,1,2; 3". */
	public String toString()
	{
		StringBuffer b = new StringBuffer();
		for (int g = 0; g < groups.length; g++)
		{
			b.append(g > 0 ? "; " : "");
			String sep = "";
			for (int bit = 0; bit < 32; bit++)
			{
				if ((groups[g] & (1 << bit)) != 0)
				{
					b.append(sep).append(bit + (range == 1 ? 32 : 0));
					sep = ",";
				}
			}
		}
		return b.toString();
	}
}
