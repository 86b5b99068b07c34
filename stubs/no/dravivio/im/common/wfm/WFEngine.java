// Stand-in for the workflow framework's engine interface: activity states, the summary activity and the
// calls the host makes to drive a wizard.
package no.dravivio.im.common.wfm;

public interface WFEngine
{
	String OK = "OK";
	String ENABLED = "ENABLED";
	String DISABLED = "DISABLED";
	String ERROR = "ERROR";
	String ACT_SUMMARY = "SUMMARY";
	String COMPLETE = "COMPLETE";
	String INCOMPLETE = "INCOMPLETE";

	public String getProcessDefinitionName();

	public Class[] getSupportedModels();
}
