package com.ralnoro.dpro.bclient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.logging.Logger;

/**
 * Runs the batch client in-process the way BatchClient.main joins it (parse the command
 * line, then honor the contracts), without the System.exit.
 */
public class BatchClientTestSupport {

   /**
    * The two contract schema versions, given as the contract's noNamespaceSchemaLocation.
    */
   public static final String SCHEMA_1_5 = "http://www.ralnoro.com/xml/schema/dpro/contract-1.5.xsd";

   public static final String SCHEMA_1_6 = "http://www.ralnoro.com/xml/schema/dpro/contract-1.6.xsd";

   /**
    * Writes a contract file whose main element holds the given body.
    */
   public static File writeContract(File dir, String name, String schema, String mainBody) throws IOException {
      File file = new File(dir, name);
      // The writer's encoding must match the UTF-8 named in the XML declaration.
      Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
      try {
         out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
               + "<contract version=\"1.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
               + "xsi:noNamespaceSchemaLocation=\"" + schema + "\">\n<main>\n" + mainBody + "\n</main>\n</contract>\n");
      }
      finally {
         // Closed in finally, so a failed write does not leave the file open.
         out.close();
      }
      return file;
   }

   /**
    * Runs the batch client with the given command line and returns the number of contracts that failed.
    */
   public static int run(String... args) throws Exception {
      BatchClient client = new BatchClient(Logger.getLogger(BatchClient.class.getName()));
      List contracts = client.parseCommandLine(args);
      // Returns honorContracts' count of failed contracts instead of calling System.exit, so the
      // test JVM keeps running.
      return client.honorContracts(contracts);
   }
}
