package com.ralnoro.dpro.reporting;

import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.results.FormattedResults;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * This class is a ReportMaker implementation for use with
 * a Groovy script.
 */
public class GroovyScriptReportAdapter extends AbstractReportMaker 
{
	private String reportType;
	private File groovyScript;
	private Charset groovyScriptCS;
	
	/**
	 * Constructs a new GroovyScriptReportAdapter for running the specified Groovy script.
	 * The Groovy script can assume that the following variables are defined in its binding:
	 *  - results:  a FormattedResults instance
	 *  - reportDir:  a File instance for the report output directory (as specified in createReport())
	 *  - cs:  a Charset instance specifying the proper encoding to use when creating the report (as much as possible)
	 * @param reportType The type of report that corresponds to the script.  This is the value that 
	 * 					 {@link #getReportType()} will return.
	 * @param groovyScript A file that points to a groovy script.
	 * @param groovyScriptCS The encoding of the groovy script.
	 */
	public GroovyScriptReportAdapter(String reportType, File groovyScript, Charset groovyScriptCS)
	{
		this.reportType = reportType;
		this.groovyScript = groovyScript;
		this.groovyScriptCS = groovyScriptCS;
	}
	
	// See ReportMaker:
	public ReportMakerResults createReport(FormattedResults results, File reportDir, Charset cs)
			throws IOException
	{
		debugPrint("GroovyScriptReportAdapter.createReport(): Entering");
		
		debugPrint("... Original report encoding: " + (cs == null ? "null" : cs.displayName()));
		// Ensure a valid encoding is constructed in the event
		// that cs is null:
		cs = ensureValidCharset(cs);
		debugPrint("... Report encoding: " + cs.displayName());
		
		// Create a metadata file in the report directory before running the Groovy script.
		// If the script calls createReportMetadataFile() itself, the file is simply overwritten.
		debugPrint("... Creating metadata file");
		// cs must be non-null by this point, because createReportMetadataFile() calls
		// encoding.name() on it.
		createReportMetadataFile(reportDir, results, cs);
		
		// Setup the bindings that will be used by the GroovyShell:
		debugPrint("... Setting up GroovyShell");
		Binding binding = new Binding();
		binding.setVariable("results", results);
		binding.setVariable("reportDir", reportDir);
		// The script always receives the resolved charset, never null.
		binding.setVariable("cs", cs);
		// A new shell is built on every call, so variables a script defines do not carry over into
		// the next report.
		GroovyShell shell = new GroovyShell(binding);
		
		// Create the raw ReportFiles:
		Object output = null;
		debugPrint("... Running Groovy report maker: " + groovyScript.getAbsolutePath());
		// The script file is read again on every call, so edits to it take effect on the next
		// report.
		String groovyScriptText = DProUtil.getLocalFileContents(groovyScript, groovyScriptCS);
		// The file name becomes the script name in Groovy error traces. Exceptions thrown by the
		// script propagate from here, leaving the metadata file already written.
		output = shell.evaluate(groovyScriptText, groovyScript.getName());
		debugPrint("GroovyScriptReportAdapter.createReport(): Exiting");
		
		// Allow the Groovy script to return a ReportMakerResults object if it
		// in particular wants to do that.
		// Otherwise, create a ReportMakerResults object here for the Groovy script.
		ReportMakerResults rmr = null;
		// A script that returns nothing yields null, which fails this test and falls through to
		// the default result.
		if (output instanceof ReportMakerResults)
		{
			rmr = (ReportMakerResults)output;
		}
		else
		{
			// The default result takes the adapter's report type, not any type the script may have
			// used.
			ReportMakerResultsImpl res = new ReportMakerResultsImpl(reportDir, getReportType());
			res.setDescribedResultsID(results.getResultsID());
			rmr = res;
		}
		
		return rmr;
	}
	
	// See ReportMaker:
	public String getReportType()
	{
		return reportType;
	}
}
