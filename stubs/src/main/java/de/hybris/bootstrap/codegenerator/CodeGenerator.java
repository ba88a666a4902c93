/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.codegenerator;

import de.hybris.bootstrap.config.BootstrapConfigException;
import de.hybris.bootstrap.config.CoreExtensionModule;
import de.hybris.bootstrap.config.ExtensionInfo;
import de.hybris.bootstrap.config.PlatformConfig;
import de.hybris.bootstrap.typesystem.jaxb.Items;
import de.hybris.bootstrap.typesystem.jaxb.ItemtypeType;
import de.hybris.bootstrap.typesystem.jaxb.RelationType;
import de.hybris.bootstrap.typesystem.jaxb.TypeGroupType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Generates, for each extension whose core module is generated and that has resources/&lt;name&gt;-items.xml, one
 * constants class in &lt;extension&gt;/gensrc holding a constant per item type and relation code.
 */
public final class CodeGenerator
{
	private CodeGenerator()
	{
	}

	public static void generate(final PlatformConfig platformConfig)
	{
		for (final ExtensionInfo info : platformConfig.getExtensionInfosInBuildOrder())
		{
			final CoreExtensionModule core = info.getCoreModule();
			final File itemsXml = new File(info.getExtensionDirectory(), "resources/" + info.getName() + "-items.xml");
			if (core != null && core.isGenerate() && itemsXml.isFile())
			{
				generate(info, itemsXml);
			}
		}
	}

	private static void generate(final ExtensionInfo info, final File itemsXml)
	{
		final Map<String, String> constants = new LinkedHashMap<>();
		for (final String code : codes(itemsXml))
		{
			constants.putIfAbsent(code.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "_"), code);
		}
		final String prefix = info.getClassPrefix() != null ? info.getClassPrefix() : info.getName().substring(0, 1)
				.toUpperCase(Locale.ROOT) + info.getName().substring(1);
		final String packageName = info.getName().toLowerCase(Locale.ROOT) + ".constants";
		final String className = "Generated" + prefix + "Constants";
		final StringBuilder source = new StringBuilder("package ").append(packageName).append(";\n\n")
				.append("/**\n * Generated from ").append(itemsXml.getName()).append(": do not edit.\n */\n")
				.append("public class ").append(className).append("\n{\n")
				.append("\tpublic static final String EXTENSIONNAME = \"").append(info.getName()).append("\";\n");
		constants.forEach((name, code) -> source.append("\tpublic static final String ").append(name).append(" = \"")
				.append(code).append("\";\n"));
		source.append("}\n");
		final File target = new File(info.getExtensionDirectory(), "gensrc/" + packageName.replace('.', '/') + "/" + className
				+ ".java");
		try
		{
			Files.createDirectories(target.getParentFile().toPath());
			Files.write(target.toPath(), source.toString().getBytes(StandardCharsets.UTF_8));
		}
		catch (final IOException e)
		{
			throw new BootstrapConfigException("cannot write " + target, e);
		}
	}

	private static List<String> codes(final File itemsXml)
	{
		final Items items;
		try
		{
			items = (Items) JAXBContext.newInstance(Items.class.getPackage().getName(), Items.class.getClassLoader())
					.createUnmarshaller().unmarshal(itemsXml);
		}
		catch (final JAXBException e)
		{
			throw new BootstrapConfigException("cannot read " + itemsXml, e);
		}
		final List<String> codes = new ArrayList<>();
		if (items.getItemtypes() != null)
		{
			for (final TypeGroupType group : items.getItemtypes().getTypegroup())
			{
				group.getItemtype().forEach(type -> codes.add(type.getCode()));
			}
			items.getItemtypes().getItemtype().stream().map(ItemtypeType::getCode).forEach(codes::add);
		}
		if (items.getRelations() != null)
		{
			items.getRelations().getRelation().stream().map(RelationType::getCode).forEach(codes::add);
		}
		return codes;
	}
}
