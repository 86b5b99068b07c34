// Stand-in for the product's release information, read from build.properties that the build fills in.
package no.dravivio.common.build;

import java.io.InputStream;
import java.util.Properties;

public class Release
{
	private static final Release INSTANCE = new Release();
	static final Properties PROPS = new Properties();

	static
	{
		try (InputStream in = Release.class.getResourceAsStream("/build.properties"))
		{
			if (in != null)
			{
				PROPS.load(in);
			}
		}
		catch (java.io.IOException e)
		{
			// no build settings: the fields stay empty
		}
	}

	public static Release getInstance()
	{
		return INSTANCE;
	}

	public String getApplication()
	{
		return PROPS.getProperty("application", "");
	}

	public String getProductName(String application)
	{
		return PROPS.getProperty("name", application);
	}

	public String getRelease(String application)
	{
		return PROPS.getProperty("release", "");
	}
}
