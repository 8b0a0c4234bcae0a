/*
 * Writes each faulty Services body into its own temporary file with the services-1.5 schema
 * header, then passes the file's path to the ServiceFactory singleton's addServiceMappings. Each
 * case expects an IOException whose message equals the parser's text exactly. Afterwards the test
 * checks that e1, whose name and command came before the unknown element, was not registered.
 */
package com.ralnoro.dpro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Services files in error, as the provider reads them (ServiceFactory.addServiceMappings):
 * the file is refused with the parser's own message.
 */
public class ServiceFileParserTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Each call makes a new temporary file, so the cases never share a file, and TemporaryFolder
    * removes them after the test.
    */
   private String services(String body) throws IOException {
      File f = tmp.newFile();
      String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Services version=\"1.0\" "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
            + "xsi:noNamespaceSchemaLocation=\"http://www.ralnoro.com/xml/schema/dpro/services-1.5.xsd\">\n" + body + "\n</Services>\n";
      Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
      return f.getPath();
   }

   @Test
   public void filesInErrorAreRefusedWithTheirMessage() throws Exception {
      // Messages are compared with equals, so any change to the parser's wording breaks this test.
      String[][] cases = {
            { "<Service><name>e1</name><command>x</command><bogus/></Service>", "Unknown element bogus in element Service." },
            { "<Service><command>x</command></Service>", "No value was specified for the name element." },
            { "<Service><name>e2</name><description>d</description></Service>", "No value was specified for the command element." },
            { "<Service><name>e3</name><command>x</command><defaultTimeout>soon</defaultTimeout></Service>",
                  "The value soon of the defaultTimeout element is not valid." },
            { "<Other/>", "Unknown element Other in element Services." } };
      for (String[] c : cases) {
         try {
            ServiceFactory.getInstance().addServiceMappings(services(c[0]));
            fail("accepted " + c[0]);
         }
         catch (IOException e) {
            assertEquals(c[1], e.getMessage());
         }
      }
      // The factory is a JVM-wide singleton, so this shows the refused file did not add its e1
      // service.
      assertFalse(ServiceFactory.getInstance().isServiceAvailable("e1"));
   }
}
