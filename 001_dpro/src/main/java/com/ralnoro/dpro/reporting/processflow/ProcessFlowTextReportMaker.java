package com.ralnoro.dpro.reporting.processflow;

import com.ralnoro.dpro.reporting.ReportMakerResults;
import com.ralnoro.dpro.reporting.ReportMakerResultsImpl;
import com.ralnoro.dpro.results.FormattedResults;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;

/**
 * Turns a Formatted.PROCESSFLOW results file into a text version of the report.
 * The report currently consists of index.txt in the directory specified by the
 * reportDirectory parameter, holding a placeholder line and the path of the
 * results file.
 *
 */
public class ProcessFlowTextReportMaker extends AbstractProcessFlowReportMaker
{
    public ProcessFlowTextReportMaker()
    {
    }

    public ReportMakerResults createReport( FormattedResults    results,
                                            File                reportDir,
                                            Charset             cs )
        throws IOException
    {
        debugPrint( "ProcessFlowTextReportMaker.createReport(): Entering" );

        // A null charset becomes UTF-8 before the metadata is written, so ReportFileEncoding in
        // .dproReport names the same charset index.txt is written in.
        cs = ensureValidCharset ( cs );
        debugPrint( "... Report encoding: "+ cs.displayName() );

        //
        // First create the metadata file
        //
        debugPrint( "... Creating metadata file" );
        // The metadata is written first; if it fails, no index.txt is created.
        createReportMetadataFile( reportDir, results, cs );

        File resultsFile = results.getFile();

        // Create the index.txt file
        debugPrint( "... Creating main report file, index.txt" );
        File file = new File( reportDir, "index.txt" );
        // PrintWriter does not throw on write errors, so only opening the file can raise
        // IOException here.
        PrintWriter w = new PrintWriter( new BufferedWriter( new OutputStreamWriter( new FileOutputStream( file ), cs ) ) );

        try
        {
            w.println( "Process Flow report placeholder" );
            w.println( "Results file: "+ resultsFile.getAbsolutePath() );
        }
        finally
        {
            w.close();
        }

        debugPrint( "ProcessFlowTextReportMaker.createReport(): Exiting" );

        ReportMakerResultsImpl res = new ReportMakerResultsImpl( reportDir, getReportType() );
        res.setDescribedResultsID( results.getResultsID() );

        return res;
    }

    public String getReportType()
    {
        // This is the key the factory registers this maker under within the "processFlow" map.
        return "_text";
    }

}
