package com.ralnoro.dpro.bclient;

import com.ralnoro.dpro.client.AbstractClient;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.ErrorInfo;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.InputPromptInfo;
import com.ralnoro.dpro.common.InvalidProviderNameException;
import com.ralnoro.dpro.contract.messages.ContractCompletedMessage;
import com.ralnoro.dpro.contract.messages.DPROSystemMessage;
import com.ralnoro.dpro.contract.messages.InfoMessage;
import com.ralnoro.dpro.contract.messages.Message;
import com.ralnoro.dpro.contract.messages.ServiceCompletedMessage;
import com.ralnoro.dpro.contract.messages.ShowReportMessage;
import com.ralnoro.dpro.contract.messages.WorkUnitMessage;
import com.ralnoro.dpro.controller.HonorContractContext;
import com.ralnoro.dpro.controller.HonorContractParms;
import com.ralnoro.dpro.controller.HonorContractParmsImpl;
import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.provider.ProviderImpl;
import com.ralnoro.dpro.reporting.ReportInfo;
import com.ralnoro.dpro.results.testing.TestSuiteResult;
import com.ralnoro.dpro.service.ServiceResults;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * This class is the entry point for the Batch client. This is a command line
 * client that can be used to honor one or more DPRO contracts in batch
 * (non-interactive) mode, or a single contract read from standard input in
 * interactive mode. See the output from the "-help" switch for more
 * information.
 * </p>
 */
@SuppressWarnings("unchecked")
public class BatchClient extends AbstractClient {

   // Return Codes
   public static final int RC_OK = 0;
   /**
    * Process exit codes returned by main.
    */
   public static final int RC_ERROR_COMMAND_LINE = 1;
   public static final int RC_ERROR_RUNNING_CONTRACT = 2;
   public static final int RC_ERROR_INTERNAL = 3;

   // Logging Stuff

   /**
    * A system property. If true, stack traces will always be shown for contract
    * errors occurring in the client. If false, stack traces are suppressed when
    * the errorType appears to match some error types, such as
    * ServiceNotAvailableException. Default is false.
    */
   public static final String PROP_ALWAYS_SHOW_STACK_TRACES = "alwaysShowStackTraces";

   // Log file name for this client
   private final static String LOG_FILE_NAME = "BatchClient.log";

   // Bundle for localized text
   private final static String BUNDLE = "com.ralnoro.dpro.bclient.BatchClient";
   /**
    * The bundle is loaded when the class is initialized. If it is missing, the class fails to
    * load.
    */
   private final static ResourceBundle msg = ResourceBundle.getBundle(BUNDLE);

   // Command line parameter strings
   private final static String PARAM_CONTRACT = "-contract";
   private final static String PARAM_CONTRACT_LIST = "-contractList";
   private final static String PARAM_DUMPRES = "-dumpResults";
   private final static String PARAM_HELP = "-help";
   private final static String PARAM_INTERACTIVE = "-interactive";
   private final static String PARAM_PRINT_WORK_UNITS = "-printWorkUnits";
   private final static String PARAM_USAGE = "-usage";
   private final static String PARAM_VARFILE = "-variableFile";

   // Other strings
   private final static String CLIENT_TYPE_STRING = "batch";
   private final static String LOGGER_NAME = "com.ralnoro.dpro.bclient.BatchClient";

   // ///////////////////////////////////////////////////////////////////
   // Instance attributes
   // ///////////////////////////////////////////////////////////////////

   // True to dump contract results.
   private boolean dumpResults;

   // True for interactive mode; false for the normal mode where one or more
   // contracts are specified via the command line.
   private boolean interactive;

   // True to print work units to standard output.
   private boolean printWorkUnits;
   
   private static final String APP_DATA_SUBDIR = "SASDeploymentTesterClient/2.1";

   // Single reader shared by all of this client's reads from standard input.
   private final BufferedReader stdinReader = new BufferedReader(new InputStreamReader(System.in));

   // ///////////////////////////////////////////////////////////////////
   // Constructors
   // ///////////////////////////////////////////////////////////////////

   /**
    * Constructs a client using the specified logger, configures the logger
    * and initializes the client.
    * 
    * @param log the logger that this client is to use.
    */
   protected BatchClient(Logger log) {
      super(log, APP_DATA_SUBDIR);
      configureLogger();
      initialize();
   }

   // ///////////////////////////////////////////////////////////////////
   // Public methods
   // ///////////////////////////////////////////////////////////////////

   /**
    * Dump contract results.
    *
    * @param ccm the contract completed message for the contract.
    */
   protected void dumpContractResults(ContractCompletedMessage ccm) {
      HonorContractContext hcc = ccm.getHonorContractContext();
      Long csi = new Long(hcc.getContractSessionID());

      String desc = msg.getString("DumpResults.ContractCompleted.Header.fmt.txt");
      desc = MessageFormat.format(desc, csi);
      System.out.println(desc);

      if (ccm.isTimeout()) {
         desc = msg.getString("DumpResults.Timeout.fmt.txt");
         desc = MessageFormat.format(desc, ccm.getContract());
         System.out.println(desc);
      }
      else if (ccm.isError()) {
         desc = msg.getString("DumpResults.Error.txt");
         System.out.println(desc);
         // In the dump, a failed contract always prints its full stack trace, whatever the
         // alwaysShowStackTraces property says.
         System.out.println(ccm.getErrorInfo().getErrorStackTrace());
      }
      else {
         desc = msg.getString("DumpResults.Successful.txt");
         System.out.println(desc);
      }
      desc = msg.getString("DumpResults.ContractCompleted.Footer.txt");
      System.out.println(desc);
   }

