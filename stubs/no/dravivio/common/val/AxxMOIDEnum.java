// Stand-in for the framework's enum whose labels are MOIDs, keyed by strings ("MOID[NULL]" for the null MOID).
package no.dravivio.common.val;

import no.dravivio.common.config.ContId;
import no.dravivio.mgt.MOID;

public class AxxMOIDEnum implements java.io.Serializable
{
	private String value;
	private AxxMOIDEnumConstraint constraint;

	public AxxMOIDEnum(String constraintId, ContId container)
	{
		this.constraint = AxxMOIDEnumConstraint.lookup(constraintId, container);
		this.value = constraint == null ? null : constraint.firstValue();
	}

	public AxxMOIDEnum(String value, String constraintId, ContId container)
	{
		this(constraintId, container);
		this.value = value;
	}

	public AxxMOIDEnum(String value, AxxMOIDEnumConstraint constraint)
	{
		this.value = value;
		this.constraint = constraint;
	}

	public Object getValue()
	{
		return value;
	}

	/** The MOID of the selected key, or null. */
	public Object getLabel()
	{
		Object[] e = constraint == null ? null : constraint.entry(value);
		return e == null ? null : e[0];
	}

	public String getDescription()
	{
		Object[] e = constraint == null ? null : constraint.entry(value);
		return e == null ? null : (String) e[1];
	}

	/** Selects the key whose label is the MOID. */
	public void selectLabel(MOID label)
	{
		String k = constraint == null ? null : constraint.keyOf(label);
		if (k != null)
		{
			value = k;
		}
	}

	public Object getConstraint()
	{
		return constraint;
	}

	public String toString()
	{
		return String.valueOf(getLabel());
	}
}
