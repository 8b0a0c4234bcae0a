/*
 * Holds what a report maker returns after writing a report: the report directory, the report type
 * and the ID of the results it describes. The constructor routes both arguments through the
 * null-checking setters, so a constructed object always has a non-null directory and type. The
 * results ID starts out null until setDescribedResultsID is called.
 */
package com.ralnoro.dpro.reporting;

import java.io.File;

/**
 * Default implementation of a object that describes the results of a create
 * report call.  Intended to be thread-safe after construction, though not
 * thread-safe during construction.
 *
 */
public class ReportMakerResultsImpl implements ReportMakerResults
{
    private File        reportDir;
    private String      reportType;
    private String      describedResultsID;

    public ReportMakerResultsImpl( File reportDir, String reportType )
    {
        setReportDirectory( reportDir );
        setReportType( reportType );
    }

    public String getDescribedResultsID()
    {
        return describedResultsID;
    }

    public File getReportDirectory()
    {
        return reportDir;
    }

    public String getReportType()
    {
        return reportType;
    }

    /**
     * No null check here, unlike the other two setters; the report makers in this package pass in
     * results.getResultsID() of the input they read.
     */
    public void setDescribedResultsID( String resultsID )
    {
        this.describedResultsID = resultsID;
    }

    public void setReportDirectory( File dir )
    {
        if ( dir == null )
        {
            throw new NullPointerException( "dir cannot be null" );
        }

        this.reportDir = dir;
    }

    public void setReportType( String type )
    {
        if ( type == null )
        {
            throw new NullPointerException( "type cannot be null" );
        }

        this.reportType = type;
    }

    public String toString()
    {
        return( "[ReportMakerResultsImpl: dir="+ getReportDirectory() +
                "; reportType="+ getReportType() +"]" );
    }
}