   /**
    * Dump service results.
    * @param scm the service completed message for the service.
    */
   protected void dumpServiceResults(ServiceCompletedMessage scm) {
      ServiceResults res = scm.getServiceResults();
      HonorContractContext hcc = scm.getHonorContractContext();
      Long csi = new Long(hcc.getContractSessionID());
      String key;
      String text;

      key = "DumpResults.ServiceCompleted.Header.fmt.txt";
      text = DProUtil.formatString(msg, key, hcc.getProviderName(), csi);
      System.out.println(text);

      key = "DumpResults.ServiceCompleted.ServiceName.fmt.txt";
      text = DProUtil.formatString(msg, key, res.getServiceName());
      System.out.println(text);

      // Status 1 means failed, status 2 means timed out.
      boolean failed = (res.getStatus() == 1);
      boolean timedOut = (res.getStatus() == 2);
      // Any status other than 1 or 2 is reported as completed.
      if (failed)
         text = msg.getString("Service.Failed.txt");
      else if (timedOut)
         text = msg.getString("Service.TimedOut.txt");
      else
         text = msg.getString("Service.Completed.txt");

      key = "DumpResults.ServiceCompleted.Status.fmt.txt";
      text = DProUtil.formatString(msg, key, text);
      System.out.println(text);

      if (res.getCommandExecuted() != null) {
         key = "DumpResults.ServiceCompleted.Command.fmt.txt";
         text = DProUtil.formatString(msg, key, res.getCommandExecuted());
         System.out.println(text);
      }

      key = "DumpResults.ServiceCompleted.Server.fmt.txt";
      text = DProUtil.formatString(msg, key, res.getServiceInfo().getHost());
      System.out.println(text);

      key = "DumpResults.ServiceCompleted.RC.fmt.txt";
      // Concatenating with "" passes text, so the value is printed without locale number
      // formatting.
      text = DProUtil.formatString(msg, key, "" + res.getReturnCode());
      System.out.println(text);

      key = "DumpResults.ServiceCompleted.ResultsID.fmt.txt";
      text = DProUtil.formatString(msg, key, res.getResultsID());
      System.out.println(text);

      key = "DumpResults.ServiceCompleted.Time.fmt.txt";
      text = DProUtil.formatString(msg, key, "" + res.getTime());
      System.out.println(text);

      // At this point, all following entries are output files.
      FileList outFiles = res.getOutputFiles();
      // The output file section, header included, is printed only when at least one output file
      // exists.
      if (outFiles != null && !outFiles.isEmpty()) {
         text = msg.getString("DumpResults.ServiceCompleted.OutputFiles.fmt.txt");
         text = MessageFormat.format(text, new Object[] { outFiles.getProvider(),
                  outFiles.getRoot(), outFiles.getID() });
         System.out.println(text);

         // Print out each output file.
         text = msg.getString("DumpResults.ServiceCompleted.OutputFile.fmt.txt");
         for (int i = 0; i < outFiles.getSize(); i++) {
            // Output files are numbered from 1 and passed as text, for the same formatting reason
            // as the return code and time.
            String itemText = MessageFormat.format(text, new Object[] { "" + (i + 1),
                     outFiles.get(i) });
            System.out.println(itemText);
         }
      }
      System.out.println();

      text = msg.getString("DumpResults.ServiceCompleted.Footer.txt");
      System.out.println(text);
   }

   /**
    * Empty the message queue. This will receive and handle messages until the
    * given number of ContractCompletedMessages has been received. Messages are
    * printed and/or handled as necessary based upon command line options.
    *
    * @param contractCount the number of contracts that have just recently been
    * started, i.e. the number of ContractCompletedMessages to wait for.
    * @return the number of contracts that timed out or failed.
    */
   private int emptyMessageQueue(int contractCount) {
      // This local msg hides the static resource bundle of the same name for the whole method.
      Message msg = null;
      int errorCount = 0;

      // Process the appropriate number of messages.
      for (int completed = 0; completed < contractCount; completed++) {
         // Every message, including service, info and work unit messages, is handled before its
         // type is checked. Only a ContractCompletedMessage ends the inner loop. Completions are
         // counted, not matched to particular contracts, so they may arrive in any order.
         do {
            // Get and handle a message.
            msg = controller.getNextMessage();
            handleMessage(msg);
         } while (!(msg instanceof ContractCompletedMessage));

         // msg is now a ContractCompletedMessage.
         ContractCompletedMessage ccm = (ContractCompletedMessage) msg;

         // At this point, the message has already been handled,
         // but we still need to do final checks to see if the contract timed
         // out or failed. If it did, we need to handle it here.
         errorCount += handleTimeoutOrFailure(ccm, 0, 0);

         // Dump the results if necessary.
         if (getDumpResults())
            dumpContractResults(ccm);
      }
      return errorCount;
   }

   // ///////////////////////////////////////////////////////////////////
   // Setters and Getters
   // ///////////////////////////////////////////////////////////////////

