package com.ralnoro.dpro.reporting;

import java.io.File;

/**
 * Provides the bare-bones parts of a report, plus associated information about the report.
 *
 */
public interface ReportMakerResults 
{
	/**
	 * Returns the results identifier for the results that gave rise
	 * to the report being described.
	 * @return The unique results identifier.  May return null. 
	 */
	public String getDescribedResultsID();
	
	/**
	 * Returns the directory that holds the report.
	 * @return The File object representing the report directory.  Cannot be null.
	 */
	public File getReportDirectory();
	
	/**
	 * Returns the type of this report (for example, "_text" for a text-based report).
	 * The ReportType will typically be associated with any other portions of the system
	 * that must compute something based on the type of report (for example, {@link ReportInfo}).
	 * By convention, ReportType names are prefixed with "_".
	 * @return String.
	 */
	public String getReportType();
}
