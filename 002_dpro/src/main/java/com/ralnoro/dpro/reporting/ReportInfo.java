package com.ralnoro.dpro.reporting;

import java.io.File;
import java.nio.charset.Charset;

/**
 * Interface for representing important information about a
 * given report.
 */
public interface ReportInfo 
{
	/**
	 * Fields of an interface are implicitly public, static and final, so this name is visible to
	 * every implementer and caller in any package.
	 */
	static final String RESULTS_XML_COPY_FILE_NAME = ".results.xml";
	
	/**
	 * Retrieves the directory that holds the report-related files.
	 */
	public File getDirectory();

	/**
	 * Retrieves the encoding used to create the report files.
	 * May return null in the event that the report files were created in the platform's
	 * default encoding.
	 */
	public Charset getReportFileEncoding();

	/**
	 * Retrieves the ID (usually a UUID) for this report.  This is the ID
	 * that formally identifies the report to the Poduser.
	 */
	public String getReportID();
	
	/**
	 * Returns the type of this report (for example, "_text").
	 * @return String.
	 */
	public String getReportType();
}