   /**
    * Get the default report type supported by this client.
    * 
    * @return the default report type, the text report type.
    */
   public String getDefaultReportType() {
      // The same type string that showReport requires for a full report display.
      return "_text";
   }
   
   /**
    * Returns the client type string that can be used to identify the client to
    * the Providers, depending on the class that implements this method.
    *
    * @return the client type as a String, such as "interactive" or "batch".
    */
   protected String getDPROClientTypeString() {
      return CLIENT_TYPE_STRING;
   }

   /**
    * Get the dump results option.
    * @return the dump results option.
    */
   public boolean getDumpResults() {
      return dumpResults;
   }

   /**
    * Get the interactive option.
    * @return the interactive option.
    */
   public boolean getInteractive() {
      return interactive;
   }

   /**
    * Returns the name of the file to use for the logger in the client.
    * 
    * @return the logger file name.
    */
   protected String getLoggerFileName() {
      return LOG_FILE_NAME;
   }

   /**
    * Get the "print work units" value. See the setPrintWorkUnits() method for
    * more details.
    * @return the "print work units" value.
    */
   public boolean getPrintWorkUnits() {
      return printWorkUnits;
   }

   /**
    * This method is called from handleMessage() if an exception is thrown from
    * one of the handleMessageXXX() methods. This client simply displays the
    * exception on the standard error stream.
    * 
    * @param debugText a string describing the context in which the exception occurred.
    * @param e the exception.
    */
   protected void handleHandleMessageError(String debugText, Exception e) {
      System.err.println(debugText);
      e.printStackTrace();
   }

   /**
    * This method is called from the handleMessage() method to handle messages
    * of type DPROSystemMessage.
    * 
    * @param dsm the message to handle.
    */
   protected void handleMessageDPROSystem(DPROSystemMessage dsm) {
      System.out.println(dsm.getMessage());
   }

   /**
    * This method is called from the handleMessage() method to handle messages
    * of type InfoMessage.
    * 
    * @param im the message to handle.
    */
   protected void handleMessageInfo(InfoMessage im) {
      System.out.println(im.getMessage());
   }

   /**
    * This method is called from the handleMessage() method to handle messages
    * of type ServiceCompletedMessage.
    * 
    * @param scm the message to handle.
    */
   protected void handleMessageServiceCompleted(ServiceCompletedMessage scm) {
      // A service skipped by its if/unless attribute has no results.
      if (scm.getServiceResults() != null)
         dumpServiceResults(scm);
   }

   /**
    * This method is called from the handleMessage() method to handle messages
    * of type WorkUnitMessage.
    * 
    * @param wum the message to handle.
    */
   protected void handleMessageWorkUnit(WorkUnitMessage wum) {
      if (getPrintWorkUnits())
         System.out.println(wum.getWorkUnit());
   }

   /**
    * Displays a message and associated information when a run-action
    * fails.
    *
    * @param ccm the ContractCompletedMessage indicating the failure.
    * @param depth the nesting depth used to indent the output.
    */
   private void handleRunActionFailed(ContractCompletedMessage ccm, int depth) {
      // Make an output String consisting of 3 spaces for each level of the
      // "depth" parameter.
      String depthStr = "";
      // Three spaces per level of depth. Example: depth 2 gives six spaces.
      for (int i = 0; i < depth; i++)
         depthStr += "   ";

      // The ErrorInfo should contain an array of contract completed
      // messages at this point, but do a double check just to be safe.
      ErrorInfo ei = ccm.getErrorInfo();
      ContractCompletedMessage[] ccms = ei.getContractCompletedMessages();
      if (ccms != null) {
         String desc = msg.getString("RunActionErrors.txt");
         System.out.println(depthStr + desc);

         // index counts printed items only. Skipped null entries and successful contracts leave no
         // gaps in the numbering.
         int index = 1;
         for (int i = 0; i < ccms.length; i++) {
            // A contract the provider refused to start has no message.
            if (ccms[i] == null)
               continue;
            if (ccms[i].isTimeout()) {
               String temp = msg.getString("RunActionErrors.Timeout.txt");
               handleRunActionFailedPrintItem(ccms[i], index, temp, depthStr);
               index++;
            }
            else if (ccms[i].isError()) {
               // This contract failed, but it may be a run-action that failed.
               // Interrogate the ErrorInfo in the contract completed message
               // to see if it "smells" like one.

               ErrorInfo nestedErrorInfo = ccms[i].getErrorInfo();
               String temp = nestedErrorInfo.getErrorMessage();

               // The same system property adds the nested stack trace to the item text.
               if (Boolean.getBoolean(PROP_ALWAYS_SHOW_STACK_TRACES))
                  temp += "\n=> " + nestedErrorInfo.getErrorStackTrace();

               ContractCompletedMessage[] nestedCcms = nestedErrorInfo
                        .getContractCompletedMessages();

               if (nestedCcms != null) {
                  // A nested run-action failed: print it, then report each
                  // of its contracts one level deeper.
                  temp += "\n" + depthStr;
                  temp += msg.getString("RunActionErrors.txt");
                  handleRunActionFailedPrintItem(ccms[i], index, temp, depthStr);
                  index++;
                  int nestedIndex = 1;
                  for (int j = 0; j < nestedCcms.length; j++) {
                     if (nestedCcms[j] == null)
                        continue;
                     // Nested contracts go through handleTimeoutOrFailure one level deeper, which
                     // may call back into handleRunActionFailed for further nesting. nestedIndex
                     // advances only when an error was reported, so successful nested contracts
                     // use no number.
                     int errorCount = handleTimeoutOrFailure(nestedCcms[j], depth + 1, nestedIndex);
                     if (errorCount > 0)
                        nestedIndex++;
                  }
               }
               else {
                  handleRunActionFailedPrintItem(ccms[i], index, temp, depthStr);
                  index++;
               }
            }
         }
      }
   }

