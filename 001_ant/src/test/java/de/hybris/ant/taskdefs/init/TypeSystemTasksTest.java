/*
 * Runs the type system initializer, updater, creator and cleaner tasks against HSQLDB file
 * databases under the layout root. setUp writes local.properties pointing at the master database,
 * plus core and shop items.xml files with deployments, and each task reads them through the
 * layout's project. Tests check the SQL scripts the tasks write and the tables and ydeployments
 * rows they leave, read back over plain JDBC. Every query opens its own connection.
 */
package de.hybris.ant.taskdefs.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.hybris.ant.PlatformLayout;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;


/**
 * The type system tasks on HSQLDB databases in files of a temporary folder.
 */
public class TypeSystemTasksTest
{
	@Rule
	public final PlatformLayout layout = new PlatformLayout();

	/**
	 * Not final because errorPaths replaces it with a bare project that lacks the layout's
	 * properties.
	 */
	private Project project;

	@Before
	public void setUp() throws Exception
	{
		layout.write("config/local.properties", "db.driver=org.hsqldb.jdbc.JDBCDriver\ndb.url=" + url("master")
				+ "\ndb.username=SA\ndb.password=\n");
		// Item is deployed to table items with typecode 1. Abstract is abstract and has no
		// deployment, so it appears in none of the scripts.
		layout.write("bin/platform/ext/core/resources/core-items.xml", "<items><itemtypes><itemtype code='Item'>"
				+ "<deployment table='items' typecode='1'/></itemtype><itemtype code='Abstract' abstract='true'/></itemtypes></items>");
		// Shop items start with Cart and Cart2Entry only; updaterAddsNewTablesAndKeepsTheData
		// rewrites the file with an extra type.
		shopItems("");
		project = layout.project();
	}

	private String url(final String name)
	{
		// shutdown=true makes HSQLDB close the database when its last connection closes, so the
		// files can be reopened by the next task or query.
		return "jdbc:hsqldb:file:" + new File(layout.root, "db/" + name).getPath() + ";shutdown=true";
	}

	/**
	 * The extra itemtype markup is placed inside itemtypes, after the orders typegroup.
	 */
	private void shopItems(final String more) throws Exception
	{
		layout.write("bin/custom/shop/resources/shop-items.xml", "<items><itemtypes><typegroup name='orders'>"
				+ "<itemtype code='Cart'><deployment table='carts' typecode='10'/></itemtype></typegroup>" + more
				+ "</itemtypes><relations><relation code='Cart2Entry'><deployment table='cart2entry' typecode='11'/>"
				+ "<sourceElement type='Cart' cardinality='one'/><targetElement type='Item' cardinality='many'/></relation>"
				+ "</relations></items>");
	}

	/**
	 * Statements that do not start with SELECT (a case-sensitive check) are executed and return an
	 * empty list. Otherwise each row is joined with '|' between columns, for example
	 * "1|items|DEFAULT|Item".
	 */
	private List<String> query(final String database, final String sql) throws Exception
	{
		final List<String> rows = new ArrayList<>();
		try (Connection connection = DriverManager.getConnection(url(database), "SA", "");
				Statement statement = connection.createStatement())
		{
			if (!sql.startsWith("SELECT"))
			{
				statement.execute(sql);
				return rows;
			}
			try (ResultSet result = statement.executeQuery(sql))
			{
				while (result.next())
				{
					final StringBuilder row = new StringBuilder();
					for (int i = 1; i <= result.getMetaData().getColumnCount(); i++)
					{
						row.append(i > 1 ? "|" : "").append(result.getString(i));
					}
					rows.add(row.toString());
				}
			}
		}
		return rows;
	}

	private List<String> tables(final String database) throws Exception
	{
		// Unquoted names are stored in upper case, so tables created as carts are listed as CARTS.
		return query(database, "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY 1");
	}

	/**
	 * A dry run only writes the scripts. The DDL path temp/../temp/create.sql resolves to the same
	 * folder as the other scripts, and the tests read it back as temp/create.sql.
	 */
	private TypeSystemInitializerTask initializer(final boolean dryRun)
	{
		final TypeSystemInitializerTask task = new TypeSystemInitializerTask();
		task.setProject(project);
		task.setDryRun(dryRun);
		task.setDdlFilePath(new File(layout.root, "temp/../temp/create.sql"));
		task.setDdlDropFilePath(new File(layout.root, "temp/drop.sql"));
		task.setDmlFilePath(new File(layout.root, "temp/dml.sql"));
		return task;
	}

	/**
	 * Generic so that callers keep the concrete task type.
	 */
	private <T extends AbstractTypeSystemTask> T typeSystemTask(final T task, final String name)
	{
		task.setProject(project);
		task.setTypeSystemName(name);
		return task;
	}

