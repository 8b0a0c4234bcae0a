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
 * Service that runs a set of SAS code against a SAS Workspace server. The
 * service allows the output logs (log, list) to be written to external files.
 * The output files are added to the list of files returned from service
 * execution.
 * 
 * <h3><a name="params">Parameters</a></h3>
 * 
 * <table border="1">
 * <tr>
 * <td valign="TOP"><i>host</i></td>
 * <tr>
 * <td>The host name of the server on which the Workspace is to run.</td>
 * </tr>
 * 
 * <tr>
 * <td valign="TOP"><i>port</i></td>
 * <tr>
 * <td>The port number on the remote machine that will be used.</td>
 * </tr>
 * 
 * <tr>
 * <td valign="TOP"><i>userid</i></td>
 * <tr>
 * <td>The user name that will be used when connecting to the server.</td>
 * </tr>
 * 
 * <tr>
 * <td valign="TOP"><i>password</i></td>
 * <tr>
 * <td>The password that will be used when connecting to the server.</td>
 * </tr>
 * 
 * <tr>
 * <td valign="TOP"><i>pooled</i></td>
 * <td valign="top">A boolean indicating whether to use a pooled workspace
 * server (<code>true</code>) or an unpooled workspace server
 * (<code>false</code>). The default is <code>false</code>.</td>
 * </tr>
 * 
 * <tr>
 * <td valign="TOP"><i>sasCode</i></td>
 * <td>Optional. The SAS code to run as a String. If neither this parameter nor
 * <i>sasFile</i> is specified, an error will be raised.</td>
 * </tr>
 * 
 * <tr>
 * <td valign="TOP"><i>sasFile</i></td>
 * <td>Optional. The name of a file (relative or absolue) that contains SAS code
 * to be submitted against the workspace. If neither this parameter nor
 * <i>sasCode</i> is specified, an error will be raised.</td>
 * </tr>
 * 
 * <tr>
 * <td valign="TOP"><i>sasFileCharset</i></td>
 * <td>Optional. The encoding to be used when reading from the file specified
 * via <i>sasFile</i>.</td>
 * </tr>
 * 
 * <tr>
 * <td valign="TOP"><i>sasFileContainer</i></td>
 * <td>Optional. The {@link ContainerContext} used to locate the file specified
 * via <i>sasFile</i>. If unspecified, the ContainerContext of the parent
 * service will be used as a default.</td>
 * </tr>
 * 
 * <tr>
 * <td valign="TOP"><i>log</i></td>
 * <td>Optional. The name of a file (absolute or relative) to which the
 * Workspace log output will be written. The log output is also returned as
 * <code>stdout</code> of the {@link com.ralnoro.dpro.service.ServiceResults}.</td>
 * </tr>
 * 
 * <tr>
 * <td valign="TOP"><i>lst</i></td>
 * <td>Optional. The name of a file (absolute or relative) to which the
 * Workspace list output will be written. The list output is also returned as
 * <code>stderr</code> of the {@link com.ralnoro.dpro.service.ServiceResults}.</td>
 * </tr>
 * 
 * </table>
 * </p>
 * 
 */
public class WorkspaceJob extends AbstractInternalService
{
   /** Service Name */
   public static final String SERVICE_NAME = "WorkspaceJob";

   /** Parameter name of the host on which to run */
   public static final String PARAM_HOST = "host";

   /** Parameter name of the port on which to connect */
   public static final String PARAM_PORT = "port";

   /** Parameter name of the user id for authentication */
   public static final String PARAM_USERID = "userid";

   /** Parameter name of the password for authentication */
   public static final String PARAM_PW = "password";

   /** Parameter name indicating whether this is a pooled or unpooled Workspace */
   public static final String PARAM_POOLED = "pooled";
   
   /** Parameter name for destination log file */
   public static final String PARAM_LOG = "log";

   /** Parameter name for destination list file */
   public static final String PARAM_LST = "lst";

