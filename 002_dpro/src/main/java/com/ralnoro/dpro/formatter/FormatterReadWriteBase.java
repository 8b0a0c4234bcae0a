package com.ralnoro.dpro.formatter;

/**
 * A common base class for FormatterWriter and FormatterReader implementations, 
 * for defining common variables and methods.
 * 
 *
 */

abstract class FormatterReadWriteBase {
	
	// UTF-8 encoding for the file
	protected static final String CHARSET = "UTF-8";
	
	// These are common to reading and writing
	protected static final String ROOT_ELEMENT = "DProFormatterOutput";


}
