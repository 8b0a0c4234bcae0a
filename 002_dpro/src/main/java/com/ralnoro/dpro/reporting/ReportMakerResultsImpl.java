package com.ralnoro.dpro.reporting;

import java.io.File;

/**
 * Default implementation of ReportMakerResults.
 */
public class ReportMakerResultsImpl implements ReportMakerResults 
{
	// The results identifier for the results that gave rise to
	// the report being described.
	private String describedResultsID;
	private File reportDir;
	private String reportType;
	
	/**
	 * Construct a new ReportMakerResultsImpl.
	 * @param dir The directory that holds the report.
	 * @param reportType The type of report held in dir (e.g., "_text", "_html", etc.)
	 */
	public ReportMakerResultsImpl(File dir, String reportType)
	{
		// Going through the setters applies their null checks, with dir checked before reportType.
		setReportDirectory(dir);
		setReportType(reportType);
	}
	
	/**
	 * @see com.ralnoro.dpro.reporting.ReportMakerResults#getDescribedResultsID()
	 */
	public String getDescribedResultsID() 
	{
		// Null until setDescribedResultsID() is called; the constructor never sets it.
		return describedResultsID;
	}

	/**
	 * @see com.ralnoro.dpro.reporting.ReportMakerResults#getReportDirectory()
	 */
	public File getReportDirectory() 
	{
		return reportDir;
	}
	
	/**
	 * @see com.ralnoro.dpro.reporting.ReportMakerResults#getReportType()
	 */
	public String getReportType()
	{
		return reportType;
	}
	
	/**
	 * Sets the results identifier for the results that gave rise to the report.
	 * @param describedResultsID The results identifier.  May be null.
	 */
	public void setDescribedResultsID(String describedResultsID) 
	{
		this.describedResultsID = describedResultsID;
	}

	/**
	 * Sets the directory that holds the report.
	 * @param dir The report directory.  Cannot be null.
	 */
	public void setReportDirectory(File dir) 
	{
		// Rejecting null here keeps the interface's promise that getReportDirectory() never
		// returns null.
		if (dir == null)
			throw new NullPointerException("dir cannot be null");
		this.reportDir = dir;
	}
	
	/**
	 * Sets the type of this report.
	 * @param type The report type.  Cannot be null.
	 */
	public void setReportType(String type)
	{
		// A null type fails here rather than later, wherever the report type is used.
		if (type == null)
			throw new NullPointerException("type cannot be null");
		this.reportType = type;
	}

	public String toString()
	{
		// describedResultsID is left out of this string.
		return "[ReportMakerResultsImpl: dir=" + getReportDirectory() + "; reportType=" + getReportType() + "]";
	}
}
