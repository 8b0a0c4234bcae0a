package com.ralnoro.dpro.formatter;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * Interface for reading in a file that is recognized
 * by the formatter factory.
 * 
 *
 */

public interface FormatterReader {
 
	/**
	 * Given an xml file previously created by a FormatterWriter instance, convert it to one or more
	 * FormatterWritable instances.  Throws if a problem occurs.
	 * 
	 * @param xmlFile an xml file previously created with a call to XXXFormatterWriter#getXML()
	 * @return a List of {@link FormatterWritable} instances from the  file.
	 * @throws Exception if there is a problem with the reading the file.
	 */


	public  List read(File xmlFile) throws Exception;
	
	
	/**
	 * Given a file name with an xml document previously created by a FormatterWriter instance, convert it to one or more
	 * FormatterWritable instances.  Throws an Exception if a problem occurs.
	 * 
	 * @param xmlFileName the name of an xml file previously created with a call to XXXFormatterWriter#getXML()
	 * @return a List of {@link FormatterWritable} instances from the  file.
	 * @throws Exception if there is a problem with the reading the file.
	 */
	public  List read(String xmlFileName) throws Exception;


	/**
	 * Given an InputStream of an xml file previously created by a FormatterWriter instance, convert it to one or more
	 * FormatterWritable instances.  Throws an Exception if a problem occurs.
	 * 
	 * @param in an InputStream
	 * @return a List of {@link FormatterWritable} instances from the  file.
	 * @throws Exception if there is a problem with the reading the file.
	 */
	public  List read(InputStream in) throws Exception;
	

}
