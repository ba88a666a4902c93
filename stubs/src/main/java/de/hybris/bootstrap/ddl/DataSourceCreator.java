/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.ddl;

import javax.sql.DataSource;

/**
 * Creates the data source of the database the properties name.
 */
public interface DataSourceCreator
{
	DataSource createDataSource(PropertiesLoader propertiesLoader);
}
