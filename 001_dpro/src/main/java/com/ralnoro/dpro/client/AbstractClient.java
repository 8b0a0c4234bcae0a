package com.ralnoro.dpro.client;

import com.ralnoro.dpro.common.AlreadyInitializedException;
import com.ralnoro.dpro.common.DProEnvironment;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FileSetImpl;
import com.ralnoro.dpro.common.HostInfo;
import com.ralnoro.dpro.common.HostInfoImpl;
import com.ralnoro.dpro.common.InputPromptInfo;
import com.ralnoro.dpro.contract.messages.ContractCompletedMessage;
import com.ralnoro.dpro.contract.messages.CreateReportMessage;
import com.ralnoro.dpro.contract.messages.DPROSystemMessage;
import com.ralnoro.dpro.contract.messages.InfoMessage;
import com.ralnoro.dpro.contract.messages.LoadReportMessage;
import com.ralnoro.dpro.contract.messages.MailReportMessage;
import com.ralnoro.dpro.contract.messages.Message;
import com.ralnoro.dpro.contract.messages.ReportMessage;
import com.ralnoro.dpro.contract.messages.ResultsMessage;
import com.ralnoro.dpro.contract.messages.RunActionCompletedMessage;
import com.ralnoro.dpro.contract.messages.RunActionStartedMessage;
import com.ralnoro.dpro.contract.messages.RunContractCompletedMessage;
import com.ralnoro.dpro.contract.messages.RunContractMessage;
import com.ralnoro.dpro.contract.messages.ServiceCompletedMessage;
import com.ralnoro.dpro.contract.messages.ShowReportMessage;
import com.ralnoro.dpro.contract.messages.WorkUnitMessage;
import com.ralnoro.dpro.controller.ControllerImpl;
import com.ralnoro.dpro.controller.HonorContractParms;
import com.ralnoro.dpro.controller.HonorContractParmsImpl;
import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.reporting.ReportInfo;
import com.ralnoro.dpro.reporting.ReportInfoImpl;
import com.ralnoro.dpro.reporting.ReportMaker;
import com.ralnoro.dpro.reporting.ReportMakerFactory;
import com.ralnoro.dpro.results.FormattedResults;
import com.ralnoro.dpro.results.FormattedResultsSupport;
import com.ralnoro.dpro.service.standard.Copy;
import com.ralnoro.dpro.service.standard.Delete;
import com.ralnoro.dpro.service.standard.Mail;
import com.ralnoro.dpro.service.standard.Zip;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The AbstractClient contains the methods that are common to all client implementations. Each
 * client implementation will extend this class.
 */
public abstract class AbstractClient {
  ///////////////////////////////////////////////////////////////////////////
  //   Public Constants
  ///////////////////////////////////////////////////////////////////////////

  /**
   * String which is the name of the subdirectory in a <b>Report Directory</b>
   * which contains the actual formatted results XML document for the
   * results displayed by the report.
   */
  public static final String RESULTS_SUBDIR_NAME = "_results";

  /**
   * System property which enables debugging output for reports.
   */
  public static final String PROPERTY_DEBUG_REPORTS = "com.ralnoro.dpro.debugReports";

  /**
   * System property which enables debugging output for shutdown.
   */
  public static final String PROPERTY_DEBUG_SHUTDOWN = "com.ralnoro.dpro.debugShutdown";

  ///////////////////////////////////////////////////////////////////////////
  //   Protected Members
  ///////////////////////////////////////////////////////////////////////////

  /**
   * The controller which we'll use.
   */
  protected ControllerImpl controller;

  /**
   * The logger.
   */
  protected Logger logger;

  /**
   * The FileHandler to which we write the log file (if any).
   */
  private FileHandler logFileHandler;

  /**
   * The host name of the machine on which we're running.
   */
  protected String hostName;

  /**
   * The IP address of the machine on which we're running.
   */
  protected String hostIPAddress;

  /**
   * Helper object for formatted results management.
   */
  private FormattedResultsSupport frSupport;

  /**
   * Map containing ReportInfo objects
   */
  private Map reportInfoMap;

  /**
   * Number of reports we have created.
   */
  private int createdReportCount;

  /**
   * The format to use in creating unique report directories
   * in the reports directory.
   */
  private final DateFormat format = new SimpleDateFormat("yyyyMMdd");

  /**
   * Object used to guard access to the createReportCount integer.
   */
  private Object LOCK_CREATED_REPORT_COUNT = new Object();

  /**
   * Object used to guard access to the reportInfoMap object.
   */
  private Object LOCK_REPORT_INFO = new Object();


  ///////////////////////////////////////////////////////////////////////////
  //   Protected Constants
  ///////////////////////////////////////////////////////////////////////////

  protected static final String PARAM_GROOVY_ENABLED = "-groovyEnabled";
  protected static final String PARAM_LOGGING_LEVEL = "-loggingLevel";
  protected static final String PARAM_PARALLEL = "-parallel";

  ///////////////////////////////////////////////////////////////////////////
  //   Private Constants
  ///////////////////////////////////////////////////////////////////////////

  /**
   * The name of the class.
   */
  private static final String CLASS_NAME =
      "com.ralnoro.dpro.client.AbstractClient";

  /**
   * The name of the error message bundle we use.
   */
  private static final String ERROR_MSG =
      "com.ralnoro.dpro.client.AbstractClientErrors";

  /**
   * The name of the logger message bundle
   */
  private static final String LOGGER_MSG =
      "com.ralnoro.dpro.client.AbstractClientLogMessages";

  /**
   * Start of the DPRO client/provider version.
   */
  private static final String VERSION_STRING_START = "1.5.00";


  /**
   * SystemId of the results XML schema for version 1.5.
   */
  private static final String SYSTEM_ID_TEST_RESULTS_1_5 =
      "http://www.ralnoro.com/xml/schema/dpro/formatted-test-results-1.5.xsd";
  /**
   * Name of the XML Schema for results (version 1.5).
   */
  private static final String TEST_RESULTS_SCHEMA_1_5 =
      "com/ralnoro/schema/formatted-test-results-1.5.xsd";

  /**
   * Name of XML Schema for test suite results (version 1.5).
   */
  private static final String TEST_SUITE_RESULTS_SCHEMA_1_5 =
      "com/ralnoro/schema/formatted-test-suite-results-1.5.xsd";

  /**
   * The XML schema for the results document.
   */
  private static Schema trmSchema;

  /**
   * Cached value of the DPRO client/provider version used with this client.
   */
  private static String cachedClientDPROVersion;

  ///////////////////////////////////////////////////////////////////////////
  //   Private Members
  ///////////////////////////////////////////////////////////////////////////

  /**
   * The resource bundle containing the logger messages
   */
  private static ResourceBundle loggerMsg;

  /**
   * The resource bundle containing the error messages.
   */
  private static ResourceBundle errorMsg;


  ///////////////////////////////////////////////////////////////////////////
  //   Public API
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Protected constructor invoked by subclasses.
   *
   * @param    logger   the logger that should be used (if null, then a
   *    default "com.ralnoro.dpro.client.AbstractClient" logger will be
   *    constructed and used instead)
   *
   * @param appDataSubdir String giving the subdir of the "app. data" dir which
   * should be used.
   */
  protected AbstractClient(Logger logger, String appDataSubdir) {
    // The literal null cannot match the boolean overload, so this call resolves to the String
    // constructor. That constructor forwards to the full one with logToStderr false.
    this(logger, appDataSubdir, null);
  }

  /**
   * Protected constructor invoked by subclasses.
   *
   * @param    logger   the logger that should be used (if null, then a
   *    default "com.ralnoro.dpro.client.AbstractClient" logger will be
   *    constructed and used instead)
   *
   * @param appDataSubdir String giving the subdir of the "app. data" dir which
   * should be used.
   * @param logToStderr Whether we should log to stderr or not.
   */
  protected AbstractClient(Logger logger, String appDataSubdir, boolean logToStderr) {
    this(logger, appDataSubdir, null, logToStderr);
  }

