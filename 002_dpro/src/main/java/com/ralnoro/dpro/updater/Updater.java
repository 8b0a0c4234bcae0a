/*
 * Command-line client that stops a local DPRO server on a given port, optionally runs an update
 * contract and any extra contracts through the controller, then optionally restarts the server and
 * pings it until it answers. main parses the arguments into locals and controller global
 * variables, then calls stopServer, runContract, runExtraContracts and startServer in that order.
 * Each later step runs only while the return code is still RC_OK. Every user-facing line goes
 * through output() to stdout, an optional -output file and the logger. cleanupAndExit closes that
 * file and ends the process with the final return code.
 */
package com.ralnoro.dpro.updater;

import com.ralnoro.dpro.client.AbstractClient;
import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProEnvironment;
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
import java.rmi.ServerException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Updater is used to perform updates to the DPRO product.
 * Whether or not updates are done depends on the options you specify.
 */
public class Updater extends AbstractClient {
	/**
	 * Names a file that receives a copy of every line passed to output().
	 */
	public static final String ARG_OUTPUT = "-output";

	/**
	 * -update is valid only together with -installToUpdateDir and -updatesDir; main checks this
	 * after parsing and passes the three values to the controller as global variables.
	 */
	public static final String ARG_UPDATE = "-update";
	public static final String ARG_INSTALL_TO_UPDATE_DIR = "-installToUpdateDir";
	public static final String ARG_UPDATES_DIR = "-updatesDir";
	public static final String ARG_DELETE_OLD_INSTALL = "-deleteOldInstall";

	/**
	 * Takes one or more following arguments as contract paths, stopping at the next argument that
	 * begins with '-'.
	 */
	public static final String ARG_EXTRA_CONTRACTS = "-extraContracts";

	public static final String ARG_PORT = "-port";
	public static final String ARG_LOGGING_LEVEL = "-loggingLevel";
	/**
	 * Accepted range is 0 to 99999; with 0, pingDProServer makes no attempt and reports failure at
	 * once.
	 */
	public static final String ARG_PING_ATTEMPTS = "-pingAttempts";

	public static final String ARG_HELP = "-help";
	public static final String ARG_USAGE = "-usage";
	public static final String ARG_RESTART = "-restart";
	/**
	 * Giving a sleep time also turns on -restart.
	 */
	public static final String ARG_SLEEP_BEFORE_RESTART = "-sleepBeforeRestart";
	private static final int DEFAULT_MAX_PING_ATTEMPTS = 3;
	private static final String LOCALHOST = "localhost";

	private static final String LOGGER_FILE_NAME = "Updater.log";
	/**
	 * Seconds slept before each startup ping, so with the default 3 attempts a server that never
	 * answers is given up on after at least 24 seconds.
	 */
	private static final int STARTUP_PING_DELAY = 8;

	/**
	 * Return codes double as the process exit status through cleanupAndExit.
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
	 * Contract run when -update is given, after the server has been stopped.
	 */
	private static final String CONTRACT_UPDATE_DPRO_INSTALL =
			"Contract/updater/UpdateDPROInstall_contract.xml";

	/**
	 * Contract paths as Strings, run in the order they were given on the command line.
	 */
	private List extraContracts;
	private int maxPingAttempts;
	/**
	 * Stays null unless -output opened its file, in which case output() also writes here.
	 */
	private PrintWriter out;

	private static final String MSG = "com.ralnoro.dpro.updater.Updater";
	/**
	 * Loaded at construction, while the error bundle below is loaded on first use by
	 * getErrorBundle.
	 */
	private ResourceBundle loggerMsg = ResourceBundle.getBundle(MSG);

	private static final String ERROR_MSG = "com.ralnoro.dpro.updater.UpdaterErrors";
	private ResourceBundle errorMsg;

	private static final String APP_DATA_SUBDIR = "SASDProUpdater/2.1";

	/**
	 * Both fields are set before the inherited configureLogger and initialize calls.
	 */
	public Updater() {
		super(Logger.getLogger(MSG),APP_DATA_SUBDIR,false);
		extraContracts = new ArrayList(1);
		maxPingAttempts = DEFAULT_MAX_PING_ATTEMPTS;
		configureLogger();
		initialize();
	}

	protected void addExtraContract(String contract) {
		extraContracts.add(contract);
	}

	private void cleanup() {
		if (out != null) out.close();
	}

	/**
	 * Prints the exit code, closes the output file so buffered text is flushed, then calls
	 * System.exit; main depends on this never returning after an option error.
	 */
	private void cleanupAndExit(int rc) {
		String desc = loggerMsg.getString("ExitingWithRC.fmt.txt");
		desc = MessageFormat.format(desc,""+rc);
		output(desc);

		cleanup();
		System.exit(rc);
	}

