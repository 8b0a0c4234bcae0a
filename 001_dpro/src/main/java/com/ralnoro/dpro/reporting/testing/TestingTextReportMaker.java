/*
 * Produces a plain-text test report from formatted test results. It first settles the charset and
 * writes the .dproReport metadata file. It then parses the results XML into a TestSuiteResult and
 * writes index.txt: a summary header, then a table whose optional columns are switched on by
 * TestResultsReportInfo flags, then a generated-on line. All labels come through getString, which
 * prints a marker string instead of failing when a key is absent. The returned
 * ReportMakerResultsImpl ties the report directory to the ID of the input results.
 */
package com.ralnoro.dpro.reporting.testing;

import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.reporting.ReportMakerResults;
import com.ralnoro.dpro.reporting.ReportMakerResultsImpl;
import com.ralnoro.dpro.results.FormattedResults;
import com.ralnoro.dpro.results.testing.TestResult;
import com.ralnoro.dpro.results.testing.TestResultsReportInfo;
import com.ralnoro.dpro.results.testing.TestSuiteResult;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Generates a localized text version of the test report.  Localized text is
 * pulled from the AbstractTestingReportMaker resource bundle.
 *
 */
public class TestingTextReportMaker extends AbstractTestingReportMaker
{
    /**
     * The metadata file is written before the XML is parsed, so it already exists in reportDir if
     * parsing or writing index.txt throws.
     */
    public ReportMakerResults createReport( FormattedResults    results,
                                            File                reportDir,
                                            Charset             cs)
        throws IOException
    {
        debugPrint( "TestingTextReportMaker.createReport(): Entering" );

        // A null charset becomes UTF-8. The same charset is recorded in the metadata file and used
        // for index.txt, so ReportInfoImpl.load reports the encoding the text was really written
        // in.
        cs = ensureValidCharset ( cs );
        debugPrint( "... Report encoding: "+ cs.displayName() );

        //
        // First create the metadata file
        //
        debugPrint( "... Creating metadata file" );
        createReportMetadataFile( reportDir, results, cs );

        //
        // Next parse the input TestSuiteResult from the results file
        //
        debugPrint( "... Parsing TestSuiteResult from XML" );
        Document doc = DProUtil.getDocumentFromResults( results );
        Element root = doc.getDocumentElement();
        TestSuiteResult tsr = new TestSuiteResult( );
        tsr.read( doc, root );

        // Create the index.txt file
        debugPrint( "... Creating main report file, index.txt" );
        File file = new File( reportDir, "index.txt" );
        PrintWriter w = new PrintWriter( new BufferedWriter( new OutputStreamWriter( new FileOutputStream( file ), cs ) ) );

        try
        {
            //
            // First look for report info in the TestSuiteResult object.  If
            // there is no report info, create some.
            //
            TestResultsReportInfo info = tsr.getReportInfo();
            // Results without embedded report info fall back to a freshly built
            // TestResultsReportInfo, whose default flags then decide which optional lines and
            // columns appear.
            if ( info == null )
            {
                info = new TestResultsReportInfo();
            }
            // getRunTime prefers the suite's nanosecond time. If that is -1, it uses end minus
            // start in milliseconds. For example, start 1000 and end 3500 give 2500 ms, printed as
            // "2.5". Otherwise it prints the localized Unknown text.
            String runTime = getRunTime( tsr );

            w.println( getString( "TestSuiteResult.TitleColon.txt" ) );
            w.println();
            w.print( getString( "TestSuite.Header.TestSuite.txt" ) );
            w.println( "\t"+ tsr.getName() );
            w.print( getString( "TestSuite.Header.Description.txt" ) );
            w.println( "\t"+ tsr.getDescription() );
            w.print( getString( "TestSuite.Header.Server.txt" ) );
            w.println( "\t\t"+ tsr.getProvider() );
            if ( info.getShowTestSuiteTimeOnMainPage() )
            {
                w.print( getString( "TestSuite.Header.RunTime.txt" ) );
                w.println( "\t"+ runTime );
            }
            w.print( getString( "TestSuite.Header.TestRunCount.txt" ) );
            w.println( "\t"+ tsr.getTestResultCount() );
            w.print( getString( "TestSuite.Header.TestPassCount.txt" ) );
            w.println( "\t\t"+ tsr.getPassCount() );
            w.print( getString( "TestSuite.Header.TestFailCount.txt" ) );
            w.println( "\t"+ tsr.getFailureCount() );
            w.print( getString( "TestSuite.Header.TestErrorCount.txt" ) );
            w.println( "\t\t"+ tsr.getErrorCount() );
            w.print( getString( "TestSuite.Header.TestTimeoutCount.txt" ) );
            w.println( "\t"+ tsr.getTimeoutCount() );
            w.println();

            w.print( getString( "TestSuite.Table.TestName.txt" ) );
            w.print( "\t" );
            w.print( getString( "TestSuite.Table.Passed.txt" ) );
            // The optional header columns are checked in the same order and with the same flags as
            // the per-row values below. Changing one without the other misaligns the table.
            if ( info.getShowTestTimesOnMainPage() )
            {
                w.print( "\t" );
                w.print( getString( "TestSuite.Table.Time.txt" ) );
            }
            if ( info.getShowTestRCsOnMainPage () )
            {
                w.print( "\t" );
                w.print( getString( "TestSuite.Table.ReturnCode.txt" ) );
                w.print( "\t" );
                w.print( getString( "TestSuite.Table.ExpectedRC.txt" ) );
            }
            if ( info.getShowTestAssociatedFilesOnMainPage() )
            {
                w.print( "\t" );
                w.print( getString( "TestSuite.Table.Files.txt" ) );
            }
            w.println();

            int count = tsr.getTestResultCount( );
            for ( int i = 0; i < count ; i++ )
            {
                TestResult tr = tsr.getTestResult( i );

                String testName = tr.getName( );
                int status = tr.getResult( );
                // Only status 0 prints Yes; any other result code prints No.
                boolean passed = ( status == 0 );      // 0 is the passing status

                // Row cells are separated by six spaces, while the header cells above use tabs.
                w.print( testName +"      " );

                final String passStr = getString( passed ? "Yes.txt" : "No.txt" );
                w.print( passStr +"      " );

                if ( info.getShowTestTimesOnMainPage() )
                {
                    // Per-test times are in nanoseconds and pass through the same conversion as
                    // the suite time.
                    w.print( DProUtil.nanosToSeconds(tr.getTime()) +"      " );
                }
                if ( info.getShowTestRCsOnMainPage () )
                {
                    w.print( tr.getRC() +"      " );

                    String temp = tr.getExpectedRC();
                    if ( temp == null )
                    {
                        // A test with no expected return code shows "-" in that column.
                        temp = "-";         // represents N/A
                    }
                    w.print( temp +"      " );
                }
                if ( info.getShowTestAssociatedFilesOnMainPage() )
                {
                    //
                    // Write each associated file out; just the file name...
                    //
                    int fileCount = tr.getAssociatedFileCount();
                    for ( int j = 0; j < fileCount; j++ )
                    {
                        TestResult.AssociatedFile assocFile = tr.getAssociatedFile(j);
                        // Each file name ends its own line, so a test with associated files spans
                        // several lines before the println below ends the row.
                        w.println( assocFile.getName() +"      " );
                    }
                }
                w.println();
            }

            //
            // Add the "file generated on {date}" message
            //
            w.println( );
            // The date uses the default-locale SimpleDateFormat pattern, and MessageFormat puts it
            // into the {0} slot of the localized format string.
            String dateString = new SimpleDateFormat().format( new Date() );
            String temp = getString( "TestSuite.GeneratedDate.fmt.txt" );
            temp = MessageFormat.format( temp, dateString );
            w.println( temp );
        }
        finally
        {
            // Closing in finally releases index.txt even if a getter or resource lookup inside the
            // try throws.
            w.flush();
            w.close();
        }

        debugPrint( "TestingTextReportMaker.createReport(): Exiting" );

        ReportMakerResultsImpl res = new ReportMakerResultsImpl( reportDir, getReportType() );
        res.setDescribedResultsID( results.getResultsID() );

        return res;
    }

    /**
     * ProcessFlowTextReportMaker returns the same "_text" key. ReportMakerFactory keeps the two
     * apart because each is stored under a different results-type map.
     */
    public String getReportType()
    {
        return "_text";
    }

    public String toString()
    {
        return ( "[TestingTextReportMaker: "+
                 "reportType="+ getReportType() +"]" );
    }
}
