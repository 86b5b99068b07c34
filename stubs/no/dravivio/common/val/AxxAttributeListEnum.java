// Stand-in for the framework's string-keyed enum whose labels are attribute lists (a row per choice).
package no.dravivio.common.val;

public class AxxAttributeListEnum implements java.io.Serializable, Cloneable
{
	private String value;
	private AxxAttributeListEnumConstraint constraint;

	public AxxAttributeListEnum()
	{
	}

	public AxxAttributeListEnum(String value, AxxAttributeListEnumConstraint constraint)
	{
		this.value = value;
		this.constraint = constraint;
	}

	/** The selected key; with none selected yet, the constraint's first key becomes the selection. */
	public Object getValue()
	{
		if (value == null && constraint != null)
		{
			value = constraint.firstValue();
		}
		return value;
	}

	public String value()
	{
		return (String) getValue();
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	/** The attribute list of the selected key, or null. */
	public Object getLabel()
	{
		Object[] e = constraint == null ? null : constraint.entry((String) getValue());
		return e == null ? null : e[0];
	}

	public Object getConstraint()
	{
		return constraint;
	}

	public void setDynamicConstraint(AxxAttributeListEnumConstraint c)
	{
		this.constraint = c;
	}

	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public String toString()
	{
		return String.valueOf(getLabel());
	}
}
