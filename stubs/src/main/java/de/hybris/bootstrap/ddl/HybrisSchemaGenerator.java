/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.ddl;

import de.hybris.bootstrap.config.BootstrapConfigException;
import de.hybris.bootstrap.config.ExtensionInfo;
import de.hybris.bootstrap.config.PlatformConfig;
import de.hybris.bootstrap.typesystem.jaxb.DeploymentType;
import de.hybris.bootstrap.typesystem.jaxb.Items;
import de.hybris.bootstrap.typesystem.jaxb.ItemtypeType;
import de.hybris.bootstrap.typesystem.jaxb.RelationType;
import de.hybris.bootstrap.typesystem.jaxb.TypeGroupType;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

/**
 * Creates the tables of the deployments (table, typecode) that the extensions' resources/&lt;name&gt;-items.xml files
 * declare, and records each deployment in the ydeployments table under the type system name (db.type.system.name,
 * default DEFAULT). The scripts are written to the files given; unless dry run, they are also run on the database.
 */
public class HybrisSchemaGenerator
{
	private static final String DELETE_DEPLOYMENTS = "DELETE FROM ydeployments WHERE TypeSystemName = ?";
	private static final String INSERT_DEPLOYMENT = "INSERT INTO ydeployments (Typecode, TableName, TypeSystemName, Name) VALUES (?, ?, ?, ?)";

	private final PlatformConfig platformConfig;
	private final PropertiesLoader propertiesLoader;
	private final DataSourceCreator dataSourceCreator;
	private final boolean dryRun;
	private final String tenantId;
	private String ddlFileName;
	private String ddlDropFileName;
	private String dmlFileName;

	private record Deployment(String name, String table, int typecode)
	{
	}

	public HybrisSchemaGenerator(final PlatformConfig platformConfig, final PropertiesLoader propertiesLoader,
			final DataSourceCreator dataSourceCreator, final boolean dryRun, final String tenantId)
	{
		this.platformConfig = platformConfig;
		this.propertiesLoader = propertiesLoader;
		this.dataSourceCreator = dataSourceCreator;
		this.dryRun = dryRun;
		this.tenantId = tenantId;
	}

	public void setDdlFileName(final String ddlFileName)
	{
		this.ddlFileName = ddlFileName;
	}

	public void setDdlDropFileName(final String ddlDropFileName)
	{
		this.ddlDropFileName = ddlDropFileName;
	}

	public void setDmlFileName(final String dmlFileName)
	{
		this.dmlFileName = dmlFileName;
	}

	/**
	 * Drops and creates every deployment table and ydeployments, then records the deployments.
	 */
	public void initialize()
	{
		final List<Deployment> deployments = readDeployments();
		final List<String> drop = new ArrayList<>();
		for (final Deployment deployment : deployments)
		{
			drop.add("DROP TABLE IF EXISTS " + deployment.table());
		}
		drop.add("DROP TABLE IF EXISTS ydeployments");
		write(ddlDropFileName, drop);
		generate(deployments, drop, "CREATE TABLE ");
	}

	/**
	 * Creates the deployment tables that are missing, keeping the existing ones and their data, then records the
	 * deployments.
	 */
	public void update()
	{
		generate(readDeployments(), new ArrayList<>(), "CREATE TABLE IF NOT EXISTS ");
	}

	private void generate(final List<Deployment> deployments, final List<String> ddl, final String createTable)
	{
		final List<String> create = new ArrayList<>();
		create.add(createTable + "ydeployments (Typecode INTEGER NOT NULL, TableName VARCHAR(255), "
				+ "TypeSystemName VARCHAR(255) NOT NULL, Name VARCHAR(255), PRIMARY KEY (Typecode, TypeSystemName))");
		for (final Deployment deployment : deployments)
		{
			// Each deployment table gets only these four columns in this stub, unlike the
			// platform's schema generator, which also creates columns for the attributes of the
			// types deployed there.
			create.add(createTable + deployment.table() + " (PK BIGINT NOT NULL PRIMARY KEY, TypePkString BIGINT, "
					+ "createdTS TIMESTAMP, modifiedTS TIMESTAMP)");
		}
		write(ddlFileName, create);
		final String typeSystem = propertiesLoader.getProperty("db.type.system.name", "DEFAULT");
		final List<String> dml = new ArrayList<>();
		dml.add(render(DELETE_DEPLOYMENTS, typeSystem));
		for (final Deployment deployment : deployments)
		{
			dml.add(render(INSERT_DEPLOYMENT, Integer.valueOf(deployment.typecode()), deployment.table(), typeSystem,
					deployment.name()));
		}
		write(dmlFileName, dml);
		if (!dryRun)
		{
			ddl.addAll(create);
			run(ddl, deployments, typeSystem);
		}
	}

