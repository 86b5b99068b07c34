// Stand-in for the framework's integer enum value, labelled by its constraint.
package no.dravivio.common.val;

import no.dravivio.common.config.ContId;

public class AxxEnum implements java.io.Serializable, Cloneable
{
	private int value;
	private AxxEnumConstraint constraint;
	private String constraintId;
	private ContId container;

	public AxxEnum()
	{
	}

	public AxxEnum(int value)
	{
		this.value = value;
	}

	public AxxEnum(String constraintId, ContId container)
	{
		this.constraintId = constraintId;
		this.container = container;
		this.constraint = AxxEnumConstraint.lookup(constraintId, container);
		this.value = constraint == null ? 0 : constraint.firstValue();
	}

	public AxxEnum(int value, String constraintId, ContId container)
	{
		this(constraintId, container);
		this.value = value;
	}

	public AxxEnum(int value, String constraintId)
	{
		this(value, constraintId, null);
	}

	public AxxEnum(int value, AxxEnumConstraint constraint)
	{
		this.value = value;
		this.constraint = constraint;
		this.constraintId = constraint == null ? null : constraint.getConstraintId();
	}

	public int value()
	{
		return value;
	}

	public void setValue(int value)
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
		return l == null ? String.valueOf(value) : l;
	}

	public String getDescription()
	{
		return part(1);
	}

	public String getId()
	{
		return part(2);
	}

	public Object getConstraint()
	{
		return constraint;
	}

	public String getConstraintId()
	{
		return constraintId;
	}

	public void setDynamicConstraint(AxxEnumConstraint c)
	{
		this.constraint = c;
	}

	public void setContainerId(ContId container)
	{
		this.container = container;
		if (constraintId != null)
		{
			this.constraint = AxxEnumConstraint.lookup(constraintId, container);
		}
	}

	public ContId getContainerId()
	{
		return container;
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
		return o instanceof AxxEnum && ((AxxEnum) o).value == value;
	}

	public int hashCode()
	{
		return value;
	}

	public String toString()
	{
		return getLabel();
	}
}
