/*
 * Reads one XML document written by a FormatterWriter back into a FormatterWritable. The file and
 * file-name forms both end in the stream form, which parses the stream as UTF-8, chooses an
 * implementation by the root's type attribute through the ResultsFormatterFactory singleton and
 * lets it read the document.
 */
package com.ralnoro.dpro.formatter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Implementation of the FormatterReader interface.  The
 * conversion of the Documents into actual objects
 * is delegated to the registered instances of FormatterWritable.
 * 
 *
 */

public class FormatterReaderImpl  extends FormatterReadWriteBase implements FormatterReader {

	/*
	 * @see com.ralnoro.dpro.formatter.FormatterReader#read(java.io.File)
	 */
	public List read(File xmlFile) throws Exception{
		return read(xmlFile.getAbsolutePath());
	}
	
	/*
	 * @see com.ralnoro.dpro.formatter.FormatterReader#read(java.lang.String)
	 */
	public List read(String xmlFileName) throws Exception{
		return read (new FileInputStream(xmlFileName));
	}

	/*
	 * @see com.ralnoro.dpro.formatter.FormatterReader#read(java.io.InputStream)
	 */
	public List read(InputStream in) throws Exception {
		
		// Capacity 1 because exactly one writable, for the root element, is added.
		List writables = new ArrayList(1);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // do not resolve external entities from the input
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db = null;
        Document doc = null;
      
        db = dbf.newDocumentBuilder();

        	
        // Decoded as UTF-8 whatever the document declares.
        InputSource is = new InputSource (new InputStreamReader(new BufferedInputStream(in),CHARSET));
        is.setEncoding(CHARSET);
        doc = db.parse(is);

        Element root = doc.getDocumentElement();
        
        // A root with no type attribute gives an empty string from getAttribute, which is looked
        // up like any other type.
        FormatterWritable w = ResultsFormatterFactory.getInstance().getFormatterWritableForElement(root.getAttribute("type"));
        w.read(doc, root);
        
        writables.add(w);
        
		
		return writables;
	}

}
