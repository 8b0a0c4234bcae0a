package com.ralnoro.dpro.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Updater run as a program (Updater.main exits the JVM), against a provider in its own JVM on
 * a free port: the Updater stops it through RMI shutdownServer and applies the updates with
 * Contract/updater/UpdateDPROInstall_contract.xml of the install it runs in (the working dir).
 */
public class UpdaterTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private Process provider;

   @After
   public void stopProvider() {
      // Runs after every test, including failed ones, so a provider left running cannot keep its
      // port or outlive the test JVM.
      if (provider != null) provider.destroyForcibly();
   }

   private File home() throws IOException {
      File home = new File(tmp.getRoot(), "home");
      home.mkdirs();
      return home;
   }

   /**
    * Starts a separate JVM with the test's classpath. user.home points into the temporary folder,
    * so child processes leave nothing in the real home. Stderr is merged into stdout, so one file
    * holds both.
    */
   private ProcessBuilder java(File dir, String mainClass, String... args) throws IOException {
      List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true", "-Duser.home=" + home(), "-cp", System.getProperty("java.class.path"), mainClass));
      cmd.addAll(Arrays.asList(args));
      return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
   }

   /** Copies the install the test runs in (Config, Contract, Admin) to a temporary folder. */
   private File copyInstall() throws IOException {
      Path from = new File(System.getProperty("user.dir")).toPath();
      Path to = tmp.newFolder("install").toPath();
      for (String top : new String[] { "Config", "Contract", "Admin" }) {
         try (Stream<Path> files = Files.walk(from.resolve(top))) {
            // Files.walk visits a directory before its contents, so createDirectories always runs
            // before any file in it is copied.
            for (Path p : (Iterable<Path>) files::iterator) {
               Path dest = to.resolve(from.relativize(p).toString());
               if (Files.isDirectory(p)) Files.createDirectories(dest);
               else Files.copy(p, dest);
            }
         }
      }
      return to.toFile();
   }

   /**
    * The port is free when it is chosen but is released before the provider binds it, so another
    * process could take it in between.
    */
   private int freePort() throws IOException {
      try (ServerSocket s = new ServerSocket(0)) {
         return s.getLocalPort();
      }
   }

   /** Starts the provider server in the install and waits until it is ready. */
   private void startProvider(File install, int port, String... options) throws Exception {
      List<String> args = new ArrayList<>(Arrays.asList("-p" + port));
      args.addAll(Arrays.asList(options));
      File out = new File(tmp.getRoot(), "provider.out");
      provider = java(install, "com.ralnoro.dpro.provider.ProviderImpl", args.toArray(new String[0]))
            .redirectOutput(out).start();
      // Polls the provider's output for the ready line every 200 ms for up to 20 seconds. The loop
      // stops as soon as the provider process has died.
      long end = System.currentTimeMillis() + 20000;
      while (!(out.isFile() && new String(Files.readAllBytes(out.toPath())).contains("is ready on port " + port))) {
         assertTrue("provider did not start", provider.isAlive() && System.currentTimeMillis() < end);
         Thread.sleep(200);
      }
   }

   /** Runs the Updater in the install the test runs in and returns its exit code. */
   private int runUpdater(File dir, String... args) throws Exception {
      Process p = java(dir, Updater.class.getName(), args).redirectOutput(new File(tmp.getRoot(), "updater.out"))
            .start();
      // Updater.main exits the JVM, so it runs in its own process and its exit code is the result.
      assertTrue("Updater did not end", p.waitFor(40, TimeUnit.SECONDS));
      return p.exitValue();
   }

   /** An updates dir as the provider unpacks it: UpdateApplyOrder.txt and updates/update.zip. */
   private File updatesDir() throws IOException {
      File dir = tmp.newFolder("updates");
      new File(dir, "updates").mkdir();
      try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "updates/update.zip")))) {
         zip.putNextEntry(new ZipEntry("Config/updated.txt"));
         zip.write("version 2".getBytes(StandardCharsets.UTF_8));
      }
      Files.write(new File(dir, "UpdateApplyOrder.txt").toPath(), "updates/update.zip\n".getBytes(StandardCharsets.UTF_8));
      return dir;
   }

   @Test
   public void stopsProviderAndAppliesUpdates() throws Exception {
      File install = copyInstall();
      // old.txt exists only in the install and not in update.zip, so its absence after the update
      // proves -deleteOldInstall.
      new File(install, "Config/old.txt").createNewFile();
      int port = freePort();
      startProvider(install, port, "-remoteShutdownEnabled", "true");

      // The Updater runs in the test's working directory, which holds the contract it applies. The
      // install it updates is the copy.
      int rc = runUpdater(new File(System.getProperty("user.dir")), "-port", "" + port, "-update",
            "-installToUpdateDir", install.getPath(), "-updatesDir", updatesDir().getPath(), "-deleteOldInstall");

      assertEquals(Updater.RC_OK, rc);
      // The provider exits only if the Updater's shutdownServer call was accepted.
      assertTrue("provider still running", provider.waitFor(10, TimeUnit.SECONDS));
      assertEquals("version 2", new String(Files.readAllBytes(new File(install, "Config/updated.txt").toPath()),
            StandardCharsets.UTF_8));
      assertFalse("old install not deleted", new File(install, "Config/old.txt").exists());
   }

   @Test
   public void refusedShutdownAndRestartWithoutInstallDir() throws Exception {
      File install = copyInstall();
      int port = freePort();
      startProvider(install, port, "-remoteShutdownEnabled", "false");

      // Remote shutdown disabled: the Updater says so and installs nothing.
      int rc = runUpdater(new File(System.getProperty("user.dir")), "-port", "" + port, "-update",
            "-installToUpdateDir", install.getPath(), "-updatesDir", updatesDir().getPath());
      assertEquals(Updater.RC_SHUTDOWN_DISABLED, rc);
      assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "updater.out").toPath()))
            .contains("remote shutdown is not enabled"));
      assertTrue(provider.isAlive());
      assertFalse(new File(install, "Config/updated.txt").exists());
      // The provider is killed and waited for, so its port is free for the restart below.
      provider.destroyForcibly().waitFor();

      // -restart without -installToUpdateDir starts the server of the install the Updater runs in;
      // on the Updater's port; this start script starts nothing, so the ping finds no server.
      File script = new File(install, "Admin/bin/DeploymentTesterServer.sh");
      // The script records its working directory and DPRO_PORT. This shows where, and with which
      // port, the Updater started it.
      Files.write(script.toPath(), "#!/bin/sh\necho \"$(pwd) $DPRO_PORT\" > started.txt\n".getBytes(StandardCharsets.UTF_8));
      script.setExecutable(true);
      // A single ping attempt keeps the expected failure short.
      rc = runUpdater(install, "-port", "" + port, "-restart", "-pingAttempts", "1");
      assertEquals(Updater.RC_NOT_RESTARTED, rc);
      assertEquals(install.getCanonicalPath() + " " + port, new String(Files.readAllBytes(new File(install, "started.txt").toPath()),
            StandardCharsets.UTF_8).trim());
   }
}
