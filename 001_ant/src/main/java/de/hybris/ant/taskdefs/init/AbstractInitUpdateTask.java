/*
 * Base for Ant tasks that build a schema generator for one tenant from the platform configuration
 * and run it. execute builds the generator, has the subclass set script file paths on it through
 * setScriptNames, then has the subclass run it through executeSchemaGenerator. The paths must be
 * on the generator before it runs, which fixes this order. Any exception from the three steps is
 * rethrown as a BuildException, so Ant fails the build. The tenant, dry-run flag and DDL and DML
 * paths are Ant attributes held here and read by subclasses.
 */
package de.hybris.ant.taskdefs.init;

import de.hybris.bootstrap.config.ConfigUtil;
import de.hybris.bootstrap.config.PlatformConfig;
import de.hybris.bootstrap.ddl.DBCPDataSourceCreator;
import de.hybris.bootstrap.ddl.DataSourceCreator;
import de.hybris.bootstrap.ddl.HybrisSchemaGenerator;
import de.hybris.bootstrap.ddl.PropertiesLoader;
import de.hybris.bootstrap.ddl.StandalonePropertiesLoader;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public abstract class AbstractInitUpdateTask extends Task
{

	/**
	 * Goes both to the properties loader and to the generator, and is master unless the build sets
	 * it.
	 */
	private String tenantId = "master";
	private boolean dryRun = false;
	private File ddlFilePath;
	private File dmlFilePath;

	public String getDescription()
	{
		return "Task to initialize Type System.";
	}

	@Override
	public void execute() throws BuildException
	{
		try
		{
			final HybrisSchemaGenerator schemaGenerator = getSchemaGenerator();
			setScriptNames(schemaGenerator);
			executeSchemaGenerator(schemaGenerator);
		}
		catch (final Exception e)
		{
			throw new BuildException(e);
		}
	}

	public abstract void executeSchemaGenerator(HybrisSchemaGenerator schemaGenerator);

	public abstract void setScriptNames(HybrisSchemaGenerator schemaGenerator) throws Exception;

	private HybrisSchemaGenerator getSchemaGenerator() throws Exception
	{
		final PlatformConfig platformConfig = PlatformConfig.getInstance(ConfigUtil.getSystemConfig(getPlatformHome()));
		final PropertiesLoader propertiesLoader = new StandalonePropertiesLoader(platformConfig, getTenantId());
		final DataSourceCreator dataSourceCreator = new DBCPDataSourceCreator();
		return new HybrisSchemaGenerator(platformConfig, propertiesLoader, dataSourceCreator, isDryRun(), getTenantId());
	}

	public String getTenantId()
	{
		return tenantId;
	}

	public void setTenantId(final String tenant)
	{
		this.tenantId = tenant;
	}

	public boolean isDryRun()
	{
		return dryRun;
	}

	public void setDryRun(final boolean dryRun)
	{
		this.dryRun = dryRun;
	}

	public File getDdlFilePath()
	{
		return ddlFilePath;
	}

	public void setDdlFilePath(final File ddlFilePath)
	{
		this.ddlFilePath = ddlFilePath;
	}

	public File getDmlFilePath()
	{
		return dmlFilePath;
	}

	public void setDmlFilePath(final File dmlFilePath)
	{
		this.dmlFilePath = dmlFilePath;
	}

	private String getPlatformHome()
	{
		// Ant returns null when platformhome is not defined.
		return getProject().getProperty("platformhome");
	}
}
