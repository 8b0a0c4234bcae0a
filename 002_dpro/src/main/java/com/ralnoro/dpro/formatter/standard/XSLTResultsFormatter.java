/*
 * Runs an XSLT transform inside the container and feeds its XML output to the formatter writer.
 * doFormatImpl checks that the inputFile, xsltFile and outputFile parameters are set. It passes
 * every other string parameter to Xslt.transform as name/value pairs. It then reads the produced
 * file back, parses it into a DOM document, and writes it wrapped in an XmlFormatterWritable. The
 * transform must complete before the output file is read.
 */
package com.ralnoro.dpro.formatter.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FileListImpl;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.formatter.FormatterWriter;
import com.ralnoro.dpro.formatter.XmlFormatterWritable;
import com.ralnoro.dpro.service.Service;
import com.ralnoro.dpro.service.standard.Xslt;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.w3c.dom.Document;

public class XSLTResultsFormatter extends DefaultResultsFormatter {

	public static final String PARAM_INPUT_FILE = "inputFile";
	public static final String PARAM_OUTPUT_FILE = "outputFile";
	public static final String PARAM_XSLT_FILE = "xsltFile";

	/**
	 * Get message bundle
	 */
	private static final String MSG = XSLTResultsFormatter.class.getName ();
	private static final ResourceBundle msg = ResourceBundle.getBundle (MSG);

	/** check the param to make sure its not null */
	private void checkForNull (String param, String paramName) throws ServiceFailedException 
	{
		// A missing parameter stops the call with a message that names that parameter.
		if (param == null) {
			String desc = msg.getString ("Error.ParamNotSpecified.fmt.txt");
			desc = MessageFormat.format (desc, paramName);
			throw new ServiceFailedException (desc);			
		}
	}



	/** 
	 * Transforms the input file with the XSLT file and writes the resulting XML to the formatter writer.
	 */
	protected FileListImpl doFormatImpl (Service s, ContainerContext container,
			ContainerContext toFormat, String[] filesToFormat, List fcsToFormat, FormatterWriter w, 
			Map params) throws ServiceFailedException {

		String inputFile = (String)params.get (PARAM_INPUT_FILE);
		String xsltFile = (String)params.get (PARAM_XSLT_FILE);
		String outputFile = (String)params.get (PARAM_OUTPUT_FILE);

		checkForNull (inputFile, PARAM_INPUT_FILE);
		checkForNull (xsltFile, PARAM_XSLT_FILE);
		checkForNull (outputFile, PARAM_OUTPUT_FILE);

		// Remaining string parameters are passed to the transform as name/value pairs
		List paramList = new ArrayList ();
		{
			// Entries whose values are not Strings are skipped, and so are the three file
			// parameters.
			Iterator iterator = params.entrySet ().iterator ();
			while (iterator.hasNext ())
			{
				Map.Entry entry = (Map.Entry)iterator.next ();
				String key = (String)entry.getKey ();
				Object value = entry.getValue ();
				if (value instanceof String &&
						!(PARAM_INPUT_FILE.equals (key) ||
								PARAM_XSLT_FILE.equals (key) ||
						PARAM_OUTPUT_FILE.equals (key)))
				{
					// Name and value are stored as adjacent elements. One extra parameter
					// title="Run 5" gives {"title", "Run 5"}, and pairs follow the map's iteration
					// order.
					paramList.add (key);
					paramList.add (value);
				}
			}
		}
		String arr[] = null;
		// With no extra parameters, transform receives null rather than an empty array.
		if(!paramList.isEmpty ())
		{
			arr = new String[paramList.size ()];
			arr = (String[]) paramList.toArray (arr);
		}
		Xslt.transform (container, inputFile, xsltFile, outputFile, arr);

		InputStream in = null;
		try {
			in = DProUtil.getFileContents (container, outputFile);
		} catch (Exception e) {
			String text = e.getMessage ();
			if (text == null)
				text = e.toString ();
			// A failure to open the output file is reported before any parsing starts.
			String desc = DProUtil.formatString
			(msg, "Error.GettingFile.fmt.txt", text);
			throw new ServiceFailedException (desc, e);
		}
		
		try {
			Document doc = DProUtil.streamToXMLDoc (in);
			// The document's root element is handed to the writer under the name OQResults.
			XmlFormatterWritable writable = new XmlFormatterWritable("OQResults", doc.getDocumentElement ());
			writable.setWriteRootNode (false);
			w.write (writable);
		} catch (Exception e) {
			String text = e.getMessage ();
			if (text == null)
				text = e.toString ();
			String desc = DProUtil.formatString
			(msg, "Error.ParsingXML.fmt.txt", text);
			throw new ServiceFailedException (desc, e);
		} finally {
			try 
			{
				// The stream is closed whether or not parsing or writing failed. A close error is
				// only printed, so it never replaces the outcome above.
				in.close ();
			} 
			catch (IOException ioe)
			{
				ioe.printStackTrace ();
			}
		}
		
		FileListImpl fileList = new FileListImpl (container.getDirectory (), container.getProviderName (), null);
		// outputFile is added exactly as given in the parameter and is read against the list's
		// container directory.
		fileList.add (outputFile);

		return fileList;


	}

}
