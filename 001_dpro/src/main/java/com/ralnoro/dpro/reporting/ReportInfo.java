package com.ralnoro.dpro.reporting;

import java.io.File;
import java.nio.charset.Charset;

/**
 * Contains information that describes a report.
 *
 */
public interface ReportInfo
{
    /**
     * Returns the directory that contains this report.
     */
    public File getDirectory();

    /**
     * Returns the Charset that was used when generating the content of the report
     * (e.g., the encoding of the index.txt file in PROCESSFLOW_TEXT report and
     * the encoding of the index.htm file in the PROCESSFLOW_HTML report).  This
     * method may return null if the encoding was not set when the report was
     * generated.  For example, ReportInfo objects returned by the ReportMaker is
     * not returned by this method, but may be returned by the ReportManager.
     */
    public Charset getReportFileEncoding();

    /**
     * Returns the unique ID for this report.
     */
    public String getReportID();

    /**
     * Returns the report type.  For example, PROCESSFLOW_TEXT or
     * PROCESSFLOW_HTML or TESTS_TEXT or TESTS_XML, etc.
     */
    public String getReportType();
}
