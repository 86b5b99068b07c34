// Stand-in for the build id: the build description and date from build.properties.
package no.dravivio.common.build;

public class BuildIdWrapper
{
	public static String getBuildDesc()
	{
		return Release.PROPS.getProperty("buildDesc", "");
	}

	public static String getBuildDate()
	{
		return Release.PROPS.getProperty("buildDate", "");
	}
}
