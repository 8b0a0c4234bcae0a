package com.ralnoro.dpro.formatter;

/**
 * Interface for writing formatted results out to a location.
 * 
 *
 */

public interface FormatterWriter {
 
	/**
	 * Write the contents of the given  FormatterWritable to a supported location determined by the
	 * caller
	 * 
	 * @param fw a FormatterWritable to write.
	 */
	public void write(FormatterWritable fw);
	
	
	/**
	 * Use to signal that you are finished writing.
	 * @throws Exception 
	 */
	public void finish() throws Exception;
	
	/**
	 * If the getXML method is supported by the FormatterWriter implementation, this will provide a 
	 * reference to the XML.
	 * 
	 * @return an xml string
	 * @throws UnsupportedOperationException if the writer does not support it
	 */
	public String getXML();
		
}
