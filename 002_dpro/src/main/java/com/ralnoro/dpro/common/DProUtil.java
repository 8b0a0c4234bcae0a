package com.ralnoro.dpro.common;

import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.results.FormattedResults;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static helper methods shared by the DPRO server and clients.
 */
public final class DProUtil
{
	/**
	 * Files smaller than this many bytes are not compressed for a transfer.
	 */
	private static final long COMPRESS_MIN_SIZE = 8192;

	/**
	 * Extensions of files whose contents are already compressed, so compressing them for a transfer gains nothing.
	 */
	private static final String[] COMPRESSED_FILE_EXTENSIONS = { ".zip", ".jar", ".war", ".ear", ".gz", ".tgz", ".bz2",
			".xz", ".7z", ".z", ".png", ".jpg", ".jpeg", ".gif" };

	/**
	 * The characters allowed in a variable name; the same that a <code>${name}</code> reference in an expression may
	 * hold (see ExpressionScanner).
	 */
	private static final Pattern VARIABLE_NAME = Pattern.compile("[_A-Za-z0-9.]+");

	/**
	 * Names of the read-only variables (the pre-defined variables and the read-only variables of the server
	 * configuration) begin with this prefix.
	 */
	private static final String READ_ONLY_VARIABLE_PREFIX = "_";

	/**
	 * The byte order mark, as a character.
	 */
	private static final String BOM = "\uFEFF";

	/**
	 * The link text of the back link of a page created by {@link #createHTMLPage}.
	 */
	private static final String BACK_LINK_TEXT = "Back To Results";

	/**
	 * Constructor is private. All methods are static.
	 */
	private DProUtil()
	{
		// Do nothing
	}

	/**
	 * Returns a copy of the array.
	 * 
	 * @param array the array to copy; may be null
	 * 
	 * @return a copy of the array, or null if the array is null.
	 */
	public static String[] cloneStringArray(String[] array)
	{
		return array == null ? null : (String[]) array.clone();
	}

