/*
 * Collects report XML into one in-memory DOM document whose root element is DProFormatterOutput,
 * then serializes it to an indented UTF-8 string. Each write call hands the shared document and
 * its root to a writable, which appends its own nodes under that root. getXML serializes whatever
 * has been written up to that call. The public methods are synchronized on the instance, so writes
 * and serialization do not interleave.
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
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This implementation of FormatterWriter uses the Xerces XML library for its implementation.
 * 
 */
public class FormatterWriterImpl extends FormatterReadWriteBase implements FormatterWriter {
    // The new empty xml document that we'll be writing to.
    private Document doc;
    // The root element of the document.
    private Element root;

    /**
     * Appended as the root's first child in the constructor, so this comment precedes all written
     * content in every output.
     */
    private static final String WARNING_COMMENT = "NOTE: This XML format is a draft and may change without notice.";

    /**
     * Default constructor.
     * 
     * @throws ParserConfigurationException
     *             if the document builder cannot be created
     */
    public FormatterWriterImpl() throws ParserConfigurationException {
        // Instantiating the Xerces factory class directly skips the JAXP provider lookup.
        DocumentBuilder db = new DocumentBuilderFactoryImpl().newDocumentBuilder();
        DOMImplementation impl = db.getDOMImplementation();
        // The null namespace and null doctype give a plain root element with no DOCTYPE node.
        doc = impl.createDocument(null, "DProFormatterOutput", null);
        root = doc.getDocumentElement();
        root.appendChild(doc.createComment(WARNING_COMMENT));
    }

    public synchronized void finish() throws Exception {
        // nothing to do for the DOM-based implementation
    }

    /**
     * On a TransformerException the returned string holds error text and a stack trace instead of
     * XML, so callers get a String either way.
     */
    public synchronized String getXML() {
        String xml = null;
        StringWriter sw = new StringWriter();
        BufferedWriter w = new BufferedWriter(sw);
        try {
            StreamResult result = new StreamResult(w);

            DOMSource source = new DOMSource(doc);
            TransformerFactory transFac = TransformerFactory.newInstance();

            Transformer transformer = transFac.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            // write XML to output stream
            transformer.transform(source, result);
            xml = sw.toString();
        } catch (TransformerException te) {
            // write stack trace to output
            StringWriter sw2 = new StringWriter();
            PrintWriter pw = new PrintWriter(sw2);
            te.printStackTrace(pw);
            xml = "Error generating XML output:\n" + sw2.toString();
            pw.close();
        } finally {
            try {
                w.close();
            } catch (IOException ioe) {
                // Replaces any XML already captured in this call with this message.
                xml = "Error closing writer in FormatterWriter";
            }
        }
        return xml;
    }

    public synchronized void write(FormatterWritable reportInfoWritable) {
        // The writable must create its nodes with doc, or import them into it, because DOM rejects
        // appending nodes owned by another document.
        reportInfoWritable.write(doc, root);
    }
}
