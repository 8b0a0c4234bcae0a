package com.ralnoro.dpro.service.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.ExternalProcessUtil;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.dpro.service.ServiceResultsImpl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * A wrapper service that simply runs an external process.
 * <p>
 * When calling this service the following parameters can be used:
 * <ul>
 * <li><b>_AppendEnvVars</b>:<br>
 * Optional. Can be one of {true|false}. Default is true if the parameter
 * <b>_EnvironmentVars</b> is not specified, otherwise the default is false. If
 * true, the environment variables specified by <b>_EnvironmentVars</b> will be
 * set in addition to all other inherited environment variables. If false, the
 * environment variables specified by <b>_EnvironmentVars</b> will be the only
 * environment variables that are passed to the service process.
 * <li><b>captureOutputStreams</b>:<br>
 * Optional. If "true", the standard output and standard error streams of the
 * external process are captured separately into the service results. If
 * "combine", both streams are captured together as the standard output of the
 * service results.
 * <li><b>_CommandLineArgs</b>:<br>
 * Optional. These are the arguments used to build the command line of the
 * external program.
 * <li><b>echoCommand</b>:<br>
 * Optional. Can be one of {true|false}. Default is false. If true, the external
 * process command line is echoed to standard out.
 * <li><b>_EnvironmentVars</b>:<br>
 * Optional. An array of alternating names and values of environment variables
 * to be set on the external process. When this parameter is specified, the
 * related parameter <b>_AppendEnvVars</b> determines whether these environment
 * variables are the only variables passed to the external program, or whether
 * these environment variables are appended to the inherited set.
 * <li><b>redirectStderr</b>:<br>
 * Optional. Can be one of {true|false}. Default is false. If true, all
 * standard error content is redirected to the same stream as standard output.
 * <li><b>stdin</b>:<br>
 * Optional. Data to be sent to the process through stdin.
 * <li><b>stdout</b>:<br>
 * Optional. If present, specifies the file to which the service process writes
 * its standard output stream. If specified with a leading ">>", the main process
 * opens the file for append. The specified name can be "absolute" or relative
 * to the container directory.
 * <li><b>stderr</b>:<br>
 * Optional. If present, specifies the file to which the service process writes
 * its standard error stream. If specified with a leading ">>", the main process
 * opens the file for append. The specified name can be "absolute" or relative
 * to the container directory.
 * </ul>
 */
public class ExternalProcessService extends AbstractExternalProcessService
{
   // Symbolic names for service parameters
   public static final String PARAM_APPEND_ENV_VARS            = "_AppendEnvVars"; //$NON-NLS-1$
   public static final String PARAM_CAPTURE_OUTPUT_STREAMS     = "captureOutputStreams"; //$NON-NLS-1$
   public static final String PARAM_REDIRECT_STDERR            = "redirectStderr"; //$NON-NLS-1$
   public static final String PARAM_COMMAND_LINE_ARGS          = "_CommandLineArgs"; //$NON-NLS-1$
   public static final String PARAM_ECHO_COMMAND               = "echoCommand"; //$NON-NLS-1$
   public static final String PARAM_ENVIRONMENT_VARS           = "_EnvironmentVars"; //$NON-NLS-1$
   public static final String PARAM_OUTPUT_FILE_SET            = "_outputFileSet"; //$NON-NLS-1$
   public static final String PARAM_STDIN                      = "stdin"; //$NON-NLS-1$
   public static final String PARAM_STDOUT                     = "stdout"; //$NON-NLS-1$
   public static final String PARAM_STDERR                     = "stderr"; //$NON-NLS-1$

   public static final String VALUE_CAPTURE_OUTPUT_STREAMS_COMBINE = "combine"; //$NON-NLS-1$

