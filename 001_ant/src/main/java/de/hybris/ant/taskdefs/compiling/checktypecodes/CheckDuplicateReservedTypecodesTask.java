/*
 * Ant task that fails the build when the reserved typecodes resource repeats a typecode. It asks
 * DuplicateTypecodesExtractor for the duplicate entries and prints each one to stderr; otherwise
 * it prints an OK line.
 */
package de.hybris.ant.taskdefs.compiling.checktypecodes;

import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class CheckDuplicateReservedTypecodesTask extends Task
{

	@Override
	public void execute() throws BuildException
	{
		System.out.println("Checking for duplicate reserved typecodes...");
		final DuplicateTypecodesExtractor duplicateTypecodesExtractor = new DuplicateTypecodesExtractor();
		final Set<DuplicateKeyAwareProperties.Item> duplicatedTypecodes = duplicateTypecodesExtractor.getDuplicatedTypecodes();

		if (!duplicatedTypecodes.isEmpty())
		{
			System.err.println("ERROR: Detected " + duplicatedTypecodes.size() + " duplicate typecodes entries: ");
			duplicatedTypecodes.forEach(System.err::println);
			// The exception has no message, so the stderr lines above are the only record of which
			// typecodes clashed.
			throw new BuildException();
		}

		System.out.println("OK: no duplicate reserved typecodes detected.");
	}
}