	@Override
	public String getDefaultReportType() {
		return "_text";
	}

	@Override
	protected String getDPROClientTypeString() {
		return "updater";
	}

	/**
	 * Loads the error bundle on the first call and reuses it afterwards.
	 */
	public ResourceBundle getErrorBundle() {
		if (errorMsg == null) {
			errorMsg = ResourceBundle.getBundle(ERROR_MSG);
		}
		return errorMsg;
	}

	@Override
	protected String getLoggerFileName() {
		return LOGGER_FILE_NAME;
	}

	@Override
	protected void handleHandleMessageError(String desc,Exception e) {
		System.err.println(desc);
		e.printStackTrace();
	}

	public void handleInvalidOptionValue(String option,String value) {
		ResourceBundle msg = getErrorBundle();
		String desc = msg.getString("InvalidOptionValue.fmt.txt");
		// Quotes a non-null value; a null value is left as is, and MessageFormat prints it as
		// "null".
		if (value != null) value = '"' + value + '"';
		desc = MessageFormat.format(desc,value,option);
		logger.severe(desc);
		output(desc);
	}

	/**
	 * Prints the nested results carried by ccm's ErrorInfo, indented three spaces per depth level.
	 * Only timeouts and errors are printed and numbered; other entries are skipped without using a
	 * number. Errors with their own nested results recurse through handleTimeoutOrFailure at
	 * depth+1, which may call back here at depth+2. The recursion ends at a level with no nested
	 * array.
	 */
	private void handleRunActionFailed(ContractCompletedMessage ccm,int depth) {
		ResourceBundle msg = getErrorBundle();
		String depthStr = "";
		for (int i=0; i<depth; i++) {
			depthStr += "   ";
		}
		ErrorInfo ei = ccm.getErrorInfo();
		ContractCompletedMessage[] ccms = ei.getContractCompletedMessages();
		// With no nested results, nothing at all is printed, not even the header.
		if (ccms != null) {
			String desc = msg.getString("RunActionErrors.txt");
			output(depthStr+desc);
			int index = 1;
			for (int i=0; i<ccms.length; i++) {
				if (ccms[i].isTimeout()) {
					String temp = msg.getString("RunActionErrors.Timeout.txt");
					handleRunActionFailedPrintItem(ccms[i],index,temp,depthStr);
					index++;
				}
				else if (ccms[i].isError()) {
					ErrorInfo ei2 = ccms[i].getErrorInfo();
					String temp = ei2.getErrorMessage();
					// The item text is the error message, followed by its stack trace on a line
					// that begins with "=> ".
					temp += "\n=> " + ei2.getErrorStackTrace();
					ContractCompletedMessage[] ccms2 =
							ei2.getContractCompletedMessages();
					if (ccms2 != null) {
						// When children follow, the header is appended to the item's own text, so
						// the indented child list appears under it.
						temp += "\n" + depthStr;
						temp += msg.getString("RunActionErrors.txt");
						handleRunActionFailedPrintItem(ccms[i],index,temp,depthStr);
						index++;
						int index2 = 1;
						for (int j=0; j<ccms2.length; j++) {
							int errorCount =
									handleTimeoutOrFailure(ccms2[j],depth+1,index2);
							// The child numbering advances only when the child was actually
							// printed as a timeout or error.
							if (errorCount > 0) index2++;
						}
					}
					else {
						handleRunActionFailedPrintItem(ccms[i],index,temp,depthStr);
						index++;
					}
				}
			}
		}
	}

	/**
	 * Prints one numbered line naming the item's provider and contract, with a placeholder text
	 * when the contract is null.
	 */
	private void handleRunActionFailedPrintItem(ContractCompletedMessage ccm,
			int index,String text,String depthStr) {
		ResourceBundle msg = getErrorBundle();
		String desc = msg.getString("RunActionErrors.Item.fmt.txt");
		String provider = ccm.getHonorContractContext().getProviderName();
		String contract = ccm.getContract();
		if (contract == null) {
			contract = msg.getString("RunActionErrors.NoContract.txt");
		}
		// The index is passed as a String so that MessageFormat does not apply number grouping;
		// for example, 1000 prints as "1000" and not "1,000".
		desc = MessageFormat.format(desc,""+index,provider,contract,text);
		output(depthStr+desc);
	}

