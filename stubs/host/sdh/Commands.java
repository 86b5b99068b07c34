// The SDH part's host commands: "sdhne <NE moid>" gives a simulated SDH element its structure manager, the
// wizard starts the structuring engine as "wizard sdh <NE moid>", and the value "struct:<path>=<level>,..."
// is the wizard's structure with those points restructured (a custom structure; see SdhPoint).
package host.sdh;

import host.Host;
import host.Wizard;
import no.dravivio.bs.sdh.struct.SdhStructuringEngine;
import no.dravivio.bs.sdh.struct.SdhStructuringEngineImpl;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.struct.CommonAbstractStructurePoint;
import no.dravivio.im.common.struct.Structure;
import no.dravivio.mgt.MOID;

public class Commands
{
	public static void install(Host h)
	{
		h.command("sdhne", (x, a) -> {
			MOID ne = Host.moid(a[1]);
			h.ms.register(new MOID(IMLookup.SDH_STRUCTURE_MANAGER, "sdh", ne.getResourceId()), new StructureManager(h.ms, ne.getResourceId()));
		});
		Wizard.engine("sdh", () -> new SdhStructuringEngineImpl());
		h.valueType("struct", (t, r) -> {
			Structure s = Wizard.current(h) == null ? null : (Structure) Wizard.current(h).get(SdhStructuringEngine.ATT_STRUCTURE);
			if (s == null)
			{
				throw new IllegalStateException("no structure in the wizard: set StructureRoot first");
			}
			SdhPoint.edit((CommonAbstractStructurePoint) s.getStructurePointList().get(0), t);
			return s;
		});
	}
}
