/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.typesystem.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A deployment element: the table and typecode of a type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DeploymentType
{
	@XmlAttribute
	protected String table;
	@XmlAttribute
	protected String typecode;

	public String getTable()
	{
		return table;
	}

	public String getTypecode()
	{
		return typecode;
	}
}
