/*
 * Derives a dotted Gradle group prefix from an extension path relative to the platform directory.
 */
package de.hybris.ant.taskdefs.gradle;

class GradleHelper
{

	private static final String DOT = ".";
	private static final String SLASH = "/";
	private static final String BINARY = "binary" + DOT;

	private GradleHelper()
	{
	}

	/**
	 * For ../custom/myext the parent custom gives custom., or binary.custom. when binary;
	 * ../myext, or any path not starting with ../, gives an empty string.
	 */
	static String extractGradleProjectGroupName(final String relativePath, final boolean isBinary)
	{
		if (isRelativePathOutsideOfBinPlatformDir(relativePath))
		{
			final String extensionGroupName = extractGroupName(relativePath);
			return (isBinary ? BINARY : "") + extensionGroupName;
		}

		return "";
	}

	private static boolean isRelativePathOutsideOfBinPlatformDir(final String relativePath)
	{
		return relativePath.startsWith("../");
	}

	private static String extractGroupName(final String relativePath)
	{
		final String[] pathDirs = relativePath.split(SLASH);
		// The parent directory must be a real name, not .. and not the empty part left by a
		// doubled slash.
		if (pathDirs.length > 1
				&& !"..".equals(pathDirs[pathDirs.length - 2])
				&& !"".equals(pathDirs[pathDirs.length - 2]))
		{
			return pathDirs[pathDirs.length - 2] + DOT;
		}
		return "";
	}

}