	/**
	 * Catches any RuntimeException, BuildException included, and requires its message to contain
	 * the given text.
	 */
	private static void assertFails(final Task task, final String message)
	{
		try
		{
			task.execute();
			fail("the task passed");
		}
		catch (final RuntimeException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void initializerWritesTheScriptsAndCreatesTheTables() throws Exception
	{
		// Dry run: the scripts are written, but the master database stays without tables, as
		// checked below.
		initializer(true).execute();
		// Drops run in deployment order, items, carts and cart2entry, followed by ydeployments.
		assertEquals("DROP TABLE IF EXISTS items;\nDROP TABLE IF EXISTS carts;\nDROP TABLE IF EXISTS cart2entry;\n"
				+ "DROP TABLE IF EXISTS ydeployments;\n", layout.read("temp/drop.sql"));
		assertTrue(layout.read("temp/create.sql").contains("\nCREATE TABLE carts (PK BIGINT"));
		// The DML first deletes the DEFAULT type system's rows, then inserts one row per
		// deployment. Abstract has none.
		assertEquals("DELETE FROM ydeployments WHERE TypeSystemName = 'DEFAULT';\n"
				+ "INSERT INTO ydeployments (Typecode, TableName, TypeSystemName, Name) VALUES (1, 'items', 'DEFAULT', 'Item');\n"
				+ "INSERT INTO ydeployments (Typecode, TableName, TypeSystemName, Name) VALUES (10, 'carts', 'DEFAULT', 'Cart');\n"
				+ "INSERT INTO ydeployments (Typecode, TableName, TypeSystemName, Name) VALUES (11, 'cart2entry', 'DEFAULT', "
				+ "'Cart2Entry');\n", layout.read("temp/dml.sql"));
		assertEquals(List.of(), tables("master"));

		// The real run creates the tables and fills ydeployments with the same three rows.
		initializer(false).execute();
		assertEquals(List.of("CART2ENTRY", "CARTS", "ITEMS", "YDEPLOYMENTS"), tables("master"));
		assertEquals(List.of("1|items|DEFAULT|Item", "10|carts|DEFAULT|Cart", "11|cart2entry|DEFAULT|Cart2Entry"),
				query("master", "SELECT * FROM ydeployments ORDER BY Typecode"));
	}

	@Test
	public void updaterAddsNewTablesAndKeepsTheData() throws Exception
	{
		initializer(false).execute();
		// Inserts a row that the updater must leave in place.
		query("master", "INSERT INTO carts (PK) VALUES (42)");
		// Adds Wishlist with table wishlists and typecode 12.
		shopItems("<itemtype code='Wishlist'><deployment table='wishlists' typecode='12'/></itemtype>");
		final TypeSystemUpdaterTask task = new TypeSystemUpdaterTask();
		task.setProject(project);
		task.setDdlFilePath(new File(layout.root, "temp/update.sql"));
		task.setDmlFilePath(new File(layout.root, "temp/update-dml.sql"));
		task.execute();

		assertEquals(List.of("CART2ENTRY", "CARTS", "ITEMS", "WISHLISTS", "YDEPLOYMENTS"), tables("master"));
		assertEquals(List.of("42"), query("master", "SELECT PK FROM carts"));
		assertEquals(List.of("1", "10", "11", "12"), query("master", "SELECT Typecode FROM ydeployments ORDER BY 1"));
		// The update script uses IF NOT EXISTS, so tables that already exist are left untouched.
		assertTrue(layout.read("temp/update.sql").contains("CREATE TABLE IF NOT EXISTS wishlists"));
	}

	@Test
	public void creatorCopiesTheCurrentTypeSystemAndCleanerRemovesIt() throws Exception
	{
		initializer(false).execute();
		// The creator copies the three DEFAULT rows under the type system name "next", keeping
		// typecode, table and name.
		typeSystemTask(new TypeSystemCreatorTask(), "next").execute();
		assertEquals(List.of("DEFAULT|3", "next|3"), query("master",
				"SELECT TypeSystemName, COUNT(*) FROM ydeployments GROUP BY TypeSystemName ORDER BY 1"));
		assertEquals(List.of("11|cart2entry|next|Cart2Entry"), query("master",
				"SELECT * FROM ydeployments WHERE TypeSystemName = 'next' AND Typecode = 11"));

		// The cleaner removes only the rows of "next"; DEFAULT keeps its three rows.
		typeSystemTask(new TypeSystemCleanerTask(), "next").execute();
		assertEquals(List.of("DEFAULT|3"), query("master",
				"SELECT TypeSystemName, COUNT(*) FROM ydeployments GROUP BY TypeSystemName ORDER BY 1"));
	}

	@Test
	public void aTenantUsesItsOwnDatabase() throws Exception
	{
		// The tenant file overrides only db.url; the driver and credentials still come from
		// local.properties.
		layout.write("config/tenant_t1.properties", "db.url=" + url("t1") + "\n");
		final TypeSystemInitializerTask task = initializer(false);
		task.setTenantId("t1");
		task.execute();

		assertEquals(List.of("CART2ENTRY", "CARTS", "ITEMS", "YDEPLOYMENTS"), tables("t1"));
		assertEquals(List.of(), tables("master"));
	}

	@Test
	public void errorPaths() throws Exception
	{
		final TypeSystemInitializerTask noDrop = initializer(false);
		noDrop.setDdlDropFilePath(null);
		// The run must fail with a message naming NullPointerException, and no table may have been
		// created.
		assertFails(noDrop, "NullPointerException");
		assertEquals(List.of(), tables("master"));

		// A server URL on port 1. The initializer and the creator must both fail with a message
		// that names it.
		layout.write("config/local.properties", "db.driver=org.hsqldb.jdbc.JDBCDriver\n"
				+ "db.url=jdbc:hsqldb:hsql://localhost:1/none\ndb.username=SA\n");
		assertFails(initializer(false), "jdbc:hsqldb:hsql://localhost:1/none");
		assertFails(typeSystemTask(new TypeSystemCreatorTask(), "next"), "jdbc:hsqldb:hsql://localhost:1/none");

		// A bare project has no platformhome property, and both tasks report its absence.
		project = new Project();
		project.init();
		assertFails(initializer(false), "platformhome");
		assertFails(typeSystemTask(new TypeSystemCleanerTask(), "next"), "platformhome");
	}
}
