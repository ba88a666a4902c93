package de.hybris.ant.taskdefs.compiling;

import de.hybris.ant.taskdefs.PlatformConfigAntUtils;
import de.hybris.bootstrap.codegenerator.CodeGenerator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Task implementation which runs the code generator for the loaded platform configuration.
 * 
 */
public class CodeGeneratorTask extends Task
{
	/**
	 * Runs the code generator on the platform configuration obtained through
	 * PlatformConfigAntUtils.
	 */
	@Override
	public void execute() throws BuildException
	{
		CodeGenerator.generate(PlatformConfigAntUtils.getOrLoadPlatformConfig(this));
	}
}
