/*
 * Runs the batch client on generated contract files in a temporary folder, then checks the result
 * files, reports and console text it produces. setUp sends System.out and System.err into one
 * buffer that output() reads, and tearDown puts both streams back. contract() prefixes each body
 * with a container "T" at the temp root, so the relative paths in the bodies and in read() and
 * write() point to the same place. Most tests run the client in this JVM through run().
 * runInOwnInstall() starts a separate JVM with a copied Config directory whose two files get extra
 * lines. report(), format() and param() build XML fragments that the test bodies join into
 * contracts.
 */
package com.ralnoro.dpro.bclient;

import static com.ralnoro.dpro.bclient.BatchClientTestSupport.SCHEMA_1_6;
import static com.ralnoro.dpro.bclient.BatchClientTestSupport.run;
import static com.ralnoro.dpro.bclient.BatchClientTestSupport.writeContract;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Results collected by the batch client, the Format service with the standard and a test suite's
 * own formatters, the reports made from the results, the Groovy service and action, and Xslt.
 */
public class ResultsReportsTest {

   /**
    * JUnit creates the folder before each test and deletes it afterwards, so every test starts
    * with an empty root.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Collects stdout and stderr of the in-process client and the merged output of a child JVM, and
    * keeps growing through a test.
    */
   private final ByteArrayOutputStream out = new ByteArrayOutputStream();

   private PrintStream oldOut;

   private PrintStream oldErr;

   private File dir;

   @Before
   public void setUp() {
      oldOut = System.out;
      oldErr = System.err;
      // Autoflush pushes printed text into the buffer at once, so output() sees it without an
      // explicit flush.
      System.setOut(new PrintStream(out, true));
      // Both streams share one buffer, so a message is found whichever stream printed it.
      System.setErr(new PrintStream(out, true));
      dir = tmp.getRoot();
   }

   @After
   public void tearDown() {
      System.setOut(oldOut);
      System.setErr(oldErr);
      // loadAndShowReports sets this property. System properties are JVM-wide, so it is cleared to
      // keep it from reaching later tests.
      System.clearProperty("displayReport");
   }

   private String output() {
      // Decodes everything buffered so far, so a call after a run also includes any output printed
      // before it.
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
   }

   private void write(String name, String text) throws Exception {
      File f = new File(dir, name);
      // Creates missing parent directories, so nested names such as "out/sub/b.log" can be
      // written.
      f.getParentFile().mkdirs();
      Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
   }

   private String read(String name) throws Exception {
      return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
   }

   /** A contract whose default container "T" is the temp folder. */
   private File contract(String name, String body) throws Exception {
      // The body follows the container lines unchanged. Each call writes its own file name, so one
      // test can build several contracts.
      return writeContract(dir, name, SCHEMA_1_6, "<openContainer id=\"T\" dir=\"" + dir.getPath() + "\"/><defaultContainer id=\"T\"/>\n" + body);
   }

   private int runContract(String body) throws Exception {
      // Returns the client's exit code. The tests below expect 0 on success, and 2 and 4 when two
      // or four contracts fail.
      return run("-contract", contract("c.xml", body).getPath());
   }

