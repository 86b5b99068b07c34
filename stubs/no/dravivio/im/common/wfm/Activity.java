// Stand-in for the workflow framework's activity (a wizard page) with its state.
package no.dravivio.im.common.wfm;

public interface Activity
{
	public String getId();

	public String getState();

	public void setState(String state);
}
