/*
 * Turns a test-results XML file produced by another step into a TestSuiteResult for the formatter
 * writer. doFormatImpl resolves the file named by the junitResults parameter inside the context
 * being formatted. It copies that file into the container's directory as TestResults.xml, as a
 * plain file copy for a local provider and through the Provider otherwise. It then parses the copy
 * with a DOM parser, lets TestSuiteResult read the document, and writes that result. The copy must
 * finish before parsing, because only the copy is ever read.
 */
package com.ralnoro.dpro.formatter.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FileListImpl;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.formatter.FormatterWriter;
import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.results.testing.TestSuiteResult;
import com.ralnoro.dpro.service.Service;
import com.ralnoro.dpro.service.standard.Copy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class JUnitTestResultsFormatter extends DefaultResultsFormatter {

	// Names for the formatter parameters
	public static final String PARAM_JUNITDRIVER_OUTPUT_FILE = "junitResults";


	/**
	 * The bundle base name is the fully qualified class name, so a resource with that name must be
	 * on the classpath; otherwise getBundle throws MissingResourceException and class
	 * initialization fails.
	 */
	private static final String BUNDLE = JUnitTestResultsFormatter.class.getName ();

	/** Messages and text */
	private final static ResourceBundle msg = ResourceBundle.getBundle (BUNDLE);


	/**
	 * The destination name is fixed, so each run in the same container directory overwrites the
	 * previous TestResults.xml.
	 */
	private static final File createOutputFile (ContainerContext container)
	{
		return new File (container.getDirectory (), "TestResults.xml");
	}



	protected FileListImpl doFormatImpl (Service s, ContainerContext container,
                                         ContainerContext toFormat, String[] filesToFormat, List fcsToFormat, FormatterWriter writer,
                                         Map params) throws ServiceFailedException
	{
		debugPrint ("... JUnitTestResultsFormatter: Entering doFormatImpl");

		// The list is rooted at the container directory, so entries added to it are bare names
		// relative to that directory.
		FileListImpl fileList = new FileListImpl (container.getDirectory (), container.getProviderName (), null);

		/* -----------------------------------------------
		 * Get input params from the parameter list
		 * ----------------------------------------------- */

		String fileName = (String) params.get (PARAM_JUNITDRIVER_OUTPUT_FILE);

		// The parameter has no default, so without it the call fails before any file is touched.
		if (fileName == null)
		{
			String desc = msg.getString ("Error.RequiredParameterMissing.fmt.txt");
			desc = MessageFormat.format (desc, PARAM_JUNITDRIVER_OUTPUT_FILE);
			throw new ServiceFailedException (desc);
		}

		File outputFile = createOutputFile (container);

		String oldFileName = null;
		try {
			// The name is resolved against toFormat rather than container, because the file
			// belongs to the context being formatted, which may sit on another provider.
			oldFileName = toFormat.getAbsoluteFilePath (fileName);
		} catch (Exception e) {
			String desc = msg.getString ("Error.GettingAbsolutePath.fmt.txt");
			desc = MessageFormat.format (desc, fileName);
			throw new ServiceFailedException (desc, e);
		}

		File oldFile = new File (oldFileName);

		debugPrint ("... ... Copying JUnitDriver output file:");
		debugPrint ("... ... " + oldFile.getAbsolutePath ());
		debugPrint ("... ... To new location:");
		debugPrint ("... ... " + outputFile.getAbsolutePath ());

		// Both copy calls take the destination first and the source second, which matches the
		// debug messages above.
		if (ProviderFactory.isLocalProvider (toFormat.getProviderName ()))
		{
			try {
				Copy.copyLocal (outputFile, oldFile, false);
			} catch (IOException ioe) {
				// Some IOExceptions carry no message; toString keeps at least the exception class
				// in the error text.
				String text = ioe.getMessage ();
				if (text == null)
					text = ioe.toString ();
				String desc = msg.getString ("Error.CopyingLocalFile.fmt.txt");
				desc = MessageFormat.format (desc, oldFile.getAbsolutePath (), outputFile.getAbsolutePath (),
						text);
				throw new ServiceFailedException (desc, ioe);
			}
		}
		else
		{
			try {
				Provider p = ProviderFactory.getProvider (toFormat.getProviderName ()); 
				Copy.copyFromRemote (outputFile, p, oldFileName, false);
			} catch (Exception e) {
				String desc = msg.getString ("Error.CopyingRemoteFile.fmt.txt");
				desc = MessageFormat.format (desc, oldFileName);
				throw new ServiceFailedException (desc, e);
			}
		}

		/* -----------------------------------------------
		 * Read the output file into a TestSuiteResult obj
		 * and write it to the formatter writer
		 * ----------------------------------------------- */
		
		debugPrint ("... ... Parsing TestSuiteResult from newly-made file");
		
		TestSuiteResult tsr = new TestSuiteResult ();

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance ();
		// Do not resolve external entities or DTDs while parsing
		try {
			dbf.setFeature ("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException pce) {
			// The parser does not support these features; keep its defaults
		}
		DocumentBuilder db = null;
		Document doc = null;
		try 
		{
			db = dbf.newDocumentBuilder ();
			InputSource inputSource = new InputSource (new BufferedInputStream (new FileInputStream (outputFile)));
			// The encoding set here takes precedence over the parser's own detection from the
			// file's bytes.
			inputSource.setEncoding ("UTF-8");
			doc = db.parse (inputSource);	    
		} catch (Exception e) {
			// The stack trace goes to standard error, and the thrown exception carries only the
			// formatted message with no cause attached.
			e.printStackTrace ();
			String key = "Error.ParsingXML.fmt.txt";
			String desc = DProUtil.formatString(msg, key,
					outputFile.getAbsolutePath (),
					e.getMessage ());
			throw new ServiceFailedException (desc);
		}

		Element root = doc.getDocumentElement ();
		// TestSuiteResult fills itself from the root element; this method does not check the
		// root's name first.
		tsr.read (doc, root);

		debugPrint ("... ... ... Read test suite with "+tsr.getTestResultCount ()+" test results");

		writer.write (tsr);

		// Only the file name is added, which resolves against the list's container directory.
		fileList.add (outputFile.getName ());

		return fileList;
	}

}
