/*
 * Holds one extension's Gradle project settings as an immutable value created through its nested
 * Builder. At build time the group prefix is derived from the relative path and the binary flag,
 * and every other field is copied from the builder. The getters derive sub-project names by
 * appending suffixes to the extension name, and sub-project paths by appending directories to the
 * relative path, independent of the group prefix.
 */
package de.hybris.ant.taskdefs.gradle;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class GradleProject
{
	private static final String WEB_PATH_SUFFIX = "/web";
	/**
	 * Package-visible, unlike the other suffixes, so other classes in this package can use it.
	 */
	static final String WEB_NAME_SUFFIX = "_web";
	private static final String BACKOFFICE_PATH_SUFFIX = "/backoffice";
	private static final String BACKOFFICE_NAME_SUFFIX = "_backoffice";
	private static final String COMMONWEB_PATH_SUFFIX = "/commonweb";
	private static final String COMMONWEB_NAME_SUFFIX = "_commonweb";
	private static final String ACC_ADDON_NAME_SUFFIX = "_addon";
	private static final String ACC_ADDON_PATH_SUFFIX = "/acceleratoraddon";


	/**
	 * Never set by the builder; it always comes from GradleHelper, so it is empty for paths not
	 * starting with ../.
	 */
	private final String groupName;
	private final boolean withGroupName;
	private final String extName;
	private final List<String> dependencies;
	private final String relativePath;
	private final boolean isWebExtension;
	private final boolean isHasWebExternalDependencies;
	private final boolean isBinary;
	private final boolean isBackofficeRelated;
	private final boolean isBackofficeDependent;
	private final boolean isAccAddon;
	private final boolean isCommonWebAddon;
	private final boolean isCommonWebDependent;

	private GradleProject(final Builder builder)
	{
		// Requires a non-null relative path, because the helper calls startsWith on it; build()
		// therefore fails when withRelativePath was never called.
		this.groupName = GradleHelper.extractGradleProjectGroupName(builder.relativePath, builder.isBinary);
		this.withGroupName = builder.withGroupName;
		this.extName = builder.name;
		// A null list becomes an immutable empty list; a non-null one is stored as given, so later
		// changes to that list show through getDependencies.
		this.dependencies = builder.dependencies == null ? Collections.emptyList() : builder.dependencies;
		this.isWebExtension = builder.isWebExtension;
		this.isHasWebExternalDependencies = builder.isHasWebExternalDependencies;
		this.relativePath = builder.relativePath;
		this.isBinary = builder.isBinary;

		this.isBackofficeRelated = builder.isBackofficeRelated;
		this.isBackofficeDependent = builder.isBackofficeDependent;
		this.isAccAddon = builder.isAccAddon;
		this.isCommonWebAddon = builder.isCommonWebAddon;
		this.isCommonWebDependent = builder.isCommonWebDependent;

	}

	public String getGroupName()
	{
		return groupName;
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public String getName()
	{

		// With the group prefix on, extension myext at ../custom/myext is named custom.myext; with
		// it off, or for a path inside the platform directory, the name is just myext.
		return (withGroupName ? groupName : "") + extName;
	}

	public String getExtName()
	{
		return extName;
	}

	public List<String> getDependencies()
	{
		return dependencies;
	}

	public boolean isWebExtension()
	{
		return isWebExtension;
	}

	public boolean isHasWebExternalDependencies()
	{
		return isHasWebExternalDependencies;
	}


	public String getRelativePath()
	{
		return relativePath;
	}


	public String getWebName()
	{
		// myext gives myext_web, while getWebPath gives ../custom/myext/web; neither applies the
		// group prefix.
		return extName + WEB_NAME_SUFFIX;
	}

	public String getWebPath()
	{
		return getRelativePath() + WEB_PATH_SUFFIX;
	}

	public boolean isBinary()
	{
		return isBinary;
	}


	public boolean isBackofficeDependent()
	{
		return isBackofficeDependent;
	}

	public boolean isBackofficeRelated()
	{
		return isBackofficeRelated;
	}


	public boolean isCommonWebAddon()
	{
		return isCommonWebAddon;
	}

	public boolean isCommonWebDependent()
	{
		return isCommonWebDependent;
	}

	public String getCommonWebName()
	{
		return extName + COMMONWEB_NAME_SUFFIX;
	}

	public String getCommonWebPath()
	{
		return getRelativePath() + COMMONWEB_PATH_SUFFIX;
	}

	public boolean isAccAddon()
	{
		return isAccAddon;
	}

	public String getAccAddonName()
	{
		return extName + ACC_ADDON_NAME_SUFFIX;
	}


	public String getAccAddonPath()
	{
		// Two directories deep: ../custom/myext becomes ../custom/myext/acceleratoraddon/web.
		return getRelativePath() + ACC_ADDON_PATH_SUFFIX + WEB_PATH_SUFFIX;
	}

	public String getBackofficeName()
	{
		return extName + BACKOFFICE_NAME_SUFFIX;
	}

	public String getBackofficePath()
	{
		return getRelativePath() + BACKOFFICE_PATH_SUFFIX;
	}

	/**
	 * Lists every stored field, including the derived group name, but none of the derived names or
	 * paths.
	 */
	@Override
	public String toString()
	{
		return new ToStringBuilder(this)
				.append("groupName", groupName)
				.append("withGroupName", withGroupName)
				.append("extName", extName)
				.append("dependencies", dependencies)
				.append("relativePath", relativePath)
				.append("isWebExtension", isWebExtension)
				.append("isHasWebExternalDependencies", isHasWebExternalDependencies)
				.append("isBinary", isBinary)
				.append("isBackofficeRelated", isBackofficeRelated)
				.append("isBackofficeDependent", isBackofficeDependent)
				.append("isAccAddon", isAccAddon)
				.append("isCommonWebAddon", isCommonWebAddon)
				.append("isCommonWebDependent", isCommonWebDependent)
				.toString();
	}

	/**
	 * Fields start as null or false until set, and every setter returns the builder so calls
	 * chain; each build() call creates a new project from the current values, and successive
	 * projects share the same dependencies list.
	 */
	public static final class Builder
	{
		private String name;
		private boolean withGroupName;
		private List<String> dependencies;
		private String relativePath;
		private boolean isWebExtension;
		private boolean isHasWebExternalDependencies;
		private boolean isBinary;
		private boolean isBackofficeRelated;
		private boolean isBackofficeDependent;
		private boolean isAccAddon;
		private boolean isCommonWebAddon;
		private boolean isCommonWebDependent;

		public Builder withName(final String name)
		{
			this.name = name;
			return this;
		}

		/**
		 * Controls only whether getName prepends the group prefix; the prefix itself is computed
		 * either way.
		 */
		public Builder withIsWithGroupName(final boolean withGroupName)
		{
			this.withGroupName = withGroupName;
			return this;
		}

		public Builder withDependencies(final List<String> dependencies)
		{
			this.dependencies = dependencies;
			return this;
		}

		public Builder withIsWebExtension(final boolean isWebExtension)
		{
			this.isWebExtension = isWebExtension;
			return this;
		}

		public Builder withIsHasWebExternalDependencies(final boolean isHasWebExternalDependencies)
		{
			this.isHasWebExternalDependencies = isHasWebExternalDependencies;
			return this;
		}


		public Builder withRelativePath(final String relativePath)
		{
			this.relativePath = relativePath;
			return this;
		}

		public Builder withIsBinary(final boolean isBinary)
		{
			this.isBinary = isBinary;
			return this;
		}

		public Builder withIsBackofficeRelated(final boolean isBackofficeRelated)
		{
			this.isBackofficeRelated = isBackofficeRelated;
			return this;
		}

		public Builder withIsBackofficeDependent(final boolean isBackofficeDependent)
		{
			this.isBackofficeDependent = isBackofficeDependent;
			return this;
		}

		public Builder withIsAccAddon(final boolean isAccAddon)
		{
			this.isAccAddon = isAccAddon;
			return this;
		}

		public Builder withIsCommonWebAddon(final boolean isCommonWebAddon)
		{
			this.isCommonWebAddon = isCommonWebAddon;
			return this;
		}

		public Builder withIsCommonWebDependent(final boolean isCommonWebDependent)
		{
			this.isCommonWebDependent = isCommonWebDependent;
			return this;
		}

		public GradleProject build()
		{
			return new GradleProject(this);
		}
	}
}
