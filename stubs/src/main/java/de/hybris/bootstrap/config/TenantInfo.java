/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.config;

import java.io.File;
import java.util.Properties;

/**
 * A tenant of installed.tenants with the settings of its config/tenant_&lt;id&gt;.properties.
 */
public class TenantInfo
{
	private final Properties properties = new Properties();

	TenantInfo(final String tenantId, final File configDir)
	{
		ConfigUtil.load(properties, new File(configDir, "tenant_" + tenantId + ".properties"));
	}

	/**
	 * @return the value of &lt;extName&gt;.webroot in the tenant's properties, null when absent
	 */
	public String getWebMapping(final String extName)
	{
		return properties.getProperty(extName + ".webroot");
	}
}
