/*
 * Writes contract files under a temporary folder and runs them in-process through
 * BatchClientTestSupport.run. System.out is captured into a buffer, and System.in is replaced so
 * that input actions read canned lines. The first test runs one long contract body under both
 * schema versions; the body verifies itself with check blocks that exit with an error showing the
 * actual values. A zero failure count plus the two info lines therefore prove every check passed.
 * The second test runs nine broken contracts in one command line and looks for each expected
 * message in the captured output.
 */
package com.ralnoro.dpro.bclient;

import static com.ralnoro.dpro.bclient.BatchClientTestSupport.SCHEMA_1_5;
import static com.ralnoro.dpro.bclient.BatchClientTestSupport.SCHEMA_1_6;
import static com.ralnoro.dpro.bclient.BatchClientTestSupport.run;
import static com.ralnoro.dpro.bclient.BatchClientTestSupport.writeContract;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The contract language's variable and control-flow actions, run through the batch client in
 * both schema versions, and the messages of contracts with mistakes the code checks. The
 * contracts check their own results: a wrong value ends the contract with an exit error.
 */
public class ContractLanguageTest {

   /**
    * The root doubles as the contracts' ${_contractDir}, where the first test also writes
    * vars.properties and lines.txt.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * JUnit creates a new test instance per test, so each test starts with an empty buffer.
    */
   private final ByteArrayOutputStream out = new ByteArrayOutputStream();

   private PrintStream oldOut;

   private InputStream oldIn;

   /**
    * The real streams are saved here and restored after each test, so output capture and the
    * replaced System.in do not leak into other tests.
    */
   @Before
   public void captureOutput() {
      oldOut = System.out;
      oldIn = System.in;
      // Autoflush makes printed lines reach the buffer before output() reads it.
      System.setOut(new PrintStream(out, true));
   }

   @After
   public void restoreOutput() {
      System.setOut(oldOut);
      System.setIn(oldIn);
   }

   /**
    * This decodes the buffer with the platform's default charset.
    */
   private String output() {
      return new String(out.toByteArray());
   }

   /** Ends the contract with "name: value" unless the test holds. */
   private static String check(String test, String what) {
      // The exit runs only when the test is false, and the ${...} in what are expanded at that
      // point. For example, if k stopped at 2, check("${k} == 3", "while/callMacro: ${k}") ends
      // the contract with "while/callMacro: 2".
      return "<unless test=\"" + test + "\"><exit errorDescription=\"" + what + "\"/></unless>\n";
   }

