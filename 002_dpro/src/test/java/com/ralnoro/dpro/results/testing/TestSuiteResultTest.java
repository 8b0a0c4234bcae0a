/*
 * Builds TestSuiteResult objects from hand-written results XML and checks what they report. The
 * read helper parses a string into a DOM and hands its root element to TestSuiteResult.read. The
 * first test checks the counts, the suite fields and each test's fields. The second feeds in
 * malformed fragments and expects an InvalidResultFileException naming the bad value. The third
 * writes a suite with FormatterWriterImpl, keeps the formatter's inner XML and reads it back.
 */
package com.ralnoro.dpro.results.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.formatter.FormatterWriterImpl;
import com.ralnoro.dpro.results.InvalidResultFileException;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * What the test reports read from a results file (DProResults, as the client collects it): the
 * suite's data, the test counts and each test's pass, fail, error, timeout or warning.
 */
public class TestSuiteResultTest {

   /**
    * The root element's name is not checked here, so the malformed cases can wrap their fragments
    * in a bare <r> element.
    */
   private static TestSuiteResult read(String xml) throws Exception {
      Document doc = DProUtil.stringToXMLDoc(xml);
      TestSuiteResult tsr = new TestSuiteResult();
      tsr.read(doc, doc.getDocumentElement());
      return tsr;
   }

   /**
    * Only the name and result vary; every result built here has time 5, rc 3, expected range 0-2
    * and an empty warning attribute.
    */
   private static String test(String name, String result) {
      return "<testResult name=\"" + name + "\" result=\"" + result + "\" time=\"5\"><rc value=\"3\" expected=\"0-2\" warning=\"\"/></testResult>";
   }

   @Test
   public void countsAndSuiteDataComeFromTheResultsFile() throws Exception {
      TestSuiteResult tsr = read("<DProResults type=\"tests\"><params><param name=\"startTime\">1000</param></params><reportInfo></reportInfo>"
            + "<params><param name=\"desc\"/><param name=\"name\">first</param><param name=\"server\">h:1</param></params>"
            + test("p1", "pass") + test("f", "fail") + test("e", "error")
            + "<reportInfo><field data=\"numberTests\">false</field></reportInfo>"
            + "<params><param name=\"name\">second</param></params>" + test("t", "timeout") + test("w", "warning") + test("p2", "pass")
            + "<testResult name=\"d\" result=\"fail\"><errorDesc>why</errorDesc></testResult>"
            + "<params><param name=\"endTime\">4000</param></params></DProResults>");

      // There are seven testResult elements: two pass (p1, p2), two fail (f, d) and one each of
      // error, timeout and warning.
      assertEquals(7, tsr.getTestResultCount());
      assertEquals(2, tsr.getPassCount());
      assertEquals(2, tsr.getFailureCount());
      assertEquals(1, tsr.getErrorCount());
      assertEquals(1, tsr.getTimeoutCount());
      assertEquals(1, tsr.getWarningCount());
      // later params win; an empty desc reads as no description
      assertEquals("second", tsr.getName());
      assertNull(tsr.getDescription());
      // startTime 1000 comes from the first params block and endTime 4000 from the last, so the
      // span is 3000.
      assertEquals(3000, tsr.getEndTime() - tsr.getStartTime());
      assertFalse(tsr.getReportInfo().getNumberTestsOnMainPage());
      // Results are indexed in document order, so index 1 is "f", and its rc comes back as the
      // string "3".
      TestResult f = tsr.getTestResult(1);
      assertEquals("3", f.getRC());
      assertEquals("0-2", f.getExpectedRCs());
      assertEquals(5, f.getTime());
      // Index 6 is "d", which has neither a time attribute nor an rc element; -1 and "-" are what
      // read gives for those absences.
      TestResult d = tsr.getTestResult(6);
      assertEquals(-1, d.getTime());
      assertEquals("-", d.getExpectedRCs());
      assertEquals("why", d.getResultDescription());
   }

   @Test
   public void malformedResultsAreRejected() throws Exception {
      // Each case pairs a fragment with text the exception message must contain: an unknown result
      // value, an unknown reportInfo field and a non-numeric command time.
      String[][] cases = { { test("x", "maybe"), "maybe" },
            { "<reportInfo><field data=\"showEverything\">true</field></reportInfo>", "showEverything" },
            { "<testResult name=\"x\" result=\"pass\"><commands><item><command>c</command><time>soon</time></item></commands></testResult>", "soon" } };
      for (String[] c : cases) {
         try {
            read("<r>" + c[0] + "</r>");
            // This is reached only if read accepted the fragment.
            fail("accepted " + c[0]);
         }
         catch (InvalidResultFileException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
         }
      }
   }

   @Test
   public void aSuiteWrittenByAFormatterReadsBackTheSame() throws Exception {
      TestSuiteResult tsr = new TestSuiteResult("suite", "about", "h:2");
      String[] results = { "pass", "fail", "error", "timeout", "warning" };
      for (int i = 0; i < results.length; i++) {
         TestResult tr = new TestResult(results[i]);
         // The index i doubles as the result code, so the round trip at the end checks that codes
         // 0 to 4 read back as pass, fail, error, timeout and warning.
         tr.setResult(i);
         tr.setRC(i);
         // Only the warning test carries warning RCs.
         tr.setWarningRCs(i == 4 ? "4" : null);
         tsr.addTestResult(tr);
      }
      // The suite time written is 30 - 10 = 20, which the last assertion looks for.
      tsr.setStartTime(10);
      tsr.setEndTime(30);
      FormatterWriterImpl writer = new FormatterWriterImpl();
      writer.write(tsr);
      // the client keeps what is inside DProFormatterOutput
      String xml = writer.getXML().replaceAll("(?s).*<DProFormatterOutput>(.*)</DProFormatterOutput>.*", "$1");

      TestSuiteResult back = read("<DProResults>" + xml + "</DProResults>");
      assertEquals("about", back.getDescription());
      for (int i = 0; i < results.length; i++) {
         assertEquals(results[i], back.getTestResult(i).getResultString());
         assertEquals("" + i, back.getTestResult(i).getRC());
         // No individual times were set, so each reads back as -1, the same as a missing time
         // attribute.
         assertEquals(-1, back.getTestResult(i).getTime());
      }
      assertEquals("4", back.getTestResult(4).getWarningRCs());
      assertTrue(xml, xml.contains("<param name=\"time\">20</param>"));
   }
}
