package com.ralnoro.dpro.reporting.testing;

import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.reporting.ReportMakerResults;
import com.ralnoro.dpro.reporting.ReportMakerResultsImpl;
import com.ralnoro.dpro.results.CommandResults;
import com.ralnoro.dpro.results.FormattedResults;
import com.ralnoro.dpro.results.testing.TestResult;
import com.ralnoro.dpro.results.testing.TestResultsReportInfo;
import com.ralnoro.dpro.results.testing.TestSuiteResult;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates an HTML-formatted report on the details and results of a set of unit
 * tests (i.e. a test suite).
 * <p>
 * 
 * This report maker generates an HTML page for the test suite itself, as well
 * as one for every test.
 * <p>
 * 
 * The tests on the report may be linked to HTML to provide more in-depth info
 * on the test and its result. The <code>TestResultsReportInfo</code> object
 * allows you to configure what is on the report page for each test as well as
 * which tests get their own dedicated HTML page.
 * 
 * @see TestResultsReportInfo
 */
public class TestingHtmlReportMaker extends AbstractTestingReportMaker {

	/** The name of the "test passed" GIF. */
	private static final String PASS_GIF = "passed.gif";

	/** The name of the "test failed" GIF. */
	private static final String FAIL_GIF = "failed.gif";

	/** The name of the "test errored" GIF. */
	private static final String ERROR_GIF = "error.gif";

	/** The name of the "test timed out" GIF. */
	private static final String TIMEOUT_GIF = "timeout.gif";

	/** The name of the "test suite result" GIF. */
	private static final String SUITERES_GIF = "suiteres.gif";

	/** The name of the "test result" GIF. */
	private static final String TESTRES_GIF = "testres.gif";

	/** The empty string. Same as <code>""</code> */
	private static final String EMPTY_STR = "";

	/**
	 * Adds a single row to a report's summary table.
	 * 
	 * @param w
	 *            The stream to write to.
	 * @param key
	 *            The resource bundle key for the text to be displayed in the
	 *            row's first element.
	 * @param value
	 *            The row's second element, e.g. the value that goes with the
	 *            label from <code>key</code>. This can be HTML and it is not
	 *            escaped.
	 */
	private void addRow(PrintWriter w, String key, String value) {
		w.println("   <tr>"); //$NON-NLS-1$
		// The label is looked up in the resource bundle and written as is. The value is written
		// unescaped too, so callers pass it through htmlText when it is plain text.
		w.println("      <td class=\"left\" valign=\"top\">" + getString(key) + "</td>");
		w.println("      <td>" + value + "</td>"); //$NON-NLS-1$
		w.println("   </tr>"); //$NON-NLS-1$
	}

	/**
	 * Adds a single row to a report's summary table.
	 * 
	 * @param sb
	 *            used to construct the table
	 * @param key
	 *            The resource bundle key for the text to be displayed in the
	 *            row's first element.
	 * @param value
	 *            The row's second element, e.g. the value that goes with the
	 *            label from <code>key</code>. This can be HTML and it is not
	 *            escaped.
	 */
	private void addRow(StringBuilder sb, String key, String value) {
		// Same row as the PrintWriter version, with explicit newlines because StringBuilder has no
		// println.
		sb.append("   <tr>\n"); //$NON-NLS-1$
		sb.append("      <td class=\"left\" valign=\"top\">").append(getString(key)).append("</td>\n");
		sb.append("      <td>").append(value).append("</td>\n"); //$NON-NLS-1$
		sb.append("   </tr>\n"); //$NON-NLS-1$
	}

