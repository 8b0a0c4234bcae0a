package com.ralnoro.dpro.reporting;

import com.ralnoro.dpro.results.FormattedResults;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * This interface defines an API that can be used for
 * creating a "report" from a FormattedResults instance.
 * While the nature of the report created is largely
 * arbitrary, the layout of the output directory is not.
 * 
 * <p>In particular, after an implementation's createReport() finishes,
 * the output directory should be formally associated with
 * a ReportInfo instance, which can be considered
 * to be the "handle" or "connection" to the
 * resulting report.  
 *
 */
public interface ReportMaker 
{
	/** Standard report metadata file name. */
    public static final String REPORT_METADATA_FILE = ".dproReport";
    /** The encoding of the report metadata file is fixed, since it is a properties file. */
    public static final String REPORT_METADATA_FILE_ENCODING = "ISO-8859-1";
	/** The properties key for knowing the file version of the report metadata file. */
    public static final String KEY_FILE_VERSION = "FileVersion";
    /** The properties key for knowing the date created of the report metadata file. */
    public static final String KEY_DATE_CREATED = "DateCreated";
	/** The properties key for knowing the DPro provider that created the report metadata file. */
    public static final String KEY_DPRO_SERVER = "DProServer";
    /** The properties key for knowing the DPROVersion of the DPro provider that created the report metadata file. */
    public static final String KEY_DPRO_VERSION = "DProVersion";
	/** The properties key for knowing the report file encoding when the report metadata file was created. */
    public static final String KEY_REPORT_ENCODING = "ReportFileEncoding";
    /** The properties key for knowing the report type when the report metadata file was created. */
    public static final String KEY_REPORT_TYPE = "ReportType";
	/** The properties key for knowing results file used to create the report. */
    public static final String KEY_RESULTS_FILE = "ResultsFile";
    /** Flag that determines whether "debug"-level logging is turned on. */
	public static final String PROPERTY_DEBUG = "com.ralnoro.dpro.reporting.ReportMaker.debug";
	
    /**
     * Creates a report from {@code results}, using {@code encoding} as the
     * Charset for the report.  The report files are placed in the
     * directory specified by {@code dir}.
     * @param results The FormattedResults object.
     * @param dir The output report directory.
     * @param encoding The encoding for the report.
     * @return The ReportMakerResults associated with the ReportMaker for this report type.
     * @throws IOException In the event of an error trying to create the report.
     */
    public ReportMakerResults createReport(FormattedResults results, File dir, Charset encoding) throws IOException;
    
    /**
     * Returns the type of this report (for example, "_text" for a text-based report).
     * The ReportType will typically be associated with any other portions of the system
     * that must compute something based on the type of report (for example, {@link ReportInfo}).
     * By convention, ReportType names are prefixed with "_".
     * @return String.
     */
    public String getReportType();
}
