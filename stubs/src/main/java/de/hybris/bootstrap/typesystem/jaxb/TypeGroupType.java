/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.typesystem.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A typegroup element holding item types.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TypeGroupType
{
	@XmlAttribute
	protected String name;
	protected List<ItemtypeType> itemtype = new ArrayList<>();

	public List<ItemtypeType> getItemtype()
	{
		return itemtype;
	}
}
