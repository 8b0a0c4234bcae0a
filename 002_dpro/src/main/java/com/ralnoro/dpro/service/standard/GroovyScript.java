package com.ralnoro.dpro.service.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.ExternalProcessUtil;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.dpro.service.ServiceResultsImpl;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import org.codehaus.groovy.control.CompilationFailedException;

/**
 * A service that runs a user-defined Groovy script.  Once a user has made their script,
 * they can simply specify that file and this service to run it.  In the script, the
 * following variables are always available:
 * <ul>
 *   <li>"<tt>container</tt>": The
 *     {@link com.ralnoro.dpro.common.ContainerContext ContainerContext} on which the script
 *     is running.  This will never be <tt>null</tt>.</li>
 *   <li>"<tt>args</tt>": The command-line arguments passed to this script.  This will
 *       never be <tt>null</tt>.</li>
 *   <li>"<tt>stdin</tt>": A static variable provided by the user on the <tt>stdin</tt>
 *       parameter.  This will be <tt>null</tt> if that parameter is not defined.</li>
 *   <li>"<tt>env</tt>": A reference to the environment variables that were passed to
 *       the script when run.  This will never be <tt>null</tt>.  Keep in mind that
 *       environment variables are tricky in Java in that they vary depending on
 *       operating system architecture, Java 1.6 vs. 1.7, etc.</li>
 *   <li>"<tt>dproOutput</tt>": A reference to an object the user can use to write to
 *       the output streams specified for this service.  If the <tt>stdout</tt> and
 *       <tt>stderr</tt> parameters were not specified, then output to the script's
 *       standard out (or <tt>println</tt> methods) will not be saved by DPro.</li>
 * </ul>
 */
public class GroovyScript extends AbstractExternalProcessService {

   /**
    * The variable representing the command-line arguments passed to this Groovy script.
    * This class will set the value of this key to a <tt>String[]</tt> representing the
    * arguments passed to this script when it was run.
    *
    * @see #runServiceImpl(ContainerContext, Logger)
    */
   public static final String VAR_ARGS = "args";


   /**
    * The variable representing the container on which this script is running.  This
    * class will set the value of this key to a
    * {@link com.ralnoro.dpro.common.ContainerContext ContainerContext} representing the
    * container on which the Groovy script is running.
    *
    * @see #runServiceImpl(ContainerContext, Logger)
    */
   public static final String VAR_CONTAINER = "container";


   /**
    * The variable representing the environment variables that are passed to this
    * Groovy script.  This class will set the value of this key to a <tt>Map</tt>
    * representing any environment variables/settings passed to this script when it
    * was run.  Keep in mind that, even if you don't define any custom environment
    * variables in dpro, this map could be large.  If you don't use it, leave it.
    *
    * @see #runServiceImpl(ContainerContext, Logger)
    */
   public static final String VAR_ENV = "env";


   /**
    * The variable representing an object the user can use to write to the output
    * streams for this external process.  This class will set the value of this key to
    * a {@link com.ralnoro.dpro.service.standard.GroovyScript.ScriptOutput ScriptOutput}
    * representing the output streams specified for this service.  You can write to
    * <tt>stdout</tt> and <tt>stderr</tt> by calling various output methods, etc.
    *
    * @see #runServiceImpl(ContainerContext, Logger)
    * @see ScriptOutput
    */
   public static final String VAR_OUTPUT = "dproOutput";


   /**
    * The variable representing the standard in variable passed to this script.  This
    * class will set the value of this key to a <tt>String</tt> representing whatever
    * was passed to "stdin" of the service.  If you didn't pass anything to "stdin,"
    * then the value of this variable will be <tt>null</tt>, so scripts that expect a
    * value there should handle that case.
    *
    * @see #runServiceImpl(ContainerContext, Logger)
    */
   public static final String VAR_STDIN = "stdin";


   /**
    * The script file's encoding. It is never null after construction.
    */
   private Charset cs;


   /** The base name for our messages resource bundle. */
   private static final String BUNDLE =
                  "com.ralnoro.dpro.service.standard.GroovyScript";


