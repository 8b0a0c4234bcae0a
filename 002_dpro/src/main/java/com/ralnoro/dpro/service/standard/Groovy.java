package com.ralnoro.dpro.service.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.InvalidProviderNameException;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.service.ServiceInfo;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.dpro.service.ServiceResultsImpl;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import org.codehaus.groovy.control.CompilationFailedException;

/**
 * Runs Groovy code given inline in "script" or read from the file named by "scriptFile", and only
 * when the server-local provider has "groovyEnabled" set to true. The script sees "container" plus
 * any name/value pairs passed in "initialVars".
 */
public class Groovy extends AbstractReflectionBasedInternalService {

   /**
    * This service's name.
    */
   public static final String SERVICE_NAME = "Groovy";


   //-------- Keys for properties used by the service parameters/properties --------//

   public static final String PARAM_INITIAL_VARS = "initialVars";
   public static final String PARAM_SAVE_OUTPUT = "_saveOutput";
   public static final String PARAM_SCRIPT = "script";
   public static final String PARAM_SCRIPT_FILE = "scriptFile";
   public static final String PARAM_SCRIPT_FILE_CHARSET = "_scriptFileCharset";
   public static final String PARAM_SCRIPT_FILE_CONTAINER = "_scriptFileContainer";
   public static final String PARAM_SCRIPT_NAME = "scriptName";
   public static final String PROPERTY_GROOVY_ENABLED = "groovyEnabled";

   //-------- Static fields --------//

   /** The base name for our resource bundle. */
   private static final String MSG = "com.ralnoro.dpro.service.standard.Groovy";

   /** Our localized messages. */
   // This field is lazily initialized.
   private static ResourceBundle errorMsg;

   /**
    * The name of the system property that we use to toggle debug mode of the Groovy
    * service..  If it exists and if its value is "true", then we enable debug output.
    */
   private static final String PROPERTY_DEBUG = "com.ralnoro.dpro.service.standard.Groovy.debug";


   //-------- Constructors --------//

   /**
    * Creates a new instance of Groovy.
    */
   public Groovy()
   {
      super(SERVICE_NAME);
   }


   //-------- Non-static methods --------//

   /**
    * Prints the specified debug message to the console if debug mode is enabled.  If the
    * system property <code>com.ralnoro.dpro.service.standard.Groovy.debug</code> exists
    * and if its value is <code>true</code>, then debug mode is enabled.
    *
    * @param   text  The debug message to print.
    */
   private static final void debugPrint(String text) {
      // The system property is read on every call, so setting it while the server runs turns debug
      // output on at once.
      if (Boolean.getBoolean(PROPERTY_DEBUG)) {
         text = "[DEBUG Groovy]: " + text;
         System.err.println(text);
      }
   }


   /**
    * Returns the localized error messages for this service.  If this is the first time
    * the bundle is needed, then it is loaded.
    *
    * @return  This service's localized messages.  This will not be <code>null</code>.
    */
   private synchronized static ResourceBundle getErrorBundle() {

      // The method is synchronized, so concurrent first callers never race on this check and the
      // bundle is loaded once.
      if (errorMsg==null) {
         errorMsg = ResourceBundle.getBundle(MSG);
      }

      return errorMsg;

   }


   private String getScriptNameForFile(String file) {
      int slash = file.lastIndexOf('/');
      slash = Math.max(slash, file.lastIndexOf('\\'));
      return slash==-1 ? file : file.substring(slash+1);
   }


