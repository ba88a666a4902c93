package de.hybris.ant.taskdefs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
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
 * This task is for the export of locales and lists from the Hybris-Console. All so imported values should be unicode-escaped
 * and they have to be UTF-8 (wich is by definition the default in the Hybris-Console.) So this task finds all files in a
 * given folder and checks for UTF-8. After having done that it checks if the given files end with .properties and adds a
 * Byte-Order-Mark to them if enabled. After that it iterates over the Lines of the files and converts the
 * unicode-escape-sequences so that they are usable as default locales.
 * 
 * @Example <code>
 * &#60;target name="importLocales"&#62;
 *   &#32&#32&#32&#32&#60;taskdef name="localeExport" classpathref="ext-commonweb.classpath" classname="de.hybris.ant.taskdefs.LocaleExport"/&#62;
 *   &#32&#32&#32&#32&#60;localeExport path="relative/path/to/the/files/to/be/converted"/&#62;
 * &#60;/target&#62;
 * </code>
 */
public class LocaleExport extends Task
{

	/**
	 * Enum for the parser state while converting unicode escapes.
	 */
	private enum ParseState
	{
		/**
		 * NORMAL copies characters, ESCAPE follows a backslash, UNICODE_ESCAPE collects the four
		 * hex digits after a backslash and 'u'.
		 */
		NORMAL, ESCAPE, UNICODE_ESCAPE;
	}