  /**
   * Protected constructor invoked by subclasses.
   *
   * @param    logger   the logger that should be used (if null, then a
   *    default "com.ralnoro.dpro.client.AbstractClient" logger will be
   *    constructed and used instead)
   *
   * @param appDataSubdir String giving the subdir of the "app. data" dir which
   * should be used.
   *
   * @param dproClientInstallDir String giving the absolute path to the DPRO
   * Client installation directory.
   */
  protected AbstractClient(Logger logger, String appDataSubdir,
      String dproClientInstallDir) {
    this(logger, appDataSubdir, dproClientInstallDir, false);
  }

  /**
   * Protected constructor invoked by subclasses.
   *
   * @param    logger   the logger that should be used (if null, then a
   *    default "com.ralnoro.dpro.client.AbstractClient" logger will be
   *    constructed and used instead)
   *
   * @param appDataSubdir String giving the subdir of the "app. data" dir which
   * should be used.
   *
   * @param dproClientInstallDir String giving the absolute path to the DPRO
   * Client installation directory.
   *
   * @param logToStderr Whether we should log to stderr or not.
   */
  protected AbstractClient(Logger logger, String appDataSubdir,
      String dproClientInstallDir, boolean logToStderr) {
    // Set up the logger that we should use.
    this.logger = logger;
    // frSupport is assigned last in this constructor, so nothing called during construction,
    // including the controller built with this, may reach the formatted-results methods.
    if (this.logger == null)
      this.logger = Logger.getLogger(CLASS_NAME);

    // This must run after the logger field is set, because it changes that logger's handlers.
    setLogToStderr(logToStderr);


    // The environment is process-wide, so only the first client to be constructed initializes it.
    // AlreadyInitializedException covers a race with another thread between the check and this
    // call. Both exceptions are printed and construction continues.
    if (!DProEnvironment.isInitialized()) {
      try {
        DProEnvironment.initialize(logger, appDataSubdir, dproClientInstallDir, this);
      }
      catch (AlreadyInitializedException ae) {
        ae.printStackTrace();
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }

    // Determine the host information to use
    loadHostInfo();

    // create the controller
    controller = new ControllerImpl(this, logger);

    // Shut the client down when the JVM exits.
    Runtime rt = Runtime.getRuntime();

    // The hook makes the JVM keep a reference to this client until exit. It runs shutdown(), which
    // tolerates earlier direct calls. An IllegalStateException means the JVM is already shutting
    // down, and the client is still built.
    try {
      rt.addShutdownHook(new Thread("dpro-shutdown-thread") {
        public void run() {
          AbstractClient.this.shutdown();
        }
      });
    }
    catch (IllegalStateException ise) {
      // The add shutdown hook method throws an ISE if "the
      // JVM is already in the process of shutting down".
    }

    // Setup our helper object for formatted results management
    this.frSupport = new FormattedResultsSupport();

  }

  /**
   * Add a ReportInfo to our list of report infos.
   *
   * @param sessionID the original session ID
   * @param ri ReportInfo to add
   *
   * @return the existing ReportInfo object which was replaced, null if none
   * was replaced
   */
  private ReportInfo addReportInfo(long sessionID, ReportInfo ri) {
    ReportInfo old = null;
    String key = createReportInfoMapKey(sessionID, ri.getReportID());
    debugReportsMessage("addReportInfo: Adding ReportInfo: " + ri);
    debugReportsMessage("... key==" + key);

    // HashMap is not synchronized, so every read and write of reportInfoMap must hold
    // LOCK_REPORT_INFO. The map is created lazily on the first add.
    synchronized (LOCK_REPORT_INFO) {
      if (reportInfoMap == null)
        reportInfoMap = new HashMap();

      old = (ReportInfo)reportInfoMap.put(key, ri);
    }
    debugReportsMessage("... Replacing old ReportInfo: " + old);

    return old;
  }

  /**
   * Start adding information to an existing formatted results.
   *
   * @param rm results message
   *
   * @exception IOException if there is a problem appending the information.
   *
   * @exception IllegalArgumentException if the ResultsMessage is a message
   * for a <b>Summary</b> Section (such as a <b>Test Summary</b>) which
   * is being added to a non-existing formatted results or if the
   * formatted results has previously had its <b>Results Summary</b>
   * section added to it.
   */
  public void addToFormattedResults(ResultsMessage rm)
      throws IOException, IllegalArgumentException {
    frSupport.addToFormattedResults(rm);
  }

  /**
   * Adds a file handler for the client's log file, if the client uses one.
   * Only the first call has an effect.
   */
  protected void configureLogger() {
    logger.entering(CLASS_NAME, "configureLogger");

    // The handler is set only after a FileHandler was built, so a call that failed with an
    // IOException is retried by the next call. A null file name means no log file is used.
    if (logFileHandler == null) {
      String logFileName = getLoggerFileName();
      if (logFileName != null) {
        try {
          // The absolute path is used as a FileHandler pattern, so a '%' in it is interpreted by
          // the handler. Without append, an existing log file is overwritten.
          logFileName = new File(DProEnvironment.getWorkspaceDirectory(),
              logFileName).getAbsolutePath();

          // The FileHandler constructor will not append by default
          logFileHandler = new FileHandler(logFileName);

          // Add this handler to ours
          logger.addHandler(logFileHandler);
        }
        catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
    }
    logger.exiting(CLASS_NAME, "configureLogger");
  }

  /**
   * Create the HonorContractParms used for calls to them
   * controller.
   *
   * @param contract  contract
   * @param vars      var definitions
   *
   * @return  HonorContractParms
   */
  protected HonorContractParms createHonorContractParms(
      String contract, String[] vars) {
    HonorContractParms parms = new HonorContractParmsImpl();
    // Without a cached value this is VERSION_STRING_START, a dot and the client type string. For
    // example, a type string of "abc" gives "1.5.00.abc".
    parms.setClientDPROVersion(getClientDPROVersion());

    parms.setContract(contract);
    // Only the language code is sent, for example "en" rather than "en_US".
    parms.setLocale(Locale.getDefault().getLanguage());
    parms.setOriginalContractSessionID(-1);
    parms.setTimeout(-1);
    parms.setVariables(vars);

    return parms;
  }

  /**
   * Creates a key into our reportInfoMap map which incorporates a
   * session ID and a report ID.
   *
   * @param sessionID a session ID
   * @param reportID a report ID
   *
   * @return a String key
   */
  private static final String createReportInfoMapKey(long sessionID, String reportID) {
    // The key is the session ID, an underscore and the report ID. For example, session 42 and
    // report "r1" give "42_r1", and session -1 gives "-1_r1". A long's decimal form never contains
    // '_', so the first '_' always ends the session part and distinct pairs never share a key. A
    // null report ID becomes the text "null".
    return new StringBuffer()
        .append("")
        .append(sessionID)
        .append('_')
        .append(reportID)
        .toString();
  }

  /**
   * Creates a new, unique Report Directory underneath the reports
   * directory.
   *
   * @param res the FormattedResults object
   * @param reportType String indicating the report type
   *
   * @return the reports directory
   *
   * @exception IOException if there is a problem creating the report
   * directory.
   */
  protected File createUniqueReportDir(FormattedResults res, String reportType)
      throws IOException {
    // The resulting layout is <reports>/<yyyyMMdd>/report_<resultsID>_<n>, for example
    // <reports>/<yyyyMMdd>/report_R7_3 for the third report of this client. The date uses the
    // default time zone.
    String dir = DProEnvironment.getReportsDirectory();

    // now grab the date stamp of today's date
    dir = new StringBuffer()
        .append(dir)
        .append(File.separatorChar)
        .append(format.format(new Date()))
        .toString();

    String dirName = createUniqueReportDirName(res, reportType);
    File reportDir = new File(dir, dirName);
    // Every call to createUniqueReportDirName increments the counter, so each pass tries a new
    // name and the loop ends at the first name not already on disk. The counter starts at 0 for
    // each client instance, so directories left by earlier runs are skipped here.
    while (reportDir.exists()) {
      dirName = createUniqueReportDirName(res, reportType);
      reportDir = new File(dir, dirName);
    }

    // mkdirs also creates the dated parent directory. It returns false if the directory already
    // exists, so one created between the exists() check and this call is reported as a creation
    // failure.
    if (!reportDir.mkdirs()) {
      // we were unable to create the report dir, so throw
      // an exception
      ResourceBundle msg = getAbstractClientErrorBundle();
      String key = "CreatingReportDir.fmt.txt";
      String desc = DProUtil.formatString(
          msg, key, reportDir.getAbsolutePath(), res.getResultsID());

      throw new IOException(desc);
    }

    return reportDir;
  }

  /**
   * Creates a unique report directory name.
   *
   * @param res FormattedResults
   * @param reportType the report type
   *
   * @return a unique report directory name, not fully-qualified just the
   * directory name.
   */
  protected String createUniqueReportDirName(FormattedResults res,
      String reportType) {
    String s = null;
    // The counter is shared by all threads using this client. Incrementing under the lock means no
    // two callers get the same number. The first name ends in _1.
    synchronized (LOCK_CREATED_REPORT_COUNT) {
      s = new StringBuffer()
          .append("report_")
          .append(res.getResultsID())
          .append('_')
          .append(++createdReportCount)
          .toString();
    }

    return s;
  }

  /**
   * Determine if we should dump debugging reports information, if we should,
   * then do so.
   *
   * @param msg String message
   */
  protected void debugReportsMessage(String msg) {
    // The property is read on every call, so System.setProperty can switch the output on or off at
    // runtime. Only "true", ignoring case, enables it.
    boolean debugReports =  Boolean.getBoolean(PROPERTY_DEBUG_REPORTS);
    if (debugReports) {
      msg = new StringBuffer()
          .append("[DEBUG REPORTS]: ")
          .append(msg)
          .toString();
      System.err.println(msg);
    }
  }

  /**
   * Determine if we should dump debugging shutdown information, if we should,
   * then do so.
   *
   * @param msg String message
   */
  protected void debugShutdownMessage(String msg) {
    // Same rule as the reports flag: the property is read on every call, and only "true", ignoring
    // case, enables it.
    boolean debugShutdown =  Boolean.getBoolean(PROPERTY_DEBUG_SHUTDOWN);
    if (debugShutdown) {
      msg = new StringBuffer()
          .append("[DEBUG SHUTDOWN]: ")
          .append(msg)
          .toString();
      System.err.println(msg);
    }
  }

  /**
   * Complete a previously started formatted results by subsequently adding
   * the <b>Results Summary</b> Section to it. Once the <b>Results Summary</b>
   * has been added the formatted results is complete and no further appends
   * to it should be attempted.
   *
   * @param rm results message
   *
   * @return FormattedResults object representing the completed results.
   *
   * @exception IOException if there is a problem with the results file.
   *
   * @exception IllegalArgumentException if the ResultsMessage has a
   * non-summary segment type (such as when it contains a <b>Test Bucket</b>
   * Section).
   */
  public FormattedResults endFormattedResults(ResultsMessage rm)
      throws IOException, IllegalArgumentException {
    return frSupport.endFormattedResults(rm);
  }

  /**
   * Return the resource bundle containing our error messages.
   *
   * @return    AbstractClientErrors bundle
   */
  private static synchronized ResourceBundle getAbstractClientErrorBundle() {
    // The bundle is loaded once for the default locale at first use and shared by all instances.
    if (errorMsg == null)
      errorMsg = ResourceBundle.getBundle(ERROR_MSG);
    return errorMsg;
  }

  /**
   * Return the resource bundle containing out logger messages.
   *
   * @return    AbstractClientLogMessages bundle
   */
  private static synchronized ResourceBundle getAbstractClientLoggerBundle() {
    if (loggerMsg == null)
      loggerMsg = ResourceBundle.getBundle(LOGGER_MSG);
    return loggerMsg;
  }

  /**
   * Returns the version string for our client. This is the DPRO version
   * followed by the client type string. This method is <b>final</b> so
   * that all clients build the version string the same way.
   *
   * @return the version string
   */
  public final String getClientDPROVersion() {
    // Was a cached version of the string given in our initialize() call,
    // if so, return it.
    if (cachedClientDPROVersion != null)
      return cachedClientDPROVersion;


    // We didn't find a cached version of the string, so create it dynamically.
    return new StringBuffer(VERSION_STRING_START)
        .append('.')
        .append(getDPROClientTypeString())
        .toString();
  }

  /**
   * Returns the groovy enabled parameter from the command line.
   *
   * @param args The command line arguments.
   *
   * @param pos The position of the argument in the array of command-line
   *    arguments
   *
   * @exception IllegalArgumentException if the option was not properly
   * specified.
   */
  protected static String getCommandLineOptionGroovyEnabled(String[] args, int pos)
      throws IllegalArgumentException {
    // pos is the index of the option's value, one past the option itself. pos equal to args.length
    // means the option came last.
    if (pos == args.length) {
      // no other options given after this one
      ResourceBundle msg = getAbstractClientErrorBundle();
      String desc = msg.getString("NoValueSpecified.fmt.txt");
      desc = MessageFormat.format(desc, PARAM_GROOVY_ENABLED);
      throw new IllegalArgumentException(desc);
    }

    // Any value other than "true", ignoring case, yields "false" without an error.
    return Boolean.parseBoolean(args[pos]) ? "true" : "false";
  }

  /**
   * Returns a Level based on the command line.
   *
   * @param args The command line arguments.
   *
   * @param pos The position of the argument in the array of command-line
   *    arguments
   *
   * @exception IllegalArgumentException if the option was not properly
   * specified.
   */
  protected static Level getCommandLineOptionLoggingLevel(String[] args, int pos)
      throws IllegalArgumentException {
    if (pos == args.length) {
      // no other options given after this one
      ResourceBundle msg = getAbstractClientErrorBundle();
      String desc = msg.getString("NoValueSpecified.fmt.txt");
      desc = MessageFormat.format(desc, PARAM_LOGGING_LEVEL);
      throw new IllegalArgumentException(desc);
    }

    Level loggingLevel = null;
    try {
      // Level.parse accepts a level name such as "FINE" or an integer such as "500". It signals
      // bad input with IllegalArgumentException, which the broad catch turns into the option's
      // message.
      loggingLevel = Level.parse(args[pos]);
    }
    catch (Exception nfe) {
      ResourceBundle msg = getAbstractClientErrorBundle();
      String desc = msg.getString("InvalidValue.fmt.txt");
      desc = MessageFormat.format(desc, PARAM_LOGGING_LEVEL, args[pos]);
      throw new IllegalArgumentException(desc);
    }


    return loggingLevel;
  }

  /**
   * Returns the PARALLEL parameter from the command line.
   *
   * @param args The command line arguments.
   *
   * @param pos The position of the argument in the array of command-line
   *    arguments
   *
   * @exception IllegalArgumentException if the option was not properly
   * specified.
   */
  protected static int getCommandLineOptionParallel(String[] args, int pos)
      throws IllegalArgumentException {
    final String OPTION = "-parallel";

    if (pos == args.length) {
      // no other options given after this one
      ResourceBundle msg = getAbstractClientErrorBundle();
      String desc = msg.getString("NoValueSpecified.fmt.txt");
      desc = MessageFormat.format(desc, PARAM_PARALLEL);
      throw new IllegalArgumentException(desc);
    }

    int parallel = 0;
    try {
      parallel = Integer.parseInt(args[pos]);
    }
    catch (NumberFormatException nfe) {
      ResourceBundle msg = getAbstractClientErrorBundle();
      String desc = msg.getString("InvalidValue.fmt.txt");
      desc = MessageFormat.format(desc, PARAM_PARALLEL, args[pos]);
      throw new IllegalArgumentException(desc);
    }

    // Only 1 to 30 inclusive is accepted. For example, "0" and "31" get the same message as a
    // non-numeric value.
    if (parallel < 1 || parallel > 30) {
      ResourceBundle msg = getAbstractClientErrorBundle();
      String desc = msg.getString("InvalidValue.fmt.txt");
      desc = MessageFormat.format(desc, PARAM_PARALLEL, args[pos]);
      throw new IllegalArgumentException(desc);
    }

    return parallel;
  }

  /**
   * Return the default Report Type to create. This is meant to be any
   * Report Type that the client can create, without any additional jars on the
   * classpath.
   *
   * @return    name of the Report Type to create, eg: "_text", "_html"
   */
  public abstract String getDefaultReportType();

  /**
   * Return a String indicating the type of DPRO Client which this is. This
   * is appended to the DPRO version string to uniquely identify DPRO clients.
   *
   * @return String indicating the type of DPRO Client
   */
  protected abstract String getDPROClientTypeString();

  /**
   * Returns an iterator over the FormattedResults ID's currently being
   * maintained by this client.
   *
   * @return iterator over FormattedResults ID's
   */
  public Iterator getFormattedResultsIDIterator() {
    return frSupport.getFormattedResultsIDIterator();
  }

  /**
   * Return the HostInfo...
   *
   * @return    HostInfo
   */
  public HostInfo getHostInfo() {
    // A new object is built on every call, and either field may be null.
    return new HostInfoImpl(hostName, hostIPAddress);
  }

  /**
   * Return the name of the logger file that should be used, eg: client.log.
   * The filename is relative to the client's DPRO workspace directory.
   *
   * @return name of the logging file or null if this client does not
   * make use of a logging file directly.
   */
  protected abstract String getLoggerFileName();

  /**
   * Returns the ReportInfo for the given report ID, or null if there
   * is no such ReportInfo.
   *
   * @param sessionID original session ID
   * @param reportID the report ID
   *
   * @return ReportInfo for the ID, null if none exists.
   */
  public ReportInfo getReportInfo(long sessionID, String reportID) {
    String key = createReportInfoMapKey(sessionID, reportID);
    debugReportsMessage("getReportInfo: Getting ReportInfo for key: " + key);

    ReportInfo ri = null;
    synchronized (LOCK_REPORT_INFO) {
      if (reportInfoMap != null)
        ri = (ReportInfo)reportInfoMap.get(key);
    }
    debugReportsMessage("... Returning: " + ri);

    return ri;
  }

  /**
   * Returns an array of ReportInfo objects.
   */
  public ReportInfo[] getReportInfos() {
    // The array is a snapshot taken under the lock, in HashMap order rather than insertion order.
    // It is empty, never null, when nothing was added.
    ReportInfo[] infos = null;
    synchronized (LOCK_REPORT_INFO) {
      if (reportInfoMap == null)
        infos = new ReportInfo[0];
      else {
        int count = reportInfoMap.size();
        infos = new ReportInfo[count];
        int pos = 0;

        Iterator i = reportInfoMap.values().iterator();
        while (i.hasNext())
          infos[pos++] = (ReportInfo)i.next();
      }
    }

    return infos;
  }

  /**
   * Return the validator to use when verifying the results.
   *
   * @return    validator
   *
   * @exception IOException if we cannot successfully create an XML Schema
   * validator
   */
  protected static synchronized Validator getTestResultsValidator() throws IOException {
    // The compiled Schema is built once per JVM and shared. A new Validator is returned on every
    // call because a Validator is not thread-safe, while a Schema can be shared.
    if (trmSchema == null) {
      // Specify schema language
      SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
      // Imports of the 1.5 results schema are served from the classpath copy instead of being
      // fetched by system ID. Returning null for any other system ID leaves default resolution in
      // effect. Each request is also written to stderr.
      sf.setResourceResolver(new org.w3c.dom.ls.LSResourceResolver() {
        public org.w3c.dom.ls.LSInput resolveResource(String type,
                                     String namespaceURI,
                                     String publicId,
                                     String systemId,
                                     String baseURI) {
          System.err.println(">>> >>> type==" + type
              + ", publicId=" + publicId
              + ", systemId=" + systemId
              + ", baseURI=" + baseURI);

          org.w3c.dom.ls.LSInput input = null;
          if (SYSTEM_ID_TEST_RESULTS_1_5.equals(systemId)) {
            // the results schema is in our resources, so we'll
            // base our input on a stream of that schema.
            input = new DOMInputImpl();
            // If the resource is absent, the stream is null and the LSInput carries no data.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            InputStream stream =
                cl.getResourceAsStream(TEST_RESULTS_SCHEMA_1_5);
            ((DOMInputImpl)input).setByteStream(stream);
          }

          return input;
        }
      });

      // Load XML Schema document
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      URL schemaURL = cl.getResource(TEST_SUITE_RESULTS_SCHEMA_1_5);
      try {
        trmSchema = sf.newSchema(schemaURL);
      }
      catch (SAXException se) {
        // Only the message is kept. trmSchema stays null, so the next call tries to build the
        // schema again.
        throw new IOException(se.getMessage());
      }
    }
    return trmSchema.newValidator();
  }

  /**
   * Handle an error while handling a message. This includes
   * messages which result in exceptions we had to catch themselves,
   * such as IOExceptions or IllegalArgumentExceptions.
   *
   *
   * @param message descriptive message
   * @param e Exception
   */
  protected abstract void handleHandleMessageError(String message, Exception e);

  /**
   * Handle a message from a Provider. This class again uses instanceof
   * to determine what type of operation it needs to perform.
   *
   * @param message the message to handle
   */
  protected void handleMessage(Message message) {
    // The instanceof tests run in this order and the first match wins, so a message subtype must
    // be tested before any supertype it extends. A message matching none of these types is
    // ignored.
    if (message instanceof ContractCompletedMessage) {
      handleMessageContractCompleted((ContractCompletedMessage)message);
    }
    else if (message instanceof DPROSystemMessage) {
      handleMessageDPROSystem((DPROSystemMessage)message);
    }
    else if (message instanceof InfoMessage) {
      handleMessageInfo((InfoMessage)message);
    }
    else if (message instanceof ReportMessage) {
      handleMessageReportRelated((ReportMessage)message);
    }
    else if (message instanceof ResultsMessage) {
      // Errors from results handling are reported through handleHandleMessageError and are not
      // rethrown. The stack trace is also printed.
      try {
        handleMessageResults((ResultsMessage)message);
      }
      catch (Exception e) {
        String text = e.getMessage();
        if (text == null)
          text = e.toString();

        // Tell them what happened
        ResourceBundle msg = getAbstractClientErrorBundle();
        String key = "HandlingResultsMessage.fmt.txt";
        String desc = DProUtil.formatString(msg, key, text);

        handleHandleMessageError(desc, e);

        e.printStackTrace();
      }
    }
    else if (message instanceof RunActionCompletedMessage) {
      handleMessageRunActionCompleted((RunActionCompletedMessage)message);
    }
    else if (message instanceof RunActionStartedMessage) {
      handleMessageRunActionStarted((RunActionStartedMessage)message);
    }
    else if (message instanceof RunContractCompletedMessage) {
      handleMessageRunContractCompleted((RunContractCompletedMessage)message);
    }
    else if (message instanceof RunContractMessage) {
      handleMessageRunContractStarted((RunContractMessage)message);
    }
    else if (message instanceof ServiceCompletedMessage) {
      handleMessageServiceCompleted((ServiceCompletedMessage)message);
    }
    else if (message instanceof WorkUnitMessage) {
      handleMessageWorkUnit((WorkUnitMessage)message);
    }
  }

  /**
   * Handle a <b>Contract Completed</b> message.
   *
   * @param ccm the ContractCompletedMessage to handle
   */
  protected void handleMessageContractCompleted(ContractCompletedMessage ccm) {
    // does nothing.
  }

  /**
   * Handles a Create Report Message from the Provider. Given a results
   * ID and a report ID, a report is created and the report is stored
   * on disk in a uniquely created report directory.
   * @param crm CreateReportMessage to handle
   *
   * @return the ReportInfo created
   *
   * @exception IOException if there is a problem writing the report
   * results.
   *
   * @exception IllegalArgumentException if we don't have a results
   * with the given ResultsID.
   */
  public final ReportInfo handleMessageCreateReport(CreateReportMessage crm)
      throws IOException, IllegalArgumentException {

    long origSessionID = crm.getHonorContractContext().getOriginalContractSessionID();
    String resultsID = crm.getResultsID();
    FormattedResults results =
      frSupport.getFormattedResultsByID(origSessionID, resultsID);

    // A report can be made only after the results have been ended, that is, after the summary
    // section was added.
    if (!results.getHasCompleted()) {
      // Indicate the results summary section hasn't been done
      ResourceBundle msg = getAbstractClientErrorBundle();
      String key = "MessageCR.ResultsNotDone.fmt.txt";
      String desc = DProUtil.formatString(msg, key, resultsID);

      throw new IOException(desc);
    }

    // Create the report dir
    String reportID = crm.getReportID();
    String reportType = crm.getReportType();
    String requestedReportDir = crm.getReportDirectory();
    boolean clean = crm.getCleanReportDirectory();

    // Do encoding
    Charset cs = null;
    String encodingStr = crm.getReportFileEncoding();
    // A null encoding or "default" selects the platform default charset.
    if (encodingStr == null || "default".equals(encodingStr))
      cs = Charset.defaultCharset();
    else {
      try {
        cs = Charset.forName(encodingStr);
      }
      catch (UnsupportedCharsetException uce) {
        ResourceBundle msg = getAbstractClientErrorBundle();
        String key = "MessageCR.UnsupportedEncoding.fmt.txt";
        String desc = DProUtil.formatString(msg, key, encodingStr);
        throw new IOException(desc);
      }
      catch (Exception e) {
        ResourceBundle msg = getAbstractClientErrorBundle();
        String key = "MessageCR.InvalidEncoding.fmt.txt";
        String desc = DProUtil.formatString(msg, key, encodingStr);
        throw new IOException(desc);
      }
    }

    File reportDir = null;

    // A null directory gets a fresh dated unique directory. A relative path is resolved against
    // the reports directory.
    if (requestedReportDir == null)
      reportDir = createUniqueReportDir(results, reportType);
    else {
      reportDir = new File(requestedReportDir);
      if (!reportDir.isAbsolute()) {
        reportDir = new File(
            DProEnvironment.getReportsDirectory(), reportDir.getPath());
      }
      if (!reportDir.exists()) {
        // mkdir creates only the last path component, so the parent must already exist.
        if (!reportDir.mkdir()) {
          ResourceBundle msg = getAbstractClientErrorBundle();
          String key = "MessageCR.CreatingReportDir.fmt.txt";
          String desc = DProUtil.formatString(msg,
                                      key,
                                      reportDir.getAbsolutePath());
          throw new IOException(desc);
        }
      }

      // An existing plain file at this path is rejected here.
      if (!reportDir.isDirectory()) {
        ResourceBundle msg = getAbstractClientErrorBundle();
        String key = "MessageCR.ReportDirNotDir.fmt.txt";
        String desc = DProUtil.formatString(msg,
                                    key,
                                    reportDir.getAbsolutePath());
        throw new IOException(desc);
      }

      // Cleaning deletes the directory and then recreates it with mkdir. That only works if
      // deleteLocal removes the directory itself. If the directory survives, mkdir returns false
      // and this throws.
      if (clean) {
        boolean success = com.ralnoro.dpro.service.standard.Delete.deleteLocal(reportDir);
        if (!success) {
          // failed to clean the directory
          ResourceBundle msg = getAbstractClientErrorBundle();
          String key = "MessageCR.CannotCleanReportDir.fmt.txt";
          String desc = DProUtil.formatString(msg,
                                      key,
                                      reportDir.getAbsolutePath());

          throw new IOException(desc);
        }
        else {
          // Recreate the directory
          if (!reportDir.mkdir()) {
            ResourceBundle msg = getAbstractClientErrorBundle();
            String key = "MessageCR.CreatingReportDir.fmt.txt";
            String desc = DProUtil.formatString(msg,
                                        key,
                                        reportDir.getAbsolutePath());
            throw new IOException(desc);
          }
        }
      }
    }

    // make sure the results file exists.
    File resultsXML = results.getFile();
    // These checks run after the report directory has been created or cleaned, so a failure here
    // leaves that directory behind, empty.
    if (resultsXML == null) {
        ResourceBundle msg = getAbstractClientErrorBundle();
        String key = "MessageCR.NullResultsFile.fmt.txt";
        String desc = DProUtil.formatString(msg, key, resultsID);

        throw new IOException(desc);
    }
    else if (!resultsXML.isFile()) {
        ResourceBundle msg = getAbstractClientErrorBundle();
        String key = "MessageCR.ResultsFileNotFile.fmt.txt";
        String desc = DProUtil.formatString(msg,
                                    key,
                                    resultsXML.getAbsolutePath(),
                                    resultsID);

        throw new IOException(desc);
    }

    // Create the results subdirectory within the report dir.
    File resultsSubDir = new File(reportDir, RESULTS_SUBDIR_NAME);
    // mkdir fails when _results already exists. A requested report directory reused without
    // cleaning, which still holds _results from an earlier report, is therefore rejected.
    if (!resultsSubDir.mkdir()) {
      ResourceBundle msg = getAbstractClientErrorBundle();
      String key = "MessageCR.CreatingReportDir.fmt.txt";
      String desc = DProUtil.formatString(msg,
                                  key,
                                  resultsSubDir.getAbsolutePath());

      throw new IOException(desc);
    }

    // Copy the results' output files into the results subdirectory.
    String resultsDir = results.getDirectory().getAbsolutePath();
    // Everything under <resultsDir>/outputFiles, at any depth, is copied into the _results
    // subdirectory.
    FileSetImpl fs = new FileSetImpl(
        new StringBuffer(resultsDir)
            .append("/")
            .append("outputFiles")
            .toString(),
        null);
    fs.addIncludePattern("**");
    Copy.copyLocalDir(resultsSubDir, fs, false, null);

    // Determine the results type from the results file.
    BufferedInputStream in =
        new BufferedInputStream(new FileInputStream(resultsXML));

    GetTypeHandler handler = new GetTypeHandler();
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // External general and parameter entities are turned off, so entity references in the
      // results file are not fetched or expanded while the type is read.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser parser = factory.newSAXParser();
      parser.parse(in, handler);
    }
    catch (ParserConfigurationException pce) {
      String text = pce.getMessage();
      if (text == null)
        text = pce.toString();

      // Tell them what happened
      ResourceBundle msg = getAbstractClientErrorBundle();
      String key = "MessageCR.ParserConfigError.fmt.txt";
      String desc = DProUtil.formatString(msg, key, resultsID, text);

      throw new IOException(desc);
    }
    catch (SAXException se) {
      String text = se.getMessage();
      if (text == null)
        text = se.toString();

      // Tell them what happened
      ResourceBundle msg = getAbstractClientErrorBundle();
      String key = "MessageCR.XMLParsingError.fmt.txt";
      String desc = DProUtil.formatString(msg, key, resultsID, text);

      throw new IOException(desc);
    }
    finally {
      // The stream is closed on every path, including parse errors. If the file cannot be opened,
      // FileInputStream throws before the try and that IOException propagates unchanged.
      in.close();
    }

    // This is null when no DProResults element or no type attribute was seen. A null type is still
    // passed on to the report maker factory.
    String resultsType = handler.getResultsType();
    // The default report type is substituted only after the report directory already exists.
    if (reportType == null) {
      // The user asked for the "default" report type
      reportType = getDefaultReportType();
    }

    // Now that we've figured out the results type, we can
    // figure out what report maker to use.
    ReportMakerFactory rmf = ReportMakerFactory.getInstance();
    // When no maker exists for this results type and report type pair, the report directory and
    // the copied output files are left in place.
    ReportMaker rm = rmf.getReportMaker(resultsType, reportType);
    if (rm == null) {
      ResourceBundle msg = getAbstractClientErrorBundle();
      String key = "MessageCR.NoReportMaker.fmt.txt";
      String desc = DProUtil.formatString(
          msg, key, resultsID, resultsType, reportType);

      throw new IOException(desc);
    }

    // create the report files in the directory
    rm.createReport(results, reportDir, cs);

    // create the ReportInfo, store it, and return.
    ReportInfoImpl ri = new ReportInfoImpl(reportID, reportDir);
    ri.setReportFileEncoding(cs);
    ri.setReportType(reportType);

    // A report with the same session and report ID replaces the earlier entry. The replaced
    // ReportInfo is not returned.
    addReportInfo(origSessionID, ri);

    return ri;
  }

  /**
   * Handle a <b>DPRO System</b> message.
   *
   * @param dsm DPROSystemMessage
   */
  protected void handleMessageDPROSystem(DPROSystemMessage dsm) {
    // does nothing.
  }

  /**
   * Handle an I(nformation) message from a Provider. Does nothing by default.
   *
   * @param im InfoMessage
   */
  protected void handleMessageInfo(InfoMessage im) {
    // does nothing
  }

  /**
   * Handle a Load Report message. This will cause the report to be
   * loaded into our ReportInfo collection.
   *
   * @param lrm Load Report message
   *
   * @exception IOException if the report cannot be loaded.
   */
  protected final void handleMessageLoadReport(LoadReportMessage lrm)
      throws IOException {
    String reportID = lrm.getReportID();
    // A relative directory here resolves against the process working directory. In
    // handleMessageCreateReport, a relative directory resolves against the reports directory
    // instead.
    File dir = new File(lrm.getDirectory());
    String reportType = lrm.getReportType();
    long sessionID = lrm.getHonorContractContext().getOriginalContractSessionID();

    loadAndAddReportInfo(sessionID, reportID, dir, reportType);
  }

  /**
   * Handle a <b>Mail Report</b> message -- the default method will send the
   * report via Mail. If the given report is a text
   * or html report, then that is sent as the body of the message.
   *
   * @param mrm MailReportMessage to handle
   *
   * @exception IllegalArgumentException if no such report ID has been created
   *
   * @exception IOException if report cannot be mailed for some reason, such
   * as the report doesn't exist or the report cannot be read.
   */
  protected void handleMessageMailReport(MailReportMessage mrm)
      throws IllegalArgumentException, IOException {
    String reportID = mrm.getReportID();

    long origSessionID = mrm.getHonorContractContext().getOriginalContractSessionID();
    ReportInfo ri = getReportInfo(origSessionID, reportID);
    if (ri == null) {
      ResourceBundle msg = getAbstractClientErrorBundle();
      String key = "MessageMR.NoSuchReport.fmt.txt";
      String desc = DProUtil.formatString(msg, key, reportID, "" + origSessionID);

      throw new IllegalArgumentException(desc);
    }

    // Grab the contents of the report file
    String reportType = ri.getReportType();
    File dir = ri.getDirectory();
    Charset cs = ri.getReportFileEncoding();
    String body = null;
    String htmlBody = null;
    boolean forceAttachReport = false;
    // Only _text and _html reports supply a body, read from index.txt or index.html in the
    // report's encoding.
    if ("_text".equals(reportType)) {
      File reportFile = new File(dir, "index.txt");

      // The report is text, just grab the contents and
      // use it as the body.
      body = DProUtil.getLocalFileContents(reportFile, cs);
    }
    else if ("_html".equals(reportType)) {
      File reportFile = new File(dir, "index.html");

      // The report is html, just grab the contents and
      // use it as htmlBody
      htmlBody = DProUtil.getLocalFileContents(reportFile, cs);
    }
    else {
      body = new StringBuffer()
          .append("Attached to this email is the results of a DPRO report of type: ")
          .append(reportType)
          .append(".")
          .toString();

      // Not dealing with _text or _html report text, so the entire
      // report is the attachment (even if summary only option was
      // set).
      forceAttachReport = true;
    }

    // The DProUtil.getLocalDirContents command leaves the entry names in the
    // attachList such that they are relative to the Report Directory, so the
    // attachment names are constructed as being relative to the report dir.
    String smtpServer = null;
    String to = mrm.getTo();
    String from = mrm.getFrom();
    String cc = mrm.getCC();
    String bcc = mrm.getBCC();
    String subject = mrm.getSubject();
    String[] attachments = null;
    boolean deleteAttachments = false;

    // Determine the list of attachments to send
    if (forceAttachReport || !mrm.getSummaryOnly()) {
      List attachList = DProUtil.getLocalDirContents(dir, false);
      // An empty report directory leaves attachments null, so the mail is sent without
      // attachments.
      if (attachList.size() > 0) {
        // "attachments" will be a single element array containing the
        // zip file that we create (and delete after it is sent).
        if (mrm.getZipReport()) {
          String zipName = mrm.getZipName();
          // By default the zip is named <reportID>.zip, for example r1.zip, and is written to
          // java.io.tmpdir.
          if (zipName == null)
            zipName = new StringBuffer()
                .append(mrm.getReportID())
                .append(".zip")
                .toString();

          File zipFile = new File(System.getProperty("java.io.tmpdir"), zipName);
          Zip.createZip(zipFile, dir, attachList);
          attachments = new String[1];
          attachments[0] = zipFile.getAbsolutePath();
          deleteAttachments = true;
        }
        else {
          // Resolve the names to full path names
          // relative to the Report Dir.
          attachments = new String[attachList.size()];

          for (int i = 0; i < attachList.size(); i++) {
            String file = (String)attachList.get(i);
            attachments[i] = new File(dir, file).getAbsolutePath();
          }
        }
      }
    }

    // Send the email
    try {
      com.ralnoro.dpro.service.standard.Mail.send(
          smtpServer, to, from, cc, bcc, subject, body, htmlBody, attachments);
    }
    catch (IOException ioe) {
      // IOExceptions pass through unchanged. Any other exception is wrapped, keeping only its
      // message.
      throw ioe;
    }
    catch (Exception e) {
      throw new IOException(e.getMessage());
    }

    // The zip is deleted only after a successful send. If sending throws, it stays in the
    // temporary directory. The result of delete() is ignored.
    if (deleteAttachments) {
      for (int i = 0; i < attachments.length; i++) {
        new File(attachments[i]).delete();
      }
    }
  }

  /**
   * Handle a report-related message.
   *
   * @param rm ReportMessage
   */
  protected void handleMessageReportRelated(ReportMessage rm) {
    if (rm instanceof CreateReportMessage) {
      CreateReportMessage crm = (CreateReportMessage)rm;
      try {
        handleMessageCreateReport(crm);
      }
      catch (Exception e) {
        String text = e.getMessage();
        if (text == null)
          text = e.toString();

        // Tell them what happened
        ResourceBundle msg = getAbstractClientErrorBundle();
        String key = "CreatingReport.fmt.txt";
        String desc = DProUtil.formatString(msg, key, text);

        handleHandleMessageError(desc, e);
      }
    }
    else if (rm instanceof LoadReportMessage) {
      // Only IOException is caught here. A RuntimeException from loading a report propagates out
      // of handleMessage, unlike the create, mail and show branches, which catch every Exception.
      try {
        handleMessageLoadReport((LoadReportMessage)rm);
      }
      catch (IOException e) {
        String text = e.getMessage();
        if (text == null)
          text = e.toString();

        // Tell them what happened
        ResourceBundle msg = getAbstractClientErrorBundle();
        String key = "LoadingReport.fmt.txt";
        String desc = DProUtil.formatString(msg, key, text);

        handleHandleMessageError(desc, e);
      }
    }
    else if (rm instanceof MailReportMessage) {
      MailReportMessage mrm = (MailReportMessage)rm;
      try {
        handleMessageMailReport(mrm);
      }
      catch (Exception e) {
        String text = e.getMessage();
        if (text == null)
          text = e.toString();

        // Tell them what happened
        ResourceBundle msg = getAbstractClientErrorBundle();
        String key = "MailingReport.fmt.txt";
        String desc = DProUtil.formatString(msg, key, mrm.getReportID(), text);

        handleHandleMessageError(desc, e);

        e.printStackTrace();
      }
    }
    else if (rm instanceof ShowReportMessage) {
      ShowReportMessage srm = (ShowReportMessage)rm;
      try {
        handleMessageShowReport(srm);
      }
      catch (Exception e) {
        String text = e.getMessage();
        if (text == null)
          text = e.toString();

        // Tell them what happened
        ResourceBundle msg = getAbstractClientErrorBundle();
        String key = "ShowingReport.fmt.txt";
        String desc = DProUtil.formatString(msg, key, text);

        handleHandleMessageError(desc, e);
      }
    }
  }

  /**
   * Handle a Results message. All messages regarding the adding of
   * formatted results are handled here.
   *
   * @param rm results message
   *
   * @exception IOException if there is a problem adding the results.
   *
   * @exception IllegalArgumentException if we cannot append information
   * to a formatted result in the give manner. Eg: if you attempt to
   * append a <b>Test Bucket</b> to a formatted results which is not
   * being constructed or if this is the <b>2nd</b> time you are trying
   * to append a <b>Results Summary</b>.
   */
  protected final void handleMessageResults(ResultsMessage rm)
      throws IOException, IllegalArgumentException {
    // 0 starts, 1 and 2 append to, and 3 ends the formatted results
    switch (rm.getType()) {
      case 0:
        this.startFormattedResults(rm);
        break;

      case 1:
      case 2:
        this.addToFormattedResults(rm);
        break;

      case 3:
        this.endFormattedResults(rm);
        break;

      // InternalError is an Error, not an Exception, so the catch around this call in
      // handleMessage does not stop it and it propagates to the caller.
      default:
        throw new InternalError(
            "Unknown ResultsMessage type: " + rm.getType());
    }
  }

  /**
   * Handle a <b>Run Action Completed</b> message. Does nothing by default.
   *
   * @param racm the RunActionCompletedMessage to handle
   */
  protected void handleMessageRunActionCompleted(RunActionCompletedMessage racm) {
    // do nothing on this message
  }

  /**
   * Handle a <b>Run Action</b> started message. Does nothing by default.
   *
   * @param rasm RunActionMessage to handle
   */
  protected void handleMessageRunActionStarted(RunActionStartedMessage rasm) {
    // do nothing on this message
  }

  /**
   * Handle a <b>Run Contract Completed</b> message. Does nothing by default.
   *
   * @param rccm RunContractCompleted message
   */
  protected void handleMessageRunContractCompleted(RunContractCompletedMessage rccm) {
    // do nothing on this message
  }

  /**
   * Handle a <b>Run Contract</b> started message. Does nothing by default.
   *
   * @param rcsm RunContractMessage to handle
   */
  protected void handleMessageRunContractStarted(RunContractMessage rcsm) {
    // do nothing on this message
  }

  /**
   * Handle a <b>Service Completed</b> message. Does nothing by default.
   *
   * @param scm the ServiceCompletedMesasge to handle
   */
  protected void handleMessageServiceCompleted(ServiceCompletedMessage scm) {
    // does nothing
  }

  /**
   * Handle a Show Report message. Looks up the report and passes it to
   * showReport().
   *
   * @param srm ShowReportMessage to handle
   *
   * @exception IllegalArgumentException if there is no such report ID
   *
   * @exception IOException if there was a problem actually invoking the
   * report.
   *
   * @exception UnsupportedOperationException if showing reports is not
   * supported by the client.
   */
  protected final void handleMessageShowReport(ShowReportMessage srm)
      throws IOException, IllegalArgumentException, UnsupportedOperationException {
    String reportID = srm.getReportID();

    long origSessionID = srm.getHonorContractContext().getOriginalContractSessionID();
    ReportInfo ri = getReportInfo(origSessionID, reportID);
    if (ri == null) {
      ResourceBundle msg = getAbstractClientErrorBundle();
      String key = "MessageSR.NoSuchReport.fmt.txt";
      String desc = DProUtil.formatString(msg, key, reportID, "" + origSessionID);

      throw new IllegalArgumentException(desc);
    }

    // IOException and UnsupportedOperationException pass through unchanged. Any other exception
    // from showReport, including IllegalArgumentException, becomes an IOException. The
    // missing-report IllegalArgumentException above is thrown before this try.
    try {
      showReport(srm, ri);
    }
    catch (IOException ioe) {
      throw ioe;
    }
    catch (UnsupportedOperationException uoe) {
      throw uoe;
    }
    catch (Exception e) {
      ResourceBundle msg = getAbstractClientErrorBundle();
      String key = "MessageSR.ErrorShowingReport.fmt.txt";
      String desc = DProUtil.formatString(msg, key, reportID, "" + origSessionID, e.getMessage());

      throw new IOException(desc);
    }

  }

  /**
   * Handle a <b>Work Unit</b> message. Does nothing by default.
   *
   * @param wum WorkUnitMessage to handle
   */
  protected void handleMessageWorkUnit(WorkUnitMessage wum) {
    // do nothing on this message
  }

  /**
   * Handle an individual command line option. Simply throws an IAE.
   *
   * @param option option specified
   *
   * @exception IllegalArgumentException to indicate an unknown option was seen
   * on the command line.
   */
  protected static void handleUnknownCommandLineOption(String option)
      throws IllegalArgumentException {
    ResourceBundle msg = getAbstractClientErrorBundle();
    String desc = msg.getString("UnknownOption.fmt.txt");
    desc = MessageFormat.format(desc, option);

    throw new IllegalArgumentException(desc);
  }

  /**
   * Does base initialization: caches the client version string so that
   * subsequent calls to getClientDPROVersion() return it. Providers do not
   * cache it.
   */
  protected void initialize() {
    // The cache is static, so the first non-Provider instance to call this fixes the version
    // string for every instance in the JVM. Providers never write it, but they still read it
    // through getClientDPROVersion(), so once a client has initialized, a Provider in the same JVM
    // returns the client's string.
    if (!(this instanceof Provider)) {
      // Cache the version string of the client
      cachedClientDPROVersion = getClientDPROVersion();
    }
  }

  /**
   * Loads a report from files within a directory and adds its ReportInfo.
   *
   * @param sessionID original session ID
   * @param reportID report ID
   * @param dir report directory with contents to use
   * @param reportType type of report
   *
   * @return newly created ReportInfo object
   *
   * @exception IOException if there is a problem reading files in the
   * given directory or the report is of an unexpected type.
   */
  public ReportInfo loadAndAddReportInfo(long sessionID,
      String reportID, File dir, String reportType) throws IOException {
    debugReportsMessage("loadAndAddReportInfo: Entering");
    debugReportsMessage("... loading report");

    // load the report info from the dir
    ReportInfoImpl ri = ReportInfoImpl.load(reportID, dir);
    // and make sure it is of the right type...
    if (!ri.getReportType().equals(reportType)) {
      // something is wrong
      debugReportsMessage("... ERROR: Report is unexpected type!");
      // A type mismatch, including a null expected type, throws before anything is stored.
      ResourceBundle msg = getAbstractClientErrorBundle();
      String key = "UnexpectedReportType.fmt.txt";
      String desc = DProUtil.formatString(
          msg, key, ri.getReportType(), reportType);

      throw new IOException(desc);
    }

    // store it
    String key = createReportInfoMapKey(sessionID, ri.getReportID());
    debugReportsMessage("... ReportInfo loaded: " + ri);
    debugReportsMessage("... Saving with key: " + key);

    // The key uses the ID of the loaded ReportInfo. An existing entry with the same key is
    // replaced without being returned.
    synchronized (LOCK_REPORT_INFO) {
      if (reportInfoMap == null)
        reportInfoMap = new HashMap();

      reportInfoMap.put(key, ri);
    }

    debugReportsMessage("loadAndAddReportInfo: Exiting");

    return ri;
  }

  /**
   * Load the host information to use.
   */
  protected void loadHostInfo() {
    try {
      // getCanonicalHostName may do a reverse lookup and returns the address text when it cannot
      // find a name. If the local host cannot be resolved, both fields keep their previous values,
      // which are null during construction.
      InetAddress address = InetAddress.getLocalHost();
      hostName = address.getCanonicalHostName();
      hostIPAddress = address.getHostAddress();
    }
    catch (UnknownHostException uhe) {
      // The host name is bogus
      ResourceBundle msg = getAbstractClientErrorBundle();
      String message = msg.getString("GettingHostName.txt");

      logger.info(message);
    }
  }

  /**
   * Prompt the user for input data.
   *
   * @param info input prompt information
   *
   * @return the input data or null if the user cannot be prompted for it.
   *
   * @exception IOException if an I/O error occurs.
   */
  public abstract String promptForInput(InputPromptInfo info)
      throws IOException;

  /**
   * Remove a ReportInfo from our list of report infos.
   *
   * @param sessionID the original session ID
   * @param reportID the report ID
   *
   * @return the existing ReportInfo object which was removed, null if none
   * was removed
   */
  protected ReportInfo removeReportInfo(long sessionID, String reportID) {
    ReportInfo removed = null;
    String key = createReportInfoMapKey(sessionID, reportID);

    synchronized (LOCK_REPORT_INFO) {
      if (reportInfoMap != null)
        removed = (ReportInfo)reportInfoMap.remove(key);
    }

    debugReportsMessage("removeReportInfo: Removing ReportInfo for key " + key);
    debugReportsMessage("... Removed ReportInfo: " + removed);

    return removed;
  }

  /**
   * Sets the level at which our logger logs. The new level is logged
   * at INFO level first.
   *
   * @param level the level to use
   */
  public synchronized void setLoggingLevel(Level level) {
    // A null level is ignored. The level is raised to INFO briefly so the announcement is logged
    // even when the old or new level would suppress it. The requested level is what remains
    // afterwards.
    if (level != null) {
      ResourceBundle msg = getAbstractClientLoggerBundle();
      String desc = msg.getString("LoggingLevel.fmt.txt");
      desc = MessageFormat.format(desc, level);

      logger.setLevel(Level.INFO);
      logger.info(desc);

      logger.setLevel(level);
    }
  }

  /**
   * Sets whether we should enable the use of the appending of messages to
   * stderr or not.
   *
   * @param stderr whether we want to write to stderr
   */
  private void setLogToStderr(boolean stderr) {
    // Parent handlers are always turned off, so records never reach the root logger's handlers.
    // With stderr off and no log file handler, nothing is output.
    logger.entering(CLASS_NAME, "setLogToStderr");
    logger.setUseParentHandlers(false);

    Handler[] handlers = logger.getHandlers();
    if (stderr) {
      // add the console handler if not present
      boolean found = false;
      // Loggers are shared by name, so a second client using the same logger would otherwise get a
      // second console handler and print every record twice.
      for (int i = 0; i < handlers.length; i++) {
        if (handlers[i] instanceof ConsoleHandler) {
          found = true;
          break;
        }
      }

      if (!found)
        logger.addHandler(new ConsoleHandler());
    }
    else {
      // remove the console handler if present
      for (int i = 0; i < handlers.length; i++) {
        // getHandlers returned a copy, so removing handlers inside this loop does not disturb the
        // iteration.
        if (handlers[i] instanceof ConsoleHandler)
          logger.removeHandler(handlers[i]);
      }
    }
    logger.exiting(CLASS_NAME, "seLogToStderr");
  }

  /**
   * Show the report to the user.
   *
   * @param rmsg The ShowReportMessage
   * @param info a ReportInfo object for a report to show
   *
   * @exception IOException if an I/O error occurred while showing the report
   * (don't worry if the user cancels showing the report, you shouldn't throw
   * an IOE for that).
   *
   * @exception UnsupportedOperationException if showing reports is not
   * supported.
   */
  public abstract void showReport(ShowReportMessage rmsg, ReportInfo info)
      throws IOException, UnsupportedOperationException ;

  /**
   * This method can be used for shutting down things before the client
   * terminates. This method can be called directly by clients desiring
   * this but will automatically be invoked as a shutdown hook by the
   * parent AbstractClient. Once this has been done once, subsequent
   * calls will be ignored.
   */
  public synchronized void shutdown() {
    // The method is synchronized and clears controller, so only the first call shuts the
    // controller and the provider factory down. This applies whether that call comes from the hook
    // or from a direct call.
    logger.entering(CLASS_NAME, "shutdown");

    // The debug output goes straight to stderr because during JVM exit the logging system may
    // already have been reset by its own shutdown hook, and the order of hooks is unspecified.
    debugShutdownMessage("Entering AbstractClient.shutdown()");

    if (controller != null) {
      // Shut down the controller.
      controller.shutdown();
      controller = null;

      // shut down the provider factory
      ProviderFactory.shutdown();
    }

    logger.exiting(CLASS_NAME, "shutdown");

    debugShutdownMessage("Exiting AbstractClient.shutdown()");

  }

  /**
   * Begin the process of adding information to a new formatted results.
   *
   * @param rm ResultsMessage indicating the start
   *
   * @exception IOException if there is a problem starting the
   * formatted results.
   *
   * @exception IllegalArgumentException if the formatted results cannot
   * be started with the given message.
   */
  public void startFormattedResults(ResultsMessage rm)
      throws IOException, IllegalArgumentException {
    frSupport.startFormattedResults(rm);
  }

  ///////////////////////////////////////////////////////////////////////////
  //   Private helper classes
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Minimal LSInput used to hand the results schema from our resources to
   * the schema factory. Only the byte stream is kept.
   */
  static class DOMInputImpl implements org.w3c.dom.ls.LSInput {
    /**
     * Only the byte stream is stored. Every other getter returns null, and the setters discard
     * their values, so the parser reads raw bytes and detects the encoding itself.
     */
    public InputStream byteStream;

    /**
     * @see org.w3c.dom.ls.LSInput#getBaseURI()
     */
    public String getBaseURI() {
      return null;
    }

    /**
     * @see org.w3c.dom.ls.LSInput#getByteStream()
     */
    public InputStream getByteStream() {
      return byteStream;
    }

    /**
     * @see org.w3c.dom.ls.LSInput#getCertifiedText()
     */
    public boolean getCertifiedText() {
      return false;
    }

    /**
     * @see org.w3c.dom.ls.LSInput#getCharacterStream()
     */
    public Reader getCharacterStream() {
      return null;
    }

    /**
     * @see org.w3c.dom.ls.LSInput#getEncoding()
     */
    public String getEncoding() {
      return null;
    }

    /**
     * @see org.w3c.dom.ls.LSInput#getPublicId()
     */
    public String getPublicId() {
      return null;
    }

    /**
     * @see org.w3c.dom.ls.LSInput#getStringData()
     */
    public String getStringData() {
      return null;
    }

    /**
     * @see org.w3c.dom.ls.LSInput#getSystemId()
     */
    public String getSystemId() {
      return null;
    }

    /**
     * @see org.w3c.dom.ls.LSInput#setBaseURI(java.lang.String)
     */
    public void setBaseURI(String baseURI) {
    }

    /**
     * @see org.w3c.dom.ls.LSInput#setByteStream(java.io.InputStream)
     */
    public void setByteStream(InputStream byteStream) {
      this.byteStream = byteStream;
    }

    /**
     * @see org.w3c.dom.ls.LSInput#setCertifiedText(boolean)
     */
    public void setCertifiedText(boolean certifiedText) {
    }

    /**
     * @see org.w3c.dom.ls.LSInput#setCharacterStream(java.io.Reader)
     */
    public void setCharacterStream(Reader characterStream) {
    }

    /**
     * @see org.w3c.dom.ls.LSInput#setEncoding(java.lang.String)
     */
    public void setEncoding(String encoding) {
    }

    /**
     * @see org.w3c.dom.ls.LSInput#setPublicId(java.lang.String)
     */
    public void setPublicId(String publicId) {
    }

    /**
     * @see org.w3c.dom.ls.LSInput#setStringData(java.lang.String)
     */
    public void setStringData(String stringData) {
    }

    /**
     * @see org.w3c.dom.ls.LSInput#setSystemId(java.lang.String)
     */
    public void setSystemId(String systemId) {
    }

  }

  /**
   * Reads the "type" attribute of the DProResults element of a
   * results document.
   */
  static class GetTypeHandler extends DefaultHandler {
    private String resultsType;

    /**
     * Return the resultsType.
     *
     * @return    resultsType
     */
    public String getResultsType() {
      return resultsType;
    }

    /**
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
      // The factory is not namespace-aware by default, so qName is the raw element name. Only an
      // unprefixed DProResults element matches. The whole document is parsed even though only this
      // element is needed.
      if ("DProResults".equals(qName)) {
        // getValue returns null when the attribute is absent. A later DProResults element
        // overwrites an earlier value.
        resultsType = attributes.getValue("type");
      }
    }
  }
}