   /**
    * Runs the batch client in a JVM of its own, in an install with a copy of this Config plus the
    * given provider.config and prodinstalls.config lines (the in-process provider reads them once).
    */
   private int runInOwnInstall(String providerConfig, String prodInstalls, String body) throws Exception {
      File config = new File(dir, "own/Config");
      config.mkdirs();
      // "Config" is relative to the test's working directory. Only its direct entries are copied.
      for (File f : new File("Config").listFiles()) {
         Files.copy(f.toPath(), new File(config, f.getName()).toPath());
      }
      // APPEND without CREATE needs provider.config to exist already in the copied Config. The
      // leading newline keeps the added line separate when the file lacks a final newline.
      Files.write(new File(config, "provider.config").toPath(), ("\n" + providerConfig + "\n").getBytes(), StandardOpenOption.APPEND);
      Files.write(new File(config, "prodinstalls.config").toPath(), ("\n" + prodInstalls + "\n").getBytes(), StandardOpenOption.APPEND);
      // The child uses the same java binary and class path, runs headless, and gets a user.home
      // inside the temp folder. Its working directory is the parent of the copied Config.
      Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
            "-Djava.awt.headless=true", "-Duser.home=" + new File(dir, "home"), BatchClient.class.getName(), "-contract",
            contract("c.xml", body).getPath()).directory(config.getParentFile()).redirectErrorStream(true).start();
      // Reads until the child closes its output, with stderr merged in, so this returns only once
      // the child stops writing.
      p.getInputStream().transferTo(out);
      // Waits at most 60 seconds, so a hung child fails the test instead of blocking it.
      assertTrue("batch client did not end", p.waitFor(60, TimeUnit.SECONDS));
      return p.exitValue();
   }

   private static String report(String results, String reportDir, String type) {
      // The report directory name also serves as the reportID. Because the contract lies in the
      // temp root, ${_contractDir} places the report there.
      return "<createReport results=\"" + results + "\" reportID=\"" + reportDir + "\"><dir>${_contractDir}/" + reportDir
            + "</dir><reportType>" + type + "</reportType></createReport>\n";
   }

   private static String format(String type, String params) {
      // Every formatter call writes into the results collection "R" and fails the contract if
      // formatting fails.
      return "<Format formatType=\"" + type + "\" resultsCollection=\"R\" failIfFailure=\"true\"><params>" + params + "</params></Format>\n";
   }

   private static String param(String name, String value) {
      return "<param name=\"" + name + "\">" + value + "</param>";
   }

   @Test
   public void resultsAreCollectedIntoOneResultsFile() throws Exception {
      write("out/a.txt", "one");
      write("out/sub/b.log", "two");
      // tokenIter runs addToResults once for each of S1 and S2, so the results get two step params
      // and two rounds of output files.
      String body = "<startResults id=\"R\" type=\"processFlow\"><reportInfo><field data=\"numberTests\">false</field></reportInfo>"
            + "<params>" + param("name", "${s}") + "</params></startResults><tokenIter toSplit=\"S1,S2\" delimiter=\",\" variable=\"s\">\n"
            + "<addToResults id=\"R\"><outputFiles><fileSet container=\"T\" subDir=\"out\"><include name=\"*.txt\"/></fileSet>"
            + "<fileSet container=\"T\" subDir=\"out\"><include name=\"sub/*\"/></fileSet>"
            + "</outputFiles><params>" + param("step", "${s}") + "</params></addToResults></tokenIter>\n"
            + "<endResults id=\"R\"><params>" + param("final", "yes") + "</params></endResults>\n" + report("R", "rep", "_text");

      // The buffered output is the assertion message, so a failing run shows the client's log.
      assertEquals(output(), 0, runContract(body));
      String xml = read("rep/.results.xml");
      assertTrue(xml, xml.contains("<DProResults version=\"1.0\" type=\"processFlow\">") && xml.trim().endsWith("</DProResults>")
            && xml.contains("<param name=\"startTime\">") && xml.contains("<param name=\"endTime\">"));
      assertTrue(xml, xml.contains("<field data=\"numberTests\">false</field>") && xml.contains(param("step", "S1"))
            && xml.contains(param("step", "S2")) && xml.contains(param("final", "yes")));
      // Output files keep their path relative to the fileSet's subDir, so "sub/b.log" keeps its
      // sub folder.
      assertEquals("one", read("rep/_results/outputFiles/a.txt"));
      assertEquals("two", read("rep/_results/outputFiles/sub/b.log"));
      assertTrue(read("rep/index.txt").startsWith("Process Flow report"));
   }

   @Test
   public void serviceAndWorkspaceJobFormattersTurnAServiceLogIntoATest() throws Exception {
      // Echo writes echo.log, which the two formatters below then read as the log of a service
      // run.
      String body = "<startResults id=\"R\" type=\"tests\"/><Echo serviceLog=\"echo.log\" failIfFailure=\"true\">echoed</Echo>\n"
            + format("service", param("serviceLog", "echo.log") + param("testSuiteName", "Suite") + param("testName", "asService"))
            + format("workspaceJob", param("serviceLog", "echo.log") + param("testName", "asJob") + param("passingRCs", "1-3")
                  + param("resultDescriptionForRC_0", "zero was not expected"))
            + "<endResults id=\"R\"/>\n" + report("R", "rep", "_text");

      assertEquals(output(), 0, runContract(body));
      String text = read("rep/index.txt");
      // The service test passes. The workspaceJob test fails, because return code 0 lies outside
      // its passingRCs range 1-3.
      assertTrue(text, text.contains("Tests run:\t2") && text.contains("Passed:\t\t1") && text.contains("Failures:\t1"));
      assertTrue(text, text.contains("asService      Yes      0      0") && text.contains("asJob      No      0      1-3"));
      String xml = read("rep/.results.xml");
      // The description given for return code 0 and the echoed text both reach the results file.
      assertTrue(xml, xml.contains("Workspace Server job") && xml.contains("zero was not expected") && xml.contains("echoed"));
   }

   @Test
   public void junitFormatterAndHtmlReport() throws Exception {
      // Shared by the failing and the erroring test case.
      String rc = "<rc value=\"1\" expected=\"0\" warning=\"\"/>";
      write("junit/run.xml", "<TestSuiteResults><params>" + param("name", "JU") + "</params><testResult name=\"t1\" result=\"pass\"/>"
            + "<testResult name=\"t2\" result=\"fail\">" + rc + "<errorDesc>expected x</errorDesc></testResult>"
            + "<testResult name=\"t3\" result=\"error\">" + rc + "</testResult></TestSuiteResults>");
      String body = "<startResults id=\"R\" type=\"tests\"/>\n" + format("junit", param("junitResults", "junit/run.xml"))
            + "<endResults id=\"R\"/>\n" + report("R", "html", "_html");

      assertEquals(output(), 0, runContract(body));
      String html = read("html/index.html");
      // The failing case t2 gets a page of its own, and the check below finds its error text in a
      // pre block.
      assertTrue(html, html.contains("<td>JU</td>") && html.contains("src=\"sorttable.js\"") && html.contains("<a href=\"t2.html\">t2</a>"));
      assertTrue(html, html.contains("src=\"passed.gif\"") && html.contains("src=\"failed.gif\"") && html.contains("src=\"error.gif\""));
      assertTrue(read("html/t2.html").contains("<pre>expected x</pre>"));
      // Each static file the HTML report refers to must be present in the report directory and
      // non-empty.
      for (String f : new String[] { "sorttable.js", "passed.gif", "failed.gif", "error.gif", "testres.gif", "arrowup.png", "arrowdown.png", "arrownone.png" }) {
         assertTrue(f, new File(dir, "html/" + f).length() > 0);
      }
   }

   @Test
   public void defaultAndXsltFormatters() throws Exception {
      // Two items, so the stylesheet's count below comes out as 2.
      write("in.xml", "<r><item/><item/></r>");
      write("f.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:param name=\"label\"/>"
            + "<xsl:template match=\"/\"><OQ><count label=\"{$label}\"><xsl:value-of select=\"count(r/item)\"/></count></OQ></xsl:template></xsl:stylesheet>");
      String body = "<startResults id=\"R\" type=\"tests\"/>\n" + format("default", "")
            + format("xslt", param("inputFile", "in.xml") + param("xsltFile", "f.xsl") + param("outputFile", "x.out") + param("label", "L1"))
            + "<endResults id=\"R\"/>\n" + report("R", "rep", "_text");

      assertEquals(output(), 0, runContract(body));
      String xml = read("rep/.results.xml");
      // The default formatter adds a name param of "Default Results". The Xslt output appears with
      // its count element, but without its OQ root element.
      assertTrue(xml, xml.contains(param("name", "Default Results")) && xml.contains("<count label=\"L1\">2</count>") && !xml.contains("<OQ>"));
   }

   /** A test suite directory with a Formatters.xml and a ReportMakers.xml of its own. */
   private String testSuite() throws Exception {
      // The script prints an extOut element carrying its two arguments and FMT_VAR. It needs a
      // POSIX sh and the executable bit set next.
      write("suite/ext.sh", "#!/bin/sh\necho \"<extOut arg1=\\\"$1\\\" arg2=\\\"$2\\\" env=\\\"$FMT_VAR\\\"/>\"\n");
      new File(dir, "suite/ext.sh").setExecutable(true);
      // The script adds tests with result 0, 1 and 2, which the text report later counts as one
      // passed, one failure and one error.
      write("suite/fmt.groovy", "import com.ralnoro.dpro.results.testing.*\ndef tsr = new TestSuiteResult(parameters.testSuiteName, null, 'h')\n"
            + "['p', 'f', 'e'].eachWithIndex { n, i -> def tr = new TestResult(n); tr.setResult(i); tsr.addTestResult(tr) }\n"
            + "writer.write(tsr)\n");
      write("suite/rm.groovy", "new File(reportDir, 'index.txt').write('groovy report of ' + results.getResultsID(), cs.name())");
      // The two %s slots take the root element name and the schema file name.
      String head = "<?xml version=\"1.0\"?><%s version=\"1.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
            + "xsi:noNamespaceSchemaLocation=\"http://www.ralnoro.com/xml/schema/dpro/%s.xsd\">\n";
      write("suite/Formatters.xml", String.format(head, "Formatters", "formatters-1.6")
            + "<ExternalProcessBasedResultsFormatter><command>ext.sh</command><formatType>ext</formatType><args><arg type=\"text\">fromFile</arg></args>"
            + "<environmentVars append=\"true\"><var name=\"FMT_VAR\">set</var></environmentVars></ExternalProcessBasedResultsFormatter>\n"
            + "<GroovyScriptResultsFormatter><formatType>groovyTests</formatType><scriptFile>fmt.groovy</scriptFile></GroovyScriptResultsFormatter></Formatters>");
      write("suite/ReportMakers.xml", String.format(head, "ReportMakers", "report-makers-1.6")
            + "<GroovyScriptReportMaker name=\"m\"><scriptFile characterSet=\"UTF-8\">rm.groovy</scriptFile><resultsType>tests</resultsType>"
            + "<reportType>_groovy</reportType></GroovyScriptReportMaker></ReportMakers>");
      // The return value is the line that runInOwnInstall appends to prodinstalls.config.
      return "dir|suite|" + new File(dir, "suite").getPath();
   }

   @Test
   public void formattersAndReportMakerFromATestSuitesOwnFiles() throws Exception {
      // The arg from Formatters.xml comes first and commandLineArgs second, as the extOut check
      // shows.
      String body = "<startResults id=\"R\" type=\"tests\"/>\n" + format("ext", param("commandLineArgs", "fromParam"))
            + format("groovyTests", param("testSuiteName", "GS")) + "<endResults id=\"R\"/>\n"
            + "<createReport results=\"R\" reportID=\"G\"><dir>${_contractDir}/g</dir><fromResults results=\"R\" delete=\"false\"/>"
            + "<reportType>_groovy</reportType></createReport>\n" + report("R", "rep", "_text");

      // The test suite's own Formatters.xml and ReportMakers.xml are only used in the separate
      // install, whose prodinstalls.config names the suite directory.
      assertEquals(output(), 0, runInOwnInstall("", testSuite(), body));
      assertTrue(read("rep/.results.xml").contains("<extOut arg1=\"fromFile\" arg2=\"fromParam\" env=\"set\"/>"));
      String text = read("rep/index.txt");
      assertTrue(text, text.contains("Test suite:\tGS") && text.contains("Tests run:\t3") && text.contains("Passed:\t\t1")
            && text.contains("Failures:\t1") && text.contains("Errors:\t\t1"));
      // The Groovy report maker writes index.txt using the results ID. delete="false" leaves the
      // results in place for the _text report after it.
      assertEquals("groovy report of R", read("g/index.txt"));
      // .dproReport records the report type, which loadReport compares against the expected type.
      assertTrue(read("g/.dproReport").contains("ReportType=_groovy"));
   }

   @Test
   public void loadAndShowReports() throws Exception {
      // With this property set, showReport prints the loaded text report, and the checks below
      // find it in the buffered output.
      System.setProperty("displayReport", "true");
      String body = "<startResults id=\"R\" type=\"tests\"/><Echo serviceLog=\"e.log\" failIfFailure=\"true\">x</Echo>\n"
            + format("service", param("serviceLog", "e.log") + param("testSuiteName", "Shown suite")) + "<endResults id=\"R\"/>\n"
            + report("R", "text", "_text")
            + "<loadReport reportID=\"L\" reportType=\"_text\"><fromDir>${_contractDir}/text</fromDir></loadReport>\n"
            + "<showReport report=\"L\"/>\n";

      assertEquals(output(), 0, runContract(body));
      String o = output();
      // The printed report carries the suite name given to the service formatter.
      assertTrue(o, o.contains("Test suite:\tShown suite") && o.contains("Tests run:\t1"));
   }

   @Test
   public void reportsOfUnknownTypesOrUnfinishedResultsAreRefused() throws Exception {
      // Three faults in one contract: a report made before endResults, a _pdf report with no
      // maker, and loading a _text report as _html.
      String body = "<startResults id=\"R\" type=\"tests\"/>\n" + report("R", "early", "_text") + "<endResults id=\"R\"/>\n"
            + report("R", "pdf", "_pdf") + report("R", "text", "_text")
            + "<loadReport reportID=\"L\" reportType=\"_html\"><fromDir>${_contractDir}/text</fromDir></loadReport>\n";

      // the client reports these errors; the contract itself goes on
      assertEquals(output(), 0, runContract(body));
      String o = output();
      // Each fault is reported, and the run still ends with exit code 0.
      assertTrue(o, o.contains("The results R have not completed yet.") && o.contains("The report is of type _text, but type _html was expected.")
            && o.contains("there is no report maker for results of type tests and reports of type _pdf"));
   }

   @Test
   public void groovyIsRefusedWhileNotEnabled() throws Exception {
      // the install's Config/provider.config has GroovyEnabled=false
      File service = contract("s.xml", "<Groovy failIfFailure=\"true\"><script>1</script></Groovy>");
      // Each file is a separate contract, and both run in one client call.
      File action = contract("a.xml", "<groovy><script>1</script></groovy>");

      // Both contracts fail, giving exit code 2.
      assertEquals(2, run("-contract", service.getPath(), action.getPath()));
      String o = output();
      assertTrue(o, o.contains("The Groovy service cannot run, because Groovy is not enabled") && o.contains("groovy: Groovy is not enabled"));
   }

   @Test
   public void groovyServiceAndActionRunWhenEnabled() throws Exception {
      // The script file sees the initial variable greeting and a bound container whose directory
      // is the temp root.
      write("s.groovy", "return 'file:' + greeting + ':' + container.getDirectory()");
      // Initial variables reach the script as strings, so toInteger() is needed before 40 + 2.
      String body = "<Groovy outputVar=\"o1\" failIfFailure=\"true\"><script>return 'sum=' + (a.toInteger() + 2)</script>"
            + "<initialVars><var name=\"a\">40</var></initialVars></Groovy>\n"
            + "<Groovy outputVar=\"o2\" failIfFailure=\"true\"><scriptFile characterSet=\"UTF-8\">s.groovy</scriptFile>"
            + "<initialVars><var name=\"greeting\">hi</var></initialVars></Groovy>\n"
            + "<groovy outputVar=\"o3\"><script>session.setVariableValue('fromScript', 'yes'); return 6 * 7</script></groovy>\n"
            + "<info text=\"[${o1} ${o2} ${o3} ${fromScript}]\"/>";

      // GroovyEnabled=true is appended to the separate install's provider.config.
      assertEquals(output(), 0, runInOwnInstall("GroovyEnabled=true", "", body));
      // o3 is 6 * 7 = 42, and fromScript was set by the action through session.setVariableValue.
      assertTrue(output(), output().contains("[sum=42 file:hi:" + dir.getPath() + " 42 yes]"));
   }

   @Test
   public void xsltFromEachKindOfInputWithParams() throws Exception {
      // Each file's v element holds the last character of its name: a, b, s and d.
      for (String f : new String[] { "in/a", "in/b", "in/sub/s", "dirin/d" }) {
         write(f + ".xml", "<doc><v>" + f.charAt(f.length() - 1) + "</v></doc>");
      }
      // Writing an empty file here creates the out directory.
      write("out/keep", "");
      write("t.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"text\"/>"
            + "<xsl:param name=\"p1\" select=\"'none'\"/><xsl:param name=\"p2\" select=\"'none'\"/><xsl:template match=\"/\">"
            + "<xsl:value-of select=\"doc/v\"/>,<xsl:value-of select=\"$p1\"/>,<xsl:value-of select=\"$p2\"/></xsl:template></xsl:stylesheet>");
      String body = "<fileList id=\"fl\"><file>in/a.xml</file><file>in/b.xml</file></fileList>\n"
            + "<fileSet id=\"fs\" subDir=\"in\"><include name=\"sub/*.xml\"/></fileSet>\n"
            + "<Xslt failIfFailure=\"true\"><fromFile>in/a.xml</fromFile><xslt>t.xsl</xslt><toFile>out/one.txt</toFile>"
            + "<param name=\"p1\" value=\"v1\"/><param name=\"p2\" location=\"t.xsl\"/></Xslt>\n"
            + "<Xslt failIfFailure=\"true\"><fromDir>dirin</fromDir><fromFileList>fl</fromFileList><fromFileSet>fs</fromFileSet>"
            + "<xslt>t.xsl</xslt><toDir>out/many</toDir></Xslt>";

      assertEquals(output(), 0, runContract(body));
      // The value of p2 comes from location, so the stylesheet receives the absolute path of
      // t.xsl.
      assertEquals("a,v1," + new File(dir, "t.xsl").getPath(), read("out/one.txt"));
      // Files from fromDir land directly in toDir, fileList entries keep their listed path
      // (in/b.xml), and fileSet entries keep the path below the set's subDir (sub/s.xml). Unset
      // params fall back to 'none'.
      assertEquals("d,none,none b,none,none s,none,none", read("out/many/d.xml") + " " + read("out/many/in/b.xml") + " " + read("out/many/sub/s.xml"));
   }

   @Test
   public void xsltErrorsAreReportedFromItsBundle() throws Exception {
      write("in/a.xml", "<doc/>");
      write("in/b.xml", "<doc/>");
      write("bad.xsl", "not a stylesheet");
      String x = "<Xslt failIfFailure=\"true\">";
      File two = contract("two.xml", "<fileList id=\"fl\"><file>in/a.xml</file><file>in/b.xml</file></fileList>"
            + x + "<fromFileList>fl</fromFileList><xslt>bad.xsl</xslt><toFile>x.txt</toFile></Xslt>");
      File noXslt = contract("noXslt.xml", x + "<fromFile>in/a.xml</fromFile></Xslt>");
      File noDir = contract("noDir.xml", x + "<fromDir>missing</fromDir><xslt>bad.xsl</xslt><toDir>o</toDir></Xslt>");
      File bad = contract("bad.xml", x + "<fromFile>in/a.xml</fromFile><xslt>bad.xsl</xslt><toFile>x.txt</toFile></Xslt>");

      // Each of the four contracts fails, giving exit code 4.
      assertEquals(4, run("-contract", two.getPath(), noXslt.getPath(), noDir.getPath(), bad.getPath()));
      String o = output();
      // toFile takes only one input file, and the fileList gives two.
      assertTrue(o, o.contains("The Xslt service can write only one input file to toFile, but 2 input files were given."));
      assertTrue(o, o.contains("The Xslt service needs the parameter xslt, which was not specified."));
      assertTrue(o, o.contains("The Xslt service cannot read the input directory " + new File(dir, "missing").getPath()));
      // The message names both the input file and the stylesheet by their absolute paths.
      assertTrue(o, o.contains("The Xslt service could not transform " + new File(dir, "in/a.xml").getPath() + " with the stylesheet "
            + new File(dir, "bad.xsl").getPath() + ":"));
   }
}
