// Stand-in for the information model's structure of a point (a port): a tree of structure points, index 0 of
// the point list being the root, with the pending changes that reset() undoes and the choice to remove the
// cross-connects and NIMs in the way when it is applied.
package no.dravivio.im.common.struct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.mgt.MOID;

public class Structure implements java.io.Serializable
{
	private final MOID originatingMoid;
	private final List original;
	private List points;
	private Boolean removeXcs = Boolean.FALSE;

	/** The structure the element has below the point: a copy of the tree, all of it unchanged. */
	public Structure(MOID originatingMoid, CommonAbstractStructurePoint root)
	{
		this.originatingMoid = originatingMoid;
		original = new ArrayList();
		original.add(copy(root));
		reset();
	}

	private static Object copy(Object o)
	{
		try
		{
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			new ObjectOutputStream(b).writeObject(o);
			return new ObjectInputStream(new ByteArrayInputStream(b.toByteArray())).readObject();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public MOID getOriginatingMoid()
	{
		return originatingMoid;
	}

	public List getStructurePointList()
	{
		return points;
	}

	/** Undoes the pending changes. */
	public void reset()
	{
		points = (List) copy(original);
		((CommonAbstractStructurePoint) points.get(0)).link((CommonAbstractStructurePoint) original.get(0));
	}

	public void setRemoveXcs(Boolean removeXcs)
	{
		this.removeXcs = removeXcs;
	}

	public Boolean getRemoveXcs()
	{
		return removeXcs;
	}

	/** The tree, a point a line ("hint: level"); termination points follow their parent on its line. */
	public String toString()
	{
		StringBuffer b = new StringBuffer();
		print(b, points, "");
		return b.toString();
	}

	private static void print(StringBuffer b, List pts, String indent)
	{
		for (Iterator i = pts.iterator(); i.hasNext();)
		{
			CommonAbstractStructurePoint p = (CommonAbstractStructurePoint) i.next();
			b.append(indent).append(p.getDisplayHint());
			if (p.getStructureValue() != null)
			{
				b.append(": ").append(p.getStructureValue().getLabel());
			}
			List leaves = new ArrayList();
			List inner = new ArrayList();
			for (Iterator c = p.getChildren().iterator(); c.hasNext();)
			{
				CommonAbstractStructurePoint ch = (CommonAbstractStructurePoint) c.next();
				if (ch.getStructureValue() == null)
				{
					leaves.add(ch.getDisplayHint());
				}
				else
				{
					inner.add(ch);
				}
			}
			b.append(leaves.isEmpty() ? "" : " " + leaves).append("\n");
			print(b, inner, indent + "  ");
		}
	}
}
