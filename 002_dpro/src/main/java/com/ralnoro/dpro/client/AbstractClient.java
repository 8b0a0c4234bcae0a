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

public abstract class AbstractClient {

	/**
	 * The logger used for logging.
	 */
	protected Logger logger;

	/**
	 * The file handler used to send logger output to a log file.
	 */
	private FileHandler logFileHandler;

	/**
	 * The hostname of the client machine.
	 */
	protected String hostName;

	/**
	 * The IP address of the client machine.
	 */
	protected String hostIPAddress;

	/**
	 * The DPRO controller object used by this client.
	 */
	protected ControllerImpl controller;

	/**
	 * Support for formatted results processing. This class is instantiated in
	 * the constructor and can be directly used by all client subclasses by
	 * calling the {@link #startFormattedResults},
	 * {@link #addToFormattedResults}, and {@link #endFormattedResults} methods
	 * to process ResultsMessages.
	 */
	private FormattedResultsSupport frSupport;

	/**
	 * A Map containing objects that describe the available reports that have
	 * been created. The keys are Strings composed of the session id of the
	 * original contract request concatenated with an '_' and the ID of the
	 * ReportInfo object. For example: "5642_TestReport". The values are
	 * ReportInfo objects. This will be null if no reports have been created.
	 */
	private Map reportInfoMap;

	/**
	 * The number of reports that have been created. Used to generate
	 * guaranteed-unique report ids. Access is synchronized by
	 * LOCK_CREATED_REPORT_COUNT.
	 */
	private int createdReportCount;

	/**
	 * Used to make naming of report directories have a date stamp.
	 */
	private final DateFormat format = new SimpleDateFormat("yyyyMMdd");

	/**
	 * The constant string that prefixes client version strings.
	 */
	private static final String VERSION_STRING_START = "1.5.00";

	/**
	 * The cached client version for this client. This will be null until
	 * initialize() is called on an instance that is not a Provider; once it
	 * is set, it is returned by the getClientDPROVersion() method for all
	 * subclasses.
	 */
	private static String cachedClientDPROVersion;

	/**
	 * Used to synchronize access to created report count.
	 */
	private Object LOCK_CREATED_REPORT_COUNT = new Object();

	/**
	 * Used to synchronize access to the reportInfoMap.
	 */
	private Object LOCK_REPORT_INFO = new Object();

	/**
	 * The name of the option used to specify whether Groovy is enabled or not.
	 */
	protected static final String PARAM_GROOVY_ENABLED = "-groovyEnabled";

	/**
	 * The name of the option used to specify the logging level.
	 */
	protected static final String PARAM_LOGGING_LEVEL = "-loggingLevel";
	
	/**
	 * The name of the option used to specify the number of parallel "units" to 
	 * provide for each worker.
	 */
	protected static final String PARAM_PARALLEL = "-parallel";


	/**
	 * The ResourceBundle from which error messages are retrieved. This should
	 * not be accessed directly, use getAbstractClientErrorBundle() to access
	 * the ResourceBundle.
	 */
	private static ResourceBundle errorMsg;

	/**
	 * The ResourceBundle from which log messages are retrieved. This should not
	 * be accessed directly, use getAbstractClientLoggerBundle() to access the
	 * ResourceBundle.
	 */
	private static ResourceBundle loggerMsg;

	/**
	 * Full classname for logging.
	 */
	private static final String CLASS_NAME = "com.ralnoro.dpro.client.AbstractClient";

	/**
	 * Used as the ResourceBundle name for error messages.
	 */
	private static final String ERROR_MSG = CLASS_NAME + "Errors";

	/**
	 * Used as the ResourceBundle name for logger messages.
	 */
	private static final String LOGGER_MSG = CLASS_NAME + "LogMessages";
	/**
	 * Constructor.
	 *
	 * @param logger
	 * 		The Logger object that should be used for logging. Pass null if
	 * 		you want a default implementation. The logging level is set to
	 * 		Level.INFO.
	 *
	 * @param appDataSubdir
	 * 		The client-specific subdirectory to be placed in the common DPRO
	 * 		workspace directory.
	 */
	protected AbstractClient(Logger logger, String appDataSubdir) {
		// A null literal cannot be a boolean, so this picks the String overload: no install
		// directory, and logging to stderr is off.
		this(logger, appDataSubdir, null);
	}

	/**
	 * Another Constructor.
	 *
	 * @param logger
	 * 		The Logger object that should be used for logging. Pass null if
	 * 		you want a default implementation. The logging level is set to
	 * 		Level.INFO.
	 *
	 * @param appDataSubdir
	 * 		The client-specific subdirectory to be placed in the common DPRO
	 * 		workspace directory.
	 *
	 * @param logToStderr
	 *		If true, then logging will be to stderr.
	 */
	protected AbstractClient(Logger logger, String appDataSubdir, boolean logToStderr) {
		this(logger, appDataSubdir, null, logToStderr);
	}
	/**
	 * Constructor.
	 *
	 * @param logger
	 * 		The Logger object that should be used for logging. Pass null if
	 * 		you want a default implementation. The logging level is set to
	 * 		Level.INFO.
	 *
	 * @param appDataSubdir
	 * 		The client-specific subdirectory to be placed in the common DPRO
	 * 		workspace directory.
	 *
	 * @param dproClientInstallDir
	 * 		The client's installation directory, passed on to DProEnvironment.
	 */
	protected AbstractClient(Logger logger, String appDataSubdir, String dproClientInstallDir) {
		this(logger, appDataSubdir, dproClientInstallDir, false);
	}


	/**
	 * Constructor.
	 *
	 * @param logger
	 * 		The Logger object that should be used for logging. Pass null if
	 * 		you want a default implementation. The logging level is set to
	 * 		Level.INFO.
	 *
	 * @param appDataSubdir
	 * 		The client-specific subdirectory to be placed in the common DPRO
	 * 		workspace directory.
	 *
	 * @param dproClientInstallDir
	 * 		The client's installation directory, passed on to DProEnvironment.
	 *
	 * @param logToStderr
	 *		If true, then logging will be to stderr.  If false, then logging will go to any already-
	 *		specified logging handlers.  Perhaps more accurately, passing in false causes this method
	 *		to remove any existing ConsoleHandler from the passed-in Logger.  Any other, non-Console
	 *		Handler will be left in place.
	 */
	protected AbstractClient(Logger logger, String appDataSubdir, String dproClientInstallDir, boolean logToStderr) {

		//
		// Confirm instance data is set properly.
		//
		this.logger = logger;
		// The default is the JVM-wide logger named CLASS_NAME, so clients constructed with null
		// share it.
		if (this.logger == null) {
			// Use default...
			this.logger = Logger.getLogger(CLASS_NAME);
		}
		// A logger passed in by the caller is also forced to INFO. Use setLoggingLevel afterwards
		// to change it.
		this.logger.setLevel(Level.INFO);
		
		//
		// Configure Logger.
		//
		setLogToStderr(logToStderr);
				
		//
		// Initialize DProEnvironment unless already initialized.
		//
		if (! DProEnvironment.isInitialized()) {
			// DProEnvironment is set up once per JVM. Only the first client's appDataSubdir and
			// install directory take effect. The client is handed over before controller and
			// frSupport are set, so any callback made during initialization sees both as null.
			try {
				DProEnvironment.initialize(this.logger, appDataSubdir, dproClientInstallDir, this);
			} catch (AlreadyInitializedException ae) {
				// This is only reached if another thread initialized the environment between the
				// check and the call. Like the IOException below, it is printed and construction
				// goes on.
				ae.printStackTrace();
			} catch (IOException ioe) {
				// The error is only printed; construction goes on.
				ioe.printStackTrace();
			}
		}

		// Host fields are filled before the controller is given this client.
		loadHostInfo();

		controller = new ControllerImpl(this, logger);

		try {
			// Each constructed client registers its own hook, and the hook keeps that client
			// reachable until the JVM exits. shutdown() is synchronized and null-checks the
			// controller, so running it both explicitly and from the hook is harmless.
			Runtime.getRuntime().addShutdownHook(new Thread("dpro-shutdown-thread") {
				public void run() {
					shutdown();
				}
			});

		}
		catch (IllegalStateException ise) {
			//
			// Shutdown already in progress...
			//
		}

		//
		// Now initialize formatted results support.
		//
		this.frSupport = new FormattedResultsSupport();
	}
	
