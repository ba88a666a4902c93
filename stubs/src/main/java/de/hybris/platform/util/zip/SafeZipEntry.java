/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.platform.util.zip;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;

/**
 * A zip entry whose name is checked to stay inside the folder it is extracted to.
 */
public class SafeZipEntry
{
	private final ZipEntry entry;

	/**
	 * @throws IllegalArgumentException
	 *            for a name that is absolute or would resolve outside the target dir
	 */
	public SafeZipEntry(final ZipEntry entry, final String targetDir)
	{
		final Path target = Paths.get(targetDir == null ? "" : targetDir).toAbsolutePath().normalize();
		final String name = entry.getName();
		if (name.startsWith("/") || name.startsWith("\\") || Paths.get(name).isAbsolute()
				|| !target.resolve(name).normalize().startsWith(target))
		{
			throw new IllegalArgumentException("zip entry '" + name + "' would be extracted outside of " + target);
		}
		this.entry = entry;
	}

	public String getName()
	{
		return entry.getName();
	}

	public boolean isDirectory()
	{
		return entry.isDirectory();
	}
}
