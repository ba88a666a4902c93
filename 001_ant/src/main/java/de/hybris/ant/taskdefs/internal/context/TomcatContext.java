package de.hybris.ant.taskdefs.internal.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Context element of a Tomcat context: its path, doc base and attributes, and the nested elements (Loader,
 * JarScanner, ResourceLink, ...). {@link #getContextData()} gives the values a Velocity template renders.
 */
public class TomcatContext implements Element
{
	private final boolean admin;
	private final String infoMessage;
	private final Node context = new Node("Context");
	private String path;
	private String docBase;
	private String extensionName;

	public TomcatContext(final boolean admin, final String infoMessage)
	{
		this.admin = admin;
		this.infoMessage = infoMessage;
	}

	public TomcatContext setPath(final String path)
	{
		this.path = path;
		return this;
	}

	public TomcatContext setDocBase(final String docBase)
	{
		this.docBase = docBase;
		return this;
	}

	public TomcatContext setExtensionName(final String extensionName)
	{
		this.extensionName = extensionName;
		return this;
	}

	/**
	 * Adds an attribute to the Context element itself.
	 */
	@Override
	public Element setAttribute(final String attribute, final String value)
	{
		context.setAttribute(attribute, value);
		return this;
	}

	/**
	 * @return the nested element of that name, created on the first call
	 */
	@Override
	public Element addElement(final String elementName)
	{
		return context.addElement(elementName);
	}

	/**
	 * @return a new nested element of that name, also when one exists already
	 */
	@Override
	public Element addElementInGroup(final String elementName)
	{
		return context.addElementInGroup(elementName);
	}

	/**
	 * @return contextPath, contextDocBase, contextExtensionName, isAdmin, contextInfoMessage, contextAttributes (the
	 *         attributes as XML text) and contextElements (the nested elements as XML text)
	 */
	public Map<String, Object> getContextData()
	{
		final Map<String, Object> data = new HashMap<>();
		data.put("contextPath", path);
		data.put("contextDocBase", docBase);
		data.put("contextExtensionName", extensionName);
		data.put("isAdmin", Boolean.valueOf(admin));
		data.put("contextInfoMessage", infoMessage);
		data.put("contextAttributes", context.attributesAsXml());
		final StringBuilder elements = new StringBuilder();
		for (final Node child : context.children)
		{
			child.appendXml(elements, "\t");
		}
		data.put("contextElements", elements.toString());
		return data;
	}

	private static final class Node implements Element
	{
		private final String name;
		private final Map<String, String> attributes = new LinkedHashMap<>();
		private final List<Node> children = new ArrayList<>();

		private Node(final String name)
		{
			this.name = name;
		}

		@Override
		public Element setAttribute(final String attribute, final String value)
		{
			attributes.put(attribute, value);
			return this;
		}

		@Override
		public Element addElement(final String elementName)
		{
			for (final Node child : children)
			{
				if (child.name.equals(elementName))
				{
					return child;
				}
			}
			return addElementInGroup(elementName);
		}

		@Override
		public Element addElementInGroup(final String elementName)
		{
			final Node child = new Node(elementName);
			children.add(child);
			return child;
		}

		private String attributesAsXml()
		{
			final StringBuilder xml = new StringBuilder();
			for (final Map.Entry<String, String> attribute : attributes.entrySet())
			{
				xml.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
			}
			return xml.toString();
		}

		private void appendXml(final StringBuilder xml, final String indent)
		{
			xml.append(indent).append('<').append(name).append(attributesAsXml());
			if (children.isEmpty())
			{
				xml.append("/>\n");
				return;
			}
			xml.append(">\n");
			for (final Node child : children)
			{
				child.appendXml(xml, indent + "\t");
			}
			xml.append(indent).append("</").append(name).append(">\n");
		}

		private static String escape(final String value)
		{
			return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
		}
	}
}