   /**
    * Expected values traced: the ifNull set leaves a as "Hello World"; toggle gives "hELLO wORLD";
    * the non-global regex o(r?) hits the first "o", with an empty group, giving "Hell0 World"; an
    * empty text search inserts "-" once at the front, so "ab" becomes "-ab"; "p1 p2  p3" split on
    * \s+ yields three tokens indexed from 0; varIter sees variable names, tok0 to tok2; 3723000 ms
    * is 3600 + 120 + 3 seconds; the second until never runs its body because k is already 6; in
    * choose, "6" first matches ^[0-9]$, so the result is "digit"; a bare exit ends the contract
    * before the final failing exit.
    */
   private static final String VARIABLES_AND_CONTROL_FLOW = ""
         + "<workUnit name=\"vars\" type=\"test\">\n"
         + "<set name=\"a\" value=\"Hello World\"/><set name=\"a\" value=\"x\" ifNull=\"true\"/>\n"
         + "<set name=\"b\">  padded  </set>\n"
         + "<trimWhitespace variable=\"b\" leading=\"true\" trailing=\"true\" resultVar=\"bt\"/>\n"
         + "<varCopy fromVar=\"a\" toVar=\"c\"/><changeCase variable=\"c\" toCase=\"upper\"/>\n"
         + "<changeCase variable=\"a\" toCase=\"toggle\" resultVar=\"tog\"/>\n"
         + check("${a} -eq 'Hello World' &amp;&amp; ${bt} -eq 'padded' &amp;&amp; ${c} -eq 'HELLO WORLD' &amp;&amp; ${tog} -eq 'hELLO wORLD'",
               "set/trim/changeCase: ${a} [${bt}] ${c} ${tog}")
         + "<unset name=\"c\"/>\n" + check("${c} -eq 'null'", "unset: ${c}")
         + "<varMatch variable=\"a\" pattern=\"(\\w+) (\\w+)\" result=\"m\" ignoreCase=\"false\"><captureGroup group=\"2\" variable=\"second\"/></varMatch>\n"
         + "<set name=\"s\" value=\"a-b-a-b\"/>\n"
         + "<varSubstitute variable=\"s\" type=\"text\" searchFor=\"a\" replaceWith=\"X\" global=\"true\" ignoreCase=\"false\"/>\n"
         + "<varSubstitute variable=\"a\" type=\"regex\" searchFor=\"o(r?)\" replaceWith=\"0$1\" global=\"false\" ignoreCase=\"false\"/>\n"
         + "<set name=\"e\" value=\"ab\"/><varSubstitute variable=\"e\" type=\"text\" searchFor=\"\" replaceWith=\"-\" global=\"true\" ignoreCase=\"false\"/>\n"
         + check("${m} -eq 'true' &amp;&amp; ${second} -eq 'World' &amp;&amp; ${s} -eq 'X-b-X-b' &amp;&amp; ${a} -eq 'Hell0 World' &amp;&amp; ${e} -eq '-ab'",
               "varMatch/varSubstitute: ${m} ${second} ${s} ${a} ${e}")
         + "<tokenize toSplit=\"x,y,z\" delimiter=\",\" tokenPrefix=\"tok\" countVar=\"n\"/>\n"
         + "<set name=\"j\" value=\"\"/>\n"
         + "<tokenIter toSplit=\"p1 p2  p3\" delimiter=\"\\s+\" delimType=\"regex\" variable=\"t\" indexVar=\"ti\"><set name=\"j\" value=\"${j}${ti}${t};\"/></tokenIter>\n"
         + "<set name=\"seen\" value=\"\"/>\n"
         + "<varIter variable=\"v\" matchingRegex=\"tok\\d\"><set name=\"seen\" value=\"${seen}${v},\"/></varIter>\n"
         + check("${n} == 3 &amp;&amp; ${tok2} -eq 'z' &amp;&amp; ${j} -eq '0p1;1p2;2p3;' &amp;&amp; ${seen} -eq 'tok0,tok1,tok2,'",
               "tokenize/tokenIter/varIter: ${n} ${tok2} ${j} ${seen}")
         + "<baseName file=\"/d/e/file.tar\" suffix=\"tar\" variable=\"bn\"/>\n"
         + "<dirName file=\"/d/e/file.tar\" variable=\"dn\" container=\"_default\"/>\n"
         + "<set name=\"num\" value=\"-17\"/><isInteger variable=\"num\" result=\"i1\"/><isInteger variable=\"a\" result=\"i2\"/>\n"
         + "<getEnvironmentVar envVar=\"PATH\" variable=\"env\"/>\n"
         + "<getTimeSpanString timeSpan=\"3723000\" variable=\"span\"/>\n"
         + check("${bn} -eq 'file' &amp;&amp; ${dn} -eq '/d/e' &amp;&amp; ${i1} -eq 'true' &amp;&amp; ${i2} -eq 'false' &amp;&amp; ${env} -eq ${expectedPath}"
               + " &amp;&amp; ${span} -eq '1 hour, 2 minutes, 3 seconds'", "names/isInteger/env/span: ${bn} ${dn} ${i1} ${i2} ${env} ${span}")
         + "<loadContractVariableFile>${_contractDir}/vars.properties</loadContractVariableFile>\n"
         + "<loadFileLines varPrefix=\"line\" countVar=\"lines\" skipEmptyLines=\"true\" skipWhitespaceOnlyLines=\"true\" skipPrefix=\"#\"><file>${_contractDir}/lines.txt</file></loadFileLines>\n"
         + check("${fromFile} -eq 'hello' &amp;&amp; ${lines} == 2 &amp;&amp; ${line1} -eq 'beta'", "load: ${fromFile} ${lines} ${line1}")
         + "</workUnit>\n"
         + "<set name=\"k\" value=\"0\"/>\n"
         + "<while test=\"${k} &lt; 3\"><callMacro macro=\"addOne\"/></while>\n"
         + check("${k} == 3", "while/callMacro: ${k}")
         + "<until test=\"${k} &gt;= 6\"><set name=\"k\" eval=\"${k} + 1\"/></until>\n"
         + "<until test=\"${k} &gt;= 6\"><set name=\"k\" value=\"100\"/></until>\n"
         + check("${k} == 6", "until: ${k}")
         + "<isMacroDefined result=\"md\"><macroRef refId=\"addOne\"/></isMacroDefined>\n"
         + "<isMacroDefined result=\"md2\"><macroRef refId=\"addOne\"/><macroRef refId=\"nope\"/></isMacroDefined>\n"
         + "<if test=\"${k} == 6\"><then><set name=\"br\" value=\"then\"/></then><else><set name=\"br\" value=\"else\"/></else></if>\n"
         + "<if test=\"${k} == 7\"><then><set name=\"br2\" value=\"then\"/></then><else><set name=\"br2\" value=\"else\"/></else></if>\n"
         + "<if test=\"${k} == 7\"><set name=\"br2\" value=\"plain if\"/></if>\n"
         + "<choose><when test=\"${k} &lt; 5\"><set name=\"ch\" value=\"small\"/></when>"
         + "<when test=\"${k} =~ '^[0-9]$'\"><set name=\"ch\" value=\"digit\"/></when>"
         + "<when test=\"${k} == 6\"><set name=\"ch\" value=\"six\"/></when><otherwise><set name=\"ch\" value=\"other\"/></otherwise></choose>\n"
         + "<choose><when test=\"${k} == 1\"><set name=\"ch2\" value=\"one\"/></when><otherwise><set name=\"ch2\" value=\"other\"/></otherwise></choose>\n"
         + check("${md} -eq 'true' &amp;&amp; ${md2} -eq 'false' &amp;&amp; ${br} -eq 'then' &amp;&amp; ${br2} -eq 'else' &amp;&amp; ${ch} -eq 'digit' &amp;&amp; ${ch2} -eq 'other'",
               "isMacroDefined/if/choose: ${md} ${md2} ${br} ${br2} ${ch} ${ch2}")
         + "<input variable=\"answer\"><prompt>Answer: </prompt></input><input variable=\"again\"><prompt>Again: </prompt></input>\n"
         + check("${answer} -eq 'typed' &amp;&amp; ${again} -eq 'second line'", "input: ${answer} ${again}")
         + "<info text=\"all checks passed in ${_contractFile}\"/>\n"
         + "<exit/>\n"
         + "<exit errorDescription=\"ran past exit\"/>";

