package com.ralnoro.dpro.service.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.service.AbstractInternalService;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.dpro.service.ServiceResultsImpl;
import com.ralnoro.iom.SAS.ILanguageService;
import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControlSeqHolder;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineTypeSeqHolder;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SAS.IWorkspaceHelper;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.services.connection.BridgeServer;
import com.ralnoro.services.connection.ConnectionFactoryConfiguration;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionFactoryInterface;
import com.ralnoro.services.connection.ConnectionFactoryManager;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.connection.ManualConnectionFactoryConfiguration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * The internal "WorkspaceJob" service.
 *
 * It allows you to connect up to a Workspace Server,
 * submit a snip-it of code (or a file), and optionally collect the log
 * and/or listing output.<p>
 *
 * This service requires the following parameters...<p>
 *
 * <ul>
 *  <li> <em>host</em>: The machine the Workspace Server is running on.
 *  <li> <em>port</em>: the port to submit to.
 *  <li> <em>userid</em>: the username to submit under.
 *  <li> <em>password</em>: the password to authenticate with.
 *  <li> <em>pooled</em>: True if this is a connection to a pooling host.
 *       When this is set to true, the pooled class ID is used for the
 *       connection.  Ignored if a class ID is given by system property.
 *       (optional)
 *  <li> <em>lst</em>: Where to write out the contents of the .lst output.
 *  <li> <em>log</em>: Where to write out the contents of the .log output.
 *  <li> <em>sasCode</em>: The code to submit.  Either this paramter or
 *       <em>sasFile</em> must be specified.
 *  <li> <em>sasFile</em>: The file to submit (as code), read from a
 *       container.
 *  <li> <em>sasFileContainer</em>: The container to find the file specified
 *       from sasFile.  If this does not exist, the file is assumed to be in
 *       the container created for this ServiceRequest.
 *  <li> <em>sasFileCharset</em>: The character set the file was written
 *       in, so multi-byte characters are read as they were meant.
 * </ul>
 */
public class WorkspaceJob extends AbstractInternalService {
  /** The name of this internal service, "WorkspaceJob". */
  public static final String SERVICE_NAME = "WorkspaceJob";
  
  /** The service parameter "host". */
  public static final String PARAM_HOST = "host";
  
  /** The service parameter "port". */
  public static final String PARAM_PORT = "port";
  
  /** The service parameter "userid". */
  public static final String PARAM_USERID = "userid";
  
  /** The service parameter "password". */
  public static final String PARAM_PW = "password";
  
  /** The service parameter "pooled". */
  public static final String PARAM_POOLED = "pooled";
  
  /** The service parameter "log". */
  public static final String PARAM_LOG = "log";
  
  /** The service parameter "lst". */
  public static final String PARAM_LST = "lst";
  
  /** The service parameter "sasCode". */
  public static final String PARAM_SASCODE = "sasCode";
  
  /** The service parameter "sasFile". */
  public static final String PARAM_SASFILE = "sasFile";
  
  /** The service parameter "sasFileCharset". */
  public static final String PARAM_SASFILE_CHARSET = "sasFileCharset";
  
  /** The service parameter "sasFileContainer". */
  public static final String PARAM_SASFILE_CONTAINER = "sasFileContainer";
    
  /** The message catalog name (without locale). */
  private static final String BUNDLE_NAME = "com.ralnoro.dpro.service.standard." + SERVICE_NAME;
  
  /** The error/warning message bundle. */
  private static final ResourceBundle msg = ResourceBundle.getBundle(BUNDLE_NAME);
  
  /** The number of lines to pull at a time from the log and listing. */
  private static final int LINE_COUNT = 250;

  /** Debug flag to turn on/off debugging output (default is false). */
  private static final String PROPERTY_DEBUG_WORKSPACE_JOB = "com.ralnoro.dpro.service.standard." + SERVICE_NAME + ".debug";
  
  /** Property key for overriding the BridgeServer class ID. */
  private static final String PROPERTY_WORKSPACE_JOB_BRIDGESERVER_CLASSID = "com.ralnoro.dpro.service.standard." + SERVICE_NAME + ".BridgeServerClassID";
  
  
  /** Default constructor. */
  public WorkspaceJob() {
    super(SERVICE_NAME);
  }
  

