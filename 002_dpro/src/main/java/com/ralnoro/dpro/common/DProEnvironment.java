package com.ralnoro.dpro.common;

import com.ralnoro.dpro.client.AbstractClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;


/**
 * This class contains information about the SAS Data Preparation
 * client-side environment, such as the location of the installation
 * and configuration directories, the writable directories, and the
 * service, formatter, stored contract and report maker files to parse.
 * Only one instance is created, through {@link #initialize initialize}.
 */
public class DProEnvironment {

	public static final String ENV_VAR_PROD_INSTALLS = "dpro_prodInstallsFile";
	public static final String PROPERTY_IGNORE_DEFAULT_PROD_INSTALLS =
		"com.ralnoro.dpro.ignoreDefaultProdInstalls";
	public static final String PROPERTY_PROD_INSTALLS = "com.ralnoro.dpro.prodInstallsFile";

	private List servicesFileList;

	private List formattersFileList;

	private List contractsFileList;

	private List reportMakersFileList;
	
	private String installDirectory;

	private String configDirectory;

	private String reportsDirectory;

	private String resultsDirectory;

	private String workspaceDirectory;

	private List metadataServers;

	private ResourceBundle msg = ResourceBundle.getBundle("com.ralnoro.dpro.common.DProEnvironment");

	/**
	 * This is set only by initialize and is never reset.
	 */
	static DProEnvironment INSTANCE = null;

	private static final String DEFAULT_INSTALL_DIRECTORY = ".";

	private static final String DEFAULT_CONFIG_DIRECTORY = "Config";

	private static final String REPORTS_DIR_NAME = "Reports";

	private static final String RESULTS_DIR_NAME = "Results";

	private static final String WORKSPACE_DIR_NAME = "workspace";

	private static final String DEFAULT_CONTRACTS_FILE = "DefaultStoredContracts.xml";

	private static final String DEFAULT_FORMATTERS_FILE = "DefaultFormatters.xml";

	private static final String DEFAULT_REPORT_MAKERS_FILE = "DefaultReportMakers.xml";

	private static final String DEFAULT_SERVICES_FILE = "DefaultServices.xml";

	private static final String PROD_INSTALLS_CONFIG_FILE = "prodinstalls.config";

	private static final String TEST_SUBDIR_DTEST = "dtest";

	private static final String PROD_INSTALLS_REC_PRODUCT = "product";

	private static final String PROD_INSTALLS_REC_DIR = "dir";

	private static final String PROD_INSTALLS_REC_DIRSET = "dir-set";

	private static final String LOCALE_EN = "en";

	private static final String MSG =
		"com.ralnoro.dpro.common.DProEnvironment";

	protected DProEnvironment(Logger logger, String appDataSubdir, 
			String dproClientInstallDir) throws IOException {
		this.servicesFileList = new ArrayList(1);
		this.formattersFileList = new ArrayList(1);
		this.contractsFileList = new ArrayList();
		this.reportMakersFileList = new ArrayList(1);
		this.metadataServers = new ArrayList(1);

		if (dproClientInstallDir != null) {
			this.installDirectory = dproClientInstallDir;
			File installDir = new File(this.installDirectory);
			this.installDirectory = installDir.getAbsolutePath();
			this.configDirectory = new File(installDir, DEFAULT_CONFIG_DIRECTORY)
				.getAbsolutePath();
		} else {
			this.installDirectory = DEFAULT_INSTALL_DIRECTORY;
			this.configDirectory = DEFAULT_CONFIG_DIRECTORY;
		}
		try {
			// When no install directory was given, the relative defaults "." and "Config" resolve
			// against the current working directory. If canonicalization fails, the earlier paths
			// are kept.
			this.installDirectory =
				new File(this.installDirectory).getCanonicalPath();
			this.configDirectory =
				(new File(this.configDirectory)).getCanonicalPath();
		} catch (IOException ioe) {
			// Don't need to capture canonicalized paths, but would 
			// like to see exception trace one time.
			ioe.printStackTrace();
		}

		// The directories are checked only after they have been resolved, so the error message
		// shows the path that was actually tested.
		if (!(new File(this.installDirectory)).isDirectory()) {
			String desc = DProUtil.formatString(this.msg, "Log.InvalidDPROClientDir.fmt.txt",
				this.installDirectory);
			throw new IOException(desc);
		}
		if (!(new File(this.configDirectory)).isDirectory()) {
			String desc = DProUtil.formatString(this.msg, "Log.InvalidDPROClientConfigDir.fmt.txt",
				this.configDirectory);
			throw new IOException(desc);
		}

		// The writable directories are set up only after both required directories have been
		// validated.
		setDefaultWritableDirectories(appDataSubdir);
	}

