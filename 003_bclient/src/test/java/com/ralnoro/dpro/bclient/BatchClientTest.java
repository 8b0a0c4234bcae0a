package com.ralnoro.dpro.bclient;

import static com.ralnoro.dpro.bclient.BatchClientTestSupport.SCHEMA_1_5;
import static com.ralnoro.dpro.bclient.BatchClientTestSupport.SCHEMA_1_6;
import static com.ralnoro.dpro.bclient.BatchClientTestSupport.run;
import static com.ralnoro.dpro.bclient.BatchClientTestSupport.writeContract;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The batch client's jobs: contract files run in-process, its command line and its return codes.
 */
public class BatchClientTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * A contract file named on the command line runs, with global variables from -V and
    * -variableFile, printing its work units and service results (also of a skipped service).
    */
   @Test
   public void contractFileRuns() throws Exception {
      File vars = tmp.newFile("vars.properties");
      // Supplies greeting, while -V supplies who. Only both together make the Echo print "hello
      // world", which the contract's own exit checks.
      Files.write(vars.toPath(), "greeting=hello\n".getBytes(StandardCharsets.ISO_8859_1));
      File contract = writeContract(tmp.getRoot(), "ok.xml", SCHEMA_1_6,
            "<workUnit name='greet' type='test'><Echo resultsID='e'>${greeting} ${who}</Echo></workUnit>\n"
            + "<Echo if='${who} -eq \"nobody\"'>skipped</Echo>\n"
            + "<getServiceResultsInfo results='e'><property name='stdout' variable='out'/></getServiceResultsInfo>\n"
            + "<exit if='${out} -ne \"hello world\"' errorDescription='out=${out}'/>");

      assertEquals(0, run("-contract", contract.getPath(), "-Vwho=world", "-variableFile", vars.getPath(),
            "-printWorkUnits", "-dumpResults", "-loggingLevel", "INFO"));
   }

   /**
    * Contracts that fail or do not exist are counted; the others of the same command line still run.
    */
   @Test
   public void failedContractsAreCounted() throws Exception {
      File ok = writeContract(tmp.getRoot(), "ok.xml", SCHEMA_1_5, "<Echo>fine</Echo>");
      File bad = writeContract(tmp.getRoot(), "bad.xml", SCHEMA_1_6, "<exit errorDescription='deliberate'/>");
      File missing = new File(tmp.getRoot(), "missing.xml");

      // ok runs, bad exits with an error and missing does not exist: 2 failures out of 3. ok runs
      // first, yet the later two are still attempted and counted.
      assertEquals(2, run("-contract", ok.getPath(), bad.getPath(), missing.getPath()));
   }

   /**
    * The command line: contract list files (comments skipped) and -contract files, with global
    * variables substituted in their names; mistakes and -help are refused with a message.
    */
   @Test
   public void commandLineRules() throws Exception {
      BatchClient client = new BatchClient(Logger.getLogger(BatchClient.class.getName()));
      File list = tmp.newFile("list.txt");
      // The comment line and the empty line are skipped. ${dir} is defined by -Vdir, which comes
      // after both options, so variables are collected before the contract names are resolved.
      Files.write(list.toPath(), "${dir}/a.xml\n# not a contract\n\n${dir}/b.xml\n".getBytes(StandardCharsets.UTF_8));

      // Contracts from the list come first, then the -contract file, in command-line order.
      assertEquals(Arrays.asList("/x/a.xml", "/x/b.xml", "/x/c.xml"),
            client.parseCommandLine(new String[] { "-contractList", list.getPath(), "-contract", "${dir}/c.xml", "-Vdir=/x" }));

      String missingList = new File(tmp.getRoot(), "nolist.txt").getPath();
      assertRefused(client, "No contract", new String[0]);
      assertRefused(client, "Unknown option: -bogus", "-bogus", "-contract", "a.xml");
      // -contract followed by no file name.
      assertRefused(client, "-contract", "-contract");
      assertRefused(client, missingList, "-contractList", missingList);
      // 31 lies outside the range -parallel accepts.
      assertRefused(client, "-parallel", "-parallel", "31", "-contract", "a.xml");
      assertRefused(client, "-loggingLevel", "-loggingLevel", "LOUD", "-contract", "a.xml");
      // -help is refused like a mistake, with the usage text as its message.
      assertRefused(client, "Usage: BatchClient", "-help");
   }

   private static void assertRefused(BatchClient client, String expected, String... args) {
      try {
         client.parseCommandLine(args);
         fail("accepted " + Arrays.asList(args));
      }
      catch (IllegalArgumentException iae) {
         // The actual message is passed as the failure text, so a mismatch shows it.
         assertTrue(iae.getMessage(), iae.getMessage().contains(expected));
      }
   }

   /**
    * BatchClient.main's return codes: 0 all contracts ran, 1 command-line error, 2 a contract
    * failed, also for a contract typed in with -interactive.
    */
   @Test
   public void returnCodes() throws Exception {
      // A line holding only "." ends the contract typed in on stdin.
      assertEquals(0, runMain("<Echo>typed in</Echo>\n.\n", "-interactive"));
      assertEquals(2, runMain("<exit errorDescription='deliberate'/>\n.\n", "-interactive"));
      assertEquals(1, runMain("", "-bogus"));
   }

   private static int runMain(String stdin, String... args) throws Exception {
      List<String> cmd = new ArrayList<String>();
      cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
      cmd.add("-cp");
      cmd.add(System.getProperty("java.class.path"));
      cmd.add(BatchClient.class.getName());
      cmd.addAll(Arrays.asList(args));
      // Output is discarded, so a full pipe buffer cannot block the child.
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      OutputStream in = p.getOutputStream();
      in.write(stdin.getBytes(StandardCharsets.UTF_8));
      // Closing stdin gives the child end of input, so -interactive cannot wait for more.
      in.close();
      // A client that hangs is killed rather than left running after the test.
      if (!p.waitFor(20, TimeUnit.SECONDS)) {
         p.destroyForcibly();
         fail("BatchClient " + Arrays.asList(args) + " did not end");
      }
      return p.exitValue();
   }
}
