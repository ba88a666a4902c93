/*
 * Overrides how the xslt task gets its transformer: after flushing a deprecation notice and the
 * task location to the error output, it reflectively creates a TraX liaison by class name.
 */
package de.hybris.ant.taskdefs;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.XSLTLiaison;
import org.apache.tools.ant.taskdefs.XSLTProcess;

/**
 * Uses the trax liaison to transform xml.
 */
@Deprecated
public class FastXSLT extends XSLTProcess
{
	private static final String TRAX_LIAISON_CLASS = "org.apache.tools.ant.taskdefs.optional.TraXLiaison";

	@Override
	protected XSLTLiaison getLiaison()
	{
		handleErrorFlush(
				"ATTENTION! Deprecated! The <fastxslt ...  /> task is deprecated as from 4.2.2! Please use the normal ant <xslt ... /> task instead.");
		if (getLocation() != null)
		{
			handleErrorFlush(getLocation().toString());
		}
		try
		{
			// The class is resolved through the class loader that loaded this task, and it needs a
			// public no-argument constructor. Any loading or instantiation failure becomes a
			// BuildException.
			final Class clazz = loadClass(TRAX_LIAISON_CLASS);
			return (XSLTLiaison) clazz.newInstance();
		}
		catch (final Exception e)
		{
			throw new BuildException(e);
		}
	}

	private Class loadClass(final String classname) throws Exception
	{
		return Class.forName(classname);
	}

}