	/**
	 * Adds a SAS stored contract file to the list of files parsed
	 * by the DPRO client during initialization.
	 * @param fileName the contract file specification
	 */
	protected void addContractsFile(String fileName) {
		// There is no duplicate check, so the same path added twice is returned twice.
		// addStoredContractDefinitionFile adds to this same list.
		this.contractsFileList.add(fileName);
	}
	
	/**
	 * Adds a SAS formatters file to the list of files
	 * parsed by the DPRO client during initialization.
	 * @param fileName the formatters file specification
	 */
	protected void addFormattersFile(String fileName) {
		this.formattersFileList.add(fileName);
	}


	
	/**
	 * Adds a report makers file to the list of files
	 * parsed by the DPRO client during initialization.
	 * @param fileName the report makers file specification
	 */
	protected void addReportMakersFile(String fileName) {
		this.reportMakersFileList.add(fileName);
	}
	
	/**
	 * Adds a service definition file to the list of files processed
	 * by the DPRO client during initialization.
	 * @param fileName the service definition file specification
	 */
	protected void addServicesFile(String fileName) {
		this.servicesFileList.add(fileName);
	}
	
	protected void addServicesFromSASProducts(Logger logger) throws IOException {
		List prodInstallFiles = new ArrayList(1);
		// Boolean.getBoolean is true only when the property equals "true", ignoring case.
		if (!Boolean.getBoolean(PROPERTY_IGNORE_DEFAULT_PROD_INSTALLS)) {
			String configDir = getConfigDirectory();
			File file = new File(configDir, PROD_INSTALLS_CONFIG_FILE);
			prodInstallFiles.add(file);
		}

		String extraFiles = null;
		// The system property takes precedence over the environment variable, even when the
		// property is empty. An empty environment variable is treated as unset.
		if (System.getProperty(PROPERTY_PROD_INSTALLS) != null) {
			extraFiles = System.getProperty(PROPERTY_PROD_INSTALLS); 
		} else if (System.getenv(ENV_VAR_PROD_INSTALLS) != null &&
				System.getenv(ENV_VAR_PROD_INSTALLS).length() > 0) {
			extraFiles = System.getenv(ENV_VAR_PROD_INSTALLS);
		}
		if (extraFiles != null) {
			// Entries are separated by ':' or ';'. For example, "a.config;b.config" gives two
			// files. A trailing separator yields an empty token, which is dropped below.
			String[] names = extraFiles.split("[:;]");
			for (int i = 0; i < names.length; i++) {
				// Number of tokens can result in empty string, if
				// files ever ended in ;, like a CLASSPATH. Filter here.
				if (names[i].length() > 0) {
					prodInstallFiles.add(new File(names[i]));
				}
			}
		}
		
		// The default config file comes first, then the extra files in the order given. A missing
		// file only produces a warning, but a read error in handleParseConfigFile stops the
		// remaining files.
		Iterator i = prodInstallFiles.iterator();
		while (i.hasNext()) {
			File sasProductFile = (File) i.next();
			if (logger != null) {
				String desc = DProUtil.formatString(this.msg, 
					"Log.ParsingProdInstallsFile.fmt.txt",
					sasProductFile.getAbsolutePath());
				logger.info(desc);
			}
			if (sasProductFile.isFile()) {
				handleParseConfigFile(sasProductFile, logger);
			} else {
				if (logger != null) {
					String desc = this.msg.getString("Log.FileNotFound.fmt.txt");
					desc = MessageFormat.format(desc,
						sasProductFile.getAbsolutePath());
					logger.warning(desc);
				}
			}
		}
	}

