/*
 * Accumulates formatter output in an in-memory DOM document whose root element is
 * DProFormatterOutput, starting with a comment that marks the format as a draft. Callers pass
 * FormatterWritable objects to write, and each adds its own content under that root. getXML
 * serializes the whole document to an indented XML string declared as UTF-8. All public methods
 * are synchronized on the instance, so writes and serialization of the shared document do not
 * interleave.
 */
package com.ralnoro.dpro.formatter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FormatterWriterImpl extends FormatterReadWriteBase
implements FormatterWriter
{
	private Document doc;
	private Element root;
	private static final String WARNING_COMMENT =
		"NOTE: This XML format is a draft and may change without notice.";

	public FormatterWriterImpl() throws ParserConfigurationException
	{
	    // Instantiates the Xerces factory class directly instead of going through the JAXP lookup,
	    // so Xerces must be on the classpath.
	    DocumentBuilderFactoryImpl dbfin = new DocumentBuilderFactoryImpl();
		DocumentBuilder db = dbfin.newDocumentBuilder();
		DOMImplementation impl = db.getDOMImplementation();

		doc = impl.createDocument(null,"DProFormatterOutput",null);
		root = doc.getDocumentElement();

		// Mark the output format as a draft.

		Comment comment = doc.createComment(WARNING_COMMENT);
		root.appendChild(comment);
	}

	public synchronized void finish() throws Exception
	{	
	}

	/**
	 * Can be called repeatedly; each call serializes the current document without changing it.
	 */
	public synchronized String getXML()
	{
		String xml = null;

		StringWriter sw = new StringWriter();

		BufferedWriter w = new BufferedWriter(sw);

		try
    {
      DOMSource source = new DOMSource(doc);

      StreamResult result = new StreamResult(w);
      TransformerFactory transFac = TransformerFactory.newInstance();
      Transformer transformer = transFac.newTransformer();

			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			// Affects only the encoding named in the XML declaration, since the output goes to a
			// character writer and is returned as a Java String.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

			transformer.transform(source, result);

			xml = sw.toString();
		}
    catch (TransformerException te)
    {
			StringWriter sw2 = new StringWriter();
      PrintWriter pw = new PrintWriter(sw2);
			te.printStackTrace(pw);

      xml = "Error generating XML output:\n" + sw2.toString();
			pw.close();
		}
    finally
		{
			try
			{
				w.close();
			}
			catch(IOException ioe)
			{
				// A failure to close replaces whatever was produced, even complete XML.
				xml = "Error closing writer in FormatterWriter";
			}
		}

		return(xml);
	}

	public synchronized void write(FormatterWritable writable)
	{
		writable.write(doc,root);
	}

}
