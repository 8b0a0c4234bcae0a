package com.ralnoro.dpro.reporting;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Properties;

/**
 * A POJO for holding report information.
 */
public class ReportInfoImpl implements ReportInfo
{
	/**
	 * reportID and dir are never null because their setters reject null; reportFileEncoding and
	 * reportType may be null.
	 */
	private String reportID;
	private String reportType;
	private Charset reportFileEncoding;
	private File dir;
	
	/**
	 * Constructs a new ReportInfoImpl.
	 * @param reportID The report ID to use.
	 * @param dir The directory containing the report files.
	 */
	public ReportInfoImpl(String reportID, File dir)
	{
		// Going through the setters applies their null checks; reportID is checked first, so a
		// null ID fails before dir is looked at.
		setReportID(reportID);
		setDirectory(dir);
	}

	/**
	 * @see com.ralnoro.dpro.reporting.ReportInfo#getDirectory()
	 */
	public File getDirectory() 
	{
		return dir;
	}

	/**
	 * @see com.ralnoro.dpro.reporting.ReportInfo#getReportFileEncoding()
	 */
	public Charset getReportFileEncoding() 
	{
		return reportFileEncoding;
	}

	/**
	 * @see com.ralnoro.dpro.reporting.ReportInfo#getReportID()
	 */
	public String getReportID() 
	{
		return reportID;
	}
	
	/**
	 * @see com.ralnoro.dpro.reporting.ReportInfo#getReportType()
	 */
	public String getReportType()
	{
		return reportType;
	}
	
	/**
	 * Loads a ReportInfoImpl based on a report ID and directory.  It does this
	 * by looking up the report metadata file in the report directory.
	 * @param reportID The unique report ID to associate with the ReportInfoImpl.
	 * @param dir The directory that holds the report files.
	 * @return The created ReportInfoImpl (filled with data from the metadata file).
	 * @throws IOException
	 */
	public static ReportInfoImpl load(String reportID, File dir) throws IOException
	{
		// Return a new ReportInfoImpl for the specified reportID and dir.
		// Initialize it with the correct ReportFileEncoding and ReportType,
		// which is obtained from the report metadata file.
		Properties props = null;
		// This literal must match ReportMaker.REPORT_METADATA_FILE, which
		// createReportMetadataFile() uses to write the file.
		File f = new File(dir, ".dproReport");
		// A missing metadata file throws FileNotFoundException, an IOException, to the caller.
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
		try
		{
			props = new Properties();
			// load(InputStream) reads ISO-8859-1, the same encoding store(OutputStream, ...) used
			// when the file was written.
			props.load(in);
		}
		finally
		{
			in.close();
		}
		
		// Set the appropriate encoding from the metadata file:
		String reportType   = props.getProperty(ReportMaker.KEY_REPORT_TYPE);
		String encStr   = props.getProperty(ReportMaker.KEY_REPORT_ENCODING);
		Charset cs = null;
		try
		{
			// A missing key leaves cs null, which means the platform default encoding. A bad or
			// unsupported name throws an unchecked exception that is turned into an IOException;
			// only its message is kept.
			cs = (encStr == null ? null : Charset.forName(encStr));
		}
		catch (Exception e)
		{
			throw new IOException(e.getMessage());
		}

		ReportInfoImpl ri = new ReportInfoImpl(reportID, dir);
		ri.setReportFileEncoding(cs);
		// Stays null when the metadata file has no ReportType key.
		ri.setReportType(reportType);
		
		return ri;
	}
	
	/**
	 * Sets the directory that holds the report-related files.
	 * @param dir The directory that holds the report-related files.
	 */
	public void setDirectory(File dir)
	{
		if (dir == null)
			throw new NullPointerException("dir cannot be null");
		this.dir = dir;
	}

	/**
	 * Sets the encoding used to create the report files.
	 * May be null in the event that the report files were created in the platform's
	 * default encoding.
	 * @param encoding The encoding used to create the report files.  May be null.
	 */
	public void setReportFileEncoding(Charset encoding)
	{
		this.reportFileEncoding = encoding;
	}

	/**
	 * Sets the report ID (usually a UUID) for this report.  This is the ID
	 * that formally identifies the report to the Poduser.  Cannot be null.
	 * @param reportID The report ID.  Cannot be null.
	 */
	public void setReportID(String reportID)
	{
		if (reportID == null)
			throw new NullPointerException("reportID cannot be null");
		this.reportID = reportID;
	}
	
	/**
	 * Sets the type of report that the report files represent.
	 * @param reportType The type of report.
	 */
	public void setReportType(String reportType)
	{
		this.reportType = reportType;
	}

	public String toString()
	{
		String enc = reportFileEncoding == null ? "default" : reportFileEncoding.name();
		return "[ReportInfoImpl: reportID=" + getReportID() + "; fileEncoding=" + enc + "; reportType=" + getReportType() + "; dir=" + getDirectory() + "]";
	}
	
	
}