	/**
	 * Parses a product installs config file. Each non-empty line not
	 * starting with '#' is a '|'-separated record of type "product",
	 * "dir" or "dir-set", each followed by two fields.
	 * @param configFile the config file to parse
	 * @param logger the Logger instance to use
	 * @throws IOException if the file cannot be read
	 */
	protected void handleParseConfigFile(File configFile, Logger logger) throws IOException {
		BufferedReader r = new BufferedReader(new FileReader(configFile));
		String line = null;
		try {
			// Every record type logs through logger without a null check, so a non-null logger is
			// required once any record line is read.
			while ((line = r.readLine()) != null) {
				if (line.length() > 0 && !line.startsWith("#")) {
					// String.split drops trailing empty fields, so "product|abc|" has two fields,
					// fails the length check and is logged as unsupported. A line with no '|' has
					// one field and is skipped without a message.
					String[] params = line.split("\\|");
					if (params.length > 1) {
						String recordType = params[0];
						if (PROD_INSTALLS_REC_PRODUCT.equalsIgnoreCase(recordType) &&
								params.length == 3) {
							String prodName = params[1];
							String installDir = params[2];
							String desc = this.msg.getString("Log.CheckingForTestSuite.fmt.txt");
							desc = MessageFormat.format(desc, configFile.getName(), prodName);
							logger.info(desc);
							// For a "product" record, the suites are the subdirectories of
							// installDir/dtest. For a "dir" record, the named directory is itself
							// the suite.
							handleDTTestSuiteCheck(installDir, logger);
						} else if (PROD_INSTALLS_REC_DIR.equalsIgnoreCase(recordType) &&
								params.length == 3) {
							String prodName = params[1];
							String installDir = params[2];
							String desc = this.msg.getString("Log.CheckingForTestSuite.fmt.txt");
							desc = MessageFormat.format(desc, configFile.getName(), prodName);
							logger.info(desc);
							handleDTTestSuiteCheckImpl(new File(installDir), logger);
						} else if (PROD_INSTALLS_REC_DIRSET.equalsIgnoreCase(recordType) &&
								params.length == 3) {
							String root = params[1];
							String pattern = params[2];
							DirSetImpl ds = new DirSetImpl(root, null);
							ds.addIncludePattern(pattern);
							DirList dl = null;
							try {
								// If the provider name is invalid, dl stays null and the record
								// adds no suites.
								dl = ds.getMatchingDirs();
							} catch (InvalidProviderNameException ipne) {
								ipne.printStackTrace();
							}
							int count = (dl == null) ? 0 : dl.getSize();
							for (int i = 0; i < count; i++) {
								String dirName = dl.getAbsolute(i);
								String desc = this.msg.getString("Log.CheckingForTestSuite.fmt.txt");
								String prodName = this.msg.getString("Log.Unknown.txt");
								desc = MessageFormat.format(desc, configFile.getName(), prodName);
								logger.info(desc);
								handleDTTestSuiteCheckImpl(new File(dirName), logger);
							}
						} else {
							String desc = this.msg.getString("Log.UnsupportedRecord.fmt.txt");
							desc = MessageFormat.format(desc, configFile.getName(), line);
							logger.severe(desc);
						}
					}
				}
			}
		} finally {
			// The reader is closed even when a read fails partway through the file.
			r.close();
		}
	}


	/**
	 * Adds a SAS stored contract file to the list of files parsed
	 * by the DPRO client during initialization.
	 * @param fileName the contract file specification
	 */
	protected void addStoredContractDefinitionFile(String fileName) {
		this.contractsFileList.add(fileName);
	}

