/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.typesystem.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * The sourceElement or targetElement of a relation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RelationElementType
{
	@XmlAttribute
	protected String type;
	@XmlAttribute
	protected String qualifier;
	@XmlAttribute
	protected String cardinality;

	public String getType()
	{
		return type;
	}

	public String getQualifier()
	{
		return qualifier;
	}

	public String getCardinality()
	{
		return cardinality;
	}
}
