/*
 * Serves clients over RMI: it creates and closes container directories, runs named services inside
 * them with optional timeouts, starts stored contracts, reads and writes files, reports file
 * properties, and installs updates or stops the process. main parses the options, builds the
 * instance (which loads the config file and the service, formatter and stored-contract
 * definitions) and binds its exported stub as "Provider" in a registry it creates on the port.
 * Open containers and the IP addresses of their creators are kept under the static CC_LOCK.
 * shutdownStatus rises from active through pending and in-progress to completed; contract requests
 * and external service requests are refused once it passes pending.
 */
package com.ralnoro.dpro.provider;

import com.ralnoro.dpro.client.AbstractClient;
import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.ContainerContextImpl;
import com.ralnoro.dpro.common.DProEnvironment;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.DirList;
import com.ralnoro.dpro.common.DirSet;
import com.ralnoro.dpro.common.ErrorInfo;
import com.ralnoro.dpro.common.ExternalProcessUtil;
import com.ralnoro.dpro.common.FileContents;
import com.ralnoro.dpro.common.FileContentsFactory;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.HostInfo;
import com.ralnoro.dpro.common.InputPromptInfo;
import com.ralnoro.dpro.common.InvalidProviderNameException;
import com.ralnoro.dpro.common.SerializableHashMap;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.common.ServiceTimedOutException;
import com.ralnoro.dpro.contract.ContractInfo;
import com.ralnoro.dpro.contract.ContractInfoImpl;
import com.ralnoro.dpro.contract.StoredContractLoader;
import com.ralnoro.dpro.contract.messages.ContractCompletedMessage;
import com.ralnoro.dpro.contract.messages.Message;
import com.ralnoro.dpro.contract.messages.ShowReportMessage;
import com.ralnoro.dpro.controller.HonorContractContext;
import com.ralnoro.dpro.controller.HonorContractParms;
import com.ralnoro.dpro.formatter.ResultsFormatterFactory;
import com.ralnoro.dpro.reporting.ReportInfo;
import com.ralnoro.dpro.service.DProService;
import com.ralnoro.dpro.service.Service;
import com.ralnoro.dpro.service.ServiceFactory;
import com.ralnoro.dpro.service.ServiceInfo;
import com.ralnoro.dpro.service.ServiceParmsImpl;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.dpro.service.ServiceResultsImpl;
import com.ralnoro.dpro.service.ServiceResultsLoggerFactory;
import com.ralnoro.dpro.service.standard.Checksum;
import com.ralnoro.dpro.service.standard.Delete;
import com.ralnoro.dpro.service.standard.Unzip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Implementation of the {@link Provider} interface.
 */
public class ProviderImpl extends AbstractClient implements Provider {
  
  /**
   * Exit code that printErrorAndExit is given for every rejected command-line option in main.
   */
  public static final int ERROR_COMMAND_LINE = 1;
  
  /**
   * Port value that marks an in-process provider: the constructor then passes false to the
   * superclass and skips ProviderFactory.setLocalProvider, and putFile ignores putFileEnabled
   * because the port is not positive.
   */
  static final int LOCAL_PROVIDER_DUMMY_PORT = -99999;
  /**
   * When this system property is true, debugContainerManagement prints container create and close
   * traces to stderr.
   */
  public static final String PROPERTY_DEBUG_MANAGING_CONTAINERS =
    "com.ralnoro.dpro.provider.ProviderImpl.debugManagingContainers";
  /**
   * When this system property is true, debugTimeoutMessage writes its text to stderr and to the
   * logger.
   */
  public static final String PROPERTY_DEBUG_SERVICE_TIMEOUT =
    "com.ralnoro.dpro.provider.ProviderImpl.debugServiceTimeout";
  /**
   * Key in props under which loadConfigFile stores the trimmed SMTPServer value; callers read it
   * back through getProperty.
   */
  public static final String PROP_SMTP_SERVER = "mail.smtp.host";
  private static final String LOG_FILE_NAME = "Provider.log";
  private int port;
  /**
   * ContractInfo entries parsed from the stored contract definition files; unless runAnyContract
   * is set, honorContract only runs contracts whose full path matches one of them.
   */
  private Vector storedContractList;
  private boolean remoteShutdownEnabled;
  private String productName;
  /**
   * Name-value pairs returned by getProperty; loadConfigFile fills in the SMTP host and
   * "groovyEnabled", and main may overwrite "groovyEnabled".
   */
  private Map props;
  /**
   * Gates getFile, getFileExists, getFileInfo, getFileListExists, getFileSize, getMatchingDirs and
   * getMatchingFiles; false unless the GetFileEnabled config value parses as true.
   */
  private boolean getFileInfoMethodsEnabled;
  /**
   * When false, serviceRequest refuses any call that arrives remotely or targets a container
   * created by a remote client.
   */
  private boolean allowRemoteServiceRequests;
  /**
   * Checked by putFile only when the port is positive.
   */
  private boolean putFileEnabled;
  /**
   * When true, honorContract skips the stored-contract path check.
   */
  private boolean runAnyContract;
  /**
   * Set to true before the config file is read, so the config can only turn it off; when true,
   * remote clients may only place containers in existing directories under a stored contract
   * definition file's folder.
   */
  private boolean restrictContainerLocations;
  /**
   * Cached result of getProviderBuildVersion; stays null until a jar manifest is read or reading
   * fails.
   */
  private String buildVersion;
  /**
   * Open containers; accessed only while holding CC_LOCK.
   */
  private Vector containerContexts;
  /**
   * Maps each open container to the remote IP of the client that created it, or to null when it
   * was created in-process; serviceRequestImpl uses the value to detect remote use.
   */
  private Map containerToClientIP;
  /**
   * Static, so one lock guards the container collections of every instance in the JVM.
   */
  private static final Object CC_LOCK = new Object();
  /**
   * Sequence number placed in generated container directory names; createContainerDirName resets
   * it to 1 if the increment overflows.
   */
  private int contextCount;
  /**
   * Containers closed with lifespan 2; their directories are deleted through the Delete service
   * during shutdown.
   */
  private List shutdownDeleteList;
  /**
   * Timestamp prefix for container directory names; SimpleDateFormat is not thread-safe, and its
   * only use is inside the synchronized createContainerDirName.
   */
  private final DateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
  /**
   * Set at the end of the constructor; shutdown deletes deferred containers only when it is true.
   */
  private boolean initialized;
  /**
   * Recorded as the last step of the constructor, so getStartTime and getUpTime exclude the
   * loading time.
   */
  private long serverStartMillis;
  /**
   * Holds one of the SHUTDOWN_STATUS_* values; checks compare it with > against neighbouring
   * statuses, so the numeric order of those constants matters.
   */
  private int shutdownStatus;
  /**
   * Directory into which handleInstallUpdates copies the install before launching the updater from
   * there; when null, an update request returns an error.
   */
  private File updaterTempDir;
  
  private static final String BUNDLE = ProviderImpl.class.getName();
  /**
   * Message texts are looked up by key in a bundle named after this class.
   */
  private static final ResourceBundle msg =
    ResourceBundle.getBundle(BUNDLE);
  
  /**
   * Properties file read from DProEnvironment.getConfigDirectory() by loadConfigFile.
   */
  private static final String CONFIG_FILE =
    "provider.config";
  /**
   * Keys recognized in the config file; any other key that does not start with "ReadOnlyVar._" is
   * logged as unknown.
   */
  private static final String CONFIG_PARAM_ALLOW_REMOTE_SERVICE_REQUESTS =
    "AllowRemoteServiceRequests";
  private static final String CONFIG_PARAM_GET_FILE_ENABLED =
    "GetFileEnabled";
  private static final String CONFIG_PARAM_GROOVY_ENABLED =
    "GroovyEnabled";
  private static final String CONFIG_PARAM_LOGGING_LEVEL =
    "LoggingLevel";
  private static final String CONFIG_PARAM_MAIL_SMTP_SERVER =
    "SMTPServer";
  private static final String CONFIG_PARAM_PARALLEL_COUNT =
    "MaxRunningParallelContracts";
  private static final String CONFIG_PARAM_PRODUCT_NAME =
    "ProductName";
  private static final String CONFIG_PARAM_PUT_FILE_ENABLED =
    "PutFileEnabled";
  /**
   * Accepted in the config file without effect; only the -remoteShutdownEnabled command-line
   * option changes this setting.
   */
  private static final String CONFIG_PARAM_REMOTE_SHUTDOWN_ENABLED =
    "RemoteShutdownEnabled";
  private static final String CONFIG_PARAM_RESTRICT_CONTAINER_LOCS =
    "RestrictContainers";
  private static final String CONFIG_PARAM_RUN_ANY_CONTRACT =
    "RunAnyContract";
  /**
   * Value must be a non-negative integer; it is handed to the controller's setShutdownWaitTime.
   */
  private static final String CONFIG_PARAM_SHUTDOWN_CONTRACT_WAIT =
    "ShutdownContractWaitTimeMillis";
  private static final String CONFIG_PARAM_UPDATER_TEMP_DIR =
    "UpdaterTempDir";
  /**
   * Remote shutdown and update installation stay off unless main turns them on.
   */
  private static final boolean DEFAULT_REMOTE_SHUTDOWN_ENABLED =
    false;
  /**
   * Applied by loadConfigFile when ProductName is missing or empty.
   */
  private static final String DEFAULT_PRODUCT_NAME = 
    "Distributed Process Flow Server";
  
  /**
   * Command-line switches; PARAM_PORT is matched as a prefix with the number attached, so "-p2000"
   * selects port 2000.
   */
  private static final String PARAM_FORMATTERS_FILE = "-formatters";
  private static final String PARAM_PORT = "-p";
  private static final String PARAM_REMOTE_SHUTDOWN_ENABLED =
    "-remoteShutdownEnabled";
  private static final String PARAM_SERVICES_FILE = "-services";
  private static final String PARAM_UPDATER_TEMP_DIR =
    "-updaterTempDir";
  
  /**
   * Returned by getDPROClientTypeString.
   */
  private static final String CLIENT_TYPE_STRING = "provider";

  // Service parameter names
  private static final String SERVICE_PARAM_RESULTS_ID = "resultsID";
  /**
   * Service parameter keys consumed by serviceRequestImpl itself and removed before the parameters
   * reach the service.
   */
  private static final String SERVICE_PARAM_SERVICE_LOG = "serviceLog";

  private static final String CLASS_NAME =
    "com.ralnoro.dpro.provider.ProviderImpl";
  