   /** The resource bundle entries for our service. */
   private static final ResourceBundle msg = ResourceBundle.getBundle(BUNDLE);


   /**
    * The name of the system property that we use to toggle debug mode of the
    * GroovyScript service.  If it exists and if its value is "true", then we enable
    * debug output.
    */
   public static final String PROPERTY_DEBUG_GROOVYSCRIPT =
                                                     BUNDLE + ".debug";


   /**
    * Creates a new external process that is to be run in the default encoding.
    *
    * @param   name  This service's name, used in error messages.  Think of it as what
    *                the user chose as a "nickname" for the external process.
    * @param   command  The complete command to execute.  This may be a full path, or
    *                   relative to the local container on which you're running it at
    *                   run-time.  An example would be "<code>bin/groovyScript.groovy</code>"
    *                   to execute a Groovy script named "groovyScript.groovy" and found in
    *                   the bin directory under where you're running DPro/Utilia.
    */
   public GroovyScript(String name, String command) {
      // Uses the platform default encoding and no default arguments.
      this(name, command, null, null);
   }


   /**
    * Creates a new external process that is to be run in the specified encoding.
    *
    * @param   name  This service's name, used in error messages.  Think of it as what
    *                the user chose as a "nickname" for the external process.
    * @param   command  The complete command to execute.  This may be a full path, or
    *                   relative to the local container on which you're running it at
    *                   run-time.  An example would be "<code>bin/groovyScript.groovy</code>"
    *                   to execute a Groovy script named "groovyScript.groovy" and found in
    *                   the bin directory under where you're running DPro/Utilia.
    * @param   cs    The encoding used by this script.  If this is <code>null</code>, the
    *                default encoding is assumed.
    */
   public GroovyScript(String name, String command,
   Charset cs, String[] defaultArgs) {
      super(name, command, defaultArgs);
      // A null encoding is replaced here, so reading the script never sees a null charset.
      if (cs==null) {
         cs = Charset.defaultCharset();
      }
      this.cs = cs;
   }


   /**
    * Prints the specified debug message to the console if debug mode is enabled.  If
    * the system property
    * <code>com.ralnoro.dpro.service.standard.GroovyScript.debug</code> exists and if its
    * value is <code>true</code>, then debug mode is enabled.
    *
    * @param   text  The debug message to print.  This may not be <code>null</code>.
    */
   private final void debugPrint(String text) {
      // The property is read on every call, so it can be toggled while the server runs.
      if (Boolean.getBoolean(PROPERTY_DEBUG_GROOVYSCRIPT)) {
         text = "[DEBUG " + getName() + "]: " + text;
         System.err.println(text);
      }
   }


   /**
    * Returns whether this service is a standard, internal service.
    *
    * @return   <code>false</code>, since this is an external process service.
    */
   @Override
   public final boolean isInternalService() {
      return false;
   }