   @Test
   public void variablesAndControlFlowRunInBothSchemas() throws Exception {
      File dir = tmp.getRoot();
      // This supplies fromFile, which loadContractVariableFile must make visible to the check that
      // follows.
      Files.write(new File(dir, "vars.properties").toPath(), "fromFile=hello\n".getBytes(StandardCharsets.UTF_8));
      // After skipping the empty line, the whitespace-only line and the # comment, two lines
      // remain, and line1 is "beta", so loadFileLines numbers from 0.
      Files.write(new File(dir, "lines.txt").toPath(), "alpha\n\n   \n# comment\nbeta\n".getBytes(StandardCharsets.UTF_8));
      // The addOne macro raises k by one; the while loop and isMacroDefined both use it.
      String macro = "<macro id=\"addOne\"><set name=\"k\" eval=\"${k} + 1\"/></macro>\n<main>";
      int failed = 0;
      for (String schema : new String[] { SCHEMA_1_5, SCHEMA_1_6 }) {
         // Cutting from length-7 to length-4 of ".../contract-1.5.xsd" gives "1.5", so the files
         // are vars1.5.xml and vars1.6.xml, the names the info assertions look for.
         File f = writeContract(dir, "vars" + schema.substring(schema.length() - 7, schema.length() - 4) + ".xml", schema, VARIABLES_AND_CONTROL_FLOW);
         // The macro string ends with "<main>", so replacing "<main>" puts the macro definition
         // just before main.
         String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("<main>", macro);
         Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
         // the batch client reads the input through its own reader of System.in
         System.setIn(new ByteArrayInputStream("typed\nsecond line\n".getBytes(StandardCharsets.UTF_8)));
         // expectedPath hands the contract this JVM's PATH so the getEnvironmentVar check has a
         // value to compare against; failed adds up the failures of both runs.
         failed += run("-printWorkUnits", "-VexpectedPath=" + System.getenv("PATH"), "-contract", f.getPath());
      }

      assertEquals(output(), 0, failed);
      assertTrue(output(), output().contains("all checks passed in vars1.5.xml"));
      assertTrue(output(), output().contains("all checks passed in vars1.6.xml"));
      // This line is printed because of -printWorkUnits, for the work unit named vars.
      assertTrue(output(), output().contains("[WorkUnitImpl: name=vars; type=test;"));
   }