   /** Parameter name of the SAS code as a String */
   public static final String PARAM_SASCODE = "sasCode";

   /** Parameter name of the SAS code file */
   public static final String PARAM_SASFILE = "sasFile";

   /**
    * Parameter name indicating the encoding of the SAS code file (sasFile)
    */
   public static final String PARAM_SASFILE_CHARSET = "sasFileCharset";

   /**
    * Parameter name indicating the container context for searching for sasFile
    */
   public static final String PARAM_SASFILE_CONTAINER = "sasFileContainer";

   /** Resource bundle name */
   private static final String BUNDLE_NAME = 
      "com.ralnoro.dpro.service.standard.WorkspaceJob";

   /** The Resource bundle from which to get service localized messages */
   private static final ResourceBundle msg = 
      ResourceBundle.getBundle(BUNDLE_NAME);

   /** Number of lines to flush at a time from the ILanguageService */
   private static final int LINE_COUNT = 250;

   /** System property to enable debugging output */
   private static final String PROPERTY_DEBUG_WORKSPACE_JOB =
      "com.ralnoro.dpro.service.standard.WorkspaceJob.debug";

   /** System property to override class id for BridgeServer */
   private static final String PROPERTY_WORKSPACE_JOB_BRIDGESERVER_CLASSID =
      "com.ralnoro.dpro.service.standard.WorkspaceJob.BridgeServerClassID";

   /**
    * Create the service.
    */
   public WorkspaceJob()
   {
      super(SERVICE_NAME);
   }

   /**
    * Debug helper
    */
   private void debugPrint(String text)
   {
      // Read on every call, so debugging can be switched on or off while running. Only the value
      // "true", in any case, enables output.
      if (Boolean.getBoolean(PROPERTY_DEBUG_WORKSPACE_JOB))
      {
         text = "[DEBUG WorkspaceJob]: " + text;
         System.err.println(text);
      }
   }

   /**
    * Utility method to get a parameter file, either relative to the current
    * working directory or the ContainerContext.
    * 
    * @param param The service parameter name
    * @return The file
    */
   private File getFile(ContainerContext container, String param)
   {
      String fileName = (String) getParameter(param);
      return (fileName == null ? null : getAbsoluteFile(container, fileName));
   }

   /**
    * Get SAS code as a String. The method will look for either a String in the
    * sasCode parameter or a file in the sasFile parameter
    */
   protected String getSASCode(ContainerContext container)
            throws ServiceFailedException
   {
      String sasCode = (String) getParameter(PARAM_SASCODE);

      // A sasCode parameter wins over sasFile. When both are given, the file is never opened.
      if (sasCode == null)
      {
         // See if we can get the code from a file
         String sasFile = (String) getParameter(PARAM_SASFILE);

         if (sasFile == null)
         {
            // User didn't specify code as a String or file
         	String key = "Error.NoSASCodeSpecified.fmt.txt";
            String desc = DProUtil.formatString(msg, key, getName());
            throw new ServiceFailedException(desc);
         }
         else
         {
            // Read the entire file into the String 'sasCode' 
            ContainerContext sasFileCont = (ContainerContext) 
            	getParameter(PARAM_SASFILE_CONTAINER);
            if (sasFileCont == null) 
            {
               // No container context specified for sasFile -- 
               // Default to the parent service's containerContext
               sasFileCont = container;
            }
            
            Charset cs = getCharsetSpecified(PARAM_SASFILE_CHARSET);
            
            StringBuilder buf = new StringBuilder();
            try
            {
               InputStream in = DProUtil.getFileContents(
                  sasFileCont, sasFile);
               BufferedReader r = new BufferedReader(
                  new InputStreamReader(in, cs));

               // Drain the file into the String
               try
               {
                  // readLine drops each line terminator and a '\n' is appended instead. CRLF input
                  // is therefore submitted with LF endings, and a last line without a terminator
                  // gains one. sasCode is reused as the loop variable and ends null here; it is
                  // set from buf after the loop.
                  while ( (sasCode = r.readLine()) != null)
                  {
                     buf.append(sasCode).append('\n');
                  }
               }
               finally
               {
                  // close underlying stream
                  r.close();
               }
            }
            catch (Exception e)
            {
               // Wrap the exception with a ServiceFailedException
               String text = e.getMessage();
               // Some exceptions carry no message, and toString still gives at least the class
               // name for the error text.
               if (text == null)
               {
                  text = e.toString();
               }
               String key = "Error.ReadingFile.fmt.txt";
               String desc = DProUtil.formatString(msg, key, 
                  getName(), text);
               // The original exception is kept as the cause.
               throw new ServiceFailedException(desc, e);
            }

            // Set sasCodeString
            sasCode = buf.toString();
         }
      }

      return sasCode;
   }