   /**
    * This is a helper method for handleRunActionFailed(). It prints one item
    * of a failed run-action, i.e. a contract called by the run-action that
    * either timed out or failed.
    *
    * @param ccm the ContractCompletedMessage of the contract to print.
    * @param index the running index value (1, 2, 3, etc.) to print in front of the timeout
    * or error type.
    * @param text the text to print after the provider and contract.
    * @param depthStr the indentation String to prepend to the output text.
    */
   private void handleRunActionFailedPrintItem(ContractCompletedMessage ccm, int index,
            String text, String depthStr) {
      String desc = msg.getString("RunActionErrors.Item.fmt.txt");
      String provider = ccm.getHonorContractContext().getProviderName();
      String contract = ccm.getContract();
      // Contracts supplied as code, as in interactive mode, have no contract path.
      if (contract == null)
         contract = msg.getString("RunActionErrors.NoContract.txt");

      // The index is passed as a String so MessageFormat prints it verbatim. A number argument
      // would get locale grouping, for example 1234 as "1,234".
      desc = MessageFormat.format(desc, new Object[] { "" + index, provider, contract, text });

      System.out.println(depthStr + desc);
   }

   /**
    * This is a helper method for emptyMessageQueue() and
    * handleRunActionFailed(). It checks whether the contract timed out, and
    * if it did not time out, checks whether it failed, and reports either case.
    *
    * @param msg the ContractCompletedMessage.
    * @param depth the "depth" in terms of number of contracts currently nested in order to
    * evaluate this contract. 0 means not nested, 1 and above mean nested.
    * @param index a value greater than 0 if numbers are being used to provide a running
    * index, which is then printed. Otherwise, pass 0 to suppress the running number.
    * @return the number of errors (0 or 1) found the contract.
    */
   private int handleTimeoutOrFailure(ContractCompletedMessage msg, int depth, int index) {
      // Make an output String consisting of 3 spaces for each level of the
      // "depth" parameter.
      String depthStr = "";
      for (int i = 0; i < depth; i++)
         depthStr += "   ";

      int errorCount = 0;
      // First see if the contract timed out. If it did, no sense in testing
      // for anything else.
      if (msg.isTimeout()) {
         // The qualified name is needed because the parameter msg hides the static resource
         // bundle.
         String desc = BatchClient.msg.getString("DumpResults.Timeout.fmt.txt");
         desc = MessageFormat.format(desc, msg.getContract());
         String text = depthStr;
         if (index > 0)
            text += (index + ". ");
         System.out.println(text + desc);
         System.out.println();
         errorCount++;
      }
      else if (msg.isError()) {
         // The output is formatted by comparing the error type against a
         // list of known types.
         ErrorInfo ei = msg.getErrorInfo();
         String errorMessage = ei.getErrorMessage();
         String type = ei.getErrorType();

         boolean output = false;

         // If we were passed an ErrorInfo with an empty errorMessage or type,
         // instead of an ugly NullPointerException below, test now.
         if (errorMessage != null && type != null) {
            String text = depthStr;
            if (index > 0)
               text += (index + ". ");

            // Output errorMessage as is (no stack trace) for certain common
            // errorTypes.
            if (type.startsWith("java.lang.InterruptedException")) {
               System.out.println(text + errorMessage);
               output = true;
            }
            else if (type.startsWith("com.ralnoro.dpro.common.ContractSyntaxException")) {
               System.out.println(text + errorMessage);
               output = true;
            }
            else if (type.startsWith("com.ralnoro.dpro.common.InvalidContractException")) {
               System.out.println(text + errorMessage);
               output = true;
            }
            else if (type.startsWith("com.ralnoro.dpro.common.ServiceNotAvailableException")) {
               System.out.println(text + errorMessage);
               output = true;
            }
            else if (type.startsWith("com.ralnoro.dpro.common.ServiceTimedOutException")) {
               System.out.println(text + errorMessage);
               output = true;
            }
            else if (type.startsWith("com.ralnoro.dpro.common.ProviderNotAvailableException")) {
               System.out.println(text + errorMessage);
               output = true;
            }
            else if (type.startsWith("org.jdom.input.JDOM")) {
               System.out.println(text + errorMessage);
               output = true;
            }
            else if (type.startsWith("com.ralnoro.dpro.common.RunActionFailedException")) {
               // The summary line is printed first, then each contract of the failed run-action is
               // reported one level deeper.
               System.out.println(text + errorMessage);
               // Re-stuff the error into handleRunActionFailed()
               handleRunActionFailed(msg, depth + 1);
               output = true;
            }

            // That we have output (and to the extent necessary) handled the
            // error, we want to dump our stack trace UNLESS:
            //
            // output == true AND the system property is not set.
            //
            // Translated into DeMorgan speak:
            //
            // (output == false) OR (system property is set)
         }

         // A stack trace is printed when the type is not one of the listed prefixes, when the
         // message or type is null, or when the alwaysShowStackTraces system property is "true".
         if (!output || Boolean.getBoolean(PROP_ALWAYS_SHOW_STACK_TRACES))
            System.out.println(depthStr + ei.getErrorStackTrace());

         System.out.println();
         errorCount++;
      }
      return errorCount;
   }