	private void ensureDirExists(String type, String dirName) throws IOException {
		File dir = new File(dirName);
		// An existing directory is accepted. mkdirs also creates missing parents. The call fails
		// if a plain file already occupies the path.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			String desc = DProUtil.formatString(this.msg,"Log.ErrorCreatingDir.fmt.txt", 
				type, dirName);
			throw new IOException(desc);
		}
	}

	public static String getConfigDirectory() {
		verifyEnvironment();

		return INSTANCE.configDirectory;
	}

	protected ResourceBundle getDProEnvironmentBundle() {
		return this.msg;
	}

	public static String[] getFormattersFiles() {
		verifyEnvironment();

		return getStringArrayFromList(INSTANCE.formattersFileList);
	}

	public static  String getInstallDirectory() {
		verifyEnvironment();

		return INSTANCE.installDirectory;
	}

	public static  String[] getReportMakersFiles() {
		verifyEnvironment();

		return getStringArrayFromList(INSTANCE.reportMakersFileList);
	}

	public static  String getReportsDirectory() {
		verifyEnvironment();

		return INSTANCE.reportsDirectory;
	}

	public static String getResultsDirectory() {
		verifyEnvironment();

		return INSTANCE.resultsDirectory;
	}

	public static String[] getServicesFiles() {
		verifyEnvironment();

		return getStringArrayFromList(INSTANCE.servicesFileList);
	}

	public static String[] getStoredContractDefinitionFiles() {
		verifyEnvironment();

		return getStringArrayFromList(INSTANCE.contractsFileList);
	}

	/**
	 * The result is a new array, so callers cannot change the registered lists through it. A null
	 * list gives an empty array.
	 */
	protected static final String[] getStringArrayFromList(List list) {
		if (list == null) {
			return new String[0];
		}

		String[] array = new String[list.size()];
		array = (String[]) list.toArray(array);

		return array;
	}

	private boolean getTestSuiteFileExists(File file, String keyRoot, Logger logger) {
		boolean exists = (file != null)? file.isFile() : false;
		if (logger != null) {
			// The message key is built from keyRoot. For example, "Log.ServicesFile" becomes
			// "Log.ServicesFile.Found.fmt.txt" or "Log.ServicesFile.NotFound.fmt.txt".
			String key = keyRoot + (exists ? ".Found.fmt.txt" : ".NotFound.fmt.txt");
			String desc = DProUtil.formatString(this.msg, key,
				(file == null) ? "null" : file.getAbsolutePath());
			logger.info(desc);
		}
		return exists;
	}

	public static String getWorkspaceDirectory() {
		verifyEnvironment();

		return INSTANCE.workspaceDirectory;
	}

	protected boolean handleDTTestSuiteCheck(String installDir, Logger logger) {
		if (installDir == null) {
			return false;
		}
		boolean foundSomething = false;
		File parentDir =
			new File(installDir, TEST_SUBDIR_DTEST);
		if (parentDir.isDirectory()) {
			File[] children = parentDir.listFiles();
			int childCount = (children == null) ? 0 : children.length;
			// If dtest holds only an "en" directory, the search moves one level down. For example,
			// dtest/en/suiteA and dtest/suiteA are both treated as the suite suiteA. A null
			// listFiles result is treated as empty.
			if (childCount == 1 && LOCALE_EN.equals(children[0].getName())) {
				children = children[0].listFiles();
				childCount = (children == null) ? 0 : children.length;
			}
			for (int i = 0; i < childCount; i++) {
				File child = children[i];
				if (child.isDirectory()) {
					// The non-short-circuit |= makes sure every child directory is checked and
					// registered, even after one has already matched.
					foundSomething |= handleDTTestSuiteCheckImpl(child, logger);
				}
			}
		} else {
			String desc = DProUtil.formatString(this.msg, "Log.NoTestSuites.fmt.txt", 
				parentDir.getAbsolutePath());
				logger.info(desc);
		}
		return foundSomething;
	}

	/**
	 * Registers the Services.xml, Formatters.xml, StoredContracts.xml and
	 * ReportMakers.xml files found in the given test suite directory.
	 * @return true if at least one of these files was found
	 */
	private boolean handleDTTestSuiteCheckImpl(File dir, Logger logger) {
		boolean foundSomething = false;
		if (!dir.isDirectory()) {
			if (logger != null) {
				String desc = DProUtil.formatString(this.msg, "Log.TestSuiteDir.DNE.fmt.txt", 
					dir.getAbsolutePath());
				logger.info(desc);
			}
			return false;
		}
		String desc = DProUtil.formatString(this.msg, "Log.TestSuiteDir.Exists.fmt.txt",
			dir.getAbsolutePath());
		logger.info(desc);
		// Each of the four files is checked independently, so a suite may contribute any subset of
		// them.
		File servicesFile = new File(dir, "Services.xml");
		if (getTestSuiteFileExists(servicesFile, "Log.ServicesFile", logger)) {
			addServicesFile(servicesFile.getAbsolutePath());
			foundSomething = true;
		}
		File formattersFile = new File(dir, "Formatters.xml");
		if (getTestSuiteFileExists(formattersFile, "Log.FormattersFile", logger)) {
			addFormattersFile(formattersFile.getAbsolutePath());
			foundSomething = true;
		}
		File contractsFile = new File(dir, "StoredContracts.xml");
		if (getTestSuiteFileExists(contractsFile, "Log.StoredContractsFile", logger)) {
			addContractsFile(contractsFile.getAbsolutePath());
			foundSomething = true;
		}
		File reportMakersFile = new File(dir, "ReportMakers.xml");
		if (getTestSuiteFileExists(reportMakersFile, "Log.ReportMakersFile", logger)) {
			addReportMakersFile(reportMakersFile.getAbsolutePath());
			foundSomething = true;
		}

		return foundSomething;
	}

	/**
	 * Initialization of the singleton DPRO environment object.
	 * @param logger the Logger instance to use
	 * @param appDataSubdir the subdirectory under which to put all of our writable directories; if null,
	 * the DPRO client installation directory is used
	 * @param dproClientInstallDir the top-level directory under which the DPRO client files are
	 * installed
	 * @throws AlreadyInitializedException if this method has already been called
	 * @throws IOException if a required directory is invalid or cannot be created,
	 * or a product installs file cannot be read
	 */
	public static synchronized void initialize(Logger logger, String appDataSubdir,
			String dproClientInstallDir, AbstractClient client)
			throws AlreadyInitializedException, IOException {
		if (isInitialized()) {
			throw new AlreadyInitializedException();
		}

		// If the constructor throws, INSTANCE stays null and initialize may be called again. If
		// anything after this assignment throws, INSTANCE is already set, so a second call gets
		// AlreadyInitializedException.
		INSTANCE = new DProEnvironment(logger, appDataSubdir, dproClientInstallDir);

		String configDirectory = DProEnvironment.getConfigDirectory();
		File configDir = new File(configDirectory);
		// The constructor has already rejected a missing config directory, so this branch is
		// reached only if the directory disappears in between.
		if (configDir.isDirectory()) {
			// The Config defaults are registered before any product install files, so they always
			// come first in each list.
			File servicesFile = new File(configDir, DEFAULT_SERVICES_FILE);
			if (servicesFile.isFile()) {
				INSTANCE.addServicesFile(servicesFile.getAbsolutePath());
			}
			File formattersFile = new File(configDir, DEFAULT_FORMATTERS_FILE);
			if (formattersFile.isFile()) {
				INSTANCE.addFormattersFile(formattersFile.getAbsolutePath());
			}
			File contractsFile = new File(configDir, DEFAULT_CONTRACTS_FILE);
			if (contractsFile.isFile()) {
				INSTANCE.addStoredContractDefinitionFile(contractsFile.getAbsolutePath());
			}
			File rmFile = new File(configDir, DEFAULT_REPORT_MAKERS_FILE);
			if (rmFile.isFile()) {
				INSTANCE.addReportMakersFile(rmFile.getAbsolutePath());
			}
			
			INSTANCE.addServicesFromSASProducts(logger);

		} else {
			String desc = INSTANCE.msg.getString("Log.ConfigDirNotFound.fmt.txt");
			desc = MessageFormat.format(desc, configDirectory);
			logger.severe(desc);
		}
	}

	public static boolean isInitialized() {
		return (INSTANCE != null);
	}

	public Iterator metadataServerIterator() {
		return this.metadataServers.iterator();
	}

	private void setDefaultWritableDirectories(String appDataSubdir) throws IOException {
		File parentDir = null;
		if (appDataSubdir == null) {
			parentDir = new File(this.installDirectory);
		} else {
			// The platform is inferred from the path separator. With appDataSubdir "DPro" on Unix,
			// the reports directory becomes ~/.SASAppData/DPro/Reports.
			boolean isUnix = File.separatorChar == '/';
			String appData = null;
			if (isUnix) {
				appData = System.getProperty("user.home") + "/.SASAppData";
			} else {
				appData = System.getenv("APPDATA") + "\\SAS";
			}
			parentDir = new File(appData, appDataSubdir);
		}
		this.reportsDirectory =
			new File(parentDir, REPORTS_DIR_NAME).getAbsolutePath();
		this.resultsDirectory =
			new File(parentDir, RESULTS_DIR_NAME).getAbsolutePath();
		this.workspaceDirectory =
			new File(parentDir, WORKSPACE_DIR_NAME).getAbsolutePath();
		ensureDirExists(REPORTS_DIR_NAME, this.reportsDirectory);
		ensureDirExists(RESULTS_DIR_NAME, this.resultsDirectory);
		ensureDirExists(WORKSPACE_DIR_NAME, this.workspaceDirectory);
	}

	/**
	 * Every static getter calls this method, so using any of them before initialize throws this
	 * Error.
	 */
	private static void verifyEnvironment() throws UninitializedEnvironmentError {
		if (INSTANCE == null) {
			throw new UninitializedEnvironmentError();
		}
	}

}
