/*
 * Builds an HTML test report from formatted results. createReport parses the results XML into a
 * TestSuiteResult, copies the status images and the table-sorting script into the report
 * directory, and then writes index.html. That page holds a suite summary table and a sortable
 * table with one row per test. A test that did not pass, or every test when detailed info is
 * requested, also gets its own page from createTestDescriptionPage, linked from its row. Optional
 * stdout and stderr pages are written through DProUtil, and the TestResultsReportInfo flags decide
 * which columns, rows and pages appear. Every page refers to the copied images by the fixed file
 * names held in the constants, so those names and the copy step must stay in step.
 */
package com.ralnoro.dpro.reporting.testing;

import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.contract.parser.GetTimeSpanStringNodeHandler;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.reporting.ReportMakerResults;
import com.ralnoro.dpro.reporting.ReportMakerResultsImpl;
import com.ralnoro.dpro.results.CommandResults;
import com.ralnoro.dpro.results.FormattedResults;
import com.ralnoro.dpro.results.testing.AssociatedFile;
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
 * TestingReportMaker for HTML reports.
 */
public class TestingHtmlReportMaker extends AbstractTestingReportMaker {

    //Image names
    private static final String PASS_GIF = "passed.gif";
    /**
     * These are the file names the images get inside the report directory, and the pages link to
     * them by these names. The source resources have other names, and some of them are shared:
     * TestFailed.gif is copied to both failed.gif and timeout.gif.
     */
    private static final String FAIL_GIF = "failed.gif";
    private static final String ERROR_GIF = "error.gif";
    private static final String TIMEOUT_GIF = "timeout.gif";
    private static final String WARNING_GIF = "warning.gif";
    private static final String SUITERES_GIF = "suiteres.gif";
    private static final String TESTRES_GIF = "testres.gif";

    //Shared strings
    private static final String EMPTY_STR = "";

    /**
     * Null stays null, so a caller that concatenates the result prints the text null. Quotes are
     * replaced only after getHTMLSafeVersion has run, so the &quot; and &#39; entities added here
     * are never fed through that first step again.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // For example, a name like say "hi" becomes say &quot;hi&quot;, which keeps it safe inside
        // an attribute value as well as in element text.
        return DProUtil.getHTMLSafeVersion(text, false)
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Writes one two-cell row: the localized label for key, then value exactly as given. Callers
     * must escape any user text themselves, and a null value shows as null because of string
     * concatenation.
     */
    private void addRow(PrintWriter w, String key, String value) {
        w.println("   <tr>");
        w.println("      <td class=\"left\" valign=\"top\">" + getString(key) + "</td>");
        w.println("      <td>" + value + "</td>");
        w.println("   </tr>");
    }

    private void addTestCountRow(PrintWriter w, String key, int count) {
        // Builds the resource key from the short name; for example, "Pass" becomes
        // TestSuite.Header.TestPassCount.txt.
        key = "TestSuite.Header.Test" + key + "Count.txt";
        addRow(w, key, Integer.toString(count));
    }

    private void addTestSuiteTableHeaderElement(PrintWriter w, String key) {
        // The key is wrapped the same way; for example, "ReturnCode" looks up
        // TestSuite.Table.ReturnCode.txt.
        w.println("      <th>" + getString("TestSuite.Table." + key + ".txt") + "</th>");
    }

