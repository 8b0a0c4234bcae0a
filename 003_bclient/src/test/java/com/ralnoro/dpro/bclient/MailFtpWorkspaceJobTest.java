/*
 * Checks the mail, FTP and workspace jobs end to end, running contracts through the batch client
 * against servers started in this JVM on loopback. startSmtp must run before a mail contract,
 * because it sets mail.smtp.port. startFtp returns its port, which reaches the contract inline or
 * as a -V variable. Delivered mail is read back with received, which waits for asynchronous
 * delivery. stopServers shuts down whichever servers a test started and clears the port property
 * so it cannot carry over into later tests.
 */
package com.ralnoro.dpro.bclient;

import static com.ralnoro.dpro.bclient.BatchClientTestSupport.SCHEMA_1_6;
import static com.ralnoro.dpro.bclient.BatchClientTestSupport.run;
import static com.ralnoro.dpro.bclient.BatchClientTestSupport.writeContract;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.ralnoro.util.SasPasswordString;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Mail, mailReport, notifyOnError, Ftp and WorkspaceJob jobs run through the batch client,
 * against an SMTP server (GreenMail) and an FTP server (Apache FtpServer) on loopback.
 * The SMTP host is provider.config's SMTPServer (localhost) unless the contract names one;
 * the port is the system property mail.smtp.port.
 */
public class MailFtpWorkspaceJobTest {

   /**
    * Holds the mail folders, the FTP home and work folders, and the contracts; it is removed after
    * each test.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Null unless the test called startSmtp, which is why stopServers checks it.
    */
   private GreenMail smtp;

   private FtpServer ftp;

   @After
   public void stopServers() {
      if (smtp != null) {
         smtp.stop();
      }
      if (ftp != null) {
         ftp.stop();
      }
      // Otherwise a later test in the same JVM would inherit the port of a server that is already
      // stopped.
      System.clearProperty("mail.smtp.port");
   }

   private static int freePort() throws Exception {
      ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
      try {
         return s.getLocalPort();
      }
      finally {
         s.close();
      }
   }

   private void startSmtp() throws Exception {
      int port = freePort();
      smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
      smtp.start();
      // Set only after the server has started, so the port a contract reads already has a
      // listener.
      System.setProperty("mail.smtp.port", String.valueOf(port));
   }

   private int startFtp(File home) throws Exception {
      int port = freePort();
      FtpServerFactory factory = new FtpServerFactory();
      ListenerFactory listener = new ListenerFactory();
      listener.setServerAddress("127.0.0.1");
      listener.setPort(port);
      factory.addListener("default", listener.createListener());
      // One user whose home is the given folder; WritePermission allows the mkdir, put and dele
      // commands the contracts send.
      BaseUser user = new BaseUser();
      user.setName("dpro");
      user.setPassword("s3cret");
      user.setHomeDirectory(home.getAbsolutePath());
      user.setAuthorities(Collections.singletonList(new WritePermission()));
      factory.getUserManager().save(user);
      ftp = factory.createServer();
      ftp.start();
      return port;
   }

   /** The received copies (one per recipient) whose subject is the given one. */
   private List<MimeMessage> received(String subject, int copies) throws Exception {
      // Delivery is asynchronous, so the messages are polled every 100 ms for up to five seconds.
      long end = System.currentTimeMillis() + 5000;
      while (true) {
         List<MimeMessage> found = new ArrayList<MimeMessage>();
         for (MimeMessage m : smtp.getReceivedMessages()) {
            if (subject.equals(m.getSubject())) {
               found.add(m);
            }
         }
         // Stops once enough copies arrived or time ran out; the equality check then fails on too
         // few, and also on more copies than expected when they are already there at the first
         // check.
         if (found.size() >= copies || System.currentTimeMillis() > end) {
            assertEquals(subject, copies, found.size());
            return found;
         }
         Thread.sleep(100);
      }
   }