	/**
	 * Adds a single row to a report's summary table, for a count of tests.
	 * 
	 * @param w
	 *            The stream to print to.
	 * @param key
	 *            The row's first element label.
	 * @param count
	 *            The count label for the row's second element, e.g. the value
	 *            that goes with the label from <code>key</code>.
	 */
	private void addTestCountRow(PrintWriter w, String key, int count) {
		// The key is built from the count name, e.g. "Pass" gives
		// "TestSuite.Header.TestPassCount.txt".
		addRow(w, "TestSuite.Header.Test" + key + "Count.txt", Integer.toString(count)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Returns the given text with its HTML special characters encoded, or
	 * <code>null</code> if the text is <code>null</code>.
	 * 
	 * @param text
	 *            The plain text to encode.
	 * @return The text as it is to be written into an HTML page.
	 */
	private String htmlText(String text) {
		// A null stays null, so the caller decides what to show in its place.
		return text == null ? null : DProUtil.getHTMLSafeVersion(text, false);
	}

	/**
	 * Unused variant kept for the count rows.
	 */
	private void addTestCountRowUnused(PrintWriter w, String key, int count) {
		key = "TestSuite.Header.Test" + key + "Count.txt"; //$NON-NLS-1$ //$NON-NLS-2$
		addRow(w, key, Integer.toString(count));
	}

	/**
	 * Adds a single element to the table header that describes each test.
	 * 
	 * @param w
	 *            The stream to print to.
	 * @param key
	 *            The row's first element label.
	 */
	private void addTestSuiteTableHeaderElement(PrintWriter w, String key) {

		// The key is wrapped the same way, e.g. "TestName" gives "TestSuite.Table.TestName.txt".
		w.println("      <th>" + getString("TestSuite.Table." + key + ".txt")
				+ "</th>");

	}

	/**
	 * Copies an image to the local disk.
	 * 
	 * @param resource
	 *            The resource to copy.
	 * @param dest
	 *            The destination to copy the image to.
	 * @param cl
	 *            The classloader to load the image with.
	 * @throws IOException
	 *             If an IO error occurs.
	 */
	private void copyImageToDisk(String resource, File dest, ClassLoader cl)
			throws IOException {

		InputStream in = cl.getResourceAsStream(resource);
		debugPrint("... ... ... copyImageToDisk: in!=null ? " + //$NON-NLS-1$
				(in != null));
		// A resource missing from the class path stops the whole report with an IOException naming
		// the resource.
		if (in == null) {
			String desc = getString("Error.LoadingImage.fmt.txt"); //$NON-NLS-1$
			desc = MessageFormat.format(desc, new Object[] { resource });
			throw new IOException(desc);
		}
		// The nested try blocks close the output file first and the resource stream last. The
		// stream is closed even if the file cannot be opened.
		try {
			FileOutputStream imgOut = new FileOutputStream(dest);
			try {
				int count = 0;
				byte[] buffer = new byte[2048];
				// read() returns -1 only at end of stream; a read of 0 bytes writes nothing and
				// the loop goes on.
				while ((count = in.read(buffer)) > -1) {
					imgOut.write(buffer, 0, count);
				}
			} finally {
				imgOut.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Copies the images to show test results to the local disk.
	 * 
	 * @param res
	 *            The test suite results.
	 * @param reportDir
	 *            The directory for the report.
	 * @throws IOException
	 *             If an error occurs.
	 */
	private void copyReportImagesToDisk(TestSuiteResult res, File reportDir)
			throws IOException {

		debugPrint("... copyReportImagesToDisk: Entering"); //$NON-NLS-1$
		debugPrint("... ... reportDir: " + reportDir.getAbsolutePath()); //$NON-NLS-1$

		ClassLoader cl = getClass().getClassLoader();
		String imgRoot = "com/ralnoro/dpro/reporting/testing/images/"; //$NON-NLS-1$

		// Copy images for the pages
		String img = imgRoot + "TestSuiteResults.gif"; //$NON-NLS-1$
		debugPrint("... ... Copying image: " + img); //$NON-NLS-1$
		// TESTRES_GIF is the name the heading of every page points to, on the main page and on
		// each test page.
		copyImageToDisk(img, new File(reportDir, TESTRES_GIF), cl);

		img = imgRoot + "TestResults.gif"; //$NON-NLS-1$
		debugPrint("... ... Copying image: " + img); //$NON-NLS-1$
		copyImageToDisk(img, new File(reportDir, SUITERES_GIF), cl);

		// Copy images for test passed/failed/error/timeout, only if there is
		// something of that type.
		int passCount = res.getPassCount();
		// An image is copied only when at least one test has that status. The image file name is
		// fixed, because the pages refer to it by that name.
		if (passCount > 0) {
			img = imgRoot + "TestPassed.gif"; //$NON-NLS-1$
			debugPrint("... ... Copying image: " + img); //$NON-NLS-1$
			copyImageToDisk(img, new File(reportDir, PASS_GIF), cl);
		} else {
			debugPrint("... ... Skipping \"test passed\" image; no tests passed"); //$NON-NLS-1$
		}

		int failCount = res.getFailureCount();
		if (failCount > 0) {
			img = imgRoot + "TestFailed.gif"; //$NON-NLS-1$
			debugPrint("... ... Copying image: " + img); //$NON-NLS-1$
			copyImageToDisk(img, new File(reportDir, FAIL_GIF), cl);
		} else {
			debugPrint("... ... Skipping \"test failed\" image; no tests failed"); //$NON-NLS-1$
		}

		int errorCount = res.getErrorCount();
		if (errorCount > 0) {
			img = imgRoot + "TestErrored.gif"; //$NON-NLS-1$
			debugPrint("... ... Copying image: " + img); //$NON-NLS-1$
			copyImageToDisk(img, new File(reportDir, ERROR_GIF), cl);
		} else {
			debugPrint("... ... Skipping \"test error\" image; no tests errored"); //$NON-NLS-1$
		}

		int timeoutCount = res.getTimeoutCount();
		if (timeoutCount > 0) {
			img = imgRoot + "TestFailed.gif"; //$NON-NLS-1$
			debugPrint("... ... Copying image: " + img); //$NON-NLS-1$
			copyImageToDisk(img, new File(reportDir, TIMEOUT_GIF), cl);
		} else {
			debugPrint("... ... Skipping \"test timed out\" image; no tests timed out"); //$NON-NLS-1$
		}

		debugPrint("... copyReportImagesToDisk: Exiting"); //$NON-NLS-1$

	}

	/**
	 * Overridden to create an HTML-formatted report on a set of unit tests (i.e.
	 * a test suite).
	 * 
	 * @param results
	 *            The set of test results to format.
	 * @param reportDir
	 *            The directory for the report.
	 * @param cs
	 *            The character set for the report.
	 * 
	 * @return The results describing the report written to
	 *         <code>reportDir</code>, whose main file is "index.html". The
	 *         other test results web pages are stored in that directory.
	 * @throws IOException
	 *             If an I/O error occurs.
	 */
	@Override
	public ReportMakerResults createReport(FormattedResults results, File reportDir, Charset cs)
			throws IOException {

		debugPrint("TestingHTMLReportMaker.createReport(): Entering"); //$NON-NLS-1$
		debugPrint("... Original report encoding: " + (cs == null ? "null" : cs.displayName())); //$NON-NLS-1$ //$NON-NLS-2$
		// Must run before any writer is opened. The same charset encodes every page and is
		// declared in each page's meta tag, so the bytes match the declared encoding.
		cs = ensureValidCharset(cs);
		debugPrint("... Report encoding: " + cs.displayName()); //$NON-NLS-1$

		// We create some auxiliary pages too -- a "More Info" page for each
		// test for the results file

		debugPrint("... Creating metadata file"); //$NON-NLS-1$
		createReportMetadataFile(reportDir, results, cs);

		debugPrint("... Parsing TestSuiteResult from XML"); //$NON-NLS-1$
		Document doc = DProUtil.getDocumentFromResults(results);
		Element root = doc.getDocumentElement();
		TestSuiteResult tsr = new TestSuiteResult();
		// Fills the suite result from the root element of the parsed results XML.
		tsr.read(doc, root);

		// The images are copied before index.html is opened. If a copy fails, the IOException
		// leaves without a main page.
		copyReportImagesToDisk(tsr, reportDir);

		TestResultsReportInfo info = tsr.getReportInfo();
		// Results without report info fall back to a default TestResultsReportInfo, so the info
		// flags below can always be read.
		if (info == null) {
			info = new TestResultsReportInfo();
		}

		debugPrint("... Creating main report file, index.html"); //$NON-NLS-1$
		File mainFile = new File(reportDir, "index.html"); //$NON-NLS-1$
		PrintWriter w = new PrintWriter(
				new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(mainFile), cs)));

		w.println("<html>"); //$NON-NLS-1$

		String title = getString("TestSuiteResult.Title.txt");

		// Write the <head> tag.
		printReportHeader(w, cs, results, title);
		w.println("<body>"); //$NON-NLS-1$
		w.print("<h1><img src=\""); //$NON-NLS-1$
		w.print(TESTRES_GIF);
		w.print("\">"); //$NON-NLS-1$
		w.println("&nbsp;" + title //$NON-NLS-1$
				+ "</h1>\n<hr>"); //$NON-NLS-1$

		// Store config info
		w.println("<table>"); //$NON-NLS-1$
		addRow(w, "TestSuite.Header.TestSuite.txt", htmlText(tsr.getName())); //$NON-NLS-1$
        String server = tsr.getProvider();
        // For local providers like "localhost:7550", drop the port
        if (ProviderFactory.isLocalProvider(server) && 
                  (server.indexOf(':') > -1)){
        	// Only the part before the first colon is kept, e.g. "localhost:7550" becomes
        	// "localhost". Non-local providers keep their port.
        	server = server.substring(0, server.indexOf(':'));
        }
		addRow(w, "TestSuite.Header.Server.txt", htmlText(server)); //$NON-NLS-1$
		if (info.getShowTestSuiteCommandOnMainPage()) {
			// The pretty command goes into the row unescaped, because addRow never escapes its
			// value.
			String command = getPrettyCommand(tsr.getCommand());
			addRow(w, "TestSuite.Header.Command.txt", command); //$NON-NLS-1$
		}

		if (info.getShowTestSuiteDescriptionOnMainPage()) {
			addRow(w, "TestSuite.Header.Description.txt", //$NON-NLS-1$
					htmlText(tsr.getDescription()));
		}

		if (info.getShowTestSuiteTimeOnMainPage()) {
			addRow(w, "TestSuite.Header.RunTime.txt", getRunTime(tsr)); //$NON-NLS-1$
		}

		// Each count goes through addTestCountRow, which turns "Run" into the key
		// "TestSuite.Header.TestRunCount.txt".
		addTestCountRow(w, "Run", tsr.getTestResultCount()); //$NON-NLS-1$
		addTestCountRow(w, "Pass", tsr.getPassCount()); //$NON-NLS-1$
		addTestCountRow(w, "Fail", tsr.getFailureCount()); //$NON-NLS-1$
		addTestCountRow(w, "Error", tsr.getErrorCount()); //$NON-NLS-1$
		addTestCountRow(w, "Timeout", tsr.getTimeoutCount()); //$NON-NLS-1$
		w.println("</table>\n<br>"); //$NON-NLS-1$

		w.println("<table class=\"sortable\" id=\"testResultTable\" border=\"0\">");

		w.println("   <tr>"); //$NON-NLS-1$
		if (info.getNumberTestsOnMainPage()) {
			// Header cells are added under the same flags and in the same order as the cells of
			// each row below, so the columns line up; changing one side means changing the other.
			w.println("      <th>&nbsp;&nbsp;&nbsp;</th>"); //$NON-NLS-1$
		}
		addTestSuiteTableHeaderElement(w, "TestName"); //$NON-NLS-1$
		if (info.getShowTestTimesOnMainPage()) {
			addTestSuiteTableHeaderElement(w, "Time"); //$NON-NLS-1$
		}
		if (info.getShowTestRCsOnMainPage()) {
			addTestSuiteTableHeaderElement(w, "ReturnCode"); //$NON-NLS-1$
			addTestSuiteTableHeaderElement(w, "ExpectedRC"); //$NON-NLS-1$
		}
		if (info.getShowTestCommandsOnMainPage()) {
			addTestSuiteTableHeaderElement(w, "Commands"); //$NON-NLS-1$
		}
		if (info.getShowTestDescriptionsOnMainPage()) {
			addTestSuiteTableHeaderElement(w, "Description"); //$NON-NLS-1$
		}
		if (info.getShowTestAssociatedFilesOnMainPage()) {
			addTestSuiteTableHeaderElement(w, "Files"); //$NON-NLS-1$
		}
		addTestSuiteTableHeaderElement(w, "Passed"); //$NON-NLS-1$
		w.println("   </tr>"); //$NON-NLS-1$

		// Output the test results
		int count = tsr.getTestResultCount();
		for (int i = 0; i < count; i++) {

			TestResult tr = tsr.getTestResult(i);
			int status = tr.getResult();
			String imageName = null;

			// Color the TestResult rows with alternating colors
			String rowClass = ((i & 0x1) == 0) ? "even" : "odd";


			// Now decide the status of the test: 1 failed, 2 error, 3 timed
			// out, anything else passed.
			switch (status) {

			case 1:
				// Every status opens the row with the same even/odd class. The status only picks
				// the result image.
				w.print("   <tr class=\"");
				w.print(rowClass);
				w.println("\">");
				imageName = FAIL_GIF;
				break;

			case 2:
				w.print("   <tr class=\"");
				w.print(rowClass);
				w.println("\">");
				imageName = ERROR_GIF;
				break;

			case 3:
				w.print("   <tr class=\"");
				w.print(rowClass);
				w.println("\">");
				imageName = TIMEOUT_GIF;
				break;

			default:
				w.print("   <tr class=\"");
				w.print(rowClass);
				w.println("\">");
				imageName = PASS_GIF;
				break;
			}

			String testName = tr.getName();
			String testLabel = htmlText(testName);
			// A status outside 0 to 3 shows the pass image in the row but is not counted as passed
			// here, so it still gets a link and a page of its own.
			boolean passed = (status == 0);

			// Number the tests
			if (info.getNumberTestsOnMainPage()) {
				w.print("      <td>");
				w.print(i + 1);
				w.print(".</td>\n");
			}

			// Supply test name for link, only for failing test, or for any if
			// detailed test info is activated.
			if (info.getShowDetailedTestInfo() || !passed) {
				// The detail page is written during this loop, next to index.html, and linked by a
				// relative name. The link text stays the escaped test name.
				String descFileName = createFileName(testName) + ".html"; //$NON-NLS-1$
				testLabel = "<a href=\"" + descFileName + "\">" + //$NON-NLS-1$ //$NON-NLS-2$
						testLabel + "</a>"; //$NON-NLS-1$
				File descFile = new File(reportDir, descFileName);
				// The test page links back to the main page by its bare file name, which is
				// "index.html".
				createTestDescriptionPage(tr, descFile, mainFile.getName(),
						info, cs);
			}

			w.print("      <td>");
			w.print(testLabel);
			w.print("</td>\n");

			if (info.getShowTestTimesOnMainPage()) {
				w.print("      <td>");
				// Test times are stored in nanoseconds and shown in seconds.
				w.print(DProUtil.nanosToSeconds(tr.getTime()));
				w.print("</td>\n");
			}

			if (info.getShowTestRCsOnMainPage()) {
				w.print("      <td>");
				w.print(htmlText(tr.getRC()));
				w.print("</td>\n");
				String temp = htmlText(tr.getExpectedRC());
				// htmlText passes null through, so a test with no expected RC shows the localized
				// placeholder instead.
				if (temp == null) {
					temp = getString("UnspecifiedExpectedRC.txt");
				}
				w.print("      <td>");
				w.print(temp);
				w.print("</td>\n");
			}

			// Print the test's commands
			if (info.getShowTestCommandsOnMainPage()) {
				w.print("      <td>");
				int cmdCount = tr.getCommandCount();
				// Zero commands print "None", one prints plain text, and more than one prints a
				// numbered list.
				if (cmdCount == 0) {
					w.print("<em>" + getString("None.txt") + "</em>");
				} else if (cmdCount == 1) {
					CommandResults cr = tr.getCommand(0);
					w.print(htmlText(cr.getCommand()));
				} else {
					w.print("<ol>");
					for (int j = 0; j < cmdCount; j++) {
						CommandResults cr = tr.getCommand(j);
						w.print("<li>");
						w.print(htmlText(cr.getCommand()));
					}
					w.print("</ol>");
				}
				w.print("</td>\n");
			}

			if (info.getShowTestDescriptionsOnMainPage()) {
				w.print("      <td>" + htmlText(tr.getDescription()) + "</td>\n");
			}

			// Print list of test's associated files
			if (info.getShowTestAssociatedFilesOnMainPage()) {
				w.println("      <td>"); //$NON-NLS-1$
				w.println("         <ul>"); //$NON-NLS-1$
				int fileCount = tr.getAssociatedFileCount();
				for (int j = 0; j < fileCount; j++) {
					TestResult.AssociatedFile assocFile = tr.getAssociatedFile(j);
					w.print("            <li>");
					w.print(htmlText(assocFile.getName()));
					// List items are left without </li>; HTML lets the end tag be omitted.
					w.print('\n');
				}
				w.println("         </ul>"); // Close the unordered list.
				w.println("      </td>");
			}

			w.print("      <td align=\"center\"><img class=\"resultImage\" src=\"");
			w.print(imageName);
			w.print("\"></img></td>\n");
			w.println("   </tr>");

		}

		w.println("</table>\n<p>");

		if (info.getShowTestSuiteAssociatedFilesOnMainPage()) {
			w.println("<b>" + getString("TestSuite.AssociatedFiles.txt")
					+ "</b>");
			w.println("<ul>");

			count = 0;

			if (count == 0) {
				w.print("   <li><em>" + getString("None.txt")
						+ "</em></li>\n");
			} else {
				for (int i = 0; i < count; i++) {
					String fileName = null;
					w.print("   <li><a href=\"");
					w.print(fileName);
					w.print(".html\">");
					w.print(fileName);
					w.print("</a>\n");
					StringBuilder sb = new StringBuilder();
					File outFile = new File(reportDir, fileName + ".html");
					DProUtil.createHTMLPage(outFile, fileName, sb.toString(),
							mainFile.getName(), cs);
				}
			}

			w.println("</ul>");
			w.println("<p>\n");
		}

		// Print links on main page to stdout/stderr pages
		if (info.getShowTestSuiteStdoutOnMainPage()) {
			w.println("<a href=\"stdout.html\">"
					+ getString("TestSuite.ViewStdout.txt") + "</a><br>");

			// Print the stdout/stderr page to a file.
			File outFile = new File(reportDir, "stdout.html");
			// The stdout page gets the main page's name so it can link back to it. The stderr page
			// below works the same way.
			DProUtil.createHTMLPage(outFile, "Stdout", tsr.getStdout(),
					mainFile.getName(), cs);
		}
		if (info.getShowTestSuiteStderrOnMainPage()) {
			w.println("<a href=\"stderr.html\">"
					+ getString("TestSuite.ViewStderr.txt") + "</a><br>\n");
			File outFile = new File(reportDir, "stderr.html");
			DProUtil.createHTMLPage(outFile, "Stderr", tsr.getStderr(),
					mainFile.getName(), cs);
		}

		w.println("<br></p>");

		// If there are any test output files in the "reportDir/_results"
		// directory, link to it from here
		debugPrint("... Linking to output files on main page"); //$NON-NLS-1$
		File tempDir = new File(reportDir, "_results"); //$NON-NLS-1$
		debugPrint("... ... checking dir: " + tempDir.getAbsolutePath()); //$NON-NLS-1$
		// The link is added only if "_results" is a directory with at least one entry. listFiles()
		// returns null on an I/O error, so that case is treated as empty.
		if (tempDir.isDirectory()) {
			File[] contents = tempDir.listFiles();
			if (contents != null && contents.length > 0) {
				w.println("<a href=\"_results\">" + //$NON-NLS-1$
						getString("TestSuite.ViewOutputFiles.txt") + //$NON-NLS-1$
						"</a><br>\n"); //$NON-NLS-1$
			}
		}

		w.println("<br></p>");
		// The default pattern and locale of SimpleDateFormat set the date format. It shows when
		// the report was generated, not when the tests ran.
		String dateString = new SimpleDateFormat().format(new Date());
		String temp = getString("TestSuite.GeneratedDate.fmt.txt"); //$NON-NLS-1$
		temp = MessageFormat.format(temp, new Object[] { dateString });
		w.println("<em>" + temp + "</em>");

		w.println("</body>\n</html>");
		// Buffered output reaches index.html only once the writer is flushed or closed.
		w.flush();
		w.close();

		debugPrint("TestingHTMLReportMaker.createReport(): Exiting"); //$NON-NLS-1$
		// The result points at the report directory, not at index.html, and carries the ID of the
		// results it describes.
		ReportMakerResultsImpl res = new ReportMakerResultsImpl(reportDir, getReportType());
		res.setDescribedResultsID(results.getResultsID());
		return res;
}

	/**
	 * Creates an HTML page describing a single unit test. This test includes any
	 * error(s) that occurred.
	 * <p>
	 * 
	 * Error info is included only if there was an error during the execution of
	 * the test. This is contrasted with the failure description, which is
	 * generated from a specific comparison between expected and received values.
	 * 
	 * @param result
	 *            The test result.
	 * @param outFile
	 *            Where to dump the web page.
	 * @param parentFileName
	 *            The name of the file for the main Testing Report page.
	 * @param info
	 *            Specifies what to display on the page.
	 * @param cs
	 *            The character set the report is in.
	 * @throws IOException
	 *             If an I/O error occurs.
	 */
	private void createTestDescriptionPage(TestResult result, File outFile,
			String parentFileName, TestResultsReportInfo info, Charset cs)
					throws IOException {

		PrintWriter out = null;

		try {

			// The name is escaped once and used in the title, the heading and the name row.
			String testName = htmlText(result.getName());
			out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(outFile), cs)));

			String temp = getString("TestResult.TestName.fmt.txt");
			temp = MessageFormat.format(temp, new Object[] { testName });
			StringBuilder buf = new StringBuilder();
			buf.append("<html>\n<head>\n");
			// Declares the same charset as the writer opened above.
			buf.append(DProUtil.getHTMLContentTypeMetaTag(cs)).append('\n');
			buf.append("<!-- Note that JEditorPane does not support vertical-align -->\n");
			buf.append("<style type=\"text/css\">\n");
			buf.append("td.left {\n");
			buf.append("  background-color: #CCCCFF;\n");
			buf.append("  font-weight: bold;\n");
			buf.append("  text-align: right;\n");
			buf.append("  vertical-align: top;\n");
			buf.append("  white-space: nowrap;\n");
			buf.append("}\n");
			buf.append("</style>\n"); 
			buf.append("<title>").append(temp).append("</title>\n");
			buf.append("<!-- Generated by Deployment Tester -->\n");
			buf.append("</head>\n");
			buf.append("<body>\n");
			buf.append("<h2><img src=\"").append(TESTRES_GIF).append("\">");
			buf.append("&nbsp;").append(temp);
			buf.append("</h2>\n<hr>\n");

			String extraTitle = null;
			String extra = null;

			buf.append("<table>\n");

			addRow(buf, "TestResult.Header.Name.txt", testName);

			if (info.getShowTestCommandsOnTestPages()) {

				StringBuilder cmd = new StringBuilder();
				int count = result.getCommandCount();

				// With no commands the command row is still added, with an empty cell.
				switch (count) {
				case 0:
					// No commands; the row stays empty
					break;
				case 1:
					cmd.append(htmlText(result.getCommand(0).getCommand()));
					break;
				default:
					cmd.append("<ol>");
					for (int i = 0; i < count; i++) {
						CommandResults cr = result.getCommand(i);
						cmd.append("<li>").append(htmlText(cr.getCommand())).append("</li>");
					}
					cmd.append("</ol>");
					break;
				}

				addRow(buf, "TestResult.Header.Command.txt", cmd.toString());
			}

			StringBuilder res = new StringBuilder();
			int status = result.getResult();
			switch (status) {

			// Only statuses 1 to 3 set an extra section. A passed test and any unknown status get
			// none.
			case 0:
				res.append(getString("TestResult.Result.Passed.txt"));
				break;

			case 1:
				res.append("<em>").append(getString(
						"TestResult.Result.Failed.txt")).append("</em>");
				extraTitle = getString("TestResult.NoFailureDesc.Title.txt");
				// The escaped description is compared with the empty string. An empty one is
				// replaced by an italic localized placeholder, so the section never shows an empty
				// <pre>.
				extra = DProUtil.getHTMLSafeVersion(result.getErrorDescription(),
						false);
				if (EMPTY_STR.equals(extra)) {
					extra = getString("TestResult.NoFailureDesc.txt"); //$NON-NLS-1$
					extra = new StringBuffer().append("<em>").append(extra).append("</em>").toString();
				}
				break;

			case 2:
				res.append("<em>").append(getString(
						"TestResult.Result.Error.txt")).append("</em>");
				extraTitle = getString("TestResult.NoErrorDesc.Title.txt");
				extra = DProUtil.getHTMLSafeVersion(result.getErrorDescription(),
						false);
				if (EMPTY_STR.equals(extra)) {
					extra = getString("TestResult.NoErrorDesc.txt");
					extra = new StringBuffer().append("<em>").append(extra).append("</em>").toString();
				}
				break;

			case 3:
				res.append("<em>").append(getString(
						"TestResult.Result.TimeOut.txt")).append("</em>");
				extraTitle = getString("TestResult.NoTimeoutDescription.Title.txt");
				extra = DProUtil.getHTMLSafeVersion(result.getErrorDescription(),
						false);
				if (EMPTY_STR.equals(extra)) {
					extra = getString(
					"TestResult.NoErrorDescription.txt");
					extra = new StringBuffer().append("<em>").append(extra).
					append("</em>").toString(); 
				}
				break;

			// Any other status leaves the result cell empty.
			default: // Keep compiler happy
				;
			}
			addRow(buf, "TestResult.Header.Result.txt", res.toString());

			if (info.getShowTestDescriptionsOnTestPages()) {
				String desc = result.getDescription();
				// A null description becomes "", so htmlText returns "" and the row shows an empty
				// cell instead of "null".
				if (desc == null) {
					desc = EMPTY_STR;
				}
				addRow(buf, "TestResult.Header.Description.txt", htmlText(desc));
			}

			if (info.getShowTestTimesOnTestPages()) {
				addRow(buf, "TestResult.Header.Time.txt", Float.toString(
						DProUtil.nanosToSeconds(result.getTime())));
			}

			if (info.getShowTestRCsOnTestPages()) {
				addRow(buf, "TestResult.Header.ReturnCode.txt", htmlText(result.getRC()));
				addRow(buf, "TestResult.Header.ExpectedRC.txt", htmlText(result.getExpectedRC()));
			}

			buf.append("</table><br>\n");

			// extraTitle and extra are always set together, so the section has a title whenever it
			// is shown.
			if (extra != null) {
				buf.append("<hr>\n");
				buf.append("<b>").append(extraTitle).append("</b>\n");
				buf.append("<pre>").append(extra).append("</pre><br>\n");
			}

			if (info.getShowTestAssociatedFilesOnTestPages()) {
				int assocFileCount = result.getAssociatedFileCount();

				buf.append("<hr>\n");
				buf.append("<b>").append(getString("TestResult.Header.AssociatedFiles.txt")).append("</b>\n");
				buf.append("<ul>\n");

				if (assocFileCount == 0) {
					buf.append("   <li><em>").append(getString("None.txt")).append("</em>\n");
				} else {
					for (int i = 0; i < assocFileCount; i++) {
						TestResult.AssociatedFile af = result.getAssociatedFile(i);
						buf.append("   <li>").append(htmlText(af.getName())).append('\n');
					}
				}

				buf.append("</ul><br>\n");

			}

			buf.append("<hr>\n");
			buf.append("<a href=\"").append(parentFileName);
			buf.append("\">").append(getString("BackToResults.txt")).append(
			"</a>\n</body>\n</html>");

			// The whole page is built in memory and written in one call.
			out.println(buf.toString());

		} finally {
			// An exception thrown while closing is printed, not rethrown, so it cannot hide an
			// IOException from the try block.
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} // Officially insignificant problem
		}

	}

	/**
	 * Overridden to return "<b>_html</b>" to signify that this reporter,
	 * <code>TestingHtmlReportMaker</code>, creates HTML reports.
	 */
	@Override
	public String getReportType() {
		// This type is also passed to the ReportMakerResultsImpl returned by createReport.
		return "_html"; //$NON-NLS-1$
	}
    
    /**
     * Writes the <head> of the main page. The style block covers the summary labels, the table
     * header and the even/odd row classes. The sort script is loaded by a path relative to the
     * report directory, and the results table is marked class "sortable" for it. Needs
     * results.getFile() to be non-null.
     */
    private void printReportHeader(PrintWriter w, Charset cs, FormattedResults results, String title) {
        w.println("<head>");
        w.println(DProUtil.getHTMLContentTypeMetaTag(cs));
        w.println("<!-- Note that JEditorPane does not support vertical-align -->");
        w.println("<style type=\"text/css\">");
        w.println("td.left {");
        w.println("  background-color: #CCCCFF;");
        w.println("  font-weight: bold;");
        w.println("  text-align: right;");
        w.println("  vertical-align: top;");
        w.println("  white-space: nowrap;");
        w.println("}");        
        w.println("th {");
        w.println("  background-color: #FFF0E6;");
        w.println("  font-weight: bold;");
        w.println("  text-align: left;");
        w.println("  text-decoration: none;");
        w.println("  white-space: nowrap;");
        w.println("}");
        
        w.println("tr.failure {");
        w.println("  background-color: #FFBBAA;");
        w.println("}");
        w.println("tr.error {");
        w.println("  background-color: #FFFFAA;");
        w.println("}");    
        w.println("tr.timeout {");
        w.println("  background-color: #FFBBAA;");
        w.println("}");
        w.println("tr.even {");
        w.println("  background-color: #FFFFFF;");
        w.println("}");
        w.println("tr.odd {");
        w.println("	  background-color: #EEEEEE;");
        w.println("}");
        w.println("a.sortheader {");
        w.println("  font-weight: bold;");
        w.println("  text-decoration: none;");
        w.println("}");
        w.println("</style>"); 
        w.println("<script language=\"javascript\" type=\"text/javascript\" src=\"sorttable.js\"></script>");
        w.println("<!-- Generated by Deployment Tester -->");
        // Records the local provider, the DPRO version and the results file path as HTML comments.
        // They are not shown on the page.
        w.println("<!-- Server:       " + ProviderFactory.getLocalProviderName()   + "-->");
        w.println("<!-- DPRO version: " + DProUtil.getLocalDPROVersion()   + " -->");
        w.println("<!-- Results file: " + results.getFile().getAbsolutePath() + "-->");
        w.println("<title>" + title + "</title>");
        w.println("</head>");
    }

	@Override
    public String toString() {
    	return new StringBuffer().append("[TestingHtmlReportMaker: ")
    		.append("reportType=").append(getReportType())
    		.append("]").toString();
    }

}