   private static final String BUNDLE = "com.ralnoro.dpro.service.standard.ExternalProcessService"; //$NON-NLS-1$
   private static final ResourceBundle msg = ResourceBundle.getBundle(BUNDLE);

   
   /**
    * Creates a new ExternalProcessService instance.
    * 
    * @param  name   the short name for the service
    * @param  command  the default command that this service runs
    */
   public ExternalProcessService(String name, String command)
   {
      this(name,command,null);
   }
   
   
   /**
    * Creates a new ExternalProcessService instance.
    * 
    * @param  name   the short name for the service
    * @param  command  the default command that this service runs
    * @param  defaultArgs  the command-line arguments to be used when the command
    *            is invoked
    */
   public ExternalProcessService(String name, String command, String[] defaultArgs)
   {
      super(name, command, defaultArgs);
   }

   
   /**
    * Indicates whether this service is considered an internal service. All
    * external process services return 'false'.
    */
   @Override
   public final boolean isInternalService()
   {
      return false;
   }
   

   /**
    * Runs the external process and waits for it to finish.
    * 
    * @param  container  the container context on which this service is running
    * @param  logger  the logger that the service should use to log operational
    *           information and any error conditions (optional)
    * @return the results of the service execution
    * @throws ServiceFailedException if an exception is thrown during the
    *            execution of the service
    */
   @Override
   protected ServiceResults runServiceImpl(ContainerContext container, Logger logger)
               throws ServiceFailedException
   {
      ServiceResultsImpl results = new ServiceResultsImpl(createServiceInfo(), container);
      
      Process proc = null;
      String commandExecuted = null;
      PrintWriter stdoutWriter = null;
      PrintWriter stderrWriter = null;

      boolean redirectStderr = getBooleanParameter(PARAM_REDIRECT_STDERR, false);
      results.setStderrRedirected(redirectStderr);
      
      try
      {
         String stdin  = (String)getParameter(PARAM_STDIN);
         String stdout = (String)getParameter(PARAM_STDOUT);
         String stderr = (String)getParameter(PARAM_STDERR);

         // See if the stdout file needs to be opened up
         if (stdout != null)
         {
            boolean append = false;
            if (stdout.startsWith(">>")) //$NON-NLS-1$
            {
               stdout = stdout.substring(2);
               append = true;
            }
            File stdoutFile = getAbsoluteFile(container, stdout);
            stdoutWriter = new PrintWriter(new BufferedWriter(new FileWriter(stdoutFile, append)));
         }
         
         // See if the stderr file needs to be opened up
         if (stderr != null)
         {
            boolean append = false;
            if (stderr.startsWith(">>")) //$NON-NLS-1$
            {
               stderr = stderr.substring(2);
               append = true;
            }
            
            // Check to see whether stderr is being redirected to same place as stdout
            if (stderr.equals(stdout))
            {
               stderrWriter = stdoutWriter;
            }
            
            // Should redirect stderr to a different file than stdout
            else
            {
               File stderrFile = getAbsoluteFile(container, stderr);
               stderrWriter = new PrintWriter(new BufferedWriter(new FileWriter(stderrFile, append)));
            }
         }
         
         // Get the command line arguments
         String[] cmdLineArgs = (String[])getParameter(PARAM_COMMAND_LINE_ARGS);
         
         // Create the command line array
         String[] cmdLine = createCommandLineArray(cmdLineArgs);
         
         // Record the command being executed
         commandExecuted = ExternalProcessUtil.createCommandString(cmdLine);
         results.setCommandExecuted(commandExecuted);

         // Get the environment variables (alternating names and values)
         Map envVars = null;
         String[] temp = (String[])getParameter(PARAM_ENVIRONMENT_VARS);
         if (temp != null)
         {
            envVars = new HashMap();
            for (int j=0; j<temp.length; j+=2)
            {
               envVars.put(temp[j], temp[j+1]);
            }
         }
         
         // Get the "appendEnvVars" flag
         boolean defaultAppend = (temp == null);  // Default is true if env vars not specified
         boolean appendEnvVars = getBooleanParameter(PARAM_APPEND_ENV_VARS, defaultAppend);

         // Check to see if the caller wants an echo of the command being executed
         if (getBooleanParameter(PARAM_ECHO_COMMAND, false))
         {
            System.out.println("External process command line being executed:"); //$NON-NLS-1$
            System.out.println(results.getCommandExecuted());
         }
         
         // Check to see whether the standard streams need to be captured
         String captureOutputStreams = (String)getParameter(PARAM_CAPTURE_OUTPUT_STREAMS);
         if (captureOutputStreams == null) {
            captureOutputStreams = "false"; //$NON-NLS-1$
         }
         
         Appendable stdoutBuf = null;
         Appendable stderrBuf = null;
         
         // Capture stdout and stderr separately
         if (Boolean.parseBoolean(captureOutputStreams)) {
            stdoutBuf = new StringBuilder();
            stderrBuf = new StringBuilder();
         }
         
         // Capture stdout and stderr combined
         else if (VALUE_CAPTURE_OUTPUT_STREAMS_COMBINE.equals(captureOutputStreams)) {
            stdoutBuf = new StringBuffer();
            stderrBuf = stdoutBuf;
         }
         
         // Get the File object for the directory in which the external process
         // is to be run. This is the container directory.
         File dir = new File(container.getDirectory());

         // Start the process
         proc = startProcess(cmdLine, envVars, appendEnvVars, dir, redirectStderr);
         
         // Wait for the process to finish
         int rc = ExternalProcessUtil.waitFor(proc, stdoutWriter, stderrWriter, stdoutBuf, stderrBuf, stdin);
         results.setReturnCode(rc);
         
         // No longer need a handle on the process
         proc = null;
         
         // 0 = not captured, 1 = captured separately, 2 = captured combined
         int captured = 0;
         if (Boolean.parseBoolean(captureOutputStreams)) {
            results.setStdout(stdoutBuf.toString());
            results.setStderr(stderrBuf.toString());
            captured = 1;
         }
         else if (VALUE_CAPTURE_OUTPUT_STREAMS_COMBINE.equals(captureOutputStreams)) {
            results.setStdout(stdoutBuf.toString());
            results.setStderr(null);
            captured = 2;
         }
         
         results.setOutputStreamsCaptured(captured);
         
         // Close the stdout writer
         if (stdoutWriter != null)
         {
            stdoutWriter.flush();
            stdoutWriter.close();
         }

         // Close the stderr writer, if it is a different one than stdout
         if (stderrWriter != null && stderrWriter != stdoutWriter)
         {
            stderrWriter.flush();
            stderrWriter.close();
         }
         
         stderrWriter = null;
         stdoutWriter = null;
      }
      catch (RuntimeException re)
      {
         throw re;
      }
      catch (Exception e)
      {
         // Terminate the process if it is still running
         if (proc != null)
         {
            proc.destroy();
         }
         
         // Close the stdout writer
         if (stdoutWriter != null)
         {
            stdoutWriter.flush();
            stdoutWriter.close();
         }

         // Close the stderr writer
         if (stderrWriter != null && stderrWriter != stdoutWriter)
         {
            stderrWriter.flush();
            stderrWriter.close();
         }
         
         String desc = null;
         if (e instanceof InterruptedException)
         {
            desc = msg.getString("Exception.ServiceFailedInterrupted.fmt.txt"); //$NON-NLS-1$
            desc = MessageFormat.format(desc, getName());
         }
         else 
         {
            desc = msg.getString("Exception.ServiceFailedGeneric.fmt.txt"); //$NON-NLS-1$
            
            // Fall back to the exception's string form when it has no message
            String message = e.getMessage();
            if (message == null) {
               message = e.toString();
            }
            
            desc = MessageFormat.format(desc, getName(), message);
         }
         
         ServiceFailedException sfe = new ServiceFailedException(desc, e);
         if (commandExecuted != null)
         {
            sfe.setCommandExecuted(commandExecuted);
         }
         throw sfe;
      }
      return results;
   }

}
