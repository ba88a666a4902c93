/*
 * Ant task that stores the platform classpath, built by HybrisClasspathBuilder from the loaded
 * platform config, in the project property named by the property attribute.
 */
package de.hybris.ant.taskdefs;

import de.hybris.bootstrap.config.PlatformConfig;
import de.hybris.bootstrap.loader.HybrisClasspathBuilder;

import org.apache.tools.ant.Task;

public class HybrisClasspathTask extends Task
{

	/**
	 * Name of the target property; the build file must set it before execute runs.
	 */
	private String property;

	@Override
	public void execute()
	{
		PlatformConfig platformConfig = PlatformConfigAntUtils.getOrLoadPlatformConfig(this);
		getProject().setProperty(property, HybrisClasspathBuilder.getClassPathAsString(platformConfig));
	}

	/**
	 * @return the property
	 */
	public String getProperty()
	{
		return property;
	}

	/**
	 * @param property
	 *           the property to set
	 */
	public void setProperty(final String property)
	{
		this.property = property;
	}
}
