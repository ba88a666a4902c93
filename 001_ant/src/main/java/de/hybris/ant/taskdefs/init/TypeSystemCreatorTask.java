/*
 * Ant task that creates the named type system from the current one. It builds the same
 * configuration, tenant properties loader and DBCP data source creator as the cleaner task and
 * passes them with the name to TypeSystemHelper.createTypeSystemBasedOnCurrentTypeSystem.
 */
package de.hybris.ant.taskdefs.init;

import de.hybris.bootstrap.config.ConfigUtil;
import de.hybris.bootstrap.config.PlatformConfig;
import de.hybris.bootstrap.ddl.DBCPDataSourceCreator;
import de.hybris.bootstrap.ddl.DataSourceCreator;
import de.hybris.bootstrap.ddl.PropertiesLoader;
import de.hybris.bootstrap.ddl.StandalonePropertiesLoader;
import de.hybris.bootstrap.ddl.tools.TypeSystemHelper;

public class TypeSystemCreatorTask extends AbstractTypeSystemTask
{

	@Override
	public void executeTypeSystemTask()
	{
		final PlatformConfig platformConfig = PlatformConfig.getInstance(ConfigUtil.getSystemConfig(getPlatformHome()));
		final PropertiesLoader propertiesLoader = new StandalonePropertiesLoader(platformConfig, getTenantId());
		final DataSourceCreator dataSourceCreator = new DBCPDataSourceCreator();
		TypeSystemHelper.createTypeSystemBasedOnCurrentTypeSystem(dataSourceCreator, propertiesLoader, typeSystemName);
	}
}
