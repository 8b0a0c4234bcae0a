/*
 * Starts one provider server as a child JVM for the whole class and uses it over RMI, both
 * directly through the registry and through contracts that the batch client runs. Before any test,
 * startServer copies the working directory's Config and Contract trees into a temporary install
 * and turns RunAnyContract off in its provider.config. It also writes a services file that maps
 * one more service, picks a free port and launches ProviderImpl in that install. A daemon thread
 * reads the child's merged output until the ready line appears. The static server, port and
 * install fields are shared by every test, and stopServer ends the process once all tests have
 * run.
 */
package com.ralnoro.dpro.bclient;

import static com.ralnoro.dpro.bclient.BatchClientTestSupport.SCHEMA_1_6;
import static com.ralnoro.dpro.bclient.BatchClientTestSupport.run;
import static com.ralnoro.dpro.bclient.BatchClientTestSupport.writeContract;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.rmi.registry.LocateRegistry;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ralnoro.dpro.contract.ContractInfo;
import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderImpl;
import com.ralnoro.dpro.provider.StoredContractInfosMatchingKeywordsParmsImpl;

/**
 * A provider server started as its own program (ProviderImpl.main, on a free port, in a copy of
 * the install that runs only its stored contracts and maps one more service with -services), used
 * over RMI by contracts the batch client runs in-process and through the provider API.
 */
public class ProviderServerTest {

   /**
    * A class rule, so the folder lasts for the whole class rather than one test; the server works
    * in it across all tests.
    */
   @ClassRule
   public static TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Stays null if startServer fails before launching, which is why stopServer checks it.
    */
   private static Process server;

   /**
    * Used as the RMI registry port in lookup and passed to contracts as part of the -Vsrv value.
    */
   private static int port;

   private static File install;

