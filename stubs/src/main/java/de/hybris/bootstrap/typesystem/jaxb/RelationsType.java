/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.typesystem.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The relations element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RelationsType
{
	protected List<RelationType> relation = new ArrayList<>();

	public List<RelationType> getRelation()
	{
		return relation;
	}
}