	/**
	 * Registers a created report under session id and report id. Returns the entry it replaced, or
	 * null.
	 */
	private ReportInfo addReportInfo(long sessionID, ReportInfo ri) {
		ReportInfo old = null;

		//
		// Add reportID to list of available reports.
		//
		String key = createReportInfoMapKey(sessionID, ri.getReportID());
		debugReportsMessage("addReportInfo: Adding ReportInfo: " + ri);
		debugReportsMessage("... key==" + key);
		// The map is created lazily under the lock. Every reader checks for null under the same
		// lock.
		synchronized (LOCK_REPORT_INFO) {
			if (reportInfoMap == null) {
				reportInfoMap = new HashMap();
			}
			old = (ReportInfo) reportInfoMap.put(key, ri);
		}
		debugReportsMessage("... Replacing old ReportInfo: " + old);

		return old;
	}

	/**
	 * Passes the given ResultsMessage on to the FormattedResultsSupport object
	 * which will determine if the ResultsMessage is part of a formatted
	 * results request that is currently being created. If it is, the results
	 * are passed on to the formatted results request by this method. If there
	 * are one or more formatted results requests currently being created, the
	 * ResultsMessage is cached for later addition to a formatted results
	 * request.
	 *
	 * @param rm
	 * 		The ResultsMessage to process.
	 *
	 * @throws IOException
	 * 		If there are file I/O errors.
	 *
	 * @throws IllegalArgumentException
	 * 		If there is an error parsing or writing the results.
	 */
	public void addToFormattedResults(ResultsMessage rm)
			throws IOException, IllegalArgumentException {

		frSupport.addToFormattedResults(rm);
	}

	/**
	 * The default implementation adds a file Handler writing to the log file
	 * named by {@link #getLoggerFileName()} in the workspace directory, if a
	 * name is given. A subclass may override this method to change the logging
	 * Handler or configuration.
	 */
	protected void configureLogger() {

		logger.entering(AbstractClient.CLASS_NAME, "configureLogger");

		// The guard means at most one file handler per instance.
		if (logFileHandler == null) {
			String logFileName = getLoggerFileName();
			// A null name means no log file.
			if (logFileName != null) {
				try {
					logFileName = new File(DProEnvironment.getWorkspaceDirectory(), logFileName)
							.getAbsolutePath();
					// The path is used as a FileHandler pattern, so '%' sequences in it are
					// expanded by java.util.logging.
					logFileHandler = new FileHandler(logFileName);
					logger.addHandler(logFileHandler);
				} catch (IOException ioe) {
					// The error is only printed.
					ioe.printStackTrace();
				}
			}
		}
		logger.exiting(AbstractClient.CLASS_NAME, "configureLogger");
	}

	/**
	 * Creates an HonorContractParms populated with the basic minimal data.
	 * This is intended to be used by the main() method of subclasses. 
	 *
	 * @param contract
	 *            The full XML text content of the contract.
 	 * @param vars
	 * 			  This is the array of variables defined for the
	 * 			  contract/script.
	 */
	protected HonorContractParms createHonorContractParms(String contract, String[] vars) {
		
		HonorContractParms parms = new HonorContractParmsImpl();
		parms.setClientDPROVersion(getClientDPROVersion());
		parms.setContract(contract);
		// Only the language code is sent; for example, en_US gives "en".
		parms.setLocale(Locale.getDefault().getLanguage());
		parms.setOriginalContractSessionID(-1L);
		parms.setTimeout(-1L);
		parms.setVariables(vars);
		return parms;
	}

	/**
	 * Creates the key used for the reportInfoMap.
	 *
	 * @param sessionID
	 * 			The session id of the original contract request for
	 * 			which the report has been created.
	 *
	 * @param reportID
	 * 			The id of the report.
	 *
	 * @return The key for the contract request.
	 */
	private static final String createReportInfoMapKey(long sessionID, String reportID) {
		// For example, session 5642 and report "TestReport" give "5642_TestReport", and session -1
		// gives "-1_TestReport". A long never contains '_', so the first '_' always ends the
		// session part.
		return "" + sessionID + '_' + reportID;
	}

	/**
	 * This method is called by {@link #handleMessageCreateReport} in order
	 * to create a guaranteed-unique report directory for storing the contents
	 * of a report. The default implementation looks in the reports directory
	 * under the DPro environment workspace for a unique report directory
	 * that looks like this: ".../reports/20091124/report_ORIG_ID_NUM". Where
	 * 'ORIG_ID' is the results request ID and 'NUM' is a counter that
	 * is incremented each time a report id is requested. Subclasses do not
	 * have to override this but may do so if they want a different scheme for
	 * the unique report directory location.
	 *
	 * @param res
	 * 			 The FormattedResults containing the original results.
	 *
	 * @param reportType
	 *			 The type of the report for which a unique directory is needed.
	 *
	 * @return The unique directory, already created.
	 */
	protected File createUniqueReportDir(FormattedResults res, String reportType)
			throws IOException {

		String dir = DProEnvironment.getReportsDirectory();
		// Gives .../reports/yyyyMMdd, for example .../reports/20091124, in the default time zone.
		dir = dir + File.separatorChar + format.format(new Date());
		String dirName = createUniqueReportDirName(res, reportType);
		File reportDir = new File(dir, dirName);

		// The counter starts at 0 in every process, so names from an earlier run on the same day
		// may already exist. Each call takes a new count, so the loop ends at the first free name.
		// For example, report_R1_1 and report_R1_2 are taken, so report_R1_3 is used.
		while (reportDir.exists()) {
			dirName = createUniqueReportDirName(res, reportType);
			reportDir = new File(dir, dirName);
		}

		// mkdirs also creates the date directory. False means the report directory was not made,
		// and an IOException is thrown with no retry.
		if (! reportDir.mkdirs()) {
			ResourceBundle msg = getAbstractClientErrorBundle();
			String key = "CreatingReportDir.fmt.txt";
			String desc = DProUtil.formatString(msg, key, reportDir.getAbsolutePath(), res.getResultsID());
			throw new IOException(desc);
		}

		return reportDir;
	}

    /**
     * Returns a unique name to use for a reports directory. The name
     * returned will be used as part of the fully-qualified name that
     * will be the directory within which a report will be created.
     *
     * @param res
     * 			The FormattedResults whose results ID is part of the name.
     * @param reportType
     * 			The type of the report.
     * @return The directory name.
     */
    protected String createUniqueReportDirName(FormattedResults res, String reportType) {

		synchronized (LOCK_CREATED_REPORT_COUNT) {
    		// For example, results id "R1" on the third report made by this instance gives
    		// "report_R1_3". The counter is per instance and shared by all results ids.
    		String s = "report_" + res.getResultsID() + '_' + (++createdReportCount);
    		return s;
		}
    }

    /**
     * Debugging method for report handling. Displays
     * messages when the system property com.ralnoro.dpro.debugReports
     * is set to true.
     */
    protected void debugReportsMessage(String msg) {
		// The property is read on every call, so System.setProperty can switch the output on or
		// off while running. Only "true", in any case, turns it on.
		boolean debugReports = Boolean.getBoolean("com.ralnoro.dpro.debugReports");
		if (debugReports) {
	    	msg = "[DEBUG REPORTS]: " + msg;
	    	System.err.println(msg);
		}
	}

    /**
     * Debugging method for shutdown-related activities. Displays
     * messages when the system property com.ralnoro.dpro.debugShutdown
     * is set to true.
     */
    protected void debugShutdownMessage(String msg) {
		// Read on every call, like the reports flag.
		boolean debugShutdown = Boolean.getBoolean("com.ralnoro.dpro.debugShutdown");
		if (debugShutdown) {
	    	msg = "[DEBUG SHUTDOWN]: " + msg;
	    	System.err.println(msg);
		}
	}
    
	/**
	 * Informs the FormattedResultsSupport object that the formatted results
	 * request represented by the given ResultsMessage has ended. See the
	 * {@link FormattedResultsSupport#endFormattedResults} method for complete
	 * details on how this works. This is called by
	 * {@link #handleMessage(Message)} for a ResultsMessage of the end type.
	 *
	 * @param rm
	 * 		The ResultsMessage to process.
	 *
	 * @return The formatted results for the results request represented by
	 * 		the given ResultsMessage.
	 *
	 * @throws IOException
	 * 		If there are file I/O errors.
	 *
	 * @throws IllegalArgumentException
	 * 		If there is an error parsing or writing the results.
	 */
	public FormattedResults endFormattedResults(ResultsMessage rm)
			throws IOException, IllegalArgumentException {

		return frSupport.endFormattedResults(rm);
	}