   /**
    * Small helper routine to validate there is a string parameter of the
    * specified name -- Throw ServiceFailedException if not
    */
   private String getStringParamChecked(String param)
            throws ServiceFailedException
   {
      String value = (String) getParameter(param);

      // Only an absent parameter fails; an empty string is returned as it is.
      if (value == null)
      {
      	String key = "Error.ParameterMissing.fmt.txt";
         String desc = DProUtil.formatString(msg, key,
            getName(), param);
         throw new ServiceFailedException(desc);
      }

      return value;
   }

   /**
    * Run the SAS code against the specified host, using the specified 
    * credentials.
    */
   @Override
   protected ServiceResults runServiceImpl(ContainerContext container, 
            Logger logger) throws ServiceFailedException
   {
      debugPrint("runServiceImpl: Entering");
      
      // Get service parameters
      String host = getStringParamChecked(PARAM_HOST);
      String port = getStringParamChecked(PARAM_PORT);
      String userid = getStringParamChecked(PARAM_USERID);
      String password = getStringParamChecked(PARAM_PW);
      // The code is read before any connection is made, so a missing or unreadable sasFile fails
      // without contacting the server.
      String sasCode = getSASCode(container);
      boolean pooled = getBooleanParameter(PARAM_POOLED, false);
      
      debugPrint("... host/port: " + host + ':' + port);
      // The password is never echoed, even with debugging on.
      debugPrint("... user/pass: " + userid + "/********");

      // Convert port String to int
      int intPort = 0;
      try
      {
         // parseInt does not trim, so a value such as " 8591" is reported as a bad port.
         intPort = Integer.parseInt(port);
      }
      catch (NumberFormatException nfe)
      {
         // Bad port number in String
         String key = "Error.BadPortValue.fmt.txt";
         String desc = DProUtil.formatString(msg, key,
            getName(), port);
         throw new ServiceFailedException(desc);
      }

      // When the override property is set it applies in both modes, and the pooled parameter then
      // has no effect on the class ID.
      String classID = System.getProperty(
        PROPERTY_WORKSPACE_JOB_BRIDGESERVER_CLASSID);
      if (classID == null) 
      {
         // System property to override workspace class ID isn't set --
         // Default to real pooled and unpooled workspace server class IDs
         if (pooled) 
         {
            debugPrint("... Using pooled classID (CLSID_POOLED_SAS)");
            classID = "620963ee-32bf-4128-bf5f-4b0df8ff90eb"; // CLSID_POOLED_SAS
         }
         else 
         {
            // Default for the unpooled case.
            classID = "440196d4-90f0-11d0-9f41-00a024bb830c";
         }
      }

      debugPrint("... BridgeServer classID: " + classID);
      
      // Create a BridgeServer, specifying the Workspace class identifier,
      // and the host and port to run against
      BridgeServer server = new BridgeServer(classID, host, intPort);

      // Create default connection factory manager
      ConnectionFactoryManager cxfManager = new ConnectionFactoryManager();

      // Get connection factory configuration for a remote host and port
      ConnectionFactoryConfiguration cxfConfig =
         new ManualConnectionFactoryConfiguration(server);

      // GetConnection Factory
      ConnectionFactoryInterface cxf = null;
      
      // Create Workspace connection, passing in user credentials
      ConnectionInterface cx = null;
      // Only ConnectionFactoryException is wrapped; any other exception from connecting propagates
      // as it is.
      try
      {
         cxf = cxfManager.getFactory(cxfConfig);
         cx = cxf.getConnection(userid, password);
      }
      catch (ConnectionFactoryException cfe)
      {
         // Wrap with a ServiceFailedException
         String text = cfe.getMessage();
         if (text == null)
         {
            text = cfe.toString();
         }
         String key = "Error.CreatingConnection.fmt.txt";
         String desc = DProUtil.formatString(msg, key, 
            getName(), text);
         throw new ServiceFailedException(desc, cfe);
      }

      // Get CORBA object
      org.omg.CORBA.Object obj = cx.getObject();

      // Get workspace ("narrow" method must be used to convert)
      IWorkspace workspace = IWorkspaceHelper.narrow(obj);

      // Get ILanguageService
      ILanguageService langService = workspace.LanguageService();

      // We don't want to do asynchronous output
      langService.Async(false);

      // Results stuff -- stdout/stderr set to contents of log/lst
      ServiceResultsImpl res = new ServiceResultsImpl(createServiceInfo(),
         container, 0);

      // Get file that contains the job log
      // -- null if user didn't specify log parameter
      File logFile = null;

      // Get file that contains the job list
      // -- null if user didn't specify lst parameter
      File lstFile = null;
      
      // The finally block closes the workspace and the connection whether the submit and the file
      // writes succeed or throw.
      try
      {
         // Submit the job, flush the output buffers, and write them to the
         // appropriate files and stdout/stderr depending on whether a log/lst
         // file was specified by the client

         // Execute the SAS code
         debugPrint("... Submitting SAS code");
         try
         {
            // Run the SAS code
            langService.Submit(sasCode);
         }
         catch (GenericError e)
         {
            // Wrap the exception with a ServiceFailedException
            String text = e.getMessage();
            if (text == null)
            {
               text = e.toString();
            }
            String key = "Error.ErrorRunningSASCode.fmt.txt";
            String desc = DProUtil.formatString(msg, key, 
               getName(), text);
            throw new ServiceFailedException(desc, e);
         }
         
         // If there's a log file, write the log file
         logFile = getFile(container, PARAM_LOG);

         // Debug logging statements
         debugPrint("... writing log output to file: " + 
            (logFile == null ? "none" : logFile.getAbsolutePath()));
 
         // Server output is drained only into a named file. Without a log parameter the results'
         // stdout is never set, and without lst the stderr is never set. The log is written first,
         // so a failure there skips the list file.
         if (logFile != null)
         {
            try
            {
               writeFile(logFile, langService, res, true); 
            }
            catch (Exception e)
            {
               // "log.txt" and "lst.txt" are resource bundle keys for the localized file type
               // shown in the message, not names of files on disk.
               throwErrorWritingFileException(e, "log.txt");
            }
         }

         // If there's a file list (.lst) file, write the list file
         lstFile = getFile(container, PARAM_LST);

         debugPrint("... writing lst output to file: " + 
            (lstFile == null ? "none" : lstFile.getAbsolutePath()));

         if (lstFile != null)
         {
            try
            {
               writeFile(lstFile, langService, res, false); 
            }
            catch (Exception e)
            {
               throwErrorWritingFileException(e, "lst.txt");
            }
         }
      }
      finally
      {
         // Cleanup failures are only printed. They neither hide an exception already propagating
         // nor fail a run that succeeded.
         try
         {
            workspace.Close();
            cx.close();

            // The factory is looked up again with the same configuration object that was passed to
            // getFactory.
            ConnectionFactoryInterface close_cxf =
              ConnectionFactoryManager.getConnectionFactory(cxfConfig);

            // Destroy the pooled connection
            close_cxf.getAdminInterface().destroy();
         }
         catch (Exception ge)
         {
            ge.printStackTrace();
         }
      }

      // Add file to the output list
      if (logFile != null)
      {
         // Output files are listed only after cleanup and only when every write succeeded, since a
         // failed write throws before this point.
         res.addOutputFile(logFile.getPath());
      }

      if (lstFile != null)
      {
         res.addOutputFile(lstFile.getPath());
      }
  
      // Return success -- service completed
      debugPrint("runServiceImpl: Exiting");
      return res;
   }

