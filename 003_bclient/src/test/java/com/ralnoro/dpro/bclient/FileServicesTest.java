/*
 * Runs contracts through the batch client under both schema versions and checks what they leave on
 * disk and what they print. Each test redirects System.out into a buffer before it runs and
 * restores it afterwards. It then writes a file tree under a temporary folder, builds a contract
 * from an XML body with writeContract, runs it with run, and inspects files, zip entries,
 * permissions and the captured output. Contract variables such as ${root} or ${work} are passed as
 * -V options, and each exit code is asserted with the captured output as the failure message.
 */
package com.ralnoro.dpro.bclient;

import static com.ralnoro.dpro.bclient.BatchClientTestSupport.SCHEMA_1_5;
import static com.ralnoro.dpro.bclient.BatchClientTestSupport.SCHEMA_1_6;
import static com.ralnoro.dpro.bclient.BatchClientTestSupport.run;
import static com.ralnoro.dpro.bclient.BatchClientTestSupport.writeContract;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.provider.ProviderImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File collections and queries, file services and external commands of a services file,
 * through the batch client in both schema versions.
 */
public class FileServicesTest {

   /**
    * Gives each test a fresh folder that JUnit deletes afterwards; the file trees, contracts and
    * services file all live under it.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Collects everything printed while a test runs, across all its runs unless reset, which the
    * occurrence count in the collections test relies on.
    */
   private final ByteArrayOutputStream out = new ByteArrayOutputStream();

   private PrintStream oldOut;

   @Before
   public void captureOutput() {
      // The original stream must be saved before it is replaced, or restoreOutput would have
      // nothing to put back.
      oldOut = System.out;
      // Autoflush sends each println to the buffer at once, so output() sees the text without an
      // explicit flush.
      System.setOut(new PrintStream(out, true));
   }

   @After
   public void restoreOutput() {
      System.setOut(oldOut);
   }

   private String output() {
      // Decodes the whole buffer each time, so the result holds all output so far, not just the
      // last run.
      return new String(out.toByteArray());
   }

   private static File write(File dir, String path, String text) throws IOException {
      File f = new File(dir, path);
      // Missing parent directories are created first, so nested paths such as sub2/deep/d.txt need
      // only one call; the File is returned so callers can change its permissions.
      f.getParentFile().mkdirs();
      Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
      return f;
   }

