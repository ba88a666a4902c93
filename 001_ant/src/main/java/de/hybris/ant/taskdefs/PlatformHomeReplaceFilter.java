package de.hybris.ant.taskdefs;

import java.io.File;

import org.apache.tools.ant.filters.TokenFilter;

/**
 * Filter which searches for the value &lt;from&gt; in the lines and replaces all occurrences with the value in &lt;to&gt;.
 * 
 */
public class PlatformHomeReplaceFilter extends TokenFilter.ChainableReaderFilter
{
	private static final String WRAPPER_JAVA_COMMAND = "wrapper.java.command=";

	private String from;
	private String to;
	private String configDir;
	private String dataDir;
	private String logDir;
	private String tempDir;
	private String bootstrapBinDir;
	private String binDir;
	private String rolesDir;

	@Override
	public String filter(final String line)
	{
		String result = line;
		// the java command line is replaced by a generic one based on JAVA_HOME
		if (result.startsWith(WRAPPER_JAVA_COMMAND))
		{
			return WRAPPER_JAVA_COMMAND + "%JAVA_HOME%/bin/java";
		}
		// The platform home is replaced before the directory values, so a directory lying under it
		// may no longer match literally in its own check below.
		if (result.contains(from))
		{
			result = result.replace(from, to);
		}

		if (result.contains(configDir))
		{
			result = result.replace(configDir, (to + "/" + buildRelativePath(new File(from), new File(configDir))));
		}
		if (result.contains(dataDir))
		{
			result = result.replace(dataDir, (to + "/" + buildRelativePath(new File(from), new File(dataDir))));
		}
		if (result.contains(logDir))
		{
			result = result.replace(logDir, (to + "/" + buildRelativePath(new File(from), new File(logDir))));
		}
		if (result.contains(tempDir))
		{
			result = result.replace(tempDir, (to + "/" + buildRelativePath(new File(from), new File(tempDir))));
		}
		if (result.contains(bootstrapBinDir))
		{
			result = result.replace(bootstrapBinDir, (to + "/" + buildRelativePath(new File(from), new File(bootstrapBinDir))));
		}
		if (result.contains(rolesDir))
		{
			result = result.replace(rolesDir, (to + "/" + buildRelativePath(new File(from), new File(rolesDir))));
		}
		// binDir runs after bootstrapBinDir and rolesDir. If it were a prefix of them, replacing
		// it first would break their longer matches.
		if (result.contains(binDir))
		{
			result = result.replace(binDir, (to + "/" + buildRelativePath(new File(from), new File(binDir))));
		}
		return result;
	}

	protected String buildRelativePath(final File from, final File to)
	{
		return SetPlatformProperties.buildRelativePath(from, to);
	}

	/**
	 * @param from
	 *           the value to replace
	 */
	public void setFrom(final String from)
	{
		this.from = from;
	}

	/**
	 * @param to
	 *           the replacement
	 */
	public void setTo(final String to)
	{
		this.to = to;
	}

	/**
	 * @param configDir
	 *           configuration directory
	 */
	public void setConfigDir(final String configDir)
	{
		this.configDir = configDir;
	}

	/**
	 * @param dataDir
	 *           data directory
	 */
	public void setDataDir(final String dataDir)
	{
		this.dataDir = dataDir;
	}

	/**
	 * @param logDir
	 *           log directory
	 */
	public void setLogDir(final String logDir)
	{
		this.logDir = logDir;
	}

	/**
	 * @param tempDir
	 *           temp directory
	 */
	public void setTempDir(final String tempDir)
	{
		this.tempDir = tempDir;
	}

	/**
	 * @param bootstrapBinDir
	 *           bootstrap directory
	 */
	public void setBootstrapBinDir(final String bootstrapBinDir)
	{
		this.bootstrapBinDir = bootstrapBinDir;
	}

	/**
	 * @param binDir
	 *           bin directory
	 */
	public void setBinDir(final String binDir)
	{
		this.binDir = binDir;
	}

	/**
	 * @param rolesDir
	 *           roles directory
	 */
	public void setRolesDir(final String rolesDir)
	{
		this.rolesDir = rolesDir;
	}

}