	/**
	 * Gets the ResourceBundle used for AbstractClient error messages. The first
	 * time this is called, the ResourceBundle is created.
	 *
	 * @return the ResourceBundle used for AbstractClient error messages.
	 */
	private static synchronized ResourceBundle getAbstractClientErrorBundle() {

		// Loaded once per JVM. getBundle throws MissingResourceException if the bundle is absent.
		if (errorMsg == null) {
			errorMsg = ResourceBundle.getBundle(ERROR_MSG);
		}
		return errorMsg;
	}

	/**
	 * Gets the ResourceBundle used for AbstractClient logging messages. The first
	 * time this is called, the ResourceBundle is created.
	 *
	 * @return the ResourceBundle used for AbstractClient logging messages.
	 */
	private static synchronized ResourceBundle getAbstractClientLoggerBundle() {

		if (loggerMsg == null) {
			loggerMsg = ResourceBundle.getBundle(LOGGER_MSG);
		}
		return loggerMsg;
	}

	/**
	 * Returns the full version string for the client. This has a constant part
	 * ("1.5.00") provided by AbstractClient, and the client type which is
	 * provided by the subclass. If a cached version exists, it is returned
	 * instead.
	 *
	 * @return The full version string for the client.
	 */
	public final String getClientDPROVersion() {

		// The cache is static. Once any non-Provider client has run initialize(), every instance
		// in the JVM returns that string, Providers and other subclasses included, and no longer
		// its own type.
		if (cachedClientDPROVersion != null) {
			return cachedClientDPROVersion;
		}

		// For example, a type string "cli" gives "1.5.00.cli".
		return VERSION_STRING_START + "." + getDPROClientTypeString();
	}

	/**
	 * Returns the value of the groovyEnabled option at the given position
	 * of the command line arguments provided to the client's main().
	 *
	 * @return The groovyEnabled state as a String. Possible values are "true"
	 * 		and "false".
	 *
	 * @throws IllegalArgumentException
	 * 		If no value follows the option.
	 */
	protected static String getCommandLineOptionGroovyEnabled(String[] args, int pos)
			throws IllegalArgumentException {

		// pos equal to args.length means the option was the last argument. parseBoolean gives true
		// only for "true" in any case, so a value such as "yes" quietly becomes "false".
		if (pos == args.length) {
			ResourceBundle msg = getAbstractClientErrorBundle();
			String desc = msg.getString("NoValueSpecified.fmt.txt");
			desc = MessageFormat.format(desc, PARAM_GROOVY_ENABLED);
			throw new IllegalArgumentException(desc);
		}

		// Use the method on Boolean to validate the option...
		return (Boolean.parseBoolean(args[pos])) ? "true" : "false";
	}

	/**
	 * Returns the value of the loggingLevel option. Possible values are a
	 * named constant value from the Level class: SEVERE, WARNING, INFO, etc...
	 *
	 * @param args
	 * 		The arguments from the command line provided to main().
	 *
	 * @param pos
	 * 		The position within 'args' of the option's value.
	 *
	 * @return The parsed logging level.
	 *
	 * @throws IllegalArgumentException
	 * 		If no value follows the option or the value is not a valid level.
	 */
	protected static Level getCommandLineOptionLoggingLevel(String[] args, int pos)
			throws IllegalArgumentException {

		// pos equal to args.length means the option was the last argument.
		if (pos == args.length) {
			ResourceBundle msg = getAbstractClientErrorBundle();
			String desc = msg.getString("NoValueSpecified.fmt.txt");
			desc = MessageFormat.format(desc, PARAM_LOGGING_LEVEL);
			throw new IllegalArgumentException(desc);
		}

		//
		// Use the method on Level to validate the option...
		//
		Level loggingLevel = null;
		try {
			// Level.parse accepts names such as "FINE" and integers such as "500". It throws
			// IllegalArgumentException for unknown values and NullPointerException for null, and
			// both are caught.
			loggingLevel = Level.parse(args[pos]);
		}
		catch (Exception e) {
			ResourceBundle msg = getAbstractClientErrorBundle();
			String desc = msg.getString("InvalidValue.fmt.txt");
			desc = MessageFormat.format(desc, PARAM_LOGGING_LEVEL, args[pos]);
			throw new IllegalArgumentException(desc);
		}
		return loggingLevel;
	}

	/**
	 * Returns the value of the parallel option: the number of parallel units
	 * to provide to each worker, between 1 and 30.
	 * 
	 * @param args
	 *            The arguments from the command line provided to main().
	 * 
	 * @param pos
	 *            The position within 'args' of the option's value.
	 * 
	 * @return The parallel state as an int.
	 *
	 * @throws IllegalArgumentException
	 *            If no value follows the option or the value is invalid.
	 */
	protected static int getCommandLineOptionParallel(String[] args, int pos)
			throws IllegalArgumentException {
		
		// Same text as PARAM_PARALLEL. It is used in the invalid-value messages below.
		final String OPTION = "-parallel";
		
		if (pos == args.length) {
			ResourceBundle msg = getAbstractClientErrorBundle();
			String desc = msg.getString("NoValueSpecified.fmt.txt");
			desc = MessageFormat.format(desc, PARAM_PARALLEL);
			throw new IllegalArgumentException(desc);
		}
		
		//
		// Parse the option...
		//
		int parallel = 0;
		try {
			// Non-numbers such as "5.0" fail here, and so do values beyond int range.
			parallel = Integer.parseInt(args[pos]);
		}
		catch (NumberFormatException nfe) {
			ResourceBundle msg = getAbstractClientErrorBundle();
			String desc = msg.getString("InvalidValue.fmt.txt");
			desc = MessageFormat.format(desc, OPTION, args[pos]);
			throw new IllegalArgumentException(desc);					
		}
		// The range 1 to 30 is inclusive. "0" and "31" get the same message as a non-number.
		if (! (parallel >= 1 && parallel <= 30)) {
			ResourceBundle msg = getAbstractClientErrorBundle();
			String desc = msg.getString("InvalidValue.fmt.txt");
			desc = MessageFormat.format(desc, OPTION, args[pos]);
			throw new IllegalArgumentException(desc);					
		}

		return parallel;
	}

	/**
	 * Gets the default report type for the subclass.
	 *
	 * @return The default report type, for example "_text".
	 */
	public abstract String getDefaultReportType();

	/**
	 * Returns the "DPRO client type" string. This is appended to another
	 * string, in AbstractClient, to come up with the full client version
	 * string.
	 *
	 * @return The client type string for this client.
	 */
	protected abstract String getDPROClientTypeString();

	/**
	 * Gets an iterator of all the ids of the results currently being processed.
	 */
	public Iterator getFormattedResultsIDIterator() {
		return frSupport.getFormattedResultsIDIterator();
	}

	/**
	 * Gets information about the client machine.
	 *
	 * @return Host information about this instance's client machine.
	 */
	public HostInfo getHostInfo() {

		// A new object is built on each call, and either field may be null if the host lookup
		// failed.
		return new HostInfoImpl(hostName, hostIPAddress);
	}

	/**
	 * Get the name of the log file name to write to. This is used to configure
	 * the logger output. Return null if you do not want any logger output
	 * to a log file.
	 *
	 * @return the name of the log file to write to.
	 */
	protected abstract String getLoggerFileName();

	/**
	 * Gets the ReportInfo object for the report with the given ID
	 * (that was created by a CreateReportMessage processed by the
	 * client). If no report is found for the given session ID and report id,
	 * this method returns null.
	 *
	 * @param sessionID
	 * 		The session id of the original contract request for
	 * 		which the report has been created.
	 *
	 * @param reportID
	 * 		The ID of the report.
	 *
	 * @return The ReportInfo object, or null if information for
	 * 		the report was not found.
	 */
	public ReportInfo getReportInfo(long sessionID, String reportID) {
		ReportInfo ri = null;

		String key = createReportInfoMapKey(sessionID, reportID);
		debugReportsMessage("getReportInfo: Getting ReportInfo for key: " + key);

		synchronized (LOCK_REPORT_INFO) {
			if (reportInfoMap != null) {
				ri = (ReportInfo) reportInfoMap.get(key);
			}
		}

		debugReportsMessage("... Returning: " + ri);
		return ri;
	}

	/**
	 * Gets an array of objects describing the available reports that have
	 * been created.
	 *
	 * @return An array of ReportInfo objects. This may be empty
	 * 		(but <b>not</b> null) if there has been no reports created.
	 */
	public ReportInfo[] getReportInfos() {
		// This is a snapshot taken under the lock. Its order is HashMap order, and later map
		// changes do not touch it.
		ReportInfo[] infos = null;

		synchronized (LOCK_REPORT_INFO) {
			if (reportInfoMap == null) {
				infos = new ReportInfo[0];
			}
			else {
				// The size is read under the same lock as the copy, so the array is filled
				// exactly.
				int count = reportInfoMap.size();
				infos = new ReportInfo[count];
				int pos = 0;
				Iterator i = reportInfoMap.values().iterator();
				while (i.hasNext()) {
					infos[pos++] = (ReportInfo) i.next();
				}
			}
		}

		return infos;
	}

