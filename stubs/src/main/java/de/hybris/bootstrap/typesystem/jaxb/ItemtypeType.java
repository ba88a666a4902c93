/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.typesystem.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlMixed;

/**
 * An itemtype element; its deployment child arrives in the content list as a JAXBElement.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ItemtypeType
{
	@XmlElementRef(name = "deployment", type = JAXBElement.class, required = false)
	@XmlMixed
	protected List<Serializable> content = new ArrayList<>();
	@XmlAttribute
	protected String code;
	@XmlAttribute(name = "extends")
	protected String _extends;
	@XmlAttribute
	protected String jaloclass;
	@XmlAttribute
	protected Boolean autocreate;
	@XmlAttribute(name = "abstract")
	protected Boolean _abstract;
	@XmlAttribute
	protected Boolean jaloonly;
	@XmlAttribute
	protected String deployment;

	public List<Serializable> getContent()
	{
		return content;
	}

	public String getCode()
	{
		return code;
	}

	public String getExtends()
	{
		return _extends;
	}

	public String getJaloclass()
	{
		return jaloclass;
	}

	/**
	 * @return the autocreate attribute, true when absent
	 */
	public boolean isAutocreate()
	{
		return autocreate == null || autocreate.booleanValue();
	}

	public Boolean isAbstract()
	{
		return _abstract;
	}

	public Boolean isJaloonly()
	{
		return jaloonly;
	}

	public String getDeployment()
	{
		return deployment;
	}
}