  /**
   * The logger is named after this class.
   */
  private static final String LOGGER_NAME =
    CLASS_NAME;
  
  /**
   * Contract path relative to the install directory; cloneDPROInstall runs it with destDir bound
   * to the target directory.
   */
  private static final String CONTRACT_COPY_INSTALL =
    "Contract/updater/CopyDPROInstall_contract.xml";
  
  // Shutdown statuses
  private static final int SHUTDOWN_STATUS_ACTIVE = 0;
  /**
   * Pending is set while installUpdates handles an update; honorContract, serviceRequest and
   * shutdown still proceed in that state.
   */
  private static final int SHUTDOWN_STATUS_PENDING = 1;
  private static final int SHUTDOWN_STATUS_IN_PROGRESS = 2;
  private static final int SHUTDOWN_STATUS_COMPLETED = 3;
  
  /**
   * Passed to the superclass constructor as the application-data subdirectory.
   */
  private static final String APP_DATA_SUBDIR = null;
  
  /**
   * Creates an in-process provider that is not registered with ProviderFactory.
   */
  ProviderImpl() {
    this(LOCAL_PROVIDER_DUMMY_PORT);
  }
  
  /**
   * Uses no extra services or formatters file beyond those listed by DProEnvironment.
   */
  ProviderImpl(int port) {
    this(port, null, null);
  }
  