   /**
    * Returns an object representing the actual Groovy script that will be run.
    *
    * @param    cc            A container that is local to this service.
    * @return                 Information on the actual script that will be run.
    * @throws   ServiceFailedException  If no script was found, or we couldn't open the
    *                                   script file for reading.
    */
   private Object getScriptObject(ContainerContext cc) throws ServiceFailedException {

      Object retVal = null;

      // If a String containing the script contents itself was specified...
      String scriptStr = (String)getParameter(PARAM_SCRIPT);
      // An inline script takes precedence: when both "script" and "scriptFile" are set, the file
      // is never opened.
      if (scriptStr!=null) {
         debugPrint("... Script code is in a String");
         retVal = scriptStr;
      }

      // Otherwise, the script file name must be specified...
      else {
         String fileName = (String)getParameter(PARAM_SCRIPT_FILE);
         if (fileName!=null) {
            // Only useful if we need to resolve the file via a different local
            // container than the one passed to this service.
            ContainerContext cont = (ContainerContext)getParameter(PARAM_SCRIPT_FILE_CONTAINER);
            // Without "_scriptFileContainer", the file is resolved against the container this
            // service runs on.
            if (cont==null) {
               cont = cc;
            }
            debugPrint("... Running script file '" + cont.getDirectory() + "/" + fileName +
               "' on host " + cont.getProviderName());
            // The encoding used to read the script file.
            Charset cs = getCharsetSpecified(PARAM_SCRIPT_FILE_CHARSET);
            debugPrint("... Using file encoding: " + cs.displayName());
            // The reader is returned still open. The caller tells the two kinds of result apart
            // with instanceof, a String versus this reader.
            BufferedReader r = getScriptObjectFromFile(cont, fileName, cs);
            retVal = r;
         }

         else {
            // Reached only when neither "script" nor "scriptFile" was given.
            ResourceBundle msg = getErrorBundle();
            String key = "Error.NoScriptSpecified.fmt.txt";
            String desc = DProUtil.formatString(msg, key, getName());
            throw new ServiceFailedException(desc);
         }
      }

      return retVal;

   }


   /**
    * Returns an object to read the actual script that will be run.
    *
    * @param   cc        A <code>ContainerContext</code> that is local to this
    *                    service.
    * @param   file      The file to be used for the Groovy script's contents.
    *                    This may be relative.
    * @param   cs        The encoding used by the script file.
    * @return            An object to read the actual script.
    * @throws  ServiceFailedException  If an error occurs opening or finding the
    *                                  script file for reading.
    */
   private BufferedReader getScriptObjectFromFile(ContainerContext cc, String file, Charset cs)
         throws ServiceFailedException {

      BufferedReader r = null;
      try {
         InputStream in = DProUtil.getFileContents(cc, file);
         in = DProUtil.possiblyReadBOM(in, cs);
         r = new BufferedReader(new InputStreamReader(in, cs));
      } catch (InvalidProviderNameException ipne) {
         ResourceBundle msg = getErrorBundle();
         String key = "Error.ReadingScriptFile.fmt.txt";
         String desc = DProUtil.formatString(msg, key, getName(), file,
         cc.getProviderName(), ipne.getMessage());
         throw new ServiceFailedException(desc, ipne);
      } catch (IOException ioe) {
         ResourceBundle msg = getErrorBundle();
         String key = "Error.ReadingScriptFile.fmt.txt";
         String desc = DProUtil.formatString(msg, key, getName(), file,
         cc.getProviderName(), ioe.getMessage());
         throw new ServiceFailedException(desc, ioe);
      }

     return r;

   }


   /**
    * Returns whether Groovy execution is enabled in dpro.
    *
    * @return   <code>true</code> iff Groovy is enabled; <code>false</code> otherwise.
    */
   public static boolean isGroovyEnabled() {

      // Defaults to false if the 'groovyEnabled' property is missing
      boolean groovyEnabled = false;

      // First, get the server-local provider.
      Provider p = null;
      try {
         // Any lookup failure is printed and leaves the result false. Boolean.parseBoolean ignores
         // case, so "TRUE" enables Groovy while "yes" or "1" do not.
         p = ProviderFactory.getProvider("server-local");
         String temp = p.getProperty(PROPERTY_GROOVY_ENABLED);
         if (temp != null) // defaults to false if property not defined
            groovyEnabled = Boolean.parseBoolean(temp);
      } catch (RemoteException re) {
         re.printStackTrace();
      } catch (InvalidProviderNameException ipne) {
         ipne.printStackTrace();
      }

      return groovyEnabled;

   }