	/**
	 * Returns a Validator for the schema used by formatted results.
	 *
	 * @return a Validator for the formatted results schema.
	 *
	 * @throws IOException
	 * 		If an error occurs creating the Validator. 
	 */
	protected static synchronized Validator getTestResultsValidator() throws IOException {
		URL schemaURL = null;

		if (trmSchema == null) {
			// This names the W3C XML Schema language.
			SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

			// Only SYSTEM_ID_TEST_RESULTS_1_5 is served from the classpath. Returning null for any
			// other id lets the factory use its default resolution.
			sf.setResourceResolver(new LSResourceResolver() {
				
				public LSInput resolveResource(String type, String namespaceURI,
					                           String publicId, String systemId, String baseURI) {

					System.err.println(">>> >>> type==" + type + ", publicId=" + publicId
										+ ", systemId=" + systemId + ", baseURI=" + baseURI);

					LSInput input = null;

					// Resolve the known schema from the classpath instead of the network.
					if (SYSTEM_ID_TEST_RESULTS_1_5.equals(systemId)) {
						input = new DOMInputImpl();
						ClassLoader cl = Thread.currentThread().getContextClassLoader();
						InputStream stream = cl.getResourceAsStream(TEST_RESULTS_SCHEMA_1_5);
						input.setByteStream(stream);
					}
					return input;
				}
			});


			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			// The suite schema is the root that gets compiled. A reference it makes to
			// SYSTEM_ID_TEST_RESULTS_1_5 is answered by the resolver above.
			schemaURL = cl.getResource(TEST_SUITE_RESULTS_SCHEMA_1_5);
			try {
				// trmSchema is assigned only if compiling succeeds. After a failure it stays null,
				// and the next call tries again.
				trmSchema = sf.newSchema(schemaURL);
			} catch (SAXException se) {
				throw new IOException(se.getMessage());
			}
		}
		// The compiled Schema is shared. Validator is not thread-safe, so every caller gets its
		// own.
		return trmSchema.newValidator();
	}
	/**
	 * Guarded by the class lock, because the static synchronized getTestResultsValidator is its
	 * only reader and writer.
	 */
	private static Schema trmSchema;

	/**
	 * Hand the actual handling of the error to the subclass. This is called by
	 * the {@link #handleMessage(Message)} method.
	 *
	 * @param localizedMsg
	 * 		The localized message.
	 *
	 * @param ex
	 * 		The exception that caused the error.
	 */
	protected abstract void handleHandleMessageError(String localizedMsg, Exception ex);

	/**
	 * Handles the actual reception of messages from the controller.
	 *
	 * @param message
	 * 		The message to process.
	 */
	protected void handleMessage(Message message) {
		// The first matching instanceof wins. A message type that extends another type in this
		// list must be tested before that type. Messages that match nothing are dropped silently.
		if (message instanceof ContractCompletedMessage) {
			handleMessageContractCompleted((ContractCompletedMessage) message);
		}
		else if (message instanceof DPROSystemMessage) {
			handleMessageDPROSystem((DPROSystemMessage) message);
		}
		else if (message instanceof InfoMessage) {
			handleMessageInfo((InfoMessage) message);
		}
		else if (message instanceof ReportMessage) {
			handleMessageReportRelated((ReportMessage) message);
		}
		else if (message instanceof ResultsMessage) {
			// Only results messages are guarded here. Errors go to the subclass and are printed,
			// not rethrown, so later messages keep flowing. Exceptions from the other handlers
			// reach the caller.
			try {
				handleMessageResults((ResultsMessage) message);
			}
			catch (Exception e) {
				String text = e.getMessage();
				if (text == null) {
					text = e.toString();
				}

				ResourceBundle msg = getAbstractClientErrorBundle();
				String key = "HandlingResultsMessage.fmt.txt";
				String desc = DProUtil.formatString(msg, key, text);
				handleHandleMessageError(desc, e);
				e.printStackTrace();
			}
		}
		else if (message instanceof RunActionCompletedMessage) {
			handleMessageRunActionCompleted((RunActionCompletedMessage) message);
		}
		else if (message instanceof RunActionStartedMessage) {
			handleMessageRunActionStarted((RunActionStartedMessage) message);
		}
		else if (message instanceof RunContractCompletedMessage) {
			handleMessageRunContractCompleted((RunContractCompletedMessage) message);
		}
		else if (message instanceof RunContractMessage) {
			handleMessageRunContractStarted((RunContractMessage) message);
		}
		else if (message instanceof ServiceCompletedMessage) {
			handleMessageServiceCompleted((ServiceCompletedMessage) message);
		}
		else if (message instanceof WorkUnitMessage) {
			handleMessageWorkUnit((WorkUnitMessage) message);
		}
	}

	/**
	 * This method handles all ContractCompletedMessages received from the
	 * controller. The default implementation does nothing.
	 *
	 * @param ccm
	 * 		The message to process.
	 */
	protected void handleMessageContractCompleted(ContractCompletedMessage ccm) {
		// Subclasses may override this, but the default behavior does nothing.
	}

