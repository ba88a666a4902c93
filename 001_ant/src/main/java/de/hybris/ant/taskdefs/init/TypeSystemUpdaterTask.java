/*
 * Updating variant of the schema task: it requires only the DDL and DML paths, sets their
 * canonical forms on the generator and calls update.
 */
package de.hybris.ant.taskdefs.init;

import com.google.common.base.Preconditions;

import de.hybris.bootstrap.ddl.HybrisSchemaGenerator;

public class TypeSystemUpdaterTask extends AbstractInitUpdateTask
{

	/**
	 * @see de.hybris.ant.taskdefs.init.AbstractInitUpdateTask#executeSchemaGenerator(de.hybris.bootstrap.ddl.HybrisSchemaGenerator)
	 */
	@Override
	public void executeSchemaGenerator(final HybrisSchemaGenerator schemaGenerator)
	{
		schemaGenerator.update();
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

		// A null path fails above with NullPointerException before any name reaches the generator.
		schemaGenerator.setDdlFileName(getDdlFilePath().getCanonicalPath());
		schemaGenerator.setDmlFileName(getDmlFilePath().getCanonicalPath());
	}
}