   /**
    * Called whenever this service is run.
    *
    * @return  Results from the script.  This will never be <code>null</code>.
    */
   @Override
   protected ServiceResults runServiceImpl(ContainerContext container, Logger logger) throws ServiceFailedException {

      debugPrint("Entering runServiceImpl");

      // This is checked on every run, before any parameter is read, so a host with Groovy disabled
      // fails even for a request that is otherwise incomplete.
      boolean groovyEnabled = isGroovyEnabled();

      if (!groovyEnabled) {
         ResourceBundle msg = getErrorBundle();
         String key = "Error.GroovyNotEnabled.fmt.txt";
         String localP = ProviderFactory.getLocalProviderName();
         String desc = DProUtil.formatString(msg, key, getName(), localP);
         throw new ServiceFailedException(desc);
      }


      // Initialize our ServiceInfo and result objects.
      ServiceInfo info = createServiceInfo();
      ServiceResultsImpl sri = new ServiceResultsImpl(info, container, 0);

      // Tell Groovy about our local container and any initial variables the user
      // specified.
      Binding binding = new Binding();
      // "container" is bound first, so an initial var with that name replaces it.
      binding.setVariable("container", container);
      // The array is flat name/value pairs: {"a", "1", "b", "2"} binds a="1" and b="2". Its length
      // must be even, because the loop reads vars[i+1] for every name. Values are bound as
      // Strings.
      String[] vars = (String[])(String[])getParameter(PARAM_INITIAL_VARS);
      int count = vars==null ? 0 : vars.length;
      for (int i=0; i<count; i+=2) {
         String name = vars[i];
         String value = vars[i+1];
         debugPrint("... Adding initial var: " + name + " => " + value);
         binding.setVariable(name, value);
      }

      // Create the Groovy shell that will run our script.
      GroovyShell shell = new GroovyShell(binding);

      // Execute!
      Object script = getScriptObject(container);
      String scriptName = null;
      Object output = null;
      try {
         if (script instanceof String) {
            scriptName = (String)getParameter(PARAM_SCRIPT_NAME);
            if (scriptName==null) {
               scriptName = "inlineGroovyScript";
            }
            output = shell.evaluate((String)script, scriptName);
         }
         else {
            // This branch is reached only when no inline script was given, so "scriptFile" is
            // non-null here.
            String fileName = (String)getParameter(PARAM_SCRIPT_FILE);
            scriptName = getScriptNameForFile(fileName);
            output = shell.evaluate((BufferedReader)script, scriptName);
         }
      } catch (CompilationFailedException cfe) {
         ResourceBundle msg = getErrorBundle();
         String key = "Error.CompilationFailed.fmt.txt";
         String desc = DProUtil.formatString(msg, key, getName(), cfe.getMessage());
         debugPrint("... " + desc);
         throw new ServiceFailedException(desc);
      } catch (RuntimeException re) {
         ResourceBundle msg = getErrorBundle();
         String key = "Error.ScriptFailed.fmt.txt";
         String text = re.getMessage();
         // Exceptions without a message fall back to toString(); a bare NullPointerException gives
         // "java.lang.NullPointerException".
         if (text==null) {
            text = re.toString();
         }
         String desc = DProUtil.formatString(msg, key, getName(), text);
         debugPrint("... " + desc);
         throw new ServiceFailedException(desc);
      } finally {
         // Close our input stream, always!
         if (script instanceof InputStream) {
            debugPrint("... Closing script input stream");
            try {
               ((InputStream)script).close();
            } catch (IOException ioe) {
               ResourceBundle msg = getErrorBundle();
               String key = "Error.ClosingInputStream.fmt.txt";
               String desc = DProUtil.formatString(msg, key, getName());
               throw new ServiceFailedException(desc, ioe);
            }
         }
      }

      // Save the output of the script, if possible and requested by the user.
      String saveOutput = (String)getParameter(PARAM_SAVE_OUTPUT);
      // Only a value that parses as true, in any case, saves the output. The output is the
      // script's last value: a script ending in 6*7 stores "42".
      if (saveOutput!=null && Boolean.parseBoolean(saveOutput)) {
         if (output!=null) {
            debugPrint("... Saving output (\"" + output.toString() + "\")");
            sri.setStdout(output.toString());
         }
         else {
            debugPrint("... saveOutput==true, but no output to save");
         }
      }

      debugPrint("Exiting runServiceImpl");

      return sri;

   }


}