	/**
	 * Returns 1 when msg is a timeout or an error and 0 otherwise. An index of 0 drops the "n. "
	 * prefix, which is how runContract prints the top level. Errors whose type name begins with
	 * RunActionFailedException print their message and delegate the nested details. Any other
	 * error prints only its stack trace. A blank line follows each printed result.
	 */
	private int handleTimeoutOrFailure(ContractCompletedMessage msg,
			int depth,int index) {
		//If depth > 0, we run recursively.
		ResourceBundle errorMsg = getErrorBundle();
		String depthStr = "";
		for (int i=0; i<depth; i++) {
			depthStr += "   ";
		}

		int errorCount = 0;
		if (msg.isTimeout()) {
			String desc = errorMsg.getString("DumpResults.Timeout.fmt.txt");
			desc = MessageFormat.format(desc,msg.getContract());
			String text = depthStr;
			if (index > 0) text += index + ". ";
			output(text + desc);
			output("");
			errorCount++;
		}
		else if (msg.isError()) {
			ErrorInfo ei = msg.getErrorInfo();
			String errorMessage = ei.getErrorMessage();
			String type = ei.getErrorType();
			// Records whether the RunActionFailedException path printed the error; if it did not,
			// the stack trace is printed instead.
			boolean output = false;
			if (errorMessage != null && type != null) {
				String text = depthStr;
				if (index > 0) text += index + ". ";
				// This is a prefix match on the type name string, not an instanceof check.
				if (type.startsWith("com.ralnoro.dpro.common.RunActionFailedException")) {
					output(text + errorMessage);
					handleRunActionFailed(msg,depth+1);
					output = true;
				}
			}
			if (!output) {
				output(depthStr + ei.getErrorStackTrace());
			}
			output("");
			errorCount++;
		}
		return errorCount;
	}

	public void handleUnknownOption(String option) {
		ResourceBundle msg = getErrorBundle();
		String desc = msg.getString("UnknownOption.fmt.txt");
		desc = MessageFormat.format(desc,option);
		logger.severe(desc);
		output(desc);
	}

	public void handleUnspecifiedOption(String option) {
		ResourceBundle msg = getErrorBundle();
		String desc = msg.getString("UnspecifiedOption.fmt.txt");
		desc = MessageFormat.format(desc,option);
		logger.severe(desc);
		output(desc);
	}

	public void handleUnspecifiedUpdateOption(String option) {
		ResourceBundle msg = getErrorBundle();
		String desc = msg.getString("UnspecifiedUpdateOption.fmt.txt");
		desc = MessageFormat.format(desc,option);
		logger.severe(desc);
		output(desc);
	}

	/**
	 * Logged at FINEST, so it appears only when the logging level is set that low.
	 */
	private void logCompletedMessage(String method,int rc) {
		String desc = loggerMsg.getString("CallCompleted.fmt.txt");
		desc = MessageFormat.format(desc,method,""+rc);
		logger.finest(desc);
	}

	/**
	 * Sends the same line to three places. Because the log level is SEVERE, the line is kept under
	 * any logging level except OFF.
	 */
	private void output(String text) {
		System.out.println(text);
		if (out != null) out.println(text);
		logger.severe(text);
	}