   /**
    * Runs the script.
    *
    * @param   container  The container on which to run the service.
    * @param   logger     A logger for global DPro messages.  This may be
    *                     <code>null</code>.
    * @return  Any output from the script's execution.
    */
   @Override
   protected ServiceResults runServiceImpl(ContainerContext container,
                                    Logger logger) throws ServiceFailedException {

      // The results are created before anything can fail, so every error path below can attach
      // them to the thrown exception.
      final ServiceResultsImpl results = new ServiceResultsImpl(
                                                           createServiceInfo(),
                                                           container);

      Process proc = null;
      String commandExecuted = null;
      PrintWriter stdoutWriter = null;
      PrintWriter stderrWriter = null;

      // Here this flag is only recorded on the results. The script still writes stderr through
      // dproOutput.
      boolean redirectStderr = getBooleanParameter(
                                 "redirectStderr", false);
      results.setStderrRedirected(redirectStderr);

      try {
         // The stdin, stdout and stderr parameter names are hard-coded.
         String stdin = (String)getParameter("stdin");
         String stdoutFileName = (String)getParameter("stdout");
         String stderrFileName = (String)getParameter("stderr");

         if (stdoutFileName != null) {
            boolean append = false;
            // A leading ">>" means append. ">>run.log" appends to run.log, while "run.log"
            // truncates it.
            if (stdoutFileName.startsWith(">>")) {
               stdoutFileName = stdoutFileName.substring(2);
               append = true;
            }
            File stdoutFile = getAbsoluteFile(container, stdoutFileName);
            stdoutWriter = new PrintWriter(new BufferedWriter(new FileWriter(stdoutFile, append)));
         }
         if (stderrFileName != null) {
            boolean append = false;
            if (stderrFileName.startsWith(">>")) {
               stderrFileName = stderrFileName.substring(2);
               append = true;
            }
            // The names are compared after both prefixes are stripped. So stdout ">>run.log" with
            // stderr "run.log" share the single writer, opened in append mode. With no stdout
            // parameter, stdoutFileName is null and this is false.
            if (stderrFileName.equals(stdoutFileName)) {
               stderrWriter = stdoutWriter;
            } else {
               File stderrFile = getAbsoluteFile(container, stderrFileName);
               stderrWriter = new PrintWriter(new BufferedWriter(new FileWriter(stderrFile, append)));
            }
         }

         // Build the command array to execute
         String[] args = (String[])(String[])getParameter("_CommandLineArgs");
         args = createCommandLineArray(args);
         commandExecuted = ExternalProcessUtil.createCommandString(args);
         results.setCommandExecuted(commandExecuted);

         // Create a copy of args with the name of the script removed
         String[] temp = new String[args.length - 1];
         // Element 0 is the script. {"bin/x.groovy", "a", "b"} becomes {"a", "b"}, which the
         // script sees as "args". The array must hold at least one element.
         System.arraycopy(args, 1, temp, 0, args.length - 1);
         args = temp;

         // Set the individual environment variables if applicable
         Map envVars = null;
         temp = (String[])(String[])getParameter("_EnvironmentVars");
         if (temp != null) {
            envVars = new HashMap();
            // The array is flat name/value pairs, so its length must be even: {"HOME", "/tmp"}
            // maps HOME to "/tmp".
            for (int j = 0; j < temp.length; j += 2) {
               envVars.put(temp[j], temp[j + 1]);
            }
         }

         // Set the list of environment variables that will be used.
         Map allEnvVars = new HashMap();
         // If the appendEnvParam is specified by the user then use it.  Otherwise,
         // if no environment variables are given by the user, then copy the
         // current process's environment variables.  If environment variables
         // are given, assume that the user wasn't specifying them only to get
         // the current process'.
         boolean defaultAppend = (envVars == null);
         // When the user gives no variables, appending defaults to true, so the script still gets
         // an environment.
         boolean appendEnvVars =
         getBooleanParameter("_AppendEnvVars", defaultAppend);
         if (appendEnvVars) {
            // The order of the putAll calls sets precedence. Process variables go in first, then
            // the service defaults, then the user's own, and each later source overwrites
            // same-named keys.
            if (getAppendDefaultEnvVars())
               allEnvVars.putAll(System.getenv());
            Map defaults = getDefaultEnvVars();
            if (defaults != null)
               allEnvVars.putAll(defaults);
         }
         if (!appendEnvVars) {
            allEnvVars.clear();
         }
         if (envVars != null)
            allEnvVars.putAll(envVars);

         // Print the command to the console if the user asked us to.
         if (getBooleanParameter("echoCommand", false)) {
            System.out.println("External process command line being executed:");
            System.out.println(results.getCommandExecuted());
         }

         // Create buffers into which stdout and stderr will be saved, if the user
         // requested that we capture them.
         String captureOutputStreams =
                  (String)getParameter("captureOutputStreams");
         if (captureOutputStreams == null)
            captureOutputStreams = "false";
         Appendable stdoutBuf = null;
         Appendable stderrBuf = null;
         // "true", in any case, captures into two separate builders. "combine" must match exactly
         // and uses one shared buffer. Any other value captures nothing and leaves both buffers
         // null.
         if (Boolean.parseBoolean(captureOutputStreams)) {
            stdoutBuf = new StringBuilder();
            stderrBuf = new StringBuilder();
         } else if ("combine".equals(captureOutputStreams)) {
            // Both streams share a single buffer when combined.
            stdoutBuf = new StringBuffer();
            stderrBuf = stdoutBuf;
         }

         // The object that will be used to write to stdout and stderr
         ScriptOutput dproOutput = new ScriptOutput();
         // Null fields are skipped by ScriptOutput, so the script may print whether or not files
         // or capture were requested.
         dproOutput.stdout = stdoutBuf;
         dproOutput.stderr = stderrBuf;
         dproOutput.stdoutWriter = stdoutWriter;
         dproOutput.stderrWriter = stderrWriter;

         // Tell Groovy about our local container, the cmd-line args passed to the
         // script, the script's stdin and any environment vars.
         Binding binding = new Binding();
         binding.setVariable(VAR_CONTAINER, container);
         binding.setVariable(VAR_ARGS, args);
         binding.setVariable(VAR_STDIN, stdin);
         // The script runs inside this JVM. This map is visible only as "env", and System.getenv()
         // in the script still returns this process's environment.
         binding.setVariable(VAR_ENV, allEnvVars);
         binding.setVariable(VAR_OUTPUT, dproOutput);

         // Create the Groovy shell that will run our script.
         GroovyShell shell = new GroovyShell(binding);
         File script = new File(getCommand());

         Object output = null;
         try {

            // Run the script until completion, or exit out due to an error.
            String scriptText = DProUtil.getLocalFileContents(script, cs);
            output = shell.evaluate(scriptText, script.getName());

         }

         // Record the results even if the user's script threw an exception.
         finally {

            // This block also runs when evaluate throws. Captured text is stored on the results
            // and the files are closed before the catch blocks below build their exception.
            debugPrint("Script output: " + output);

            // Set whatever number we got back as the return code.
            if (output instanceof Integer) {
               // Only an Integer result becomes the return code: a script ending in "return 3"
               // gives 3. A Long, a String or no value leaves it unset.
               results.setReturnCode((Integer)output);
            }

            // If we saved the streams, report those to the user.
            int captured = 0;
            // 1 means separate buffers were captured. 2 means combined, with everything in stdout
            // and stderr set to null. 0 means nothing was captured.
            if (Boolean.parseBoolean(captureOutputStreams)) {
               results.setStdout(stdoutBuf.toString());
               results.setStderr(stderrBuf.toString());
               captured = 1;
            } else if ("combine".equals(captureOutputStreams)) {
               results.setStdout(stdoutBuf.toString());
               results.setStderr(null);
               captured = 2;
            }
            results.setOutputStreamsCaptured(captured);

            // Even if the user chose to write their stdout and/or stderr to file,
            // make sure they are marked as closed.
            if (stdoutWriter != null) {
               stdoutWriter.flush();
               stdoutWriter.close();
            }
            if (stderrWriter != null &&
            stderrWriter != stdoutWriter) { // Done so we don't flush twice if
               // stdoutWriter==stderrWriter
               stderrWriter.flush();
               stderrWriter.close();
            }
            // The writers are cleared so the catch block below does not flush or close them a
            // second time.
            stderrWriter = stdoutWriter = null;

         }
      }

      catch (CompilationFailedException cfe) {
         // Compile errors get their own message. CompilationFailedException is a RuntimeException,
         // so this handler must stay ahead of the catch of Exception.
         String key = "Error.CompilationFailed.fmt.txt";
         String desc = DProUtil.formatString(msg, key,
                                         getName(), cfe.getMessage());
         debugPrint("... " + desc);
         ServiceFailedException sfe = new ServiceFailedException(desc);
         sfe.setServiceResults(results);
         throw sfe;
      }

      // Handle any other exception that occurs while preparing or running the script.
      catch (Exception e) {

         if (proc != null)
            proc.destroy();

         // Even if the user chose to write their stdout and/or stderr to file, make
         // sure they are marked as closed.
         if (stdoutWriter != null) {
            stdoutWriter.flush();
            stdoutWriter.close();
         }
         if (stderrWriter != null &&
         stderrWriter != stdoutWriter) { // Done so we don't flush twice if
            // stdoutWriter==stderrWriter
            stderrWriter.flush();
            stderrWriter.close();
         }

         String desc = null;
         // An interrupt message carries only the service name. Every other failure also carries
         // the exception's message, or its toString() when that is null.
         if (e instanceof InterruptedException) {
            desc = msg.getString("Exception.ServiceFailedInterrupted.fmt.txt");
            desc = MessageFormat.format(desc, getName());
         } else {
            desc = msg.getString("Exception.ServiceFailedGeneric.fmt.txt");
            String message = e.getMessage();
            if (message == null) {
               message = e.toString();
            }
            desc = MessageFormat.format(desc, getName(), message);
         }
         ServiceFailedException sfe = new ServiceFailedException(desc);
         // This is null when the failure came before the command line was built, for example when
         // an output file could not be opened.
         if (commandExecuted != null)
            sfe.setCommandExecuted(commandExecuted);
         sfe.setServiceResults(results);
         throw sfe;
      } // End of catch(Exception).

      // The script's value was used only for the return code. Its output reaches the results only
      // through dproOutput capture.
      return results;
   }


