// Stand-in for the information model's SDH structure manager of a network element.
package no.dravivio.im.common;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.im.common.struct.Structure;
import no.dravivio.im.common.struct.StructureTargetMismatchException;
import no.dravivio.mgt.MOID;

public interface StructureManagerMBean
{
	/** The current structure below the point. */
	public Structure getStructure(MOID root);

	/** TRUE when the port is used as MSP protection. */
	public Boolean getHasMspProtection(MOID port);

	/** The cross-connects on points that the new structure removes. */
	public AxxIterator getAffectedXCs(MOID root, Structure s);

	/** The NIMs on points that the new structure removes. */
	public AxxIterator getAffectedNIMs(MOID root, Structure s);

	/** Applies the structure; the affected XCs and NIMs are removed only when the structure says so. */
	public void applyStructure(MOID root, Structure s, IStatusFeedback fb) throws StructureTargetMismatchException;
}