	/**
	 * This method handles all CreateReportMessages received from the
	 * controller.
	 *
	 * @param crm
	 * 		The message to process.
	 *
	 * @return The ReportInfo describing the created report.
	 *
	 * @throws IOException
	 *			If there is an error creating the report. This exception
	 * 			message is intended to be displayed to a user in an error
	 * 			dialog and should not just be a programmer-oriented stack
	 * 			trace.
	 *
	 * @throws IllegalArgumentException
	 * 		If the request is invalid somehow.
	 */
	protected ReportInfo handleMessageCreateReport(CreateReportMessage crm) throws IOException, IllegalArgumentException {

		long origSessionID = crm.getHonorContractContext().getOriginalContractSessionID();
		String resultsID = crm.getResultsID();
		FormattedResults results = frSupport.getFormattedResultsByID(origSessionID, resultsID);

		// This check comes before any directory is made, so a request for unfinished results
		// leaves nothing on disk.
		if (! results.getHasCompleted()) {
			ResourceBundle msg = getAbstractClientErrorBundle();
			String key = "MessageCR.ResultsNotDone.fmt.txt";
			String desc = DProUtil.formatString(msg, key, resultsID);
			throw new IOException(desc);
		}

		String reportID = crm.getReportID();
		String reportType = crm.getReportType();
		String requestedReportDir = crm.getReportDirectory();
		boolean clean = crm.getCleanReportDirectory();

		//
		// Get/validate encoding...
		//
		Charset cs = null;
		String encodingStr = crm.getReportFileEncoding();
		// Either null or the literal "default" selects the platform charset.
		if (encodingStr == null || "default".equals(encodingStr)) {
			cs = Charset.defaultCharset();
		}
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
				// Charset.forName throws IllegalCharsetNameException for a malformed name such as
				// one with spaces. A well-formed but unknown name ends up in the
				// UnsupportedCharsetException branch above.
				ResourceBundle msg = getAbstractClientErrorBundle();
				String key = "MessageCR.InvalidEncoding.fmt.txt";
				String desc = DProUtil.formatString(msg, key, encodingStr);
				throw new IOException(desc);
			}
		}

		//
		// Create/clean up in the report directory...
		//
		File reportDir = null;
		// When no directory is requested, a fresh unique one is made. A requested directory may
		// already hold files unless clean is set.
		if (requestedReportDir == null) {
			reportDir = createUniqueReportDir(results, reportType);
		}
		else {
			reportDir = new File(requestedReportDir);

			//
			// If given report dir is not absolute, resolve it against reports
			// directory under DPRO workspace directory.
			//
			if (! reportDir.isAbsolute()) {
				// A relative name resolves under the reports directory; for example, "weekly"
				// becomes .../reports/weekly.
				reportDir = new File(DProEnvironment.getReportsDirectory(), reportDir.getPath());
			}

			//
			// If does not exist and cannot create, error.
			//
			if (!reportDir.exists()) {
				// mkdir, not mkdirs, so the parent must already exist. "a/b" fails if "a" is
				// missing.
				if (! reportDir.mkdir()) {
					ResourceBundle msg = getAbstractClientErrorBundle();
					String key = "MessageCR.CreatingReportDir.fmt.txt";
					String desc = DProUtil.formatString(msg, key, reportDir.getAbsolutePath());
					throw new IOException(desc);
				}
			}

			//
			// If exists and not a directory, error.
			//
			if (! reportDir.isDirectory()) {
				ResourceBundle msg = getAbstractClientErrorBundle();
				String key = "MessageCR.ReportDirNotDir.fmt.txt";
				String desc = DProUtil.formatString(msg, key, reportDir.getAbsolutePath());
				throw new IOException(desc);
			}

			//
			// If clean was requested, then delete entire sub-tree and re-create directory.
			//
			if (clean) {
				// This removes the directory itself along with its contents; the mkdir below
				// recreates it empty.
				boolean success = Delete.deleteLocal(reportDir);
				if (! success) {
					ResourceBundle msg = getAbstractClientErrorBundle();
					String key = "MessageCR.CannotCleanReportDir.fmt.txt";
					String desc = DProUtil.formatString(msg, key, reportDir.getAbsolutePath());
					throw new IOException(desc);
				}

				if (! reportDir.mkdir()) {
					ResourceBundle msg = getAbstractClientErrorBundle();
					String key = "MessageCR.CreatingReportDir.fmt.txt";
					String desc = DProUtil.formatString(msg, key, reportDir.getAbsolutePath());
					throw new IOException(desc);
				}
			}
		}

		//
		// Get results file...
		//
		File resultsXML = results.getFile();
		if (resultsXML == null) {
			ResourceBundle msg = getAbstractClientErrorBundle();
			String key = "MessageCR.NullResultsFile.fmt.txt";
			String desc = DProUtil.formatString(msg, key, resultsID);
			throw new IOException(desc);
		}
		if (! resultsXML.isFile()) {
			ResourceBundle msg = getAbstractClientErrorBundle();
			String key = "MessageCR.ResultsFileNotFile.fmt.txt";
			String desc = DProUtil.formatString(msg, key, resultsXML.getAbsolutePath(), resultsID);
			throw new IOException(desc);
		}

		//
		// Copy results.xml into the report directory.
		//
		File resultsCopy = new File(reportDir, ".results.xml");
		// The copy is made before any deletion of the results directory, so the report directory
		// keeps .results.xml even when deleteResults is set.
		Copy.copyLocal(resultsCopy, resultsXML, false);

		//
		// See if user wants results copied
		//
		if (crm.getIncludeResults()) {
			File resultsSubDir = new File(reportDir, RESULTS_SUBDIR_NAME);
			// mkdir fails if _results already exists. A second report into the same requested
			// directory without clean, and with includeResults set, ends in this IOException.
			if (! resultsSubDir.mkdir()) {
				ResourceBundle msg = getAbstractClientErrorBundle();
				String key = "MessageCR.CreatingReportDir.fmt.txt";
				String desc = DProUtil.formatString(msg, key, resultsSubDir.getAbsolutePath());
				throw new IOException(desc);
			}
			//
			// Currently supporting local files only.
			//
			String resultsDir = results.getDirectory().getAbsolutePath();
			FileSetImpl fs = new FileSetImpl(resultsDir, null);	
			// With includeResultsXML, every file is included. Otherwise only the results XML is
			// left out, by name, because it is already present as .results.xml.
			if (crm.getIncludeResultsXML()) {
				fs.addIncludePattern("**");
			}
			else {
				//
				// Exclude file that was already copied...
				//
				fs.addExcludePattern(resultsXML.getName());
			}
			Copy.copyLocalDir(resultsSubDir, fs, false, null);
		}

		//
		// Get the actual results type from the results.
		//
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(resultsXML));
		// The original results file is parsed, not the copy. It still exists here because
		// deleteResults is handled further down.
		GetTypeHandler handler = new GetTypeHandler();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// With external entities off, parsing reads only this file and fetches nothing else.
			// If a parser rejects a feature, the ParserConfigurationException or SAXException
			// lands in the catches below.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(in, handler);
		}
		catch (ParserConfigurationException pce) {
			String text = pce.getMessage();
			if (text == null) {
				text = pce.toString();
			}
			ResourceBundle msg = getAbstractClientErrorBundle();
			String key = "MessageCR.ParserConfigError.fmt.txt";
			String desc = DProUtil.formatString(msg, key, resultsID, text);
			throw new IOException(desc);
		}
		catch (SAXException se) {
			String text = se.getMessage();
			if (text == null) {
				text = se.toString();
			}
			ResourceBundle msg = getAbstractClientErrorBundle();
			String key = "MessageCR.XMLParsingError.fmt.txt";
			String desc = DProUtil.formatString(msg, key, resultsID, text);
			throw new IOException(desc);
		}
		finally {
			// The stream is closed in every case. If opening it fails, the FileNotFoundException
			// propagates before the try.
			in.close();
		}

		//
		// Get best report maker for the results
		//
		String resultsType = handler.getResultsType();

		//
		// Make default report if no specified reportType
		//
		if (reportType == null) {
			// The default type is picked only after the directory work is done. It is also the
			// type stored in the ReportInfo.
			reportType = getDefaultReportType();
		}

		//
		// Now get the ReportMaker for the reportType...
		//
		ReportMakerFactory rmf = ReportMakerFactory.getInstance();
		ReportMaker rm = rmf.getReportMaker(resultsType, reportType);

		// Files already copied into the report directory stay when no maker is found.
		if (rm == null) {
			ResourceBundle msg = getAbstractClientErrorBundle();
			String key = "MessageCR.NoReportMaker.fmt.txt";
			String desc = DProUtil.formatString(msg, key, resultsID, resultsType, reportType);
			throw new IOException(desc);
		}

		//
		// Finally! Let the ReportMaker create the report in the report dir
		//
		rm.createReport(results, reportDir, cs);

		//
		// If requested, delete the results.
		//
		if (crm.getDeleteResults()) {
			// This runs after the report has been made but before it is registered. If deletion
			// fails, the report files exist on disk but getReportInfo returns null for them.
			File dir = results.getDirectory();
		    boolean success = Delete.deleteLocal(dir);
			if (! success) {
				ResourceBundle msg = getAbstractClientErrorBundle();
				String key = "MessageCR.ErrorDeletingResults.fmt.txt";
				String desc = DProUtil.formatString(msg, key, dir.getAbsolutePath(), resultsID);
				throw new IOException(desc);
			}
		}

		//
		// Create information about the report just created and save it.
		//
		ReportInfoImpl ri = new ReportInfoImpl(reportID, reportDir);
		// The charset is stored so that mailing and showing read the report files with the same
		// encoding they were written in.
		ri.setReportFileEncoding(cs);
		ri.setReportType(reportType);
		// An earlier report with the same session and report id is replaced.
		addReportInfo(origSessionID, ri);

		return ri;
	}

	/**
	 * This method handles all DPROSystemMessages received from the controller.
	 * The default implementation does nothing.
	 *
	 * @param dsm
	 * 		The message to process.
	 */
	protected void handleMessageDPROSystem(DPROSystemMessage dsm) {

		// Subclasses may override this, but the default behavior does nothing.
	}

	/**
	 * This method handles all InfoMessages received from the controller.
	 * The default implementation does nothing.
	 *
	 * @param im
	 * 		the InfoMessage to process.
	 */
	protected void handleMessageInfo(InfoMessage im) {
		// Subclasses may override this, but the default behavior does nothing.
	}

	/**
	 * This method handles all LoadReportMessages received from the controller.
	 *
	 * @param lrm
	 * 		The message to process.
	 *
	 * @throws IOException
	 * 		If there is an error loading the report. This exception
	 * 		message is intended to be displayed to a user in an error
	 * 		dialog and should not just be a programmer-oriented stack
	 * 		trace.
	 */
	protected final void handleMessageLoadReport(LoadReportMessage lrm) throws IOException {

		String reportID = lrm.getReportID();
		// A relative directory here resolves against the JVM working directory. That is unlike
		// handleMessageCreateReport, which resolves against the reports directory.
		File dir = new File(lrm.getDirectory());
		String reportType = lrm.getReportType();
		long sessionID = lrm.getHonorContractContext().getOriginalContractSessionID();
		loadAndAddReportInfo(sessionID, reportID, dir, reportType);
	}

	/**
	 * This method handles all MailReportMessages received from the controller.
	 * The control options supported are:
	 * <ul>
	 * <li> To/From/CC/BCC/Subject
	 * <li> Summary/full report -- if full, include all attachments
	 * <li> Zip or not (only applicable if "full" selected)
	 * <li> Zip name
	 * </ul>
	 *
	 * @param mrm
	 * 		The message to process.
	 *
	 * @throws IOException
	 * 		If there is a file I/O error or the mail cannot be sent.
	 *
	 * @throws IllegalArgumentException
	 * 		If no report exists for the given session id and report id.
	 */
	protected void handleMessageMailReport(MailReportMessage mrm) throws IllegalArgumentException, IOException {

		// The report must have been created or loaded in this client under the same original
		// session id.
		String reportID = mrm.getReportID();
		long origSessionID = mrm.getHonorContractContext().getOriginalContractSessionID();
		ReportInfo ri = getReportInfo(origSessionID, reportID);
		if (ri == null) {
			ResourceBundle msg = getAbstractClientErrorBundle();
			String key = "MessageMR.NoSuchReport.fmt.txt";
			String desc = DProUtil.formatString(msg, key, reportID, "" + origSessionID);
			throw new IllegalArgumentException(desc);
		}

		String reportType = ri.getReportType();
		File dir = ri.getDirectory();
		Charset cs = ri.getReportFileEncoding();

		String body = null;
		String htmlBody = null;
		boolean forceAttachReport = false;
		// A "_text" report sends index.txt as the plain body. A "_html" report sends index.html as
		// the HTML body and leaves the plain body null. Any other type sends a fixed line and
		// always attaches the files.
		if ("_text".equals(reportType)) {
			File reportFile = new File(dir, "index.txt");
			body = DProUtil.getLocalFileContents(reportFile, cs);
		}
		else
		if ("_html".equals(reportType)) {
			File reportFile = new File(dir, "index.html");
			htmlBody = DProUtil.getLocalFileContents(reportFile, cs);
		}
		else {
			// Just send generic body saying attachement. Later,
			// we'll force report to be attached...
			body = "Attached to this email is the results of a DPRO report of type: " + reportType + ".";
			forceAttachReport = true;
		}

		String smtpServer = null;
		String to = mrm.getTo();
		String from = mrm.getFrom();
		String cc = mrm.getCC();
		String bcc = mrm.getBCC();
		String subject = mrm.getSubject();
		String[] attachments = null;

		//
		// See if we need to add anything to attach...
		//
		boolean deleteAttachments = false;
		// Files are attached when the type forces it or when the message is not summary-only. A
		// summary-only "_text" or "_html" report goes without attachments.
		if (forceAttachReport || ! mrm.getSummaryOnly()) {
			List attachList = DProUtil.getLocalDirContents(dir, false);
			// An empty report directory leaves attachments null, so the mail goes out without
			// attachments even when they were forced.
			if (attachList.size() > 0) {
				if (mrm.getZipReport()) {
					//
					// Gotta zip it up...
					//
					String zipName = mrm.getZipName();
					if (zipName == null) {
						// If no name is given, the report id is used; for example, report "weekly"
						// gives "weekly.zip".
						zipName = mrm.getReportID() + ".zip";
					}

					//
					// Put zip in java tmp dir...
					//
					File zipFile = new File(System.getProperty("java.io.tmpdir"), zipName);
					// The zip name alone decides the temporary path, for example
					// <java.io.tmpdir>/weekly.zip.
					Zip.createZip(zipFile, dir, attachList);
					attachments = new String[1];
					attachments[0] = zipFile.getAbsolutePath();
					// Only the temporary zip is marked for deletion. Report files attached one by
					// one are never deleted.
					deleteAttachments = true;
				}
				else {
					//
					// Just add each file to the attachments...
					//
					attachments = new String[attachList.size()];
					for (int i=0; i<attachList.size(); i++) {
						String file = (String) attachList.get(i);
						// Entries from getLocalDirContents are treated as paths relative to the
						// report directory.
						attachments[i] = new File(dir, file).getAbsolutePath();
					}
				}
			}
		}

		//
		// Now we have everything we need to send the email!
		//
		try {
			Mail.send(smtpServer, to, from, cc, bcc, subject, body, htmlBody, attachments);
		}
		catch (IOException ioe) {
			// An IOException passes through unchanged. Any other exception is rewrapped with its
			// message only.
			throw ioe;
		}
		catch (Exception e) {
			throw new IOException(e.getMessage());
		}

		//
		// Delete any attach files that were just created...
		//
		if (deleteAttachments) {
			// This cleanup runs only after a successful send. If Mail.send throws, the zip stays
			// in java.io.tmpdir. The result of delete() is ignored.
			for (int i=0; i<attachments.length; i++) {
				new File(attachments[i]).delete();
			}
		}
	}

	/**
	 * Hands all ReportMessages to this method after invoking
	 * {@link #handleMessage(Message)}. This frees subclasses
	 * from having to consider this category of message.  The default
	 * implementation of {@link #handleMessage(Message)} first checks
	 * for a ReportMessage and, if found, passes it to this method.
	 * This method hands handling to the next level more detailed
	 * method such as {@link #handleMessageMailReport(MailReportMessage)}.
	 *
	 * @param rm
	 * 		The message to process.
	 */
	protected void handleMessageReportRelated(ReportMessage rm) {

		// Every branch turns its exception into a handleHandleMessageError call. A ReportMessage
		// of any other subtype is ignored.
		if (rm instanceof CreateReportMessage) {
			CreateReportMessage crm = (CreateReportMessage) rm;
			try {
				handleMessageCreateReport(crm);
			}
			catch (Exception e) {
				String text = e.getMessage();
				if (text == null) {
					text = e.toString();
				}

				ResourceBundle msg = getAbstractClientErrorBundle();
				String key = "CreatingReport.fmt.txt";
				String desc = DProUtil.formatString(msg, key, text);
				handleHandleMessageError(desc, e);
			}
		}
		else
		if (rm instanceof LoadReportMessage) {
			LoadReportMessage lrm = (LoadReportMessage) rm;
			try {
				handleMessageLoadReport(lrm);
			}
			catch (IOException e) {
				String text = e.getMessage();
				if (text == null) {
					text = e.toString();
				}

				ResourceBundle msg = getAbstractClientErrorBundle();
				String key = "LoadingReport.fmt.txt";
				String desc = DProUtil.formatString(msg, key, text);
				handleHandleMessageError(desc, e);
			}
		}
		else
		if (rm instanceof MailReportMessage) {
			MailReportMessage mrm = (MailReportMessage) rm;
			try {
				handleMessageMailReport(mrm);
			}
			catch (Exception e) {
				String text = e.getMessage();
				if (text == null) {
					text = e.toString();
				}

				ResourceBundle msg = getAbstractClientErrorBundle();
				String key = "MailingReport.fmt.txt";
				// The mail error text also carries the report id.
				String desc = DProUtil.formatString(msg, key, mrm.getReportID(), text);
				handleHandleMessageError(desc, e);
				e.printStackTrace();
			}
		}
		else
		if (rm instanceof ShowReportMessage) {
			ShowReportMessage srm = (ShowReportMessage) rm;
			try {
				handleMessageShowReport(srm);
			}
			catch (Exception e) {
				String text = e.getMessage();
				if (text == null) {
					text = e.toString();
				}

				ResourceBundle msg = getAbstractClientErrorBundle();
				String key = "ShowingReport.fmt.txt";
				String desc = DProUtil.formatString(msg, key, text);
				handleHandleMessageError(desc, e);
			}
		}
	}

	/**
	 * This method handles all ResultsMessages received from the controller.
	 *
	 * @param rm
	 * 		The message to process.
	 */
	protected final void handleMessageResults(ResultsMessage rm)
			throws IOException, IllegalArgumentException {

		switch (rm.getType()) {
			// Type 0 starts a formatted results request, types 1 and 2 add to it, and type 3 ends
			// it.
			case 0:
				startFormattedResults(rm);
				break;
			case 1:
			case 2:
				addToFormattedResults(rm);
				break;
			case 3:
				endFormattedResults(rm);
				break;
			default:
				// InternalError is an Error, not an Exception, so the catch in handleMessage does
				// not stop it: an unknown type goes out to whoever called handleMessage.
				throw new InternalError("Unknown ResultsMessage type: " + rm.getType());
		}
	}

	/**
	 * This method handles all RunActionCompletedMessage messages received
	 * from the controller. The default implementation does nothing.
	 *
	 * @param racm
	 * 		The message to process.
	 */
	protected void handleMessageRunActionCompleted(RunActionCompletedMessage racm) {

		// Subclasses may override this, but the default behavior does nothing.
	}

	/**
	 * This method handles all RunActionStartedMessage messages received
	 * from the controller. The default implementation does nothing.
	 *
	 * @param rasm
	 * 		The message to process.
	 */
	protected void handleMessageRunActionStarted(RunActionStartedMessage rasm) {

		// Subclasses may override this, but the default behavior does nothing.
	}

	/**
	 * This method handles all RunContractCompletedMessage messages received
	 * from the controller. The default implementation does nothing.
	 *
	 * @param rccm
	 * 		The message to process.
	 */
	protected void handleMessageRunContractCompleted(RunContractCompletedMessage rccm) {

		// Subclasses may override this, but the default behavior does nothing.
	}

	/**
	 * This method handles all RunContractMessage messages received
	 * from the controller. The default implementation does nothing.
	 *
	 * @param rcsm
	 * 		The message to process.
	 */
	protected void handleMessageRunContractStarted(RunContractMessage rcsm) {

		// Subclasses may override this, but the default behavior does nothing.
	}

	/**
	 * This method handles all ServiceCompletedMessages received from the
	 * controller. The default implementation does nothing.
	 *
	 * @param scm
	 * 		The message to process.
	 */
	protected void handleMessageServiceCompleted(ServiceCompletedMessage scm) {

		// Subclasses may override this, but the default behavior does nothing.
	}

	/**
	 * This method handles all ShowReportMessages received from the
	 * controller. The way the report is shown is determined by the client
	 * implementation as described in the {@link #showReport showReport()}
	 * method.
	 *
	 * @param srm
	 * 		The message to process.
	 *
	 * @throws IOException
	 * 		If there is any exception thrown by showReport().
	 * 		This exception message is intended to be displayed to a
	 * 		user in an error dialog and should not just be a
	 * 		programmer-oriented stack trace.
	 *
	 * @throws IllegalArgumentException
	 * 		If no report exists for the given session id and report id.
	 *
	 * @throws UnsupportedOperationException
	 * 		If the subclass does not want to support this operation.
	 */
	protected final void handleMessageShowReport(ShowReportMessage srm)
							throws IOException, IllegalArgumentException, UnsupportedOperationException {

		//
		// Determine which report to show.
		//
		String reportID = srm.getReportID();

		// The lookup uses the original session id, the same key handleMessageCreateReport and
		// handleMessageLoadReport register under.
		long origSessionID = srm.getHonorContractContext().getOriginalContractSessionID();

		ReportInfo ri = getReportInfo(origSessionID, reportID);

		if (ri == null) {
			ResourceBundle msg = getAbstractClientErrorBundle();
			String key = "MessageSR.NoSuchReport.fmt.txt";
			String desc = DProUtil.formatString(msg, key, reportID, "" + origSessionID);
			throw new IllegalArgumentException(desc);
		}

		//
		// Hand over to subclass for handling...
		//
		try {
			// IOException and UnsupportedOperationException pass through unchanged, so the
			// subclass's own user-facing text reaches the caller. UnsupportedOperationException is
			// unchecked, so it must be caught before Exception. Anything else is wrapped with the
			// report id, the session id and its message.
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
	 * This method handles all WorkUnitMessages received from the
	 * controller. The default implementation does nothing.
	 *
	 * @param wum
	 * 		The message to process.
	 */
	protected void handleMessageWorkUnit(WorkUnitMessage wum) {

		// Subclasses may override this, but the default behavior does nothing.
	}

	/**
	 * Called for any command line argument that is not recognized. This
	 * always throws an IllegalArgumentException.
	 *
	 * @param option
	 * 			The option that needs to be processed.
	 *
	 * @throws IllegalArgumentException
	 * 			Always, describing the unknown option.
	 */
	protected static void handleUnknownCommandLineOption(String option) throws IllegalArgumentException {

		ResourceBundle msg = getAbstractClientErrorBundle();
		String desc = msg.getString("UnknownOption.fmt.txt");
		desc = MessageFormat.format(desc, option);
		throw new IllegalArgumentException(desc);
	}

	/**
	 * Initializes the client by caching the full client version string,
	 * unless this client is a Provider.
	 */
	protected void initialize() {

		// After the first caching, getClientDPROVersion returns the cached value, so later calls
		// only store the same string again. The first non-Provider client to initialize fixes the
		// version for the whole JVM.
		if (! (this instanceof Provider)) {
			//
			// Only cache the full client version if this is not
			// a Provider.
			//
			cachedClientDPROVersion = getClientDPROVersion();
		}
	}

	/**
	 * Loads information about a given report that was created by another process
	 * and adds it to the map of available reports. Access to the map is
	 * synchronized.
	 *
	 * @param sessionID
	 * 			the session id of the original contract.
	 *
	 * @param reportID
	 * 			The ID of the report that was created.
	 *
	 * @param dir
	 * 			The directory in which the report was placed.
	 *
	 * @param reportType
	 * 			The report type to match.
	 *
	 * @return The newly-loaded ReportInfo
	 * 		object added to the reportInfoMap.
	 *
	 * @throws IOException
	 *      	If there is an error reading or processing
	 * 			the saved ReportInfo data, or the report type does not match.
	 */
	public ReportInfo loadAndAddReportInfo(long sessionID, String reportID, File dir, String reportType)
			throws IOException {

		debugReportsMessage("loadAndAddReportInfo: Entering");

		//
		// Load report info.
		//
		debugReportsMessage("... loading report");
		ReportInfoImpl ri = ReportInfoImpl.load(reportID, dir);

		// Types must match exactly, case included. A null reportType argument never matches, so it
		// ends in this IOException.
		if (! ri.getReportType().equals(reportType)) {
			debugReportsMessage("... ERROR: Report is unexpected type!");
			ResourceBundle msg = getAbstractClientErrorBundle();
			String key = "UnexpectedReportType.fmt.txt";
			String desc = DProUtil.formatString(msg, key, ri.getReportType(), reportType);
			throw new IOException(desc);
		}

		//
		// Now that we have the loaded ReportInfo, create the key and save.
		//
		String key = createReportInfoMapKey(sessionID, ri.getReportID());
		debugReportsMessage("... ReportInfo loaded: " + ri);
		debugReportsMessage("... Saving with key: " + key);

		synchronized (LOCK_REPORT_INFO) {
			if (reportInfoMap == null) {
				reportInfoMap = new HashMap();
			}
			// Any existing entry is replaced silently. Unlike addReportInfo, the old value is not
			// returned.
			reportInfoMap.put(key, ri);
		}

		debugReportsMessage("loadAndAddReportInfo: Exiting");

		return ri;
	}

	/**
	 * Loads the hostname and the hosts IP address.
	 */
	protected void loadHostInfo() {

		try {
			// getCanonicalHostName may do a reverse lookup. If it cannot find a name, it returns
			// the textual IP address.
			InetAddress address = InetAddress.getLocalHost();
			hostName = address.getCanonicalHostName();
			hostIPAddress = address.getHostAddress();
		}
		catch (UnknownHostException uhe) {
			// On failure, both host fields keep their earlier value, null at construction. The
			// failure is only logged at INFO.
			ResourceBundle msg = getAbstractClientErrorBundle();
			String message = msg.getString("GettingHostName.txt");
			logger.info(message);

		}
	}

	/**
	 * Asks the user of the client to input a value for a prompt that
	 * was embedded within a contract, and returns the value they entered.
	 *
	 * @param promptInfo
	 * 			An object with information about the input prompt.
	 *
	 * @return The user's value for the input query.
	 *
	 * @throws IOException
	 * 			If there is an error while the user is being prompted
	 * 			for input.
	 */
	public abstract String promptForInput(InputPromptInfo promptInfo) throws IOException;
	

	/**
	 * Removes the ReportInfo object that is corresponds to the given
	 * session id and the given report id (that was created by a CreateReportMessage
	 * processed by the client). If no report is found for the given session ID
	 * and report id, this method returns null.
	 *
	 * @param sessionID
	 * 		The session id of the original contract request for
	 * 		which the report has been created.
	 *
	 * @param reportID
	 * 		The ID of the report to delete.
	 *
	 * @return The removed ReportInfo object, or null if information for
	 * 		the report was not found.
	 */
	protected ReportInfo removeReportInfo(long sessionID, String reportID) {
		// Only the registry entry is removed; the report files on disk are untouched.
		ReportInfo removed = null;

		String key = createReportInfoMapKey(sessionID, reportID);
		synchronized (LOCK_REPORT_INFO) {
			if (reportInfoMap != null) {
				removed = (ReportInfo) reportInfoMap.remove(key);
			}
		}

		debugReportsMessage("removeReportInfo: Removing ReportInfo for key " + key);
		debugReportsMessage("... Removed ReportInfo: " + removed);

		return removed;
	}

	/**
	 * Sets the DPRO logger's log message level, logging the change at
	 * Level.INFO first. Subclasses may override this.
	 *
	 * @param level
	 * 		The new logging level. Ignored if null.
	 */
	public synchronized void setLoggingLevel(Level level) {
		if (level != null) {
			ResourceBundle msg = getAbstractClientLoggerBundle();
			String desc = msg.getString("LoggingLevel.fmt.txt");
			desc = MessageFormat.format(desc, level);

			// The level is briefly set to INFO so the change notice is logged even when the old or
			// new level is stricter, for example SEVERE to WARNING. The method is synchronized so
			// two changes cannot interleave around this temporary INFO.
			logger.setLevel(Level.INFO);
			logger.info(desc);
			logger.setLevel(level);
		}
	}

    /**
     * Sets whether the Logger uses the Console for logging.
     *
     * @param stderr If true, then log goes to Console.  Else, it doesn't.
     */
    private void setLogToStderr(boolean stderr) {
    	
    	// Parent handlers are turned off in both branches. Records never reach the root logger's
    	// console output, so a logger with no handlers of its own prints nothing.
    	logger.entering(CLASS_NAME, "setLogToStderr");

    	//
    	// First, remove any parent handlers.
    	//
    	logger.setUseParentHandlers(false);

    	//
    	// Get our handlers.
    	//
    	Handler[] handlers = logger.getHandlers();

    	if (stderr) {
    		//
    		// Find out if our Logger already has a Console handler.
    		//
    		boolean found = false;
    		// This check keeps the handler from being added twice when the same Logger, such as
    		// the shared default named CLASS_NAME, is given to several clients. Twice would print
    		// every record twice.
    		for (int i=0; i<handlers.length; i++) {
    			if (handlers[i] instanceof ConsoleHandler) {
    				found = true;
    				break;
    			}
    		}

    		//
    		// If we need to add, go ahead.
    		//
    		if (! found) {
    			// A new ConsoleHandler writes to System.err and defaults to Level.INFO. Lowering
    			// the logger level to FINE therefore still shows nothing finer than INFO on the
    			// console.
    			logger.addHandler(new ConsoleHandler());
    		}
        }
        else {
        	//
        	// Remove any Console handler.
        	//
        	for (int i=0; i<handlers.length; i++) {
        		// The loop runs over the array taken before any removal, so removing handlers
        		// inside it is fine. Every ConsoleHandler goes; other handlers stay.
        		if (handlers[i] instanceof ConsoleHandler) {
        			logger.removeHandler(handlers[i]);
        		}
        	}
        }

    	logger.exiting(CLASS_NAME, "setLogToStderr");

    }

	/**
	 * Shows/displays a report to the user. This method must be implemented by
	 * subclasses. handleMessageShowReport calls this to do the work.
	 *
	 * @param srm
	 * 		The ShowReportMessage identifying the report that should be shown.
	 *
	 * @param ri
	 * 		The ReportInfo object corresponding to the given ReportID that
	 * 		should be shown. This is not null when called from
	 * 		handleMessageShowReport.
	 *
	 * @throws IOException
	 * 		If there is an error showing ReportInfo. This exception message
	 * 		is intended to be displayed to a user in an error dialog and
	 * 		should not just be a programmer-oriented stack trace.
	 *
	 * @throws UnsupportedOperationException
	 * 		If the subclass does not want to support this operation.
	 */
	public abstract void showReport(ShowReportMessage srm, ReportInfo ri)
			throws IOException, UnsupportedOperationException;

	/**
	 * Shuts down the client and any internal mechanisms controlled by the
	 * client. Note that this does not shut down the JVM.
	 */
	public synchronized void shutdown() {

		logger.entering(CLASS_NAME, "shutdown");
		debugShutdownMessage("Entering AbstractClient.shutdown()");

		if (controller != null) {
			controller.shutdown();
			// Nulling the controller makes a second call, such as the shutdown hook after an
			// explicit shutdown, skip this block. ProviderFactory.shutdown() is a static call, so
			// it affects every client in the JVM that uses the factory.
			controller = null;

			//
			// Clean-up the provider factory as well.
			//
			ProviderFactory.shutdown();
		}

		logger.exiting(CLASS_NAME, "shutdown");
		debugShutdownMessage("Exiting AbstractClient.shutdown()");
	}

	/**
	 * Informs the FormattedResultsSupport object to prepare for receiving
	 * incoming result texts/xml represented by the given ResultsMessage.
	 * See the {@link FormattedResultsSupport#startFormattedResults} method
	 * for complete details on how this works. This is called by
	 * {@link #handleMessage(Message)} for a ResultsMessage of the start type.
	 *
	 * @param rm
	 * 		The ResultsMessage to process.
	 *
	 * @throws IOException
	 * 		If there are file I/O errors.
	 *
	 * @throws IllegalArgumentException
	 * 		If there is an error parsing or writing the results.
	 */
	public void startFormattedResults(ResultsMessage rm)
			throws IOException, IllegalArgumentException {

		frSupport.startFormattedResults(rm);
	}
	//
	//-----------------------------------------------------------------
	// Very simply class that handles the parsing of a results
	// XML document for the purposes of determining the results type.
	//-----------------------------------------------------------------
	//
	static class GetTypeHandler extends DefaultHandler {

		private String resultsType;

		public String getResultsType() {
			return resultsType;
		}

		/**
		 * Records the type attribute of the DProResults element; everything else in the document
		 * is ignored.
		 */
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {

			// This compares qName, not localName. The default SAXParserFactory is not namespace
			// aware, so qName is the name that is filled in. A prefixed element such as
			// x:DProResults does not match.
			if ("DProResults".equals(qName)) {
				// getValue returns null if the attribute is absent. If several DProResults
				// elements appear, the last one wins.
				resultsType = attributes.getValue("type");
			}
		}
	}

	/**
	 * Relative path to subdirectory in which results for a report are stored.
	 */
	public static final String RESULTS_SUBDIR_NAME = "_results";
	//
	//-----------------------------------------------------------------
	// System id of the test results schema that is resolved locally.
	//-----------------------------------------------------------------
	//
	private static final String SYSTEM_ID_TEST_RESULTS_1_5 = "http://www.ralnoro.com/xml/schema/dpro/formatted-test-results-1.5.xsd";
	//
	//------------------------------------------------------------------
	// Classpath resource used in place of the system id above.
	//------------------------------------------------------------------
	//
	private static final String TEST_RESULTS_SCHEMA_1_5 = "com/ralnoro/schema/formatted-test-results-1.5.xsd";
	//
	//-----------------------------------------------------------------
	// Classpath resource of the test suite results schema.
	//-----------------------------------------------------------------
	//
	private static final String TEST_SUITE_RESULTS_SCHEMA_1_5 = "com/ralnoro/schema/formatted-test-suite-results-1.5.xsd";

	/**
	 * Debug-related system properties.
	 */
	public static final String PROPERTY_DEBUG_REPORTS = "com.ralnoro.dpro.debugReports";

	/**
	 * Debug-related system properties.
	 */
	public static final String PROPERTY_DEBUG_SHUTDOWN = "com.ralnoro.dpro.debugShutdown";

	//
	//-----------------------------------------------------------
	// used to provide local resources used to resolve references.
	//-----------------------------------------------------------
	//
	static class DOMInputImpl implements LSInput {

		/**
		 * Only a byte stream is carried. Every other getter returns null, so the parser reads from
		 * the byte stream.
		 */
		public InputStream byteStream;
		
		public String getBaseURI() {
			return null;
		}

		public InputStream getByteStream() {
			return byteStream;
		}

		public boolean getCertifiedText() {
			return false;
		}

		public Reader getCharacterStream() {
			return null;
		}

		public String getEncoding() {
			return null;
		}

		public String getPublicId() {
			return null;
		}

		public String getStringData() {
			return null;
		}

		public String getSystemId() {
			return null;
		}

		public void setBaseURI(String baseURI) {
			// not needed.
		}

		public void setByteStream(InputStream byteStream) {
			this.byteStream = byteStream;
		}

		public void setCertifiedText(boolean certifiedText) {
			// not needed.
		}

		public void setCharacterStream(Reader characterStream) {
			// not needed.
		}

		public void setEncoding(String encoding) {
			// not needed.
		}

		public void setPublicId(String publicId) {
			// not needed.
		}

		public void setStringData(String stringData) {
			// not needed.
		}

		public void setSystemId(String systemId) {
			// not needed.
		}
	}
}