	private void run(final List<String> ddl, final List<Deployment> deployments, final String typeSystem)
	{
		final DataSource dataSource = dataSourceCreator.createDataSource(propertiesLoader);
		try (Connection connection = dataSource.getConnection())
		{
			try (Statement statement = connection.createStatement())
			{
				for (final String sql : ddl)
				{
					statement.execute(sql);
				}
			}
			try (PreparedStatement delete = connection.prepareStatement(DELETE_DEPLOYMENTS))
			{
				delete.setString(1, typeSystem);
				delete.executeUpdate();
			}
			try (PreparedStatement insert = connection.prepareStatement(INSERT_DEPLOYMENT))
			{
				for (final Deployment deployment : deployments)
				{
					insert.setInt(1, deployment.typecode());
					insert.setString(2, deployment.table());
					insert.setString(3, typeSystem);
					insert.setString(4, deployment.name());
					insert.executeUpdate();
				}
			}
		}
		catch (final SQLException e)
		{
			throw new BootstrapConfigException("cannot set up the type system of tenant " + tenantId + " at "
					+ propertiesLoader.getProperty("db.url") + ": " + e.getMessage(), e);
		}
		finally
		{
			close(dataSource);
		}
	}

	/**
	 * Closes a data source that can be closed, such as a connection pool.
	 */
	public static void close(final DataSource dataSource)
	{
		if (dataSource instanceof AutoCloseable closeable)
		{
			try
			{
				closeable.close();
			}
			catch (final Exception e)
			{
				throw new BootstrapConfigException("cannot close the data source", e);
			}
		}
	}

	/**
	 * @return the statement with its parameters written in, for the script file
	 */
	private static String render(final String sql, final Object... values)
	{
		final String[] parts = sql.split("\\?", -1);
		final StringBuilder text = new StringBuilder(parts[0]);
		for (int i = 1; i < parts.length; i++)
		{
			final Object value = values[i - 1];
			if (value instanceof String string)
			{
				text.append('\'').append(string.replace("'", "''")).append('\'');
			}
			else
			{
				text.append(value == null ? "NULL" : value.toString());
			}
			text.append(parts[i]);
		}
		return text.toString();
	}

	private static void write(final String fileName, final List<String> statements)
	{
		final StringBuilder script = new StringBuilder();
		statements.forEach(statement -> script.append(statement).append(";\n"));
		try
		{
			Files.write(Paths.get(fileName), script.toString().getBytes(StandardCharsets.UTF_8));
		}
		catch (final IOException e)
		{
			throw new BootstrapConfigException("cannot write " + fileName, e);
		}
	}

	private List<Deployment> readDeployments()
	{
		final List<Deployment> deployments = new ArrayList<>();
		try
		{
			final Unmarshaller unmarshaller = JAXBContext.newInstance(Items.class.getPackage().getName(),
					Items.class.getClassLoader()).createUnmarshaller();
			for (final ExtensionInfo info : platformConfig.getExtensionInfosInBuildOrder())
			{
				final File itemsXml = new File(info.getExtensionDirectory(), "resources/" + info.getName() + "-items.xml");
				if (!itemsXml.isFile())
				{
					continue;
				}
				final Items items = (Items) unmarshaller.unmarshal(itemsXml);
				if (items.getItemtypes() != null)
				{
					for (final TypeGroupType group : items.getItemtypes().getTypegroup())
					{
						group.getItemtype().forEach(type -> add(deployments, type.getCode(), type.getContent()));
					}
					items.getItemtypes().getItemtype().forEach(type -> add(deployments, type.getCode(), type.getContent()));
				}
				if (items.getRelations() != null)
				{
					for (final RelationType relation : items.getRelations().getRelation())
					{
						add(deployments, relation.getCode(), relation.getContent());
					}
				}
			}
		}
		catch (final JAXBException e)
		{
			throw new BootstrapConfigException("cannot read the items.xml files: " + e, e);
		}
		return deployments;
	}

	private static void add(final List<Deployment> deployments, final String name, final List<Serializable> content)
	{
		for (final Serializable part : content)
		{
			if (part instanceof JAXBElement<?> element && element.getValue() instanceof DeploymentType deployment)
			{
				deployments.add(new Deployment(name, deployment.getTable(), Integer.parseInt(deployment.getTypecode().trim())));
			}
		}
	}
}
