/*
 * Holds client-side settings in a single static instance: the install and config directories, the
 * writable reports, results and workspace directories, and ordered lists of services, formatters
 * and stored-contract definition files. initialize must run once before any static getter; each
 * getter calls verifyEnvironment and throws UninitializedEnvironmentError until then. initialize
 * builds the instance, whose constructor resolves and checks the directories and creates the
 * writable ones. It then adds the default XML files found in the config directory. Finally it
 * reads the product-installs file, whose records name test-suite directories, and adds the
 * Services.xml, Formatters.xml and StoredContracts.xml found in each.
 */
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
 * This class is intended for use on the client side.
 */
public class DProEnvironment {

   /**
    * Null until initialize succeeds and never reset afterwards; isInitialized and
    * verifyEnvironment both test it.
    */
   static DProEnvironment INSTANCE = null;

   private static final String DEFAULT_INSTALL_DIRECTORY = "."; //$NON-NLS-1$

   private static final String DEFAULT_CONFIG_DIRECTORY = "Config"; //$NON-NLS-1$

   private static final String REPORTS_DIR_NAME = "Reports"; //$NON-NLS-1$

   private static final String RESULTS_DIR_NAME = "Results"; //$NON-NLS-1$

   private static final String WORKSPACE_DIR_NAME = "workspace"; //$NON-NLS-1$

   private static final String DEFAULT_CONTRACTS_FILE = "DefaultStoredContracts.xml"; //$NON-NLS-1$

   private static final String DEFAULT_FORMATTERS_FILE = "DefaultFormatters.xml"; //$NON-NLS-1$

   private static final String DEFAULT_SERVICES_FILE = "DefaultServices.xml"; //$NON-NLS-1$
   
   private static final String PROD_INSTALLS_CONFIG_FILE = "prodinstalls.config"; //$NON-NLS-1$

   private static final String TEST_SUBDIR_DTEST = "dtest"; //$NON-NLS-1$

   private static final String PROD_INSTALLS_REC_PRODUCT = "product"; //$NON-NLS-1$
   
   private static final String PROD_INSTALLS_REC_DIR = "dir"; //$NON-NLS-1$
   
   private static final String PROD_INSTALLS_REC_DIRSET = "dir-set"; //$NON-NLS-1$
   
   private static final String LOCALE_EN = "en"; //$NON-NLS-1$
   
   /**
    * Base name of the resource bundle that holds every log and error message key used below.
    */
   private static final String MSG = "com.ralnoro.dpro.common.DProEnvironment"; //$NON-NLS-1$
   
   /**
    * Each list keeps the order of addition, so the config directory's default file comes before
    * any file found in a test suite.
    */
   private List servicesFileList;
   
   private List formattersFileList;
   
   private List contractsFileList;
   
   private String installDirectory;
   
   private String configDirectory;
   
   private String reportsDirectory;
   
   private String resultsDirectory;
   
   private String workspaceDirectory;
   
   private List metadataServers;

   /**
    * Loaded once per instance; ResourceBundle.getBundle throws MissingResourceException if the
    * bundle cannot be found.
    */
   private ResourceBundle msg = ResourceBundle.getBundle(MSG);
   
