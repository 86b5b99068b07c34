// Stand-in for the management framework's relation service.
package no.dravivio.mgt.relation;

import no.dravivio.mgt.MOID;

public interface RelationService
{
	/** The MOs in otherRole of the relation ("*" = any) where moid is in role; classPattern "*" = any class. */
	public RelationResult[] getReferencedMBeans(String relation, String role, MOID moid, String otherRole, String classPattern);
}
