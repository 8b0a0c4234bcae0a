package com.ralnoro.dpro.service;

/**
 * Writes the results of a service invocation to an XML file and reads them
 * back.
 *
 * @see ServiceResultsLoggerFactory
 */
public interface ServiceResultsLogger
{
	/**
	 * Reads service results from the given file.
	 *
	 * @param file name of the XML file to read
	 * @return the results read
	 */
	public ServiceResults read (String file) throws Exception;

	/**
	 * Writes service results to the given file, replacing it if it exists.
	 *
	 * @param file name of the XML file to write
	 * @param results the results to write
	 */
	public void write (String file, ServiceResults results) throws Exception;
}
