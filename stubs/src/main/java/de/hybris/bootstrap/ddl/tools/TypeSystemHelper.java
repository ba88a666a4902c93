/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.ddl.tools;

import de.hybris.bootstrap.config.BootstrapConfigException;
import de.hybris.bootstrap.ddl.DataSourceCreator;
import de.hybris.bootstrap.ddl.HybrisSchemaGenerator;
import de.hybris.bootstrap.ddl.PropertiesLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Adds and removes type systems: the rows of the ydeployments table under one type system name.
 */
public final class TypeSystemHelper
{
	private TypeSystemHelper()
	{
	}

	/**
	 * Copies the rows of the current type system (db.type.system.name, default DEFAULT) under the new name.
	 */
	public static void createTypeSystemBasedOnCurrentTypeSystem(final DataSourceCreator dataSourceCreator,
			final PropertiesLoader propertiesLoader, final String typeSystemName)
	{
		update(dataSourceCreator, propertiesLoader, "INSERT INTO ydeployments (Typecode, TableName, TypeSystemName, Name) "
				+ "SELECT Typecode, TableName, ?, Name FROM ydeployments WHERE TypeSystemName = ?", typeSystemName,
				propertiesLoader.getProperty("db.type.system.name", "DEFAULT"));
	}

	/**
	 * Deletes the rows of the named type system.
	 */
	public static void removeTypeSystem(final DataSourceCreator dataSourceCreator, final PropertiesLoader propertiesLoader,
			final String typeSystemName)
	{
		update(dataSourceCreator, propertiesLoader, "DELETE FROM ydeployments WHERE TypeSystemName = ?", typeSystemName);
	}

	private static void update(final DataSourceCreator dataSourceCreator, final PropertiesLoader propertiesLoader,
			final String sql, final String... parameters)
	{
		final DataSource dataSource = dataSourceCreator.createDataSource(propertiesLoader);
		try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql))
		{
			for (int i = 0; i < parameters.length; i++)
			{
				statement.setString(i + 1, parameters[i]);
			}
			statement.executeUpdate();
		}
		catch (final SQLException e)
		{
			throw new BootstrapConfigException("cannot change the type systems at " + propertiesLoader.getProperty("db.url")
					+ ": " + e.getMessage(), e);
		}
		finally
		{
			HybrisSchemaGenerator.close(dataSource);
		}
	}
}