   @BeforeClass
   public static void startServer() throws Exception {
      install = tmp.newFolder("install");
      // The source paths are relative, so the tests must run from a directory that holds Config
      // and Contract.
      for (String dir : new String[] { "Config", "Contract" }) {
         Path from = new File(dir).toPath();
         try (Stream<Path> files = Files.walk(from)) {
            // Files.walk yields the root first, so each directory exists before its files are
            // copied into it; relativizing the root gives an empty name, which maps it to
            // install/<dir>.
            for (Path f : (Iterable<Path>) files::iterator) {
               Path to = install.toPath().resolve(dir).resolve(from.relativize(f).toString());
               if (Files.isDirectory(f))
                  Files.createDirectories(to);
               else
                  Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
            }
         }
      }
      Path config = install.toPath().resolve("Config/provider.config");
      // ISO-8859-1 maps every byte to one char and back, so the rest of the file is written back
      // unchanged; if the line is absent, replace changes nothing.
      String text = new String(Files.readAllBytes(config), StandardCharsets.ISO_8859_1);
      Files.write(config, text.replace("RunAnyContract=true", "RunAnyContract=false").getBytes(StandardCharsets.ISO_8859_1));
      // Adds a service named Greeting, backed by the Echo class, which
      // serviceRunsInAContainerOnTheServer queries by name and description.
      File services = tmp.newFile("services.xml");
      Files.write(services.toPath(), ("<Services version=\"1.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
            + "xsi:noNamespaceSchemaLocation=\"http://www.ralnoro.com/xml/schema/dpro/services-1.5.xsd\">"
            + "<Service><name>Greeting</name><description>says hello</description>"
            + "<serviceClass>com.ralnoro.dpro.service.standard.Echo</serviceClass></Service></Services>")
            .getBytes(StandardCharsets.UTF_8));
      // Port 0 lets the OS pick a free port; the socket is closed before the launch so that the
      // server can bind it.
      try (ServerSocket s = new ServerSocket(0)) {
         port = s.getLocalPort();
      }

      // Same java binary and class path as the test; the working directory is the copied install,
      // so the server reads the edited Config, and stderr is merged so one reader sees all output.
      server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), ProviderImpl.class.getName(), "-p" + port,
            "-services", services.getPath(), "-loggingLevel", "WARNING").directory(install).redirectErrorStream(true).start();
      final CountDownLatch ready = new CountDownLatch(1);
      final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
      // Keeps reading after the ready line, so the child's output pipe never fills and blocks the
      // server.
      Thread drain = new Thread() {
         public void run() {
            try {
               // The loop ends at end of stream when the process exits; a read error ends it too.
               for (String line; (line = out.readLine()) != null;) {
                  if (line.endsWith("is ready on port " + port + "."))
                     ready.countDown();
               }
            }
            catch (Exception e) {
               // The server ended.
            }
         }
      };
      // As a daemon, the reader never keeps the test JVM alive.
      drain.setDaemon(true);
      drain.start();
      // await returns false after 20 seconds without the ready line, for example when the server
      // exits early, so setup fails instead of hanging.
      assertTrue("the provider did not get ready", ready.await(20, TimeUnit.SECONDS));
   }

   @AfterClass
   public static void stopServer() throws Exception {
      if (server != null) {
         server.destroy();
         // Bounded wait, so a server that ignores destroy delays the class end by at most 10
         // seconds.
         server.waitFor(10, TimeUnit.SECONDS);
      }
   }

   private static Provider lookup() throws Exception {
      // A fresh registry lookup on each call, by the bound name "Provider" on the server's port.
      return (Provider) LocateRegistry.getRegistry("localhost", port).lookup("Provider");
   }

   /** Stored contracts are found by keyword through the provider bound in the registry. */
   @Test
   public void storedContractsFoundByKeyword() throws Exception {
      ContractInfo[] found = lookup().getStoredContractInfosMatchingKeywords(
            new StoredContractInfosMatchingKeywordsParmsImpl(new String[] { "SAS Test Suite" }));
      assertEquals(1, found.length);
      assertEquals("Sample test suite", found[0].getDisplayName());
      assertTrue(found[0].getFileFullPath().endsWith("SampleTestSuite_contract.xml"));
      // An unknown keyword gives an empty array, not null.
      assertEquals(0, lookup().getStoredContractInfosMatchingKeywords(
            new StoredContractInfosMatchingKeywordsParmsImpl(new String[] { "no such keyword" })).length);
   }

   /**
    * A contract opens a container on the server, runs a service there and gets its results back,
    * and asks about the server and its services.
    */
   @Test
   public void serviceRunsInAContainerOnTheServer() throws Exception {
      // ${srv} comes from the -Vsrv option; the first exit checks the Echo run. "Echo;Greeting" in
      // one Service element is expected to be available, while two Service elements with one
      // unknown name are expected not to be; Greeting's description comes from services.xml.
      File contract = writeContract(tmp.getRoot(), "remote.xml", SCHEMA_1_6,
            "<openContainer id='srv' server='${srv}'/>\n"
            + "<Echo container='srv' resultsID='e'>on the server</Echo>\n"
            + "<getServiceResultsInfo results='e'><property name='rc' variable='rc'/><property name='stdout' variable='out'/></getServiceResultsInfo>\n"
            + "<exit if='${rc} != 0 || ${out} -ne \"on the server\"' errorDescription='Echo: rc=${rc} out=${out}'/>\n"
            + "<getServerInfo server='${srv}'><property name='available' variable='up'/><property name='port' variable='port'/>"
            + "<property name='storedContracts' variable='stored'/></getServerInfo>\n"
            + "<isServiceAvailable server='${srv}' variable='has'><Service>Echo;Greeting</Service></isServiceAvailable>\n"
            + "<isServiceAvailable server='${srv}' variable='hasNot'><Service>Echo</Service><Service>NoSuchService</Service></isServiceAvailable>\n"
            + "<getServiceInfo server='${srv}' service='Greeting'><property name='description' variable='desc'/></getServiceInfo>\n"
            + "<PingDProServer server='${srv}' resultsID='ping'/>\n"
            + "<getServiceResultsInfo results='ping'><property name='rc' variable='pingRc'/></getServiceResultsInfo>\n"
            + "<exit if='${up} -ne \"true\" || ${port} != " + port + " || ${stored} -ne \"Sample test suite\" || ${has} -ne \"true\""
            + " || ${hasNot} -ne \"false\" || ${desc} -ne \"says hello\" || ${pingRc} != 0'"
            + " errorDescription='up=${up} port=${port} stored=${stored} has=${has} hasNot=${hasNot} desc=${desc} ping=${pingRc}'/>");

      // Exit code 0 means neither exit condition fired.
      assertEquals(0, run("-contract", contract.getPath(), "-Vsrv=localhost:" + port));
   }

   /**
    * A contract runs a stored contract of the server on the server; with RunAnyContract=false the
    * server refuses a contract that is not stored, and the calling contract fails.
    */
   @Test
   public void storedContractRunsOnTheServer() throws Exception {
      // With null keywords the server returns its stored contracts; the first one's full path is
      // run on the server.
      String stored = lookup().getStoredContractInfosMatchingKeywords(null)[0].getFileFullPath();
      File contract = writeContract(tmp.getRoot(), "run.xml", SCHEMA_1_6,
            "<openContainer id='srv' server='${srv}'/>\n"
            + "<run><contracts><contract container='srv'>${sub}</contract></contracts></run>");
      // This file exists in the copied Contract directory, but the server does not list it as
      // stored, so with RunAnyContract=false it is refused.
      String notStored = new File(install, "Contract/SASTestSuite_contract.xml").getPath();

      assertEquals(0, run("-contract", contract.getPath(), "-Vsrv=localhost:" + port, "-Vsub=" + stored));
      // The refused sub-contract makes the calling contract fail, giving exit code 1.
      assertEquals(1, run("-contract", contract.getPath(), "-Vsrv=localhost:" + port, "-Vsub=" + notStored));
   }
}
