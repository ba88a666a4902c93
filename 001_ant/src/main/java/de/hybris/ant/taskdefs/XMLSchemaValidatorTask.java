/*
 * Deprecated Ant task that validates an XML file against an XSD schema. Ant passes the two file
 * attributes through setters into one shared validator, and execute flushes a warning and then
 * runs the validation.
 */
package de.hybris.ant.taskdefs;

import de.hybris.bootstrap.xml.XMLSchemaValidator;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant Task which uses {@link XMLSchemaValidator} to validate {@link #setXmlfile(String)} against {@link #setXsdfile(String)}.
 */
@Deprecated
public class XMLSchemaValidatorTask extends Task
{
	/**
	 * Holds both files between the setter calls and execute, so each task instance validates
	 * exactly one pair.
	 */
	private final XMLSchemaValidator validator = new XMLSchemaValidator();

	public void setXmlfile(final String xmlfile) throws BuildException
	{
		final File xml = new File(xmlfile);
		validator.setXmlFile(xml);
	}

	public void setXsdfile(final String xsdfile) throws BuildException
	{
		final File xsd = new File(xsdfile);
		validator.setXsdFile(xsd);
	}

	@Override
	public void execute() throws BuildException
	{
		handleErrorFlush(
				"ATTENTION! Deprecated! The <yxmlschemavalidator ...  /> task is deprecated as from 4.2.2! Please use the normal ant <schemavalidate ... /> task instead.");
		if (getLocation() != null)
		{
			handleErrorFlush(getLocation().toString());
		}
		try
		{
			validator.validate();
		}
		catch (final IllegalArgumentException e)
		{
			// An IllegalArgumentException from the validator fails the build and keeps its message
			// as the build error text.
			throw new BuildException(e.getMessage(), e);
		}
	}

}
