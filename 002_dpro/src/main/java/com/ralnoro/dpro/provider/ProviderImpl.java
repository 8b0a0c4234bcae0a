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
 * The logger, controller, hostName and hostIPAddress used throughout are inherited from
 * AbstractClient, as are configureLogger, initialize, setLoggingLevel, getClientDPROVersion,
 * getHostInfo and createHonorContractParms. Public methods are meant to be reached either through
 * the RMI stub bound in main or directly in the same JVM, and getRemoteClientIP tells the two
 * apart.
 */
public class ProviderImpl
extends AbstractClient
implements Provider
{
    /**
     * Exit status passed to printErrorAndExit for every command-line error that main detects.
     */
    public static final int ERROR_COMMAND_LINE = 1;
    
    /**
     * Sentinel port for a provider that lives in the caller's JVM. The constructor compares
     * against it to decide the third argument to the superclass and whether to register itself
     * with ProviderFactory. Because the value is negative, putFile also skips its putFileEnabled
     * check for a provider built with it, since that check only applies when getPort() is greater
     * than zero.
     */
    final static int LOCAL_PROVIDER_DUMMY_PORT = -99999;
    
    /**
     * <p>
     * Property to read to see if managing containers should be debugged.
     * </p>
     */
    public final static String PROPERTY_DEBUG_MANAGING_CONTAINERS =
        "com.ralnoro.dpro.provider.ProviderImpl.debugManagingContainers";
    
    /**
     * When this System property is "true", debugTimeoutMessage prints the trace lines emitted
     * around each service run in serviceRequestImpl and logs them at INFO.
     */
    public final static String PROPERTY_DEBUG_SERVICE_TIMEOUT =
        "com.ralnoro.dpro.provider.ProviderImpl.debugServiceTimeout";
    
    /**
     * Property key under which the configured SMTP server is stored.
     *
     * @see #props
     */
    public final static String PROP_SMTP_SERVER = "mail.smtp.host";
    
    /**
     * Returned by the getLoggerFileName override, so the superclass logging setup writes to a file
     * with this name.
     */
    private final static String LOG_FILE_NAME = "Provider.log";

    /**
     * RMI registry port, or LOCAL_PROVIDER_DUMMY_PORT. It is part of the provider name built by
     * getProviderName and is passed to the updater process as its -port value.
     */
    private int port;
    
    /**
     * ContractInfo entries appended by addStoredContractDefinitions; duplicates are not filtered.
     * honorContract uses it as the list of allowed contracts when runAnyContract is false, and
     * getStoredContractInfosMatchingKeywords searches it.
     */
    private Vector storedContractList;

    /**
     * Checked by shutdown, shutdownServer and installUpdates. The constructor sets it false, the
     * RemoteShutdownEnabled config key can change it, and main's -remoteShutdownEnabled option is
     * applied last.
     */
    private boolean remoteShutdownEnabled;
    
    /**
     * Taken from the ProductName config key. loadConfigFile falls back to DEFAULT_PRODUCT_NAME
     * only after a successful parse, so the value stays null when provider.config cannot be read.
     */
    private String productName;
    
    /**
     * String-valued settings served by getProperty. Only two keys are written here:
     * PROP_SMTP_SERVER from the SMTPServer config key, and "groovyEnabled", written by
     * loadConfigFile and possibly overwritten by main.
     */
    private Map props;

    /**
     * Gate for every method that reveals file details: getFile, getFileExists, getFileInfo,
     * getFileListExists, getFileSize, getMatchingDirs and getMatchingFiles. When it is false each
     * of them throws a RemoteException. It defaults to false and is read from the GetFileEnabled
     * key.
     */
    private boolean getFileInfoMethodsEnabled;
    
    /**
     * When false, serviceRequestImpl refuses any non-internal request that arrives over RMI or
     * targets a container that was created over RMI. Set from the AllowRemoteServiceRequests key;
     * false when the key is absent.
     */
    private boolean allowRemoteServiceRequests;
    
    /**
     * Allows putFile on a provider with a positive port. It is false unless the PutFileEnabled key
     * says "true".
     */
    private boolean putFileEnabled;

    /**
     * When true, honorContract runs any contract path; when false, the path must match the full
     * path of a stored contract definition.
     */
    private boolean runAnyContract;
    
    /**
     * When true, isAllowableContainerDir accepts only existing directories under the directories
     * of the stored contract definition files. The constructor sets it true before the config file
     * can turn it off.
     */
    private boolean restrictContainerLocations;
    
    /**
     * Cache for getProviderBuildVersion: null until computed, then the manifest's
     * Implementation-Version, or "Unknown" after an I/O error.
     */
    private String buildVersion;

    /**
     * ContainerContext objects that are currently open. They are added by createContainerContext
     * and removed by closeContainer. Lookups use equals, so container identity across RMI calls
     * depends on how ContainerContext defines equality. Every access is made while holding
     * CC_LOCK.
     */
    private Vector containerContexts;
    
    /**
     * Maps each open container to the RMI client host that created it, or to null when it was
     * created by a local call. It is synchronized on its own, but it is updated together with
     * containerContexts under CC_LOCK so that the two stay in step.
     */
    private Map containerToClientIP;
    
    /**
     * Static, so one lock is shared by every ProviderImpl in the JVM, including instances built
     * for local use.
     */
    private static final Object CC_LOCK = new Object();

    /**
     * Sequence number embedded in container directory names. It is changed only inside the
     * synchronized createContainerDirName.
     */
    private int contextCount;
    
    /**
     * Containers with lifespan 2, added by closeContainer. shutdown deletes their directories one
     * by one through the Delete service.
     */
    private List shutdownDeleteList;
      
    /**
     * Timestamp prefix of container directory names: 8 date digits, an underscore and 6 time
     * digits. SimpleDateFormat keeps mutable state, and its only use is inside the synchronized
     * createContainerDirName.
     */
    private final DateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
    
    /**
     * Set to true near the end of the constructor. shutdown deletes the deferred containers only
     * when it is true.
     */
    private boolean initialized;
    
    /**
     * Taken from System.currentTimeMillis at the end of the constructor. It is returned by
     * getStartTime and is the base for getUpTime.
     */
    private long serverStartMillis;
    
    /**
     * Holds one of the SHUTDOWN_STATUS_* values. It is read and written inside synchronized(this)
     * blocks or in the synchronized shutdown method, so every check and change uses the same
     * monitor.
     */
    private int shutdownStatus;
    
    /**
     * Directory that receives a copy of the install before the updater runs. If it is still null
     * when an update is requested, handleInstallUpdates returns an error instead of copying.
     */
    private File updaterTempDir;

    /**
     * Seconds to pass as -sleepBeforeRestart to the updater. The option is only added when a
     * restart is requested and the value is greater than zero.
     */
    private int updaterRestartSleepSeconds;

    private final static String BUNDLE =
        "com.ralnoro.dpro.provider.ProviderImpl";
    
    /**
     * Loaded once when the class is initialized. The getString keys used throughout the class are
     * looked up in this bundle.
     */
    private final static  ResourceBundle msg = ResourceBundle.getBundle(BUNDLE);
    
    /**
     * Looked up in DProEnvironment.getConfigDirectory() by loadConfigFile.
     */
    private static final String CONFIG_FILE = "provider.config";

    /**
     * Keys recognized in provider.config. Any other key that does not begin with "ReadOnlyVar._"
     * is logged as unknown and otherwise ignored.
     */
    private static final String
        CONFIG_PARAM_ALLOW_REMOTE_SERVICE_REQUESTS = "AllowRemoteServiceRequests";
    
    private static final String CONFIG_PARAM_GET_FILE_ENABLED = "GetFileEnabled";

    /**
     * loadConfigFile turns the value into the string "true" or "false" and stores it in props
     * under "groovyEnabled".
     */
    private static final String CONFIG_PARAM_GROOVY_ENABLED = "GroovyEnabled";

    private static final String CONFIG_PARAM_LOGGING_LEVEL = "LoggingLevel";
    
    /**
     * The trimmed value is stored in props under PROP_SMTP_SERVER; a blank value is ignored.
     */
    private static final String CONFIG_PARAM_MAIL_SMTP_SERVER = "SMTPServer";
    
    /**
     * Must parse as a non-negative int; it is passed on to the controller through
     * setMaxParallelContractCount.
     */
    private static final String CONFIG_PARAM_PARALLEL_COUNT =
        "MaxRunningParallelContracts";

    private static final String CONFIG_PARAM_PRODUCT_NAME = "ProductName";
    
    private static final String CONFIG_PARAM_PUT_FILE_ENABLED = "PutFileEnabled";

    private static final String CONFIG_PARAM_REMOTE_SHUTDOWN_ENABLED = "RemoteShutdownEnabled";

    /**
     * Config key for restrictContainerLocations; only the exact text "true" in any letter case
     * keeps the restriction once the key is present.
     */
    private static final String CONFIG_PARAM_RESTRICT_CONTAINER_LOCS =
        "RestrictContainers";
        
    private static final String CONFIG_PARAM_RUN_ANY_CONTRACT = "RunAnyContract";
    
    /**
     * Must parse as a non-negative int; it is handed to controller.setShutdownWaitTime.
     */
    private static final String CONFIG_PARAM_SHUTDOWN_CONTRACT_WAIT =
        "ShutdownContractWaitTimeMillis";
        
    /**
     * Must parse as a non-negative int; it becomes updaterRestartSleepSeconds.
     */
    private static final String CONFIG_PARAM_UPDATER_RESTART_SLEEP =
        "UpdaterRestartSleepTimeSeconds";

    /**
     * The value becomes a File passed to setUpdaterTempDir.
     */
    private static final String CONFIG_PARAM_UPDATER_TEMP_DIR = "UpdaterTempDir";

    /**
     * Applied in the constructor before the config file and command line are read, so either of
     * them can override it.
     */
    private static final boolean DEFAULT_REMOTE_SHUTDOWN_ENABLED = false;

    private final static String DEFAULT_PRODUCT_NAME = "Distributed Process Flow Server";

    /**
     * The next argument names an extra formatter mapping file, loaded after those from
     * DProEnvironment.
     */
    private static final String PARAM_FORMATTERS_FILE = "-formatters";

    /**
     * A prefix, not a separate option: the port follows directly, so "-p2000" gives port 2000
     * through substring(2).
     */
    private static final String PARAM_PORT = "-p";

    /**
     * The next argument must be exactly "true" or "false"; any other text ends the program with
     * ERROR_COMMAND_LINE.
     */
    private static final String PARAM_REMOTE_SHUTDOWN_ENABLED = "-remoteShutdownEnabled";
    
    private static final String PARAM_SERVICES_FILE = "-services";

    /**
     * The next argument is a directory passed to setUpdaterTempDir after construction, replacing
     * any value from the config file.
     */
    private static final String PARAM_UPDATER_TEMP_DIR = "-updaterTempDir";
    
    /**
     * Returned by getDPROClientTypeString.
     */
    private static final String CLIENT_TYPE_STRING = "provider";
    
    /**
     * Service parameter handled by serviceRequestImpl itself. It is removed from the map before
     * the service sees it and copied into the results, or into a failure's results, as the results
     * ID.
     */
    private static final String SERVICE_PARAM_RESULTS_ID = "resultsID";
    
    /**
     * Service parameter naming a file that receives the service results. serviceRequestImpl
     * removes it, resolves it against the container directory and writes the log with
     * createServiceLog.
     */
    private static final String SERVICE_PARAM_SERVICE_LOG = "serviceLog";
    
    private static final String CLASS_NAME = 
    	"com.ralnoro.dpro.provider.ProviderImpl";
    
    /**
     * The logger name equals the fully qualified class name, so logging configuration for this
     * class applies to it.
     */
    private static final String LOGGER_NAME = CLASS_NAME;

    /**
     * Path relative to the install directory of the contract that cloneDPROInstall runs to copy
     * the install.
     */
    private static final String CONTRACT_COPY_INSTALL =
        "Contract/updater/CopyDPROInstall_contract.xml";
    
    /**
     * The four status values are ordered, and callers compare them with > and not equality. For
     * example, honorContract refuses work only when the status is above SHUTDOWN_STATUS_PENDING,
     * so a pending update still accepts contracts. Any new value must keep this order.
     */
    private static final int SHUTDOWN_STATUS_ACTIVE = 0;
    
    private static final int SHUTDOWN_STATUS_PENDING = 1;
    
    private static final int SHUTDOWN_STATUS_IN_PROGRESS = 2;
    
    private static final int SHUTDOWN_STATUS_COMPLETED = 3;

    /**
     * Passed to the superclass constructor as the app-data subdirectory.
     */
    private static final String APP_DATA_SUBDIR = null;
    
    /**
     * Builds a provider for use inside the current JVM; the dummy port keeps it out of
     * ProviderFactory's local-provider slot.
     */
    ProviderImpl()
    {
        // Call the other constructor.  Have the port number invalid.
        this(LOCAL_PROVIDER_DUMMY_PORT);
    }
    
    /**
     * Constructor.
     * @param port The RMI registry port.  {@link #LOCAL_PROVIDER_DUMMY_PORT}
     * is used when the provider is started in the local JVM.
     */
    ProviderImpl(int port)
    {
    	// No extra service or formatter mapping files beyond those from DProEnvironment.
    	this(port, null, null);
    }
   
    /**
     * Constructor.
     * @param port The RMI registry port.  {@link #LOCAL_PROVIDER_DUMMY_PORT}
     * is used when the provider is started in the local JVM.
     * @param servicesFile An additional services mapping file, or null.
     * @param formattersFile An additional formatters mapping file, or null.
     */
    ProviderImpl(int port, String servicesFile, String formattersFile)
    {
        // The third superclass argument is false only for the dummy port.
        super(Logger.getLogger(LOGGER_NAME), APP_DATA_SUBDIR, port != LOCAL_PROVIDER_DUMMY_PORT);
        // Both calls come before loadConfigFile, which uses the logger and the inherited
        // controller.
        configureLogger();
        initialize();
        if (port != LOCAL_PROVIDER_DUMMY_PORT)
        {
        	// Only a provider with a real port is registered as the local provider.
        	ProviderFactory.setLocalProvider(this);
        }

        // Remote shutdown is disabled by default.
        storedContractList = new Vector();
        setRemoteShutdownEnabled(DEFAULT_REMOTE_SHUTDOWN_ENABLED);
        
        // Setup for properties read in from the config file.
        configureProps();

        // Restrict container locations unless the config file says otherwise.
        restrictContainerLocations = true;
        
        // By default, disable the file information methods.
        getFileInfoMethodsEnabled = false;
        
        // Load the configuration file, if it exists
        try
        {
            // configureProps and the defaults just above must come first: loadConfigFile writes
            // into this.props and changes a flag only when its key is present in the file.
            loadConfigFile();
        }
        catch (IOException ioe)
        {
            // A missing or unreadable provider.config is not fatal: the trace is printed and
            // startup continues with the defaults already set.
            ioe.printStackTrace();
        }
        
        this.port = port;

        // Set up the container bookkeeping
        synchronized(CC_LOCK)
        {
            // The container collections are created under the same lock that later guards every
            // access to them.
            containerContexts = new Vector();
            containerToClientIP = Collections.synchronizedMap(new HashMap());
            contextCount = 0;
        }
        
        // Create a List for containers to delete on shutdown
        shutdownDeleteList = new ArrayList();
        
        
        // From here on, shutdown will process shutdownDeleteList.
        this.initialized = true;
        
        // Set up for shutdown
        synchronized(this)
        {
            this.shutdownStatus = SHUTDOWN_STATUS_ACTIVE;
        }
        
        // Mapping files from the environment are loaded before the files given to the constructor,
        // so entries from the constructor's files are added last.
        String[] servicesFiles = DProEnvironment.getServicesFiles();
        for (int i = 0; i < servicesFiles.length; i++)
        {
            addServiceMaps(servicesFiles[i]);
        }
        
        String[] formattersFiles = DProEnvironment.getFormattersFiles();
        for (int i = 0; i < formattersFiles.length; i++)
        {
            addServiceToFormatterMaps(formattersFiles[i]);
        }
        
        String[] contractFiles = DProEnvironment.getStoredContractDefinitionFiles();
        for (int i = 0; i < contractFiles.length; i++)
        {
            try
            {
                // addStoredContractDefinitions already logs I/O failures itself, so a
                // RemoteException is simply skipped and the next file is tried.
                addStoredContractDefinitions(contractFiles[i]);
            }
            catch (RemoteException re)
            {
                // Nothing
            }
        }
        
        if (servicesFile != null)
        {
            addServiceMaps(servicesFile);
        }
        if (formattersFile != null)
        {
            addServiceToFormatterMaps(formattersFile);
        }
        
        // Taken after all loading, so getUpTime counts from the end of construction.
        serverStartMillis = System.currentTimeMillis();
    }
    
    /**
     * Adds the service name mappings in the given file to the shared ServiceFactory singleton. An
     * IOException is logged at SEVERE, printed to stderr with its trace, and not rethrown, so the
     * caller cannot tell success from failure.
     */
    public void addServiceMaps(String servicesFile)
    {
        try
        {
            ServiceFactory factory = ServiceFactory.getInstance();
            factory.addServiceMappings(servicesFile);
        }
        catch (IOException ioe)
        {
            // The message pattern receives the file name and the IOException message.
            String message = msg.getString("Logger.Error.LoadingServices.fmt.txt");
            message = MessageFormat.format(message,
                new Object[]{servicesFile, ioe.getMessage()});
            logger.severe(message);
            System.err.println(message);
            ioe.printStackTrace();
        }        
    }
    
    /**
     * Registers the formatter mappings listed in the given properties
     * file with the {@link ResultsFormatterFactory}.  Errors are logged,
     * not thrown.
     * 
     * @param formattersFile The name of the the results formatter mappings
     * file.
     */
    public void addServiceToFormatterMaps(String formattersFile)
    {        
        try
        {
            // The mappings go into the process-wide ResultsFormatterFactory singleton, not into
            // this provider instance.
            ResultsFormatterFactory
                .getInstance()
                .addFormatTypeToFormatterMaps(formattersFile);
        }
        catch (IOException ioe)
        {
        	ioe.printStackTrace();
            String desc = msg.getString("Logger.Error.LoadingFormatters.fmt.txt");
            desc = MessageFormat.format(desc,
                new Object[]{formattersFile, ioe.getMessage()});
            logger.severe(desc);
        }
    }

    /**
     * <p>Similar to {@link #addServiceToFormatterMaps(String)}, only this
     * method loads a set of stored contract definitions for use by the
     * Provider.</p>
     * 
     * @param definitionFile The name of the definitions file to load.
     */
    public void addStoredContractDefinitions(String definitionFile)
    throws RemoteException
    {        
        try
        {
            // Each parsed ContractInfo is appended to storedContractList. Loading the same file
            // twice adds its entries twice.
            List storedList = StoredContractLoader.parse(definitionFile);
            storedContractList.addAll(storedList);
        }
        catch (IOException ioe)
        {
        	ioe.printStackTrace();
            String desc = msg.getString("Logger.Error.LoadingStoredContracts.fmt.txt");
            desc = MessageFormat.format(desc,
                new Object[]{definitionFile, ioe.getMessage()});
            logger.severe(desc);
        }
    }

    /**
     * Runs the install-copy contract with the variable destDir set to destDir, and waits for its
     * completion message. The array passed to createHonorContractParms holds the variable name
     * followed by its value.
     */
    private ContractCompletedMessage cloneDPROInstall(String destDir)
    {
        String installDir = DProEnvironment.getInstallDirectory();
        File contractFile = new File(installDir, CONTRACT_COPY_INSTALL);
        String contract = contractFile.getAbsolutePath();
        
        String[] vars = new String[]{"destDir", destDir};
        HonorContractParms parms = createHonorContractParms(contract, vars);
        // Blocks the calling thread until the contract finishes; see
        // _honorContractInternalBlocking.
        ContractCompletedMessage ccm = _honorContractInternalBlocking(parms);
        
        return ccm;
    }
    
    /**
     * @see com.ralnoro.dpro.provider.Provider#closeContainer(com.ralnoro.dpro.common.ContainerContext)
     */
    public void closeContainer(ContainerContext container)
    throws RemoteException
    {
        // Printed only when the debugManagingContainers System property is true.
        debugContainerManagement("closeContainer: Closing: " + container);
        // A container that is not open, including one already closed, is rejected here, so a
        // second close of the same container throws.
        synchronized(CC_LOCK)
        {
            if (!this.containerContexts.remove(container))
            {
                String desc = msg.getString("Error.InvalidContainer.fmt.txt");
                desc = MessageFormat.format(desc,
                    new Object[]{container.getContractID()});
                throw new RemoteException(desc);
            }

            // The client-IP entry is removed under the same lock so that the two collections never
            // disagree.
            containerToClientIP.remove(container);
        }
        
        
        // Lifespan is read after the container has left the bookkeeping, so a failure below still
        // leaves it closed. Values other than 1 and 2 close the container without deleting
        // anything.
        int lifespan = container.getLifespan();
        // Lifespan 1: delete now; lifespan 2: delete on shutdown
        if (lifespan == 1)
        {
            // Immediate deletion of the whole directory tree through Delete.deleteLocal.
            String dirName = container.getDirectory();
            File dir = new File(dirName);
            if (dir.isDirectory())
            {
                Delete.deleteLocal(dir);
            }
            else
            {
                // The directory is missing or is not a directory; the container is already
                // removed, but the caller gets a RemoteException.
                String desc = msg.getString("Error.ContainerDirNotFound.fmt.txt");
                desc = MessageFormat.format(desc,
                    new Object[]{dirName});
                throw new RemoteException(desc);
            }
        }
        else if (lifespan == 2)
        {
            // Deleted later by shutdown, and only if the provider was fully initialized.
            shutdownDeleteList.add(container);
        }
    }
    
    /**
     * Called in the constructor, sets up the <code>props</code> field
     * so that properties can be read in from the configuration file.
     *
     * @see #props
     */
    private void configureProps()
    {
        // Plain HashMap without synchronization; it is filled during construction and in main
        // before the stub is exported.
        props = new HashMap();
    }

    /**
     * @see com.ralnoro.dpro.provider.Provider#createContainerContext(CreateContainerContextParms)
     */
    public ContainerContext createContainerContext(CreateContainerContextParms parms)
        throws RemoteException
    {
        // Creates and registers a container in these steps: check the client version, work out the
        // directory name, check remote callers' locations, validate the lifespan, resolve the path
        // to an absolute one, then create or reuse the directory. Any failure throws a
        // RemoteException before the container is registered.
        debugContainerManagement("createContainerContext: creating: " + parms);
    
        // Null means a local call in this JVM. That decides below whether the location check runs,
        // and the value is stored as the container's owner.
        String clientIP = getRemoteClientIP();
        debugContainerManagement("createContainerContext: client IP: " + clientIP);

        String clientVersion = parms.getClientDPROVersion();
        // isSupportedClient currently accepts every version, so this branch is not taken.
        if (!isSupportedClient(clientVersion))
        {
            String desc = msg.getString("Error.ClientNotSupported.fmt.txt");
            desc = MessageFormat.format(desc,
                new Object[]{parms.getContractID(), getProductName(),
                    getProviderName(), clientVersion});
            throw new RemoteException(desc);
        }

        String contractID = parms.getContractID();
        long contractSessionID = parms.getContractSessionID();
        
        String dir = parms.getDirectory();
        int lifespan = parms.getLifespan();
        boolean isRootDir = parms.getIsRootDir();
        
        // Create our container
        ContainerContextImpl container = new ContainerContextImpl(
            contractID, contractSessionID, getProviderName(), clientVersion);
        // Records the provider's version on the container alongside the client's version passed to
        // the constructor.
        container.setProviderDPROVersion(getProviderDPROVersion());
        
        if (dir == null)
        {
            // No directory given: a unique relative name is generated, and getAbsoluteFilePath
            // below resolves it under the workspace. This path skips the remote location check.
            dir = createContainerDirName(contractID);
        }
        else
        {
            // With isRootDir, the directory is a parent under which a
            // uniquely named container directory is created.
            if (isRootDir)
            {
                // Adds a separator before the generated name, so "/data/root" becomes
                // "/data/root/" followed by the unique name, while "/data/root/" is left as it is.
                if (!dir.endsWith("/") && !dir.endsWith("\\"))
                {
                    dir += File.separatorChar;
                }
                dir += createContainerDirName(contractID);
            }
            
            // If the request was from a remote client, then check if the
            // container dir is OK.
            if ((clientIP != null) && !isAllowableContainerDir(dir))
            {
                // Only for RMI callers: the raw directory, before any absolute resolution, must
                // pass isAllowableContainerDir. Because that check requires an absolute path, a
                // remote caller that gives a relative directory is always refused.
                String desc = msg.getString("Error.ContainerLocNotAllowed.fmt.txt");
                desc = MessageFormat.format(desc,
                    new Object[]{parms.getContractID(),
                        getProviderName(), dir});
                throw new RemoteException(desc);    
            }
        }
    
        try
        {
            // setLifespan rejects unsupported values with IllegalArgumentException, which is
            // turned into a RemoteException naming the value.
            container.setLifespan(lifespan);
        }
        catch (IllegalArgumentException iae)
        {
            String desc = msg.getString("Error.InvalidLifespan.fmt.txt");
            desc = MessageFormat.format(desc,
                new Object[]{parms.getContractID(), getProviderName(),
                    Integer.toString(lifespan)});
            throw new RemoteException(desc);    
        }
        
        // Normalizes separators and resolves the path against the workspace when it is relative.
        // "." maps to the workspace itself, and on Windows a bare drive such as "E:" becomes
        // "E:\".
        dir = getAbsoluteFilePath(dir);
        File directory = new File(dir);
        // An existing directory is reused, and the container records that it was not newly
        // created.
        if (directory.isDirectory())
        {
            // If we get here, the container directory already exists.
            container.setWasNewlyCreated(false);
        }
        else
        {
            // A regular file at that path cannot become a container.
            if (directory.exists())
            {
                String desc = msg.getString("Error.DirIsNotDir.fmt.txt");
                desc = MessageFormat.format(desc,
                    new Object[]{parms.getContractID(), getProviderName(), dir});
                throw new RemoteException(desc);
            }
            // mkdir creates only the last path element, so a missing parent directory makes this
            // fail.
            if (!directory.mkdir())
            {
                String desc = msg.getString("Error.CreatingDirectory.fmt.txt");
                desc = MessageFormat.format(desc,
                    new Object[]{parms.getContractID(), getProviderName(), dir});
                throw new RemoteException(desc);
            }
            // If we get to here, we created the directory.
        }
        // The stored directory is the absolute, normalized path, which is what later calls on the
        // container resolve against.
        container.setDirectory(dir);
        
        synchronized(CC_LOCK)
        {
            // Registered only after every check has passed; from now on serviceRequestImpl accepts
            // this container.
            containerContexts.add(container);
            containerToClientIP.put(container, clientIP);
        }
        
        return container;
    }
    
    /**
     * Creates a unique container directory name from the current time,
     * a counter, a random number and the given ID.
     */
    private synchronized String createContainerDirName(String id)
    {
        // On overflow past Integer.MAX_VALUE the counter becomes negative and restarts at 1.
        this.contextCount++;
        if (this.contextCount < 0)
        {
            contextCount = 1;
        }

        // Example shape: the 15-character timestamp, "_7_", a random number from 0 to 999999, "_",
        // then the ID, as in "<timestamp>_7_482913_myContract". The random part separates names
        // generated in the same second by different JVMs whose counters restarted.
        return  format.format(new Date()) +
            '_' +
            contextCount +
            '_' +
            new Random().nextInt(1000000) + // In case it's a new JVM, want to minimize name conflicts.
            '_' +
            id;
    }

    /**
     * Creates service results carrying only the service info, container
     * and status, for failures or timeouts that are not fatal.
     * 
     * @param s
     * @param cc
     * @param status
     * @return the created service results
     */
    protected ServiceResultsImpl createFakeServiceResults(Service s,
        ContainerContext cc, int status)
    {
        // serviceRequestImpl uses status 1 for a tolerated failure and 2 for a tolerated timeout;
        // the results hold no output from the service itself.
        ServiceInfo si = s.createServiceInfo();
        ServiceResultsImpl sr = new ServiceResultsImpl(si, cc);
        sr.setStatus(status);
        
        return sr;
    }

    /**
     * Returns a {@link com.ralnoro.dpro.common.HostInfo} object containing
     * information about the host that the Provider is running on.
     * 
     * @return The HostInfo object
     */
    public HostInfo createHostInfo()
        throws RemoteException
    {
        // Delegates to the inherited getHostInfo.
        HostInfo hi = getHostInfo();
        return hi;
    }

    /**
     * Writes the service results to the specified log file.
     * 
     * @param logName The name of the log to create
     * @param results The ServiceResults to write to a log
     */
    private void createServiceLog(String logName, ServiceResults results)
    throws ServiceFailedException
    {
        // The logger implementation comes from ServiceResultsLoggerFactory. Any exception is
        // wrapped in a ServiceFailedException whose message names the log file and the service, so
        // serviceRequestImpl reports a log failure as a service failure.
        try
        {
            ServiceResultsLoggerFactory
                .getInstance()
                .createServiceResultsLogger()
                .write(logName, results);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            String desc = msg.getString("Error.WritingServiceLog.fmt.txt");
            desc = MessageFormat.format(desc,
                new Object[]{
                    logName, results.getServiceName(), e.getMessage()});
            throw new ServiceFailedException(desc, e);
        }
    }

    /**
     * Prints the passed-in debug message if you have the System
     * property 'debugManagingContainers' set to true.
     * 
     * @param text
     */
    private void debugContainerManagement(String text)
    {
        // The System property is read on every call, so setting it at runtime takes effect
        // immediately.
        if (Boolean.getBoolean(PROPERTY_DEBUG_MANAGING_CONTAINERS))
        {
            System.err.println("[Containers DEBUG]: " + text);
        }
    }

    /**
     * Utility method to log timeout-related debug statements.
     * 
     * @param msg The message to log to the logger and print to stderr.
     */
    private void debugTimeoutMessage(String msg)
    {
        // Read on each call, like the container debug flag.
        boolean debugTimeout = Boolean.getBoolean(PROPERTY_DEBUG_SERVICE_TIMEOUT);
        if (debugTimeout)
        {
            msg = "[DEBUG TIMEOUT]: " + msg;
            System.err.println(msg);
            logger.info(msg);
        }
    }
    
    /**
     * Fails if the file information methods are disabled.
     */
    private void ensureFileIsAccessible (File file)
    throws RemoteException
    {
        // The check depends only on getFileInfoMethodsEnabled; the file is used only in the
        // optional debug line, so every path is refused alike while the flag is off.
        if (!getFileInfoMethodsEnabled)
        {
            // Setting the System property debug.file.accessibility.check to true prints each
            // refused request with the caller's RMI host.
            if (Boolean.getBoolean("debug.file.accessibility.check"))
            {
                String callerIP = getRemoteClientIP();
                System.out.println("[DEBUG]: File accessibility: IP " + callerIP + "'s request for file: " +
                    file.getPath() + " is being denied; this method is disabled");
            }
            String msg = "This method has been disabled on {0}";
            String desc = MessageFormat.format(msg,
                new Object[]{getProviderName()});
            throw new RemoteException(desc);
        }
    }
    
    /**
     * Converts slashes and backslashes to the platform separator,
     * collapses repeated separators and removes trailing ones.
     * 
     * @param path
     * @return the normalized path
     */
    private String fixSlashes(String path)
    {
        // Null and empty input come back unchanged.
        if ((path == null) || (path.length() == 0))
        {
            return path;
        }
        
        // Decides below whether a leading double separator survives.
        boolean windows = DProUtil.osIsWindows();
        
        StringBuilder sb = new StringBuilder();
        
        char[] ch = path.toCharArray();
        // count becomes the length without trailing separators; a path of only separators such as
        // "///" becomes the empty string.
        int count = ch.length;
        
        // Remove trailing slashes
        while( (count > 0) &&
            ((ch[count - 1] == '/') || (ch[count - 1] == '\\')) )
        {
            // Example: "a//b\c/" has one trailing '/' removed here, giving count 6.
            count--;
        }
        
        // Collapse repeated slashes into one, and fix between Windows
        // and non-Windows.  On Windows a leading double slash is kept.
        boolean lastWasSlash = false;
        // Continuing the example on a non-Windows system, the remaining "a//b\c" becomes "a/b/c":
        // each run of '/' or '\' turns into one File.separatorChar.
        for (int i = 0; i < count; i++)
        {
            if ((ch[i] == '\\') || (ch[i] == '/'))
            {
                if (!lastWasSlash)
                {
                    sb.append(File.separatorChar);
                    // A separator at index 0 on Windows leaves lastWasSlash false, so the next
                    // separator is also kept: "\\server\share\" becomes "\\server\share". On other
                    // systems, "//x" becomes "/x".
                    lastWasSlash = (i > 0) || !windows;
                }
            }
            else
            {
                sb.append(ch[i]);
                // Any other character ends the run of separators.
                lastWasSlash = false;
            }
        }        
        
        return sb.toString();
    }
    
    /**
     * Utility method to always returns the absolute path of a file.
     * Relative paths are resolved against the workspace directory.
     * 
     * @param fileName The name of the file or directory to look up
     * @return The absolute file path
     */
    private String getAbsoluteFilePath(String fileName)
    {
        // Separators are normalized first, so the drive test and the "." test below see the
        // cleaned text; for example "./" has already become ".".
        fileName = fixSlashes(fileName);
        
        // Consider Windows paths E:, etc., equal E:\.
        if (DProUtil.osIsWindows() && fileName.matches("\\w:"))
        {
            // On Windows a bare drive such as "E:" is not absolute and would be resolved under the
            // workspace; appending "\" makes it the drive's root.
            debugContainerManagement("Drive letter file path found: " + fileName);
            // Change E: into E:\
            fileName += "\\";
        }
        
        // Use "." to mean the workspace directory
        else if (".".equals(fileName))
        {
            // "." returns the workspace directory as DProEnvironment gives it, without the
            // normalization applied to other names.
            return DProEnvironment.getWorkspaceDirectory();
        }

        
        File file = new File(fileName);
        // Absolute names come back normalized but not canonical, so ".." parts remain in place.
        if (file.isAbsolute())
        {
            return fileName;
        }
        else
        {
            String workspace = DProEnvironment.getWorkspaceDirectory();
            // Example: "sub/dir" with workspace "/w" gives "/w/sub/dir".
            return new File(workspace, fileName).getAbsolutePath();
        }
    }

    /**
     * Returns the absolute path of a file in a container.  A null, empty
     * or "." file name gives the container directory; absolute names are
     * returned as they are.
     *
     * @see #getAbsoluteFilePath(String)
     */
    public String getAbsoluteFilePath(ContainerContext container, String fileName)
    throws RemoteException
    {
        // Unlike the private overload, relative names resolve against the container directory and
        // not the workspace, and fixSlashes runs after joining.
        String path = null;

        if ((fileName == null) || (fileName.length() == 0) || ".".equals(fileName))
        {
            path = container.getDirectory();
        }
        else
        {
            File file = new File(fileName);
            if (file.isAbsolute())
            {
                path = fileName;
            }
            else
            {
                // Example: container "/w/c1" and "logs/out.txt" give "/w/c1/logs/out.txt".
                path = new File(container.getDirectory(), fileName).getAbsolutePath();
            }
        }

        // Normalizes separators for both absolute and joined paths, and strips any trailing
        // separator.
        return fixSlashes(path);
    }
    
    /**
     * @see com.ralnoro.dpro.provider.Provider#getAreServicesAvailable(java.lang.String[])
     */
    public boolean getAreServicesAvailable(String[] serviceNames)
    throws RemoteException
    {
        // A null or empty array counts as all available.
        boolean available = true;
        
        if (serviceNames != null)
        {
            ServiceFactory sf = ServiceFactory.getInstance();
            for (int i = 0; i < serviceNames.length; i++)
            {
                // Stops at the first name the ServiceFactory reports as unavailable.
                if (!sf.isServiceAvailable(serviceNames[i]))
                {
                    available = false;
                    break;
                }
            }
        }
        return available;
    }
    
    /**
     * Returns the default report type that the Provider should
     * use if a particular contract step does not specify one.
     */
    @Override
    public String getDefaultReportType()
    {
        // Fixed value; this override does not read any setting.
        return "_text";
    }

    /**
     * @see com.ralnoro.dpro.client.AbstractClient#getDPROClientTypeString()
     */
    @Override
    public String getDPROClientTypeString()
    {
        return CLIENT_TYPE_STRING;
    }
    
    /**
     * Convenience method for retrieving the contents of a file
     * from the Provider.
     * 
     * @param fileName The full path name of the file to get.
     * @return The FileContents instance
     * @see #getFile(String, boolean, boolean)
     * @see #putFile(String, boolean, String, FileContents)
     */
    public FileContents getFile(String fileName)
    throws RemoteException, IOException
    {
        // Reads without deleting, and throws when the file is missing.
        return getFile(fileName, false, true);
    }

    /**
     * The workhorse method for retrieving the contents of a file
     * from the Provider.
     * 
     * @param fileName The full path name of the file to get.
     * @param delete True to delete the file if it exists, false to leave it.
     * @param failIfFileDoesntExist If true, fail if the file does not exist.  Otherwise, return null.
     * @return The FileContents instance
     */
    public FileContents getFile(String fileName, boolean delete, boolean failIfFileDoesntExist)
    throws RemoteException, IOException
    {
        FileContents fc = null;
        File f = new File(fileName);
        // The access check comes before any file-system query, so a disabled provider refuses even
        // for missing files.
        ensureFileIsAccessible(f);
        // Only regular files are returned; a directory is treated as missing.
        if (f.isFile())
        {
            long length = f.length();
            
            // DProUtil decides from the name and length whether to compress the contents for
            // transfer.
            boolean compress = DProUtil.getShouldCompressFileOnTransfer(fileName, length);
            fc = FileContentsFactory.createFileContents(f, compress);
            
            if (delete)
            {
                // The file is deleted after its contents have been captured; the boolean result of
                // delete is ignored.
                f.delete();
            }
        }
        else if (failIfFileDoesntExist)
        {
            String desc = msg.getString("Error.FileDoesNotExist.fmt.txt");
            desc = MessageFormat.format(desc,
                new Object[]{f.getAbsolutePath()});
            throw new IOException(desc);
        }
        // Null only when the file is missing and failIfFileDoesntExist is false.
        return fc;
    }

    /**
     * @see com.ralnoro.dpro.provider.Provider#getFileExists(com.ralnoro.dpro.common.ContainerContext, java.lang.String)
     */
    public boolean getFileExists(ContainerContext cont, String file)
    throws RemoteException
    {
        
        // Null arguments give false before the access check, so they do not throw even when file
        // methods are disabled.
        if ((cont == null) || (file == null))
        {
            return false;
        }
        
        File f = new File(cont.getDirectory(), file);
        ensureFileIsAccessible(f);
        return f.exists();
    }

    /**
     * @see com.ralnoro.dpro.provider.Provider#getFileInfo(com.ralnoro.dpro.common.ContainerContext, java.lang.String, java.lang.String[])
     */
    public String[] getFileInfo(ContainerContext cont,
        String file, String[] properties)
    throws IOException, RemoteException
    {
        // A null property list returns an empty array before the access check.
        if (properties == null)
        {
            return new String[0];
        }
        
        File f = new File(cont.getDirectory(), file);
        // A single access check covers every property requested below.
        ensureFileIsAccessible(f);
        
        // Results keep the order of the requested names. Unrecognized or null names give
        // "UnknownProperty", a missing file gives "FileDoesNotExist", and a property that does not
        // apply gives "-1".
        String[] info = new String[properties.length];
        for (int i = 0; i < properties.length; i++)
        {
            String prop = properties[i];
            String value = "UnknownProperty";
            
            if (prop == null)
            {
                value = "UnknownProperty";
            }
            else if ("ADLER-32".equals(prop))
            {
                if (!f.exists())
                {
                    value = "FileDoesNotExist";
                }
                else if (f.isDirectory())
                {
                    // Not applicable to directories
                    value = "-1";
                }
                else
                {
                    // The checksum covers the whole file; getValue returns the unsigned 32-bit
                    // value as a long, written in decimal.
                    Adler32 adler32 = new Adler32();
                    Checksum.computeChecksum(f , adler32);
                    value = Long.toString(adler32.getValue());
                }
            }
            else if ("canRead".equals(prop))
            {
                // Missing files report "FileDoesNotExist" here rather than "false".
                value = f.exists() ? Boolean.toString(f.canRead()) : "FileDoesNotExist";
            }
            else if ("canWrite".equals(prop))
            {
                value = f.exists() ? Boolean.toString(f.canWrite()) : "FileDoesNotExist";
            }
            else if ("childCount".equals(prop))
            {
                if (!f.exists())
                {
                    value = "FileDoesNotExist";
                }
                else if (f.isFile())
                {
                    // Not applicable to files
                    value = "-1";
                }
                else
                {
                    // list() returns null on an I/O error, which is reported as 0 children.
                    String[] children = f.list();
                    value = Integer.toString(children == null ? 0 : children.length);
                }
            }
            else if ("CRC-32".equals(prop))
            {
                if (!f.exists())
                {
                    value = "FileDoesNotExist";
                }
                else if (f.isDirectory())
                {
                    // Not applicable to directories
                    value = "-1";
                }
                else
                {
                    CRC32 crc32 = new CRC32();
                    Checksum.computeChecksum(f , crc32);
                    value = Long.toString(crc32.getValue());
                }                
            }
            else if ("exists".equals(prop))
            {
                // getFileExists repeats the access check and joins the container directory with
                // the name again.
                value = Boolean.toString(getFileExists(cont, file));
            }
            else if ("fullPath".equals(prop))
            {
                // Returned whether or not the file exists.
                value = f.getAbsolutePath();
            }
            else if ("isDirectory".equals(prop))
            {
                value = Boolean.toString(f.isDirectory());
            }
            else if ("isFile".equals(prop))
            {
                value = Boolean.toString(f.isFile());
            }
            else if ("isHidden".equals(prop))
            {
                value = f.exists() ? Boolean.toString(f.isHidden()) : "FileDoesNotExist";
            }
            else if ("lastModified".equals(prop))
            {
                // Milliseconds since the epoch, as File.lastModified gives it.
                value = f.exists() ? Long.toString(f.lastModified()) : "FileDoesNotExist";
            }
            else if ("MD5".equals(prop))
            {
                if (!f.exists())
                {
                    value = "FileDoesNotExist";
                }
                else if (f.isDirectory())
                {
                    value = "-1";
                }
                else
                {
                    MessageDigest md5 = null;
                    try
                    {
                        // Every Java platform must provide the MD5 and SHA-1 MessageDigest
                        // algorithms, so the catch below is not expected to run.
                        md5 = MessageDigest.getInstance("MD5");
                        value = Checksum.computeChecksum(f, md5);
                    }
                    catch (NoSuchAlgorithmException nsae)
                    {
                        // Really, should not occur
                        value = "FileDoesNotExist";
                        // The catch reports "FileDoesNotExist" in place of the digest.
                        nsae.printStackTrace();
                    }
                }
            }
            else if ("SHA-1".equals(prop))
            {
                if (!f.exists())
                {
                    value = "FileDoesNotExist";
                }
                else if (f.isDirectory())
                {
                    value = "-1";
                }
                else
                {
                    MessageDigest sha1 = null;
                    try
                    {
                        sha1 = MessageDigest.getInstance("SHA-1");
                        value = Checksum.computeChecksum(f, sha1);
                    }
                    catch (NoSuchAlgorithmException nsae)
                    {
                        // Really, should not occur
                        value = "FileDoesNotExist";
                        nsae.printStackTrace();
                    }
                }
            }
            else if ("size".equals(prop))
            {
                // getFileSize gives -1 for directories and missing files.
                value = Long.toString(getFileSize(cont, file));
            }
            
            info[i] = value;
        }
        
        return info;
    }
    
    /**
     * @see com.ralnoro.dpro.provider.Provider#getFileListExists(com.ralnoro.dpro.common.FileList)
     */
    public boolean getFileListExists(FileList fileList)
        throws RemoteException
    {
        // A null list gives false, while an empty list gives true because the loop never runs.
        if (fileList == null)
        {
            return false;
        }
        
        boolean exists = true;
        int count = fileList.getSize();
        for (int i = 0; i < count; i++)
        {
            File file = new File(fileList.getAbsolute(i));
            // Each path is checked for access before its existence, and checking stops at the
            // first missing path.
            ensureFileIsAccessible(file);
            if (!file.exists())
            {
                exists = false;
                break;
            }
        }

        return exists;
    }
    
    /**
     * @see com.ralnoro.dpro.provider.Provider#getFileSize(ContainerContext, String)
     */
    public long getFileSize(ContainerContext cont, String file)
    throws RemoteException
    {
        // -1 covers null arguments, directories and missing files; an existing empty file gives 0.
        if ((cont == null) || (file == null))
        {
            return -1;
        }

        File f = new File(cont.getDirectory(), file);
        ensureFileIsAccessible(f);
        
        return f.isFile() ? f.length() : -1;
    }
    
    /**
     * @see com.ralnoro.dpro.provider.Provider#getHostIPAddress()
     */
    public String getHostIPAddress()
    throws RemoteException
    {
        // Field inherited from AbstractClient.
        return hostIPAddress;
    }
    
    /**
     * @see com.ralnoro.dpro.provider.Provider#getHostName()
     */
    public String getHostName()
    throws RemoteException
    {
        return hostName;
    }

    /**
     * Supplies the superclass with the log file name.
     */
    @Override
    protected String getLoggerFileName()
    {
        return LOG_FILE_NAME;
    }

    /**
     * Returns a {@link DirList} of the directories matching the
     * given {@link DirSet}.
     *
     * @param dirSet The DirSet to check
     */
    public DirList getMatchingDirs(DirSet dirSet)
    throws RemoteException
    {
        // By default, access to files like this is disabled.
        if (!getFileInfoMethodsEnabled)
        {
            // Same refusal as ensureFileIsAccessible, written inline because there is no single
            // File to pass.
            String msg = "This method has been disabled on {0}";
            String desc = MessageFormat.format(msg,
                new Object[]{getProviderName()});
            throw new RemoteException(desc);
        }
        
        try
        {
            // Any exception from the DirSet, checked or not, is wrapped in a RemoteException that
            // carries a null message.
            return dirSet.getMatchingDirs();
        }
        catch (Exception e)
        {
            throw new RemoteException(null, e);
        }
    }
    
    /**
     * @see com.ralnoro.dpro.provider.Provider#getMatchingFiles(FileSet)
     */
    public FileList getMatchingFiles(FileSet fileSet)
    throws RemoteException
    {
        // Simply call the other getMatchingFiles() method
        return getMatchingFiles(fileSet, null);
    }
    
    /**
     * @see com.ralnoro.dpro.provider.Provider#getMatchingFiles(FileSet, String)
     */
    public FileList getMatchingFiles(FileSet fileSet, String id)
    throws RemoteException
    {
        // By default, access to files like this is disabled.
        if (!getFileInfoMethodsEnabled)
        {
            // Same gate as getMatchingDirs, applied before the FileSet is consulted.
            String msg = "This method has been disabled on {0}";
            String desc = MessageFormat.format(msg,
                new Object[]{getProviderName()});
            throw new RemoteException(desc);
        }
        
        try
        {
            // The id is passed straight through to the FileSet.
            return fileSet.getMatchingFiles(id);
        }
        catch (Exception e)
        {
            throw new RemoteException(null, e);
        }
    }

    /**
     * @see com.ralnoro.dpro.provider.Provider#getMaxParallelContractCount()
     */
    public int getMaxParallelContractCount()
        throws RemoteException
    {
        // Read from the inherited controller, which holds the value set by the config file or
        // main.
        return this.controller.getMaxParallelContractCount();
    }
    
    /**
      * @see com.ralnoro.dpro.provider.Provider#getPort()
      */
    public int getPort()
    throws RemoteException
    {
        return port;        
    }
    
    /**
     * Returns the product name of this Provider, which can be overridden
     * in provider.config.  This method returns a human-readable name
     * that does not include the version; to get the version, use the
     * {@link #getProviderDPROVersion()} method.
     * 
     * @see #CONFIG_PARAM_PRODUCT_NAME
     */
    public String getProductName()
    {
        // Null when provider.config could not be read; see productName.
        return productName;
    }
    
    /**
     * Obtains a configurable property value from the DPRO server, which is
     * read in when loading the file <code>provider.config</code>
     * in the config dir.
     * 
     * @see com.ralnoro.dpro.provider.Provider#getProperty(java.lang.String)
     */
    public String getProperty(String name)
    throws RemoteException
    {
        // A null name returns null. The only keys ever stored are mail.smtp.host and
        // groovyEnabled, both holding String values, which makes the cast hold.
        if (name == null)
        {
            return null;
        }
        return (String)props.get(name);
    }
    
    /**
     * <p>Returns the Implementation-Version attribute of the manifest of the
     * jar file this class was loaded from, which identifies the specific
     * build, or null if the class was not loaded from a jar.</p>
     * 
     * @see com.ralnoro.dpro.provider.Provider#getProviderBuildVersion()
     */
    public synchronized String getProviderBuildVersion()
    throws RemoteException
    {
        // Synchronized so that concurrent first calls read the jar only once. When the class is
        // not loaded from a jar the result stays null, so the check runs again on every call.
        if (buildVersion == null)
        {
            try
            {
                URL codeBase = 
                    getClass().getProtectionDomain().getCodeSource().getLocation();
                // Only a code source whose path ends in ".jar" is opened; classes loaded from a
                // directory yield null.
                if (codeBase.getPath().endsWith(".jar"))
                {
                    JarInputStream jin = new JarInputStream(codeBase.openStream());
                    try
                    {
                        Manifest mf = jin.getManifest();
                        Attributes attrs = mf.getMainAttributes();
                        buildVersion = attrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                    }
                    finally
                    {
                        // Closed in finally so that the jar stream is released even when reading
                        // the manifest fails.
                        jin.close();
                    }
                }
            }
            catch (IOException ioe)
            {
                // An I/O failure is cached as "Unknown", so later calls do not try again.
                buildVersion = "Unknown";
            }            
        }
        return buildVersion;
    }
    
    /**
     * @see com.ralnoro.dpro.provider.Provider#getProviderDPROVersion()
     */
    public String getProviderDPROVersion()
    throws RemoteException
    {
        // The provider reports the same version string it uses as a client.
        return getClientDPROVersion();
    }

    /**
     * Returns the name of the Provider built from the host name, or the
     * IP address if the host name is not known, and the port.
     */
    public String getProviderName()
    throws RemoteException
    {
        // The host name is preferred; the IP address is used only when it is null. The final
        // format comes from ProviderFactory.createProviderName.
        String host = getHostName();
        if (host == null)
        {
            host = getHostIPAddress();
        }
        return ProviderFactory.createProviderName(host, getPort());
    }
    
    /**
     * This method uses the static method
     * {@link java.rmi.server.RemoteServer#getClientHost()} to return
     * the host of the remote client.
     * 
     * <p>
     * A non-<code>null</code> value means the current call came in via
     * RMI rather than as a local method call.
     * </p>
     */
    private String getRemoteClientIP()
    {
        String callerIP = null;
        try
        {
            // UnicastRemoteObject inherits the static getClientHost from RemoteServer. It answers
            // only on the thread that is handling an RMI call, and it throws
            // ServerNotActiveException on any other thread.
            callerIP = UnicastRemoteObject.getClientHost();
        }
        catch (ServerNotActiveException e)
        {
            // Not called via RMI, so called directly in this JVM.
            callerIP = null;
        }
        return callerIP;
    }
    
    /**
     * @see com.ralnoro.dpro.provider.Provider#getServiceInfo(java.lang.String)
     */
    public ServiceInfo getServiceInfo(String service)
    throws RemoteException
    {
        // A null name returns null without asking the factory.
        ServiceInfo info = null;
        if (service != null)
        {
            ServiceFactory sf = ServiceFactory.getInstance();
            info = sf.getServiceInfo(service);
        }
        return info;
    }
    
    /**
     * @see com.ralnoro.dpro.provider.Provider#getServiceInfosMatchingKeywords(ServiceInfosMatchingKeywordsParms)
     */
    public ServiceInfo[] getServiceInfosMatchingKeywords(ServiceInfosMatchingKeywordsParms parms)
    throws RemoteException
    {
        ServiceFactory sf = ServiceFactory.getInstance();
        
        // Sort the matching services by name, ignoring case.
        List list = sf.getServiceInfosMatchingKeywords(parms == null ? null : parms.getKeywords());
        // Case-insensitive order, so "alpha" comes before "Beta".
        Collections.sort(list, new SameHostServiceInfoComparator(false));
        
        int count = (list == null ? 0 : list.size());
        ServiceInfo[] infos = new ServiceInfo[count];
        // The array is sized exactly to the list, so toArray fills it in place and returns it.
        infos = (ServiceInfo[])((ServiceInfo[])list.toArray(infos));
        return infos;
    }

    /**
     * @see com.ralnoro.dpro.provider.Provider#getStartTime()
     */
    public long getStartTime()
    throws RemoteException
    {
        return serverStartMillis;
    }
    
    /**
     * @see com.ralnoro.dpro.provider.Provider#getStoredContractInfosMatchingKeywords(StoredContractInfosMatchingKeywordsParms)
     */
    public ContractInfo[] getStoredContractInfosMatchingKeywords(StoredContractInfosMatchingKeywordsParms parms)
    throws RemoteException
    {
        // Returns copies rather than the stored entries: each match becomes a new ContractInfoImpl
        // carrying this provider's name, and the entries in storedContractList are left unchanged.
        List list = new ArrayList();
        
        String[] keywords = parms == null ? null : parms.getKeywords();

        Iterator i = storedContractList.iterator();
        while (i.hasNext())
        {
            ContractInfo info = (ContractInfo)i.next();
            
            // Null keywords match every stored contract.
            if ((keywords == null) || info.matchesKeywords(keywords))
            {
                // Return a copy that names this provider
                ContractInfoImpl temp = new ContractInfoImpl(info.getDirectory(), info.getFileName());
                temp.setDisplayName(info.getDisplayName());
                temp.setDescription(info.getDescription());
                temp.setKeywords(info.getKeywords());
                temp.setProvider(getProviderName());                
                list.add(temp);
            }
        }
        
        int count = list.size();
        ContractInfo[] infos = new ContractInfo[count];
        infos = (ContractInfo[])((ContractInfo[])list.toArray(infos));
        return infos;
    }
    
    /**
     * @see com.ralnoro.dpro.provider.Provider#getSupportsChecksumType(String)
     */
    public boolean getSupportsChecksumType(String type)
    throws RemoteException
    {
        // The answer comes from Checksum's list of supported algorithm names.
        return Checksum.isSupportedAlgorithm(type);
    }
    
    /**
     * @see com.ralnoro.dpro.provider.Provider#getSupportsEncoding(String)
     */
    public boolean getSupportsEncoding(String charset)
    throws RemoteException
    {
        // False for null. Charset.isSupported throws IllegalCharsetNameException for a malformed
        // name, and that case is also reported as false.
        boolean supported = false;
        if (charset != null)
        {
            try
            {
                supported = Charset.isSupported(charset);
            }
            catch (IllegalCharsetNameException icne)
            {
               // An invalid character set name, so return false
               supported = false;
            }
        }
        return supported;
    }
    
    /**
     * Returns the temporary directory for use in installing DPRO updates, or
     * null if none has been set.
     * 
     * @return the updater temporary directory
     */
    public File getUpdaterTempDir()
    {
        return updaterTempDir;
    }
    
    /**
     * @see com.ralnoro.dpro.provider.Provider#getUpTime()
     */
    public long getUpTime()
    throws RemoteException
    {
        // Whole seconds: integer division truncates, so 2999 ms of uptime reports 2.
        long ms = System.currentTimeMillis() - this.serverStartMillis;
        return ms / 1000L;
    }

    /**
     * Reports a message-handling failure to stderr with its trace and to the logger twice, once
     * without the exception and once with it.
     */
    @Override
    protected void handleHandleMessageError(String desc, Exception e)
    {
        System.err.println(desc);
        e.printStackTrace();
        logger.severe(desc);
        logger.log(Level.SEVERE, desc, e);
    }
    
    /**
     * This method handles installing the updates, if possible, and for any
     * step that fails will pass back an UpdatesRequestError.
     * 
     * @param urp
     * @return the UpdatesRequestError object describing why the updates
     * were not installed.
     * @throws Exception
     */
    private UpdatesRequestError handleInstallUpdates(UpdatesRequestParms urp)
    throws Exception
    {
        // Steps: check the request, check the clone directory, find DPRO_Updates.zip in the update
        // container, unzip it into a new temporary directory, copy the install into the updater
        // temp directory by contract, then start the updater script from that copy and wait for
        // it. Expected failures come back as an UpdatesRequestError; exceptions from starting or
        // waiting on the process propagate.
        debugShutdownMessage("Entering ProviderImpl.handleInstallUpdates()");
        
        ContainerContext updateCC = urp.getUpdateContainerContext();
        if (updateCC == null)
        {
            String text = "INTERNAL ERROR: updateCC==null; no updates to install";
            debugShutdownMessage(text);
            UpdatesRequestError urr = new UpdatesRequestErrorImpl(text);
            return urr;
        }
        File dproCloneDir = getUpdaterTempDir();
        if (dproCloneDir == null)
        {
            String text = "INTENRAL ERROR: null updatesTempDir";
            debugShutdownMessage(text);
            UpdatesRequestError urr = new UpdatesRequestErrorImpl(text);
            return urr;
        }

        File updatesZipDir = new File(updateCC.getDirectory());
        // The archive must be in the update container's directory and have exactly this name.
        File updatesZip = new File(updatesZipDir, "DPRO_Updates.zip");
        if (!updatesZip.isFile())
        {
            String text = "ERROR: Update zip file " +
                updatesZip.getAbsolutePath() + " not found";
            debugShutdownMessage(text);
            UpdatesRequestError urr = new UpdatesRequestErrorImpl(text);
            return urr;
        }

        // Create temporary directory and unzip updates
        File updatesDir = null;
        try
        {
            // createTempFile reserves a unique name; deleting the file and calling mkdir at the
            // same path turns it into a directory.
            updatesDir = File.createTempFile("dpro_Updates_", ".tmp");
            if (!updatesDir.delete() || !updatesDir.mkdir())
            {
                String text = "ERROR: Cannot create temporary directory: " +
                    updatesDir.getAbsolutePath();
                debugShutdownMessage(text);
                UpdatesRequestError urr = new UpdatesRequestErrorImpl(text);
                return urr;
            }
            Unzip.unzip(updatesZip, updatesDir, null, true);
        }
        catch (IOException ioe)
        {
            String text = "ERROR: Cannot unzip updates zip: " + ioe.toString();
            debugShutdownMessage(text);
            UpdatesRequestError urr = new UpdatesRequestErrorImpl(text);
            return urr;
        }

        debugShutdownMessage("... Running contract to copy DPRO install");
        // The install is copied into the updater temp directory. The script launched below is
        // taken from this copy, while -installToUpdateDir points it at the installed directory.
        ContractCompletedMessage ccm = cloneDPROInstall(dproCloneDir.getAbsolutePath());
        // A timeout is handled the same way as an error; either one aborts before any process
        // starts.
        if (ccm.isError() || ccm.isTimeout())
        {
            debugShutdownMessage("... Error running DPRO install copy contract");
            ErrorInfo ei = ccm.getErrorInfo();
            debugShutdownMessage("... ... error message: " + (ei == null ? "null" : ei.getErrorMessage()));
            debugShutdownMessage("... ... error stack trace: " + (ei == null ? "null" : ei.getErrorStackTrace()));
            String text = "ERROR: Error or timeout running DPRO install copy contract: " + (ei == null ?
                "null" : ei.getErrorMessage());
            UpdatesRequestError urr = new UpdatesRequestErrorImpl(text);
            return urr;
        }
        
        // Now start the program that will perform the updates.  If it works
        // successfully, it will end this Provider process.
        String program = dproCloneDir.getAbsolutePath() +
            File.separatorChar + "Admin" + File.separatorChar +
            "bin" + File.separatorChar +
            "updater." + (DProUtil.osIsWindows() ? "bat" : "sh");
        List command = new ArrayList();
        command.add(program);
        command.add(dproCloneDir.getAbsolutePath());
        command.add("-port");
        // The updater receives this provider's port, its ping limit, the install directory, the
        // unzipped updates directory and the logging level as separate arguments; -restart,
        // -sleepBeforeRestart and -deleteOldInstall are added only when the request or
        // configuration asks for them.
        command.add("" + this.port);
        if (urp.getRestartServer())
        {
            command.add("-restart");
            if (updaterRestartSleepSeconds > 0)
            {
                command.add("-sleepBeforeRestart");
                command.add(Integer.toString(updaterRestartSleepSeconds));
            }
        }
        command.add("-pingAttempts");
        command.add(Integer.toString(urp.getMaxPingAttempts()));
        command.add("-installToUpdateDir");
        command.add(DProEnvironment.getInstallDirectory());
        command.add("-update");
        command.add("-updatesDir");
        command.add(updatesDir.getAbsolutePath());
        if (urp.getRemoveOldInstallWhenUpdating())
        {
            command.add("-deleteOldInstall");
        }
        command.add("-loggingLevel");
        command.add("FINEST");
        ProcessBuilder builder = new ProcessBuilder(command);
        // Merging stderr into stdout lets everything the updater prints be collected in one
        // buffer.
        builder.redirectErrorStream(true);
        // The updater runs with the cloned install as its working directory.
        builder.directory(dproCloneDir);

        debugShutdownMessage("... Updater client process will run in directory: " +
            builder.directory().getAbsolutePath());
        
        Process proc = null;
        String commandStr = ExternalProcessUtil.createCommandString(command);
        debugShutdownMessage("... Launching updater client command: " + commandStr);
        try
        {
            proc = builder.start();
            StringBuilder outputBuf = new StringBuilder();
            // Any return from waitFor is treated as an error, with the exit code and the collected
            // output added to the message.
            int rc = ExternalProcessUtil.waitFor(proc, null, null, outputBuf, null);
            String text = "ERROR: Updater client process ended, but parent still alive!  rc=" + rc;
            if (outputBuf.length() > 0)
            {
                text += "; output:\n" + outputBuf.toString();
            }
            debugShutdownMessage(text);
            UpdatesRequestError urr = new UpdatesRequestErrorImpl(text);
            return urr;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The child process is destroyed on any exception before the exception is rethrown.
            if (proc != null)
            {
                proc.destroy();
                proc = null;
            }
            throw e;
        }
    }
    
    /**
     * Runs a contract and blocks until its completion message arrives.
     * 
     * @param parms
     * @return the contract's completion message
     */
    private ContractCompletedMessage _honorContractInternalBlocking(HonorContractParms parms)
    {
        // Starts the contract on the controller directly, so the shutdown and allowed-contract
        // checks in honorContract do not apply.
        HonorContractContext hcc = controller.honorContract(parms, true);

        Message message = null;
        do
        {
            // Every message other than the completion message is discarded.
            message = controller.getNextMessage(hcc);
        }
        while (!(message instanceof ContractCompletedMessage));
        
        ContractCompletedMessage ccm = (ContractCompletedMessage)message;
        return ccm;
    }
      
    /**
      * @see com.ralnoro.dpro.provider.Provider#honorContract(com.ralnoro.dpro.controller.HonorContractParms)
      */
    public HonorContractContext honorContract(HonorContractParms parms)
    throws RemoteException
    {
        // The status check holds the monitor only for the test itself; the contract is started
        // after the lock is released.
        synchronized(this)
        {
            // Refuse new contracts once shutdown is under way.
            if (shutdownStatus > SHUTDOWN_STATUS_PENDING)
            {
                String desc =
                    msg.getString("Error.HonorContract.ShuttingDown.fmt.txt");
                desc = MessageFormat.format(desc,
                    new Object[]{parms.getContract(), getProviderName()});
                throw new RemoteException(desc);
            }
        }
        
        // With runAnyContract false, the requested path must equal the full path of a stored
        // contract as text: exactly on '/' systems, ignoring case on '\' systems. For example,
        // "C:\Dpro\a.xml" matches "c:\dpro\A.xml" on Windows, but "/x/./a.xml" does not match
        // "/x/a.xml" anywhere.
        if (!runAnyContract)
        {
            boolean okToRun = false;
            String contract = parms.getContract();
            for (int i = 0; i < storedContractList.size(); i++)
            {
                ContractInfo info = (ContractInfo)storedContractList.get(i);
                String stored = info.getFileFullPath();
                
                // On Windows ignore case, else demand an exact match.
                if ((File.separatorChar == '/') && stored.equals(contract))
                {
                    okToRun = true;
                    break;
                }
                if ((File.separatorChar == '\\') && stored.equalsIgnoreCase(contract))
                {
                    okToRun = true;
                    break;
                }
            }
            if (!okToRun)
            {
                String desc = "You are not allowed to run contract {0} on server {1}";
                desc = MessageFormat.format(desc,
                    new Object[]{parms.getContract(), getProviderName()});
                throw new RemoteException(desc);
            }
        }
        try
        {
            // Any exception from the controller is wrapped in a RemoteException, keeping its
            // message and cause.
            return controller.honorContract(parms, true);
        }
        catch (Exception e)
        {
            throw new RemoteException(e.getMessage(), e);
        }
    }

    /**
     * @see com.ralnoro.dpro.provider.Provider#installUpdates(UpdatesRequestParms)
     */
    public UpdatesRequestError installUpdates(UpdatesRequestParms urp)
    throws RemoteException
    {
        debugShutdownMessage("Entering ProviderImpl.installUpdates()");
        
        // With remote shutdown disabled, the request is answered with reason code 1 and nothing
        // else happens.
        if (!isRemoteShutdownEnabled())
        {
            String desc =
                msg.getString("Error.CannotShutDownProvider.fmt.txt");
                desc = MessageFormat.format(desc,
                    new Object[]{getProviderName()});
            debugShutdownMessage(desc);
            debugShutdownMessage("Exiting ProviderImpl.installUpdates()");
            UpdatesRequestErrorImpl srr = new UpdatesRequestErrorImpl();
            srr.setUpdatesNotInstalledReason(1);
            return srr;
        }
        
        // See if the shutdown has not already started
        synchronized(this)
        {
            // Only an active provider may start an update; a concurrent second request sees a
            // later status and gets reason code 0.
            if (this.shutdownStatus > SHUTDOWN_STATUS_ACTIVE)
            {
                debugShutdownMessage("... shutdown already in progress!");
                debugShutdownMessage("Exiting ProviderImpl.installUpdates()");
                UpdatesRequestErrorImpl srr = new UpdatesRequestErrorImpl();
                srr.setUpdatesNotInstalledReason(0);
                return srr;
            }
            // Pending still lets honorContract and external service requests through while the
            // update is prepared.
            this.shutdownStatus = SHUTDOWN_STATUS_PENDING;
        }
         
        debugShutdownMessage("... Update request accepted.  Update installation pending.");
        debugShutdownMessage("... Update parms: " + urp);
        
        boolean shutdownTried = false;
        UpdatesRequestError urr = null;
        // A request that carries an update container installs updates; a null request, or one
        // without a container, shuts the server down.
        if ((urp != null) && (urp.getUpdateContainerContext() != null))
        {
            shutdownTried = true;
            debugShutdownMessage("... Calling handleInstallUpdates()");
            try
            {
                urr = handleInstallUpdates(urp);
            }
            catch (RemoteException re)
            {
                // A RemoteException passes through unchanged; every other exception is wrapped.
                throw re;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new RemoteException(e.getMessage(), e);
            }
            finally
            {
                // The status returns to active whether handleInstallUpdates returns an error or
                // throws.
                synchronized(this)
                {
                    this.shutdownStatus = SHUTDOWN_STATUS_ACTIVE;
                }
            }
        }
        
        if (!shutdownTried)
        {
            debugShutdownMessage("... No updates to install; just shutting down.");
            // shutdownServer ends the JVM through System.exit or WrapperManager.stop, because
            // remote shutdown was confirmed enabled above.
            shutdownServer();
        }
        else
        {
            synchronized(this)
            {
                this.shutdownStatus = SHUTDOWN_STATUS_ACTIVE;
            }
        }
        
        // Null when there was nothing to install; otherwise the error from handleInstallUpdates.
        return urr;
    }

    /**
     * Checks whether a remote client may use the given container directory.
     * 
     * @param dir
     * @return true if the directory is allowed
     */
    protected boolean isAllowableContainerDir(String dir)
    {
        // Null and relative paths are never allowed.
        if (dir == null)
        {
            return false;
        }
        

        File testDir = new File(dir);
        
        if (!testDir.isAbsolute())
        {
        	return false;
        }
        
        // Restriction applies: the path must lie under the directory of one of the stored contract
        // definition files.
        if (restrictContainerLocations)
        {
            // Only existing directories under a stored contract
            // definition file's directory are allowed.
            String[] scs = DProEnvironment.getStoredContractDefinitionFiles();
            
            int count = (scs == null ? 0 : scs.length);
            for (int i = 0; i < count; i++)
            {
                // Example: a definition file "/opt/dpro/Contract/defs.xml" gives
                // "/opt/dpro/Contract", under which "/opt/dpro/Contract/work/c1" qualifies.
                File scDir = new File(scs[i]).getParentFile().getAbsoluteFile();
                try
                {
                    if (DProUtil.isParentDir(scDir, testDir))
                    {
                        // The first definition directory that contains the path decides the
                        // result, and the path must already exist.
                        return testDir.exists();
                    }
                }
                catch (IOException ioe)
                {
                    // Nothing
                }
            }
            
            // If we get here, they are not allowed to look at stuff outside of stored
            // contract directories!
            return false;
        }
        
        // Without the restriction, any absolute path is accepted.
        return true;
    }
    
    /**
     * Read by installUpdates, shutdown and shutdownServer.
     */
    public boolean isRemoteShutdownEnabled()
    {
        return remoteShutdownEnabled;
    }

    /**
     * Currently all clients are supported.
     */
    public boolean isSupportedClient(String clientVersion)
    {
        // createContainerContext refuses the request when this returns false.
        return true;
    }

    /**
     * <p>
     * Called in the constructor (thus once at Provider startup time).
     * Reads in a file called <code>provider.config</code> in the config
     * directory and sets the configured flags and properties.
     * </p>
     */
    protected void loadConfigFile()
    throws IOException
    {
        // Missing keys leave the defaults set by the constructor; a key can only change a setting,
        // not reset it.
        File configFile = new File(DProEnvironment.getConfigDirectory(), CONFIG_FILE);
        
        try
        {
            logger.info(msg.getString("Logger.ParsingConfig.txt"));
            // This local Properties variable shadows the props field, so the field is written
            // through this.props below.
            Properties props = new Properties();
            BufferedInputStream in = new BufferedInputStream(
                new FileInputStream(configFile));
            // Properties.load reads ISO 8859-1 text with key=value or key:value lines.
            props.load(in);
            in.close();
            
            // Written to props after the loop, so "groovyEnabled" is always present after a
            // successful parse, as "false" when the key is absent.
            String groovyEnabled = "false";
            
            // Each key is handled on its own, so the order of lines in the file does not change
            // the outcome.
            Iterator i = props.keySet().iterator();
            while (i.hasNext())
            {
                String key = (String)i.next();
                String value = props.getProperty(key);
                
                if (CONFIG_PARAM_PRODUCT_NAME.equals(key))
                {
                    productName = value;
                }
                else if (CONFIG_PARAM_GROOVY_ENABLED.equals(key))
                {
                    // Boolean.parseBoolean gives true only for "true" in any letter case, so a
                    // value such as "yes" stores "false".
                    if ((value != null) && !"".equals(value))
                    {
                        // Set this now, but push it into the props Map later.
                        groovyEnabled = "" + Boolean.parseBoolean(value);
                    }
                }
                else if (CONFIG_PARAM_PUT_FILE_ENABLED.equals(key))
                {
                    if ((value != null) && !"".equals(value))
                    {
                        // An empty value leaves the previous setting in place; any text other than
                        // "true" sets false.
                        putFileEnabled = Boolean.parseBoolean(value);
                    }
                }
                else if (CONFIG_PARAM_GET_FILE_ENABLED.equals(key))
                {
                    if ((value != null) && !"".equals(value))
                    {
                        getFileInfoMethodsEnabled = Boolean.parseBoolean(value);
                    }
                }
                else if (CONFIG_PARAM_ALLOW_REMOTE_SERVICE_REQUESTS.equals(key))
                {
                    if ((value != null) && !"".equals(value))
                    {
                        allowRemoteServiceRequests = Boolean.parseBoolean(value);
                    }
                }
                else if (CONFIG_PARAM_RUN_ANY_CONTRACT.equals(key))
                {
                    if ((value != null) && !"".equals(value))
                    {
                        runAnyContract = Boolean.parseBoolean(value);
                    }
                }
                else if (CONFIG_PARAM_RESTRICT_CONTAINER_LOCS.equals(key))
                {
                    if ((value != null) && !"".equals(value))
                    {
                        restrictContainerLocations = Boolean.parseBoolean(value);
                    }
                }
                else if (CONFIG_PARAM_LOGGING_LEVEL.equals(key))
                {
                    String level = value;
                    if ((level != null) && !"".equals(level))
                    {
                        try
                        {
                            Level logLevel = Level.parse(level);
                            // Level.parse accepts level names such as "FINE" or integer values
                            // such as "500"; anything else is logged and the level is left
                            // unchanged.
                            setLoggingLevel(logLevel);
                        }
                        catch (Exception e)
                        {
                            String desc = msg.getString("Logger.LoggingLevelError.fmt.txt");
                            desc = MessageFormat.format(desc,
                                new Object[]{level});
                            logger.severe(desc);
                        }
                    }
                }
                else if (CONFIG_PARAM_MAIL_SMTP_SERVER.equals(key))
                {
                    String server = value;
                    if (server != null)
                    {
                        // Surrounding whitespace is removed, and a value that is blank after
                        // trimming is ignored.
                        server = server.trim();
                        if (!"".equals(server))
                        {
                            this.props.put(PROP_SMTP_SERVER, server);
                        }
                    }
                }
                else if (CONFIG_PARAM_PARALLEL_COUNT.equals(key))
                {
                    String parallelStr = value;
                    if ((parallelStr != null) && !"".equals(parallelStr))
                    {
                        try
                        {
                            int parallel = Integer.parseInt(parallelStr);
                            // A negative number goes through the same catch as a parse error, so
                            // "-1" and "abc" are logged alike and the count is left unchanged.
                            if (parallel < 0)
                            {
                                throw new NumberFormatException();
                            }
                            setMaxParallelContractCount(parallel);
                        }
                        catch (NumberFormatException nfe)
                        {
                            String desc = msg.getString("Logger.ParallelCountError.fmt.txt");
                            desc = MessageFormat.format(desc,
                                new Object[]{parallelStr});
                            logger.severe(desc);
                        }
                    }
                }
                else if (CONFIG_PARAM_REMOTE_SHUTDOWN_ENABLED.equals(key))
                {
                    String remoteShutdownStr = value;
                    if ((remoteShutdownStr != null) && !"".equals(remoteShutdownStr))
                    {
                        boolean enabled = Boolean.parseBoolean(remoteShutdownStr);
                        // The setter logs the new value; main can still override it afterwards.
                        setRemoteShutdownEnabled(enabled);
                    }
                }
                else if (CONFIG_PARAM_SHUTDOWN_CONTRACT_WAIT.equals(key))
                {
                    String temp = value;
                    if ((temp != null) && !"".equals(temp))
                    {
                        try
                        {
                            int wait = Integer.parseInt(temp);
                            if (wait < 0)
                            {
                                throw new NumberFormatException(CONFIG_PARAM_SHUTDOWN_CONTRACT_WAIT);
                            }
                            // Passed on to the inherited controller.
                            controller.setShutdownWaitTime(wait);
                        }
                        catch (NumberFormatException nfe)
                        {
                            String desc = msg.getString("Logger.ShutdownContractWaitError.fmt.txt");
                            desc = MessageFormat.format(desc,
                                new Object[]{temp});
                            logger.severe(desc);
                        }
                    }
                }
                else if (CONFIG_PARAM_UPDATER_RESTART_SLEEP.equals(key))
                {
                    String temp = value;
                    if ((temp != null) && !"".equals(temp))
                    {
                        try
                        {
                            int wait = Integer.parseInt(temp);
                            if (wait < 0)
                            {
                                throw new NumberFormatException(CONFIG_PARAM_UPDATER_RESTART_SLEEP);
                            }
                            // Zero is accepted, and it leaves -sleepBeforeRestart off the updater
                            // command.
                            updaterRestartSleepSeconds = wait;
                        }
                        catch (NumberFormatException nfe)
                        {
                            String desc = "Invalid updater restart sleep time: {0}";
                            desc = MessageFormat.format(desc, new Object[]{temp});
                            logger.severe(desc);
                        }
                    }
                }
                else if (CONFIG_PARAM_UPDATER_TEMP_DIR.equals(key))
                {
                    String updaterTempDir = value;
                    if ((updaterTempDir != null) && !"".equals(updaterTempDir))
                    {
                        // The path is kept as given; it is not checked for existence here.
                        setUpdaterTempDir(new File(updaterTempDir));
                    }
                }
                else if (key.startsWith("ReadOnlyVar._"))
                {
                    // Empty values are skipped.
                    if (!"".equals(value))
                    {
                        // This is a read-only variable, so add it
                        String varName = key.substring(key.indexOf('_'));
                        // varName keeps the underscore: "ReadOnlyVar._home" gives "_home", since
                        // indexOf finds the first '_' at index 12.
                        try
                        {
                            // Registered as a read-only global variable on the controller; an
                            // UnsupportedOperationException from that call is logged with the
                            // variable name, and loading continues.
                            controller.addGlobalVariable(varName, value, true);
                        }
                        catch (UnsupportedOperationException uoe)
                        {
                            String desc = DProUtil.formatString(
                                msg, "Logger.ReadOnlyVarAlreadyHasValue.fmt.txt", varName);
                            logger.severe(desc);
                        }
                    }
                }
                else
                {
                    // Unknown keys are logged with the file path, key and value, and loading
                    // continues.
                    String desc = msg.getString("Logger.UnknownProperty.fmt.txt");
                    desc = MessageFormat.format(desc,
                        new Object[]{configFile.getAbsolutePath(), key, value});
                    logger.severe(desc);
                }
            }
            
            // Defaults, if needed
            if ((productName == null) || "".equals(productName))
            {
                // The default applies when the key is absent or empty.
                productName = DEFAULT_PRODUCT_NAME;
            }

            this.props.put("groovyEnabled", groovyEnabled);
            
            logger.info(msg.getString("Logger.DoneParsingConfig.txt"));
        }
        catch (IOException ioe)
        {
            // Logged and rethrown; the constructor catches it and carries on.
            String desc = msg.getString("Error.ConfigFile.fmt.txt");
            desc = MessageFormat.format(desc,
                new Object[]{configFile.getAbsolutePath(), ioe.getMessage()});
            logger.severe(desc);
            throw ioe;
        }
    }

    /**
     * @see com.ralnoro.dpro.provider.Provider#poll(HonorContractContext)
     */
    public Message poll(HonorContractContext context)
    throws RemoteException
    {
        // Returns the controller's next message for the given contract context.
        return controller.getNextMessage(context);
    }
    
    /**
     * A null message exits without printing. Because System.exit does not return, the loop in main
     * never uses the missing option value.
     */
    private static void printErrorAndExit(String message, int rc)
    {
        if (message != null)
        {
            System.err.println(message);
        }
        System.exit(rc);
    }

    /**
     * <p>Prompting for input is not supported by the Provider.</p>
     */
    public String promptForInput(InputPromptInfo info)
    throws IOException
    {
        // Any call throws an IOException, whatever the prompt.
        String desc = msg.getString("Error.PromptForInputUnsupported.fmt.txt");
        throw new IOException(desc);
    }
    
    /**
     * Copies the passed-in file contents to the specified destination path.  The
     * destination may be a directory if the <code>isDir</code> flag is
     * set.
     * 
     * @param path The absolute path of the file or directory to write to
     * @param isDir true if the path names a directory.
     * @param oldFileName If isDir is true, the name of the file to create
     * in that directory.
     * @param contents The file contents to write
     * @return The name of the written file: the last part of <code>path</code>
     * if <code>isDir</code> is false, or <code>oldFileName</code> if it is true.
     */
    public String putFile(String path, boolean isDir, String oldFileName,
        FileContents contents)
    throws RemoteException, IOException
    {
        // The upload switch applies only to a provider with a real, positive port; one built with
        // the dummy port accepts uploads regardless.
        if ((getPort() > 0) && !putFileEnabled)
        {
            String desc =
                "Copying files to Deployment Tester Server {0} is not allowed";
                desc = MessageFormat.format(desc, new Object[]{getProviderName()});
            throw new IOException(desc);
        }
        String fileNameToReturn = null;
        
        File toFile = new File(path);
        // Relative destinations are refused.
        if (!toFile.isAbsolute())
        {
            String desc = msg.getString("Error.AbsolutePathRequired.txt");
            throw new RemoteException(desc);
        }
        
        if (isDir)
        {
            // Example: path "/w/in" with isDir true and oldFileName "a.txt" writes "/w/in/a.txt"
            // and returns "a.txt"; with isDir false it writes "/w/in" and returns "in".
            toFile = new File(toFile, oldFileName);
            fileNameToReturn = oldFileName;
        }
        else
        {
            fileNameToReturn = toFile.getName();
        }
        
        // Make sure parent dir exists
        File parentDir = toFile.getParentFile();
        if (parentDir != null)
        {
            // The result of mkdirs is ignored; if the parent cannot be created, opening the stream
            // below fails.
            parentDir.mkdirs();
        }
        
        // An existing file at the destination is truncated and replaced.
        BufferedOutputStream out = new BufferedOutputStream(
            new FileOutputStream(toFile));
        try
        {
            if (contents.isCompressed())
            {
                // The CRC-32 is computed over the uncompressed bytes as they are written and
                // compared with the value the sender recorded; a mismatch becomes an IOException.
                CRC32 crc32 = new CRC32();
                FileContentsFactory.uncompressContents(contents.getContents(), out, crc32);
            
                // Verify result
                if (crc32.getValue() != contents.getUncompressedCRC32())
                {
                    String key = "Error.IncorrectCRC32.fmt.txt";
                    String desc = DProUtil.formatString(msg, key, new Object[]{
                        toFile.getAbsolutePath(), 
                        "" + crc32.getValue(),
                        "" + contents.getUncompressedCRC32()
                    });
                    throw new IOException(desc);
                }
            }
            else
            {
                // Uncompressed contents are written in a single call.
                out.write(contents.getContents());
            }
        }
        finally
        {
            // Closed in finally, so the stream is released on a CRC mismatch or a write error as
            // well.
            out.close();
        }
        
        return fileNameToReturn;
    }
    
    /**
     * @see com.ralnoro.dpro.provider.Provider#serviceRequest(ServiceRequestParms)
     */
    public ServiceResults serviceRequest(ServiceRequestParms parms)
    throws RemoteException, ServiceFailedException
    {
        // The entry point for external callers; internal is false, so the shutdown and
        // remote-request checks apply.
        return serviceRequestImpl(parms, false);
    }
    
    /**
     * Runs a service request.  With <code>internal==true</code> the request
     * comes from within this class, so it is not refused because of a
     * pending shutdown or because <code>allowRemoteServiceRequests==false</code>.
     * 
     * @param parms
     * @param internal
     * @return the service results, or null if they are not to be returned
     * @throws RemoteException
     * @throws ServiceFailedException
     */
    private ServiceResults serviceRequestImpl(ServiceRequestParms parms,
        boolean internal)
    throws RemoteException, ServiceFailedException
    {
        // Refuse external service requests once shutdown is under way.
        if (!internal)
        {
            // External requests are refused once shutdown is in progress or completed; internal
            // requests from shutdown itself get through.
            synchronized(this)
            {
                if (this.shutdownStatus > SHUTDOWN_STATUS_PENDING)
                {
                    String desc =
                        msg.getString("Error.Service.ShuttingDown.fmt.txt");
                    desc = MessageFormat.format(desc,
                        new Object[]{parms.getServiceName(), getProviderName()});
                    throw new ServiceFailedException(desc);
                }
            }
        }

        // Make sure the container passed back to us is valid
        ContainerContext container = parms.getContainerContext();
        // A container is valid when it is open or when its contract ID is "_default", which
        // bypasses the open-container check.
        synchronized(CC_LOCK)
        {
            if (!containerContexts.contains(container) &&
                !"_default".equals(container.getContractID()))
            {
                String desc = "{0}: There is no open container on {1} with ID {2}";
                desc = MessageFormat.format(desc,
                    new Object[]{parms.getServiceName(),
                        getProviderName(), container.getContractID()});
                throw new ServiceFailedException(desc);
            }
            
            // Unless allowed, refuse services for remote clients or
            // containers created by remote clients.
            if (!internal && !allowRemoteServiceRequests)
            {
                // A request counts as remote when the container was created over RMI (a non-null
                // stored IP) or the current call itself arrived over RMI.
                String ip = (String)containerToClientIP.get(container);
                boolean fromRemoteClient = (ip != null);
                fromRemoteClient |= (getRemoteClientIP() != null);
                if (fromRemoteClient)
                {
                    System.out.println("DEBUG: From remote client (" +
                        ip + ", " + getRemoteClientIP() + ", " + getHostIPAddress() + ")");
                    String msg = "{0}: Deployment Tester Server {1} does not allow remote Service calls";
                    msg = MessageFormat.format(msg,
                        new Object[]{parms.getServiceName(), getProviderName()});
                    throw new ServiceFailedException(msg);
                }
            }
        }

        // The timeout is in seconds; negative values are replaced below.
        String serviceName = parms.getServiceName();
        long timeout = parms.getTimeout();         
        boolean failIfFailure = parms.getFailIfFailure();
        boolean failIfTimeout = parms.getFailIfTimeout();
        
        // This map is the same object held by the ServiceParms later handed to the service, so the
        // removals below decide which keys the service sees.
        SerializableMap serviceParams = parms.getServiceParameters().getParams();

        if (logger.isLoggable(Level.FINER))
        {
            String desc = msg.getString("Logger.ServiceRequest.fmt.txt");
            desc = MessageFormat.format(desc,
                new Object[]{serviceName, parms.getClientDPROVersion()});
            logger.finer(desc);
        }
        
        // Look up the service
        ServiceFactory serviceFactory = ServiceFactory.getInstance();
        // The service instance comes from the shared ServiceFactory by name.
        DProService service = serviceFactory.createService(serviceName);
        
        // Set any service parameters.
        String resultsID = null;
        FileSet outputFileSet = null;
        String serviceLog = null;
        // Parameters are given to the service only when the map holds at least one entry; with a
        // null or empty map, setParameters is never called.
        if ((serviceParams != null) && !serviceParams.isEmpty())
        {            
            // Certain parameters are handled here and not passed on
            // to the service.
            Object temp = serviceParams.get(SERVICE_PARAM_RESULTS_ID);
            // Only a String value is taken; any other type stays in the map and reaches the
            // service.
            if (temp instanceof String)
            {
                resultsID = (String)temp;
                serviceParams.remove(SERVICE_PARAM_RESULTS_ID);
            }

            // An "_outputFileSet" FileSet is also taken out; after the run it is evaluated to list
            // the output files.
            temp = serviceParams.get("_outputFileSet");
            if (temp instanceof FileSet)
            {
                outputFileSet = (FileSet)temp;
                serviceParams.remove("_outputFileSet");
            }
            
            // Name of a log file to write the service results to
            temp = serviceParams.get(SERVICE_PARAM_SERVICE_LOG);
            // Only a String log name is removed and used.
            if (temp instanceof String)
            {
                serviceLog = (String)temp;
                serviceParams.remove(SERVICE_PARAM_SERVICE_LOG);
            }
            
            // Pass the ServiceParms object directly to the service.
            service.setParameters(parms.getServiceParameters());
        }
        
        // If it's negative (including -1, the default), use the service's default.
        if ((timeout == -1) || (timeout < 0))
        {
            // Every negative timeout, -1 included, becomes the service's default, which may itself
            // be zero or less.
            timeout = service.getDefaultTimeout();
        }
        
        debugTimeoutMessage("About to run service: " + serviceName);
        
        try
        {
            ServiceResultsImpl results = null;
            
            // Timing starts just before the run, so it includes thread start and join overhead on
            // the timed path.
            long start = System.nanoTime();
            // A timeout of zero or less runs the service in the caller's thread with no time
            // limit.
            if (timeout <= 0)
            {
                debugTimeoutMessage("No timeout; running service in current thread");
                try
                {
                    // A ServiceFailedException is rethrown when failIfFailure is set and otherwise
                    // becomes results with status 1; any other exception is always wrapped and
                    // thrown.
                    results = (ServiceResultsImpl)service.runService(container, logger);
                }
                catch (ServiceFailedException sfe)
                {
                    if (failIfFailure)
                    {
                        throw sfe;
                    }
                    results = createFakeServiceResults(service, container, 1);
                }
                catch (Exception e)
                {
                    ServiceFailedException sfe =
                        wrapUnhandledServiceException(service, e);
                    throw sfe;
                }
            }
            else
            {
                debugTimeoutMessage("Timeout: " + timeout + " seconds; running service in separate thread");
                // Example: a timeout of 30 seconds makes join wait up to 30000 ms.
                long millis = timeout * 1000L;
                // A new thread is started for each timed request; it stores its outcome for
                // getResults.
                TimedServiceThread t = new TimedServiceThread(service, container, logger);
                t.start();
                try
                {
                    // join returns as soon as the thread ends or the time runs out, whichever
                    // comes first.
                    t.join(millis);
                }
                catch (InterruptedException ie)
                {
                    // If the waiting thread is interrupted, the worker is interrupted too and the
                    // request fails, whatever failIfTimeout says.
                    t.interrupt();
                    String desc = msg.getString("JoinInterrupted.fmt.txt");
                    desc = MessageFormat.format(desc,
                        new Object[]{serviceName, "" + timeout});
                    debugTimeoutMessage(desc);
                    throw new ServiceFailedException(desc, ie);
                }
                
                // Still running after the wait means a timeout. interrupt only asks the service to
                // stop, so the thread may keep running after this method has returned.
                if (t.isAlive())
                {
                    t.interrupt();
                    if (failIfTimeout)
                    {
                        // Interrupt the thread, then throw an exception.
                        String desc = msg.getString("Service.TimedOut.fmt.txt");
                        desc = MessageFormat.format(desc,
                            new Object[]{serviceName, "" + timeout});
                        debugTimeoutMessage(desc);
                        throw new ServiceTimedOutException(desc, timeout);
                    }
                    else
                    {
                        // A tolerated timeout becomes results with status 2.
                        results = createFakeServiceResults(service, container, 2);
                    }
                }
                else
                {
                    // Once join has returned and the thread is no longer alive, the stored outcome
                    // is visible here. It is either the service's results or a
                    // ServiceFailedException, because run wraps every other exception.
                    Object resultObj = t.getResults();
                    if (resultObj instanceof ServiceFailedException)
                    {
                        ServiceFailedException sfe = (ServiceFailedException)resultObj;
                        debugTimeoutMessage("Service-running thread completed; result: SFE");
                        if (failIfFailure)
                        {
                            throw sfe;
                        }
                        else
                        {
                            results = createFakeServiceResults(service, container, 1);
                        }
                    }
                    else
                    {
                        results = (ServiceResultsImpl)resultObj;
                        debugTimeoutMessage("Service-running thread completed; result: ServiceResults");
                    }
                }
            }
            // Elapsed time in nanoseconds from System.nanoTime, stored on the results as is.
            long time = System.nanoTime() - start;
            
            results.setTime(time);
            if (resultsID != null)
            {
                results.setResultsID(resultsID);
            }
            if (outputFileSet != null)
            {
                try
                {
                    // Output files are matched after the service has run; an
                    // InvalidProviderNameException leaves them unset.
                    FileList outputFiles = outputFileSet.getMatchingFiles();
                    results.setOutputFiles(outputFiles);
                }
                catch (InvalidProviderNameException ipne)
                {
                    // Ignored; no output files are set
                }
            }
            
            if (serviceLog != null)
            {
                // Relative log names resolve against the container directory, so "logs/run.log" in
                // "/w/c1" becomes "/w/c1/logs/run.log".
                serviceLog = getAbsoluteFilePath(container, serviceLog);
                // A failure to write the log throws ServiceFailedException, which the catch below
                // tags with the results ID.
                createServiceLog(serviceLog, results);
            }
            
            // When the caller asks for no results, null is returned even on success; shutdown's
            // internal delete requests use this.
            return parms.getReturnServiceResults() ? results : null;
        }
        catch (ServiceFailedException sfe)
        {
            // Tag the failure's results with the requested ID.
            if (resultsID != null)
            {
                // The results ID is copied onto the failure's results when they are a
                // ServiceResultsImpl, so the caller can match the failure to its request.
                ServiceResults sr = sfe.getServiceResults();
                if ((sr != null) && (sr instanceof ServiceResultsImpl))
                {
                    ((ServiceResultsImpl)sr).setResultsID(resultsID);
                }
            }
            throw sfe;
        }
        catch (NoClassDefFoundError ncdfe)
        {
            // A class missing at run time, which is an Error and not caught above, is logged and
            // reported as a ServiceFailedException naming the service.
            String key = "Error.NoClassDefFoundError.fmt.txt";
            String desc = ncdfe.getMessage();
            if (desc == null)
            {
                desc = "";
            }
            desc = DProUtil.formatString(msg, key, serviceName, desc);
            logger.severe(desc);
            throw new ServiceFailedException(desc, ncdfe);
        }
    }
    
    /**
     * Delegates to the controller. It is called from loadConfigFile and from main's -parallel
     * option.
     */
    public void setMaxParallelContractCount(int parallel)
    {
        this.controller.setMaxParallelContractCount(parallel);
    }
    
    /**
     * Logs the new value at FINE, then stores it.
     */
    public void setRemoteShutdownEnabled(boolean enabled)
    {
        String desc = 
            msg.getString("Logger.SettingRemoteShutdownEnabled.fmt.txt"); 
        desc = MessageFormat.format(desc, new Object[]{"" + enabled});
        logger.fine(desc);
        this.remoteShutdownEnabled = enabled;        
    }
    
    /**
     * Set from the command line or the config file.
     * 
     * @param updaterTempDir
     */
    public void setUpdaterTempDir(File updaterTempDir)
    {
        // Null is accepted and logged as null; handleInstallUpdates then reports a missing temp
        // directory.
        String desc =
            msg.getString("Logger.SettingUpdaterTempDir.fmt.txt");
        String dir = (updaterTempDir != null) ? updaterTempDir.getAbsolutePath() : null; 
        desc = MessageFormat.format(desc, new Object[]{dir});
        logger.fine(desc);
        this.updaterTempDir = updaterTempDir;
    }

    /**
     * Showing reports is not supported by the Provider.
     * 
     * @throws UnsupportedOperationException always
     */
    public void showReport(ShowReportMessage srm, ReportInfo ri)
    throws IOException, UnsupportedOperationException
    {
        // Any call throws, with a message naming the host and the report ID.
        String key = "Error.ShowingReportsUnsupported.fmt.txt";
        String desc = DProUtil.formatString(msg, key, hostName, ri.getReportID());
        throw new UnsupportedOperationException(desc);
    }

    /**
     * @see Provider#shutdown()
     */
    public synchronized void shutdown()
    {
        
        // Synchronized on this, the monitor that guards shutdownStatus, so status changes
        // elsewhere wait until shutdown finishes.
        logger.entering(LOGGER_NAME, "shutdown");
        debugShutdownMessage("Entering ProviderImpl.shutdown()");
        
        // Allowed when remote shutdown is enabled or when the calling thread is named
        // "dpro-shutdown-thread"; otherwise the call returns without doing anything.
        if (!isRemoteShutdownEnabled() &&
            !"dpro-shutdown-thread".equals(Thread.currentThread().getName()))
        {
            debugShutdownMessage("WARN: Attempt to call shutDown() not from DPRO shutdown thread!");
            return;
        }
        
        // In progress or completed: a repeated call returns at once, while active and pending go
        // ahead.
        if (shutdownStatus > SHUTDOWN_STATUS_PENDING)
        {
            logger.exiting(LOGGER_NAME, "shutdown");
            debugShutdownMessage("Exiting (already shut down) ProviderImpl.shutdown()");
            return;
        }
        // Set before the deletions so that new contracts and external service requests are refused
        // from now on.
        this.shutdownStatus = SHUTDOWN_STATUS_IN_PROGRESS;
        
        // Delete the containers whose lifespan ends at shutdown
        if (initialized)
        {
            // Logs how many deferred containers will be processed.
            String desc = msg.getString("Logger.Shutdown.ClosingContainers.fmt.txt");
            desc = MessageFormat.format(desc,
                new Object[]{new Integer(shutdownDeleteList.size())});
            logger.info(desc);

            // Each deferred container is handled separately; a failure is logged and the loop
            // moves on.
            Iterator i = shutdownDeleteList.iterator();

            while (i.hasNext())
            {
                ContainerContext cc = (ContainerContext)i.next();
                String dirName = cc.getDirectory();
                File dir = new File(dirName);

                // A directory that no longer exists is logged and skipped.
                if (!dir.isDirectory())
                {
                    desc = msg.getString("Logger.Shutdown.Error.ContainerDirNotExist.fmt.txt");
                    desc = MessageFormat.format(desc,
                        new Object[]{dir.getAbsolutePath()});
                    logger.severe(desc);
                }
                else
                {
                    try
                    {
                        // Asks the Delete service to remove "." relative to the container, with
                        // failOnError set, so the whole container directory is the target.
                        SerializableMap params = new SerializableHashMap();
                        params.put("dir", ".");
                        params.put("failOnError", "true");
                        ServiceRequestParmsImpl srp = new ServiceRequestParmsImpl();
                        srp.setClientDPROVersion(getProviderDPROVersion());
                        srp.setContainerContext(cc);
                        srp.setFailIfFailure(true);
                        srp.setFailIfTimeout(true);
                        srp.setReturnServiceResults(false);
                        srp.setServiceName("Delete");
                        ServiceParmsImpl sp = new ServiceParmsImpl();
                        sp.params = params;
                        srp.setServiceParameters(sp);
                        // Timeout 0 runs the delete in this thread with no time limit.
                        srp.setTimeout(0);
                        
                        // internal is true, so the shutdown-status and remote-request checks are
                        // skipped for this request.
                        serviceRequestImpl(srp, true);
                    }
                    catch (Exception e)
                    {
                        desc = msg.getString("Logger.Shutdown.Error.DeletingDir.fmt.txt");
                        desc = MessageFormat.format(desc,
                            new Object[]{dir.getAbsolutePath(), e.getMessage()});
                        logger.severe(desc);
                    }
                }
            }
        }
       
        // The superclass shutdown runs only after all deferred containers have been processed.
        super.shutdown();
        
        // Later calls to shutdown return at once, and new requests stay refused.
        this.shutdownStatus = SHUTDOWN_STATUS_COMPLETED;
        
        logger.exiting(LOGGER_NAME, "shutdown");
        debugShutdownMessage("Exiting ProviderImpl.shutdown()");
        
    }
    
    /**
     * @see com.ralnoro.dpro.provider.Provider#shutdownServer()
     */
    public void shutdownServer()
    throws RemoteException
    {
        // Ends the JVM with status 0 when remote shutdown is enabled; otherwise the caller gets a
        // RemoteException.
        if (isRemoteShutdownEnabled())
        {
            int rc = 0;
            debugShutdownMessage("ProviderImpl.shutdownServer: Exiting with rc=" + rc);
            // On Windows under the native wrapper, the JVM is stopped through WrapperManager.stop
            // instead of System.exit.
            if (DProUtil.osIsWindows() &&
                WrapperManager.isControlledByNativeWrapper())
            {
                String temp = "DEBUG: On Windows, and Tanuki wrapper running, so calling WrapperManager.stop() instead of System.exit()...";
                debugShutdownMessage(temp);
                WrapperManager.stop(rc);
            }
            else
            {
                System.exit(rc);
            }
        }
        else
        {
            String desc =
                msg.getString("Error.CannotShutDownProvider.fmt.txt");
            desc = MessageFormat.format(desc,
                new Object[]{getProviderName()});
            throw new RemoteException(desc);
        }
    }
    
    /**
     * @see com.ralnoro.dpro.provider.Provider#stopContract(com.ralnoro.dpro.controller.HonorContractContext)
     */
    public void stopContract(HonorContractContext context)
    throws RemoteException
    {
        // Passes the stop request to the controller for that contract context.
        controller.stopContract(context);
    }
    
    /**
     * Translate strange Java exceptions into ServiceFailedException
     * exceptions.
     * 
     * @param s
     * @param e
     * @return ServiceFailedException
     */
    static private ServiceFailedException wrapUnhandledServiceException(
        Service s, Exception e)
    {
        // Used for exceptions that are not ServiceFailedException. When there is no message,
        // toString is used instead, so a bare NullPointerException reads
        // "java.lang.NullPointerException". The method is static so that the static nested
        // TimedServiceThread can call it.
        String temp = e.getMessage();
        if (temp == null)
        {
            temp = e.toString();
        }

        String desc = msg.getString("Error.UnhandledErrorInService.fmt.txt");
        desc = MessageFormat.format(desc,
            new Object[]{s.getName(), temp});

        return new ServiceFailedException(desc, e);
    }
    
    /**
     * General usage:
     * <pre>
     * ProviderImpl [-pPORT] [-services FILE] [-formatters FILE]
     *     [-remoteShutdownEnabled true|false] [-updaterTempDir DIR]
     *     [-groovyEnabled VALUE] [-loggingLevel LEVEL] [-parallel COUNT]
     * </pre>
     * 
     * @param args
     */
    public static void main(String[] args)
    {
        try
        {   
            // 1099 is the standard RMI registry port, used when no -p option is given. The values
            // of -1 and null below mean "not given".
            int port = 1099;
            String servicesFile = null;
            String formattersFile = null;
            int parallel = -1;
            Level loggingLevel = null;
            int remoteShutdownEnabled = -1;
            File updatesTempDir = null;    
            String groovyEnabled = null;
            
            int argCount = args.length;
            for (int i = 0; i < argCount; i++)
            {
                if (PARAM_SERVICES_FILE.equals(args[i]))
                {
                    // An option that needs a value but comes last ends the program with
                    // ERROR_COMMAND_LINE.
                    if (i == argCount - 1)
                    {
                        String message = msg.getString("Error.CommandLine.ServicesFile.txt");
                        printErrorAndExit(message, ERROR_COMMAND_LINE);
                    }
                    servicesFile = args[++i];
                }
                else if (PARAM_FORMATTERS_FILE.equals(args[i]))
                {
                    if (i == argCount - 1)
                    {
                        String message = msg.getString("Error.CommandLine.FormattersFile.txt");
                        printErrorAndExit(message, ERROR_COMMAND_LINE);
                    }
                    formattersFile = args[++i];
                }
                else if (PARAM_REMOTE_SHUTDOWN_ENABLED.equals(args[i]))
                {
                    if (i == argCount - 1)
                    {
                        String message = msg.getString("Error.CommandLine.RemoteShutdownEnabled.txt");
                        printErrorAndExit(message, ERROR_COMMAND_LINE);
                    }
                    String temp = args[++i];
                    // Only lowercase "true" or "false" are accepted; "TRUE" ends the program.
                    if (!"true".equals(temp) && !"false".equals(temp))
                    {
                        String desc =
                            msg.getString("Error.CommandLine.InvalidBoolean.fmt.txt");
                        desc = MessageFormat.format(desc,
                            new Object[]{PARAM_REMOTE_SHUTDOWN_ENABLED , temp});
                        printErrorAndExit(desc, ERROR_COMMAND_LINE);
                        
                    }
                    // Stored as 1 or 0 so that -1 can still mean "not given".
                    remoteShutdownEnabled = Boolean.parseBoolean(temp) ? 1 : 0;
                }
                else if (PARAM_UPDATER_TEMP_DIR.equals(args[i]))
                {
                	if (i == argCount - 1)
                    {
                        String message = msg.getString("Error.CommandLine.UpdaterTempDir.txt");
                        printErrorAndExit(message, ERROR_COMMAND_LINE);
                    }
                	updatesTempDir = new File(args[++i]);
                }
                else if ("-groovyEnabled".equals(args[i]))
                {
                    try
                    {
                        // The AbstractClient helpers get the whole array and the index of the
                        // value; ++i makes the loop skip that value.
                        groovyEnabled = AbstractClient.getCommandLineOptionGroovyEnabled(args, ++i);
                    }
                    catch (IllegalArgumentException iae)
                    {
                        printErrorAndExit(iae.getMessage(), ERROR_COMMAND_LINE);
                    }
                }
                else if ("-loggingLevel".equals(args[i]))
                {
                    try
                    {
                        loggingLevel = AbstractClient.getCommandLineOptionLoggingLevel(args, ++i);
                    }
                    catch (IllegalArgumentException iae)
                    {
                        printErrorAndExit(iae.getMessage(), ERROR_COMMAND_LINE);
                    }
                }
                else if ("-parallel".equals(args[i]))
                {
                    try
                    {
                        parallel = AbstractClient.getCommandLineOptionParallel(args, ++i);
                    }
                    catch (IllegalArgumentException iae)
                    {
                        printErrorAndExit(iae.getMessage(), ERROR_COMMAND_LINE);
                    }
                }
                else if (args[i].startsWith(PARAM_PORT))
                {
                    // Longer options starting with "-p", such as "-parallel", are matched earlier,
                    // so only the port form reaches this test. A non-numeric port throws
                    // NumberFormatException, which the outer catch rethrows.
                    port = Integer.parseInt(args[i].substring(2));
                }
                else
                {
                    try
                    {
                        // Unrecognized options go to AbstractClient; if it does not throw, the
                        // option is ignored.
                        AbstractClient.handleUnknownCommandLineOption(args[i]);
                    }
                    catch (IllegalArgumentException iae)
                    {
                        printErrorAndExit(iae.getMessage(), ERROR_COMMAND_LINE);
                    }
                }
            }

            // The constructor reads provider.config, so the command-line values below are applied
            // after it and take precedence.
            ProviderImpl provider = new ProviderImpl(port, servicesFile, formattersFile);

            // The defaults are set in the constructor; what's
            // below is only command-line override.
            if (remoteShutdownEnabled > -1)
            {
                // 1 means true and 0 means false.
                provider.setRemoteShutdownEnabled(remoteShutdownEnabled == 1);
            }
            if (parallel != -1)
            {
            	provider.setMaxParallelContractCount(parallel);
            }
            if (loggingLevel != null)
            {
                provider.setLoggingLevel(loggingLevel);
            }
            
            if (updatesTempDir != null)
            {
            	provider.setUpdaterTempDir(updatesTempDir);
            }
            if (groovyEnabled != null)
            {
                // Replaces the value that loadConfigFile stored in props.
                provider.props.put("groovyEnabled", groovyEnabled);
            }
            
            provider.logger.info(msg.getString("Logger.CreatingInternalReg.txt"));
            // The registry runs inside this JVM on the chosen port; creation fails if the port is
            // already in use.
            LocateRegistry.createRegistry(port);
            // Port 0 lets the RMI runtime choose an anonymous port for the exported object.
            Provider stub =
                (Provider)UnicastRemoteObject.exportObject(provider, 0);
            // Bind the remote object's stub in the registry
            provider.logger.info(msg.getString("Logger.LocateInternalReg.txt"));
            Registry registry = LocateRegistry.getRegistry(port);
            provider.logger.info(msg.getString("Logger.BindProviderStub.txt"));
            // Clients look the provider up under the name "Provider". bind throws
            // AlreadyBoundException if the name is taken; that exception is caught below and
            // printed.
            registry.bind("Provider", stub);
            String message = msg.getString("Misc.ProductVersion.fmt.txt");
            message = MessageFormat.format(message,
                new Object[]{provider.getProviderDPROVersion()});
            System.out.println(message);
            provider.logger.info(message);
            message = msg.getString("Misc.BuildVersion.fmt.txt");
            message = MessageFormat.format(message,
                new Object[]{provider.getProviderBuildVersion()});
            System.out.println(message);
            provider.logger.info(message);
            message = msg.getString("Misc.ProviderReady.fmt.txt");
            message = MessageFormat.format(message,
                new Object[]{provider.getProductName(), new Integer(port)});
            System.out.println(message);
        }
        catch (RuntimeException re)
        {
            // Runtime exceptions, such as a bad port number, propagate out of main.
            throw re;
        }
        catch (Exception e)
        {
            // Checked exceptions from registry setup or binding are printed, and main returns.
            e.printStackTrace();
        }
    }
    
    /**
     * Comparator for sorting ServiceInfo objects by name.
     */
    private static class SameHostServiceInfoComparator implements Comparator, Serializable
    {
        /**
         * false is the mode used by getServiceInfosMatchingKeywords.
         */
        private boolean caseSensitive;

        private static final long serialVersionUID = 1L;

        /**
         * Constructor.
         * 
         * @param caseSensitive true to compare names case-sensitively.
         */
        public SameHostServiceInfoComparator(boolean caseSensitive)
        {
            this.caseSensitive = caseSensitive;
        }

        /**
         * Example: comparing "alpha" and "Beta" ignoring case puts "alpha" first; case-sensitively
         * "Beta" comes first, because 'B' (66) sorts before 'a' (97).
         */
        public int compare(Object obj1, Object obj2)
        {
            ServiceInfo si1 = (ServiceInfo)obj1;
            ServiceInfo si2 = (ServiceInfo)obj2;
            
            return caseSensitive ?
                si1.getName().compareTo(si2.getName()) :
                si1.getName().compareToIgnoreCase(si2.getName());
        }
    }
    
    /**
     * Used by the {@link ProviderImpl#serviceRequestImpl(ServiceRequestParms, boolean)}
     * method to run a service in a thread that can be monitored.
     * 
     */
    private static class TimedServiceThread extends Thread
    {
        /**
         * The service, container and logger are fixed at construction and used once by run.
         */
        private DProService service;
        private ContainerContext cc;
        private Logger logger;

        /**
         * Null until run finishes. serviceRequestImpl reads it only after join, which makes the
         * value written by run visible.
         */
        private Object resultObj;
        
        /**
         * Constructor.
         * 
         * @param s
         * @param cc
         * @param logger
         */
        public TimedServiceThread(DProService s, ContainerContext cc, Logger logger)
        {
            this.service = s;
            this.cc = cc;
            this.logger = logger;
        }
        
        /**
         * Gets the results of the call -- either a ServiceResults or a ServiceFailedException.
         * 
         * @return the results
         */
        public Object getResults()
        {
            return this.resultObj;
        }
        
        /**
         * Runs the service and stores its results or failure.
         */
        public void run()
        {
            try
            {
                // A result that is not a ServiceResultsImpl fails the cast; the ClassCastException
                // is caught below and wrapped.
                resultObj = (ServiceResultsImpl)service.runService(cc, logger);
            }
            catch (ServiceFailedException sfe)
            {
                // A service's own failure is stored as is, so serviceRequestImpl can apply
                // failIfFailure.
                resultObj = sfe;
            }            
            catch (Exception e)
            {
                // Other exceptions are wrapped like those on the untimed path, so the caller only
                // ever sees results or a ServiceFailedException.
                resultObj = wrapUnhandledServiceException(service, e);
            }
        }
    }
}
