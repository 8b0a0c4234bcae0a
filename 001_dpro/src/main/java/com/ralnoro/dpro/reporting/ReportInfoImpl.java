package com.ralnoro.dpro.reporting;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Properties;

/**
 * Default implementation of the ReportInfo interface.  Intended to be thread-safe
 * after construction, though not thread-safe during construction.
 *
 */
public class ReportInfoImpl implements ReportInfo
{
    // Attributes that may be set on this object; see the corresponding getter
    // for javadocs
    private String      reportID;
    private String      reportType;
    private Charset     reportFileEncoding;
    private File        dir;

    public ReportInfoImpl( String reportID, File dir )
    {
        setReportID( reportID );
        setDirectory( dir );
    }

    public File getDirectory()
    {
        return dir;
    }

    public Charset getReportFileEncoding()
    {
        return reportFileEncoding;
    }

    public String getReportID()
    {
        return reportID;
    }

    public String getReportType()
    {
        return reportType;
    }

    /**
     * Loads the report info "metadata" previously saved in the specified
     * directory.  The reportID is specified explicitly as a parameter, because
     * the report ID is that "thing" that was used to lookup the report directory
     * in the first place.
     */
    public static ReportInfoImpl load( String reportID,
                                       File   dir )
        throws IOException
    {
        Properties props = null;
        File f = new File( dir, ".dproReport" );

        // The stream is opened before the try, so a missing .dproReport file surfaces as an
        // IOException from the open itself, with nothing to close.
        BufferedInputStream in = new BufferedInputStream( new FileInputStream( f ) );

        try
        {
            props = new Properties();

            props.load( in );
        }
        finally
        {
            in.close();
        }

        //
        // Parse known report meta-data to assist in loading the report...
        //
        String reportType   = props.getProperty( "ReportType" );
        // Either key may be absent; a missing ReportType stays null, and a missing
        // ReportFileEncoding leaves the encoding null rather than failing the load.
        String encStr       = props.getProperty( "ReportFileEncoding" );
        Charset cs = null;

        try
        {
            // An unknown or malformed charset name is rethrown as IOException, so callers of load
            // only have to handle one exception type.
            cs = ( encStr == null ? null : Charset.forName( encStr ) );
        }
        catch (Exception e)
        {
            throw new IOException( e.getMessage() );
        }

        // The constructor's setters reject a null reportID or dir with NullPointerException.
        ReportInfoImpl ri = new ReportInfoImpl( reportID, dir );
        ri.setReportFileEncoding( cs );
        ri.setReportType( reportType );

        return ri;
    }

    public void setDirectory( File dir )
    {
        if ( dir == null )
        {
            throw new NullPointerException( "dir cannot be null" );
        }
        this.dir = dir;
    }

    public void setReportFileEncoding( Charset encoding )
    {
        this.reportFileEncoding = encoding;
    }

    public void setReportID( String reportID )
    {
        if ( reportID == null )
        {
            throw new NullPointerException( "reportID cannot be null" );
        }
        this.reportID = reportID;
    }

    public void setReportType( String type )
    {
        this.reportType = type;
    }

    public String toString()
    {
        // A null encoding prints as "default" rather than failing.
        String enc = (reportFileEncoding == null ? "default" : reportFileEncoding.name() );

        return( "[ReportInfoImpl: reportID="+ getReportID() +
                "; fileEncoding="+ enc +
                "; reportType="+ getReportType() +
                "; dir="+ getDirectory() +"]"  );
    }
}
