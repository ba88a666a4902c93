/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.ddl;

import de.hybris.bootstrap.config.BootstrapConfigException;
import de.hybris.bootstrap.config.ConfigUtil;
import de.hybris.bootstrap.config.PlatformConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The runtime properties of a platform; for a tenant other than master overlaid with its config/tenant_&lt;id&gt;.properties.
 */
public class StandalonePropertiesLoader implements PropertiesLoader
{
	private final Properties properties = new Properties();

	public StandalonePropertiesLoader(final PlatformConfig platformConfig, final String tenantId)
	{
		ConfigUtil.loadRuntimeProperties(properties, platformConfig);
		final File tenantFile = new File(platformConfig.getSystemConfig().getConfigDir(), "tenant_" + tenantId + ".properties");
		if (tenantId != null && !"master".equals(tenantId) && tenantFile.isFile())
		{
			try (InputStream in = new FileInputStream(tenantFile))
			{
				properties.load(in);
			}
			catch (final IOException e)
			{
				throw new BootstrapConfigException("cannot read " + tenantFile, e);
			}
		}
	}

	@Override
	public String getProperty(final String key)
	{
		return properties.getProperty(key);
	}
}