	/**
	 * Uses the "server-local" provider to run the PingDProServer service against providerName. It
	 * repeats until the server's alive state equals desiredAliveState or maxPingAttempts is used
	 * up. Each attempt first sleeps the given number of seconds, and a service return code of 0
	 * counts as alive. The result is RC_OK, RC_STILL_ALIVE or RC_NOT_RESTARTED.
	 */
	private int pingDProServer(String providerName,int seconds,
			boolean desiredAliveState) throws IOException {
		Provider localP = null;
		try {
			localP = ProviderFactory.getProvider("server-local");
		}
		catch (InvalidProviderNameException ipne) {
			ipne.printStackTrace();
			return RC_GENERAL_ERROR;
		}
		CreateContainerContextParms ccp =
				new CreateContainerContextParmsImpl(getClientDPROVersion());
		ContainerContext cont = localP.createContainerContext(ccp);
		ServiceRequestParms srp = new ServiceRequestParmsImpl();
		srp.setClientDPROVersion(getClientDPROVersion());
		srp.setContainerContext(cont);
		srp.setFailIfFailure(true);
		srp.setFailIfTimeout(true);
		srp.setReturnServiceResults(true);
		srp.setServiceName("PingDProServer");
		SerializableMap serviceParms = new SerializableHashMap();
		serviceParms.put("server",providerName);
		ServiceParmsImpl sp = new ServiceParmsImpl();
		sp.params = serviceParms;
		srp.setServiceParameters(sp);
		// Each single ping request is limited to 1000 ms, apart from the sleep before it.
		srp.setTimeout(1000L); //1 second
		// Starting from the opposite state makes the loop run at least once whenever
		// maxPingAttempts is above 0.
		boolean alive = !desiredAliveState;
		int attempts = 0;
		while (alive != desiredAliveState && attempts < maxPingAttempts) {
			attempts++;
			try {
				// The long multiplication avoids int overflow; an interrupt only cuts the sleep
				// short and the ping still happens.
				Thread.sleep(seconds * 1000L);
			}
			catch (InterruptedException ie) {
				//Do nothing.
			}
			try {
				String desc = loggerMsg.getString("PingAttempt.fmt.txt");
				desc = MessageFormat.format(desc,""+attempts);
				logger.info(desc);

				ServiceResults sr = localP.serviceRequest(srp);
				int rc = sr.getReturnCode();
				alive = (rc == 0);
			}
			catch (ServiceFailedException sfe) {
				sfe.printStackTrace();
			}
		}
		int rc = RC_OK;
		String desc = null;
		if (alive == desiredAliveState) {
			desc = loggerMsg.getString((alive ?
					"ServerAvailable.txt" : "ServerShutDown.txt"));
			logger.info(desc);
		}
		else {
			ResourceBundle errorMsg = getErrorBundle();
			if (alive) {
				rc = RC_STILL_ALIVE;
				desc = errorMsg.getString("ServerNotShutDown.txt");
			}
			else {
				rc = RC_NOT_RESTARTED;
				desc = errorMsg.getString("ServerNotStarted.txt");
			}
			logger.severe(desc);
		}
		// The container is closed after both the success and the failure branch.
		localP.closeContainer(cont);
		return rc;
	}

	public void printUsage() {
		String desc = loggerMsg.getString("Usage.txt");
		output(desc);
	}

	/**
	 * There is no interactive input, so any prompt raised by a contract fails with an IOException.
	 */
	@Override
	public String promptForInput(InputPromptInfo info) throws IOException {
		throw new IOException("promptForInput is Unsupported");
	}

	/**
	 * Submits the contract with message granularity 2 and session ID -1, then reads controller
	 * messages until a ContractCompletedMessage arrives. Every message is logged, and the text of
	 * each InfoMessage is also echoed through output(). The result is RC_CONTRACT_TIMEOUT,
	 * RC_CONTRACT_FAILED or RC_OK, depending on the completed message.
	 */
	public int runContract(String contract) {
		String desc = loggerMsg.getString("RunningContract.fmt.txt");
		desc = MessageFormat.format(desc,contract);
		logger.info(desc);

		HonorContractParms parms = new HonorContractParmsImpl();
		parms.setClientDPROVersion(getClientDPROVersion());
		parms.setContract(contract);
		parms.setMessageGranularity(2);
		parms.setOriginalContractSessionID(-1L);
		this.controller.honorContract(parms);
		Message message = null;
		String fmtStr = loggerMsg.getString("MessageReceived.fmt.txt");
		do {
			message = controller.getNextMessage();
			String temp = MessageFormat.format(fmtStr,message.toString());
			logger.severe(temp);
			if (message instanceof InfoMessage) {
				InfoMessage im = (InfoMessage) message;
				logger.info(im.getMessage());
				output(im.getMessage());
			}
		}
		while (!(message instanceof ContractCompletedMessage));
		ContractCompletedMessage ccm = (ContractCompletedMessage) message;
		if (ccm.isTimeout()) {
			ResourceBundle errorMsg = getErrorBundle();
			desc = errorMsg.getString("ContractTimedOut.fmt.txt");
			desc = MessageFormat.format(desc,contract);
			logger.severe(desc);
			output(desc);
			return RC_CONTRACT_TIMEOUT;
		}
		if (ccm.isError()) {
			ErrorInfo info = ccm.getErrorInfo();
			ResourceBundle errorMsg = getErrorBundle();
			desc = errorMsg.getString("ContractFailed.fmt.txt");
			desc = MessageFormat.format(desc,contract,
					info.getErrorStackTrace());
			logger.severe(desc);
			// The full formatted description goes only to the logger; the console and output file
			// receive just the stack trace.
			output(info.getErrorStackTrace());
			String type = info.getErrorType();
			if (type.startsWith("com.ralnoro.dpro.common.RunActionFailedException")) {
				// Depth 0 and index 0 print the top line without indentation or a number, and
				// nested results start at depth 1.
				handleTimeoutOrFailure(ccm,0,0);
			}
			return RC_CONTRACT_FAILED;
		}
		desc = loggerMsg.getString("DoneRunningContract.fmt.txt");
		desc = MessageFormat.format(desc,contract);
		logger.info(desc);
		return RC_OK;
	}

