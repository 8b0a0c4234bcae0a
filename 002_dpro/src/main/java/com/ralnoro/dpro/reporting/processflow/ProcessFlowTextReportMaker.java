/*
 * Writes a placeholder text report for Process Flow results. It first obtains a usable charset
 * from the inherited ensureValidCharset and writes the report metadata file. It then writes
 * index.txt into the report directory, holding a fixed line and the absolute path of the results
 * file. Finally it returns a ReportMakerResultsImpl that ties the report directory and the "_text"
 * type to the ID of the described results.
 */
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
 * The Text Report Maker implementation for the Process Flow results.
 *
 */
public class ProcessFlowTextReportMaker extends AbstractProcessFlowReportMaker {

    public ProcessFlowTextReportMaker() {
    }

    /**
     * {@inheritDoc}
     * @return "_text"
     * @see com.ralnoro.dpro.reporting.ReportMaker#getReportType()
     */
    @Override
    public String getReportType() {
        return "_text";
    }

    /**
     * {@inheritDoc}
     *
     * @throws IOException
     *
     * @see com.ralnoro.dpro.reporting.ReportMaker#createReport(com.ralnoro.dpro.results.FormattedResults, java.io.File, java.nio.charset.Charset)
     */
    @Override
    public ReportMakerResults createReport(FormattedResults results, File reportDir, Charset cs) throws IOException {
        debugPrint("ProcessFlowTextReportMaker.createReport(): Entering");
        // The parameter is reassigned so that the metadata file and index.txt are both encoded
        // with the charset returned here, not the one passed in.
        cs = ensureValidCharset(cs);
        debugPrint("... Report encoding: " + cs.displayName());
        debugPrint("... Creating metadata file");
        createReportMetadataFile(reportDir, results, cs);

        File resultsFile = results.getFile();

        debugPrint("... Creating main report file, index.txt");
        File file = new File(reportDir, "index.txt");
        // FileOutputStream replaces any existing index.txt, and it throws if the report directory
        // cannot hold the file.
        PrintWriter w = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), cs)));
        try {
            w.println("Process Flow report placeholder");
            w.println("Results file: " + resultsFile.getAbsolutePath());
        } finally {
            // Closing in finally flushes the buffered text and releases the file even if a println
            // throws.
            w.close();
        }

        debugPrint("ProcessFlowTextReportMaker.createReport(): Exiting");
        ReportMakerResultsImpl res = new ReportMakerResultsImpl(reportDir, getReportType());
        // The described results ID links this report back to the results it was built from.
        res.setDescribedResultsID(results.getResultsID());
        return res;
    }

}
