/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.ddl;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * A commons-dbcp2 data source from db.driver, db.url, db.username and db.password.
 */
public class DBCPDataSourceCreator implements DataSourceCreator
{
	@Override
	public DataSource createDataSource(final PropertiesLoader propertiesLoader)
	{
		final BasicDataSource dataSource = new BasicDataSource();
		dataSource.setDriverClassName(propertiesLoader.getProperty("db.driver"));
		dataSource.setUrl(propertiesLoader.getProperty("db.url"));
		dataSource.setUsername(propertiesLoader.getProperty("db.username"));
		dataSource.setPassword(propertiesLoader.getProperty("db.password"));
		return dataSource;
	}
}