   /**
    * Honor the specified contract, wait for the contract to be completed, then
    * return.
    * 
    * @param contract the contract to be honored.
    */
   public void honorContract(String contract) {
      List contractList = new ArrayList(1);
      contractList.add(contract);
      honorContracts(contractList);
   }

   /**
    * You can submit one or more contracts by passing a List of contracts (just
    * the path to the master contract .xml file, not the actual contract XML).
    * This method will then honor all of the contracts, wait for them to be
    * completed, and then return.
    *
    * @param contractList a List of Strings; each String is a contract.
    * @return the number of contracts that timed out or failed.
    */
   @SuppressWarnings("unchecked")
   public int honorContracts(List contractList) {

      // Iterate over contracts.
      int count = contractList.size();
      // All contracts are submitted before any completion is awaited. emptyMessageQueue then waits
      // for exactly count completions.
      for (int i = 0; i < count; i++) {
         // Set parms for HonorContractParms.
         HonorContractParms parms = new HonorContractParmsImpl();
         parms.setClientDPROVersion(getClientDPROVersion());
         parms.setContract((String) contractList.get(i));
         parms.setLocale(null); // use default;
         parms.setMessageGranularity(controller.getMessageGranularity());
         parms.setOriginalContractSessionID(-1);
         parms.setTimeout(-1);

         // Submit parms for interpretation.
         controller.honorContract(parms);
      }
      // With an empty list, count is 0 and this returns 0 without reading any message.
      int errorCount = emptyMessageQueue(count);
      return errorCount;
   }
   
   /**
    * Parses the specified command line and returns a list of the
    * contracts that were specified as parameters. If help text has been
    * requested, it is thrown as the message of an IllegalArgumentException.
    *
    * Note that no contracts are honored here; that work is performed in the
    * honorContracts() method.
    * 
    * @param args command line parameters.
    * @return a list of contracts specified on the command line.
    * @throws IllegalArgumentException if the command line is invalid or help is requested.
    */
   @SuppressWarnings("unchecked")
   public List parseCommandLine(String[] args) throws IllegalArgumentException {
      Level loggingLevel = Level.WARNING;
      List contractList = new ArrayList();

      // Loop through arguments.
      for (int i = 0; i < args.length; i++) {
         if (PARAM_CONTRACT.equals(args[i])) {
            // This argument is a path to a master contract .xml file. There
            // may be any number of additional contracts specified.
            i++;
            // The option was the last argument, so no value follows it.
            if (i == args.length) {
               String desc = msg.getString("BatchClient.InvalidContractSpecification.txt");
               throw new IllegalArgumentException(desc);
            }

            contractList.add(args[i++]);

            // Every following argument that does not start with '-' is taken as one more contract
            // path, up to the next option or the end of the command line.
            while (i < args.length && args[i].charAt(0) != '-')
               contractList.add(args[i++]);

            // The inner loop stops with i on the next option or at args.length. Stepping back one
            // lets the outer loop's i++ land on that option. Example: {"-contract", "a", "b",
            // "-dumpResults"} adds a and b, leaves i at 3, steps back to 2, and the loop then
            // reads index 3.
            i--;
         }
         else if (PARAM_CONTRACT_LIST.equals(args[i])) {
            // This argument is a path to a text file that includes a list of
            // master contract .xml files specified one per line. There may be
            // any number of additional contract list files specified.
            i++;
            if (i == args.length) {
               String desc = msg.getString("BatchClient.InvalidContractListFileSpecification.txt");
               throw new IllegalArgumentException(desc);
            }

            try {
               contractList.addAll(DProUtil.parseListFile(args[i], null, true));
               i++;

               // Each following argument that does not start with '-' is read as one more list
               // file, and its entries are appended in order.
               while (i < args.length && args[i].charAt(0) != '-') {
                  List moreContracts = DProUtil.parseListFile(args[i], null, true);
                  contractList.addAll(moreContracts);
                  i++;
               }
               // Same step back as for -contract, so the option that ends the file list is not
               // skipped. If parsing fails, i has not been advanced, so args[i] in the catch names
               // the file that could not be read.
               i--;
            }
            catch (IOException ioe) {
               String desc = msg.getString("BatchClient.ErrorReadingContractListFile.fmt.txt");
               desc = MessageFormat.format(desc, args[i], ioe.getMessage());
               throw new IllegalArgumentException(desc);
            }
         }
         else if (args[i].startsWith("-V") && args[i].indexOf('=') > -1) {
            // This argument is a global variable specification directly on
            // the command line.
            int equalIndex = args[i].indexOf('=');
            // The name is the text between "-V" and the first '=', and the value is everything
            // after it. Example: "-Vhost=a=b" sets host to "a=b". "-V=x" gives an empty name.
            String var = args[i].substring(2, equalIndex);
            String value = args[i].substring(equalIndex + 1);
            controller.setGlobalVariableValue(var, value);
         }
         else if (PARAM_VARFILE.equals(args[i])) {
            // This argument is a path to a file that contains a list of
            // global variables.
            i++;
            if (i == args.length) {
               String desc = msg.getString("BatchClient.NoVariableFileSpecified.txt");
               throw new IllegalArgumentException(desc);
            }

            try {
               controller.loadVariablesFromFile(args[i]);
            }
            catch (IOException ioe) {
               String desc = msg.getString("BatchClient.ErrorReadingVariableFile.fmt.txt");
               desc = MessageFormat.format(desc, args[i], ioe.getMessage());
               throw new IllegalArgumentException(desc);
            }
         }
         else if (PARAM_DUMPRES.equals(args[i])) {
            setDumpResults(true);
         }
         else if (PARAM_INTERACTIVE.equals(args[i])) {
            setInteractive(true);
         }
         else if (PARAM_PRINT_WORK_UNITS.equals(args[i])) {
            setPrintWorkUnits(true);
         }
         else if (PARAM_USAGE.equals(args[i]) || PARAM_HELP.equals(args[i])) {
            // Print out the usage help.
            String usage = msg.getString("BatchClient.Usage.txt");
            // Help is delivered as an exception message. main prints it to standard error and
            // exits with RC_ERROR_COMMAND_LINE.
            throw new IllegalArgumentException(usage);
         }
         else if ("-loggingLevel".equals(args[i])) {
            // Parse out the logging level. It is only set after the whole
            // command line has been parsed, so keep it in a temporary
            // variable.
            i++;
            // The level is read from the argument after the option. It is stored and applied once
            // after the loop, so the last -loggingLevel wins. The default is WARNING.
            loggingLevel = AbstractClient.getCommandLineOptionLoggingLevel(args, i);
         }
         else if ("-parallel".equals(args[i])) {
            i++;
            // The value is read from the argument after the option and applied both to the
            // controller and to the server-local provider.
            int parallel = AbstractClient.getCommandLineOptionParallel(args, i);
            // Apply this to the controller.
            controller.setMaxParallelContractCount(parallel);
            // Also apply it to the server-local Provider.
            try {
               Provider p = ProviderFactory.getProvider("server-local");

               // Only a ProviderImpl accepts the limit. Other provider types, or an unknown
               // provider name, leave it unchanged.
               if (p instanceof ProviderImpl)
                  ((ProviderImpl) p).setMaxParallelContractCount(parallel);
            }
            catch (InvalidProviderNameException ipne) {
               // Ignored.
            }
         }
         else {
            AbstractClient.handleUnknownCommandLineOption(args[i]);
         }
      }

      // Finally set the logging level.
      setLoggingLevel(loggingLevel);

      // If no contract was specified, we are toast. No sense in continuing.
      if (contractList.isEmpty() && !getInteractive()) {
         String desc = msg.getString("BatchClient.NoContractSpecified.txt");
         throw new IllegalArgumentException(desc);
      }

      // Replace global variables in the specified contracts.
      for (int i = 0; i < contractList.size(); i++) {
         String orig = (String) contractList.get(i);
         String contract = controller.replaceGlobalVariables(orig);
         contractList.set(i, contract);
      }

      return contractList;
   }