   /**
    * An object that provides a facility for writing text to an external process's
    * <tt>stdout</tt> and <tt>stderr</tt> streams.  By default, none of an
    * external process's output streams are captured and saved to the service results.
    */
   public static class ScriptOutput {

      /**
       * Each stream has an optional file writer and an optional capture buffer. A write goes to
       * every target that is non-null, and to nothing when both are null. In "combine" mode stdout
       * and stderr are the same buffer, so text interleaves in call order. The two writers can
       * also be the same PrintWriter.
       */
      private PrintWriter stdoutWriter;
      private Appendable stdout;
      private PrintWriter stderrWriter;
      private Appendable stderr;

      /**
       * Prints a string to <tt>stdout</tt>.  If you wish to write to
       * <tt>stderr</tt>, this method is not for you.
       *
       * @param   str  The string to print.
       */
      // Called via dproOutput.print(str)
      public void print(CharSequence str) {
         // The unprefixed methods are aliases for the stdout versions.
         stdoutPrint(str);
      }


      /**
       * Prints a formatted string to <tt>stdout</tt>.  If you wish to write to
       * <tt>stderr</tt>, this method is not for you.
       *
       * @param   format  The format specification.
       * @param   args    The arguments that match the format specification.
       */
      // Called via dproOutput.printf(str, args)
      public void printf(CharSequence format, Object[] args) {
         stdoutPrintf(format, args);
      }