	/**
	 * Writes an HTML page that shows the text, with a link back to another page.
	 * 
	 * @param out the file the page is written to
	 * @param title the title of the page
	 * @param text the plain text to show; null shows an empty page
	 * @param backLinkFile the file (relative to the page) the back link points to
	 * @param cs the encoding of the page
	 * 
	 * @throws IOException if the page cannot be written.
	 */
	public static void createHTMLPage(File out, String title, String text, String backLinkFile, Charset cs)
			throws IOException
	{
		PrintWriter w = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out), cs)));
		try
		{
			w.println("<html>");
			w.println("<head>");
			w.println(getHTMLContentTypeMetaTag(cs));
			w.println("<title>" + getHTMLSafeVersion(title) + "</title>");
			w.println("</head>");
			w.println("<body>");
			w.print("<pre>");
			w.print(getHTMLSafeVersion(text));
			w.println("</pre>");
			w.println("<hr>");
			w.println("<a href=\"" + backLinkFile + "\">" + BACK_LINK_TEXT + "</a>");
			w.println("</body>");
			w.println("</html>");
		}
		finally
		{
			w.close();
		}
	}

	/**
	 * Converts a name into a name that is safe for creating a file. Replaces all characters that are not valid file
	 * name characters with underscores.
	 * 
	 * @param name the name to convert
	 * 
	 * @return the safe file name.
	 * 
	 * @see #isValidFilenameChar(char)
	 */
	public static String createSafeFileName(String name)
	{
		char[] chars = name.toCharArray();
		StringBuilder buf = new StringBuilder(chars.length);

		int pos = 0;
		for (int i = 0; i < chars.length; i++)
		{
			char ch = chars[i];
			if (!isValidFilenameChar(ch))
			{
				buf.append(chars, pos, i - pos); // Copy all previous valid chars
				buf.append('_'); // Replace the invalid char
				pos = i + 1; // Continue after the invalid char
			}
		}
		if (pos < chars.length)
		{
			buf.append(chars, pos, chars.length - pos); // Copy the trailing valid chars
		}
		return buf.toString();
	}

	/**
	 * Changes all slashes and backslashes in the path to the separator of this platform.
	 * 
	 * @param path the path to fix; may be null
	 * 
	 * @return the fixed path.
	 */
	public static String fixSlashes(String path)
	{
		if (path == null)
		{
			return null;
		}
		return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}

	/**
	 * Formats a message from a resource bundle.
	 * 
	 * @param bundle the resource bundle that holds the message pattern
	 * @param key the key of the message pattern
	 * @param args the arguments of the message pattern
	 * 
	 * @return the formatted message.
	 * 
	 * @see MessageFormat#format(String, Object...)
	 */
	public static String formatString(ResourceBundle bundle, String key, Object... args)
	{
		return MessageFormat.format(bundle.getString(key), args);
	}

	/**
	 * Parses the XML file of formatted results into a DOM document.
	 * 
	 * @param results the formatted results
	 * 
	 * @return the document.
	 * 
	 * @throws IOException if the file cannot be read or parsed.
	 */
	public static Document getDocumentFromResults(FormattedResults results) throws IOException
	{
		return getDocumentFromResults(results.getFile());
	}

	/**
	 * Parses a results XML file into a DOM document.
	 * 
	 * @param file the results file
	 * 
	 * @return the document.
	 * 
	 * @throws IOException if the file cannot be read or parsed.
	 */
	public static Document getDocumentFromResults(File file) throws IOException
	{
		try
		{
			return createDocumentBuilder().parse(file);
		}
		catch (ParserConfigurationException pce)
		{
			throw new IOException(pce.getMessage(), pce);
		}
		catch (SAXException se)
		{
			throw new IOException(se.getMessage(), se);
		}
	}

	/**
	 * Opens a file of a container, which may be on a remote provider, for reading.
	 * 
	 * @param cc the container
	 * @param file the file, relative to the container's directory or absolute
	 * 
	 * @return a stream of the (uncompressed) contents of the file.
	 * 
	 * @throws IOException if the file cannot be read.
	 * @throws InvalidProviderNameException if the container's provider name is invalid.
	 */
	public static InputStream getFileContents(ContainerContext cc, String file)
			throws IOException, InvalidProviderNameException
	{
		Provider p = ProviderFactory.getProvider(cc.getProviderName());
		String path = p.getAbsoluteFilePath(cc, file);
		FileContents fc = p.getFile(path);

		byte[] contents = fc.getContents();
		if (fc.isCompressed())
		{
			CRC32 crc32 = new CRC32();
			contents = FileContentsFactory.uncompressContents(contents, crc32);
			if (crc32.getValue() != fc.getUncompressedCRC32())
			{
				throw new IOException("Incorrect CRC32 for " + path + ": " + crc32.getValue() + " instead of "
						+ fc.getUncompressedCRC32());
			}
		}
		return new ByteArrayInputStream(contents);
	}

	/**
	 * Returns the HTML meta tag that declares the content type and encoding of a page.
	 * 
	 * @param cs the encoding of the page
	 * 
	 * @return the meta tag.
	 */
	public static String getHTMLContentTypeMetaTag(Charset cs)
	{
		return "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + cs.name() + "\">";
	}

	/**
	 * Encodes the HTML special characters of a text, so that it shows as it is in an HTML page.
	 * 
	 * @param text the plain text; may be null
	 * 
	 * @return the encoded text, or an empty string if the text is null.
	 */
	public static String getHTMLSafeVersion(String text)
	{
		return getHTMLSafeVersion(text, false);
	}

	/**
	 * Encodes the HTML special characters of a text, so that it shows as it is in an HTML page.
	 * 
	 * @param text the plain text; may be null
	 * @param convertNewlines true to also turn each line break into a <code>&lt;br&gt;</code> tag, for text that is
	 * not shown preformatted
	 * 
	 * @return the encoded text, or an empty string if the text is null.
	 */
	public static String getHTMLSafeVersion(String text, boolean convertNewlines)
	{
		if (text == null)
		{
			return "";
		}

		StringBuilder buf = new StringBuilder(text.length());
		int count = text.length();
		for (int i = 0; i < count; i++)
		{
			char ch = text.charAt(i);
			switch (ch)
			{
				case '&':
					buf.append("&amp;");
					break;
				case '<':
					buf.append("&lt;");
					break;
				case '>':
					buf.append("&gt;");
					break;
				case '\r':
					if (convertNewlines)
					{
						if (i + 1 < count && text.charAt(i + 1) == '\n')
						{
							i++;
						}
						buf.append("<br>\n");
					}
					else
					{
						buf.append(ch);
					}
					break;
				case '\n':
					buf.append(convertNewlines ? "<br>\n" : "\n");
					break;
				default:
					buf.append(ch);
					break;
			}
		}
		return buf.toString();
	}

	/**
	 * Lists the contents of a local directory and its sub-directories.
	 * 
	 * @param dir the directory
	 * @param includeDirs true to list the directories as well as the files; false to list the files only
	 * 
	 * @return the paths of the entries, relative to the directory ('/' separated), in name order.
	 */
	public static List getLocalDirContents(File dir, boolean includeDirs)
	{
		List list = new ArrayList();
		getLocalDirContentsImpl(dir, "", includeDirs, list);
		return list;
	}

	private static void getLocalDirContentsImpl(File dir, String prefix, boolean includeDirs, List list)
	{
		File[] children = dir.listFiles();
		if (children == null)
		{
			return;
		}
		Arrays.sort(children);

		for (int i = 0; i < children.length; i++)
		{
			String name = prefix + children[i].getName();
			if (children[i].isDirectory())
			{
				if (includeDirs)
				{
					list.add(name);
				}
				getLocalDirContentsImpl(children[i], name + '/', includeDirs, list);
			}
			else
			{
				list.add(name);
			}
		}
	}

	/**
	 * Returns the DPRO version of the local install, which is the DPRO version of the local provider.
	 * 
	 * @return the DPRO version.
	 */
	public static String getLocalDPROVersion()
	{
		try
		{
			return ProviderFactory.getProvider(ProviderFactory.PROVIDER_LOCAL).getProviderDPROVersion();
		}
		catch (InvalidProviderNameException ipne)
		{
			return "Unknown";
		}
		catch (RemoteException re)
		{
			return "Unknown";
		}
	}

	/**
	 * Reads a local text file.
	 * 
	 * @param file the file
	 * @param cs the encoding of the file; null for the default encoding. A byte order mark that matches the encoding
	 * is skipped.
	 * 
	 * @return the contents of the file.
	 * 
	 * @throws IOException if the file cannot be read.
	 */
	public static String getLocalFileContents(File file, Charset cs) throws IOException
	{
		if (cs == null)
		{
			cs = Charset.defaultCharset();
		}

		InputStream in = possiblyReadBOM(new BufferedInputStream(new FileInputStream(file)), cs);
		BufferedReader r = new BufferedReader(new InputStreamReader(in, cs));
		try
		{
			StringBuilder buf = new StringBuilder();
			char[] chars = new char[8192];
			int count;
			while ((count = r.read(chars)) != -1)
			{
				buf.append(chars, 0, count);
			}
			return buf.toString();
		}
		finally
		{
			r.close();
		}
	}

	/**
	 * Decides whether a file should be compressed for a transfer. Small files and files whose contents are already
	 * compressed are not.
	 * 
	 * @param name the name of the file; may be null
	 * @param size the size of the file in bytes
	 * 
	 * @return true if the file should be compressed.
	 */
	public static boolean getShouldCompressFileOnTransfer(String name, long size)
	{
		if (size < COMPRESS_MIN_SIZE)
		{
			return false;
		}
		if (name != null)
		{
			String lower = name.toLowerCase(Locale.ENGLISH);
			for (int i = 0; i < COMPRESSED_FILE_EXTENSIONS.length; i++)
			{
				if (lower.endsWith(COMPRESSED_FILE_EXTENSIONS[i]))
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Tests whether a directory is, or contains, another file or directory, comparing the canonical paths.
	 * 
	 * @param parent the directory
	 * @param child the file or directory to test
	 * 
	 * @return true if the child is the parent directory itself or lies below it.
	 * 
	 * @throws IOException if a canonical path cannot be determined.
	 */
	public static boolean isParentDir(File parent, File child) throws IOException
	{
		File canonicalParent = parent.getCanonicalFile();
		File f = child.getCanonicalFile();
		while (f != null)
		{
			if (f.equals(canonicalParent))
			{
				return true;
			}
			f = f.getParentFile();
		}
		return false;
	}

	/**
	 * Tests whether the variable is read-only. The names of the read-only variables (the pre-defined variables, such
	 * as <code>_contractDir</code>, and the read-only variables of the server configuration) begin with '_'.
	 * 
	 * @param name the variable name
	 * 
	 * @return true if the variable is read-only.
	 */
	public static boolean isReadOnlyVariable(String name)
	{
		return name != null && name.startsWith(READ_ONLY_VARIABLE_PREFIX);
	}

	/**
	 * Tests whether any of the wanted keywords starts one of the ';'-separated keywords, ignoring case.
	 * 
	 * @param keywords the ';'-separated keywords of a service or contract (may be null)
	 * @param wanted the keywords looked for (may be null)
	 * 
	 * @return true if one of the wanted keywords matches.
	 */
	public static boolean matchesKeywords(String keywords, String[] wanted)
	{
		if ((wanted == null) || (keywords == null))
		{
			return false;
		}

		String[] own = keywords.split(";");
		for (int i = 0; i < wanted.length; i++)
		{
			String lower = wanted[i].toLowerCase();
			for (int j = 0; j < own.length; j++)
			{
				if (own[j].trim().toLowerCase().startsWith(lower))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Tests whether the character is valid in a file name created by {@link #createSafeFileName(String)}.
	 * 
	 * @param ch the character
	 * 
	 * @return true for letters A-Z and a-z, digits, '_' and '.'.
	 */
	public static boolean isValidFilenameChar(char ch)
	{
		return ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || (ch == '_')
				|| (ch == '.'));
	}

	/**
	 * Tests whether the name is a valid variable name: one or more letters, digits, '_' or '.'.
	 * 
	 * @param name the variable name
	 * 
	 * @return true if the name is valid.
	 */
	public static boolean isValidVariableName(String name)
	{
		return name != null && VARIABLE_NAME.matcher(name).matches();
	}

	/**
	 * Tests whether the name is a valid name of a variable that a contract may set.
	 * 
	 * @param name the variable name
	 * 
	 * @return true if the name is valid and not the name of a read-only variable.
	 */
	public static boolean isValidWritableVariableName(String name)
	{
		return isValidVariableName(name) && !isReadOnlyVariable(name);
	}

	/**
	 * Converts nanoseconds to seconds.
	 * 
	 * @param nanos the time in nanoseconds
	 * 
	 * @return the time in seconds.
	 */
	public static float nanosToSeconds(long nanos)
	{
		return (float) (nanos / 1.0e9);
	}

	/**
	 * Tests whether this platform is Windows.
	 * 
	 * @return true on Windows.
	 */
	public static boolean osIsWindows()
	{
		return getOSName().startsWith("windows");
	}

	/**
	 * Tests whether this platform is z/OS.
	 * 
	 * @return true on z/OS (or OS/390).
	 */
	public static boolean osIsZOS()
	{
		String os = getOSName();
		return os.startsWith("z/os") || os.startsWith("os/390");
	}

	private static String getOSName()
	{
		return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Reads a list file: one entry per line.
	 * 
	 * @param file the path of the list file
	 * @param cs the encoding of the file; null for the default encoding
	 * @param skipComments true to skip empty lines and lines starting with '#'
	 * 
	 * @return the entries, in file order.
	 * 
	 * @throws IOException if the file cannot be read.
	 */
	public static List parseListFile(String file, Charset cs, boolean skipComments) throws IOException
	{
		if (cs == null)
		{
			cs = Charset.defaultCharset();
		}

		List list = new ArrayList();
		InputStream in = possiblyReadBOM(new BufferedInputStream(new FileInputStream(file)), cs);
		BufferedReader r = new BufferedReader(new InputStreamReader(in, cs));
		try
		{
			String line = null;
			while ((line = r.readLine()) != null)
			{
				if (!skipComments || (line.length() > 0 && !line.startsWith("#")))
				{
					list.add(line);
				}
			}
		}
		finally
		{
			r.close();
		}
		return list;
	}

	/**
	 * Skips a byte order mark at the start of the stream if it is the byte order mark of the encoding. Only UTF-8,
	 * UTF-16BE/LE and UTF-32BE/LE are checked; the decoders of UTF-16 and UTF-32 handle a byte order mark themselves.
	 * 
	 * @param in the stream
	 * @param cs the encoding of the stream; may be null
	 * 
	 * @return a stream positioned after the byte order mark, if there was one.
	 * 
	 * @throws IOException if the stream cannot be read.
	 */
	public static InputStream possiblyReadBOM(InputStream in, Charset cs) throws IOException
	{
		if (cs == null)
		{
			return in;
		}
		String name = cs.name();
		if (!"UTF-8".equals(name) && !"UTF-16BE".equals(name) && !"UTF-16LE".equals(name)
				&& !"UTF-32BE".equals(name) && !"UTF-32LE".equals(name))
		{
			return in;
		}

		byte[] bom = BOM.getBytes(cs);
		PushbackInputStream pin = new PushbackInputStream(in, bom.length);
		byte[] start = new byte[bom.length];
		int count = 0;
		int n;
		while (count < start.length && (n = pin.read(start, count, start.length - count)) != -1)
		{
			count += n;
		}
		if (count == bom.length && Arrays.equals(start, bom))
		{
			return pin;
		}
		if (count > 0)
		{
			pin.unread(start, 0, count);
		}
		return pin;
	}

	/**
	 * Writes the UTF-8 byte order mark, if it is requested and the encoding is UTF-8.
	 * 
	 * @param out the stream
	 * @param cs the encoding of the stream
	 * @param utf8BOM true if a UTF-8 byte order mark is requested (encoding names "UTF-8BOM" and "UTF8BOM")
	 * 
	 * @throws IOException if the stream cannot be written.
	 */
	public static void possiblyWriteBOM(OutputStream out, Charset cs, boolean utf8BOM) throws IOException
	{
		if (utf8BOM && cs != null && "UTF-8".equals(cs.name()))
		{
			out.write(BOM.getBytes(cs));
		}
	}

	/**
	 * Parses a stream of XML into a DOM document.
	 * 
	 * @param in the stream
	 * 
	 * @return the document.
	 * 
	 * @throws ParserConfigurationException if no parser is available.
	 * @throws SAXException if the XML cannot be parsed.
	 * @throws IOException if the stream cannot be read.
	 */
	public static Document streamToXMLDoc(InputStream in) throws ParserConfigurationException, SAXException, IOException
	{
		return createDocumentBuilder().parse(in);
	}

	/**
	 * Parses a string of XML into a DOM document.
	 * 
	 * @param xml the XML
	 * 
	 * @return the document.
	 * 
	 * @throws ParserConfigurationException if no parser is available.
	 * @throws SAXException if the XML cannot be parsed.
	 * @throws IOException if the string cannot be read.
	 */
	public static Document stringToXMLDoc(String xml) throws ParserConfigurationException, SAXException, IOException
	{
		return createDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	private static DocumentBuilder createDocumentBuilder() throws ParserConfigurationException
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}
}