   private static String mode(File dir, String path) throws IOException {
      // Gives the permissions in rwxr-xr-x form; Files.getPosixFilePermissions needs a file system
      // with POSIX attributes.
      return PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(dir, path).toPath()));
   }

   private static String read(File f) throws IOException {
      return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
   }

   /**
    * Every contract-running test loops over both schema versions in this order.
    */
   private static final String[] SCHEMAS = { SCHEMA_1_5, SCHEMA_1_6 };

   private static String version(String schema) {
      // Takes the three characters before the last four, so a value ending in 1.6.xsd yields 1.6;
      // this keeps contract files and folders apart per schema.
      return schema.substring(schema.length() - 7, schema.length() - 4);
   }

   /**
    * The same body runs under both schemas. fl1 holds one.txt, sub1/s.txt and the names listed in
    * list.txt. fs1 takes the top-level .txt files and everything under sub*, minus list.txt and
    * anything under a deep directory. ds1 takes every directory except skip and temp. The empty
    * temp directory becomes the root of a temporary-contract container, which is closed again
    * before the last info line.
    */
   private static final String COLLECTIONS = ""
         + "<openContainer id=\"c1\" dir=\"${root}\"/>\n"
         + "<defaultContainer id=\"c1\"/>\n"
         + "<fileList id=\"fl1\"><file>one.txt</file><file>sub1/s.txt</file><addFromFile>list.txt</addFromFile></fileList>\n"
         + "<fileSet id=\"fs1\"><include name=\"*.txt\"/><include name=\"sub*/**\"/><exclude name=\"list.txt\"/><exclude name=\"**/deep/**\"/></fileSet>\n"
         + "<fileSet id=\"none\"><include name=\"*.nothing\"/></fileSet>\n"
         + "<dirList id=\"dl1\"><dir>sub1</dir><dir>sub2</dir></dirList>\n"
         + "<dirSet id=\"ds1\"><exclude name=\"skip\"/><exclude name=\"temp\"/></dirSet>\n"
         + "<createFileList id=\"fl2\" fromFileSet=\"fs1\"/>\n"
         + "<getFileCollectionInfo collectionType=\"fileList\" id=\"fl1\"><property name=\"size\" variable=\"n1\"/>"
         + "<property name=\"itemAt_1\" variable=\"i1\"/><property name=\"nameAt_3\" variable=\"nm3\"/><property name=\"root\" variable=\"r1\"/></getFileCollectionInfo>\n"
         + "<getFileCollectionInfo collectionType=\"dirList\" id=\"dl1\"><property name=\"itemAt_1\" variable=\"d1\"/></getFileCollectionInfo>\n"
         + "<set name=\"fs\" value=\"\"/><fileIter fileSet=\"fs1\" variable=\"f\"><set name=\"fs\" value=\"${fs}${f};\"/></fileIter>\n"
         + "<set name=\"ds\" value=\"\"/><fileIter dirSet=\"ds1\" variable=\"f\"><set name=\"ds\" value=\"${ds}${f};\"/></fileIter>\n"
         + "<fileIter fileList=\"fl2\" variable=\"f\" fullPaths=\"true\"><set name=\"last\" value=\"${f}\"/></fileIter>\n"
         + "<info text=\"fileList=${n1},${i1},${nm3},${r1} dirList=${d1}\"/>\n"
         + "<info text=\"fileSet=${fs} dirSet=${ds} last=${last}\"/>\n"
         + "<existenceCheck variable=\"e1\"><file>one.txt</file><fileListRef refId=\"fl1\"/><fileSetRef refId=\"fs1\"/></existenceCheck>\n"
         + "<existenceCheck variable=\"e2\"><file>one.txt</file><file>nothere.txt</file></existenceCheck>\n"
         + "<existenceCheck variable=\"e3\"><fileSetRef refId=\"none\"/></existenceCheck>\n"
         + "<getFileInfo file=\"one.txt\"><property name=\"exists\" variable=\"x\"/><property name=\"size\" variable=\"sz\"/>"
         + "<property name=\"MD5\" variable=\"md5\"/></getFileInfo>\n"
         + "<getFileInfo file=\"sub2\" container=\"c1\"><property name=\"isDirectory\" variable=\"isd\"/><property name=\"childCount\" variable=\"cc\"/></getFileInfo>\n"
         + "<info text=\"exists=${e1},${e2},${e3} fileInfo=${x},${sz},${md5},${isd},${cc}\"/>\n"
         + "<getContainerInfo><property name=\"workingDir\" variable=\"cwd\"/><property name=\"lifeSpanString\" variable=\"cls\"/></getContainerInfo>\n"
         + "<getContractSessionInfo><property name=\"fileSetDefined:fs1\" variable=\"p1\"/><property name=\"fileListDefined:fs1\" variable=\"p2\"/></getContractSessionInfo>\n"
         + "<Echo resultsID=\"r1\">echoed</Echo>\n"
         + "<getServiceResultsInfo results=\"r1\"><property name=\"rc\" variable=\"rrc\"/><property name=\"stdout\" variable=\"rout\"/>"
         + "</getServiceResultsInfo>\n"
         + "<openContainer id=\"tc\" root=\"${root}/temp\" lifeSpan=\"temporary-contract\"/>\n"
         + "<getContainerInfo container=\"tc\"><property name=\"available\" variable=\"t1\"/></getContainerInfo>\n"
         + "<closeContainer id=\"tc\"/>\n"
         + "<getContainerInfo container=\"tc\" failIfNotAvailable=\"false\"><property name=\"available\" variable=\"t2\"/></getContainerInfo>\n"
         + "<info text=\"container=${cwd},${cls} session=${p1},${p2} results=${rrc},${rout} temp=${t1},${t2}\"/>\n";

   @Test
   public void fileCollectionsAndQueriesRunInBothSchemas() throws Exception {
      // Each tree file holds one\n, four bytes, which is the size getFileInfo reports for one.txt.
      File root = tmp.newFolder("tree");
      for (String f : new String[] { "one.txt", "two.txt", "x.log", "sub1/s.txt", "sub2/deep/d.txt", "skip/k.txt" }) {
         write(root, f, "one\n");
      }
      // Only two.txt and x.log are names; the # line is expected to be skipped, so fl1 ends with
      // four entries.
      write(root, "list.txt", "two.txt\n# comment\nx.log\n");
      new File(root, "temp").mkdir();
      String r = root.getPath();
      // Output is not reset between the two runs, so each expected line should appear once per
      // schema.
      for (String schema : SCHEMAS) {
         File c = writeContract(tmp.getRoot(), "collections" + version(schema) + ".xml", schema, COLLECTIONS);
         assertEquals(output(), 0, run("-Vroot=" + r, "-contract", c.getPath()));
      }

      // Worked values: itemAt_1 is sub1/s.txt and nameAt_3 is x.log, so indexes count from zero.
      // fs1 yields one.txt, sub1/s.txt and two.txt, because list.txt and sub2/deep/d.txt are
      // excluded. e3 is false because the set none matches nothing. sub2 has one child, deep. The
      // temporary container is available before closeContainer and not after.
      String[] lines = { "fileList=4,sub1/s.txt,x.log," + r + " dirList=sub2",
            "fileSet=one.txt;sub1/s.txt;two.txt; dirSet=sub1;sub2;sub2/deep; last=" + r + "/two.txt",
            "exists=true,false,false fileInfo=true,4,5bbf5a52328e7439ae6e719dfe712200,true,1",
            "container=" + r + ",permanent session=true,false results=0,echoed temp=true,false" };
      for (String line : lines) {
         // Splitting with limit -1 keeps trailing empty strings, so the piece count minus one is
         // the number of occurrences even when the line ends the output; exactly 2 means one per
         // schema.
         assertEquals(line + " in\n" + output(), 2, output().split(java.util.regex.Pattern.quote(line), -1).length - 1);
      }
   }

   private static String fileServices(String schema) {
      // Schema 1.5 deletes through named fileList and fileSet ids, plus a results reference that
      // removes a TempFile's output. Schema 1.6 nests file, fileSet, fileList and dir directly in
      // Delete. Only the 1.6 branch removes del/gone.
      String delete = SCHEMA_1_5.equals(schema)
            ? "<fileList id=\"delfl\"><file>del/one.txt</file><file>del/three.txt</file></fileList>\n"
                  + "<fileSet id=\"delfs\"><include name=\"del/two/*.txt\"/></fileSet>\n"
                  + "<Delete fileList=\"delfl\"/><Delete fileSet=\"delfs\"/>\n"
                  + "<TempFile variable=\"gone\" resultsID=\"tr\" prefix=\"gone\"/><Delete results=\"tr\"/>\n"
            : "<Delete><file>del/one.txt</file></Delete>\n"
                  + "<Delete><fileSet><include name=\"del/two/*.txt\"/></fileSet></Delete>\n"
                  + "<Delete><fileList><file>del/three.txt</file></fileList></Delete>\n"
                  + "<Delete><dir>del/gone</dir></Delete>\n";
      // Steps depend on earlier ones: Copy and Zip use the src fileSet, Zip also uses the zl list,
      // Unzip reads all.zip into unz created by MakeDir, and the info line reads variables set by
      // Checksum, TempFile and Echo.
      return "<openContainer id=\"w\" dir=\"${root}\"/>\n<defaultContainer id=\"w\"/>\n"
            + "<filterSet id=\"names\"><filter token=\"NAME\" value=\"World\"/></filterSet>\n"
            + "<fileSet id=\"src\" subDir=\"src\"><exclude name=\"skip/**\"/></fileSet>\n"
            + "<Copy><fromFileSet>src</fromFileSet><toDir>out</toDir><filterSetRef refId=\"names\"/>"
            + "<filterSet><filter token=\"VER\" value=\"1.2\"/></filterSet>\n"
            + "<mappers><mapper type=\"glob\" from=\"*.txt\" to=\"*.copy\"/><mapper type=\"regex\" from=\"^sub/(.*)\" to=\"flat-$1\"/></mappers></Copy>\n"
            + "<Copy><fromFile>src/b.txt</fromFile><toFile>out/single.txt</toFile></Copy>\n"
            + delete
            + "<MakeDir><dir>made/a/b</dir><dir>unz</dir></MakeDir>\n"
            + "<Chmod mode=\"755\"><fileSet subDir=\"ch\"><include name=\"*.sh\"/></fileSet><dirSet subDir=\"ch\"><include name=\"d1\"/></dirSet></Chmod>\n"
            + "<fileList id=\"zl\"><file>src/b.txt</file></fileList>\n"
            + "<Zip destFile=\"all.zip\" failIfFailure=\"true\"><dir>src/sub</dir><dir dirInEntries=\"false\">src/skip</dir>"
            + "<fileSetRef refId=\"src\" prefix=\"fs/\"/><fileList><file>utf8.txt</file></fileList><fileListRef refId=\"zl\" prefix=\"zl/\"/></Zip>\n"
            + "<Unzip src=\"all.zip\" dest=\"unz\" failIfFailure=\"true\"/>\n"
            + "<Checksum algorithm=\"MD5\"><file variable=\"md5b\" makeChecksumFile=\"false\">src/b.txt</file><file>src/a.txt</file></Checksum>\n"
            + "<ChangeEncoding from=\"UTF-8\" to=\"ISO-8859-1\"><file>utf8.txt</file></ChangeEncoding>\n"
            + "<TempFile variable=\"tmpf\" subdir=\"made\" prefix=\"tf\" suffix=\".tmp\"/>\n"
            + "<Echo dest=\"file:///echo.txt\">first</Echo><Echo dest=\"file:///echo.txt\" append=\"true\">second</Echo>\n"
            + "<Echo dest=\"variable:///ev\">into var</Echo>\n"
            + "<Sleep milliseconds=\"100\"/>\n"
            + "<info text=\"services: md5=${md5b} temp=${tmpf} echo=${ev}\"/>\n";
   }

   @Test
   public void fileServicesRunInBothSchemas() throws Exception {
      for (String schema : SCHEMAS) {
         // A fresh tree per schema, so copies, deletions and the re-encoded utf8.txt from the
         // first run cannot affect the second.
         File root = tmp.newFolder("w" + version(schema));
         write(root, "src/a.txt", "Hello @NAME@, version @VER@\n");
         write(root, "src/b.txt", "plain b\n");
         write(root, "src/sub/c.txt", "sub @NAME@\n");
         // Written as UTF-8, so the accented character takes two bytes until ChangeEncoding
         // rewrites it.
         write(root, "utf8.txt", "caf\u00e9");
         for (String f : new String[] { "src/skip/d.txt", "del/one.txt", "del/two/2a.txt", "del/two/keep.log", "del/three.txt", "del/gone/x/y.txt" }) {
            write(root, f, "x");
         }
         for (String f : new String[] { "ch/e.sh", "ch/d1/f.sh" }) {
            // Both scripts start as rw-------, so the later mode checks show which ones Chmod
            // reached.
            Files.setPosixFilePermissions(write(root, f, "x").toPath(), PosixFilePermissions.fromString("rw-------"));
         }
         File c = writeContract(tmp.getRoot(), "services" + version(schema) + ".xml", schema, fileServices(schema));
         // Cleared per schema so the contains checks below see only this run's output.
         out.reset();
         assertEquals(output(), 0, run("-Vroot=" + root.getPath(), "-contract", c.getPath()));

         // @NAME@ and @VER@ are replaced from the referenced and the inline filter set together,
         // and the glob mapper renames a.txt to a.copy.
         assertEquals("Hello World, version 1.2\n", read(new File(root, "out/a.copy")));
         // src/sub/c.txt ends up as flat-c.copy, so the regex and the glob mapper both apply to
         // the same name.
         assertEquals("sub World\n", read(new File(root, "out/flat-c.copy")));
         assertEquals("plain b\n", read(new File(root, "out/single.txt")));
         // Under 1.5 nothing deletes del/gone, so it stays beside two; del/two itself survives
         // because only its .txt files matched.
         String left = SCHEMA_1_5.equals(schema) ? "[gone, two]" : "[two]";
         assertEquals(left, sorted(new File(root, "del").list()));
         assertEquals("[keep.log]", sorted(new File(root, "del/two").list()));
         // The fileSet pattern *.sh matches only ch/e.sh at the top of ch, and the dirSet changes
         // the directory d1 itself, so f.sh inside d1 keeps rw-------.
         assertEquals("rwxr-xr-x rwxr-xr-x rw-------", mode(root, "ch/e.sh") + " " + mode(root, "ch/d1") + " " + mode(root, "ch/d1/f.sh"));

         try (ZipFile zip = new ZipFile(new File(root, "all.zip"))) {
            // Each source yields its own entry names: src/sub keeps its path, and src/skip with
            // dirInEntries false contributes a bare d.txt. The src fileSet, which excludes skip,
            // gets the fs/ prefix, and the zl list keeps its relative path under zl/. Directory
            // entries are filtered out before comparing.
            assertEquals("[d.txt, fs/a.txt, fs/b.txt, fs/sub/c.txt, src/sub/c.txt, utf8.txt, zl/src/b.txt]",
                  zip.stream().filter(e -> !e.isDirectory()).map(ZipEntry::getName).sorted().collect(Collectors.toList()).toString());
         }
         // Unzip recreated the prefixed entry under unz, so the archive content round-trips.
         assertEquals("plain b\n", read(new File(root, "unz/zl/src/b.txt")));

         // Only a.txt gets a checksum file, because b.txt sets makeChecksumFile to false and its
         // hash goes into md5b instead.
         assertEquals("[a.txt, a.txt.MD5, b.txt, skip, sub]", sorted(new File(root, "src").list()));
         // The two UTF-8 bytes of the accented character become the single ISO-8859-1 byte 0xe9.
         assertArrayEquals(new byte[] { 'c', 'a', 'f', (byte) 0xe9 }, Files.readAllBytes(new File(root, "utf8.txt").toPath()));
         // The second Echo appends with no separator or newline.
         assertEquals("firstsecond", read(new File(root, "echo.txt")));
         // The generated part of the TempFile name cannot be known, so the file is found by prefix
         // and suffix and its name is used in the expected line.
         String[] made = new File(root, "made").list((d, n) -> n.startsWith("tf") && n.endsWith(".tmp"));
         // The temp variable holds a path relative to the container root: made/ plus the generated
         // name.
         assertTrue(output(), output().contains("services: md5=ea4f2ad52444b9766ad344afcc697d6a temp=made/" + made[0] + " echo=into var"));
         // Only the 1.5 contract creates a gone file, and its Delete on the results removes it;
         // under 1.6 none is made, so the count is 0 either way.
         assertEquals("TempFile output deleted by its results", 0, root.list((d, n) -> n.startsWith("gone")).length);
      }
   }

   private static String sorted(String[] names) {
      // Sorts in place so directory listings, whose order the file system does not fix, compare as
      // stable strings.
      Arrays.sort(names);
      return Arrays.toString(names);
   }

   /**
    * Calls the service from the services file four times: with captured streams and a results id,
    * and with stdout and stderr sent to files. The third call sets RC=3, which rc=0,3 accepts. The
    * last sets RC=5, which is not accepted and makes the whole run exit 1.
    */
   private static final String EXTERNAL = ""
         + "<openContainer id=\"w\" dir=\"${work}\"/><defaultContainer id=\"w\"/>\n"
         + "<Service name=\"showArgsAndEnv\" captureOutputStreams=\"true\" resultsID=\"s1\" rcVar=\"rc1\">\n"
         + "<arg>one</arg><arg value=\"two\"/><argTokenize delimiter=\",\">x,y</argTokenize>\n"
         + "<environmentVars append=\"true\"><var name=\"GREETING\">hello</var></environmentVars></Service>\n"
         + "<getServiceResultsInfo results=\"s1\"><property name=\"stdout\" variable=\"so\"/><property name=\"stderr\" variable=\"se\"/></getServiceResultsInfo>\n"
         + "<info text=\"rc=${rc1} stdout=${so}stderr=${se}\"/>\n"
         + "<Service name=\"showArgsAndEnv\" stdout=\"out.txt\" stderr=\"err.txt\"><arg>files</arg></Service>\n"
         + "<Service name=\"showArgsAndEnv\" rc=\"0,3\" rcVar=\"rc3\"><environmentVars append=\"true\"><var name=\"RC\">3</var></environmentVars></Service>\n"
         + "<info text=\"accepted rc=${rc3}\"/>\n"
         + "<Service name=\"showArgsAndEnv\"><environmentVars append=\"true\"><var name=\"RC\">5</var></environmentVars></Service>\n";

   @Test
   public void externalCommandsOfAServicesFileRunInBothSchemas() throws Exception {
      File dir = tmp.newFolder("services");
      // Prints its arguments and two environment variables, writes oops to stderr and exits with
      // $RC, or 0 when RC is unset.
      File script = write(dir, "bin/show.sh", "#!/bin/sh\necho \"args: $*\"\necho \"GREETING=$GREETING SITE=$SITE\"\n"
            + "echo oops >&2\nexit ${RC:-0}\n");
      script.setExecutable(true);
      write(dir, "site.properties", "site=lab\n");
      // The definition's arguments come first: -d, then site.properties as a location resolved
      // against this directory. SITE takes its value from the loaded properties file.
      File services = write(dir, "services.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<Services version=\"1.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
            + "xsi:noNamespaceSchemaLocation=\"http://www.ralnoro.com/xml/schema/dpro/services-1.5.xsd\">\n"
            + "<loadPropertiesFile>site.properties</loadPropertiesFile>\n"
            + "<Service><name>showArgsAndEnv</name><command>bin/show.sh</command>"
            + "<args><arg>-d</arg><arg type=\"location\">site.properties</arg></args>"
            + "<environmentVars append=\"true\"><var name=\"SITE\">${site}</var></environmentVars></Service>\n"
            + "</Services>\n");
      // the provider in the batch client's JVM loads it as it loads Config/DefaultServices.xml and -services
      ((ProviderImpl) ProviderFactory.getProvider("server-local")).addServiceMaps(services.getPath());
      File work = tmp.newFolder("work");

      for (String schema : SCHEMAS) {
         File c = writeContract(tmp.getRoot(), "external" + version(schema) + ".xml", schema, EXTERNAL);
         out.reset();
         // Exit 1 is expected because the last Service call returns 5.
         assertEquals(output(), 1, run("-Vwork=" + work.getPath(), "-contract", c.getPath()));
         String args = "args: -d " + new File(dir, "site.properties").getPath();
         // Contract arguments, including x and y split from x,y, follow the definition's
         // arguments, and GREETING is set only where the contract appends it.
         assertTrue(output(), output().contains("rc=0 stdout=" + args + " one two x y\nGREETING=hello SITE=lab\nstderr=oops\n"));
         // In this call the contract appends no GREETING, so it prints empty, while SITE from the
         // definition is still set.
         assertEquals(args + " files\nGREETING= SITE=lab\n", read(new File(work, "out.txt")));
         assertEquals("oops\n", read(new File(work, "err.txt")));
         assertTrue(output(), output().contains("accepted rc=3"));
         assertTrue(output(), output().contains("The service showArgsAndEnv ended with the unexpected return code 5."));
      }
   }
}
