package de.hybris.ant.taskdefs.migration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Task migrates old CSV file with CockpitUIComponentConfiguration data into resources structure.
 */
public class MigrateCsvConfigurationTask extends Task
{
	/**
	 * The whole first cell of a row is compared to these headers, ignoring case.
	 */
	private static final String HEADER_MEDIA = "INSERT_UPDATE Media";
	private static final String HEADER_CONF = "INSERT_UPDATE CockpitUIComponentConfiguration";
	private static final String COLUMN_MEDIA_CODE = "code";
	private static final String COLUMN_MEDIA_PATH = "@media";
	private static final String COLUMN_CONF_MEDIA_CODE = "media(code)";
	private static final String COLUMN_CONF_PRINC = "principal(uid)";
	private static final String COLUMN_CONF_OBJ = "objectTemplateCode";
	/**
	 * Header cells are matched with startsWith, so a cell like "code[unique=true]" also matches.
	 */
	private static final String COLUMN_CONF_CODE = "code";

	//path to existing directory with files and csv
	private String argOldPath;

	//path to csv file
	private String argCsvPath;

	/**
	 * Parent directory of the "<extName>-config" folder. It must already exist, because only mkdir
	 * is used.
	 */
	private String argNewPath;

	//name of the new extension
	private String extName;


	@Override
	public void execute() throws BuildException
	{
		// Only IllegalArgumentException is wrapped here. A BuildException from the steps below
		// propagates unchanged.
		try
		{
			System.out.println("Starting migration of configuration from file " + argCsvPath);
			final Map<String, MigrateCsvRowData> rowsData = readCsvFile();
			// Filtering must run after the whole file is read. The media and configuration rows
			// for one code may come in either order, and an entry is complete only once both have
			// been seen.
			filterIncompleteRows(rowsData);
			createConfigStructure(rowsData);
			System.out.println("Migration done.");
		}
		catch (final IllegalArgumentException e)
		{
			throw new BuildException(e.getMessage(), e);
		}
	}

