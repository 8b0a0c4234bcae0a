/*
 * Stops a local server on the port given by -port, optionally runs an install-update contract and
 * any extra contracts through the inherited controller, then optionally restarts the server and
 * pings it until it answers. main turns the arguments into local settings and controller global
 * variables, checks them, then runs the stages in order; each stage runs only while the return
 * code is still RC_OK. The final code goes to cleanupAndExit, which prints it, closes the optional
 * output file and ends the JVM. User-visible text goes through output(), and nested contract
 * failures are printed as an indented tree by handleTimeoutOrFailure and handleRunActionFailed,
 * which call each other.
 */
package com.ralnoro.dpro.updater;

import com.ralnoro.dpro.client.AbstractClient;
import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.ErrorInfo;
import com.ralnoro.dpro.common.ExternalProcessUtil;
import com.ralnoro.dpro.common.InputPromptInfo;
import com.ralnoro.dpro.common.InvalidProviderNameException;
import com.ralnoro.dpro.common.ProviderNotAvailableException;
import com.ralnoro.dpro.common.SerializableHashMap;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.contract.messages.ContractCompletedMessage;
import com.ralnoro.dpro.contract.messages.InfoMessage;
import com.ralnoro.dpro.contract.messages.Message;
import com.ralnoro.dpro.contract.messages.ShowReportMessage;
import com.ralnoro.dpro.controller.HonorContractParms;
import com.ralnoro.dpro.controller.HonorContractParmsImpl;
import com.ralnoro.dpro.provider.CreateContainerContextParms;
import com.ralnoro.dpro.provider.CreateContainerContextParmsImpl;
import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.provider.ServiceRequestParms;
import com.ralnoro.dpro.provider.ServiceRequestParmsImpl;
import com.ralnoro.dpro.reporting.ReportInfo;
import com.ralnoro.dpro.service.ServiceParmsImpl;
import com.ralnoro.dpro.service.ServiceResults;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Updater extends AbstractClient
{
  /**
   * Options recognized by main; -extraContracts, -installToUpdateDir, -loggingLevel, -output,
   * -pingAttempts, -port and -updatesDir consume the following argument, while the rest are flags.
   */
  public static final String ARG_DELETE_OLD_INSTALL = "-deleteOldInstall";
  public static final String ARG_EXTRA_CONTRACTS = "-extraContracts";
  public static final String ARG_HELP = "-help";
  public static final String ARG_INSTALL_TO_UPDATE_DIR = "-installToUpdateDir";
  public static final String ARG_LOGGING_LEVEL = "-loggingLevel";
  public static final String ARG_OUTPUT = "-output";
  public static final String ARG_PING_ATTEMPTS = "-pingAttempts";
  
  public static final String ARG_PORT = "-port";
 
  
  public static final String ARG_RESTART = "-restart";
  public static final String ARG_UPDATE = "-update";
  public static final String ARG_UPDATES_DIR = "-updatesDir";
  public static final String ARG_USAGE = "-usage";
  
  
  /**
   * Exit codes handed to System.exit by cleanupAndExit: runContract yields RC_CONTRACT_FAILED and
   * RC_CONTRACT_TIMEOUT, pingDProServer yields RC_STILL_ALIVE and RC_NOT_RESTARTED, and main maps
   * an IOException from stopServer or startServer to RC_IO_ERROR.
   */
  public static final int RC_OK = 0;
  public static final int RC_USAGE = 1;
  public static final int RC_OPTION_ERROR = 2;
  public static final int RC_CONTRACT_FAILED = 3;
  public static final int RC_CONTRACT_TIMEOUT = 4;
  public static final int RC_SHUTDOWN_DISABLED = 5;
  public static final int RC_STILL_ALIVE = 6;
  public static final int RC_NOT_RESTARTED = 7;
  public static final int RC_IO_ERROR = 8;
  public static final int RC_GENERAL_ERROR = 255;
  
  /**
   * Used unless -pingAttempts overrides it; with STARTUP_PING_DELAY of 8 seconds, a restart waits
   * up to 3 * 8 = 24 seconds of sleep before giving up.
   */
  private static final int DEFAULT_MAX_PING_ATTEMPTS = 3;
  private static final String LOCALHOST = "localhost";
  private static final String LOGGER_FILE_NAME = "Updater.log";
  /**
   * Seconds slept before each ping attempt after a server start.
   */
  private static final int STARTUP_PING_DELAY = 8;
  
  /**
   * Run by main only when -update is given and the server stop returned RC_OK; main sets the
   * installToUpdateDir, updatesDir and deleteOldInstall global variables before running it.
   */
  private static final String CONTRACT_UPDATE_DPRO_INSTALL =
    "Contract/updater/UpdateDPROInstall_contract.xml"; 
  
  /**
   * Contract paths from -extraContracts, in command-line order; runExtraContracts runs them after
   * the optional update contract.
   */
  private List extraContracts;
  /**
   * Upper bound on loop iterations in pingDProServer; zero means no ping is made at all.
   */
  private int maxPingAttempts;
  /**
   * Optional copy of all output, opened by -output; null when the option is absent or the file
   * could not be opened.
   */
  private PrintWriter out;
  
  // Obtain the resource bundle for logging messages.
  private static final String MSG =
    "com.ralnoro.dpro.updater.Updater";
  /**
   * Holds informational and progress texts; error texts come from the separate bundle returned by
   * getErrorBundle.
   */
  private ResourceBundle loggerMsg = ResourceBundle.getBundle(MSG);
  private static final String ERROR_MSG =
    "com.ralnoro.dpro.updater.UpdaterErrors";
  /**
   * Loaded lazily by getErrorBundle, so it stays null until the first error message is needed.
   */
  private ResourceBundle errorMsg;
  
  private static final String APP_DATA_SUBDIR =
    "SASDProUpdater/1.3";
  
  public Updater() {
    // The field initializer for loggerMsg runs after this super call and before the body, so the
    // bundle is already available to the configureLogger and initialize calls that follow.
    super(Logger.getLogger(MSG), APP_DATA_SUBDIR, false);
    extraContracts = new ArrayList(1);
    maxPingAttempts = DEFAULT_MAX_PING_ATTEMPTS;
    this.configureLogger();
    this.initialize();
  }
  
  /**
   * Called once for each contract path that main collects from -extraContracts; duplicates are
   * kept and run twice.
   */
  protected void addExtraContract(String contract) {
    this.extraContracts.add(contract);
  }
  
  /**
   * Closing the writer flushes the buffered output file; without it, lines written through out
   * could be lost at exit.
   */
  private void cleanup() {
    if (out != null) {
      out.close();
    }
  }
  
  /**
   * Never returns: the code is printed and logged through output before the file is closed, so it
   * also appears in the -output file, and then System.exit ends the JVM.
   */
  private void cleanupAndExit(int rc) {
    String desc = loggerMsg.getString("ExitingWithRC.fmt.txt");
    desc = MessageFormat.format(desc, new StringBuffer().append("").append(rc).toString());
    this.output(desc);
    cleanup();
    System.exit(rc);
  }
  
  /**
   * Returns the default report type to request from a server when generating
   * reports, or null to indicate no default value.
   * 
   * See showReport() below.
   * 
   * @return  the default type of report to request from a server
   * 
   * @see    showReport
   */
  public String getDefaultReportType() {
    return "_text";
  }
  
  /**
   * Returns the string that identifies the DPRO client type for the
   * requesting client implementation.  This is the part of the DPRO client
   * string that identifies the client type.  
   * 
   * As an example, for the dproclient
   * the full DPRO client string is
   *    "dproclient/1.x"
   * while for the dprocmd
   * the full DPRO client string is
   *    "dprocmd/1.x"
   * for the appropriate 1.x version of the dproclient and dprocmd.
   * 
   * @return  the DPRO client type string for an actual client implementation
   */
  protected String getDPROClientTypeString() {
    return "updater";
  }
  
  
  /**
   * Returns the ResourceBundle that contains error message information
   * for the calling class.
   * 
   * @return  the ResourceBundle that contains error message information for
   *          the calling class
   */
  public ResourceBundle getErrorBundle() {
    // The bundle is fetched once and cached in errorMsg, so later calls reuse it.
    if (errorMsg == null) {
      errorMsg = ResourceBundle.getBundle(ERROR_MSG);
    }
    return errorMsg;
  }
  
  protected String getLoggerFileName() {
    return LOGGER_FILE_NAME;
  }
  
  /**
   * Writes only to stderr, not through output, so these errors skip the -output file and the
   * logger.
   */
  protected void handleHandleMessageError(String desc, Exception e) {
    System.err.println(desc);
    e.printStackTrace();
  }
  
  /**
   * The value is wrapped in double quotes before formatting, so an argument abc shows as "abc"; a
   * null value is passed to MessageFormat unquoted.
   */
  public void handleInvalidOptionValue(String option, String value) {
    ResourceBundle msg = this.getErrorBundle();
    String desc = msg.getString("InvalidOptionValue.fmt.txt");
    if (value != null) {
      value = new StringBuffer().append('"').append(value).append('"').toString();
    }
    desc = MessageFormat.format(desc, value, option);
    logger.severe(desc);
    this.output(desc);
  }
  
  /**
   * Prints the protocol sections listed in a failed contract's ErrorInfo, indented three spaces
   * per depth level, numbering only sections that timed out or errored; sections in neither state
   * are skipped and use no number.
   */
  private void handleRunActionFailed(ContractCompletedMessage ccm, int depth) {
    ResourceBundle msg = this.getErrorBundle(); 
    String depthStr = "";
    // Builds the indent string; at depth 2 it is six spaces.
    for (int i = 0; i < depth; i++) {
      depthStr = new StringBuffer().append(depthStr).append("   ").toString();
    }
    
    ErrorInfo ei = ccm.getErrorInfo();
    ContractCompletedMessage[] ccms = ei.getContractCompletedMessages();
    // With no nested completion messages, nothing at all is printed for this failure.
    if (ccms != null) {
      // Output number of protocol sections failed.
      String desc = msg.getString("RunActionErrors.txt");
      this.output(new StringBuffer().append(depthStr).append(desc).toString());
      
      // Output details on those protocol sections that failed
      // (timed out or errored out).
      int index = 1;
      // index counts printed items, so with sections [ok, timeout, error] the timeout is item 1
      // and the error is item 2.
      for (int i = 0; i < ccms.length; i++) {
        String temp;
        if (ccms[i].isTimeout()) {
          // Protocol section timed out.
          temp = msg.getString("RunActionErrors.Timeout.txt");
          handleRunActionFailedPrintItem(ccms[i], index, temp, depthStr);
          index++;
        } else if (ccms[i].isError()) {
          // Protocol section errored out.
          ErrorInfo nestedErrorInfo = ccms[i].getErrorInfo();
          temp = nestedErrorInfo.getErrorMessage();
          // An errored section shows its message, then a line starting with "=> " that holds the
          // stack trace.
          temp = new StringBuffer().append(temp).append("\n=> ").append(nestedErrorInfo.getErrorStackTrace()).toString();
          
          ContractCompletedMessage[] nestedCcms =
            nestedErrorInfo.getContractCompletedMessages();
          
          // When the errored section has its own nested results, the header for those results is
          // added to its item text, and each nested result is printed one level deeper through
          // handleTimeoutOrFailure.
          if (nestedCcms != null) {
            // Output number of protocol sections failed.
            temp = new StringBuffer().append(temp).append("\n").append(depthStr).toString();
            temp = new StringBuffer().append(temp).append(msg.getString("RunActionErrors.txt")).toString();
            handleRunActionFailedPrintItem(ccms[i], index, temp, depthStr);
            index++;
            
            int nestedIndex = 1;
            for (int j = 0; j < nestedCcms.length; j++) {
              // nestedIndex advances only when handleTimeoutOrFailure printed something (returned
              // 1), keeping the nested numbering gap-free.
              int errorCount = handleTimeoutOrFailure(nestedCcms[j], depth+1,
                  nestedIndex);
              if (errorCount > 0) {
                nestedIndex++;
              }
            }
          } else {
            handleRunActionFailedPrintItem(ccms[i], index, temp, depthStr);
            index++;
          }
        }
      }
    }
  }
  
  /**
   * Prints one numbered line in the form given by the item format, filled with the index, provider
   * name, contract and detail text, and prefixed by the caller's indent.
   */
  private void handleRunActionFailedPrintItem(ContractCompletedMessage ccm,
      int index, String text, String depthStr) {
    
    ResourceBundle errorMsg = this.getErrorBundle();
    String desc = errorMsg.getString("RunActionErrors.Item.fmt.txt");
    
    String provider = ccm.getHonorContractContext().getProviderName();
    
    String contract = ccm.getContract();
    // A section with no contract name shows the localized placeholder instead of a null.
    if (contract == null) {
      contract = errorMsg.getString("RunActionErrors.NoContract.txt");
    }
    
    desc = MessageFormat.format(desc, new StringBuffer().append("").append(index).toString(),
        provider, contract, text);
    
    this.output(new StringBuffer().append(depthStr).append(desc).toString());
  }
  
  /**
   * Prints a single completed contract's timeout or error at the given indent and returns 1 if it
   * printed one, 0 if the contract neither timed out nor failed; an index above 0 adds an "N. "
   * prefix, so index 3 gives "3. ".
   */
  private int handleTimeoutOrFailure(ContractCompletedMessage msg, int depth,
      int index) {
    
    ResourceBundle errorMsg = this.getErrorBundle();
    
    String depthStr = "";
    for (int i = 0; i < depth; i++) {
      depthStr = new StringBuffer().append(depthStr).append("   ").toString();
    }
    
    int errorCount = 0;
    if (msg.isTimeout()) {
      String desc = errorMsg.getString("DumpResults.Timeout.fmt.txt");
      desc = MessageFormat.format(desc, msg.getContract());
      String text = depthStr;
      // runContract passes index 0, so top-level entries are printed without a number.
      if (index > 0) {
        text = new StringBuffer().append(text).append(index).append(". ").toString();
      }
      this.output(new StringBuffer().append(text).append(desc).toString());
      this.output("");
      errorCount++;
    } else if (msg.isError()) {
      ErrorInfo ei = msg.getErrorInfo();
      
      String errorMessage = ei.getErrorMessage();
      String type = ei.getErrorType();
      boolean output = false;
      // Only a RunActionFailedException with both a message and a type gets the short message plus
      // the recursive per-section listing; any other error falls through to printing the full
      // stack trace.
      if ((errorMessage != null) && (type != null)) {
        String text = depthStr;
        if (index > 0) {
          text = new StringBuffer().append(text).append(index).append(". ").toString();
        }
        if (type.startsWith("com.ralnoro.dpro.common.RunActionFailedException")) {
          this.output(new StringBuffer().append(text).append(errorMessage).toString());
          // Recurses one level deeper so the failed sections appear indented beneath this message.
          handleRunActionFailed(msg, depth+1);
          output = true;
        }
      }
      if (!output) {
        this.output(new StringBuffer().append(depthStr).append(ei.getErrorStackTrace()).toString());
      }
      // A blank line separates each reported entry from the next.
      this.output("");
      errorCount++;
    }
    
    return errorCount;
  }

  /**
   * Like the other handle*Option methods, this logs at severe and prints the localized text; the
   * caller is responsible for exiting.
   */
  public void handleUnknownOption(String option) {
    ResourceBundle msg = this.getErrorBundle();
    String desc = msg.getString("UnknownOption.fmt.txt");
    desc = MessageFormat.format(desc, option);
    logger.severe(desc);
    this.output(desc);
  }
  
  public void handleUnspecifiedOption(String option) {
    ResourceBundle msg = this.getErrorBundle();
    String desc = msg.getString("UnspecifiedOption.fmt.txt");
    desc = MessageFormat.format(desc, option);
    logger.severe(desc);
    this.output(desc);
  }
  
  public void handleUnspecifiedUpdateOption(String option) {
    ResourceBundle msg = this.getErrorBundle();
    String desc = msg.getString("UnspecifiedUpdateOption.fmt.txt");
    desc = MessageFormat.format(desc, option);
    logger.severe(desc);
    this.output(desc);
  }
  
  /**
   * Logged at finest only, so these stage results are recorded only when the logging level is
   * lowered to include finest.
   */
  private void logCompletedMessage(String method, int rc) {
    String desc = loggerMsg.getString("CallCompleted.fmt.txt");
    desc = MessageFormat.format(desc, method, Integer.toString(rc));
    logger.finest(desc);
  }
  
  /**
   * Each line goes to stdout, to the -output file if one is open, and to the logger at severe
   * level, so user-visible text is logged even when the level would drop informational messages.
   */
  private void output(String text) {
    System.out.println(text);
    if (out != null) {
      out.println(text);
    }
    logger.severe(text);
  }
  
  /**
   * Pings the named server through the local provider until its state matches desiredAliveState or
   * maxPingAttempts tries are used, sleeping seconds before every try; returns RC_OK when the
   * state is reached, RC_STILL_ALIVE when a shutdown was wanted but the server still answers, or
   * RC_NOT_RESTARTED when a start was wanted but it never answered.
   */
  private int pingDProServer(String providerName, int seconds,
      boolean desiredAliveState)
      throws IOException {
    
    // Get a Provider for the local host.
    Provider localProvider = null;
    // The ping is issued through the local provider, with the target server passed as the "server"
    // service parameter below.
    try {
      localProvider =
        ProviderFactory.getProvider("server-local");
    } catch (InvalidProviderNameException ipne) {
      ipne.printStackTrace();
      // The container is not created yet in this branch, so nothing needs closing before the
      // return.
      return RC_GENERAL_ERROR;
    }
    
    // Create a ContainerContext.
    CreateContainerContextParms ccp =
          new CreateContainerContextParmsImpl(this.getClientDPROVersion());
    ContainerContext container = localProvider.createContainerContext(ccp);
    
    // Create ServiceRequestParms for pinging the server.
    ServiceRequestParms srp = new ServiceRequestParmsImpl();
    // The same request parameters are reused for every attempt in the loop.
    srp.setClientDPROVersion(this.getClientDPROVersion());
    srp.setContainerContext(container);
    srp.setFailIfFailure(true);
    srp.setFailIfTimeout(true);
    srp.setReturnServiceResults(true);
    srp.setServiceName("PingDProServer");
    SerializableMap serviceParms = new SerializableHashMap();
    serviceParms.put("server", providerName);
    ServiceParmsImpl sp = new ServiceParmsImpl();
    sp.params = serviceParms;
    srp.setServiceParameters(sp);
    srp.setTimeout(1000L);
    
    // Ping until the server is in the desired state.
    boolean alive = !desiredAliveState;
    int attempts = 0;
    // alive starts as the opposite of the desired state, so the loop runs at least once unless
    // maxPingAttempts is 0; with 0, the method reports failure at once, for example
    // RC_NOT_RESTARTED when desiredAliveState is true.
    while ((alive != desiredAliveState) && (attempts < maxPingAttempts)) {
      attempts++;
      // The sleep comes before the first ping as well, giving a freshly launched server time to
      // come up; an interrupt only cuts that delay short.
      try {
        // Delay before each pinging attempt.
        Thread.sleep(seconds*1000L);
      } catch (InterruptedException ie) {
        // Do nothing
      }
      
      try {
        String desc = loggerMsg.getString("PingAttempt.fmt.txt");
        desc = MessageFormat.format(desc, new StringBuffer().append("").append(attempts).toString());
        logger.info(desc);
        ServiceResults results = localProvider.serviceRequest(srp);
        int rc = results.getReturnCode();
        // A service return code of 0 counts as alive and any other code as not alive; a
        // ServiceFailedException leaves alive unchanged, so that attempt still counts toward the
        // limit.
        alive = (rc == 0);
      } catch (ServiceFailedException sfe) {
        sfe.printStackTrace();
      }
    }

    int rc = RC_OK;
    String desc = null;
    // Reaching the desired state gives RC_OK with an informational log; otherwise the current
    // alive value picks between the two failure codes.
    if (alive == desiredAliveState) {
      String key = "ServerAvailable.txt";
      if (!alive) {
        key = "ServerShutDown.txt";
      }
      desc = loggerMsg.getString(key);
      logger.info(desc);
    } else {
      ResourceBundle errorMsg = this.getErrorBundle();
      if (alive) {
        rc = RC_STILL_ALIVE;
        desc = errorMsg.getString("ServerNotShutDown.txt");
      } else {
        rc = RC_NOT_RESTARTED;
        desc = errorMsg.getString("ServerNotStarted.txt");
      }
      logger.severe(desc);
    }
    
     // Close the ContainerContext.
    localProvider.closeContainer(container);
    
    return rc;
  }
  
  /**
   * The usage text is printed through output, so it also lands in the -output file if that option
   * appeared earlier on the command line.
   */
  public void printUsage() {
    String desc = loggerMsg.getString("Usage.txt");
    this.output(desc);
  }
  
  /**
   * This client never prompts, so any request for interactive input fails with an IOException.
   */
  public String promptForInput(InputPromptInfo info) throws IOException {
    throw new IOException("promptForInput is Unsupported");
  }
  
  
  
  /**
   * Starts the contract on the controller, then drains controller messages until a
   * ContractCompletedMessage arrives, logging each at severe and printing the text of each
   * InfoMessage; the completion message decides the result code.
   */
  public int runContract(String contract) {
    
    // Indicate the contract we are running.
    String desc = loggerMsg.getString("RunningContract.fmt.txt");
    desc = MessageFormat.format(desc, contract);
    logger.info(desc);
    
    // Honor the contract.
    HonorContractParms parms = new HonorContractParmsImpl();
    // The session ID of -1 is passed as the original contract session ID for this new run.
    parms.setClientDPROVersion(this.getClientDPROVersion());
    parms.setContract(contract);
    parms.setMessageGranularity(2);
    parms.setOriginalContractSessionID(-1L);
    controller.honorContract(parms);
    
    // Check to see what happened.
    Message message = null;
    String fmtStr = loggerMsg.getString("MessageReceived.fmt.txt");
    
    // The loop stops only on a ContractCompletedMessage, so any messages that come before it are
    // consumed and logged here.
    do {
      message = controller.getNextMessage();
      
      // Log the message.
      String temp = MessageFormat.format(fmtStr, message.toString());
      logger.severe(temp);
      
      // Process the message as needed.
      if (message instanceof InfoMessage) {
        InfoMessage im = (InfoMessage) message;
        logger.info(im.getMessage());
        this.output(im.getMessage());
      }
    }
    while (!(message instanceof ContractCompletedMessage));
    
    // Check the return code for appropriate status.
    ContractCompletedMessage ccm = (ContractCompletedMessage) message;
    // A timeout is checked before an error, so a completion marked as both is reported as
    // RC_CONTRACT_TIMEOUT.
    if (ccm.isTimeout()) {
      ResourceBundle errorMsg = this.getErrorBundle();
      desc = errorMsg.getString("ContractTimedOut.fmt.txt");
      desc = MessageFormat.format(desc, contract);
      logger.severe(desc);
      this.output(desc);
      return RC_CONTRACT_TIMEOUT;
    } else if (ccm.isError()) {
      ErrorInfo info = ccm.getErrorInfo();
      ResourceBundle errorMsg = this.getErrorBundle();
      desc = errorMsg.getString("ContractFailed.fmt.txt");
      desc = MessageFormat.format(desc, contract,
          info.getErrorStackTrace());
      logger.severe(desc);
      
      // The stack trace is printed first; for a RunActionFailedException the per-section breakdown
      // follows at depth 0 without numbering.
      this.output(info.getErrorStackTrace());
      String type = info.getErrorType();
      if (type.startsWith("com.ralnoro.dpro.common.RunActionFailedException")) {
        handleTimeoutOrFailure(ccm, 0, 0);
      }
      
      return RC_CONTRACT_FAILED;
    }
    desc = loggerMsg.getString("DoneRunningContract.fmt.txt");
    desc = MessageFormat.format(desc, contract);
    logger.info(desc);
    
    return RC_OK;
  }
  
  /**
   * Runs the extra contracts in order and stops at the first non-RC_OK result, returning it; with
   * no extra contracts it returns RC_OK.
   */
  public int runExtraContracts() {
    for (Iterator i = this.extraContracts.iterator(); i.hasNext();) {
      String contract = (String) i.next();
      int rc = runContract(contract);
      if (rc != RC_OK) {
        return rc;
      }
    }
    
    return RC_OK;
  }
  
  /**
   * No range check is done here; main restricts -pingAttempts to 0 through 99999 before calling
   * this.
   */
  public void setMaxPingAttempts(int maxPingAttempts) {
    this.maxPingAttempts = maxPingAttempts;
    String desc = loggerMsg.getString("Setting.MaxPingAttempts.fmt.txt");
    desc = MessageFormat.format(desc, Integer.toString(maxPingAttempts));
    logger.info(desc);
  }
  
  /**
   * A null name turns off the file copy; if the file cannot be opened, the stack trace is printed
   * and output continues to stdout and the log only.
   */
  private void setOutputFile(String fileName) {
    if (fileName == null) {
      out = null;
    } else {
      try {
        out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                                new FileOutputStream(fileName))));
      } catch (IOException ioe) {
        ioe.printStackTrace();
        out = null;
      }
    }
  }
  
  /**
   * This client never shows reports; every call throws UnsupportedOperationException carrying the
   * localized message.
   */
  public void showReport(ShowReportMessage srm, ReportInfo ri)
      throws IOException,
      UnsupportedOperationException {
    
    ResourceBundle msg = this.getErrorBundle();
    String key = "Error.ShowingReportsUnsupported.txt";
    String desc = msg.getString(key);
    throw new UnsupportedOperationException(desc);
    
  }
  
  /**
   * Launches the server start script under installDir, optionally waits for it on non-Windows
   * systems, then pings localhost on the given port with an 8-second delay per attempt and returns
   * the ping result; IOExceptions from launching or waiting are logged and rethrown after the
   * process is destroyed.
   */
  public int startServer(String installDir, int port, boolean doWait)
      throws IOException {
    
    // Launch a process to start the server.
    String desc = loggerMsg.getString("StartingServer.fmt.txt");
    desc = MessageFormat.format(desc, installDir,
        new StringBuffer().append("").append(port).toString());
    logger.info(desc);
    
    // Determine the command that will start the local server.
    String[] cmdArray = null;
    // On Windows the command is the batch script alone; elsewhere it is the shell script with the
    // argument "start".
    if (DProUtil.osIsWindows()) {
      cmdArray = new String[1];
      cmdArray[0] = new String("Admin\\bin\\server.bat");
    } else {
      cmdArray = new String[2];
      cmdArray[0] = new String("Admin/bin/server.sh");
      cmdArray[1] = new String("start");
    }
    // Only the script is resolved against installDir and made absolute, so the relative working
    // directory does not affect which script runs.
    File temp = new File(installDir, cmdArray[0]);
    cmdArray[0] = temp.getAbsolutePath();
    desc = loggerMsg.getString("ServerStartupCommand.fmt.txt");
    String command = ExternalProcessUtil.createCommandString(cmdArray);
    desc = MessageFormat.format(desc, command);
    logger.info(desc);
    
    // No working directory is set, so the command runs from the current
    // working directory.
    File dir = null;
    
    // Execute the process.
    Process proc = null;
    ProcessBuilder pb = new ProcessBuilder(cmdArray);
    pb.directory(dir);
    // Stderr is merged into stdout, so the single captured stream in the wait branch holds both.
    pb.redirectErrorStream(true);
    
    String providerName;
    String host;
    PrintWriter outputWriter = null;
    StringWriter sw = null;
    
    try {
      desc = loggerMsg.getString("LaunchingStartupProcess.txt");
      logger.info(desc);
      
      boolean isWindows = DProUtil.osIsWindows();
      // The output capture is only set up for the case that actually waits, which is doWait on a
      // non-Windows system.
      if (doWait && !isWindows) {
        desc = loggerMsg.getString("Waiting.txt");
        logger.info(desc);
        sw = new StringWriter();
        outputWriter = new PrintWriter(sw);
      }
      proc = pb.start();
      if (doWait) {
        // On Windows the method does not wait for the script; readiness is left to the ping loop
        // below.
        if (isWindows) {
        	// Use server-local to see if server is alive rather than checking output.
          desc = loggerMsg.getString("NotWaiting.Windows.txt");
          logger.info(desc);
        } else {
          // While the process is running, let's check for new output.
          int rc = -1;
          // rc stays -1 if waitFor throws; any failure destroys the started process before it is
          // rethrown as an IOException so no child is left running.
          try {
            rc = ExternalProcessUtil.waitFor(proc, outputWriter, outputWriter,
                null, null);
          } catch (IOException ioe) {
            // Must destroy the process we started.
            proc.destroy();
            throw ioe;
          } catch (Exception e) {
            // Must destroy the process we started.
            proc.destroy();
            throw new IOException(e.getMessage());
          }
          // The script's exit code and captured output are printed through output, so they reach
          // stdout, the output file and the log.
          desc = loggerMsg.getString("WaitingComplete.rc.fmt.txt");
          desc = MessageFormat.format(desc, new StringBuffer().append("").append(rc).toString());
          this.output(desc);
          desc = loggerMsg.getString("WaitingComplete.output.fmt.txt");
          desc = MessageFormat.format(desc, sw.toString());
          this.output(desc);
        }
      } else {
        // Do not wait for the process.
        desc = loggerMsg.getString("NotWaiting.Unspecified.txt");
        logger.info(desc);
      }
    } catch (IOException ioe) {
      // A null exception message is replaced by the exception's toString, so the formatted text
      // always has detail.
      ResourceBundle errorMsg = this.getErrorBundle();
      desc = errorMsg.getString("StartupProcess.fmt.txt");
      String text = ioe.getMessage();
      if (text == null) {
        text = ioe.toString();
      }
      desc = MessageFormat.format(desc, text);
      logger.severe(desc);
      if (proc != null) {
        proc.destroy();
      }
      String sourceClass = Updater.class.getName();
      String sourceMethod = "startServer(String, int)";
      // logger.throwing records at FINER level before the exception is rethrown to main, which
      // maps it to RC_IO_ERROR.
      logger.throwing(sourceClass, sourceMethod, ioe);
      throw ioe;
    } finally {
      // Runs on both paths so the StringWriter wrapper is closed whether or not the wait
      // succeeded.
      if (outputWriter != null) {
        outputWriter.close();
      }
    }
    
    // Ping the server, after a startup delay, to determine when it is
    // available.
    host = LOCALHOST;
    providerName = ProviderFactory.createProviderName(host, port);
    // Pinging with desiredAliveState true means the result is RC_OK once the server answers, or
    // RC_NOT_RESTARTED after maxPingAttempts failed attempts.
    int rc = pingDProServer(providerName, STARTUP_PING_DELAY, true);
    return rc;
  }
  
  /**
   * Stops the DProService with the given port number on the localhost.
   * 
   * @param port  port number on which the DProService to be shutdown is
   *              running on the localhost
   * 
   * @return  RC_OK if successful
   * 
   * @throws IOException if an I/O error occurs
   */
  public int stopServer(int port) throws IOException {
    // Tell the server to shutdown.
    String desc = loggerMsg.getString("StoppingServer.fmt.txt");
    desc = MessageFormat.format(desc, new StringBuffer().append("").append(port).toString());
    logger.info(desc);
    String host = LOCALHOST;
    String providerName = ProviderFactory.createProviderName(host, port);
    Provider p = null;
    try {
      // If no provider is available for the host and port, the server is taken to be down already
      // and RC_OK is returned without a shutdown request.
      p = ProviderFactory.getProvider(providerName);
    } catch (ProviderNotAvailableException pnae) {
      // Already down.
      desc = loggerMsg.getString("ServerAlreadyDown.txt");
      logger.info(desc);
      return RC_OK;
    } catch (InvalidProviderNameException ipne) {
      ipne.printStackTrace();
      return RC_GENERAL_ERROR;
    }
    int rc = 0;
    try {
      p.shutdownServer();
      // Reaching this line means shutdownServer returned without throwing, and that case is
      // reported and returns RC_GENERAL_ERROR; only the exception path below leaves rc at 0.
      ResourceBundle errorMsg = this.getErrorBundle();
      desc = errorMsg.getString("ErrorShuttingDownServer.fmt.txt");
      desc = MessageFormat.format(desc, providerName, null);
      this.output(desc);
      rc = RC_GENERAL_ERROR;
    } catch (Exception e) {
      // Any exception here is treated as the server having stopped.
    }	
    return rc;
  }
  
  /**
   * Parses arguments, validates them, then runs stop, update contract, extra contracts and restart
   * in that order, each gated on the previous code being RC_OK, and always ends through
   * cleanupAndExit with the last code.
   */
  public static void main(String[] args)
  {
    Updater updater = new Updater();
    
    boolean restart = false;
    int port = -1;
    int maxPingAttempts = -1;
    boolean doWait = false;
    boolean doUpdates = false;
    String installToUpdateDir = null;
    String updatesDir = null;
    boolean deleteOldInstall = false;
    
    // Process any command-line arguments.
    for (int i = 0; i < args.length; i++) {
      // Every option-value branch checks for a missing value and calls cleanupAndExit, which does
      // not return, so args[i] is never read past the end.
      if (ARG_DELETE_OLD_INSTALL.equals(args[i])) {
        deleteOldInstall = true;
        updater.logger.finest("-deleteOldInstall specified");
      } else if (ARG_EXTRA_CONTRACTS.equals(args[i])) {
        i++;
        if (i == args.length) {
          // Missing ARG_EXTRA_CONTRACTS option value.
          updater.handleUnspecifiedOption(ARG_EXTRA_CONTRACTS);
          updater.cleanupAndExit(RC_OPTION_ERROR);
        }
        updater.addExtraContract(args[i++]);
        // Consumes values until an argument starting with '-'; for "-extraContracts a.xml b.xml
        // -restart" both files are added, i lands on -restart, and the i-- afterwards lets the
        // outer loop's increment process -restart next.
        while ((i < args.length) && (args[i].charAt(0) != '-')) {
          updater.addExtraContract(args[i++]);
          updater.logger.finest(new StringBuffer().append("Extra contract to run: ").append(args[i-1]).toString());
        }
        // Return back one, because the outer loop will move forward.
        i--;
      } else if (ARG_INSTALL_TO_UPDATE_DIR.equals(args[i])) {
        i++;
        if (i == args.length) {
          // Missing ARG_INSTALL_TO_UPDATE_DIR option value.
          updater.handleUnspecifiedOption(ARG_INSTALL_TO_UPDATE_DIR);
          updater.cleanupAndExit(RC_OPTION_ERROR);
        }
        installToUpdateDir = args[i];
        updater.logger.finest(new StringBuffer().append("-installToUpdateDir ").append(args[i]).append(" specified").toString());
      } else if (ARG_LOGGING_LEVEL.equals(args[i])) {
        i++;
        if (i == args.length) {
          // Missing ARG_LOGGING_LEVEL option value.
          updater.handleUnspecifiedOption(ARG_LOGGING_LEVEL);
          updater.cleanupAndExit(RC_OPTION_ERROR);
        }
        // Level.parse accepts level names such as FINEST or numeric values and throws
        // IllegalArgumentException for anything else.
        Level level = Level.parse(args[i]);
        updater.setLoggingLevel(level);
        updater.logger.finest(new StringBuffer().append("-loggingLevel ").append(args[i]).append(" specified").toString());
      } else if (ARG_OUTPUT.equals(args[i])) {
        i++;
        if (i == args.length) {
          // Missing ARG_OUTPUT option value.
          updater.handleUnspecifiedOption(ARG_OUTPUT);
          updater.cleanupAndExit(RC_OPTION_ERROR);
        }
        // Options before -output are processed before the file exists, so their printed messages
        // are not copied into it.
        updater.setOutputFile(args[i]);
        updater.logger.finest(new StringBuffer().append("-output ").append(args[i]).append(" specified").toString());
      } else if (ARG_PING_ATTEMPTS.equals(args[i])) {
        i++;
        if (i == args.length) {
          // Missing ARG_PING_ATTEMPTS option value.
          updater.handleUnspecifiedOption(ARG_PING_ATTEMPTS);
          updater.cleanupAndExit(RC_OPTION_ERROR);
        }
        try {
          maxPingAttempts = Integer.parseInt(args[i]);
          // Values outside 0 through 99999 are sent through the same invalid-value path as
          // non-numeric text.
          if ((maxPingAttempts < 0) || (maxPingAttempts > 99999)) {
            throw new NumberFormatException();
          }
          updater.logger.finest(new StringBuffer().append("-pingAttempts ").append(maxPingAttempts).append(" specified").toString());
        } catch (NumberFormatException nfe) {
          updater.handleInvalidOptionValue(ARG_PING_ATTEMPTS, args[i]);
          updater.cleanupAndExit(RC_OPTION_ERROR);
        }
      } else if (ARG_PORT.equals(args[i])) {
        // Obtain the port to use.
        i++;
        if (i == args.length) {
          // Missing ARG_PORT option value.
          updater.handleUnspecifiedOption(ARG_PORT);
          updater.cleanupAndExit(RC_OPTION_ERROR);
        }
        try {
          // The port is not range-checked here; -1 stays the marker for a port that was never
          // given.
          port = Integer.parseInt(args[i]);
          updater.logger.finest(new StringBuffer().append("-port ").append(port).append(" specified").toString());
        } catch (NumberFormatException nfe) {
          updater.handleInvalidOptionValue(ARG_PORT, args[i]);
          updater.cleanupAndExit(RC_OPTION_ERROR);
        }
      } else if (ARG_RESTART.equals(args[i]))  {
        updater.logger.finest("-restart specified");
        restart = true;
      } else if (ARG_UPDATE.equals(args[i])) {
        updater.logger.finest("-update specified");
        doUpdates = true;
      } else if (ARG_UPDATES_DIR.equals(args[i])) {
        i++;
        if (i == args.length) {
          // Missing ARG_UPDATES_DIR option value.
          updater.handleUnspecifiedOption(ARG_UPDATES_DIR);
          updater.cleanupAndExit(RC_OPTION_ERROR);
        }
        updatesDir = args[i];
        updater.logger.finest(new StringBuffer().append("-updatesDir ").append(updatesDir).append(" specified").toString());
      } else if (ARG_USAGE.equals(args[i]) ||
               ARG_HELP.equals(args[i])) {
        updater.printUsage();
        updater.cleanupAndExit(RC_USAGE);
      } else {
        // An argument of the form -Vname=value sets a controller global variable; the split is at
        // the first '=', so "-Va=b=c" sets a to "b=c".
        if ((args[i].startsWith("-V")) && (args[i].indexOf('=') > -1)) {
          // Obtain the variable name and its value.
          int equalIndex = args[i].indexOf('=');
          String var = args[i].substring(2, equalIndex);
          String value = args[i].substring(equalIndex+1);
          String desc = updater.loggerMsg.getString("Setting.Variable.fmt.txt");
          desc = MessageFormat.format(desc, var, value);
          updater.logger.info(desc);
          updater.controller.setGlobalVariableValue(var, value);
        } else {
          // Unknown parameter.
          updater.handleUnknownOption(args[i]);
          updater.cleanupAndExit(RC_OPTION_ERROR);
        }
      }
    }
    
    // Verify we have all the necessary information to proceed.
    if (port == -1) {
      // Missing ARG_PORT option value.
      updater.handleUnspecifiedOption(ARG_PORT);
      // A port is required for every run because the server is always stopped first.
      updater.cleanupAndExit(RC_OPTION_ERROR);
    }
    // -1 means -pingAttempts was not given, leaving the default of 3 in place.
    if (maxPingAttempts != -1) {
      updater.setMaxPingAttempts(maxPingAttempts);
    }
    
    // Both directories are required only together with -update; without it they are only recorded,
    // though installToUpdateDir is still passed to startServer on restart.
    if (doUpdates) {
      // Verify that we have the parameters needed for running
      // the UpdateDPROInstall_contract.xml contract.
      if (installToUpdateDir == null) {
        // Missing ARG_INSTALL_TO_UPDATE_DIR option value.
        updater.handleUnspecifiedUpdateOption(ARG_INSTALL_TO_UPDATE_DIR);
        updater.cleanupAndExit(RC_OPTION_ERROR);
      }
      if (updatesDir == null) {
        // Missing ARG_UPDATES_DIR option value.
        updater.handleUnspecifiedUpdateOption(ARG_UPDATES_DIR);
        updater.cleanupAndExit(RC_OPTION_ERROR);
      }
      
      // Set variables needed by the UpdateDPROInstall_contract.xml contract.
      updater.controller.setGlobalVariableValue("installToUpdateDir", installToUpdateDir);
      updater.controller.setGlobalVariableValue("updatesDir", updatesDir);
      // The flag is stored as the text "true" or "false", since global variables take string
      // values.
      updater.controller.setGlobalVariableValue("deleteOldInstall", ""+deleteOldInstall);
    }
    
    
    // All parameters have been collected and processed.  Now let's proceed.
    String temp, method;
    // RC_GENERAL_ERROR is only the starting value; stopServer overwrites it, or its IOException
    // sets RC_IO_ERROR.
    int rc = RC_GENERAL_ERROR;
    
    // Stop the SAS Deployment Agent server.
    try {
      rc = updater.stopServer(port);
      temp = new StringBuffer().append("stopServer(").append(port).append(')').toString();
      updater.logCompletedMessage(temp, rc);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      rc = RC_IO_ERROR;
    }
    
    // Run the contract to update the SAS Deployment Agent installation.
    if ((rc == RC_OK) && (doUpdates)) {
      // The method label is built before the try, so it is available to the unhandled-error
      // message in the catch.
      method = new StringBuffer().append("runContract(").append(CONTRACT_UPDATE_DPRO_INSTALL).append(')').toString();
      try {
        rc = updater.runContract(CONTRACT_UPDATE_DPRO_INSTALL);
        updater.logCompletedMessage(method, rc);
      } catch (Exception e) {
        ResourceBundle errorMsg = updater.getErrorBundle();
        temp = errorMsg.getString("UnhandledError.fmt.txt");
        String text = e.getMessage();
        if (text == null) {
          text = e.toString();
        }
        temp = MessageFormat.format(temp, method, text);
        updater.output(temp);
        rc = RC_GENERAL_ERROR;
      }
    }
    
    // Run any other contracts that are specified.
    if (rc == RC_OK) {
      // Extra contracts run even without -update, provided the stop succeeded.
      rc = updater.runExtraContracts();
      updater.logCompletedMessage("runExtraContracts()", rc);
    }
    
    // Start the SAS Deployment Agent server.
    if ((restart) && (rc == RC_OK)) {
      // The restart is attempted only when -restart was given and every earlier stage returned
      // RC_OK.
      try {
        rc = updater.startServer(installToUpdateDir, port, doWait);
        temp = new StringBuffer().append("startServer(").append(installToUpdateDir).append(',').append(port).append(')').toString();
        updater.logCompletedMessage(temp, rc);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        rc = RC_IO_ERROR;
      }
    }
    
    // At this point, if we are restarting then the server should be running
    // (but we may have to wait a little bit if everything went ok above),
    // otherwise there should be no server running.
    updater.cleanupAndExit(rc);
  }
}