   @Test
   public void mailSendsToCcBccWithBodiesAndAttachments() throws Exception {
      startSmtp();
      File dir = tmp.newFolder();
      Files.write(new File(dir, "a1.txt").toPath(), "attached text".getBytes(StandardCharsets.US_ASCII));
      Files.write(new File(dir, "body.txt").toPath(), "caf\u00e9 from a file\n".getBytes(StandardCharsets.ISO_8859_1));
      File contract = writeContract(dir, "mail.xml", SCHEMA_1_6,
            "<openContainer id=\"d\" dir=\"" + dir + "\"/>\n"
            + "<Mail container=\"d\" failIfFailure=\"true\"><to>alice@example.test</to><from>dpro@example.test</from>"
            + "<cc>carol@example.test</cc><bcc>bob@example.test</bcc><subject>Plain mail</subject>"
            + "<body>plain body</body><body type=\"text/html\">&lt;b&gt;html body&lt;/b&gt;</body>"
            + "<attachments><file>a1.txt</file></attachments></Mail>\n"
            + "<Mail container=\"d\" failIfFailure=\"true\"><smtpServer>127.0.0.1</smtpServer><to>dave@example.test</to>"
            + "<from>dpro@example.test</from><subject>From file</subject>"
            + "<bodyFromFile container=\"d\" characterSet=\"ISO-8859-1\">body.txt</bodyFromFile></Mail>");
      assertEquals(0, run("-contract", contract.getPath()));

      List<MimeMessage> plain = received("Plain mail", 3); // to, cc and bcc each get a copy
      MimeMessage m = plain.get(0);
      assertEquals("alice@example.test", m.getRecipients(Message.RecipientType.TO)[0].toString());
      assertEquals("carol@example.test", m.getRecipients(Message.RecipientType.CC)[0].toString());
      // The bcc recipient receives a copy, but the header is not in the message, so no BCC
      // recipients show.
      assertEquals(null, m.getRecipients(Message.RecipientType.BCC));
      String whole = GreenMailUtil.getWholeMessage(m);
      assertTrue(whole, whole.contains("plain body"));
      assertTrue(whole, whole.contains("text/html"));
      // The escaped markup in the contract reaches the mail as real HTML tags.
      assertTrue(whole, whole.contains("<b>html body</b>"));
      assertTrue(whole, whole.contains("filename=a1.txt"));
      assertTrue(whole, whole.contains("attached text"));

      // The body was written in ISO-8859-1 and read with the same characterSet, so the accented
      // character survives; line ends are normalised from CRLF.
      assertEquals("caf\u00e9 from a file\n", plainText(received("From file", 1).get(0)).replace("\r\n", "\n"));
   }

   /** The decoded text of the first text/plain part. */
   private static String plainText(Part part) throws Exception {
      // Depth-first: a text/plain part returns its decoded string, a multipart returns the first
      // such text found among its parts in order, and anything else yields null.
      if (part.isMimeType("text/plain")) {
         return (String) part.getContent();
      }
      if (part.isMimeType("multipart/*")) {
         Multipart mp = (Multipart) part.getContent();
         for (int i = 0; i < mp.getCount(); i++) {
            String text = plainText(mp.getBodyPart(i));
            if (text != null) {
               return text;
            }
         }
      }
      return null;
   }

   @Test
   public void mailAttachmentsMayBeEmptyOnlyIfAllowed() throws Exception {
      startSmtp();
      File dir = tmp.newFolder();
      // The two %s slots take the subject and optional attributes of an attachments element that
      // lists no file.
      String mail = "<Mail failIfFailure=\"true\"><to>x@example.test</to><from>dpro@example.test</from>"
            + "<subject>%s</subject><body>b</body><attachments%s/></Mail>";
      File empty = writeContract(dir, "empty.xml", SCHEMA_1_6, String.format(mail, "empty", ""));
      File allowed = writeContract(dir, "allowed.xml", SCHEMA_1_6, String.format(mail, "allowed", " failIfNoAttachments=\"false\""));
      // By default an empty attachments element fails the Mail job, so the first contract exits 1.
      assertEquals(1, run("-contract", empty.getPath()));
      assertEquals(0, run("-contract", allowed.getPath()));
      received("allowed", 1);
      // Exactly one message arrived, so the failing contract sent nothing.
      assertEquals(1, smtp.getReceivedMessages().length);
   }

