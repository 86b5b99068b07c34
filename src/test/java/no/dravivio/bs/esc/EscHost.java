package no.dravivio.bs.esc;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import host.Host;
import host.Wizard;
import no.dravivio.im.common.wfm.WFTable;
import no.dravivio.im.common.wfm.oldimpl.WFEngineImpl;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.TableRef;

/** The host with a simulated Ethernet element loaded, driven by console lines as a user types them. */
class EscHost
{
	static final String NE = "no.dravivio.im.Equipment/eq@127.0.0.4";
	static final String ES = "no.dravivio.im.tech.es.";

	final Host h = new Host();
	/**
	 * All host output goes here. run() clears it first, so each call answers only what its own
	 * lines printed.
	 */
	final ByteArrayOutputStream out = new ByteArrayOutputStream();

	EscHost(String data) throws Exception
	{
		// Autoflush is on, so every print is in out by the time run() reads it.
		h.out = new PrintStream(out, true);
		h.exec("load " + data);
	}

	/** Runs the lines as typed (an answer the commit asks for is the next line); answers what they printed. */
	String run(String... lines) throws Exception
	{
		out.reset();
		// All lines go through one reader. A question asked during the commit therefore reads its
		// answer from the next line.
		h.run(new BufferedReader(new StringReader(String.join("\n", lines))), true);
		return out.toString();
	}

	WFEngineImpl engine()
	{
		return Wizard.current(h);
	}

	String state(String activity)
	{
		return engine().getActivity(activity).getState();
	}

	Object get(String moid, String attribute) throws Exception
	{
		return h.ms.getAttribute(new MOID(moid), attribute);
	}

	/** The ES UNI table's row "#n". */
	AttributeList selected(String row)
	{
		// Rows are keyed by a MOID of class SELECTED_UNI_CLASS, with the row name as given (for
		// example "#0") and the model's resource id.
		return (AttributeList) ((WFTable) engine().getAttribute("EsSelectedUnis")).getAddMap().get(new MOID("SELECTED_UNI_CLASS", row, engine().getModel().getResourceId()));
	}

	MOIDList rows(String moid, String table) throws Exception
	{
		// The attribute holds a TableRef, and the server lists the rows of the MOID it points to.
		return h.ms.rows(((TableRef) get(moid, table)).getMoid());
	}
}
