package com.ralnoro.dpro.formatter;

import com.ralnoro.dpro.results.InvalidResultFileException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implemented by classes that can write object content to an xml document or read from
 * xml document into equivalent objects.
 */

public interface FormatterWritable {


	
	/**
	 * Implementor will write object content to into the provided element
	 * 
	 * @param doc
	 * @param element
	 */
	public void write(Document doc, Element element);
	
	/**
	 * Implementer will create objects based on xml document and specified element
	 * 
	 * @param root
	 * @throws InvalidResultFileException
	 */
	public void read(Document doc, Element root ) throws InvalidResultFileException;
	
	/**
	 * @return The name of the document root element
	 */
	public String getRootElementName();
}
