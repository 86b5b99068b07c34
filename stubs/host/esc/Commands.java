// The ESC part's host commands: "esne <handler moid>" derives a simulated Ethernet element's enum constraints
// from its content (after its data is loaded), "esuni <handler moid> Name=value ..." creates a UNI as the
// element's createUNI does, and the wizard starts the Ethernet service engine as "wizard esc <NE moid>". Values:
// "axxstr:<text>", "ints:<n>,<n>..." (a list of Integer), "l2cp:<address byte>" (an L2CP range address, e.g. 0x20);
// in the wizard "sel:#<n>" is the id of the ES UNI table's row #n, "seluni:#<n>" the UNI chosen in that row.
package host.esc;

import java.util.ArrayList;
import java.util.Map;

import host.Host;
import host.Wizard;
import no.dravivio.bs.esc.ESCEngineImpl;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxString;
import no.dravivio.im.tech.es.L2CPRangeMacAddress;
import no.dravivio.im.common.wfm.WFTable;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

public class Commands
{
	public static void install(Host h)
	{
		EthernetElement.install(h.ms);
		h.command("esne", (x, a) -> EthernetElement.refresh(h.ms, Host.moid(a[1]).getResourceId()));
		h.command("esuni", (x, a) -> {
			MOID handler = Host.moid(a[1]);
			h.ms.invoke(handler, "createUNI", new Object[] {h.atts(a, 2, handler.getResourceId())}, new String[] {AttributeList.class.getName()});
		});
		h.valueType("axxstr", (t, r) -> new AxxString(t));
		h.valueType("l2cp", (t, r) -> new L2CPRangeMacAddress(Integer.decode(t)));
		h.valueType("ints", (t, r) -> {
			ArrayList l = new ArrayList();
			for (String v : t.split(","))
			{
				if (v.length() > 0)
				{
					l.add(Integer.valueOf(v));
				}
			}
			return l;
		});
		h.valueType("sel", (t, r) -> new MOID("SELECTED_UNI_CLASS", t, r));
		h.valueType("seluni", (t, r) -> {
			Map rows = ((WFTable) Wizard.current(h).getAttribute("EsSelectedUnis")).getAddMap();
			return ((AxxAttributeListEnum) ((AttributeList) rows.get(new MOID("SELECTED_UNI_CLASS", t, r))).getValue("UNI")).getLabel();
		});
		Wizard.engine("esc", () -> new ESCEngineImpl());
	}
}