   /**
    * Prompts the user with a message and reads input.
    * 
    * @param info the information needed to make the prompt.
    * @return the String entered by the user, or null if the user requests the
    * input be canceled or the end of input is reached.
    * @throws IOException if an I/O error occurs while reading the input.
    */
   public String promptForInput(InputPromptInfo info) throws IOException {
      // Get the info.
      String[] choices = info.getChoices();
      String description = info.getDescription();
      String prompt = info.getPrompt();
      boolean allowCancel = info.getAllowCancelInput();
      boolean allowEmptyInput = info.getAllowEmptyInput();
      boolean trimWhitespace = info.getTrimWhitespace();
      Pattern formatPattern = info.getInputFormat();

      String input = null;
      boolean error = false;

      // After an invalid entry, the description and choices are printed again before the prompt
      // repeats.
      do {
         error = false;
         if (description != null)
            System.out.println(description);
         if (choices != null) {
            String fmt = msg.getString("InputPromptChoice.fmt.txt");
            if (allowCancel) {
               String temp = MessageFormat.format(fmt, new Integer(0), msg.getString("Cancel.txt"));
               System.out.println(temp);
            }
            for (int i = 0; i < choices.length; i++) {
               String temp = MessageFormat.format(fmt, new Integer(i + 1), choices[i]);
               System.out.println(temp);
            }
         }
         System.out.print(prompt);
         System.out.flush();
         // All stdin reads go through one shared BufferedReader. It reads ahead, so a second
         // reader over System.in could miss input this one has already buffered.
         input = stdinReader.readLine();
         // End of input returns null whether or not cancel is allowed.
         if (input == null) { // EOF
            return null;
         }

         // Process entered value. First deal with choice entries by
         // converting the number to the selected choice.
         if (choices != null) {
            try {
               // Choices are shown numbered from 1, so the entry is shifted to an array index.
               // With three choices, "2" selects choices[1]. "0" gives -1, which cancels (null)
               // only when cancel is allowed. "4" or non-numeric text is an error and prompts
               // again.
               int val = Integer.parseInt(input.trim()) - 1;
               if (val >= 0 && val < choices.length)
                  input = choices[val];
               else if (val == -1 && allowCancel)
                  input = null;
               else
                  throw new NumberFormatException();
            }
            catch (NumberFormatException nfe) {
               error = true;
            }
         }
         else {
            // Not a choice prompt. Trim white space if necessary.
            if (input != null && trimWhitespace) {
               input = input.trim();
            }

            // The input was empty. That may be OK if we allow empty data.
            if ((input == null || input.length() == 0) && !allowEmptyInput) {
               if (allowCancel)
                  input = null;
               else
                  error = true;
            }
         }

         // If not an error, and there is a formatPattern, make sure that
         // the input matches that pattern.
         if (!error && input != null && formatPattern != null) {
            Matcher m = formatPattern.matcher(input);
            if (!m.matches()) {
               String errorMsg = info.getInputErrorMessage();
               if (errorMsg == null)
                  errorMsg = msg.getString("InputPrompt.InvalidInput.txt");
               System.out.println(errorMsg);
               error = true;
            }
         }

      } while (error);

      return input;
   }

