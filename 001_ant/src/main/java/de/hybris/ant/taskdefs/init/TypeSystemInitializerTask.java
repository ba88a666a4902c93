/*
 * Initializing variant of the schema task: it requires DDL, DDL drop and DML file paths, sets
 * their canonical forms on the generator, then calls initialize.
 */
package de.hybris.ant.taskdefs.init;

import com.google.common.base.Preconditions;

import de.hybris.bootstrap.ddl.HybrisSchemaGenerator;

import java.io.File;

public class TypeSystemInitializerTask extends AbstractInitUpdateTask
{

	/**
	 * @see de.hybris.ant.taskdefs.init.AbstractInitUpdateTask#executeSchemaGenerator(de.hybris.bootstrap.ddl.HybrisSchemaGenerator)
	 */
	@Override
	public void executeSchemaGenerator(final HybrisSchemaGenerator schemaGenerator)
	{
		schemaGenerator.initialize();
	}

	/**
	 * @see de.hybris.ant.taskdefs.init.AbstractInitUpdateTask#setScriptNames(de.hybris.bootstrap.ddl.HybrisSchemaGenerator)
	 */
	@Override
	public void setScriptNames(final HybrisSchemaGenerator schemaGenerator) throws Exception
	{
		// preconditions
		Preconditions.checkNotNull(getDdlFilePath());
		Preconditions.checkNotNull(getDmlFilePath());
		// Only this task requires a drop script path, and the updater sets no drop file.
		Preconditions.checkNotNull(ddlDropFilePath);

		// getCanonicalPath turns relative Ant paths into absolute ones and may throw IOException,
		// which execute wraps in a BuildException.
		schemaGenerator.setDdlFileName(getDdlFilePath().getCanonicalPath());
		schemaGenerator.setDdlDropFileName(ddlDropFilePath.getCanonicalPath());
		schemaGenerator.setDmlFileName(getDmlFilePath().getCanonicalPath());
	}

	private File ddlDropFilePath;

	public void setDdlDropFilePath(final File ddlDropFilePath)
	{
		this.ddlDropFilePath = ddlDropFilePath;
	}

	public File getDdlDropFilePath()
	{
		return ddlDropFilePath;
	}
}