    /**
     * Copies any classpath resource byte for byte, not only images; copyTableSortingResources also
     * uses it for the JavaScript file. An existing dest file is overwritten.
     */
    private void copyImageToDisk(String resource, File dest, ClassLoader cl) throws IOException {
        InputStream in = cl.getResourceAsStream(resource);
        debugPrint("... ... ... copyImageToDisk: in!=null ? " + (in != null));

        // A missing resource becomes an IOException with a localized message naming the resource
        // path. This aborts the whole report, because createReport lets it propagate.
        if (in == null) {
            String desc = getString("Error.LoadingImage.fmt.txt");
            desc = MessageFormat.format(desc, resource);
            throw new IOException(desc);
        }

        // The nested finally blocks close the output stream first and then the input, even when
        // reading or writing throws.
        try {
            FileOutputStream imgOut = new FileOutputStream(dest);
            try {
                int count = 0;
                byte[] buffer = new byte[2048];//image file
                // read returns -1 only at end of stream, so each chunk of up to 2048 bytes is
                // written with its actual length and a short final read is not padded.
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
     * Copies the two title images every time. Each status image is copied only when its count in
     * res is above zero, so a row image link resolves only if the matching count was positive
     * here.
     */
    private void copyReportImagesToDisk(TestSuiteResult res, File reportDir) throws IOException {

        debugPrint("... copyReportImagesToDisk: Entering");
        debugPrint("... ... reportDir: " + reportDir.getAbsolutePath());
        // Resources are looked up through this class's own loader, so the images must be packaged
        // next to it under imgRoot.
        ClassLoader cl = getClass().getClassLoader();//当前加载资源的类加载器
        String imgRoot = "com/ralnoro/dpro/reporting/testing/images/";

        //Set test results image.
        String img = imgRoot + "TestSuiteResults.gif";
        debugPrint("... ... Copying image: " + img);
        copyImageToDisk(img, new File(reportDir, TESTRES_GIF), cl);

        //Set test results image.
        img = imgRoot + "TestResults.gif";
        debugPrint("... ... Copying image: " + img);
        copyImageToDisk(img, new File(reportDir, SUITERES_GIF), cl);

        //Set "test passed" image.
        int passCount = res.getPassCount();

        // For example, with 3 passes and 0 failures, passed.gif is written but failed.gif is not.
        if (passCount > 0) {//Skip all this junk if no tests passed!
            img = imgRoot + "TestPassed.gif";
            debugPrint("... ... Copying image: " + img);
            copyImageToDisk(img, new File(reportDir, PASS_GIF), cl);
        } else {
            debugPrint("... ... Skipping \"test passed\" image; no tests passed");
        }

        //Set "test failed" image.
        int failCount = res.getFailureCount();
        if (failCount > 0) {
            img = imgRoot + "TestFailed.gif";
            debugPrint("... ... Copying image: " + img);
            copyImageToDisk(img, new File(reportDir, FAIL_GIF), cl);
        } else {
            debugPrint("... ... Skipping \"test failed\" image; no tests failed");
        }

        //Set "test error" image.
        int errorCount = res.getErrorCount();
        if (errorCount > 0) {
            img = imgRoot + "TestErrored.gif";
            debugPrint("... ... Copying image: " + img);
            copyImageToDisk(img, new File(reportDir, ERROR_GIF), cl);
        } else {
            debugPrint("... ... Skipping \"test error\" image; no tests errored");
        }

        // Set "test timed out" image.
        int timeoutCount = res.getTimeoutCount();
        if (timeoutCount > 0) {
            // The timeout image reuses the TestFailed.gif resource under the name timeout.gif.
            img = imgRoot + "TestFailed.gif";
            debugPrint("... ... Copying image: " + img);
            copyImageToDisk(img, new File(reportDir, TIMEOUT_GIF), cl);
        } else {
            debugPrint("... ... Skipping \"test timed out\" image; no tests timed out");
        }

        //Set "test warning" image.
        int warningCount = res.getWarningCount();
        if (warningCount > 0) {
            // The warning image reuses the TestErrored.gif resource under the name warning.gif.
            img = imgRoot + "TestErrored.gif";
            debugPrint("... ... Copying image: " + img);
            copyImageToDisk(img, new File(reportDir, WARNING_GIF), cl);
        } else {
            debugPrint("... ... Skipping \"test warning\" image; no warnings occurred");
        }

        debugPrint("... copyReportImagesToDisk: Exiting");
    }

    /**
     * Copies the three sort-arrow images and sorttable.js into the report directory. The script
     * tag written by printReportHeader loads sorttable.js by its bare name, so the file must sit
     * beside index.html.
     */
    private void copyTableSortingResources(File reportDir) throws IOException {

        debugPrint("... copyTableSortingResources: Entering");
        ClassLoader cl = getClass().getClassLoader();
        String imgRoot = "com/ralnoro/dpro/reporting/testing/images/";

        //Set "arrows up" image.
        String img = imgRoot + "arrowup.png";
        debugPrint("... ... Copying image: " + img);
        copyImageToDisk(img, new File(reportDir, "arrowup.png"), cl);

        //Set "arrows down" image.
        img = imgRoot + "arrowdown.png";
        debugPrint("... ... Copying image: " + img);
        copyImageToDisk(img, new File(reportDir, "arrowdown.png"), cl);

        //Set "arrows neutral" image.
        img = imgRoot + "arrownone.png";
        debugPrint("... ... Copying image: " + img);
        copyImageToDisk(img, new File(reportDir, "arrownone.png"), cl);

        //Copy the "table sorting" JavaScript library.
        String fileRoot = "com/ralnoro/dpro/reporting/testing/";
        // The script lives one package level above the images, so it uses its own root path.
        String res = fileRoot + "sorttable.js";
        debugPrint("... ... Copying resource: " + res);
        copyImageToDisk(res, new File(reportDir, "sorttable.js"), cl);

        debugPrint("... copyTableSortingResources: Exiting");
    }

    /**
     * Order matters. The metadata file is written first, then the XML is parsed, then all
     * resources are copied, and only then is index.html written. Any IOException from these steps
     * ends the report at that point.
     */
    @Override
    public ReportMakerResults createReport(FormattedResults results,
                                           File reportDir,
                                           Charset cs) throws IOException {

        debugPrint("TestingHTMLReportMaker.createReport(): Entering");
        debugPrint("... Original report encoding: " + (cs == null ? "null" : cs.displayName()));
        // From here on cs is non-null, and the same charset is used for index.html, the per-test
        // pages and the stdout and stderr pages.
        cs = ensureValidCharset(cs);
        debugPrint("... Report encoding: " + cs.displayName());

        debugPrint("... Creating metadata file");
        createReportMetadataFile(reportDir, results, cs);

        debugPrint("... Parsing TestSuiteResult from XML");
        Document doc = DProUtil.getDocumentFromResults(results);
        Element root = doc.getDocumentElement();
        TestSuiteResult tsr = new TestSuiteResult();
        // The suite object is filled from the document root, and all counts and test rows below
        // come from it.
        tsr.read(doc, root);

        //Copy the report images and table sorting resources.
        copyReportImagesToDisk(tsr, reportDir);
        copyTableSortingResources(reportDir);

        //Create the main report page (index.html).
        TestResultsReportInfo info = tsr.getReportInfo();
        // If the results carry no report info, a default TestResultsReportInfo is used, so its
        // defaults decide which optional parts appear.
        if (info == null) {
            info = new TestResultsReportInfo();
        }

        debugPrint("... Creating main report file, index.html");
        File mainFile = new File(reportDir, "index.html");
        PrintWriter w = new PrintWriter(new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(mainFile), cs)));

        w.println("<html>");
        //<head><title></title></head>
        String title = getString("TestSuiteResult.Title.txt");
        printReportHeader(w, cs, results, title);
        w.println("<body>");

        //Image titles. "Test Suite Results" image top of main page
        //e.g. <h1><img src=\"testres.gif\"> Test Suite Results</h1>
        w.print("<h1><img src=\"");
        w.print(TESTRES_GIF);
        w.print("\">");
        w.println("&nbsp;" + title + "</h1>\n<hr>");

        w.println("<table>");
        addRow(w, "TestSuite.Header.TestSuite.txt", escapeHtml(tsr.getName()));

        String server = tsr.getProvider();
        // For a local provider that contains a colon, only the part before the first colon is
        // shown; for example, "myhost:1234" becomes "myhost". Other provider strings are shown
        // whole.
        if (server != null && ProviderFactory.isLocalProvider(server) &&
                server.indexOf(':') > -1) {
            server = server.substring(0, server.indexOf(':'));
        }
        addRow(w, "TestSuite.Header.Server.txt", escapeHtml(server));

        if (info.getShowTestSuiteCommandOnMainPage()) {
            String command = escapeHtml(getPrettyCommand(tsr.getCommand()));
            addRow(w, "TestSuite.Header.Command.txt", command);
        }
        if (info.getShowTestSuiteDescriptionOnMainPage()) {
            addRow(w, "TestSuite.Header.Description.txt", escapeHtml(tsr.getDescription()));
        }
        if (info.getShowTestSuiteTimeOnMainPage()) {
            addRow(w, "TestSuite.Header.RunTime.txt", getRunTime(tsr));
        }
        // Run uses the total number of test results; the other rows use the suite's per-status
        // counts.
        addTestCountRow(w, "Run", tsr.getTestResultCount());
        addTestCountRow(w, "Pass", tsr.getPassCount());
        addTestCountRow(w, "Fail", tsr.getFailureCount());
        addTestCountRow(w, "Error", tsr.getErrorCount());
        addTestCountRow(w, "Timeout", tsr.getTimeoutCount());

        w.println("</table>\n<br>");

        // start test table
        w.println("<table class=\"sortable\" id=\"testResultTable\" border=\"0\">");

        //Start table header row.
        w.println("   <tr>");
        // The numbering column has no title, only non-breaking spaces, and it appears only when
        // tests are numbered.
        if (info.getNumberTestsOnMainPage()) {
            w.println("      <th>&nbsp;&nbsp;&nbsp;</th>");
        }
        addTestSuiteTableHeaderElement(w, "TestName");
        if (info.getShowTestTimesOnMainPage()) {
            addTestSuiteTableHeaderElement(w, "Time");
        }
        if (info.getShowTestRCsOnMainPage()) {
            addTestSuiteTableHeaderElement(w, "ReturnCode");
            addTestSuiteTableHeaderElement(w, "ExpectedRC");
        }
        if (info.getShowTestCommandsOnMainPage()) {
            addTestSuiteTableHeaderElement(w, "Commands");
        }
        if (info.getShowTestDescriptionsOnMainPage()) {
            addTestSuiteTableHeaderElement(w, "Description");
        }
        if (info.getShowTestAssociatedFilesOnMainPage()) {
            addTestSuiteTableHeaderElement(w, "Files");
        }
        addTestSuiteTableHeaderElement(w, "Passed");
        w.println("   </tr>");

        // Write the results for each test.
        int count = tsr.getTestResultCount();
        String imageName = null;
        for (int i = 0; i < count; i++) {

            TestResult tr = tsr.getTestResult(i);
            int status = tr.getResult();
            imageName = null;
            // Rows alternate by index for striping: i = 0 gets even, i = 1 gets odd, i = 2 gets
            // even, and so on.
            String rowClass = (i & 1) == 0 ? "even" : "odd";
            // Status 1 maps to the failed image, 2 to error, 3 to timeout and 4 to warning. Any
            // other value, including 0, falls to the default and gets the pass image.
            switch (status) {
                case 1:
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
                case 4:
                    w.print("   <tr class=\"");
                    w.print(rowClass);
                    w.println("\">");
                    imageName = WARNING_GIF;
                    break;
                default: //passed
                    w.print("   <tr class=\"");
                    w.print(rowClass);
                    w.println("\">");
                    imageName = PASS_GIF;
            }

            String testName = tr.getName();
            String displayName = escapeHtml(testName);
            // Only status 0 counts as passed here. A status outside 0–4 gets the pass image but is
            // still treated as not passed, so it gets its own page.
            boolean passed = status == 0;

            if (info.getNumberTestsOnMainPage()) {
                w.print("      <td>");
                w.print(i + 1);
                w.print(".</td>\n");
            }
            // A separate page is written for every failing test, or for all tests when detailed
            // info is on, and the name cell turns into a link to it. The page name comes from
            // createSafeFileName, so two tests that map to the same safe name share one file and
            // the later test overwrites it.
            if (info.getShowDetailedTestInfo() || !passed) {
                String descFileName = DProUtil.createSafeFileName(testName) + ".html";
                displayName = "<a href=\"" + descFileName + "\">" + displayName + "</a>";
                File descFile = new File(reportDir, descFileName);

                createTestDescriptionPage(tr, descFile, mainFile.getName(), reportDir, info, cs);

            }
            w.print("      <td>");
            w.print(displayName);
            w.print("</td>\n");
            if (info.getShowTestTimesOnMainPage()) {
                // The stored time is divided by 1,000,000 before it is formatted as milliseconds;
                // for example, 2,500,000,000 becomes 2500.
                long millis = tr.getTime() / 1000000;
                String runTime = GetTimeSpanStringNodeHandler.formatElapsedTime(millis);
                w.print("      <td>");
                w.print(runTime);
                w.print("</td>\n");
            }

            //添加测试结果所具有的返回码以及期望返回码
            if (info.getShowTestRCsOnMainPage()) {
                w.print("      <td>");
                w.print(escapeHtml(tr.getRC()));
                w.print("</td>\n");

                // escapeHtml passes null through, so a missing expected RC shows the localized
                // UnspecifiedExpectedRC text instead.
                String temp = escapeHtml(tr.getExpectedRCs());
                if (temp == null) {
                    temp = getString("UnspecifiedExpectedRC.txt");
                }
                w.print("      <td>");
                w.print(temp);
                w.print("</td>\n");
            }

            //添加测试结果中的命令
            if (info.getShowTestCommandsOnMainPage()) {
                w.print("      <td>");
                int cmdCount = tr.getCommandCount();
                // With no commands the cell shows a localized None, with one command the text
                // appears bare, and with several commands they form an ordered list.
                if (cmdCount == 0) {
                    w.print("<em>" + getString("None.txt") + "</em>");
                } else if (cmdCount == 1) {
                    CommandResults cr = tr.getCommand(0);
                    w.print(escapeHtml(cr.getCommand()));
                } else {
                    w.print("<ol>");
                    for (int j = 0; j < cmdCount; j++) {
                        CommandResults cr = tr.getCommand(j);
                        w.print("<li>");
                        w.print(escapeHtml(cr.getCommand()));
                    }
                    w.print("</ol>");
                }
                w.print("</td>\n");
            }
            if (info.getShowTestDescriptionsOnMainPage()) {
                w.print("      <td>" + escapeHtml(tr.getDescription()) + "</td>\n");
            }

            // The list is written even when there are no files, and printAssociatedFile can leave
            // out files that are flagged onlyIfInResults and missing on disk.
            if (info.getShowTestAssociatedFilesOnMainPage()) {
                w.println("      <td>");
                w.println("         <ul>");
                int fileCount = tr.getAssociatedFileCount();
                for (int j = 0; j < fileCount; j++) {
                    AssociatedFile assocFile = tr.getAssociatedFile(j);
                    printAssociatedFile(w, reportDir, assocFile);
                }
                w.println("         </ul>");
                w.println("      </td>");
            }

            //Test Results
            w.print("      <td align=\"center\"><img class=\"resultImage\" src=\"");
            w.print(imageName);//Result image
            w.print("\"></img></td>\n");
            w.println("   </tr>");
        }

        w.println("</table>\n<p>");

        // When the flag is set, this writes a labelled list of files for the whole suite.
        if (info.getShowTestSuiteAssociatedFilesOnMainPage()) {

            //Generate and link to any files associated with the test suite.
            w.println("<b>" + getString("TestSuite.AssociatedFiles.txt") + "</b>");
            w.println("<ul>");
            count = 0;
            if (count == 0) {
                w.print("   <li><em>" + getString("None.txt") + "</em></li>\n");
            } else {
                for (int i = 0; i < count; i++) {

                    String fileName = null;
                    w.print("   <li><a href=\"");
                    w.print(fileName);
                    w.print(".html\">");
                    w.print(fileName);
                    w.print("</a>\n");

                    //Create the page containing the specific text file's contents.
                    StringBuilder sb = new StringBuilder();


                    File outFile = new File(reportDir, fileName + ".html");
                    DProUtil.createHTMLPage(outFile, fileName,
                            sb.toString(), mainFile.getName(), cs);
                }
            }
            w.println("</ul>");
            w.println("<p>\n");//end

        }

        // The link is written first and the page after it. Both share reportDir, so the relative
        // href stdout.html resolves next to index.html.
        if (info.getShowTestSuiteStdoutOnMainPage()) {
            w.println("<a href=\"stdout.html\">" +
                    getString("TestSuite.ViewStdout.txt") + "</a><br>");
            File outFile = new File(reportDir, "stdout.html");
            DProUtil.createHTMLPage(outFile, "Stdout", tsr.getStdout(),
                    mainFile.getName(), cs);
        }
        if (info.getShowTestSuiteStderrOnMainPage()) {
            w.println("<a href=\"stderr.html\">" +
                    getString("TestSuite.ViewStderr.txt") + "</a><br>\n");
            File outFile = new File(reportDir, "stderr.html");
            DProUtil.createHTMLPage(outFile, "Stderr", tsr.getStderr(),
                    mainFile.getName(), cs);
        }
        w.println("<br></p>");

        debugPrint("... Linking to output files on main page");
        // The link to the output files is added only when _results is a directory that listFiles
        // can read and that holds at least one entry; a null or empty listing adds no link.
        File tempDir = new File(reportDir, "_results");
        debugPrint("... ... checking dir: " + tempDir.getAbsolutePath());
        if (tempDir.isDirectory()) {

            File[] contents = tempDir.listFiles();
            if (contents != null && contents.length > 0) {
                w.println("<a href=\"_results\">" +
                        getString("TestSuite.ViewOutputFiles.txt") + "</a><br>\n");
            }
        }
        w.println("<br></p>");

        // The no-argument SimpleDateFormat uses the default pattern and locale, so the date text
        // differs from machine to machine.
        String dateString = new SimpleDateFormat().format(new Date());
        String temp = getString("TestSuite.GeneratedDate.fmt.txt");
        temp = MessageFormat.format(temp, dateString);
        w.println("<em>" + temp + "</em>");

        w.println("</body>\n</html>");
        // The writer is flushed and closed only here, after all the pages linked above have been
        // created.
        w.flush();
        w.close();

        debugPrint("TestingHTMLReportMaker.createReport(): Exiting");
        // The result records the report directory, the _html report type and the ID of the results
        // it describes.
        ReportMakerResultsImpl res = new ReportMakerResultsImpl(reportDir, getReportType());
        res.setDescribedResultsID(results.getResultsID());
        return res;

    }

    /**
     * Writes one page per test. It has its own copy of the td.left style, a summary table filtered
     * by the on-test-page flags, an optional block for a failure, error, timeout or warning
     * description, optional associated files, and a link back to parentFileName.
     */
    private void createTestDescriptionPage(TestResult result, File outFile, String parentFileName,
                                           File reportDir,
                                           TestResultsReportInfo info,
                                           Charset cs) throws IOException {

        PrintWriter out = null;
        try {
            String testName = result.getName();
            out = new PrintWriter(new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(outFile), cs)));
            String temp = getString("TestResult.TestName.fmt.txt");
            // The title and heading share this formatted text, with the test name escaped before
            // it goes into the pattern.
            temp = MessageFormat.format(temp, escapeHtml(testName));

            out.println("<html>");
            out.println("<head>");
            out.println(DProUtil.getHTMLContentTypeMetaTag(cs));
            out.println("<!-- Note that JEditorPane does not support vertical-align -->");
            out.println("<style type=\"text/css\">");
            out.println("td.left {");
            out.println("  background-color: #CCCCFF;");
            out.println("  font-weight: bold;");
            out.println("  text-align: right;");
            out.println("  vertical-align: top;");
            out.println("  white-space: nowrap;");
            out.println("}");
            out.println("</style>");
            out.print("<title>");
            out.print(temp);
            out.println("</title>");
            out.println("<!-- Generated by Deployment Tester -->");
            out.println("</head>");
            out.println("<body>");

            //e.g. <h2><img src=\"testres.gif\"> Test: {0}</h2>
            out.print("<h2><img src=\"");
            out.print(TESTRES_GIF);
            out.print("\">");
            out.print("&nbsp;");
            out.print(temp);
            out.println("</h2>");
            out.println("<hr>");

            // These stay null for status 0 and for unknown statuses, and that is what skips the
            // description block further down.
            String extraTitle = null;
            String extra = null;

            out.println("<table>");
            addRow(out, "TestResult.Header.Name.txt", escapeHtml(testName));

            //Test Command (s)
            if (info.getShowTestCommandsOnTestPages()) {
                StringBuilder cmd = new StringBuilder();
                int count = result.getCommandCount();
                // Zero commands leave the cell empty. One command is printed bare, and more are
                // wrapped in an ordered list whose items are escaped one by one.
                switch (count) {
                    case 0:
                        break;
                    case 1: {
                        cmd.append(escapeHtml(result.getCommand(0).getCommand()));
                        break;
                    }
                    default: {
                        cmd.append("<ol>");
                        for (int i = 0; i < count; i++) {
                            CommandResults cr = result.getCommand(i);
                            cmd.append("<li>").
                                    append(escapeHtml(cr.getCommand())).
                                    append("</li>");
                        }
                        cmd.append("</ol>");
                        break;
                    }
                }
                addRow(out, "TestResult.Header.Command.txt", cmd.toString());
            }

            //Result
            StringBuilder res = new StringBuilder();
            int status = result.getResult();
            // Status 0 shows plain passed text, while statuses 1–4 show emphasised text and also
            // set up the description block. Any other status leaves the result cell empty.
            switch (status) {
                case 0: {
                    res.append(getString("TestResult.Result.Passed.txt"));
                    break;
                }
                case 1: {
                    res.append("<em>").
                            append(getString("TestResult.Result.Failed.txt")).
                            append("</em>");

                    extraTitle = getString("TestResult.NoFailureDesc.Title.txt");
                    // The description is made HTML-safe, and it is placed inside pre, so line
                    // breaks are kept. If the safe version is exactly empty, a localized
                    // placeholder in emphasis takes its place.
                    extra = DProUtil.getHTMLSafeVersion(result.getResultDescription(), false);
                    if (EMPTY_STR.equals(extra)) {
                        extra = getString("TestResult.NoFailureDesc.txt");
                        extra = "<em>" + extra + "</em>";
                    }
                    break;
                }
                case 2: {
                    res.append("<em>").
                            append(getString("TestResult.Result.Error.txt")).
                            append("</em>");

                    extraTitle = getString("TestResult.NoErrorDesc.Title.txt");
                    extra = DProUtil.getHTMLSafeVersion(result.getResultDescription(), false);
                    if (EMPTY_STR.equals(extra)) {
                        extra = getString("TestResult.NoErrorDesc.txt");
                        extra = "<em>" + extra + "</em>";
                    }
                    break;
                }
                case 3: {
                    res.append("<em>").
                            append(getString("TestResult.Result.TimeOut.txt")).
                            append("</em>");

                    extraTitle = getString("TestResult.NoTimeoutDescription.Title.txt");
                    extra = DProUtil.getHTMLSafeVersion(result.getResultDescription(), false);
                    if (EMPTY_STR.equals(extra)) {
                        extra = getString("TestResult.NoTimeoutDescription.txt");
                        extra = "<em>" + extra + "</em>";
                    }
                    break;
                }
                case 4: {
                    res.append("<em>").
                            append(getString("TestResult.Result.Warning.txt")).
                            append("</em>");

                    extraTitle = getString("TestResult.NoWarningDescription.Title.txt");
                    extra = DProUtil.getHTMLSafeVersion(result.getResultDescription(), false);
                    if (EMPTY_STR.equals(extra)) {
                        extra = getString("TestResult.NoWarningDescription.txt");
                        extra = "<em>" + extra + "</em>";
                    }
                    break;
                }
            }
            addRow(out, "TestResult.Header.Result.txt", res.toString());

            if (info.getShowTestDescriptionsOnTestPages()) {
                String desc = result.getDescription();
                // A null description is swapped for the empty string before escaping, so the row
                // shows nothing rather than the text null.
                if (desc == null) {
                    desc = EMPTY_STR;
                }
                addRow(out, "TestResult.Header.Description.txt", escapeHtml(desc));
            }

            if (info.getShowTestTimesOnTestPages()) {
                // Uses the same divide-by-1,000,000 conversion as the main page, so both pages
                // show the same time for a test.
                long millis = result.getTime() / 1000000L;
                String runTime = GetTimeSpanStringNodeHandler.formatElapsedTime(millis);
                addRow(out, "TestResult.Header.Time.txt", runTime);
            }

            if (info.getShowTestRCsOnTestPages()) {
                addRow(out, "TestResult.Header.ReturnCode.txt",
                        escapeHtml(result.getRC()));
                // Unlike the main page, no placeholder is used here for a missing expected RC.
                addRow(out, "TestResult.Header.ExpectedRC.txt",
                        escapeHtml(result.getExpectedRCs()));
            }

            out.println("</table><br>");

            //Last part (failure/error/timeout/warning description
            if (extra != null) {
                out.println("<hr>\n");
                out.print("<b>");
                out.print(extraTitle);
                out.println("</b>");
                out.print("<pre>");
                out.print(extra);
                out.println("</pre><br>");
            }

            if (info.getShowTestAssociatedFilesOnTestPages()) {

                int assocFileCount = result.getAssociatedFileCount();

                out.println("<hr>");
                out.print("<b>");
                out.print(getString("TestResult.Header.AssociatedFiles.txt"));
                out.println("</b>");
                out.println("<ul>");
                // An empty file list shows a single localized None item.
                if (assocFileCount == 0) {
                    out.print("   <li><em>");
                    out.print(getString("None.txt"));
                    out.println("</em>");
                } else {
                    for (int i = 0; i < assocFileCount; i++) {
                        AssociatedFile assocFile = result.getAssociatedFile(i);
                        printAssociatedFile(out, reportDir, assocFile);
                    }
                }

                out.println("</ul><br>");
            }

            //最后的链接 Back to main Result
            out.println("<hr>");
            out.print("<a href=\"");
            // parentFileName is passed in by createReport as index.html, and the page sits in the
            // same directory, so a bare relative link works.
            out.print(parentFileName);
            out.print("\">");
            out.print(getString("BackToResults.txt"));
            out.println("</a>");

            out.println("</body>");
            out.println("</html>");
        } finally {
            // Closing is attempted even if writing failed. An exception thrown while closing is
            // only printed, so it never hides the first exception.
            try {
                if (out != null) out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public String getReportType() {
        // This value is stored in the returned ReportMakerResults and shown by toString.
        return "_html";
    }

    /**
     * A file flagged onlyIfInResults is printed only when its location is relative to the results
     * output and a regular file with its name exists under reportDir/_results/outputFiles.
     * Otherwise nothing is written.
     */
    private void printAssociatedFile(PrintWriter w, File reportDir, AssociatedFile file) {
        String outputDir = "_results/outputFiles";
        boolean inResults = file.isLocationRelativeToResultsOutput();
        if (file.getOnlyIfInResults()) {
            if (!inResults) {
                return;
            }
            File dir = new File(reportDir, outputDir);
            File test = new File(dir, file.getName());
            if (!test.isFile()) {
                return;
            }
        }

        w.print("          <li>");
        // Files under the results output become relative links into _results/outputFiles. Other
        // files are listed by name only, with no link.
        if (inResults) {
            String path = outputDir + "/" + file.getName();
            w.print("<a href='" + escapeHtml(path) + "'>");
            w.print(escapeHtml(file.getName()));
            w.print("</a>");
        } else {
            w.print(escapeHtml(file.getName()));
        }
        w.println("</li>");
    }

    /**
     * Writes the head shared by index.html: the charset meta tag, styles for labels, headers and
     * row stripes, the sorttable.js script and the page title. The title is inserted as given,
     * without escaping.
     */
    private void printReportHeader(PrintWriter w, Charset cs,
                                   FormattedResults results, String title) {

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
        w.println("\t  background-color: #EEEEEE;");
        w.println("}");
        w.println("a.sortheader {");
        w.println("  font-weight: bold;");
        w.println("  text-decoration: none;");
        w.println("}");
        w.println("</style>");
        // This loads the script that copyTableSortingResources placed in the report directory, and
        // that script makes the sortable table work.
        w.println("<script language=\"javascript\" type=\"text/javascript\" src=\"sorttable.js\"></script>");
        w.println("<!-- Generated by Deployment Tester -->");
        w.println("<!-- Server:       " + ProviderFactory.getLocalProviderName() + "-->");
        w.println("<!-- DPRO version: " + DProUtil.getLocalDPROVersion() + " -->");
        // results.getFile() must not be null here, or writing the header fails. The absolute path
        // of the results file is written into the page source.
        w.println("<!-- Results file: " + results.getFile().getAbsolutePath() + "-->");
        w.println("<title>" + title + "</title>");
        w.println("</head>");
    }

    @Override
    public String toString() {
        // For example, this returns [TestingHtmlReportMaker: reportType=_html].
        return "[TestingHtmlReportMaker: reportType=" + getReportType() + "]";
    }

}
