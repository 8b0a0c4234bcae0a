/*
 * Builds a plain-text report of a test suite run. The formatted results are parsed into a DOM
 * through DProUtil and read into a TestSuiteResult, which supplies every value written to
 * index.txt. The report has a header block of suite name, description, provider, optional run time
 * and result counts, then a table header and one row per test, then the generation date. The
 * TestResultsReportInfo flags decide which optional columns appear. All labels come from the
 * inherited getString, which yields "!key!" when a key is missing.
 */
package com.ralnoro.dpro.reporting.testing;

import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.reporting.ReportMakerResults;
import com.ralnoro.dpro.reporting.ReportMakerResultsImpl;
import com.ralnoro.dpro.results.FormattedResults;
import com.ralnoro.dpro.results.testing.AssociatedFile;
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
 * The Text Report Maker implementation for the testing / Test Coordinator results.
 *
 */
public class TestingTextReportMaker extends AbstractTestingReportMaker {

	public TestingTextReportMaker() {		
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
		debugPrint("TestingTextReportMaker.createReport(): Entering");
		// Every file this method writes uses the charset returned here.
		cs = ensureValidCharset(cs);
		debugPrint("... Report encoding: " + cs.displayName());
		debugPrint("... Creating metadata file");
		createReportMetadataFile(reportDir, results, cs);
		
		debugPrint("... Parsing TestSuiteResult from XML");
		Document doc = DProUtil.getDocumentFromResults(results);
		Element root = doc.getDocumentElement();
		TestSuiteResult tsr = new TestSuiteResult();
		// The suite must be read from the root element before any getter below is used, since all
		// counts, names and test results come from this call.
		tsr.read(doc, root);

		debugPrint("... Creating main report file, index.txt");
		File file = new File(reportDir, "index.txt");
		PrintWriter w = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), cs)));
		try {
			TestResultsReportInfo info = tsr.getReportInfo();
			// Results without report info fall back to a default instance, so the flag checks
			// below never dereference null.
			if (info == null) {
				info = new TestResultsReportInfo();
			}
			
			// Computed before any output and only printed when the flag allows. An elapsed time in
			// nanoseconds is divided by 1,000,000 to give milliseconds, or the start/end
			// difference is used, and either is raised to at least 1000 ms. For example,
			// 250,000,000 ns gives 250 ms, which is formatted as 1000 ms.
			String runTime = getRunTime(tsr);

			w.println(getString("TestSuiteResult.TitleColon.txt"));
			w.println();

			w.print(getString("TestSuite.Header.TestSuite.txt"));
			w.println("\t" + tsr.getName());

			w.print(getString("TestSuite.Header.Description.txt"));
			w.println("\t" + tsr.getDescription());
			
			w.print(getString("TestSuite.Header.Server.txt"));
			w.println("\t\t" + tsr.getProvider());

			if (info.getShowTestSuiteTimeOnMainPage()) {
				w.print(getString("TestSuite.Header.RunTime.txt"));
				w.println("\t" + runTime);
			}

			w.print(getString("TestSuite.Header.TestRunCount.txt"));
			w.println("\t" + tsr.getTestResultCount());

			w.print(getString("TestSuite.Header.TestPassCount.txt"));
			w.println("\t\t" + tsr.getPassCount());
			
			w.print(getString("TestSuite.Header.TestFailCount.txt"));
			w.println("\t" + tsr.getFailureCount());
			
			w.print(getString("TestSuite.Header.TestErrorCount.txt"));
			w.println("\t\t" + tsr.getErrorCount());

			w.print(getString("TestSuite.Header.TestTimeoutCount.txt"));
			w.println("\t" + tsr.getTimeoutCount());			

			w.println();

			w.print(getString("TestSuite.Table.TestName.txt"));
			w.print("\t");
			w.print(getString("TestSuite.Table.Passed.txt"));

			// The header columns are gated by the same flags as the row cells below, so each
			// optional column appears in both or in neither.
			if (info.getShowTestTimesOnMainPage()) {
				w.print("\t");
				w.print(getString("TestSuite.Table.Time.txt"));
			}

			if (info.getShowTestRCsOnMainPage()) {
				w.print("\t");
				w.print(getString("TestSuite.Table.ReturnCode.txt"));
				w.print("\t");
				w.print(getString("TestSuite.Table.ExpectedRC.txt"));
			}

			if (info.getShowTestAssociatedFilesOnMainPage()) {
				w.print("\t");
				w.print(getString("TestSuite.Table.Files.txt"));
			}
			w.println();

			int count = tsr.getTestResultCount();
			for (int i = 0; i < count; i++) {
				TestResult tr = tsr.getTestResult(i);
				String testName = tr.getName();
				int status = tr.getResult();
				// A result of 0 means the test passed
				boolean passed = status == 0;

				w.print(testName + "      ");

				String passStr = getString(passed ? "Yes.txt" : "No.txt");
				
				w.print(passStr + "      ");

				if (info.getShowTestTimesOnMainPage()) {
					// Test times are held in nanoseconds, as in getRunTime, and are printed here
					// in seconds.
					w.print(DProUtil.nanosToSeconds(tr.getTime()) + "      ");
				}

				if (info.getShowTestRCsOnMainPage()) {
					w.print(tr.getRC() + "      ");

					String temp = tr.getExpectedRCs();
					// A test with no expected return codes shows "-" so that the column is never
					// empty.
					if (temp == null) {
						temp = "-";
					}
					w.print(temp + "      ");
				}

				if (info.getShowTestAssociatedFilesOnMainPage()) {
					int fileCount = tr.getAssociatedFileCount();
					for (int j = 0; j < fileCount; j++) {
						AssociatedFile assocFile = tr.getAssociatedFile(j);
						// Each associated file name ends its own line, so a test with files spans
						// several lines before the row's closing println.
						w.println(assocFile.getName() + "      ");
					}
				}

				w.println();
			}

			w.println();

			// The current time is formatted with the default SimpleDateFormat pattern and locale,
			// then inserted into the localized message through MessageFormat.
			String dateString = new SimpleDateFormat().format(new Date());
			String temp = getString("TestSuite.GeneratedDate.fmt.txt");
			temp = MessageFormat.format(temp, dateString);
			w.println(temp);

		} finally {
			// Running in finally releases the file even when writing a row throws.
			w.flush();
			w.close();
		}

		debugPrint("TestingTextReportMaker.createReport(): Exiting");
		ReportMakerResultsImpl res = new ReportMakerResultsImpl(reportDir, getReportType());
		// Links the report to the results it describes by their ID.
		res.setDescribedResultsID(results.getResultsID());
		return res;
	}

	@Override
	public String toString() {
		// Only the report type is shown, because this maker keeps no other state.
		StringBuffer b = new StringBuffer();
		
		b.append("[TestingTextReportMaker: ");
		b.append("reportType=");
		b.append(this.getReportType());
		b.append("]");
		
		return b.toString();
	}

}