      /**
       * Prints a line separator to <tt>stdout</tt>.  If you wish to write to
       * <tt>stderr</tt>, this method is not for you.
       */
      // Called via dproOutput.println()
      public void println() {
         stdoutPrintln();
      }


      /**
       * Prints a line to <tt>stdout</tt>.  If you wish to write to <tt>stderr</tt>,
       * this method is not for you.
       *
       * @param   str  The line to print.
       */
      // Called via dproOutput.println(str)
      public void println(CharSequence str) {
         stdoutPrintln(str);
      }


      /**
       * Prints a string to <tt>stdout</tt>.
       *
       * @param   str  The string to print.
       */
      // Called via dproOutput.stdoutPrint(str)
      public void stdoutPrint(CharSequence str) {
         if (stdoutWriter!=null) {
            stdoutWriter.print(str);
         }
         if (stdout!=null) {
            try {
               // An IOException from the buffer is printed, not rethrown, so the script keeps
               // running. StringBuilder and StringBuffer never throw it.
               stdout.append(str);
            } catch (IOException ioe) {
               ioe.printStackTrace();
            }
         }
      }


      /**
       * Prints a formatted string to <tt>stdout</tt>.
       *
       * @param   format  The format specification.
       * @param   args    The arguments that match the format specification.
       */
      // Called via dproOutput.stdoutPrintf(str, args)
      public void stdoutPrintf(CharSequence format, Object[] args) {
         // The format uses java.util.Formatter syntax: ("%d items", [3]) writes "3 items" to each
         // target.
         String fmt = format.toString();
         if (stdoutWriter!=null) {
            stdoutWriter.printf(fmt, args);
         }
         if (stdout!=null) {
            try {
               // Appendables don't have a formatted print available, so we have to
               // use a real PW in order to log formatted messages.
               StringWriter w = new StringWriter();
               // Closing the PrintWriter leaves the StringWriter's buffer readable, so it is
               // appended after close.
               PrintWriter pw = new PrintWriter(w);
               pw.printf(fmt, args);
               pw.close();
               stdout.append(w.getBuffer());
            } catch (IOException ioe) {
               ioe.printStackTrace();
            }
         }
      }