   /** 
    * Throw a ServiceFailedException due to an error writing a log, lst file
    */
   private void throwErrorWritingFileException(Exception e, 
      String fileTypeKey) throws ServiceFailedException
   {
      // Wrap the exception with a ServiceFailedException
      String text = e.getMessage();
      if (text == null)
      {
         text = e.toString();
      }
      String key = "Error.WritingFile.fmt.txt";
      // msg.getString throws MissingResourceException if the file type key is absent from the
      // bundle.
      String desc = DProUtil.formatString(msg, key, 
         getName(), msg.getString(fileTypeKey), text);
      throw new ServiceFailedException(desc, e);
   }

   /**
    * Write log/lst output to a file and to the results' stdout/stderr
    * 
    * @param file The destination file
    * @param langService The SAS language service
    * @param res The results
    * @param log true if log file, false if list file
    */
   protected void writeFile(File file, ILanguageService langService,
            ServiceResultsImpl res, boolean log) throws IOException
   {
      // Holders for flushing the log stuff
      CarriageControlSeqHolder ccsh = new CarriageControlSeqHolder();
      // The holders are reused across flush calls, and each call replaces their values.
      LineTypeSeqHolder lineTypes = new LineTypeSeqHolder();
      StringSeqHolder lines = new StringSeqHolder();

      // Open the log file for writing
      PrintWriter w = new PrintWriter(new BufferedWriter(
         new FileWriter(file)));
      
      // Buffer used to accumulate stdout/stderr
      StringBuilder sb = new StringBuilder();
      
      try
      {
         // Each call drains exactly one of the two server buffers, chosen by log.
         if (log)
         {
            // Loop to flush the log lines
            langService.FlushLogLines(LINE_COUNT, ccsh, lineTypes,
               lines);

            // Draining stops at the first null or empty batch. Each call asks for at most
            // LINE_COUNT lines, so 600 log lines arrive as 250, 250 and 100, and a fourth, empty
            // call ends the loop.
            while (lines.value != null && lines.value.length > 0)
            {
               // Flush some lines
               for (int i = 0; i < lines.value.length; i++)
               {
                  w.println(lines.value[i]);
                  // println writes the platform line separator while the buffer always gets '\n'.
                  // On Windows the file and the returned text therefore differ in line endings.
                  sb.append(lines.value[i]).append('\n');
               }

               // Flush some more lines
               langService.FlushLogLines(LINE_COUNT, ccsh, lineTypes,
                  lines);
            }
            
            // Set standard output to what gets accumulated in sb
            res.setStdout(sb.toString());
         }
         else
         {
            // Loop to flush the list lines
            langService.FlushListLines(LINE_COUNT, ccsh, lineTypes, 
               lines);

            while (lines.value != null && lines.value.length > 0)
            {
               // Flush some lines
               for (int i = 0; i < lines.value.length; i++)
               {
                  w.println(lines.value[i]);
                  sb.append(lines.value[i]).append('\n');
               }

               // Flush some more lines
               langService.FlushListLines(LINE_COUNT, ccsh, lineTypes,
                  lines);
            }
            
            // Set error output to what gets accumulated in sb
            res.setStderr(sb.toString());
         }
      }
      catch (GenericError ge)
      {
         // Converted so the method keeps a single checked exception type; the caller reports it as
         // a write failure.
         throw new IOException(ge.getMessage());
      }
      finally
      {
         // Closing flushes the BufferedWriter, without which the tail of the output might never
         // reach the file.
         w.close();
      }
   }
}
