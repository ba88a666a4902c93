package de.hybris.ant.taskdefs.compiling.checktypecodes;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import org.apache.tools.ant.BuildException;

public class DuplicateTypecodesExtractor
{
	public Set<DuplicateKeyAwareProperties.Item> getDuplicatedTypecodes()
	{
		final DuplicateKeyAwareProperties props = new DuplicateKeyAwareProperties();
		// Read from the classpath, so the reserved list must be on the task's classpath.
		try (InputStream inputStream = DuplicateTypecodesExtractor.class.getResourceAsStream("/core/unittest/reservedTypecodes.txt"))
		{
			// Note: If duplicate key is detected it is ignored (former entry is overwritten with latter)
			props.load(inputStream);
		}
		catch (final IOException ex)
		{
			// Any read error fails the build without a message.
			throw new BuildException();
		}

		return props.getDuplicatedKeyEntries();
	}

}