	/*
	 * Replace backslashes, strip trailing slash and check that the path is not empty
	 */
	private String validateArg(final String arg, final String pathDescription)
	{
		// A null or empty path is rejected before normalising. Example: "C:\data\" becomes
		// "C:/data". Only one trailing slash is removed, so "a//" becomes "a/".
		if (arg == null || arg.isEmpty())
		{
			throw new IllegalArgumentException("Path to " + pathDescription + " cannot be empty.");
		}
		String result = arg.replace("\\", "/");
		if (result.endsWith("/"))
		{
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/*
	 * Read CSV file
	 */
	private Map<String, MigrateCsvRowData> readCsvFile()
	{
		final MigrateCsvConfigurationColumns configurationColumns = new MigrateCsvConfigurationColumns();
		final Map<String, MigrateCsvRowData> rowsData = new HashMap<>();
		// The CSV path is resolved under argOldPath, not opened as given.
		if (!new File(argOldPath + "/" + argCsvPath).exists())
		{
			throw new IllegalArgumentException("Path to the CSV file is invalid.");
		}
		try (final BufferedReader reader = new BufferedReader(new FileReader(argOldPath + "/" + argCsvPath)))
		{
			String line = "";
			while ((line = reader.readLine()) != null)
			{
				//skip empty lines
				if (line.trim().isEmpty())
				{
					continue;
				}
				// The limit -1 keeps trailing empty cells, so a row with a blank last column still
				// has that column. For example, ";;;" splits to four empty cells.
				final String[] cells = line.split(";", -1);
				readCsvLine(configurationColumns, rowsData, cells);

			}
		}
		catch (final FileNotFoundException e)
		{
			throw new BuildException(e.getMessage() + " in the specified directory.", e);
		}
		catch (final IOException e)
		{
			throw new BuildException(e.getMessage(), e);
		}
		return rowsData;
	}

	/*
	 * Read one CSV line and store required data
	 */
	private void readCsvLine(final MigrateCsvConfigurationColumns configurationColumns,
			final Map<String, MigrateCsvRowData> rowsData, final String[] cells)
	{
		//skip comments, quoted lines and macro definitions
		if (cells.length == 0 || cells[0].startsWith("#") || cells[0].startsWith("\"") || cells[0].startsWith("$"))
		{
			return;
		}
		else if (isMediaHeader(cells[0]))
		{
			configurationColumns.setState(MigrateCsvConfigurationColumns.RowState.MEDIA_HEADER);
			//row contains info to read column indexes for further processing 
			storeMediaIndexes(configurationColumns, cells);
		}
		else if (isConfHeader(cells[0]))
		{
			configurationColumns.setState(MigrateCsvConfigurationColumns.RowState.CONF_HEADER);
			//row contains info to read column indexes for further processing 
			storeConfIndexes(configurationColumns, cells);
		}
		else if (configurationColumns.getState().equals(MigrateCsvConfigurationColumns.RowState.MEDIA_HEADER))
		{
			storeMediaData(configurationColumns, rowsData, cells);
		}
		else if (configurationColumns.getState().equals(MigrateCsvConfigurationColumns.RowState.CONF_HEADER))
		{
			storeConfData(configurationColumns, rowsData, cells);
		}
	}

	/*
	 * Create structure, based on read CSV data
	 */
	private void createConfigStructure(final Map<String, MigrateCsvRowData> rowsData)
	{
		//root folder for configuration ('extName-config')
		final StringBuilder rootFolder = new StringBuilder(argNewPath);
		rootFolder.append('/').append(extName);
		rootFolder.append("-config");
		// mkdir also returns false when the folder already exists, and an existing folder is
		// reused without notice.
		final boolean rootFolderSuccess = new File(rootFolder.toString()).mkdir();
		if (rootFolderSuccess)
		{
			System.out.println("Created main configuration directory: " + rootFolder);
		}

		//process all collected data
		for (final MigrateCsvRowData rd : rowsData.values())
		{
			//create subfolders for user roles, if they doesn't exist
			if (new File(rootFolder + File.separator + rd.getPrincipal()).mkdir())
			{
				System.out.println("Created directory for user role: " + rd.getPrincipal());
			}
			final StringBuilder fileName = new StringBuilder();
			// For example, code "editor" and template "Product" give "editor_Product.xml". Entries
			// with the same pair overwrite each other's file.
			fileName.append(rd.getCode()).append('_').append(rd.getObjectTemplateCode()).append(".xml");

			final StringBuilder newFilePath = new StringBuilder(rootFolder.toString());
			newFilePath.append('/');
			// An empty principal places the file directly in the root folder.
			if (rd.getPrincipal() != null && !rd.getPrincipal().isEmpty())
			{
				newFilePath.append(rd.getPrincipal()).append('/');
			}
			newFilePath.append(fileName);

			final StringBuilder oldFilePath = new StringBuilder();
			// The media path is appended as-is, so it needs its own leading slash. For example,
			// "/cfg/a.xml" becomes "<old>/resources/cfg/a.xml".
			oldFilePath.append(argOldPath).append("/resources").append(rd.getFilePath());
			copyFile(oldFilePath.toString(), newFilePath.toString());
		}
	}

	/*
	 * If current line belongs to configuration sheet, get necessary data from row
	 */
	private void storeConfData(final MigrateCsvConfigurationColumns configurationColumns,
			final Map<String, MigrateCsvRowData> rowsData, final String[] cells)
	{
		//if accepted code for row, extend stored information
		if (rowsData.containsKey(cells[configurationColumns.getConfMediaCodeIdx()]))
		{
			final MigrateCsvRowData rowData = rowsData.get(cells[configurationColumns.getConfMediaCodeIdx()]);
			rowData.setPrincipal(cells[configurationColumns.getConfPrincipalIdx()]);
			rowData.setObjectTemplateCode(cells[configurationColumns.getConfObjIdx()]);
			rowData.setCode(cells[configurationColumns.getConfCodeIdx()]);
		}
		//first encounter with row's code, create entry
		else
		{
			rowsData.put(cells[configurationColumns.getConfMediaCodeIdx()], new MigrateCsvRowData(//
					cells[configurationColumns.getConfPrincipalIdx()], //
					cells[configurationColumns.getConfObjIdx()], //
					cells[configurationColumns.getConfCodeIdx()]));
		}
	}

	/*
	 * If current line belongs to media sheet, get necessary data from row
	 */
	private void storeMediaData(final MigrateCsvConfigurationColumns configurationColumns,
			final Map<String, MigrateCsvRowData> rowsData, final String[] cells)
	{
		//remove default media import information
		String path = cells[configurationColumns.getMediaFileIdx()];
		// indexOf returns -1 when there is no '&', so the whole cell is kept. For example,
		// "x&/a.xml" becomes "/a.xml".
		path = path.substring(path.indexOf('&') + 1);

		//if code referenced to accepted code, extend gathered data
		if (rowsData.containsKey(cells[configurationColumns.getMediaCodeIdx()]))
		{
			final MigrateCsvRowData rowData = rowsData.get(cells[configurationColumns.getMediaCodeIdx()]);
			rowData.setFilePath(path);
		}
		//first encounter with row's code, create entry
		else
		{
			// A media-only entry stays incomplete until a configuration row references the same
			// code.
			rowsData.put(cells[configurationColumns.getMediaCodeIdx()], new MigrateCsvRowData(path));
		}
	}

	/*
	 * Create new file and save
	 */
	private void copyFile(final String srFile, final String dtFile)
	{
		try
		{
			final File newFile = new File(dtFile);
			if (!newFile.exists())
			{
				// This fails when the parent directory is missing.
				if (!newFile.createNewFile())
				{
					throw new BuildException("Cannot create file: " + dtFile);
				}
			}
			final File oldFile = new File(srFile);
			// FileOutputStream truncates an existing target, so the copy replaces its content.
			try (final InputStream inputStream = new FileInputStream(oldFile);
					final OutputStream outputStream = new FileOutputStream(newFile))
			{
				inputStream.transferTo(outputStream);
			}
		}
		catch (final FileNotFoundException e)
		{
			throw new BuildException(e.getMessage() + " in the specified directory.", e);
		}
		catch (final IOException e)
		{
			throw new BuildException(e.getMessage(), e);
		}
	}

	/*
	 * Remove rows, where information from media and configuration sheets are not fully completed
	 */
	private void filterIncompleteRows(final Map<String, MigrateCsvRowData> rowsData)
	{
		// Removing through the iterator avoids a ConcurrentModificationException during the scan.
		final Iterator<Map.Entry<String, MigrateCsvRowData>> iter = rowsData.entrySet().iterator();
		while (iter.hasNext())
		{
			final Map.Entry<String, MigrateCsvRowData> entry = iter.next();
			if (!entry.getValue().isRowCorrect())
			{
				iter.remove();
			}
		}
	}

	private boolean isMediaHeader(final String column)
	{
		return column.equalsIgnoreCase(HEADER_MEDIA);
	}

	private boolean isConfHeader(final String column)
	{
		return column.equalsIgnoreCase(HEADER_CONF);
	}

	/*
	 * Get index of 'code' and media path for future processing
	 */
	private void storeMediaIndexes(final MigrateCsvConfigurationColumns configurationColumns, final String[] cells)
	{
		//skip 'Media' string
		for (int i = 1; i < cells.length; i++)
		{
			if (cells[i].startsWith(COLUMN_MEDIA_CODE))
			{
				configurationColumns.setMediaCodeIdx(i);
			}
			if (cells[i].startsWith(COLUMN_MEDIA_PATH))
			{
				configurationColumns.setMediaFileIdx(i);
			}
		}
	}



	/*
	 * Get index of configuration columns for future processing
	 */
	private void storeConfIndexes(final MigrateCsvConfigurationColumns configurationColumns, final String[] cells)
	{
		//skip 'CockpitUIComponentConfiguration' string
		for (int i = 1; i < cells.length; i++)
		{
			if (cells[i].startsWith(COLUMN_CONF_MEDIA_CODE))
			{
				configurationColumns.setConfMediaCodeIdx(i);
			}
			if (cells[i].startsWith(COLUMN_CONF_PRINC))
			{
				configurationColumns.setConfPrincipalIdx(i);
			}
			if (cells[i].startsWith(COLUMN_CONF_OBJ))
			{
				configurationColumns.setConfObjIdx(i);
			}
			if (cells[i].startsWith(COLUMN_CONF_CODE))
			{
				configurationColumns.setConfCodeIdx(i);
			}
		}
	}

	public void setArgOldPath(final String argOldPath)
	{
		this.argOldPath = validateArg(argOldPath, "import files location");
	}

	public void setArgCsvPath(final String argCsvPath)
	{
		// Existence is checked in readCsvFile, once the path is combined with argOldPath.
		this.argCsvPath = validateArg(argCsvPath, "CSV file with necessary configuration");
	}

	public void setArgNewPath(final String argNewPath)
	{
		this.argNewPath = validateArg(argNewPath, "new location");
	}

	public void setExtName(final String extName)
	{
		// Not validated; used verbatim in the root folder name.
		this.extName = extName;
	}
}
