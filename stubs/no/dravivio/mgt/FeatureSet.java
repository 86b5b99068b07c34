// Stand-in for the management server's answer to getFeatures: the feature names enabled for an MO.
package no.dravivio.mgt;

public class FeatureSet implements java.io.Serializable
{
	private final java.util.Set names;

	public FeatureSet(java.util.Set names)
	{
		this.names = names;
	}

	public boolean isEnabled(String feature)
	{
		return names.contains(feature);
	}
}
