package com.ralnoro.dpro.reporting;

import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.results.FormattedResults;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Convenience superclass for ReportMakers.
 *
 */
public abstract class AbstractReportMaker implements ReportMaker
{
    /**
     * Utility method to create a .dproReport metadata file in the provided reportDirectory
     * directory. 
     */
    protected void createReportMetadataFile( File   reportDir,
                                             FormattedResults results,
                                             Charset cs )
        throws IOException
    {
        File f = new File( reportDir, ".dproReport" );

        Properties props = new Properties();

        props.setProperty( "FileVersion",           "1" );
        props.setProperty( "DateCreated",           new SimpleDateFormat().format( new Date() ) );
        props.setProperty( "ReportType",            getReportType() );

        props.setProperty( "DProServer",            ProviderFactory.getLocalProviderName() );
        props.setProperty( "DProVersion",           DProUtil.getLocalDPROVersion() );

        props.setProperty( "ReportFileEncoding",    cs.name() );

        props.setProperty( "ResultsFile",           results.getFile().getAbsolutePath() );

        String comments = "Metadata information about this DPRO report.  Do not edit.";

        BufferedOutputStream out = new BufferedOutputStream( new FileOutputStream( f ) );
        try
        {
            props.store( out, comments );
        }
        finally
        {
            out.close();
        }
    }

    protected void debugPrint( String text )
    {
        if ( Boolean.getBoolean( "com.ralnoro.dpro.reporting.ReportMaker.debug" ) )
        {
            text = "[DEBUG ReportMaker]: "+ text;
            System.err.println( text );
        }
    }

    /**
     * Make sure the provided Charset is non-null; if it is null then return a
     * valid, non-null Charset.
     */
    protected Charset ensureValidCharset( Charset cs )
    {
        if (cs == null)
        {
            cs = Charset.forName( "UTF-8" );
        }

        return cs;
    }

    /**
     * Converts the specified number of milliseconds (up to and including
     * Long.MAX_VALUE milliseconds) into number of seconds.  If the number of
     * milliseconds specified is less than 0, then the return value is 0.0.
     * This is essentially a helper method to be used by TestingReportMakers.
     */
    public float millisToSeconds ( long ms )
    {
        return Math.max ( ms/ ( float ) 1000, 0.0f );
    }

}
