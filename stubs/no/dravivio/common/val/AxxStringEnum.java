// Stand-in for the framework's string enum value, labelled by its constraint.
package no.dravivio.common.val;

import no.dravivio.common.config.ContId;

public class AxxStringEnum implements java.io.Serializable, Cloneable
{
	private String value;
	private AxxStringEnumConstraint constraint;
	private String constraintId;
	private ContId container;

	public AxxStringEnum()
	{
	}

	public AxxStringEnum(String constraintId, ContId container)
	{
		this.constraintId = constraintId;
		this.container = container;
		this.constraint = AxxStringEnumConstraint.lookup(constraintId, container);
		this.value = constraint == null ? null : constraint.firstValue();
	}

	public AxxStringEnum(String value, String constraintId, ContId container)
	{
		this(constraintId, container);
		this.value = value;
	}

	public AxxStringEnum(String value, String constraintId)
	{
		this(value, constraintId, null);
	}

	public AxxStringEnum(String value, AxxStringEnumConstraint constraint)
	{
		this.value = value;
		this.constraint = constraint;
		this.constraintId = constraint == null ? null : constraint.getConstraintId();
	}

	public String value()
	{
		return value;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	private String part(int i)
	{
		String[] e = constraint == null ? null : constraint.entry(value);
		return e == null ? null : e[i];
	}

	public String getLabel()
	{
		String l = part(0);
		return l == null ? "<Unknown>" : l;
	}

	public String getDescription()
	{
		return part(1);
	}

	public Object getConstraint()
	{
		return constraint;
	}

	public String getConstraintId()
	{
		return constraintId;
	}

	public ContId getContainerId()
	{
		return container;
	}

	public void setDynamicConstraint(AxxStringEnumConstraint c)
	{
		this.constraint = c;
	}

	public void setContainerId(ContId container)
	{
		this.container = container;
		if (constraintId != null)
		{
			this.constraint = AxxStringEnumConstraint.lookup(constraintId, container);
		}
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

	public boolean equals(Object o)
	{
		return o instanceof AxxStringEnum && String.valueOf(value).equals(String.valueOf(((AxxStringEnum) o).value));
	}

	public int hashCode()
	{
		return String.valueOf(value).hashCode();
	}

	public String toString()
	{
		return getLabel();
	}
}