      /**
       * Prints a line separator to <tt>stdout</tt>.
       */
      // Called via dproOutput.stdoutPrintln()
      public void stdoutPrintln() {
         if (stdoutWriter!=null) {
            stdoutWriter.println();
         }
         if (stdout!=null) {
            try {
               // The buffer gets '\n', while the writer's println uses the platform line
               // separator. On Windows the file gets "\r\n" but the captured text gets "\n".
               stdout.append('\n');
            } catch (IOException ioe) {
               ioe.printStackTrace();
            }
         }
      }


      /**
       * Prints a line to <tt>stdout</tt>.
       *
       * @param   str  The string to print.
       */
      // Called via dproOutput.stdoutPrintln(str)
      public void stdoutPrintln(CharSequence str) {
         if (stdoutWriter!=null) {
            stdoutWriter.println(str);
         }
         if (stdout!=null) {
            try {
               stdout.append(str).append('\n');
            } catch (IOException ioe) {
               ioe.printStackTrace();
            }
         }
      }


      /**
       * Prints a string to <tt>stderr</tt>.
       *
       * @param   str  The string to print.
       */
      // Called via dproOutput.stderrPrint(str)
      public void stderrPrint(CharSequence str) {
         // These mirror the stdout methods, using the stderr writer and buffer.
         if (stderrWriter!=null) {
            stderrWriter.print(str);
         }
         if (stderr!=null) {
            try {
               stderr.append(str);
            } catch (IOException ioe) {
               ioe.printStackTrace();
            }
         }
      }


      /**
       * Prints a formatted string to <tt>stderr</tt>.
       *
       * @param   format  The format specification.
       * @param   args    The arguments that match the format specification.
       */
      // Called via dproOutput.stderrPrintf(str, args)
      public void stderrPrintf(CharSequence format, Object[] args) {
         String fmt = format.toString();
         if (stderrWriter!=null) {
            stderrWriter.printf(fmt, args);
         }
         if (stderr!=null) {
            try {
               // Appendables don't have a formatted print available, so we have to
               // use a real PW in order to log formatted messages.
               StringWriter w = new StringWriter();
               PrintWriter pw = new PrintWriter(w);
               pw.printf(fmt, args);
               pw.close();
               stderr.append(w.getBuffer());
            } catch (IOException ioe) {
               ioe.printStackTrace();
            }
         }
      }


      /**
       * Prints a line separator to <tt>stderr</tt>.
       */
      // Called via dproOutput.stderrPrintln()
      public void stderrPrintln() {
         if (stderrWriter!=null) {
            stderrWriter.println();
         }
         if (stderr!=null) {
            try {
               // The same separator difference applies: the buffer gets '\n' and the file gets the
               // platform separator.
               stderr.append('\n');
            } catch (IOException ioe) {
               ioe.printStackTrace();
            }
         }
      }


      /**
       * Prints a line to <tt>stderr</tt>.
       *
       * @param   str  The string to print.
       */
      // Called via dproOutput.stderrPrintln(str)
      public void stderrPrintln(CharSequence str) {
         if (stderrWriter!=null) {
            stderrWriter.println(str);
         }
         if (stderr!=null) {
            try {
               stderr.append(str).append('\n');
            } catch (IOException ioe) {
               ioe.printStackTrace();
            }
         }
      }

   }


}