   /**
    * This method is called when running in interactive mode. It reads XML
    * input on stdin. A line with a single "." on it signifies "end of
    * input."
    * 
    * The XML read by this function can be either a complete, correct
    * contract or just the fragment that goes inside the "<main>" and "</main>"
    * tags. The latter is acceptable for simple contract testing. This method
    * does the work of adding in the header and footer needed for the XML to be
    * correct.
    * 
    * The contract is then honored, and this method waits for it to be
    * completed before returning.
    * 
    * @return the number of contracts that timed out or failed.
    * @throws IOException if an I/O error occurs while reading the input.
    */
   public int runInteractively() throws IOException {
      String desc = msg.getString("Interactive.Instructions.txt");
      System.out.println(desc);

      StringBuilder sb = new StringBuilder();
      boolean appendHeaderFooter = false;
      String line = stdinReader.readLine();
      // Only the first line decides the mode. If it starts with "<?xml ", the input is taken as a
      // complete contract. Otherwise it is wrapped as the body of <main>. At immediate end of
      // input, the wrapper is built around an empty body.
      if (line == null || !line.startsWith("<?xml ")) {
         sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
         sb.append("<contract version=\"1.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
         sb.append(" xsi:noNamespaceSchemaLocation=\"http://www.ralnoro.com/xml/schema/dpro/contract-1.6.xsd\">\n");
         sb.append("<main>");
         appendHeaderFooter = true;
      }
      // The terminator must be a line containing exactly "." with no surrounding spaces. End of
      // input also ends reading. The first line read above is appended here too, unless it is the
      // terminator.
      while (line != null && !line.equals(".")) {
         sb.append(line).append('\n');
         line = stdinReader.readLine();
      }
      if (appendHeaderFooter) {
         // Note this code doesn't munge the XML that was received, like
         // fiddling with the cr/lf.
         sb.append("</main>\n</contract>\n");
      }
      String xml = sb.toString();

      // Do the work.
      // Set parms for HonorContractParms.
      HonorContractParms parms = new HonorContractParmsImpl();
      parms.setClientDPROVersion(getClientDPROVersion());
      // Contracts given as code have no path, so reports that name the contract fall back to
      // placeholder text.
      parms.setContract(null); // This is the path to the contract XML file.
      // Instead, there is the xml for the
      // contract.
      parms.setContractCode(xml);
      parms.setLocale(null); // use default;
      parms.setMessageGranularity(controller.getMessageGranularity());
      parms.setOriginalContractSessionID(-1);
      parms.setTimeout(-1);

      // Submit parms for interpretation.
      controller.honorContract(parms);

      // Exactly one contract was submitted, so wait for one completion.
      int errorCount = emptyMessageQueue(1);
      return errorCount;
   }

   /**
    * Set the dump results option. If this option is set, then the contract
    * results are dumped to standard output.
    *
    * @param dumpResults the dump results option.
    */
   public void setDumpResults(boolean dumpResults) {
      this.dumpResults = dumpResults;

      // Set the message granularity used for dumping results.
      controller.setMessageGranularity(2);
   }

   /**
    * Sets the interactive option and prints whether interactive mode is
    * enabled or disabled.
    * 
    * @param interactive the interactive option.
    */
   public void setInteractive(boolean interactive) {
      this.interactive = interactive;
      String desc = null;
      if (interactive) {
         desc = msg.getString("Interactive.Enabled.txt");
      }
      else {
         desc = msg.getString("Interactive.Disabled.txt");
      }
      // This prints on every call, including when the value does not change.
      System.out.println(desc);
   }

   /**
    * Set the "print work units" value.
    *
    * @param print the "print work units" value. If true, work units are printed to
    * standard output. Default is false.
    */
   public void setPrintWorkUnits(boolean print) {
      printWorkUnits = print;
   }

   /**
    * Shows test results to the user. If the "displayReport" system property
    * is set, the text report itself is printed; otherwise a summary of the
    * test results and the report location are printed.
    * 
    * @param srm the message that indicated that the report was now
    * available.
    * @param ri the ReportInfo indicating where the report files are and how they are to be
    * displayed.
    * @throws IOException on error displaying the report.
    * @throws UnsupportedOperationException if the report type used for the specified ReportInfo
    * instance is not supported by the client.
    */
   public void showReport(ShowReportMessage srm, ReportInfo ri) throws IOException,
            UnsupportedOperationException {
      // True only when the displayReport system property is "true", ignoring case.
      if (Boolean.getBoolean("displayReport")) {
         // Displaying a full report is implemented for text reports only.
         if (!"_text".equals(ri.getReportType())) {
            String desc = "ShowReport.UnsupportedType.fmt.txt";
            desc = DProUtil.formatString(msg, desc, ri.getReportType());
            System.out.println(desc);
            return;
         }

         // Print index.txt from the report directory.
         try {
            File f = new File(ri.getDirectory(), "index.txt");
            // The file is decoded with the encoding recorded in the ReportInfo, not the platform
            // default.
            BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), ri
                     .getReportFileEncoding()));
            try {
               String line = null;
               while ((line = r.readLine()) != null) {
                  System.out.println(line);
               }
            }
            finally {
               // Closed in finally so the file is released even if printing fails.
               r.close();
            }

         }
         catch (IOException ioe) {
            throw ioe;
         }
         catch (Exception e) {
            throw new IOException(e.getMessage());
         }
      }
      else {
         String desc = getTestSuiteResultSummary(ri);
         System.out.println(desc);

         desc = "ShowReport.Location.fmt.txt";
         desc = DProUtil.formatString(msg, desc, ri.getDirectory().getAbsolutePath());
         System.out.println(desc);
      }
   }

   /**
    * Returns a summary of the test suite results of the specified report. The
    * text returned depends on whether there are any warnings.
    *
    * @param ri a ReportInfo representing the report information.
    * @return a String describing the test results, or an error description.
    */
   private String getTestSuiteResultSummary(ReportInfo ri) {
      // The test suite result is read from .results.xml in the report
      // directory.
      File resultsXMLFile = new File(ri.getDirectory(), ".results.xml");

      // A missing or unparsable .results.xml produces an error summary string rather than an
      // exception. Runtime exceptions are the exception to this.
      try {
         TestSuiteResult tsr = null;
         BufferedInputStream in = new BufferedInputStream(new FileInputStream(resultsXMLFile));
         try {
            Document doc = DProUtil.streamToXMLDoc(in);
            Element root = doc.getDocumentElement();
            tsr = new TestSuiteResult();
            tsr.read(doc, root);
         }
         finally {
            // Closed even when parsing fails.
            in.close();
         }

         String desc = null;
         String[] params = null;
         // Two message formats are used. The warning variant takes five values, with the warning
         // count placed before the error count.
         if (tsr.getWarningCount() == 0) {
            desc = "ShowReport.TestSuiteCompleted.fmt.txt";
            params = new String[] { Integer.toString(tsr.getTestResultCount()),
                     Integer.toString(tsr.getPassCount()), Integer.toString(tsr.getFailureCount()),
                     Integer.toString(tsr.getErrorCount()) };
         }
         else {
            desc = "ShowReport.TestSuiteCompleted2.fmt.txt";
            params = new String[] { Integer.toString(tsr.getTestResultCount()),
                     Integer.toString(tsr.getPassCount()), Integer.toString(tsr.getFailureCount()),
                     Integer.toString(tsr.getWarningCount()), Integer.toString(tsr.getErrorCount()) };
         }

         desc = DProUtil.formatString(msg, desc, params);
         return desc;
      }
      catch (RuntimeException re) {
         // Runtime exceptions are passed on unchanged.
         throw re;
      }
      catch (Exception e) {
         // Handle exceptions thrown while accessing or parsing the
         // .results.xml file.
         String text = e.getMessage();
         // getMessage() may be null. toString() at least gives the exception class.
         if (text == null)
            text = e.toString();

         String desc = "ShowReport.ErrorAnalyzingReport.fmt.txt";
         desc = DProUtil.formatString(msg, desc, text);
         return desc;
      }
   }

   /**
    * The main function in the Batch client. Contracts can be specified on
    * the command line via the '-contract' or '-contractList' command line
    * options, or a single contract can be entered on standard input in
    * interactive mode.
    *
    * @param args command-line arguments. Call with the '-help' option to show
    * command line usage information.
    */
   public static void main(String[] args) {

      // Create the client with its logger.
      BatchClient client = new BatchClient(Logger.getLogger(LOGGER_NAME));

      // Initialize our return code.
      int rc = RC_OK;

      try {
         // Parse the command line.
         List contractList = null;
         try {
            contractList = client.parseCommandLine(args);
         }
         catch (IllegalArgumentException iae) {
            // Exit on an invalid command line or a help request.
            System.err.println(iae.getMessage());
            // Exits at once, so contractList is never null past this point.
            System.exit(RC_ERROR_COMMAND_LINE);
         }

         if (!client.getInteractive()) {
            // NOT interactive. Honor the contract(s) specified on the
            // command line.
            int errorCount = client.honorContracts(contractList);
            if (errorCount > 0)
               rc = RC_ERROR_RUNNING_CONTRACT;
         }
         else {
            // We are in interactive mode.
            if (client.runInteractively() > 0)
               rc = RC_ERROR_RUNNING_CONTRACT;
         }
      }
      catch (Exception e) {
         e.printStackTrace();
         rc = RC_ERROR_INTERNAL;
      }

      // 0 when every contract succeeded, 2 when any contract failed or timed out, 3 on an
      // unexpected exception.
      System.exit(rc);
   }

}
