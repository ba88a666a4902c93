/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.xml;

import java.io.File;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * Validates an XML file against an XML schema.
 */
public class XMLSchemaValidator
{
	private File xmlFile;
	private File xsdFile;

	public void setXmlFile(final File xmlFile)
	{
		this.xmlFile = xmlFile;
	}

	public void setXsdFile(final File xsdFile)
	{
		this.xsdFile = xsdFile;
	}

	/**
	 * @throws IllegalArgumentException
	 *            naming the file, for any problem
	 */
	public void validate()
	{
		if (xmlFile == null || xsdFile == null)
		{
			throw new IllegalArgumentException("both an xml file and an xsd file must be given");
		}
		try
		{
			SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsdFile).newValidator()
					.validate(new StreamSource(xmlFile));
		}
		catch (final SAXException | IOException e)
		{
			throw new IllegalArgumentException("validation of " + xmlFile + " against " + xsdFile + " failed: "
					+ e.getMessage(), e);
		}
	}
}