  /**
   * The superclass is told the instance is remote whenever the port is not the in-process marker.
   */
  ProviderImpl(int port, String servicesFile, String formattersFile) {
    super(Logger.getLogger(LOGGER_NAME), APP_DATA_SUBDIR,
      port != LOCAL_PROVIDER_DUMMY_PORT);
    configureLogger();
    initialize();
    if (port != LOCAL_PROVIDER_DUMMY_PORT) {
      ProviderFactory.setLocalProvider(this);
    }
    storedContractList = new Vector();
    setRemoteShutdownEnabled(DEFAULT_REMOTE_SHUTDOWN_ENABLED);
    // Must precede loadConfigFile, which writes into props and would fail on a null map.
    configureProps();
    // Defaults are set before the config file is read so its values override them.
    restrictContainerLocations = true;
    getFileInfoMethodsEnabled = false;
    // A missing or unreadable config file is only printed; construction continues with the preset
    // field values.
    try {
      loadConfigFile();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    this.port = port;
    // The container collections are created under the same static lock that later guards them.
    synchronized (CC_LOCK) {
      containerContexts = new Vector();
      containerToClientIP = Collections.synchronizedMap(new HashMap());
      contextCount = 0;
    }
    shutdownDeleteList = new ArrayList();
    initialized = true;
    shutdownStatus = SHUTDOWN_STATUS_ACTIVE;
    // Definition files named by the environment are loaded first; the files passed from the
    // command line are added after them.
    String[] servicesFiles = DProEnvironment.getServicesFiles();
    for (int i=0; i<servicesFiles.length; i++) {
      addServiceMaps(servicesFiles[i]);
    }
    String[] formattersFiles =
      DProEnvironment.getFormattersFiles();
    for (int i=0; i<formattersFiles.length; i++) {
      addServiceToFormatterMaps(formattersFiles[i]);
    }
    String[] contractFiles =
      DProEnvironment.getStoredContractDefinitionFiles();
    for (int i=0; i<contractFiles.length; i++) {
      // Only IOException is handled inside addStoredContractDefinitions, so this catch is not
      // expected to run.
      try {
        addStoredContractDefinitions(contractFiles[i]);
      } catch (RemoteException re) {
        // Should never happen
      }
    }
    if (servicesFile != null) {
      addServiceMaps(servicesFile);
    }
    if (formattersFile != null) {
      addServiceToFormatterMaps(formattersFile);
    }
    serverStartMillis = System.currentTimeMillis();
  }
  
  /**
   * A failure is logged as severe, printed to stderr and swallowed, so the constructor keeps
   * loading the other files.
   */
  public void addServiceMaps(String servicesFile) {
    try {
      ServiceFactory.getInstance().addServiceMappings(servicesFile);
    } catch (IOException ioe) {
      String message =
        msg.getString("Logger.Error.LoadingServices.fmt.txt");
      message = MessageFormat.format(message, servicesFile,
        ioe.getMessage());
      logger.severe(message);
      System.err.println(message);
      ioe.printStackTrace();
    }
  }
  
  /**
   * Like addServiceMaps, a failure is logged and swallowed rather than propagated.
   */
  public void addServiceToFormatterMaps(String formattersFile) {
    try {
      ResultsFormatterFactory.getInstance().
        addFormatTypeToFormatterMaps(formattersFile);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      String desc =
        msg.getString("Logger.Error.LoadingFormatters.fmt.txt");
      desc = MessageFormat.format(desc, formattersFile,
        ioe.getMessage());
      logger.severe(desc);
    }
  }
  
  /**
   * Appends every entry the loader returns without checking for duplicates; a parse failure is
   * logged and the list is left unchanged.
   */
  public void addStoredContractDefinitions(String definitionFile)
      throws RemoteException {
    try {
      storedContractList.addAll(StoredContractLoader.parse(definitionFile));
    } catch (IOException ioe) {
      ioe.printStackTrace();
      String desc =
        msg.getString("Logger.Error.LoadingStoredContracts.fmt.txt");
      desc = MessageFormat.format(desc, definitionFile,
        ioe.getMessage());
      logger.severe(desc);
    }
  }
  
  /**
   * Runs the install-copy contract with its destDir variable set to destDir and blocks until the
   * controller reports completion; the result tells the caller whether the copy failed or timed
   * out.
   */
  private ContractCompletedMessage cloneDPROInstall(String destDir) {
    String installDir = DProEnvironment.getInstallDirectory();
    File contractFile = new File(installDir, CONTRACT_COPY_INSTALL);
    String contract = contractFile.getAbsolutePath();
    String[] vars = new String[] {
      "destDir", destDir
    };
    HonorContractParms parms = createHonorContractParms(contract, vars);
    ContractCompletedMessage ccm =
      _honorContractInternalBlocking(parms);
    return ccm;
  }
  
  /**
   * The container is unregistered first; then lifespan 1 deletes its directory at once, lifespan 2
   * defers deletion to shutdown, and any other lifespan keeps the directory.
   */
  public void closeContainer(ContainerContext container)
      throws RemoteException {
    debugContainerManagement("closeContainer: Closing: " + container);
    synchronized (CC_LOCK) {
      // An unknown container is rejected with its contract ID in the message.
      if (!containerContexts.remove(container)) {
        String desc = msg.getString("Error.InvalidContainer.fmt.txt");
        desc = MessageFormat.format(desc, container.getContractID());
        throw new RemoteException(desc);
      }
      containerToClientIP.remove(container);
    }
    int lifespan = container.getLifespan();
    if (lifespan == 1) {
      String dirName = container.getDirectory();
      File dir = new File(dirName);
      // The container is already unregistered when a missing directory raises this error.
      if (!dir.isDirectory()) {
        String desc = msg.getString("Error.ContainerDirNotFound.fmt.txt");
        desc = MessageFormat.format(desc, dirName);
        throw new RemoteException(desc);
      }
      Delete.deleteLocal(dir);
    } else if (lifespan == 2) {
      shutdownDeleteList.add(container);
    }
  }
  
  private void configureProps() {
    // Props start empty; loadConfigFile and main populate them.
    props = new HashMap();
  }
  
  /**
   * Builds a container for a client, resolves its directory, creates or reuses that directory, and
   * registers the container with the caller's IP so later service requests can find it.
   */
  public ContainerContext createContainerContext(
      CreateContainerContextParms parms) throws RemoteException {
    debugContainerManagement("createContainerContext: creating: " +
      parms);
    // Null when the call is in-process, which lifts the location restriction applied below.
    String clientIP = getRemoteClientIP();
    debugContainerManagement("createContainerContext: client IP: " +
      clientIP);
    String clientVersion = parms.getClientDPROVersion();
    // isSupportedClient in this class returns true for every version.
    if (!isSupportedClient(clientVersion)) {
      String desc = msg.getString("Error.ClientNotSupported.fmt.txt");
      desc = MessageFormat.format(desc, new Object[] {
        getProductName(), getProviderName(), clientVersion
      });
      throw new RemoteException(desc);
    }
    String contractID = parms.getContractID();
    long contractSessionID = parms.getContractSessionID();
    String dir = parms.getDirectory();
    int lifespan = parms.getLifespan();
    boolean isRootDir = parms.getIsRootDir();
    ContainerContextImpl container = new ContainerContextImpl(
      contractID, contractSessionID, getProviderName(), clientVersion);
    container.setProviderDPROVersion(getProviderDPROVersion());
    // Without a directory, a generated name is used; it is relative, so getAbsoluteFilePath places
    // it in the workspace and no location check applies.
    if (dir == null) {
      dir = createContainerDirName(contractID);
    } else {
      // A root directory is a parent: a separator is appended if missing and a generated name
      // added, so "/data/c" becomes "/data/c/<timestamp>_<count>_<random>_<contractID>".
      if (isRootDir) {
        if (!dir.endsWith("/") && !dir.endsWith("\\")) {
          dir += '/';
        }
        dir += createContainerDirName(contractID);
      }
      // For remote clients, we restrict the user's container-related actions
      if (clientIP != null) {
        // Client request is remote
        if (!isAllowableContainerDir(dir)) {
          // Reached only for remote callers; isAllowableContainerDir rejects relative paths and,
          // when restricted, any path outside a stored-contract folder.
          String desc =
            msg.getString("Error.ContainerLocNotAllowed.fmt.txt");
          desc = MessageFormat.format(desc, dir);
          throw new RemoteException(desc);
        }
      }
    }
    container.setLifespan(lifespan);
    // Relative names are resolved against the workspace directory, not the container.
    dir = getAbsoluteFilePath(dir);
    File directory = new File(dir);
    // An existing directory is reused and flagged as not newly created; an existing plain file is
    // an error.
    if (directory.isDirectory()) {
      container.setWasNewlyCreated(false);
    } else if (directory.exists()) {
      String desc = msg.getString("Error.DirIsNotDir.fmt.txt");
      desc = MessageFormat.format(desc, dir);
      throw new RemoteException(desc);
    } else if (!directory.mkdir()) {
      String desc = msg.getString("Error.CreatingDirectory.fmt.txt");
      desc = MessageFormat.format(desc, dir);
      throw new RemoteException(desc);
    }
    container.setDirectory(dir);
    // The container is registered only after its directory exists, so a failed creation leaves no
    // entry behind.
    synchronized (CC_LOCK) {
      containerContexts.add(container);
      containerToClientIP.put(container, clientIP);
    }
    return container;
  }
  
  /**
   * Synchronized so the counter and the shared date formatter are used by one thread at a time;
   * the counter keeps names made in the same second apart within this process.
   */
  private synchronized String createContainerDirName(String id) {
    if (++contextCount < 0) {
      contextCount = 1;
    }
    return format.format(new Date()) + '_' + contextCount + '_' +
      (new Random().nextInt(1000000)) + '_' + id;
  }

  /**
   * Builds results carrying the service's info and the given status; serviceRequestImpl uses
   * status 1 after a tolerated failure and 2 after a tolerated timeout.
   */
  protected ServiceResultsImpl createFakeServiceResults(Service s,
      ContainerContext cc, int status) {
    ServiceInfo si = s.createServiceInfo();
    ServiceResultsImpl sr = new ServiceResultsImpl(si, cc);
    sr.setStatus(status);
    return sr;
  }
  
  public HostInfo createHostInfo() throws RemoteException {
    return getHostInfo();
  }
  
  /**
   * Any exception from the results logger is printed and rethrown as ServiceFailedException naming
   * the log and the service.
   */
  private void createServiceLog(String logName, ServiceResults results)
      throws ServiceFailedException {
    try {
      ServiceResultsLoggerFactory.getInstance().
        createServiceResultsLogger().write(logName, results);
    } catch (Exception e) {
      e.printStackTrace();
      String desc = msg.getString("Error.WritingServiceLog.fmt.txt");
      desc = MessageFormat.format(desc, new Object[] {
        logName, results.getServiceName(), e.getMessage()
      });
      throw new ServiceFailedException(desc, e);
    }
  }
  
  private void debugContainerManagement(String text) {
    if (Boolean.getBoolean(PROPERTY_DEBUG_MANAGING_CONTAINERS)) {
      System.err.println("[Containers DEBUG]: " + text);
    }
  }
  
  /**
   * The parameter shadows the static message bundle field of the same name.
   */
  private void debugTimeoutMessage(String msg) {
    boolean debugTimeout =
      Boolean.getBoolean(PROPERTY_DEBUG_SERVICE_TIMEOUT);
    if (debugTimeout) {
      msg = "[DEBUG TIMEOUT]: " + msg;
      System.err.println(msg);
      logger.info(msg); // logger is a field of superclass
    }
  }

  /**
   * Access depends only on getFileInfoMethodsEnabled; the file is used only in the debug output
   * enabled by the system property debug.file.accessibility.check.
   */
  private void ensureFileIsAccessible(File file)
      throws RemoteException {
    if (!getFileInfoMethodsEnabled) {
      if (Boolean.getBoolean("debug.file.accessibility.check")) {
        String callerIP = getRemoteClientIP();
        System.out.println("[DEBUG]: File accessibility: IP " +
          callerIP + "'s request for file: " + file.getPath() +
          " is being denied; this method is disabled");
      }
      String msg = "This method has been disabled on {0}";
      String desc = MessageFormat.format(msg,
        new Object[] { getProviderName() });
      throw new RemoteException(desc);
    }
  }
  
  /**
   * Resolves against the workspace: "." returns the workspace itself, absolute names are returned
   * unchanged, and "a/b" becomes "<workspace>/a/b".
   */
  private String getAbsoluteFilePath(String fileName) {
    if (".".equals(fileName)) {
      return DProEnvironment.getWorkspaceDirectory();
    }
    File file = new File(fileName);
    if (file.isAbsolute()) {
      return fileName;
    }
    String workspace = DProEnvironment.getWorkspaceDirectory();
    return new File(workspace, fileName).getAbsolutePath();
  }
  
  /**
   * Same rules as the private overload but relative to the container directory; null or "."
   * returns that directory.
   */
  public String getAbsoluteFilePath(ContainerContext container,
      String fileName) throws RemoteException {
    if (fileName == null ||
        ".".equals(fileName)) {
      return container.getDirectory();
    }
    File file = new File(fileName);
    if (file.isAbsolute()) {
      return fileName;
    }
    return new File(container.getDirectory(), fileName).
      getAbsolutePath();
  }
  
  /**
   * Returns true for a null or empty array and false at the first name the factory does not
   * provide.
   */
  public boolean getAreServicesAvailable(String[] serviceNames)
      throws RemoteException {
    boolean available = true;
    if (serviceNames != null) {
      ServiceFactory sf = ServiceFactory.getInstance();
      for (int i=0; i<serviceNames.length; i++) {
        if (!sf.isServiceAvailable(serviceNames[i])) {
          available = false;
          break;
        }
      }
    }
    return available;
  }
  
  public String getDefaultReportType() {
    return "_text";
  }
  
  public String getDPROClientTypeString() {
    return CLIENT_TYPE_STRING;
  }
  
  /**
   * Reads the file without deleting it and throws when it is missing.
   */
  public FileContents getFile(String fileName)
      throws RemoteException, IOException {
    return getFile(fileName, false, true);
  }

  /**
   * Whether the contents are compressed is decided from the file name and length; the file is read
   * fully before any delete, a directory counts as missing, and null is returned when missing is
   * tolerated.
   */
  public FileContents getFile(String fileName, boolean delete,
      boolean failIfFileDoesntExist)
      throws RemoteException, IOException {
    FileContents fc = null;
    File f = new File(fileName);
    ensureFileIsAccessible(f);
    if (f.isFile()) {
      long length = f.length();
      boolean compress = DProUtil.
        getShouldCompressFileOnTransfer(fileName, length);
      fc = FileContentsFactory.createFileContents(f, compress);
      if (delete) {
        // The boolean result of delete is not checked, so a file that cannot be removed is still
        // returned normally.
        f.delete();
      }
    } else if (failIfFileDoesntExist) {
      String desc = msg.getString("Error.FileDoesNotExist.fmt.txt");
      desc = MessageFormat.format(desc, f.getAbsolutePath());
      throw new IOException(desc);
    }
    return fc;
  }
  
  /**
   * Resolved relative to the container directory; returns false for a null container or name.
   */
  public boolean getFileExists(ContainerContext cont, String file) throws RemoteException {
    if (cont == null || file == null) {
      return false;
    }
    File f = new File(cont.getDirectory(), file);
    ensureFileIsAccessible(f);
    return f.exists();
  }
  
  /**
   * Returns one string per requested property, in the same order; null or unrecognized names give
   * "UnknownProperty", a missing file gives "FileDoesNotExist", and checksums of a directory give
   * "-1".
   */
  public String[] getFileInfo(ContainerContext cont, String file,
      String[] properties) throws IOException, RemoteException {
    if (properties == null) {
      return new String[0];
    }
    File f = new File(cont.getDirectory(), file);
    ensureFileIsAccessible(f);
    String[] info = new String[properties.length];
    for (int i=0; i<properties.length; i++) {
      String prop = properties[i];
      String value = "UnknownProperty";
      if (prop == null) {
        value = "UnknownProperty";
      } else if ("ADLER-32".equals(prop)) {
        if (!f.exists()) {
          value = "FileDoesNotExist";
        } else if (f.isDirectory()) {
          value = "-1";
        } else {
          Adler32 adler32 = new Adler32();
          Checksum.computeChecksum(f, adler32);
          // The checksum is the unsigned 32-bit value printed in decimal.
          value = "" + adler32.getValue();
        }
      } else if ("canRead".equals(prop)) {
        value = (f.exists() ? ("" + f.canRead()) : "FileDoesNotExist");
      } else if ("canWrite".equals(prop)) {
        value = (f.exists() ? ("" + f.canWrite()) : "FileDoesNotExist");
      } else if ("childCount".equals(prop)) {
        if (!f.exists()) {
          value = "FileDoesNotExist";
        } else if (f.isFile()) {
          // childCount is "-1" for a plain file, mirroring how checksums treat directories.
          value = "-1";
        } else {
          String[] children = f.list();
          // File.list returns null on an I/O error, which is reported as zero children.
          value = "" + (children == null ? 0 : children.length);
        }
      } else if ("CRC-32".equals(prop)) {
        if (!f.exists()) {
          value = "FileDoesNotExist";
        } else if (f.isDirectory()) {
          value = "-1";
        } else {
          CRC32 crc32 = new CRC32();
          Checksum.computeChecksum(f, crc32);
          value = "" + crc32.getValue();
        }
      } else if ("exists".equals(prop)) {
        // Delegates to getFileExists, so the result matches f.exists().
        value = "" + getFileExists(cont, file);
      } else if ("isDirectory".equals(prop)) {
        value = "" + f.isDirectory();
      } else if ("isFile".equals(prop)) {
        value = "" + f.isFile();
      } else if ("isHidden".equals(prop)) {
        value = (f.exists() ? ("" + f.isHidden()) : "FileDoesNotExist");
      } else if ("lastModified".equals(prop)) {
        value = (f.exists() ? ("" + f.lastModified()) : "FileDoesNotExist");
      } else if ("MD5".equals(prop)) {
        if (!f.exists()) {
          value = "FileDoesNotExist";
        } else if (f.isDirectory()) {
          value = "-1";
        } else {
          MessageDigest md5 = null;
          try {
            md5 = MessageDigest.getInstance("MD5");
            // With a MessageDigest, computeChecksum returns the digest as a string rather than
            // filling a checksum object.
            value = Checksum.computeChecksum(f, md5);
          } catch (NoSuchAlgorithmException nsae) {
            // Very, very unlikely
            value = "FileDoesNotExist";
            nsae.printStackTrace();
          }
        }
      } else if ("SHA-1".equals(prop)) {
        if (!f.exists()) {
          value = "FileDoesNotExist";
        } else if (f.isDirectory()) {
          value = "-1";
        } else {
          MessageDigest sha1 = null;
          try {
            sha1 = MessageDigest.getInstance("SHA-1");
            value = Checksum.computeChecksum(f, sha1);
          } catch (NoSuchAlgorithmException nsae) {
            // Very, very unlikely
            value = "FileDoesNotExist";
            nsae.printStackTrace();
          }
        }
      } else if ("size".equals(prop)) {
        // getFileSize reports "-1" for a directory or missing file.
        value = "" + getFileSize(cont, file);
      }
      info[i] = value;
    }
    return info;
  }
  
  /**
   * True only if every entry exists; a null list is false, an empty list is true, and the scan
   * stops at the first missing entry.
   */
  public boolean getFileListExists(FileList fileList) throws RemoteException {
    if (fileList == null) {
      return false;
    }
    boolean exists = true;
    int count = fileList.getSize();
    for (int i=0; i<count; i++) {
      File file = new File(fileList.getAbsolute(i));
      ensureFileIsAccessible(file);
      if (!file.exists()) {
        exists = false;
        break;
      }
    }
    return exists;
  }
  
  /**
   * Returns -1 for a null container or name and for anything that is not a plain file.
   */
  public long getFileSize(ContainerContext cont, String file) throws RemoteException {
    if (cont == null || file == null) {
      return -1;
    }
    File f = new File(cont.getDirectory(), file);
    ensureFileIsAccessible(f);
    return f.isFile() ? f.length() : -1;
  }
  
  public String getHostIPAddress() throws RemoteException {
    // hostIPAddress and hostName are inherited fields.
    return hostIPAddress;
  }
  
  public String getHostName() throws RemoteException {
    return hostName;
  }

  protected String getLoggerFileName() {
    return LOG_FILE_NAME;
  }

  /**
   * Uses the same gate and message as ensureFileIsAccessible; any error from the matching is
   * wrapped with a null message and the original as cause.
   */
  public DirList getMatchingDirs(DirSet dirSet) throws RemoteException {
    if (!getFileInfoMethodsEnabled) {
      String msg = "This method has been disabled on {0}";
      String desc = MessageFormat.format(msg,
        new Object[] { getProviderName() });
      throw new RemoteException(desc);
    }
    try {
      return dirSet.getMatchingDirs();
    } catch (Exception e) {
      throw new RemoteException(null, e);
    }
  }
  
  /**
   * Same gate as getMatchingDirs; the FileSet does its own matching.
   */
  public FileList getMatchingFiles(FileSet fileSet) throws RemoteException {
    if (!getFileInfoMethodsEnabled) {
      String msg = "This method has been disabled on {0}";
      String desc = MessageFormat.format(msg,
        new Object[] { getProviderName() });
      throw new RemoteException(desc);
    }
    try {
      return fileSet.getMatchingFiles();
    } catch (Exception e) {
      throw new RemoteException(null, e);
    }
  }
  
  public int getMaxParallelContractCount() throws RemoteException {
    // controller is inherited from the superclass.
    return controller.getMaxParallelContractCount();
  }
  
  public int getPort() throws RemoteException {
    return port;
  }
  
  public String getProductName() {
    return productName;
  }
  
  /**
   * Returns null for a null name or a name never stored.
   */
  public String getProperty(String name) throws RemoteException {
    if (name == null) {
      return null;
    }
    return (String) props.get(name);
  }
  
  /**
   * Synchronized so the version is computed once; it comes from the Implementation-Version
   * manifest attribute and only when the class was loaded from a jar, otherwise it stays null and
   * is looked up again on the next call.
   */
  public synchronized String getProviderBuildVersion() throws RemoteException {
    if (buildVersion == null) {
      try {
        URL codeBase = getClass().getProtectionDomain().
          getCodeSource().getLocation();
        if (codeBase.getPath().endsWith(".jar")) {
          JarInputStream jin = new JarInputStream(codeBase.openStream());
          try {
            Manifest mf = jin.getManifest();
            Attributes attrs = mf.getMainAttributes();
            buildVersion =
              attrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
          } finally {
            jin.close();
          }
        }
      } catch (IOException ioe) {
        // Read failures are cached as "Unknown", so later calls do not retry.
        buildVersion = "Unknown";
      }
    }
    return buildVersion;
  }
  
  /**
   * The provider reports the same version as the client code it is built on.
   */
  public String getProviderDPROVersion() throws RemoteException {
    return getClientDPROVersion();
  }
  
  /**
   * The host name is preferred and the IP address used only when it is null; the in-process
   * provider combines it with port -99999.
   */
  public String getProviderName() throws RemoteException {
    String host = getHostName();
    if (host == null) {
      host = getHostIPAddress();
    }
    return ProviderFactory.createProviderName(host, getPort());
  }
  
  /**
   * getClientHost throws ServerNotActiveException when the current thread is not serving a remote
   * call, so null means the call is in-process.
   */
  private String getRemoteClientIP() {
    String callerIP = null;
    try {
      callerIP = UnicastRemoteObject.getClientHost();
    } catch (ServerNotActiveException e) {
      callerIP = null;
    }
    return callerIP;
  }
  
  /**
   * Returns null for a null name.
   */
  public ServiceInfo getServiceInfo(String service) throws RemoteException {
    ServiceInfo info = null;
    if (service != null) {
      ServiceFactory sf = ServiceFactory.getInstance();
      info = sf.getServiceInfo(service);
    }
    return info;
  }
  
  /**
   * A null parms object means no keywords; the matches are sorted by service name ignoring case
   * before being returned as an array.
   */
  public ServiceInfo[] getServiceInfosMatchingKeywords(
      ServiceInfosMatchingKeywordsParms parms) throws RemoteException {
    ServiceFactory sf = ServiceFactory.getInstance();
    List list = sf.getServiceInfosMatchingKeywords(parms == null ?
      null : parms.getKeywords());
    Collections.sort(list, new SameHostServiceInfoComparator(false));
    int count = list == null ? 0 : list.size();
    ServiceInfo[] infos = new ServiceInfo[count];
    infos = (ServiceInfo[]) list.toArray(infos);
    return infos;
  }
  
  public long getStartTime() throws RemoteException {
    return serverStartMillis;
  }
  
  /**
   * Returns copies whose provider is set to this provider's name; null keywords match every stored
   * contract.
   */
  public ContractInfo[] getStoredContractInfosMatchingKeywords(
      StoredContractInfosMatchingKeywordsParms parms)
      throws RemoteException {
    List list = new ArrayList();
    String[] keywords = parms == null ? null : parms.getKeywords();
    for (Iterator i=storedContractList.iterator(); i.hasNext(); ) {
      ContractInfo info = (ContractInfo) i.next();
      if (keywords == null || info.matchesKeywords(keywords)) {
        ContractInfoImpl temp = new ContractInfoImpl(
          info.getDirectory(), info.getFileName());
        temp.setDisplayName(info.getDisplayName());
        temp.setDescription(info.getDescription());
        temp.setKeywords(info.getKeywords());
        temp.setProvider(getProviderName());
        list.add(temp);
      }
    }
    int count = list.size();
    ContractInfo[] infos = new ContractInfo[count];
    infos = (ContractInfo[]) list.toArray(infos);
    return infos;
  }

  public boolean getSupportsChecksumType(String type) throws RemoteException {
    return Checksum.isSupportedAlgorithm(type);
  }
  
  /**
   * Null and malformed names, for which Charset.isSupported throws, both count as unsupported.
   */
  public boolean getSupportsEncoding(String charset) throws RemoteException {
    boolean supported = false;
    if (charset != null) {
      try {
        supported = Charset.isSupported(charset);
      } catch (IllegalCharsetNameException icne) {
        supported = false;
      }
    }
    return supported;
  }
  
  public File getUpdaterTempDir() {
    return updaterTempDir;
  }
  
  public long getUpTime() throws RemoteException {
    // Truncated to whole seconds: 90500 ms of uptime gives 90.
    long ms = System.currentTimeMillis() - serverStartMillis;
    return ms/1000;
  }

  /**
   * Reports the error on stderr and logs it twice, once without and once with the exception.
   */
  protected void handleHandleMessageError(String desc, Exception e) {
    System.err.println(desc);
    e.printStackTrace();
    logger.severe(desc);
    logger.log(Level.SEVERE, desc, e);
  }
  
  /**
   * Checks the uploaded zip, unpacks it, copies the install to the updater temp directory, then
   * runs the updater script from that copy; each failed step returns an error object instead of
   * throwing.
   */
  private UpdatesRequestError handleInstallUpdates(UpdatesRequestParms urp)
      throws Exception {
    debugShutdownMessage("Entering ProviderImpl.handleInstallUpdates()");
    ContainerContext updateCC = urp.getUpdateContainerContext();
    if (updateCC == null) {
      String text = "INTERNAL ERROR: updateCC==null; no updates to install";
      debugShutdownMessage(text);
      UpdatesRequestError urr = new UpdatesRequestErrorImpl(text);
      return urr;
    }
    File dproCloneDir = getUpdaterTempDir();
    if (dproCloneDir == null) {
      String text = "INTENRAL ERROR: null updatesTempDir";
      debugShutdownMessage(text);
      UpdatesRequestError urr = new UpdatesRequestErrorImpl(text);
      return urr;
    }
    
    // Make sure uploaded updates zip file is in the expected place
    File updatesZipDir = new File(updateCC.getDirectory());
    // The update archive must carry this fixed name in the update container's directory.
    File updatesZip = new File(updatesZipDir, "DPRO_Updates.zip");
    if (!updatesZip.isFile()) {
      String text = "ERROR: Update zip file " +
        updatesZip.getAbsolutePath() + " not found";
      debugShutdownMessage(text);
      UpdatesRequestError urr = new UpdatesRequestErrorImpl(text);
      return urr;
    }
    // Unzip the updates zip file
    File updatesDir = null;
    try {
      // createTempFile reserves a unique name as a file; deleting it and calling mkdir turns that
      // name into a directory.
      updatesDir = File.createTempFile("dpro_Updates_", ".tmp");
      if (!updatesDir.delete() || !updatesDir.mkdir()) {
        String text = "ERROR: Cannot create temporary directory: " +
          updatesDir.getAbsolutePath();
        debugShutdownMessage(text);
        UpdatesRequestError urr = new UpdatesRequestErrorImpl(text);
        return urr;
      }
      Unzip.unzip(updatesZip, updatesDir, null, true);
    } catch (IOException ioe) {
      String text = "ERROR: Cannot unzip updates zip: " + ioe.toString();
      debugShutdownMessage(text);
      UpdatesRequestError urr = new UpdatesRequestErrorImpl(text);
      return urr;
    }
    
    // Default contract will just copy the install directory for us
    debugShutdownMessage("... Running contract to copy DPRO install");
    // The updater is launched from this copy and given the live install directory as its target
    // with -installToUpdateDir.
    ContractCompletedMessage ccm = cloneDPROInstall(dproCloneDir.
      getAbsolutePath());
    // An error or a timeout of the copy contract both stop the update before any process is
    // started.
    if (ccm.isError() || ccm.isTimeout()) {
      debugShutdownMessage("... Error running DPRO install copy contract");
      ErrorInfo ei = ccm.getErrorInfo();
      debugShutdownMessage("... ... error message: " + (ei ==
        null ? "null" : ei.getErrorMessage()));
      debugShutdownMessage("... ... error stack trace: " + (ei ==
        null ? "null" : ei.getErrorStackTrace()));
      String text = "ERROR: Error or timeout running DPRO install copy contract: " +
        (ei == null ? "null" : ei.getErrorMessage());
      UpdatesRequestError urr = new UpdatesRequestErrorImpl(text);
      return urr;
    }
    // Launch updater process
    String program = dproCloneDir.getAbsolutePath() + File.separatorChar +
      "Admin" + File.separatorChar + "bin" + File.separatorChar +
      "updater." + (DProUtil.osIsWindows() ? "bat" : "sh");
    // Builds the updater script path, <clone>/Admin/bin/updater.bat on Windows and .sh elsewhere,
    // and its arguments; -restart and -deleteOldInstall are added only when the request asks for
    // them.
    List command = new ArrayList();
    command.add(program);
    command.add(dproCloneDir.getAbsolutePath());
    command.add("-port");
    command.add(port + "");
    if (urp.getRestartServer()) {
      command.add("-restart");
    }
    command.add("-pingAttempts");
    command.add(urp.getMaxPingAttempts() + "");
    command.add("-installToUpdateDir");
    command.add(DProEnvironment.getInstallDirectory());
    command.add("-update");
    command.add("-updatesDir");
    command.add(updatesDir.getAbsolutePath());
    if (urp.getRemoveOldInstallWhenUpdating()) {
      command.add("-deleteOldInstall");
    }
    command.add("-loggingLevel");
    // The updater always runs at FINEST logging.
    command.add(Level.FINEST.toString());
    ProcessBuilder builder = new ProcessBuilder(command);
    // stderr is merged into stdout so a single buffer collects all updater output.
    builder.redirectErrorStream(true);
    // The updater runs with the copy's workspace subdirectory as its working directory.
    File updaterProcessDir = new File(dproCloneDir, "workspace");
    builder.directory(updaterProcessDir);
    debugShutdownMessage("... Updater client process will run in directory: " +
      builder.directory().getAbsolutePath());
    Process proc = null;
    String commandStr = ExternalProcessUtil.createCommandString(command);
    debugShutdownMessage("... Launching updater client command: " +
      commandStr);
    try {
      // Start the client updater process
      proc = builder.start();
      
      // Wait for the updater process to end
      StringBuilder outputBuf = new StringBuilder();
      // The updater is expected to stop this process; if waitFor returns while this JVM is still
      // running, the exit code and output are returned as an error.
      int rc = ExternalProcessUtil.waitFor(proc, null, null,
        outputBuf, null);
      String text = "ERROR: Updater client process ended, but parent still alive!  rc=" + rc;
      if (outputBuf.length() > 0) {
        text += "; output:\n" + outputBuf.toString();
      }
      debugShutdownMessage(text);
      UpdatesRequestError urr = new UpdatesRequestErrorImpl(text);
      return urr;
    } catch (Exception e) {
      // On a launch or wait failure the process, if started, is destroyed and the exception passed
      // to installUpdates, which wraps it.
      e.printStackTrace();
      if (proc != null) {
        proc.destroy();
        proc = null;
      }
      throw e;
    }
  }
  
  /**
   * Starts the contract on the controller and discards every message until a
   * ContractCompletedMessage arrives; it does not apply honorContract's shutdown or
   * stored-contract checks.
   */
  private ContractCompletedMessage _honorContractInternalBlocking(
      HonorContractParms parms) {
    HonorContractContext hcc =
      controller.honorContract(parms, true);
    Message message = null;
    do {
      message = controller.getNextMessage(hcc);
    } while (!(message instanceof ContractCompletedMessage));
    ContractCompletedMessage ccm =
      (ContractCompletedMessage) message;
    return ccm;
  }
  
  public HonorContractContext honorContract(HonorContractParms parms)
      throws RemoteException {
    // At this point, we may be shutting down
    synchronized (this) {
      // Pending still accepts contracts; only in-progress and completed shutdowns refuse them.
      if (shutdownStatus > SHUTDOWN_STATUS_PENDING) {
        String desc =
          msg.getString("Error.HonorContract.ShuttingDown.fmt.txt");
        desc = MessageFormat.format(desc,
          new Object[] { parms.getContract(), getProviderName() });
        throw new RemoteException(desc);
      }
    }
    
    if (!runAnyContract) {
      boolean okToRun = false;
      String contract = parms.getContract();
      for (int i=0; i<storedContractList.size(); i++) {
        ContractInfo info = (ContractInfo) storedContractList.get(i);
        String stored = info.getFileFullPath();
        // Paths compare exactly where the separator is '/', and ignoring case where it is '\\'.
        if ('/' == File.separatorChar && stored.equals(contract)) {
          okToRun = true;
          break;
        }
        if ('\\' == File.separatorChar && stored.equalsIgnoreCase(contract)) {
          okToRun = true;
          break;
        }
      }
      if (!okToRun) {
        String desc =
          "You are not allowed to run contract {0} on server {1}";
        desc = MessageFormat.format(desc, new Object[] {
          parms.getContract(), getProviderName()
        });
        throw new RemoteException(desc);
      }
    }
    try {
      // Exceptions from the controller reach the client as RemoteException with the same message.
      return controller.honorContract(parms, true);
    } catch (Exception e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }
  
  /**
   * Refused with reason 1 when remote shutdown is disabled and reason 0 when a shutdown is already
   * under way; otherwise marks the shutdown pending, then either installs the update from the
   * request's container or, without one, stops the process.
   */
  public UpdatesRequestError installUpdates(UpdatesRequestParms urp)
      throws RemoteException {
    debugShutdownMessage("Entering ProviderImpl.installUpdates()");
    if (!isRemoteShutdownEnabled()) {
      String desc = msg.getString("Error.CannotShutDownProvider.fmt.txt");
      desc = MessageFormat.format(desc,
        new Object[] { getProviderName() });
      debugShutdownMessage(desc);
      debugShutdownMessage("Exiting ProviderImpl.installUpdates()");
      UpdatesRequestErrorImpl srr = new UpdatesRequestErrorImpl();
      srr.setUpdatesNotInstalledReason(1);
      return srr;
    }
    // Mark the shutdown as pending
    synchronized (this) {
      if (shutdownStatus > SHUTDOWN_STATUS_ACTIVE) {
        debugShutdownMessage("... shutdown already in progress!");
        debugShutdownMessage("Exiting ProviderImpl.installUpdates()");
        UpdatesRequestErrorImpl srr = new UpdatesRequestErrorImpl();
        srr.setUpdatesNotInstalledReason(0);
        return srr;
      }
      // Set under the lock together with the check, so only one request can move the status from
      // active to pending.
      shutdownStatus = SHUTDOWN_STATUS_PENDING;
    }
    // If we have no updates to install, just shut down
    debugShutdownMessage("... Update request accepted.  Update installation pending.");
    debugShutdownMessage("... Update parms: " + urp);
    boolean shutdownTried = false;
    UpdatesRequestError urr = null;
    // A null request or one without an update container leads straight to shutdownServer.
    if (urp != null && urp.getUpdateContainerContext() != null) {
      shutdownTried = true;
      // Now, we need to let the calling client update the provider,
      // which will cause this provider to be shut down
      debugShutdownMessage("... Calling handleInstallUpdates()");
      try {
        // RemoteException passes through unchanged; other exceptions are printed and wrapped.
        urr = handleInstallUpdates(urp);
      } catch (RemoteException re) {
        throw re;
      } catch (Exception e) {
        e.printStackTrace();
        throw new RemoteException(e.getMessage(), e);
      } finally {
        // Update was not carried out; accept later requests again
        synchronized (this) {
          if (shutdownStatus == SHUTDOWN_STATUS_PENDING) {
            shutdownStatus = SHUTDOWN_STATUS_ACTIVE;
          }
        }
      }
    }
    if (!shutdownTried) {
      debugShutdownMessage("... No updates to install; just shutting down.");
      shutdownServer();
    }
    return urr;
  }
  
  /**
   * Requires an absolute path; when restricted, the first stored-contract folder that contains it
   * decides, and then it is allowed only if it already exists.
   */
  protected boolean isAllowableContainerDir(String dir) {
    if (dir == null) {
      return false;
    }
    File testDir = new File(dir);
    if (!testDir.isAbsolute()) {
      // Got to be an absolute directory
      return false;
    }
    if (restrictContainerLocations) {
      String[] scs = DProEnvironment.getStoredContractDefinitionFiles();
      int count = scs == null ? 0 : scs.length;
      for (int i=0; i<count; i++) {
        // The folder of each stored contract definition file is a permitted root.
        File scDir = new File(scs[i]).getParentFile().getAbsoluteFile();
        try {
          if (DProUtil.isParentDir(scDir, testDir)) {
            // Allowed only if the directory already exists
            return testDir.exists();
          }
        } catch (IOException ioe) {
          // Keep on processing scs[]
        }
      }
      // Containers must be in a folder with a stored contract
      return false;
    } else {
      return true;
    }
  }
  
  public boolean isRemoteShutdownEnabled() {
    return remoteShutdownEnabled;
  }
  
  public boolean isSupportedClient(String clientVersion) {
    // Every client version is accepted.
    return true;
  }
  
  /**
   * Reads the config as Java properties and applies each known key; boolean keys change a field
   * only for a non-empty value, and Boolean.parseBoolean turns anything other than "true" in any
   * case, such as "yes", into false.
   */
  protected void loadConfigFile() throws IOException {
    File configFile =
      new File(DProEnvironment.getConfigDirectory(), CONFIG_FILE);
    try {
      logger.info(msg.getString("Logger.ParsingConfig.txt"));
      // This local Properties object shadows the props field, which is reached as this.props
      // below.
      Properties props = new Properties();
      BufferedInputStream in =
        new BufferedInputStream(new FileInputStream(configFile));
      props.load(in);
      in.close();
      // Stays "false" unless a non-empty GroovyEnabled value is given; it is stored in props after
      // the loop.
      String groovyEnabled = "false";
      for (Iterator i=props.keySet().iterator(); i.hasNext(); ) {
        String key = (String) i.next();
        String value = props.getProperty(key);
        if (CONFIG_PARAM_PRODUCT_NAME.equals(key)) {
          productName = value;
        } else if (CONFIG_PARAM_GROOVY_ENABLED.equals(key)) {
          if (value != null && !"".equals(value)) {
            groovyEnabled = "" + Boolean.parseBoolean(value);
          }
        } else if (CONFIG_PARAM_PUT_FILE_ENABLED.equals(key)) {
          if (value != null && !"".equals(value)) {
            putFileEnabled = Boolean.parseBoolean(value);
          }
        } else if (CONFIG_PARAM_GET_FILE_ENABLED.equals(key)) {
          if (value != null && !"".equals(value)) {
            getFileInfoMethodsEnabled = Boolean.parseBoolean(value);
          }
        } else if (CONFIG_PARAM_ALLOW_REMOTE_SERVICE_REQUESTS.
            equals(key)) {
          if (value != null && !"".equals(value)) {
            allowRemoteServiceRequests = Boolean.parseBoolean(value);
          }
        } else if (CONFIG_PARAM_RUN_ANY_CONTRACT.equals(key)) {
          if (value != null && !"".equals(value)) {
            runAnyContract = Boolean.parseBoolean(value);
          }
        } else if (CONFIG_PARAM_RESTRICT_CONTAINER_LOCS.equals(key)) {
          if (value != null && !"".equals(value)) {
            restrictContainerLocations = Boolean.parseBoolean(value);
          }
        } else if (CONFIG_PARAM_LOGGING_LEVEL.equals(key)) {
          String level = value;
          if (level != null && !"".equals(level)) {
            try {
              // Level.parse accepts a level name or an integer value; anything else is logged and
              // the level is left unchanged.
              Level logLevel = Level.parse(level);
              setLoggingLevel(logLevel);
            } catch (Exception e) {
              String desc = msg.getString("Logger.LoggingLevelError.fmt.txt");
              desc = MessageFormat.format(desc, level);
              logger.severe(desc);
            }
          }
        } else if (CONFIG_PARAM_MAIL_SMTP_SERVER.equals(key)) {
          String server = value;
          // The value is trimmed and a blank result is not stored.
          if (server != null) {
            server = server.trim();
            if (!"".equals(server)) {
              this.props.put(PROP_SMTP_SERVER, server);
            }
          }
        } else if (CONFIG_PARAM_PARALLEL_COUNT.equals(key)) {
          String parallelStr = value;
          if (parallelStr != null && !"".equals(parallelStr)) {
            try {
              int parallel = Integer.parseInt(parallelStr);
              // A negative count is routed into the same error message as a non-numeric one.
              if (parallel < 0) {
                throw new NumberFormatException();
              }
              setMaxParallelContractCount(parallel);
            } catch (NumberFormatException nfe) {
              String desc =
                msg.getString("Logger.ParallelCountError.fmt.txt");
              desc = MessageFormat.format(desc, parallelStr);
              logger.severe(desc);
            }
          }
        } else if (CONFIG_PARAM_REMOTE_SHUTDOWN_ENABLED.equals(key)) {
          // Command line option is used, not config file.
        } else if (CONFIG_PARAM_SHUTDOWN_CONTRACT_WAIT.equals(key)) {
          String temp = value;
          if (temp != null && !"".equals(temp)) {
            try {
              int wait = Integer.parseInt(temp);
              if (wait < 0) {
                throw new NumberFormatException();
              }
              controller.setShutdownWaitTime(wait);
            } catch (NumberFormatException nfe) {
              String desc = msg.
                getString("Logger.ShutdownContractWaitError.fmt.txt");
              desc = MessageFormat.format(desc, temp);
              logger.severe(desc);
            }
          }
        } else if (CONFIG_PARAM_UPDATER_TEMP_DIR.equals(key)) {
          String updaterTempDir = value;
          if (updaterTempDir != null && !"".equals(updaterTempDir)) {
            setUpdaterTempDir(new File(updaterTempDir));
          }
        } else if (key.startsWith("ReadOnlyVar._")) {
          // Format: ReadOnlyVar._variableName=value
          if (!"".equals(value)) {
            // The name keeps the underscore: "ReadOnlyVar._home=/opt" defines variable "_home"
            // with value "/opt".
            String varName =
              key.substring(key.indexOf('_'));
            try {
              controller.addGlobalVariable(varName, value,
                true /*isReadOnly*/);
            } catch (UnsupportedOperationException uoe) {
              // Read-only var already defined
              String desc = DProUtil.formatString(msg,
                "Logger.ReadOnlyVarAlreadyHasValue.fmt.txt", varName);
              logger.severe(desc);
            }
          }
        } else {
          String desc =
            msg.getString("Logger.UnknownProperty.fmt.txt");
          desc = MessageFormat.format(desc, configFile.getAbsolutePath(),
            key, value);
          logger.severe(desc);
        }
      }
      // The default is applied after the loop, so it covers both a missing and an empty
      // ProductName.
      if (productName == null || "".equals(productName)) {
        productName = DEFAULT_PRODUCT_NAME;
      }
      this.props.put("groovyEnabled", groovyEnabled);
      logger.info(msg.getString("Logger.DoneParsingConfig.txt"));
    } catch (IOException ioe) {
      String desc =
        msg.getString("Error.ConfigFile.fmt.txt");
      desc = MessageFormat.format(desc, configFile.getAbsolutePath(),
        ioe.getMessage());
      // The failure is logged before being rethrown to the constructor, which only prints it.
      logger.severe(desc);
      throw ioe;
    }
  }
  
  public Message poll(HonorContractContext context) throws RemoteException {
    // Returns the controller's next message for the contract.
    return controller.getNextMessage(context);
  }
  
  /**
   * System.exit never returns, so callers need no further handling after this call; a null message
   * prints nothing.
   */
  private static void printErrorAndExit(String message,
      int rc) {
    if (message != null) {
      System.err.println(message);
    }
    System.exit(rc);
  }
  
  /**
   * Prompting is not supported here, so every call throws.
   */
  public String promptForInput(InputPromptInfo info) throws IOException {
    String desc =
      msg.getString("Error.PromptForInputUnsupported.fmt.txt");
    throw new IOException(desc);
  }
  
  public String putFile(String path, boolean isDir,
      String oldFileName, FileContents contents)
      throws RemoteException, IOException {
    // putFileEnabled only restricts a provider with a real port; the local
    // provider (LOCAL_PROVIDER_DUMMY_PORT) may always copy files
    if (getPort() > 0 && !putFileEnabled) {
      // The refusal is an IOException naming this provider.
      String desc =
        "Copying files to Deployment Tester Server {0} is not allowed"
        ;
      desc = MessageFormat.format(desc, new Object[] {
        getProviderName()
      });
      throw new IOException(desc);
    }
    String fileNameToReturn = null;
    // The target must be absolute; with isDir it is a directory and the file is written inside it
    // under oldFileName, otherwise the path names the file itself.
    File toFile = new File(path);
    if (!toFile.isAbsolute()) {
      // For now, the path given by path can only be an absolute path
      String desc = msg.getString("Error.AbsolutePathRequired.txt");
      throw new RemoteException(desc);
    }
    if (isDir) {
      toFile = new File(toFile, oldFileName);
      fileNameToReturn = oldFileName;
    } else {
      fileNameToReturn = toFile.getName();
    }
    // The actual file only gets created when it is written to, but
    // the parent directories should be created if missing
    File parentDir = toFile.getParentFile();
    // Missing parent directories are created first; an existing file at the target is overwritten.
    if (parentDir != null) {
      parentDir.mkdirs();
    }
    BufferedOutputStream out =
      new BufferedOutputStream(new FileOutputStream(toFile));
    try {
      // Compressed contents are expanded while a CRC-32 of the output is computed; a mismatch with
      // the sender's value raises an IOException after the data has been written.
      if (contents.isCompressed()) {
        CRC32 crc32 = new CRC32();
        FileContentsFactory.uncompressContents(contents.getContents(),
          out, crc32);
        if (crc32.getValue() != contents.getUncompressedCRC32()) {
          String key = "Error.IncorrectCRC32.fmt.txt";
          String desc = DProUtil.formatString(msg,
            key, new Object[] {
            toFile.getAbsolutePath(), crc32.getValue() + "",
            contents.getUncompressedCRC32() + ""
          });
          throw new IOException(desc);
        }
      } else {
        out.write(contents.getContents());
      }
    } finally {
      // The stream is closed on every path, including a CRC mismatch.
      out.close();
    }
    // Returns the simple name of the file written.
    return fileNameToReturn;
  }
  
  public ServiceResults serviceRequest(ServiceRequestParms parms)
      throws RemoteException, ServiceFailedException {
    // External callers always go through the shutdown and remote-access checks.
    return serviceRequestImpl(parms, /*internal*/false);
  }

  /**
   * Checks shutdown state, container registration and remote access, strips its own parameters,
   * runs the service inline or on a timed thread, then attaches timing, the results ID, output
   * files and an optional log before returning the results.
   */
  private ServiceResults serviceRequestImpl(ServiceRequestParms parms,
      boolean internal)
      throws RemoteException, ServiceFailedException {
    // At this point, we may be shutting down
    if (!internal) {
      // Internal calls skip this check because shutdown runs them after setting the status to
      // in-progress.
      synchronized (this) {
        if (shutdownStatus > SHUTDOWN_STATUS_PENDING) {
          String desc =
            msg.getString("Error.Service.ShuttingDown.fmt.txt");
          desc = MessageFormat.format(desc,
            new Object[] { parms.getServiceName(), getProviderName() });
          throw new ServiceFailedException(desc);
        }
      }
    }
    ContainerContext container = parms.getContainerContext();
    // The container must be registered on this provider unless its contract ID is "_default".
    synchronized (CC_LOCK) {
      // Make sure the container is register on this server
      if (containerContexts.contains(container) ||
          "_default".equals(
          container.getContractID())) {
        // All is well
      } else {
        String desc =
          "{0}: There is no open container on {1} with ID {2}";
        desc = MessageFormat.format(desc, new Object[] {
          parms.getServiceName(), getProviderName(),
          container.getContractID()
        });
        throw new ServiceFailedException(desc);
      }
      if (!internal && !allowRemoteServiceRequests) {
        // See whether this request was from a remote client
        String ip = (String) containerToClientIP.get(container);
        // A request counts as remote if its container was created by a remote client or the
        // current call is remote; either alone is enough.
        boolean fromRemoteClient = ip != null;
        fromRemoteClient |= getRemoteClientIP() != null;
        if (fromRemoteClient) {
          System.out.println("DEBUG: From remote client (" +
            ip + ", " + getRemoteClientIP() + ", " + getHostIPAddress() +
            ")");
          String msg = "{0}: Deployment Tester Server {1} does not allow remote Service calls";
          msg = MessageFormat.format(msg, new Object[] {
            parms.getServiceName(), getProviderName()
          });
          throw new ServiceFailedException(msg);
        }
      }
    }
    
    String serviceName = parms.getServiceName();
    long timeout = parms.getTimeout();
    boolean failIfFailure = parms.getFailIfFailure();
    boolean failIfTimeout = parms.getFailIfTimeout();
    SerializableMap serviceParams =
      parms.getServiceParameters().getParams();
    if (logger.isLoggable(Level.FINER)) {
      String desc = msg.getString("Logger.ServiceRequest.fmt.txt");
      desc = MessageFormat.format(desc, new Object[] {
        serviceName, parms.getClientDPROVersion()
      });
      logger.finer(desc);
    }
    ServiceFactory serviceFactory = ServiceFactory.getInstance();
    DProService service = serviceFactory.createService(serviceName);
    String resultsID = null;
    FileSet outputFileSet = null;
    String serviceLog = null;
    // resultsID, _outputFileSet and serviceLog are taken out of the map only when they have the
    // expected type; the parameters are handed to the service only when the map is non-empty.
    if (serviceParams != null && !serviceParams.isEmpty()) {
      // Get the Service parms that are handled by this service
      Object temp = serviceParams.get(SERVICE_PARAM_RESULTS_ID);
      if (temp instanceof String) {
        resultsID = (String) temp;
        serviceParams.remove(SERVICE_PARAM_RESULTS_ID);
      }
      temp = serviceParams.get("_outputFileSet");
      if (temp instanceof FileSet) {
        outputFileSet = (FileSet) temp;
        serviceParams.remove("_outputFileSet");
      }
      temp = serviceParams.get(SERVICE_PARAM_SERVICE_LOG);
      if (temp instanceof String) {
        serviceLog = (String) temp;
        serviceParams.remove(SERVICE_PARAM_SERVICE_LOG);
      }
      service.setParameters(parms.getServiceParameters());
    }
    // Any negative timeout falls back to the service's default, so -5 behaves like -1.
    if (timeout == -1L ||
        timeout < 0) {
      timeout = service.getDefaultTimeout();
    }
    debugTimeoutMessage("About to run service: " + serviceName);
    try {
      ServiceResultsImpl results = null;
      // Elapsed nanoseconds, including any wait on the timed thread, are stored in the results.
      long start = System.nanoTime();
      // A timeout of zero, or a default that is not positive, runs the service on the calling
      // thread with no limit.
      if (timeout <= 0) {
        debugTimeoutMessage("No timeout; running service in current thread");
        // No timeout; just run the service in the current thread. 
        try {
          results = (ServiceResultsImpl) service.
            runService(container, logger);
        } catch (ServiceFailedException sfe) {
          // When failures are tolerated, fake results with status 1 are returned; other exceptions
          // are always wrapped and thrown.
          if (failIfFailure) {
            throw sfe;
          } else {
            results = createFakeServiceResults(service, container, 1);
          }
        } catch (Exception e) {
          ServiceFailedException sfe = wrapUnhandledServiceException(service, e);
          throw sfe;
        }
      } else { // Run the Service in a thread with a timeout
        debugTimeoutMessage("Timeout: " + timeout +
          " seconds; running service in separate thread");
        // The timeout is in seconds: 30 waits up to 30000 ms.
        long millis = timeout * 1000;
        TimedServiceThread t = new TimedServiceThread(service,
          container, logger);
        t.start();
        try {
          // join returns when the thread ends or the wait expires, whichever comes first.
          t.join(millis);
        } catch (InterruptedException ie) {
          // Interrupting the caller's wait also interrupts the service thread and fails the
          // request.
          t.interrupt();
          String desc = msg.getString("JoinInterrupted.fmt.txt");
          desc = MessageFormat.format(desc, new Object[] {
            serviceName, timeout + ""
          });
          debugTimeoutMessage(desc);
          throw new ServiceFailedException(desc, ie);
        }
        if (t.isAlive()) {
          // Timed out
          t.interrupt(); // Request stop, or we`ll be zombied
          // A still-running thread means the timeout expired; it is only interrupted, and the
          // request then either throws a timed-out exception or returns fake results with status
          // 2.
          if (failIfTimeout) {
            String desc = msg.getString("Service.TimedOut.fmt.txt");
            desc = MessageFormat.format(desc, new Object[] {
              serviceName, timeout + ""
            });
            debugTimeoutMessage(desc);
            throw new ServiceTimedOutException(desc,
              timeout);
          }
          results = createFakeServiceResults(service, container, 2);
        } else {
          // Thread completed before timeout
          Object resultObj = t.getResults();
          // The thread stores either results or a ServiceFailedException; a failure is rethrown or
          // replaced by status-1 results depending on failIfFailure.
          if (resultObj instanceof ServiceFailedException) {
            ServiceFailedException sfe =
              (ServiceFailedException) resultObj;
            debugTimeoutMessage("Service-running thread completed; result: SFE");
            if (failIfFailure) {
              throw sfe;
            } else {
              results = createFakeServiceResults(service, container, 1);
            }
          } else {
            results = (ServiceResultsImpl) resultObj;
            debugTimeoutMessage("Service-running thread completed; result: ServiceResults");
          }
        }
      }
      long time = System.nanoTime() - start;
      results.setTime(time);
      if (resultsID != null) {
        results.setResultsID(resultsID);
      }
      if (outputFileSet != null) {
        try {
          // Output files are matched after the service has run; an InvalidProviderNameException
          // leaves them unset.
          FileList outputFiles = outputFileSet.getMatchingFiles();
          results.setOutputFiles(outputFiles);
        } catch (InvalidProviderNameException ipne) {
          // Output files are left unset
        }
      }
      if (serviceLog != null) {
        // A relative log path is resolved against the container directory.
        serviceLog = getAbsoluteFilePath(container, serviceLog);
        createServiceLog(serviceLog, results);
      }
      // When results are not requested, the log and other side effects still happen and null is
      // returned.
      return parms.getReturnServiceResults() ? results : null;
    } catch (NoClassDefFoundError ncdfe) {
      String desc = msg.getString("Error.NoClassDefFoundError.fmt.txt");
      desc = MessageFormat.format(desc, serviceName);
      logger.severe(desc);
      throw new ServiceFailedException(desc, ncdfe);
    }
  }
  
  public void setMaxParallelContractCount(int parallel) {
    // The limit is kept by the controller; main applies -parallel through this method after the
    // config file has been read.
    controller.setMaxParallelContractCount(parallel);
  }
  
  /**
   * Logs the new value at FINE before storing it.
   */
  public void setRemoteShutdownEnabled(boolean enabled) {
    String desc = msg.getString(
      "Logger.SettingRemoteShutdownEnabled.fmt.txt");
    desc = MessageFormat.format(desc, new Object[] {
      enabled + ""
    });
    logger.fine(desc);
    remoteShutdownEnabled = enabled;
  }
  
  /**
   * Logs the absolute path, or null, at FINE before storing it.
   */
  public void setUpdaterTempDir(File updaterTempDir) {
    String desc =
      msg.getString("Logger.SettingUpdaterTempDir.fmt.txt");
    String dir = updaterTempDir != null ?
      updaterTempDir.getAbsolutePath() : null;
    desc = MessageFormat.format(desc, new Object[] {
      dir
    });
    logger.fine(desc);
    this.updaterTempDir = updaterTempDir;
  }
  
  /**
   * Showing reports is not supported, so every call throws with the host name and report ID.
   */
  public void showReport(ShowReportMessage srm, ReportInfo ri)
      throws IOException, UnsupportedOperationException {
    String key = "Error.ShowingReportsUnsupported.fmt.txt";
    String desc = DProUtil.formatString(msg,
      key, new String[] {
      hostName, ri.getReportID()
    });
    throw new UnsupportedOperationException(desc);
  }
  
  /**
   * Synchronized on this, the same lock as the shutdown status checks; proceeds only when remote
   * shutdown is enabled or the caller is the thread named "dpro-shutdown-thread", and returns at
   * once if a shutdown is in progress or done.
   */
  public synchronized void shutdown() {
    logger.entering(LOGGER_NAME, "shutdown");
    debugShutdownMessage("Entering ProviderImpl.shutdown()");
    if (!(isRemoteShutdownEnabled() ||
        "dpro-shutdown-thread".equals(Thread.currentThread().getName()))) {
      // Only allowed when remote shutdown is enabled or from the
      // shutdown thread
      debugShutdownMessage("WARN: Attempt to call shutDown() not from DPRO shutdown thread!");
      return;
    }
    if (shutdownStatus > SHUTDOWN_STATUS_PENDING) {
      logger.exiting(LOGGER_NAME, "shutdown");
      debugShutdownMessage("Exiting (already shut down) ProviderImpl.shutdown()");
      return;
    }
    // Set before deferred containers are deleted, so external requests are refused while the
    // internal Delete calls below still pass.
    shutdownStatus = SHUTDOWN_STATUS_IN_PROGRESS;
    if (initialized) {
      // Delete remaining containers
      String desc = msg.
        getString("Logger.Shutdown.ClosingContainers.fmt.txt");
      desc = MessageFormat.format(desc, new Object[] {
        new Integer(shutdownDeleteList.size())
      });
      logger.info(desc);
      for (Iterator i=shutdownDeleteList.iterator(); i.hasNext(); ) {
        ContainerContext cc = (ContainerContext) i.next();
        String dirName = cc.getDirectory();
        File dir = new File(dirName);
        // A missing container directory is logged and skipped so the remaining ones are still
        // deleted.
        if (!dir.isDirectory()) {
          desc = msg.
            getString("Logger.Shutdown.Error.ContainerDirNotExist.fmt.txt");
          desc = MessageFormat.format(desc, new Object[] {
            dir.getAbsolutePath()
          });
          logger.severe(desc);
          continue;
        }
        try {
          // The Delete service gets "." as its directory, which is resolved relative to the
          // container being removed.
          SerializableMap params = new SerializableHashMap();
          params.put("dir", ".");
          // We want the Service to fail if there is failure
          // in order to report the error
          params.put("failOnError", "true");
          ServiceRequestParmsImpl srp = new ServiceRequestParmsImpl();
          srp.setClientDPROVersion(getProviderDPROVersion());
          srp.setContainerContext(cc);
          // We want this Service call to fail if there are problems, so we
          // can know that shutdown wasn't completed successfully
          srp.setFailIfFailure(true);
          srp.setFailIfTimeout(true);
          srp.setReturnServiceResults(false);
          srp.setServiceName("Delete");
          ServiceParmsImpl sp = new ServiceParmsImpl();
          sp.params = params;
          srp.setServiceParameters(sp);
          // Zero is not negative, so serviceRequestImpl keeps it and runs the deletion inline with
          // no time limit.
          srp.setTimeout(0);
          // Any failure is logged per container and shutdown continues.
          serviceRequestImpl(srp, /*internal*/true);
        } catch (Exception e) {
          desc = msg.
            getString("Logger.Shutdown.Error.DeletingDir.fmt.txt");
          desc = MessageFormat.format(desc, new Object[] {
            dir.getAbsolutePath(), e.getMessage()
          });
          logger.severe(desc);
        }
      }
    }
    super.shutdown();
    // Completed is set only after the superclass shutdown returns.
    shutdownStatus = SHUTDOWN_STATUS_COMPLETED;
    logger.exiting(LOGGER_NAME, "shutdown");
    debugShutdownMessage("Exiting ProviderImpl.shutdown()");
  }
  
  /**
   * Exits with code 0; on Windows under the native service wrapper it asks WrapperManager to stop
   * instead of calling System.exit.
   */
  public void shutdownServer() throws RemoteException {
    if (!isRemoteShutdownEnabled()) {
      String desc = msg.getString("Error.CannotShutDownProvider.fmt.txt");
      desc = MessageFormat.format(desc,
        new Object[] { getProviderName() });
      throw new RemoteException(desc);
    }
    int rc = 0;
    debugShutdownMessage("ProviderImpl.shutdownServer: Exiting with rc=" + rc);
    if (DProUtil.osIsWindows() && WrapperManager.isControlledByNativeWrapper()) {
      String temp = "DEBUG: On Windows, and Tanuki wrapper running, so calling WrapperManager.stop() instead of System.exit()...";
      debugShutdownMessage(temp);
      WrapperManager.stop(rc);
    } else {
      System.exit(rc);
    }
  }

  public void stopContract(HonorContractContext context)
      throws RemoteException {
    // Delegates to the controller.
    controller.stopContract(context);
  }
  
  /**
   * Static so TimedServiceThread can use it; when the exception has no message, its toString is
   * used in the text.
   */
  private static ServiceFailedException wrapUnhandledServiceException(
      Service s, Exception e) {
    String temp = e.getMessage();
    if (temp == null) {
      temp = e.toString();
    }
    String desc = msg.getString("Error.UnhandledErrorInService.fmt.txt");
    desc = MessageFormat.format(desc, new Object[] {
      s.getName(), temp
    });
    return new ServiceFailedException(desc, e);
  }
  
  /**
   * Options are parsed before the provider exists; values that override the config file are
   * applied after construction, then the registry is created and the stub bound.
   */
  public static void main(String[] args) {
    
    // The port defaults to 1099, the standard RMI registry port; -1 and null mean an option was
    // not given.
    try {
      // Get command line options
      int port = 1099;
      String servicesFile = null;
      String formattersFile = null;
      int parallel = -1;
      Level loggingLevel = null;
      // -1 means not given, 1 true, 0 false.
      int remoteShutdownEnabled = -1;
      File updatesTempDir = null;
      String groovyEnabled = null;
      
      int argCount = args.length;
      for (int i=0; i<argCount; i++) {
        if (PARAM_SERVICES_FILE.equals(args[i])) {
          // An option that needs a value but is the last argument exits with ERROR_COMMAND_LINE.
          if (i == (argCount - 1)) {
            String message = msg.getString("Error.CommandLine.ServicesFile.txt");
            printErrorAndExit(message, ERROR_COMMAND_LINE);
          }
          servicesFile = args[++i];
        } else if (PARAM_FORMATTERS_FILE.equals(args[i])) {
          if (i == (argCount - 1)) {
            String message = msg.getString("Error.CommandLine.FormattersFile.txt");
            printErrorAndExit(message, ERROR_COMMAND_LINE);
          }
          formattersFile = args[++i];
        } else if (PARAM_REMOTE_SHUTDOWN_ENABLED.equals(args[i])) {
          if (i == (argCount - 1)) {
            String message = msg.getString("Error.CommandLine.RemoteShutdownEnabled.txt");
            printErrorAndExit(message, ERROR_COMMAND_LINE);
          }
          String temp = args[++i];
          // Only the exact strings "true" and "false" are accepted.
          if (!("true".equals(temp) || "false".equals(temp))) {
            String desc =
              msg.getString("Error.CommandLine.InvalidBoolean.fmt.txt");
            desc = MessageFormat.format(desc, new Object[] {
              PARAM_REMOTE_SHUTDOWN_ENABLED, temp
            });
            printErrorAndExit(desc, ERROR_COMMAND_LINE);
          }
          remoteShutdownEnabled = Boolean.parseBoolean(temp) ? 1 : 0;
        } else if (PARAM_UPDATER_TEMP_DIR.equals(args[i])) {
          if (i == (argCount - 1)) {
            String message = msg.getString("Error.CommandLine.UpdaterTempDir.txt");
            printErrorAndExit(message, ERROR_COMMAND_LINE);
          }
          updatesTempDir = new File(args[++i]);
        } else if ("-groovyEnabled".equals(args[i])) {
          try {
            // The ++i moves past the option's value, so the loop resumes after it.
            groovyEnabled = getCommandLineOptionGroovyEnabled(args, ++i);
          } catch (IllegalArgumentException iae) {
            printErrorAndExit(iae.getMessage(), ERROR_COMMAND_LINE);
          }
        } else if ("-loggingLevel".equals(args[i])) {
          try {
            loggingLevel = getCommandLineOptionLoggingLevel(args, ++i);
          } catch (IllegalArgumentException iae) {
            printErrorAndExit(iae.getMessage(), ERROR_COMMAND_LINE);
          }
        } else if ("-parallel".equals(args[i])) {
          try {
            parallel = getCommandLineOptionParallel(args, ++i);
          } catch (IllegalArgumentException iae) {
            printErrorAndExit(iae.getMessage(), ERROR_COMMAND_LINE);
          }
        } else if (args[i].startsWith(PARAM_PORT)) {
          // Tested after the named options so "-parallel" is not read as a port; a non-numeric
          // suffix throws NumberFormatException, which main rethrows.
          port = Integer.parseInt(args[i].substring(2));
        } else {
          // Let the superclass handle any other option
          try {
            AbstractClient.handleUnknownCommandLineOption(args[i]);
          } catch (IllegalArgumentException iae) {
            printErrorAndExit(iae.getMessage(), ERROR_COMMAND_LINE);
          }
        }
      }
      
      // Create the DPRO Provider
      ProviderImpl provider = new ProviderImpl(port, servicesFile,
        formattersFile);
      
      // Process command line options
      if (remoteShutdownEnabled > -1) {
        // Applied after construction, so these command-line values override anything
        // loadConfigFile set.
        provider.setRemoteShutdownEnabled(remoteShutdownEnabled == 1);
      }
      if (parallel != -1) {
        provider.setMaxParallelContractCount(parallel);
      }
      if (loggingLevel != null) {
        provider.setLoggingLevel(loggingLevel);
      }
      if (updatesTempDir != null) {
        provider.setUpdaterTempDir(updatesTempDir);
      }
      if (groovyEnabled != null) {
        provider.props.put("groovyEnabled", groovyEnabled);
      }
      
      // Register the service with the RMI registry
      provider.logger.info(msg.getString("Logger.CreatingInternalReg.txt"));
      // The registry is created inside this JVM on the chosen port.
      LocateRegistry.createRegistry(port);
      // Port 0 lets RMI pick any free port for the exported object; only the registry uses the
      // fixed port.
      Provider stub = (Provider) UnicastRemoteObject.
        exportObject(provider, 0);
      provider.logger.info(msg.getString("Logger.LocateInternalReg.txt"));
      Registry registry1 = LocateRegistry.getRegistry(port);
      provider.logger.info(msg.getString("Logger.BindProviderStub.txt"));
      // bind throws if the name is already bound; that exception is printed by the catch below.
      registry1.bind("Provider", stub);
      String message = msg.getString("Misc.ProductVersion.fmt.txt");
      message = MessageFormat.format(message,
        new Object[] { provider.getProviderDPROVersion() });
      System.out.println(message);
      provider.logger.info(message);
      message = msg.getString("Misc.BuildVersion.fmt.txt");
      message = MessageFormat.format(message,
        new Object[] { provider.getProviderBuildVersion() });
      System.out.println(message);
      provider.logger.info(message);
      message = msg.getString("Misc.ProviderReady.fmt.txt");
      message = MessageFormat.format(message,
        new Object[] { provider.getProductName(), new Integer(port) });
      System.out.println(message);
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Orders service infos by name; the only use in this class passes false, making the order
   * case-insensitive.
   */
  private static class SameHostServiceInfoComparator
      implements Comparator, Serializable {
    private boolean caseSensitive;
    private static final long serialVersionUID = 1;
    public SameHostServiceInfoComparator(boolean caseSensitive) {
      this.caseSensitive = caseSensitive;
    }
    public int compare(Object obj1, Object obj2) {
      ServiceInfo si1 = (ServiceInfo) obj1;
      ServiceInfo si2 = (ServiceInfo) obj2;
      return caseSensitive ?
        si1.getName().compareTo(si2.getName()) :
        si1.getName().compareToIgnoreCase(si2.getName());
    }
  }
  
  /**
   * Runs one service so its caller can wait with a time limit; resultObj holds the results or a
   * ServiceFailedException and is read after the thread has ended, when join guarantees the value
   * is visible.
   */
  private static class TimedServiceThread extends Thread {
    private DProService service;
    private ContainerContext cc;
    private Logger logger;
    private Object resultObj;
    public TimedServiceThread(DProService service,
        ContainerContext cc, Logger logger) {
      this.service = service;
      this.cc = cc;
      this.logger = logger;
    }
    public Object getResults() {
      return resultObj;
    }
    public void run() {
      try {
        // Failures are stored rather than thrown so the waiting thread can decide whether to raise
        // them.
        resultObj = (ServiceResultsImpl) service.runService(cc, logger);
      } catch (ServiceFailedException sfe) {
        resultObj = sfe;
      } catch (Exception e) {
        resultObj = wrapUnhandledServiceException(service, e);
      }
    }
  }
}