  /**
   * Prints out a debug string if the
   * <tt>com.ralnoro.dpro.service.standard.WorkspaceJob.debug</tt> system
   * property is set to true.
   *
   * @param text Debug text to print.
   */
  private void debugPrint(String text) {
    if (Boolean.getBoolean(PROPERTY_DEBUG_WORKSPACE_JOB)) {
      text = "[DEBUG " + SERVICE_NAME + "]: " + text;
      System.err.println(text);
    }
  }
  
  
  /**
   * Returns the File object for a parameter.  The same as
   * super.getParameter(String param) but it will use
   * super.getAbsoluteFile to find it, and will return null if the the
   * parameter is missing.
   *
   * @param param The parameter to get as a File object.
   */
  private File getFile(ContainerContext container, String param) {
    String fileName = (String)getParameter(param);
    // A missing parameter gives null, which callers treat as "don't write this output". A present
    // name is resolved through getAbsoluteFile against the container.
    return fileName == null ? null : getAbsoluteFile(container, fileName);
  }
  
  
  /**
   * Returns the SAS code, found from either the <em>sasCode</em>
   * parameter or looked for within the <em>sasFile</em> parameter.
   *
   * @param container The container context associated with this service
   *                  request.
   *
   * @return The SAS code.
   */
  protected String getSASCode(ContainerContext container) throws ServiceFailedException {
    String sasCode = (String)getParameter(PARAM_SASCODE);
    if (sasCode == null) {
      String sasFile = (String)getParameter(PARAM_SASFILE);
      if (sasFile == null) {
        String key = "Error.NoSASCodeSpecified.fmt.txt";
        String desc = DProUtil.formatString(msg, key, getName());
        throw new ServiceFailedException(desc);
      } else {
        // read it in and use that instead
        ContainerContext sasFileCont = (ContainerContext)getParameter(PARAM_SASFILE_CONTAINER);
        // Without a sasFileContainer parameter, sasFile is read from this request's own container.
        if (sasFileCont == null) {
          sasFileCont = container;
        }
        
        
        Charset cs = getCharsetSpecified(PARAM_SASFILE_CHARSET);
        
        StringBuilder buf = new StringBuilder();
        
        try {
          InputStream in = DProUtil.getFileContents(sasFileCont, sasFile);
          BufferedReader r = new BufferedReader(new InputStreamReader(in, cs));
          
          try {
            // readLine strips line terminators, and each line is rejoined with '\n'. CRLF files
            // therefore reach the server with LF endings, and the code always ends with a newline.
            while ((sasCode = r.readLine()) != null) {
              buf.append(sasCode).append('\n'); 
            }
          } finally {
            r.close();
          }
        } catch (Exception e) {
          // Some exceptions have no message, so toString() is used instead to keep the report
          // informative.
          String text = e.getMessage();
          if (text == null) {
            text = e.toString();
          }
           String key = "Error.ReadingFile.fmt.txt";
           String desc = DProUtil.formatString(msg, key, getName(), text);
           throw new ServiceFailedException(desc, e);
        }
        sasCode = buf.toString();
      }
    }
    return sasCode;
  }
  
  
  /**
   * Returns the String value for the given parameter.  If it is not
   * specified, a ServiceFailedException is thrown stating the parameter
   * is missing.
   */
  private String getStringParamChecked(String param) throws ServiceFailedException {
    String value = (String)getParameter(param);
    if (value == null) {
      String key = "Error.ParameterMissing.fmt.txt";
      String desc = DProUtil.formatString(msg, key, getName(), param);
      throw new ServiceFailedException(desc);
    }
    return value;
  }
  
  
  /**
   * Actually runs the service.
   *
   * @param container The container context assigned to this service.
   * @param logger The logger, for printing the log for this service.
   *
   * @return The ServiceResults for this run of the service.
   */
  protected ServiceResults runServiceImpl(ContainerContext container, Logger logger)
          throws ServiceFailedException {
    debugPrint("runServiceImpl: Entering");
    // The four required parameters are checked in this order. Only the first one missing is
    // reported.
    String host = getStringParamChecked(PARAM_HOST);
    String port = getStringParamChecked(PARAM_PORT);
    String userid = getStringParamChecked(PARAM_USERID);
    String password = getStringParamChecked(PARAM_PW);
    // The SAS code is fetched before the port is parsed or any connection is made. A missing
    // sasCode/sasFile, or a file that can't be read, fails the run early.
    String sasCode = getSASCode(container);
    boolean pooled = getBooleanParameter(PARAM_POOLED,false);

    debugPrint("... host/port: " + host + ':' + port);
    // The password is masked in debug output, while host, port and userid are printed.
    debugPrint("... user/pass: " + userid + "/****");
    
    int intPort = 0;
    try {
      // Only numeric format is checked here. The value's range is not.
      intPort = Integer.parseInt(port);
    } catch (NumberFormatException nfe) {
      String key = "Error.BadPortValue.fmt.txt";
      String desc = DProUtil.formatString(msg, key, getName(), port);
      throw new ServiceFailedException(desc);
    }
    
    // Connect up to the workspace using the code defined in this class
    ConnectionFactoryConfiguration cxfConfig;
    ConnectionFactoryInterface cxf;
    ConnectionInterface cx;
    
    // Allow the BridgeServer class ID to be explicitly provided as a
    // system property.
    String classID = System.getProperty(PROPERTY_WORKSPACE_JOB_BRIDGESERVER_CLASSID);
    // The system property overrides the class ID outright, so the pooled parameter has no effect
    // when the property is set.
    if (classID == null) {
    	// Needed when pooling connections request.
    	if(pooled) {
    		debugPrint("... Using pooled classID (CLSID_POOLED_SAS)");
    		classID="620963ee-32bf-4128-bf5f-4b0df8ff90eb";
    	} else 
    		classID = "440196d4-90f0-11d0-9f41-00a024bb830c";
    }
    	
  	// Represent the BridgeServer explicitly by its class ID.
  	
  	debugPrint("... BridgeServer classID: " + classID);
    BridgeServer server = new BridgeServer(classID, host, intPort);
    
    // Setup the Connection Factory Manager
  	ConnectionFactoryManager cxfManager = new ConnectionFactoryManager();
  	cxfConfig = new ManualConnectionFactoryConfiguration(server);
  	cxf = null;
  	cx = null;
    
    // Grab classes used, and establish a connection
    try {  
       // Both the factory lookup and the connection can throw ConnectionFactoryException. Either
       // one fails the service with the CreatingConnection message.
       cxf = cxfManager.getFactory(cxfConfig);
       cx = cxf.getConnection(userid,password);
    } catch (ConnectionFactoryException cfe) {
       String text = cfe.getMessage();
       if (text == null) {
         text = cfe.toString();
       }
       String key = "Error.CreatingConnection.fmt.txt";
       String desc = DProUtil.formatString(msg, key, getName(),text); 
       throw new ServiceFailedException(desc, cfe);
    }
    org.omg.CORBA.Object obj;
    obj = cx.getObject();
    
    IWorkspace workspace;
    workspace = IWorkspaceHelper.narrow(obj);
    // Async is turned off right after this, before anything is submitted.
    ILanguageService langService = workspace.LanguageService();
  	// otherwise, the 'submit' below will NOT be completed
    // and the Workspace will 'hang'
    langService.Async(false);
    
    // Create our ServiceResults object
    ServiceResultsImpl res = new ServiceResultsImpl(createServiceInfo(), container, 0);
    File logFile = null;
    File lstFile = null;
    
    try {    
      // Output is collected only after Submit returns, so the log and listing are read afterwards
      // in separate flushes.
      debugPrint("... Submitting SAS code");
      try {
    	  langService.Submit(sasCode);
      } catch (GenericError e) {
    	  String text = e.getMessage();
    	  if (text == null) {
    	     text = e.toString();
    	  }
    	  String key = "Error.ErrorRunningSASCode.fmt.txt";
    	  String desc = DProUtil.formatString(msg, key, getName(),text);
    	  throw new ServiceFailedException(desc,e);
      }
      
      // Write the .log output
      logFile = getFile(container, PARAM_LOG);
      debugPrint("... writing log output to file: " + (logFile == null ? "none" : logFile.getAbsolutePath()));
      if (logFile != null) {
        try {
          writeFile(logFile, langService, res, true);
        } catch (Exception e) {
          throwErrorWritingFileException(e, "log.txt");
        }
      }
      
      // Write the .lst output
      lstFile = getFile(container, PARAM_LST);
      debugPrint("... writing lst output to file: " + (lstFile == null ? "none" : lstFile.getAbsolutePath()));
      if (lstFile != null) {
        try {
          writeFile(lstFile, langService, res, false);
        } catch (Exception e) {
          throwErrorWritingFileException(e, "lst.txt");
        }
      }
      
      // Swallow all exceptions thrown from here down.
      // Don't want to throw an exception if there's an issue with any of these.
    } finally {
      // Exceptions from the cleanup calls are printed and swallowed. They never replace an
      // exception already thrown from the try block, and they never fail a run whose output was
      // written.
      try {
        workspace.Close();
        cx.close();
        // Some 'close' routines to ensure that the DPRO service is cleaned.
    	ConnectionFactoryInterface close_cxf = ConnectionFactoryManager.getConnectionFactory(cxfConfig);
    	close_cxf.getAdminInterface().destroy();
      } catch (Exception ge) {
          ge.printStackTrace();
      }
    }
    
    // Add output files to service results.
    if (logFile != null) {
      // Output paths are added only after the connection is closed. Any earlier failure throws
      // before this, so no paths are recorded.
      res.addOutputFile(logFile.getPath());
    }
    if (lstFile != null) {
      res.addOutputFile(lstFile.getPath());
    }
    
    debugPrint("runServiceImpl: Exiting");
    return res;
  }
  
  
  /**
   * Throws an appropriate exception stating an error occurred writing the
   * log or lst file.
   *
   * @param e The exception.
   * @param fileTypeKey The type of file (only log.txt and lst.txt are
   *                    valid).
   */
  private void throwErrorWritingFileException(Exception e, String fileTypeKey) throws ServiceFailedException {
    String text = e.getMessage();
    if (text == null) {
      text = e.toString();
    }
    String key = "Error.WritingFile.fmt.txt";
    // "log.txt" and "lst.txt" are message keys looked up in the bundle, not file names. Any other
    // key makes getString throw MissingResourceException.
    String desc = DProUtil.formatString(msg, key, getName(), msg.getString(fileTypeKey), text);
    throw new ServiceFailedException(desc, e);
  }
  
  
  /**
   * Writes the log or listing output to 'file', and stores it in the
   * service results (log as stdout, listing as stderr).
   *
   * @param file The file to write.
   * @param ls Our ILanguageService.
   * @param res Our ServiceResults object.
   * @param log If true, the log is written out, otherwise, the lst is written out.
   *
   * @exception IOException Whenever we have error writing to a file.
   */
  protected void writeFile(File file, ILanguageService ls, ServiceResultsImpl res, boolean log) throws IOException {
    // The same holders are reused for every flush call. Each call replaces lines.value.
    CarriageControlSeqHolder ccsh = new CarriageControlSeqHolder();
    LineTypeSeqHolder lineTypes = new LineTypeSeqHolder(); ///LINE_TYPE_ERROR / NOTE / ETC
    StringSeqHolder lines = new StringSeqHolder();
    // FileWriter uses the platform default charset, so the files need not match sasFileCharset.
    PrintWriter w = new PrintWriter(new BufferedWriter(new FileWriter(file)));
    StringBuilder sb = new StringBuilder();

    try {
      if (log) {
        ls.FlushLogLines(LINE_COUNT, ccsh, lineTypes, lines);
        // Repeats until a batch comes back null or empty. Each call returns at most LINE_COUNT
        // lines: for example, 600 log lines arrive as 250, 250 and 100, and the fourth call
        // returns none.
        while (lines.value != null && lines.value.length > 0) {
          for (int i = 0; i < lines.value.length; i++) {
            w.println(lines.value[i]);
            sb.append(lines.value[i]).append('\n');
          }
          ls.FlushLogLines(LINE_COUNT, ccsh, lineTypes, lines);
        }
        // The log text goes to stdout in the service results and the listing to stderr, besides
        // being written to the file.
        res.setStdout(sb.toString());
      } else {
        ls.FlushListLines(LINE_COUNT, ccsh, lineTypes, lines);
        while (lines.value != null && lines.value.length > 0) {
          for (int i = 0; i < lines.value.length; i++) {
            w.println(lines.value[i]);
            sb.append(lines.value[i]).append('\n');
          }
          ls.FlushListLines(LINE_COUNT, ccsh, lineTypes, lines);
        }
        res.setStderr(sb.toString());
      }
    } catch (GenericError ge) {
      // GenericError becomes an IOException so the callers' catch blocks report it as a
      // WritingFile error. The original is not kept as the cause.
      throw new IOException(ge.getMessage());
    } finally {
      w.close();
    }
  }
}
