// Stand-in for the information model's structure point: a node of a structure tree with its display hint,
// the level its subtree is structured to, its capability bytes and its state against the point as the element
// has it ('u' unchanged, 'm' restructured, 'n' new). A subclass gives the multiplexing rule: the children a
// point gets for a level.
package no.dravivio.im.common.struct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.DCBKLM;

public abstract class CommonAbstractStructurePoint implements java.io.Serializable
{
	/** The levels a point is structured to. */
	public static final AxxEnumConstraint LEVELS = new AxxEnumConstraint();
	static
	{
		String[] l = {null, "Unstructured", "TU-3", "TU-12", null, "AU-4", "AU-4-4c", null, "AU-4-16c", "AU-4-8c", "AU-4-2c"};
		for (int i = 0; i < l.length; i++)
		{
			if (l[i] != null)
			{
				LEVELS.addValue(i, l[i], l[i]);
			}
		}
	}

	private final String displayHint;
	private AxxEnum value;
	private List children = new ArrayList();
	/** The point as the element has it; null for a new point. */
	private transient CommonAbstractStructurePoint orig;
	private CBKLM cbklm;
	private DCBKLM dcbklm;

	/** A point structured to the level (0 = a termination point, which has no structure of its own). */
	protected CommonAbstractStructurePoint(String displayHint, int level)
	{
		this.displayHint = displayHint;
		this.value = level == 0 ? null : new AxxEnum(level, LEVELS);
	}

	/** The children the point gets for the level, each structured to its own level; null when the point cannot take it. */
	protected abstract CommonAbstractStructurePoint[] layout(int level);

	/**
	 * Restructures the subtree to the target level: children that stay (same display hint) are kept and
	 * restructured in turn, the others are dropped or added as new.
	 */
	public void applyValue(AxxEnum target)
	{
		CommonAbstractStructurePoint[] want = layout(target.value());
		if (want == null)
		{
			throw new IllegalArgumentException(displayHint + " cannot be structured to " + target.getLabel());
		}
		value = new AxxEnum(target.value(), LEVELS);
		List next = new ArrayList();
		for (int i = 0; i < want.length; i++)
		{
			CommonAbstractStructurePoint c = child(want[i].displayHint);
			if (c == null)
			{
				c = want[i];
				c.orig = orig == null ? null : orig.child(c.displayHint);
			}
			if (want[i].value != null)
			{
				c.applyValue(want[i].value);
			}
			next.add(c);
		}
		children = next;
	}

	private CommonAbstractStructurePoint child(String hint)
	{
		for (Iterator i = children.iterator(); i.hasNext();)
		{
			CommonAbstractStructurePoint c = (CommonAbstractStructurePoint) i.next();
			if (c.displayHint.equals(hint))
			{
				return c;
			}
		}
		return null;
	}

	/** Links the subtree to the points of the tree the element has. */
	void link(CommonAbstractStructurePoint orig)
	{
		this.orig = orig;
		for (Iterator i = children.iterator(); i.hasNext();)
		{
			CommonAbstractStructurePoint c = (CommonAbstractStructurePoint) i.next();
			c.link(orig == null ? null : orig.child(c.displayHint));
		}
	}

	public String getDisplayHint()
	{
		return displayHint;
	}

	public AxxEnum getStructureValue()
	{
		return value;
	}

	public char getState()
	{
		if (orig == null)
		{
			return 'n';
		}
		return (value == null ? orig.value == null : value.equals(orig.value)) ? 'u' : 'm';
	}

	public List getChildren()
	{
		return children;
	}

	/** The child at the index, or null. */
	public CommonAbstractStructurePoint getChildAt(int i)
	{
		return i < children.size() ? (CommonAbstractStructurePoint) children.get(i) : null;
	}

	public CBKLM getCbklm()
	{
		return cbklm;
	}

	public DCBKLM getDcbklm()
	{
		return dcbklm;
	}

	public void setCapabilities(CBKLM cbklm, DCBKLM dcbklm)
	{
		this.cbklm = cbklm;
		this.dcbklm = dcbklm;
	}
}