   @Test
   public void invalidContractsEndWithTheCodesOwnMessage() throws Exception {
      File dir = tmp.getRoot();
      // The valid set comes first, so the unknown element is reported even after an action has
      // run.
      File unknown = writeContract(dir, "unknown.xml", SCHEMA_1_6, "<set name=\"a\" value=\"1\"/><frobnicate/>");
      File missing = writeContract(dir, "missing.xml", SCHEMA_1_5, "<set value=\"1\"/>");
      File badName = writeContract(dir, "badName.xml", SCHEMA_1_6, "<set name=\"a b\" value=\"1\"/>");
      File readOnly = writeContract(dir, "readOnly.xml", SCHEMA_1_5,
            "<set name=\"a\" value=\"1\"/><varCopy fromVar=\"a\" toVar=\"_hostName\"/>");
      File undefined = writeContract(dir, "undefined.xml", SCHEMA_1_6,
            "<trimWhitespace variable=\"nothing\" leading=\"true\" trailing=\"true\"/>");
      // A single = is not a comparison operator, so parsing fails with a message giving the
      // position where == was expected.
      File badTest = writeContract(dir, "badTest.xml", SCHEMA_1_6, "<if test=\"${a} = 1\"><set name=\"x\" value=\"1\"/></if>");
      File byZero = writeContract(dir, "byZero.xml", SCHEMA_1_6, "<set name=\"a\" value=\"0\"/><set name=\"q\" eval=\"7 / ${a}\"/>");
      // Token A's value contains @A@, and recurse="true" makes the filter expand into itself.
      File cyclic = writeContract(dir, "cyclic.xml", SCHEMA_1_6, "<filterSet id=\"f\" recurse=\"true\"><filter token=\"A\" value=\"x@A@\"/></filterSet>");
      // the first failures stop the run while it still hands on the later contracts
      File tooMany = writeContract(dir, "tooMany.xml", SCHEMA_1_6,
            "<run parallelCount=\"1\"><contracts>" + "<contract>missing.xml</contract>".repeat(3000) + "</contracts></run>");

      // Each of the nine contracts fails for a different reason, and the nested run inside tooMany
      // does not add to the count, which stays exactly 9.
      int failed = run("-parallel", "1", "-contract", unknown.getPath(), missing.getPath(), badName.getPath(),
            readOnly.getPath(), undefined.getPath(), badTest.getPath(), byZero.getPath(), cyclic.getPath(), tooMany.getPath());

      assertEquals(output(), 9, failed);
      String[] messages = { "The element frobnicate is not supported.",
            "set: the required attribute name is missing.",
            "set: a b (from a b) is not the name of a variable that can be set.",
            "varCopy: the variable _hostName (from _hostName) is read-only.",
            "trimWhitespace: the variable nothing (from nothing) is not defined.",
            "if: expected == at position 7.",
            "set: division by zero (${a}).",
            "Filter values reference each other cyclically",
            "run: too many errors in the contract " + tooMany.getPath() };
      // Only containment in the whole output is checked, so the order of the messages does not
      // matter.
      for (String message : messages) {
         assertTrue(message + " in\n" + output(), output().contains(message));
      }
   }
}
