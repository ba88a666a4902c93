/*
 * Ant task that copies a template directory into an output directory through TemplateCopier. Ant
 * sets the attributes through the setters before calling execute. execute checks that templateDir
 * and outputDir are not blank. It then builds the copy parameters, adding the optional properties
 * file and extra paths only when they are set, and runs the copy.
 */
package de.hybris.ant.taskdefs.docker;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class CopyFromTemplateTask extends Task
{
	/**
	 * Comma-separated paths copied verbatim into outputDir; each must exist or the copy fails.
	 */
	protected String filesToCopy;
	protected String templateDir;
	/**
	 * Path of one extra properties file. A missing file contributes no properties.
	 */
	protected String properties;
	/**
	 * Inline "key=value" pairs separated by commas; they override values from both properties
	 * files.
	 */
	protected String commaSeparatedProperties;
	protected String outputDir;

	@Override
	public void execute() throws BuildException
	{
		assureRequiredParamsSet();

		// Passing true makes the copier print a summary of inputs and merged properties to stdout.
		final TemplateCopier copier = new TemplateCopier(true);
		// builderForDirectory also requires templateDir to be an existing directory. The builder
		// rejects null, so an unset properties file or filesToCopy is not handed on.
		final TemplateCopier.CopyParams.Builder paramsBuilder = TemplateCopier.CopyParams
				.builderForDirectory(new File(templateDir), new File(outputDir)) //
				.withCommaSeparatedProperties(commaSeparatedProperties);
		if (properties != null)
		{
			paramsBuilder.withCustomPropertiesFile(new File(properties));
		}
		if (filesToCopy != null)
		{
			paramsBuilder.withAdditionalFilesToCopy(filesToCopy);
		}
		// cleanTargetDir is left at its default of true, so an existing outputDir is emptied
		// before anything is written.
		copier.copyFromTemplate(paramsBuilder.build());

	}

	private void assureRequiredParamsSet()
	{

		if (StringUtils.isBlank(templateDir))
		{
			throw new BuildException("Template directory is not specified. Use -DtemplateDir to specify template dir.");
		}

		if (StringUtils.isBlank(outputDir))
		{
			throw new BuildException("Output directory not set. Use -DoutputDir to set directory for cloned template.");
		}

	}

	public void setTemplateDir(final String templateDir)
	{
		this.templateDir = templateDir;
	}

	public void setProperties(final String properties)
	{
		this.properties = properties;
	}


	public void setCommaSeparatedProperties(String commaSeparatedProperties)
	{
		this.commaSeparatedProperties = commaSeparatedProperties;
	}

	public void setOutputDir(final String outputDir)
	{
		this.outputDir = outputDir;
	}


	public void setFilesToCopy(String filesToCopy)
	{
		this.filesToCopy = filesToCopy;
	}

}