   @Test
   public void mailReportSendsTheZippedReport() throws Exception {
      startSmtp();
      // The results collect the Echo output, createReport builds a report from them, and
      // mailReport attaches it zipped.
      File contract = writeContract(tmp.newFolder(), "report.xml", SCHEMA_1_6,
            "<startResults id=\"i10r\" type=\"processFlow\"/><Echo>in the results</Echo><endResults id=\"i10r\"/>\n"
            + "<createReport results=\"i10r\" reportID=\"i10rep\"/>\n"
            + "<mailReport reportID=\"i10rep\" summaryOnly=\"false\" zip=\"true\"><to>erin@example.test</to>"
            + "<from>dpro@example.test</from><subject>Report i10rep</subject></mailReport>");
      assertEquals(0, run("-contract", contract.getPath()));
      String whole = GreenMailUtil.getWholeMessage(received("Report i10rep", 1).get(0));
      assertTrue(whole, whole.contains("filename=i10rep.zip"));
      // The zip built for the attachment is not left behind in the JVM's temp directory.
      assertFalse(new File(System.getProperty("java.io.tmpdir"), "i10rep.zip").exists());
   }

   @Test
   public void notifyOnErrorMailsTheError() throws Exception {
      startSmtp();
      File contract = tmp.newFile("fails.xml");
      // Written by hand because notifyOnError is an attribute of the contract root; the main block
      // only exits with an error description.
      Files.write(contract.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<contract version=\"1.0\" notifyOnError=\"ops@example.test\" "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"" + SCHEMA_1_6
            + "\">\n<main><exit errorDescription=\"planned failure i10\"/></main>\n</contract>\n")
            .getBytes(StandardCharsets.UTF_8));
      assertEquals(1, run("-contract", contract.getPath()));
      MimeMessage m = received("DPRO Server Error Notification", 1).get(0);
      assertEquals("ops@example.test", m.getRecipients(Message.RecipientType.TO)[0].toString());
      String whole = GreenMailUtil.getWholeMessage(m);
      assertTrue(whole, whole.contains("Error: planned failure i10"));
      // The notification names the failing contract file by its path.
      assertTrue(whole, whole.contains(contract.getPath()));
   }

   @Test
   public void ftpPutsAndGetsBinaryAndAscii() throws Exception {
      File home = tmp.newFolder("ftphome");
      int port = startFtp(home);
      File work = tmp.newFolder("work");
      byte[] binary = new byte[2048];
      for (int i = 0; i < binary.length; i++) {
         // The bytes mix i*7 with 10 or 13, so the data holds LF and CR bytes (i=0 gives 10; i=256
         // gives 1792+13, which wraps to 13) that a line-end translation would alter.
         binary[i] = (byte) (i * 7 + (i % 3 == 0 ? '\n' : '\r'));
      }
      Files.write(new File(work, "up.bin").toPath(), binary);
      Files.write(new File(work, "up.txt").toPath(), "line1\nline2\n".getBytes(StandardCharsets.US_ASCII));
      // the userid is plain text, which the contract parser encodes; the password is given already encoded
      File contract = writeContract(work, "ftp.xml", SCHEMA_1_6,
            "<openContainer id=\"w\" dir=\"" + work + "\"/>\n"
            + "<Ftp container=\"w\" failIfFailure=\"true\"><host>127.0.0.1</host><port>${ftpPort}</port>"
            + "<userid>dpro</userid><password>" + SasPasswordString.encode("sas002", "s3cret") + "</password>"
            + "<commands><mkdir>sub</mkdir><cd>sub</cd><binary/><put remoteName=\"remote.bin\">up.bin</put>"
            + "<ascii/><put>" + new File(work, "up.txt") + "</put><binary/><get localName=\"back.bin\">remote.bin</get>"
            + "<ascii/><get localName=\"back.txt\">up.txt</get><dele>up.txt</dele></commands></Ftp>");
      // The port reaches the contract through the ftpPort variable.
      assertEquals(0, run("-VftpPort=" + port, "-contract", contract.getPath()));
      // The upload was stored byte for byte under the new sub directory, and the binary download
      // back.bin matches it too.
      assertArrayEquals(binary, Files.readAllBytes(new File(home, "sub/remote.bin").toPath()));
      assertArrayEquals(binary, Files.readAllBytes(new File(work, "back.bin").toPath()));
      assertEquals("line1\nline2\n", new String(Files.readAllBytes(new File(work, "back.txt").toPath()), "US-ASCII"));
      // dele removed the ASCII upload after it was fetched.
      assertFalse(new File(home, "sub/up.txt").exists());
   }

   @Test
   public void ftpFailuresFailTheService() throws Exception {
      int port = startFtp(tmp.newFolder("ftphome"));
      File work = tmp.newFolder("work");
      // The template takes a password and a command list, so each contract below fails at a
      // different point.
      String ftpNode = "<openContainer id=\"w\" dir=\"" + work + "\"/>\n"
            + "<Ftp container=\"w\" failIfFailure=\"true\"><host>127.0.0.1</host><port>" + port + "</port>"
            + "<userid>dpro</userid><password>%s</password><commands>%s</commands></Ftp>";
      File badPassword = writeContract(work, "badpw.xml", SCHEMA_1_6, String.format(ftpNode, "wrong", "<pwd/>"));
      // %%% is passed as an argument, not as part of the format string, so it is used literally.
      File badEncoding = writeContract(work, "badenc.xml", SCHEMA_1_6, String.format(ftpNode, "{SAS002}%%%", "<pwd/>"));
      // With the right password, the failures come from a remote file that does not exist and a
      // local upload file that does not exist.
      File missing = writeContract(work, "missing.xml", SCHEMA_1_6, String.format(ftpNode, "s3cret", "<get>nothing.txt</get>"));
      File noLocal = writeContract(work, "nolocal.xml", SCHEMA_1_6, String.format(ftpNode, "s3cret", "<put>absent.txt</put>"));
      assertEquals(1, run("-contract", badPassword.getPath()));
      assertEquals(1, run("-contract", badEncoding.getPath()));
      assertEquals(1, run("-contract", missing.getPath()));
      assertEquals(1, run("-contract", noLocal.getPath()));
   }

   @Test
   public void workspaceJobWritesLogAndListing() throws Exception {
      File out = tmp.newFolder("out");
      File src = tmp.newFolder("src");
      Files.write(new File(src, "prog.sas").toPath(), "data _null_;\n  put \"caf\u00e9\";\nrun;\n".getBytes(StandardCharsets.ISO_8859_1));
      // Shared by every job here; failIfFailure makes a failed job end the run with exit 1.
      String attrs = "container=\"out\" host=\"localhost\" port=\"8591\" userid=\"sasdemo\" password=\"pw\" failIfFailure=\"true\"";
      File contract = writeContract(out, "ws.xml", SCHEMA_1_6,
            "<openContainer id=\"out\" dir=\"" + out + "\"/><openContainer id=\"src\" dir=\"" + src + "\"/>\n"
            + "<WorkspaceJob " + attrs + " log=\"code.log\" lst=\"code.lst\"><sasCode>proc print data=sashelp.class; run;</sasCode></WorkspaceJob>\n"
            + "<WorkspaceJob " + attrs + " pooled=\"true\" log=\"file.log\">"
            + "<sasFile container=\"src\" characterSet=\"ISO-8859-1\">prog.sas</sasFile></WorkspaceJob>");
      assertEquals(0, run("-contract", contract.getPath()));
      // The log holds the submitted code, and the listing file is created but empty.
      assertEquals("proc print data=sashelp.class; run;\n", read(new File(out, "code.log")));
      assertEquals("", read(new File(out, "code.lst")));
      // The code read from the file as ISO-8859-1 reaches the log with the same characters.
      assertEquals("data _null_;\n  put \"caf\u00e9\";\nrun;\n", read(new File(out, "file.log")));
      // This job names no lst file, so no listing is written.
      assertFalse(new File(out, "file.lst").exists());

      // no SAS code, and a port that is not a number
      File noCode = writeContract(out, "nocode.xml", SCHEMA_1_6,
            "<openContainer id=\"out\" dir=\"" + out + "\"/><WorkspaceJob " + attrs + "/>");
      File badPort = writeContract(out, "badport.xml", SCHEMA_1_6, "<openContainer id=\"out\" dir=\"" + out + "\"/>"
            + "<WorkspaceJob " + attrs.replace("8591", "x") + "><sasCode>run;</sasCode></WorkspaceJob>");
      // A job with no code and one whose port is not a number both end the run with exit 1.
      assertEquals(1, run("-contract", noCode.getPath()));
      assertEquals(1, run("-contract", badPort.getPath()));
   }

   private static String read(File f) throws Exception {
      // Decodes with the platform default charset.
      return new String(Files.readAllBytes(f.toPath()), java.nio.charset.Charset.defaultCharset());
   }
}