	/**
	 * Stops at the first contract that does not return RC_OK and returns its code, so later
	 * contracts are not run; an empty list yields RC_OK.
	 */
	public int runExtraContracts() {
		Iterator i = extraContracts.iterator();
		while (i.hasNext()) {
			String contract = (String) i.next();
			int rc = runContract(contract);
			if (rc != RC_OK) return rc;
		}
		return RC_OK;
	}

	public void setMaxPingAttempts(int maxPingAttempts) {
		this.maxPingAttempts = maxPingAttempts;
		String desc = loggerMsg.getString("Setting.MaxPingAttempts.fmt.txt");
		desc = MessageFormat.format(desc,""+maxPingAttempts);
		logger.info(desc);
	}

	/**
	 * FileOutputStream replaces an existing file and writes in the platform default charset. If
	 * the file cannot be opened, the stack trace is printed and out stays null, so output
	 * continues to the console and log only.
	 */
	private void setOutputFile(String fileName) {
		if (fileName == null) {
			out = null;
		}
		else {
			try {
				out = new PrintWriter(new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(fileName))));
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				out = null;
			}
		}
	}

	/**
	 * Always throws, because this client shows no reports.
	 */
	@Override
	public void showReport(ShowReportMessage srm,ReportInfo ri)
			throws IOException,UnsupportedOperationException {
		//The Updater does not support the showing of reports.
		ResourceBundle msg = getErrorBundle();
		String key = "Error.ShowingReportsUnsupported.txt";
		String desc = msg.getString(key);
		throw new UnsupportedOperationException(desc);
	}

	/**
	 * Runs the platform start script from installDir with DPRO_PORT set and stderr merged into
	 * stdout. Only off Windows, and only when doWait is true, does it wait and capture the script
	 * output. It then pings localhost:port every STARTUP_PING_DELAY seconds until the server
	 * answers, and returns the ping result.
	 */
	public int startServer(String installDir,int port,
			boolean doWait) throws IOException {
		//Without -installToUpdateDir, restart the install the Updater runs in.
		if (installDir == null) installDir = DProEnvironment.getInstallDirectory();
		String desc = loggerMsg.getString("StartingServer.fmt.txt");
		desc = MessageFormat.format(desc,installDir,""+port);
		logger.info(desc);
		String[] cmdArray = null;
		// Windows runs the .bat script with no argument; other systems run the .sh script with
		// "start".
		if (DProUtil.osIsWindows()) {
			cmdArray = new String[1];
			cmdArray[0] = "Admin\\bin\\DeploymentTesterServer.bat";
		}
		else {
			cmdArray = new String[2];
			cmdArray[0] = "Admin/bin/DeploymentTesterServer.sh";
			cmdArray[1] = "start";
		}
		File temp = new File(installDir,cmdArray[0]);
		//Launch the script by its absolute path.
		cmdArray[0] = temp.getAbsolutePath();

		desc = loggerMsg.getString("ServerStartupCommand.fmt.txt");
		String command = ExternalProcessUtil.createCommandString(cmdArray);
		desc = MessageFormat.format(desc,command);
		logger.info(desc);

		Process proc = null;
		ProcessBuilder pb = new ProcessBuilder(cmdArray);
		//Run the script from the install directory.
		pb.directory(new File(installDir));
		//The start script takes its port from DPRO_PORT.
		pb.environment().put("DPRO_PORT",""+port);
		// Merging stderr lets the single writer below capture both streams of the script.
		pb.redirectErrorStream(true);
		PrintWriter outputWriter = null;
		StringWriter sw = null;
		try {
			desc = DProUtil.formatString(loggerMsg,
					"LaunchingStartupProcess.fmt.txt",
					pb.directory().getAbsolutePath());
			logger.info(desc);
			boolean isWindows = DProUtil.osIsWindows();
			// The capture writer is created only in the case where it will be read after waiting.
			if (doWait && !isWindows) {
				desc = loggerMsg.getString("Waiting.txt");
				logger.info(desc);
				sw = new StringWriter();
				outputWriter = new PrintWriter(sw);
			}
			proc = pb.start();
			if (doWait) {
				if (isWindows) {
					desc = loggerMsg.getString("NotWaiting.Windows.txt");
					logger.info(desc);
				}
				else {
					int rc = -1;
					try {
						rc = ExternalProcessUtil.waitFor(proc,outputWriter,
								outputWriter,null,null);
					}
					catch (IOException ioe) {
						proc.destroy();
						throw ioe;
					}
					catch (Exception e) {
						proc.destroy();
						throw new IOException(e.getMessage());
					}
					desc = loggerMsg.getString("WaitingComplete.rc.fmt.txt");
					desc = MessageFormat.format(desc,""+rc);
					output(desc);
					desc = loggerMsg.getString("WaitingComplete.output.fmt.txt");
					desc = MessageFormat.format(desc,sw.toString());
					output(desc);
				}
			}
			else {
				desc = loggerMsg.getString("NotWaiting.Unspecified.txt");
				logger.info(desc);
			}
		}
		catch (IOException ioe) {
			ResourceBundle errorMsg = getErrorBundle();
			desc = errorMsg.getString("StartupProcess.fmt.txt");
			String text = ioe.getMessage();
			if (text == null) text = ioe.toString();
			desc = MessageFormat.format(desc,text);
			logger.severe(desc);
			if (proc != null) proc.destroy();
			//Log the exception so its stack trace is recorded.
			String sourceClass = Updater.class.getName();
			String sourceMethod = "startServer(String, int)";
			logger.throwing(sourceClass,sourceMethod,ioe);
			throw ioe;
		}
		finally {
			if (outputWriter != null) outputWriter.close();
		}
		String host = LOCALHOST;
		String providerName = ProviderFactory.createProviderName(host,port);
		int rc = pingDProServer(providerName,STARTUP_PING_DELAY,true);
		return rc;
	}

	/**
	 * Asks the server on localhost:port to shut down and maps the outcome to a return code. An
	 * unavailable provider means the server is already down, which gives RC_OK. A normal return
	 * from shutdownServer is reported as RC_GENERAL_ERROR. A ServerException gives
	 * RC_SHUTDOWN_DISABLED, and any other exception gives RC_OK.
	 */
	public int stopServer(int port) throws IOException {
		String desc = loggerMsg.getString("StoppingServer.fmt.txt");
		desc = MessageFormat.format(desc,""+port);
		logger.info(desc);
		String host = LOCALHOST;
		String providerName = ProviderFactory.createProviderName(host,port);
		Provider p = null;
		try {
			p = ProviderFactory.getProvider(providerName);
		}
		catch (ProviderNotAvailableException pnae) {
			desc = loggerMsg.getString("ServerAlreadyDown.txt");
			logger.info(desc);
			return RC_OK; //Server already down, so we're good.
		}
		catch (InvalidProviderNameException ipne) {
			ipne.printStackTrace();
			return RC_GENERAL_ERROR;
		}
		try {
			p.shutdownServer();
			ResourceBundle errorMsg = getErrorBundle();
			desc = errorMsg.getString("ErrorShuttingDownServer.fmt.txt");
			// No cause exists here, so the second placeholder is formatted from null.
			desc = MessageFormat.format(desc,providerName,null);
			output(desc);
			return RC_GENERAL_ERROR; //Shut down should have failed.
		}
		catch (ServerException se) {
			//The server refused to shut down: its remote shutdown is disabled.
			output(se.detail.getMessage());
			return RC_SHUTDOWN_DISABLED;
		}
		catch (Exception e) {
			return RC_OK;
		}
	}

	/**
	 * Options that take a value advance i and exit with RC_OPTION_ERROR when no value follows.
	 * Because cleanupAndExit never returns, the loop cannot read past the end of args.
	 */
	public static void main(String[] args) {
		Updater updater = new Updater();
		boolean restart = false;
		int sleepBeforeRestart = -1;
		int port = -1;
		int maxPingAttempts = -1;
		boolean doWait = false;
		boolean doUpdates = false;
		String installToUpdateDir = null;
		String updatesDir = null;
		boolean deleteOldInstall = false;
		for (int i=0; i<args.length; i++) {
			if (ARG_DELETE_OLD_INSTALL.equals(args[i])) {
				deleteOldInstall = true;
				updater.logger.finest(ARG_DELETE_OLD_INSTALL + " specified");
			}
			else if (ARG_EXTRA_CONTRACTS.equals(args[i])) {
				i++;
				if (i == args.length) {
					updater.handleUnspecifiedOption(ARG_EXTRA_CONTRACTS);
					updater.cleanupAndExit(RC_OPTION_ERROR);
				}
				// The first contract is taken even if it begins with '-'; only the ones after it
				// are checked.
				updater.addExtraContract(args[i++]);
				while (i < args.length && args[i].charAt(0) != '-') {
					updater.addExtraContract(args[i++]);
					updater.logger.finest(
							"Extra contract to run: " + args[i-1]);
				}
				// Steps back so that the loop's own i++ lands on the argument that ended the list.
				// For example, with "-extraContracts a.xml b.xml -update", i stops at "-update",
				// drops back to b.xml, and the next pass handles "-update".
				i--;
			}
			else if (ARG_INSTALL_TO_UPDATE_DIR.equals(args[i])) {
				i++;
				if (i == args.length) {
					updater.handleUnspecifiedOption(ARG_INSTALL_TO_UPDATE_DIR);
					updater.cleanupAndExit(RC_OPTION_ERROR);
				}
				installToUpdateDir = args[i];
				updater.logger.finest(
						ARG_INSTALL_TO_UPDATE_DIR + ' ' + args[i] + " specified");
			}
			else if (ARG_LOGGING_LEVEL.equals(args[i])) {
				i++;
				if (i == args.length) {
					updater.handleUnspecifiedOption(ARG_LOGGING_LEVEL);
					updater.cleanupAndExit(RC_OPTION_ERROR);
				}
				// Level.parse accepts level names such as INFO as well as numeric values.
				Level level = Level.parse(args[i]);
				updater.setLoggingLevel(level);
				updater.logger.finest(ARG_LOGGING_LEVEL + ' ' + args[i] + " specified");
			}
			else if (ARG_OUTPUT.equals(args[i])) {
				i++;
				if (i == args.length) {
					updater.handleUnspecifiedOption(ARG_OUTPUT);
					updater.cleanupAndExit(RC_OPTION_ERROR);
				}
				updater.setOutputFile(args[i]);
				updater.logger.finest(ARG_OUTPUT + ' ' + args[i] + " specified");
			}
			else if (ARG_PING_ATTEMPTS.equals(args[i])) {
				i++;
				if (i == args.length) {
					updater.handleUnspecifiedOption(ARG_PING_ATTEMPTS);
					updater.cleanupAndExit(RC_OPTION_ERROR);
				}
				try {
					maxPingAttempts = Integer.parseInt(args[i]);
					// An out-of-range value is routed into the same catch block as unparsable
					// text.
					if (maxPingAttempts < 0 || maxPingAttempts > 99999) {
						throw new NumberFormatException();
					}
					updater.logger.finest(
							ARG_PING_ATTEMPTS + ' ' + maxPingAttempts +
							" specified");
				}
				catch (NumberFormatException nfe) {
					updater.handleInvalidOptionValue(ARG_PING_ATTEMPTS,args[i]);
					updater.cleanupAndExit(RC_OPTION_ERROR);
				}
			}
			else if (ARG_PORT.equals(args[i])) {
				i++;
				if (i == args.length) {
					updater.handleUnspecifiedOption(ARG_PORT);
					updater.cleanupAndExit(RC_OPTION_ERROR);
				}
				try {
					// Once parsed, -1 is no longer the value that marks the port as missing.
					port = Integer.parseInt(args[i]);
					updater.logger.finest(ARG_PORT + ' ' + port + " specified");
				}
				catch (NumberFormatException nfe) {
					updater.handleInvalidOptionValue(ARG_PORT,args[i]);
					updater.cleanupAndExit(RC_OPTION_ERROR);
				}
			}
			else if (ARG_RESTART.equals(args[i])) {
				updater.logger.finest(ARG_RESTART + " specified");
				//Use default sleep time.
				restart = true;
			}
			else if (ARG_SLEEP_BEFORE_RESTART.equals(args[i])) {
				i++;
				if (i == args.length) {
					updater.handleUnspecifiedOption(ARG_SLEEP_BEFORE_RESTART);
					updater.cleanupAndExit(RC_OPTION_ERROR);
				}
				try {
					sleepBeforeRestart = Integer.parseInt(args[i]);
				}
				catch (NumberFormatException nfe) {
					updater.handleInvalidOptionValue(ARG_SLEEP_BEFORE_RESTART,args[i]);
					updater.cleanupAndExit(RC_OPTION_ERROR);
				}
				updater.logger.finest(ARG_SLEEP_BEFORE_RESTART + ' ' + sleepBeforeRestart + " specified");
				restart = true;
			}
			else if (ARG_UPDATE.equals(args[i])) {
				updater.logger.finest(ARG_UPDATE + " specified");
				doUpdates = true;
			}
			else if (ARG_UPDATES_DIR.equals(args[i])) {
				i++;
				if (i == args.length) {
					updater.handleUnspecifiedOption(ARG_UPDATES_DIR);
					updater.cleanupAndExit(RC_OPTION_ERROR);
				}
				updatesDir = args[i];
				updater.logger.finest(
						ARG_UPDATES_DIR + ' ' + updatesDir + " specified");
			}
			else if (ARG_USAGE.equals(args[i]) || ARG_HELP.equals(args[i])) {
				updater.printUsage();
				updater.cleanupAndExit(RC_USAGE);
			}
			else if (args[i].startsWith("-V") &&
					args[i].indexOf('=') > -1) {
				//User specified a Variable that that should be set.
				int equalIndex = args[i].indexOf('=');
				String var = args[i].substring(2,equalIndex);
				String value = args[i].substring(equalIndex+1);
				String desc = updater.loggerMsg.getString(
						"Setting.Variable.fmt.txt");
				desc = MessageFormat.format(desc,var,value);
				updater.logger.info(desc);
				updater.controller.setGlobalVariableValue(var,value);
			}
			else {
				updater.handleUnknownOption(args[i]);
				updater.cleanupAndExit(RC_OPTION_ERROR);
			}
		}
		// The port is required for every run, because the server is always stopped first.
		if (port == -1) {
			updater.handleUnspecifiedOption(ARG_PORT);
			updater.cleanupAndExit(RC_OPTION_ERROR);
		}
		// -1 means the option was absent, so the default of 3 attempts is kept.
		if (maxPingAttempts != -1) {
			updater.setMaxPingAttempts(maxPingAttempts);
		}
		if (doUpdates) {
			if (installToUpdateDir == null) {
				updater.handleUnspecifiedUpdateOption(ARG_INSTALL_TO_UPDATE_DIR);
				updater.cleanupAndExit(RC_OPTION_ERROR);
			}
			if (updatesDir == null) {
				updater.handleUnspecifiedUpdateOption(ARG_UPDATES_DIR);
				updater.cleanupAndExit(RC_OPTION_ERROR);
			}
			updater.controller.setGlobalVariableValue(
					"installToUpdateDir",
					installToUpdateDir);
			updater.controller.setGlobalVariableValue(
					"updatesDir",updatesDir);
			// The flag reaches the contract as the string "true" or "false".
			updater.controller.setGlobalVariableValue(
					"deleteOldInstall",""+deleteOldInstall);
		}
		// Stays RC_GENERAL_ERROR only if stopServer throws something other than IOException.
		int rc = RC_GENERAL_ERROR;
		try {
			rc = updater.stopServer(port);
			updater.logCompletedMessage("stopServer(" + port + ')',rc);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			rc = RC_IO_ERROR;
		}
		// The update contract runs only after a clean stop. Any exception from it is reported and
		// turned into RC_GENERAL_ERROR, so the later steps are skipped.
		if (rc == RC_OK && doUpdates) {
			String method = "runContract(" +
					CONTRACT_UPDATE_DPRO_INSTALL + ')';
			try {
				rc = updater.runContract(CONTRACT_UPDATE_DPRO_INSTALL);
				updater.logCompletedMessage(method,rc);
			}
			catch (Exception e) {
				ResourceBundle errorMsg = updater.getErrorBundle();
				String desc = errorMsg.getString("UnhandledError.fmt.txt");
				String text = e.getMessage();
				if (text == null) text = e.toString();
				desc = MessageFormat.format(desc,method,text);
				updater.output(desc);
				rc = RC_GENERAL_ERROR;
			}
		}
		// Extra contracts run whether or not -update was given, as long as every earlier step
		// returned RC_OK.
		if (rc == RC_OK) {
			rc = updater.runExtraContracts();
			updater.logCompletedMessage("runExtraContracts()",rc);
		}
		if (rc == RC_OK && sleepBeforeRestart > 0) {
			updater.logger.info("Sleeping for " + sleepBeforeRestart +
					" seconds before restarting...");
			try {
				Thread.sleep(sleepBeforeRestart * 1000);
			}
			catch (InterruptedException ie) {
				// An interrupted sleep is logged, and the restart still goes ahead.
				updater.logger.log(Level.SEVERE,"Interrupted while sleeping",ie);
			}
		}
		if (restart && rc == RC_OK) {
			try {
				// installToUpdateDir is null unless -installToUpdateDir was given. When it is
				// null, startServer restarts the install it is running from.
				rc = updater.startServer(installToUpdateDir,port,doWait);
				updater.logCompletedMessage("startServer(" + installToUpdateDir + ',' + port + ')',rc);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				rc = RC_IO_ERROR;
			}
		}
		// The last return code from the steps above becomes the process exit status.
		updater.cleanupAndExit(rc);
	}
}
