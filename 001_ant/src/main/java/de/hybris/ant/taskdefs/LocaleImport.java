package de.hybris.ant.taskdefs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * This task is for the re-integration of saved code from the Hybris-Console to the working classpath. All so imported values
 * should be comparable with the Locale-Objects. So this task finds all files in a given folder and checks for UTF-8. After
 * having done that it checks if the given files begin with an invisible Byte-Order-Mark and prepares them for import by
 * removing that and converting unicode-escape-sequences to corresponding String-Values.
 * 
 * @Example
 * 
 *          <code>
 * &#60;target name="importLocales"&#62;
 *   &#32&#32&#32&#32&#60;taskdef name="localeImport" classpathref="ext-commonweb.classpath" classname="de.hybris.ant.taskdefs.LocaleImport"/&#62;
 *   &#32&#32&#32&#32&#60;localeImport path="relative/path/to/the/files/to/be/converted"/&#62;
 * &#60;/target&#62;
 * </code>
 */
public class LocaleImport extends Task
{

	/**
	 * Enum for the unicode-escape state. Used for the import-functionality.
	 */
	private enum ParseState
	{
		/**
		 * NORMAL copies characters, ESCAPE follows a backslash, UNICODE_ESCAPE collects the four
		 * hex digits after a backslash and 'u'.
		 */
		NORMAL, ESCAPE, UNICODE_ESCAPE;
	}