   protected DProEnvironment(Logger logger, String appDataSubdir, String dproClientInstallDir) throws IOException {
      
      servicesFileList = new ArrayList(1);
      formattersFileList = new ArrayList(1);
      contractsFileList = new ArrayList();
      metadataServers = new ArrayList(1);
      
      // Given an install directory, the config directory is its Config subfolder; otherwise both
      // are taken relative to the process working directory.
      if(dproClientInstallDir != null) {
         installDirectory = dproClientInstallDir;
         final File installDir = new File(installDirectory);
         installDirectory = installDir.getAbsolutePath();
         configDirectory = new File(installDir, DEFAULT_CONFIG_DIRECTORY).getAbsolutePath();
      } else {
         installDirectory = DEFAULT_INSTALL_DIRECTORY;
         configDirectory = DEFAULT_CONFIG_DIRECTORY;
      }


      // If canonical resolution fails, the trace is printed and the earlier values are kept, so
      // the directory checks below still run.
      try {
         installDirectory = new File(installDirectory).getCanonicalPath();
         configDirectory = new File(configDirectory).getCanonicalPath();
      } catch (IOException ioe) {
         ioe.printStackTrace();
      }

      // Both directories must already exist, and the check happens before anything is created, so
      // a bad install path creates no writable folders.
      if (!(new File(installDirectory).isDirectory())) {
         String desc = DProUtil.formatString(msg, "Log.InvalidDPROClientDir.fmt.txt", installDirectory); //$NON-NLS-1$
         throw new IOException(desc);
      }
      
      if (!(new File(configDirectory).isDirectory())) {
         String desc = DProUtil.formatString(msg, "Log.InvalidDPROClientConfigDir.fmt.txt", configDirectory); //$NON-NLS-1$
         throw new IOException(desc);
      }
      
      // Runs last, so the writable directories are derived only from a validated install
      // directory.
      setDefaultWritableDirectories(appDataSubdir);
   }
   
   protected void addContractsFile(String fileName) {
      contractsFileList.add(fileName);
   }
   
   protected void addFormattersFile(String fileName) {
      formattersFileList.add(fileName);
   }
   
   protected void addServicesFile(String fileName) {
      servicesFileList.add(fileName);
   }
   
   /**
    * Reads the product-installs file in the config directory one line at a time; blank lines and
    * lines starting with # are skipped. Each line is split on a literal pipe (escaped because
    * split takes a regex). Record types are matched ignoring case and need exactly three fields.
    * For example, "product|Foo|/opt/foo" scans /opt/foo/dtest, "dir|Foo|/opt/foo/t" checks that
    * directory directly, and "dir-set|/opt|*" checks each directory the pattern matches. A line
    * with a single field is ignored without logging, and any other line is logged as unsupported.
    */
   protected void addServicesFromSASProducts(Logger logger) throws IOException {
      final String configDir = getConfigDirectory();
      final File sasProductFile = new File(configDir, PROD_INSTALLS_CONFIG_FILE);
      
      if (sasProductFile.isFile()) {

         // FileReader decodes with the platform default charset; the finally block closes the
         // reader even when a record handler throws.
         final BufferedReader r = new BufferedReader(new FileReader(sasProductFile));
         String line = null;
         try {
            while ((line = r.readLine()) != null) {
               if (line.length() > 0  && !line.startsWith("#")) { //$NON-NLS-1$
                  String[] params = line.split("\\|"); //$NON-NLS-1$
                  // split drops trailing empty strings, so "product|Foo|" has two fields and is
                  // logged as unsupported rather than treated as a product.
                  if (params.length > 1) {
                     String recordType = params[0];
                     
                     if (PROD_INSTALLS_REC_PRODUCT.equalsIgnoreCase(recordType) && params.length == 3) { 
                        String prodName = params[1];
                        String installDir = params[2];
                        String desc = msg.getString("Log.CheckingForTestSuite.fmt.txt"); //$NON-NLS-1$
                        desc = MessageFormat.format(desc, PROD_INSTALLS_CONFIG_FILE, prodName);
                        logger.info(desc);
                        handleDTTestSuiteCheck(installDir, logger);
                     } else if (PROD_INSTALLS_REC_DIR.equalsIgnoreCase(recordType) && params.length == 3) {
                        String prodName = params[1];
                        String installDir = params[2];
                        String desc = msg.getString("Log.CheckingForTestSuite.fmt.txt"); //$NON-NLS-1$
                        desc = MessageFormat.format(desc, PROD_INSTALLS_CONFIG_FILE, prodName);
                        logger.info(desc);
                        handleDTTestSuiteCheckImpl(new File(installDir), logger);
                     } else if (PROD_INSTALLS_REC_DIRSET.equalsIgnoreCase(recordType) && params.length == 3) {
                        String root = params[1];
                        String pattern = params[2];
                        DirSetImpl ds = new DirSetImpl(root, null);
                        ds.addIncludePattern(pattern);
                        DirList dl = null;
                        try {
                           dl =  ds.getMatchingDirs();
                        } catch (InvalidProviderNameException ipne) {
                           // When the provider name is rejected, dl stays null, count becomes 0
                           // and no directories are checked for this record.
                           ipne.printStackTrace();
                        }
                        int count = (dl == null ? 0 : dl.getSize());
                        for (int i = 0; i < count; i++) {
                           String dirName = dl.getAbsolute(i);
                           String desc = msg.getString("Log.CheckingForTestSuite.fmt.txt"); //$NON-NLS-1$
                           // dir-set records carry no product name, so the log line uses the
                           // localized unknown label.
                           String prodName = msg.getString("Log.Unknown.txt"); //$NON-NLS-1$
                           desc = MessageFormat.format(desc, PROD_INSTALLS_CONFIG_FILE, prodName);
                           logger.info(desc);
                           handleDTTestSuiteCheckImpl(new File(dirName), logger);
                        }
                     } else {
                        String desc = msg.getString("Log.UnsupportedRecord.fmt.txt"); //$NON-NLS-1$
                        desc = MessageFormat.format(desc, PROD_INSTALLS_CONFIG_FILE, line);
                        logger.severe(desc);                           
                     }
                  }
               }
            }
         } finally {
            r.close();
         }
      } else if (logger != null) {
         String desc = msg.getString("Log.FileNotFound.fmt.txt"); //$NON-NLS-1$
         desc = MessageFormat.format(desc, sasProductFile.getAbsolutePath());
         logger.warning(desc);
      }
   }
   