	private static final Logger LOG = Logger.getLogger(LocaleExport.class);
	/**
	 * These three bytes are the UTF-8 encoding of U+FEFF.
	 */
	private static final byte[] UTF8_BOM =
	{ (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }; // the Byte-Order-Mark

	/**
	 * All state is static, so every instance and run of this task shares it, and only one file can
	 * be open at a time.
	 */
	private static File path = new File(""); // the directory to be processed
	private static List<File> fileList = new ArrayList<File>(); // the list to be working on
	private static FileInputStream fis; // an InputStream to read the files
	private static FileOutputStream fos; // an OutputStream to write the file
	private static BufferedReader reader; // reads the file in...
	private static BufferedWriter writer; // writes the file in...
	private static File outputFile; // a temporary file
	private static boolean addBOM; // flag for BOM insertion / not intended for import
	private static String pathName; // relative path to the working directory

	// --------------------------------------------------------------------
	// -- Setter for arguments ----------------------------------------
	// --------------------------------------------------------------------

	/**
	 * Applied by the Parameter 'path' to the corresponding task. This value should be a relative Path to the file
	 * /directory.
	 * 
	 * @param pathName
	 *           The relative Path to the file / directory.
	 */
	public void setPath(final String pathName)
	{
		LocaleExport.pathName = pathName;
	}

	/**
	 * Applied by the Parameter 'addBom' to the corresponding task. The default is false. If true, a Byte-Order-Mark is added
	 * to the resulting .properties files.
	 * 
	 * @param addBOM
	 *           boolean if true; adds a BOM to the to be processed file
	 */
	public void setAddBom(final boolean addBOM)
	{
		LocaleExport.addBOM = addBOM;
	}


	// --------------------------------------------------------------------
	// --------------------------------------------------------------------
	// -- Standard Ant Task execution ---------------------------------------
	// --------------------------------------------------------------------
	// --------------------------------------------------------------------

	@Override
	public void execute() throws BuildException
	{
		// Replaces any log4j setup with a console appender on each run; at level INFO the debug
		// messages below are not shown.
		BasicConfigurator.resetConfiguration();
		BasicConfigurator.configure();
		LOG.setLevel(Level.INFO);
		// An unset or empty path fails the build before anything is touched.
		if (pathName != null && !"".equals(pathName))
		{
			path = new File(pathName);
			if (!path.isDirectory())
			{
				LOG.error("The given path does not exist."); // simple check if the given path leads to
				// a directory
				throw new BuildException();
			}
			else
			{
				referenceFiles(path);
				prepareForDeploy(); // for the export
			}
			// Cleared after the run so a later run in the same JVM does not reprocess these files.
			fileList = new ArrayList<File>(); // reset the list for another run in the same session
		}
		else
		{
			LOG.error("The parameter path was not defined.");
			throw new BuildException();
		}
	}

	// --------------------------------------------------------------------
	// -- Modifying the files -----------------------------------------------
	// --------------------------------------------------------------------

	/**
	 * When this method is called, it opens every file in fileList and checks for UTF8 compliance first. After that it checks
	 * if the given File ends with .properties and adds the BOM if the feature is enabled (false by Default).
	 */
	private static void prepareForDeploy()
	{
		LOG.info("Processing files by checking for validUTF8 encoding, adding the Byte-Order-Mark and converting unicode escapes.");
		String line; // line contains the string to be processed
		for (final File file : fileList)
		{
			try
			{
				// A file that fails the check is logged and left unchanged; the loop goes on with
				// the next file.
				if (!isValidUTF8(file))
				{
					LOG.error(new StringBuilder().append("The file ").append(file.getAbsolutePath())
							.append(" has invalid Characters.\nPlease check!").toString());
				}
				else
				{
					prepareForModification(file);
					line = "";
					// Must come before the first write through the writer; nothing has been
					// written yet, so the BOM bytes are the first bytes of the temp file.
					addBOMIfRequired(file);
					while ((line = reader.readLine()) != null)
					{
						// Every line is written with CRLF, whatever separator the input used, and
						// the last line gains one too.
						writer.write(convertUnicodeEscape(line) + "\r\n");
					}
					finishModification(file);
				}
			}
			catch (final IOException | IllegalArgumentException e)
			{
				System.out.println("File-error.");
				LOG.error(new StringBuilder().append("There was an error while reading the file:").append(file.getAbsolutePath())
						.toString());
				// Releases the streams of the file that failed and drops its partly written temp
				// file, so the original stays as it was.
				abortModification();
			}
		}
	}

	/**
	 * Adds the Byte-Order-Mark to the file in question if the task is set up to do so and if it hasn't yet a BOM
	 * 
	 * @param file
	 *           The file to be processed
	 * @throws IOException
	 */
	private static void addBOMIfRequired(final File file) throws IOException
	{
		if (LocaleExport.addBOM)
		{
			// Only .properties files get a BOM, but every file found is converted.
			if (file.getName().endsWith(".properties"))
			{
				// An existing BOM is decoded by the reader as U+FEFF in the first line and written
				// back by the writer, so no second BOM is added.
				if (!hasBOM(file))
				{
					addBOM();
					LOG.debug(new StringBuilder().append("Adding BOM to file ").append(file.getAbsolutePath()).toString());
				}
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
		fis = new FileInputStream(file);
		reader = new BufferedReader(new InputStreamReader(fis, "UTF8"));
		outputFile = new File(file.getAbsolutePath() + ".tmp");
		fos = new FileOutputStream(outputFile);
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
		// The writer is closed first so its buffered text reaches the temp file before the copy.
		writer.close();
		fos.close();
		reader.close();
		fis.close();
		// The original is overwritten in place by copying, and the temp file is removed
		// afterwards.
		FileUtils.copyFile(outputFile, file);
		FileUtils.deleteQuietly(outputFile); // delete quietly doesn't throw
		// an exception if the file doesn't exist
	}

	/**
	 * Closes the IO-Streams of a file whose conversion failed and removes the temporary file without copying it.
	 */
	private static void abortModification()
	{
		IOUtils.closeQuietly(writer, fos, reader, fis);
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
		final FileInputStream fileIS = new FileInputStream(file);
		// read() returns -1 at end of file, which casts to 0xFF and never matches, so files
		// shorter than three bytes report no BOM.
		final byte[] fileBOM =
		{ (byte) fileIS.read(), (byte) fileIS.read(), (byte) fileIS.read() };
		fileIS.close();
		return Arrays.equals(fileBOM, UTF8_BOM);
	}

	/**
	 * adds the preset BOM to the file
	 * 
	 * @throws IOException
	 */
	private static void addBOM() throws IOException
	{
		// Raw bytes go straight to the file stream, not through the writer's encoder.
		fos.write(UTF8_BOM);
	}

	/**
	 * All operations are done on the files that are found in the given path. Subdirectories are searched recursively.
	 */
	private static void referenceFiles(final File path)
	{
		if (path.isDirectory())
		{
			// The order of listFiles is unspecified. Only regular files and directories are taken.
			for (final File file : path.listFiles())
			{
				if (file.isFile())
				{
					fileList.add(file);
				} // save fileobject in List
				else
				if (file.isDirectory())
				{
					referenceFiles(file); // recursive call if obj was directory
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
	 *           The line to be converted; null results in an empty string.
	 */
	private static String convertUnicodeEscape(final String s)
	{
		if (s == null)
		{
			return "";
		}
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
					// Caught per file: the file is left unchanged and the next one is converted.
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
			// A fresh decoder reports malformed input by throwing, which is what marks the file
			// invalid. More input may follow, so a character cut at the millionth byte is no error.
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