	private static final Logger log = Logger.getLogger(LocaleImport.class);
	private static final byte[] utf8BOM =
	{ (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }; // the Byte-Order-Mark

	/**
	 * All state is static and shared by every instance and run of this task.
	 */
	private static File path = new File(""); // the directory to be processed
	private static String pathName;
	/**
	 * Filled anew on each run.
	 */
	private static final List<File> fileList = new ArrayList<File>(); // the list to be working on
	private static BufferedReader reader; // reads the file in...
	private static BufferedWriter writer; // writes the file in...
	private static File outputFile; // a temporary file


	// --------------------------------------------------------------------
	// -- Setter for arguments ----------------------------------------
	// --------------------------------------------------------------------

	/**
	 * Applied by the Parameter 'path' to the corresponding task. This value should be a relative Path to the file
	 * /directory.
	 * 
	 * @param pathName
	 *           path to be processed
	 */
	public void setPath(final String pathName)
	{
		LocaleImport.pathName = pathName;
	}

	// --------------------------------------------------------------------
	// --------------------------------------------------------------------
	// -- Standard Ant Task execution ---------------------------------------
	// --------------------------------------------------------------------
	// --------------------------------------------------------------------

	@Override
	public void execute() throws BuildException
	{
		// Replaces any log4j setup with a console appender on each run; debug messages are hidden
		// at INFO.
		BasicConfigurator.resetConfiguration();
		BasicConfigurator.configure();
		log.setLevel(Level.INFO);
		// An unset or empty path fails the build before any file is touched.
		if (pathName != null && !"".equals(pathName))
		{
			path = new File(pathName);
			if (!path.isDirectory())
			{
				log.error("The given path does not exist."); // simple check if
				// the given path leads
				// to a directory
				throw new BuildException();
			}
			else
			{
				log.info("Grabbing the files to be processed.");
				fileList.clear(); // files of an earlier run in the same JVM are not processed again
				referenceFiles(path);
				prepareForReintegration(); // the import process
			}
		}
		else
		{
			log.info("The parameter path was not defined.");
			throw new BuildException();
		}
	}

	// --------------------------------------------------------------------
	// -- Modifying the files -----------------------------------------------
	// --------------------------------------------------------------------

	/**
	 * When this method is called, it opens every file in fileList and checks for UTF8 compliance first. After that it checks
	 * if the first Bytes contain a Byte-Order-Mark and removes that if found.
	 * 
	 */
	private static void prepareForReintegration()
	{
		log.info("Processing files by checking for valid UTF-8 encoding, removing the Byte-Order-Mark and converting unicode escapes.");
		String line; // line contains the string to be processed
		for (final File file : fileList)
		{
			try
			{
				// A file that fails the check is logged and left unchanged.
				if (!isValidUTF8(file))
				{
					log.error(new StringBuilder().append("The file ").append(file.getAbsolutePath())
							.append(" has invalid Characters.\nPlease check!").toString());
				}
				else
				{
					prepareForModification(file);
					line = "";
					// Checked on the raw bytes, because the reader does not strip the BOM and
					// hands it back as U+FEFF at the start of the first line.
					if (hasBOM(file))
					{
						log.debug(new StringBuilder().append("Removing BOM from file ").append(file.getAbsolutePath()).toString());
						// The BOM bytes guarantee a first line, so readLine is not null here; a
						// file holding only the BOM gives an empty line.
						line = removeBOM(reader.readLine());
						writer.write(convertUnicodeEscape(line) + "\r\n");
					}
					while ((line = reader.readLine()) != null)
					{
						// Every line is written with CRLF, whatever the input used, and the last
						// line gains one too.
						writer.write(convertUnicodeEscape(line) + "\r\n");
					}
					finishModification(file);
				}

			}
			catch (final IOException | IllegalArgumentException e)
			{
				// A malformed unicode escape throws IllegalArgumentException; the file is left
				// unchanged and the next one is converted.
				log.error(new StringBuilder().append("There was an error while reading the file:").append(file.getAbsolutePath())
						.toString());
				abortModification();
			}
		}
	}

	/**
	 * prepares the input- and output-Streams for file-modification. The outputFile is a temporary file, so it is needed to
	 * append '.tmp' to the output file.
	 * 
	 * @param file
	 *           The file for input
	 * @throws IOException
	 */
	private static void prepareForModification(final File file) throws IOException
	{
		// The streams are local; closing the reader and writer closes them.
		final FileInputStream fis = new FileInputStream(file);
		reader = new BufferedReader(new InputStreamReader(fis, "UTF8"));
		outputFile = new File(file.getAbsolutePath() + ".tmp");
		final OutputStream fos = new FileOutputStream(outputFile);
		writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF8"));
	}

	/**
	 * Closes the IO-Stream and replaces the original file with the temporary file.
	 * 
	 * @param file
	 *           The input file
	 * @throws IOException
	 */
	private static void finishModification(final File file) throws IOException
	{
		// The writer is closed first so its buffered text reaches the temp file before the copy
		// overwrites the original.
		writer.close();
		reader.close();
		FileUtils.copyFile(outputFile, file);
		FileUtils.deleteQuietly(outputFile); // delete quietly doesn't throw
		// an exception if the file doesn't exist
	}

	/**
	 * Closes the IO-Streams of a file whose conversion failed and removes the temporary file without copying it.
	 */
	private static void abortModification()
	{
		IOUtils.closeQuietly(writer, reader);
		FileUtils.deleteQuietly(outputFile);
	}

	/**
	 * Opens a Filestream and checks if the first 3 Bytes of the file are identical to the first Bytes in UTF8 with BOM
	 * 
	 * @param file
	 *           The file to be checked
	 * @return true if the file starts with the Byte-Order-Mark
	 * @throws IOException
	 */
	private static boolean hasBOM(final File file) throws IOException
	{
		final InputStream fileIS = new FileInputStream(file);
		// read() returns -1 at end of file, which casts to 0xFF and never matches, so files
		// shorter than three bytes report no BOM.
		final byte[] fileBOM =
		{ (byte) fileIS.read(), (byte) fileIS.read(), (byte) fileIS.read() };
		fileIS.close();
		return Arrays.equals(fileBOM, utf8BOM);
	}

	/**
	 * Removes the preset BOM from the string
	 * 
	 * @param line
	 *           The first line of the file, starting with the decoded BOM
	 * @return the line without the BOM
	 */
	private static String removeBOM(final String line)
	{
		// The three BOM bytes decode to the single character U+FEFF, so dropping one character
		// removes it.
		return line.substring(1);
	}

	/**
	 * All operations are done on the files that are found in the given path. Subdirectories are searched recursively.
	 */
	private static void referenceFiles(final File path)
	{
		if (path.isDirectory())
		{
			// The order of listFiles is unspecified. Every regular file is converted, not just
			// .properties files.
			for (final File file : path.listFiles())
			{
				if (file.isFile())
				{
					fileList.add(file);
				} // save fileobject in List
				else
				if (file.isDirectory())
				{
					referenceFiles(file); // recursive call if obj was dir
				}
			}
		}
	}

	// ----------------------------------------------
	// ----------------------------------------------
	// -- Methods for ported String-Operations -----
	// ----------------------------------------------
	// ----------------------------------------------

	/**
	 * Replaces the unicode-escape-sequences (backslash, 'u' and four hex digits) in the given line by the characters they
	 * stand for. Other escape sequences are kept as they are.
	 * 
	 * @param s
	 *           The line to be converted
	 */
	private static String convertUnicodeEscape(final String s)
	{
		final char[] out = new char[s.length()];
		ParseState state = ParseState.NORMAL;
		int j = 0;
		int k = 0;
		int unicode = 0;
		char c = ' ';
		for (int i = 0; i < s.length(); i++)
		{
			c = s.charAt(i);
			if (state == ParseState.ESCAPE)
			{
				if (c == 'u')
				{
					state = ParseState.UNICODE_ESCAPE;
					unicode = 0;
				}
				else
				{
					out[j++] = '\\';
					out[j++] = c;
					state = ParseState.NORMAL;
				}
			}
			else
			if (state == ParseState.UNICODE_ESCAPE)
			{
				if (c >= '0' && c <= '9')
				{
					unicode = (unicode << 4) + c - '0';
				}
				else
				if (c >= 'a' && c <= 'f')
				{
					unicode = (unicode << 4) + 10 + c - 'a';
				}
				else
				if (c >= 'A' && c <= 'F')
				{
					unicode = (unicode << 4) + 10 + c - 'A';
				}
				else
				{
					throw new IllegalArgumentException("Malformed unicode escape");
				}
				// Exactly four digits are taken. An escape cut short by the end of the line emits
				// nothing.
				if (++k == 4)
				{
					out[j++] = (char) unicode;
					k = 0;
					state = ParseState.NORMAL;
				}
			}
			else
			{
				if (c == '\\')
				{
					state = ParseState.ESCAPE;
				}
				else
				{
					out[j++] = c;
				}
			}
		}
		// A lone trailing backslash is kept; c still holds it.
		if (state == ParseState.ESCAPE)
		{
			out[j++] = c;
		}
		return new String(out, 0, j);
	}

	/**
	 * check if the File-InputStream has valid UTF-8 Characters
	 * 
	 * @param file
	 *           The file to be Checked
	 * @return true if the checked bytes are valid UTF-8
	 * @throws IOException
	 */
	public static boolean isValidUTF8(final File file) throws IOException
	{
		try
		{
			final FileInputStream fileStream = new FileInputStream(file);
			// Only the first million bytes are decoded. The unread rest of the array stays zero,
			// which decodes as NUL, so short files pass.
			final int bufferSize = 1000000; // only a million Bytes check
			final byte[] bytes = new byte[bufferSize];
			fileStream.read(bytes);
			fileStream.close();
			// More input may follow, so a character cut at the millionth byte is no error.
			final Charset utf8Charset = Charset.availableCharsets().get("UTF-8");
			final CharsetDecoder tester = utf8Charset.newDecoder();
			final CoderResult result = tester.decode(ByteBuffer.wrap(bytes), CharBuffer.allocate(bufferSize), false);
			if (result.isError())
			{
				result.throwException();
			}
			return true;
		}
		catch (final CharacterCodingException e)
		{
			return false;
		}

	}

}