   /**
    * Adds to the same list as addContractsFile.
    */
   protected void addStoredContractDefinitionFile(String fileName) {
      contractsFileList.add(fileName);
   }
   
   /**
    * mkdirs also creates missing parents, and an existing directory passes untouched; if the path
    * is an ordinary file or creation fails, the IOException names the directory type and path.
    */
   private void ensureDirExists(String type, String dirName) throws IOException {

      final File dir = new File(dirName);

      if (!dir.isDirectory() && !dir.mkdirs()) {
         String desc = DProUtil.formatString(msg, "Log.ErrorCreatingDir.fmt.txt", type, dirName); //$NON-NLS-1$
         throw new IOException(desc);
      }
   }

   public static String getConfigDirectory() {
      verifyEnvironment();
      return INSTANCE.configDirectory;
   }
   
   protected ResourceBundle getDProEnvironmentBundle() {
      return msg;
   }

   public static String[] getFormattersFiles() {
      verifyEnvironment();
      return getStringArrayFromList(INSTANCE.formattersFileList);
   }

   public static String getInstallDirectory() {
      verifyEnvironment();
      return INSTANCE.installDirectory;
   }

   public static String getReportsDirectory() {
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
    * Returns a new array on every call, so callers cannot change the internal lists; a null list
    * gives an empty array, and a non-String element would raise ArrayStoreException.
    */
   protected static final String[] getStringArrayFromList(final List list) {
      if (list == null) {
         return new String[0];
      }
      String[] array = new String[list.size()];
      array = (String[]) list.toArray(array);

      return array;
   }

   /**
    * The message key is keyRoot plus ".Found.fmt.txt" or ".NotFound.fmt.txt", e.g.
    * "Log.ServicesFile.Found.fmt.txt"; a null file counts as missing and is logged as "null".
    */
   private boolean getTestSuiteFileExists(final File file, final String keyRoot, final Logger logger) {

      final boolean exists = (file != null ? file.isFile() : false);

      if (logger != null) {
         // Log result of check.
         String key = new StringBuffer().append(keyRoot).append(exists ? ".Found.fmt.txt" : ".NotFound.fmt.txt") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
               .toString();
         final String desc = DProUtil.formatString(msg, key, file == null ? "null" : file //$NON-NLS-1$
               .getAbsolutePath());
         logger.info(desc);
      }

      return exists;
   }

   /**
    * Returns the workspace directory set up when the environment was created.
    *
    */
   public static String getWorkspaceDirectory() {
      verifyEnvironment();
      return INSTANCE.workspaceDirectory;
   }

   /**
    * Looks for suites under installDir/dtest and returns true if any suite contributed at least
    * one file. When dtest holds exactly one entry named "en", its children are scanned instead. So
    * dtest/en/suiteA and dtest/en/suiteB are both checked, whereas with dtest/en and dtest/x both
    * "en" and "x" are treated as suites.
    */
   protected boolean handleDTTestSuiteCheck(final String installDir, final Logger logger) {

      if (installDir == null) {
         return false;
      }

      boolean foundSomething = false;

      final File parentDir = new File(installDir, TEST_SUBDIR_DTEST);

      if (parentDir.isDirectory()) {
         File[] children = parentDir.listFiles();
         int childCount = children == null ? 0 : children.length;
         // If the lone "en" entry is a plain file, listFiles returns null, the count becomes 0 and
         // nothing is scanned.
         if (childCount == 1 && LOCALE_EN.equals(children[0].getName())) {
            children = children[0].listFiles();
            childCount = children == null ? 0 : children.length;
         }
         for (int i = 0; i < childCount; i++) {
            final File child = children[i];
            if (child.isDirectory()) {
               // |= instead of || makes sure every child directory is checked even after one has
               // already found files.
               foundSomething |= (handleDTTestSuiteCheckImpl(child, logger));
            }
         }

      } else {
         // Log to report.
         String desc = DProUtil.formatString(msg, "Log.NoTestSuites.fmt.txt", parentDir //$NON-NLS-1$
               .getAbsolutePath());
         logger.info(desc);
      }

      return foundSomething;
   }

   /**
    * Checks a single directory for the three fixed file names and appends the absolute path of
    * each one found to its matching list. It returns true if at least one was found, and false
    * without adding anything if dir is not a directory.
    */
   private boolean handleDTTestSuiteCheckImpl(final File dir, final Logger logger) {

      boolean foundSomething = false;
      String desc = null;

      if (!dir.isDirectory()) {
         if (logger != null) {
            desc = DProUtil.formatString(msg, "Log.TestSuiteDir.DNE.fmt.txt", dir //$NON-NLS-1$
                  .getAbsolutePath());
            logger.info(desc);
         }
         return false;
      }

      // Else log it.
      desc = DProUtil.formatString(msg, "Log.TestSuiteDir.Exists.fmt.txt", dir //$NON-NLS-1$
            .getAbsolutePath());
      logger.info(desc);

      // Look for a Services.xml file.
      final File servicesFile = new File(dir, "Services.xml"); //$NON-NLS-1$
      if (getTestSuiteFileExists(servicesFile, "Log.ServicesFile", logger)) { //$NON-NLS-1$
         addServicesFile(servicesFile.getAbsolutePath());
         foundSomething = true;
      }

      // Look for a Formatters.xml file.
      final File formattersFile = new File(dir, "Formatters.xml"); //$NON-NLS-1$
      if (getTestSuiteFileExists(formattersFile, "Log.FormattersFile", logger)) { //$NON-NLS-1$
         addFormattersFile(formattersFile.getAbsolutePath());
         foundSomething = true;
      }

      // Look for a StoredContracts.xml file.
      final File contractsFile = new File(dir, "StoredContracts.xml"); //$NON-NLS-1$
      if (getTestSuiteFileExists(contractsFile, "Log.StoredContractsFile", logger)) { //$NON-NLS-1$
         addContractsFile(contractsFile.getAbsolutePath());
         foundSomething = true;
      }

      return foundSomething;
   }

   /**
    * Synchronized, so concurrent callers cannot create two instances; a second call throws
    * AlreadyInitializedException. If the constructor throws, INSTANCE stays null and initialize
    * may be called again.
    */
   public static synchronized void initialize(final Logger logger, String appDataSubdir, String dproClientInstallDir, AbstractClient client)
         throws AlreadyInitializedException, IOException {

      if (isInitialized()) {
         throw new AlreadyInitializedException();
      }

      // Must be assigned before getConfigDirectory, which goes through verifyEnvironment.
      INSTANCE = new DProEnvironment(logger, appDataSubdir, dproClientInstallDir);

      final String configDirectory = getConfigDirectory();
      final File configDir = new File(configDirectory);

      // The constructor already throws when the config directory is absent, so the else branch
      // runs only if the directory vanishes between the two checks.
      if (configDir.isDirectory()) {

         final File servicesFile = new File(configDir, DEFAULT_SERVICES_FILE);

         // The defaults are added before the product-installs records are read, so they head their
         // lists.
         if (servicesFile.isFile()) {
            INSTANCE.addServicesFile(servicesFile.getAbsolutePath());
         }

         final File formattersFile = new File(configDir, DEFAULT_FORMATTERS_FILE);

         if (formattersFile.isFile()) {
            INSTANCE.addFormattersFile(formattersFile.getAbsolutePath());
         }

         final File contractsFile = new File(configDir, DEFAULT_CONTRACTS_FILE);

         if (contractsFile.isFile()) {
            INSTANCE.addStoredContractDefinitionFile(contractsFile.getAbsolutePath());
         }

         // An IOException from here propagates after INSTANCE is set, so the environment counts as
         // initialized without the product-installs suites.
         INSTANCE.addServicesFromSASProducts(logger);         

      } else {
         String desc = INSTANCE.msg.getString("Log.ConfigDirNotFound.fmt.txt"); //$NON-NLS-1$
         desc = MessageFormat.format(desc, configDirectory);
         logger.severe(desc);
      }
   }

   public static boolean isInitialized() {
      return (INSTANCE != null );
   }
   
   /**
    * An instance method, unlike the static getters, so it needs a reference to the instance
    * itself.
    */
   public Iterator metadataServerIterator() {
      return metadataServers.iterator();
   }
   	
   /**
    * With no subdirectory, the Reports, Results and workspace folders go directly under the
    * install directory. Otherwise the parent is appDataSubdir inside a per-user folder. On systems
    * whose separator is '/', that folder is a hidden directory under user.home; elsewhere it is a
    * subfolder of the APPDATA environment path. For example, a subdirectory of "Client" with home
    * "/home/u" gives reports under /home/u/<hidden>/Client/Reports.
    */
   private void setDefaultWritableDirectories(String appDataSubdir) throws IOException {
      File parentDir = null;
      if (appDataSubdir == null) {
         parentDir = new File(installDirectory);
      } else {
         boolean isUnix = (File.separatorChar == '/');
         String appData = null;
         if (isUnix) {
              appData = new StringBuffer().append(System.getProperty("user.home")).append("/.SASAppData").toString(); //$NON-NLS-1$ //$NON-NLS-2$ 
         } else {
              appData =  new StringBuffer().append(System.getenv("APPDATA")).append("\\SAS").toString(); //$NON-NLS-1$ //$NON-NLS-2$ 
         }
         parentDir = new File(appData, appDataSubdir);
      }
      reportsDirectory = new File(parentDir, REPORTS_DIR_NAME).getAbsolutePath();
      resultsDirectory = new File(parentDir, RESULTS_DIR_NAME).getAbsolutePath();
      workspaceDirectory = new File(parentDir, WORKSPACE_DIR_NAME).getAbsolutePath();

      // Created in this order; the first one that fails stops the rest and aborts construction.
      ensureDirExists(REPORTS_DIR_NAME, reportsDirectory);
      ensureDirExists(RESULTS_DIR_NAME, resultsDirectory);
      ensureDirExists(WORKSPACE_DIR_NAME, workspaceDirectory);
   }
   
   /**
    * Every static getter calls this first, so reading settings before initialize fails at once
    * instead of returning nulls.
    */
   private static void verifyEnvironment() throws UninitializedEnvironmentError {
      
      if (INSTANCE == null) {
         throw new UninitializedEnvironmentError();
      }
   }
   
}
