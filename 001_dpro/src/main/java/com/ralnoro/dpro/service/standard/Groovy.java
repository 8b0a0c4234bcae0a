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

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 Service that runs a Groovy script.  The script can be specified directly as a parameter or
 can be a file to run.  Initial variables are given as the name of the variable on the
 left side of an equal sign followed by its string value on the right side.  These
 variables are part of the variable space of the running script so the names should match.
 The containing variable, named <code>container</code>, can also be accessed
 in the script.
*/
public class Groovy extends AbstractReflectionBasedInternalService {

	public static final String SERVICE_NAME = "Groovy";
		
	/*================================Parameters=========================================*/
	/** Parameter declaring the script to run.*/
	public static final String PARAM_SCRIPT = "script";
        
        /** Parameter declaring the file that contains the script to run.*/
	public static final String PARAM_SCRIPT_FILE = "scriptFile";
        
	/** Parameter declaring initial variables to define.*/
	public static final String PARAM_INITIAL_VARS = "initialVars";
                
        public static final String PARAM_SAVE_OUTPUT = "_saveOutput";
        
        public static final String PARAM_SCRIPT_FILE_CHARSET = "_scriptFileCharset";
        public static final String PARAM_SCRIPT_FILE_CONTAINER = "_scriptFileContainer";
        /*===================================Constants========================================*/
	public static final String PROPERTY_GROOVY_ENABLED = "groovyEnabled";
        
        /*================================Translated messages================================*/
	private static final String MSG = "com.ralnoro.dpro.service.standard.Groovy";
	private static ResourceBundle errorMsg;
	
	/*==================================Constructors=====================================*/
	/**
	 Constructs this Groovy instance with the name
	 of {@link Groovy#SERVICE_NAME}.
	*/
	public Groovy() {
            super(SERVICE_NAME);
        }
        
        /**
         * Splits at the first '=' only. "a=b=c" gives name "a" and value "b=c", "flag" gives value
         * null, and "=x" gives an empty name. The index i is used only in the message for a null
         * entry.
         */
        private void addInitialVar(Method m, Object binding, String var, int i) throws ServiceFailedException {
            // Should be name=value; without an equal sign the value is null.
            if(var == null) {
                ResourceBundle msg = getErrorBundle();
                String key = "Error.Internal.NullVar.fmt.txt";
                String desc = DProUtil.formatString(msg, key, getName(), "" + i);
                throw new ServiceFailedException(desc);
            }
            
            String name = null;
            String value = null;
            
            int equals = var.indexOf('=');
            
            if(equals == -1) {
                name = var;
                value = null;
            } else {
                name = var.substring(0, equals);
                value = var.substring(equals+1);
            }
            
            invoke(m, binding, new Object[] {name, value});
        }

        private static synchronized ResourceBundle getErrorBundle() {
            if(errorMsg == null) {
                errorMsg = ResourceBundle.getBundle(MSG);
            }
            return errorMsg;
        }
	
        /**
         * An inline script takes precedence. When both parameters are set, the file is never
         * opened. The return type decides which evaluate overload the caller picks, and a returned
         * stream must be closed by the caller.
         */
        private Object getScriptObject(ContainerContext cc) throws ServiceFailedException {
            // Find the script string and return either String or InputStream depending on Groovy method to use.
            
            // First get the inline script string.
            String scriptStr = (String)getParameter(PARAM_SCRIPT);
            
            if(scriptStr != null) {
                return scriptStr;
            }
            
            // Otherwise read the script file from its container.
            String fileName = (String)getParameter(PARAM_SCRIPT_FILE);
            
            if(fileName != null) {
                ContainerContext cont = (ContainerContext)getParameter(PARAM_SCRIPT_FILE_CONTAINER);
                
                // Without a container, the file name is resolved against the container the service
                // runs in.
                if(cont == null) {
                    // Assume running container
                    cont = cc;
                }
                
                InputStream in = getScriptObjectFromFile(cont, fileName);
                return in;
            }
            
            // No script passed - throw exception.
            ResourceBundle msg = getErrorBundle();
            String key = "Error.NoScriptSpecified.fmt.txt";
            String desc = DProUtil.formatString(msg, key, getName());
            throw new ServiceFailedException(desc);  
        }
        
        /**
         * Both failures use the same message key, carrying the provider name and the cause's text.
         */
        private InputStream getScriptObjectFromFile(ContainerContext cc, String file) throws ServiceFailedException {
            BufferedInputStream in = null;
            
            try {
                in = new BufferedInputStream(DProUtil.getFileContents(cc, file));
                return in;
            } catch (InvalidProviderNameException ipne) {
                ResourceBundle msg = getErrorBundle();
                String key = "Error.ReadingScriptFile.fmt.txt";
                String desc = DProUtil.formatString(msg, key, new Object[] {getName(), file, cc.getProviderName(), ipne.getMessage()});
                throw new ServiceFailedException(desc, ipne);
            } catch (IOException ioe) {
                ResourceBundle msg = getErrorBundle();
                String key = "Error.ReadingScriptFile.fmt.txt";
                String desc = DProUtil.formatString(msg, key, new Object[] {getName(), file, cc.getProviderName(), ioe.getMessage()});
                throw new ServiceFailedException(desc, ioe); 
            }
        }
	
        /**
         * Defaults to false. This covers a missing property, any value other than "true"
         * (case-insensitive, per Boolean.parseBoolean), and a failed provider lookup. Lookup
         * exceptions are only printed, never thrown, so callers always get a boolean.
         */
        public static boolean isGroovyEnabled() {
            boolean groovyEnabled = false;
            
            // Get value of local provider and use that to determine if enabled.
            Provider p = null;
            
            try {
                p = ProviderFactory.getProvider("server-local");
		
                String temp = p.getProperty(PROPERTY_GROOVY_ENABLED);
                
                if (temp != null) {
                    groovyEnabled = Boolean.parseBoolean(temp);
                }
            } catch (RemoteException re) {
                re.printStackTrace();
            } catch (InvalidProviderNameException ipne) {
                ipne.printStackTrace();
            }
            
            return groovyEnabled;
        }
        
	/**
	 Executes the Groovy service.

	 @param container The Container this service runs in
     @param logger The Logger to log information
     @return {@link ServiceResults Results} corresponding to the execution of this service.
     @exception ServiceFailedException Thrown if the service fails.
	*/
	protected ServiceResults runServiceImpl(ContainerContext container, Logger logger)
		throws ServiceFailedException {
	      
                // Checked before any Groovy class is looked up, so a disabled setup never touches
                // the scripting classes.
                boolean groovyEnabled = isGroovyEnabled();
 
                if (!groovyEnabled) {
                    ResourceBundle msg = getErrorBundle();
                    String key = "Error.GroovyNotEnabled.fmt.txt";
                    String localP = ProviderFactory.getLocalProviderName();
                    String desc = DProUtil.formatString(msg, key, getName(), localP);
                    throw new ServiceFailedException(desc);
                }
                
                ServiceInfo info = createServiceInfo();
            
		ServiceResultsImpl sri = new ServiceResultsImpl(info, container, 0);
        
                // Script passed two ways. Simple string or file passed.
                
                Class bindingClazz = getClass("groovy.lang.Binding");
                // Groovy classes are reached by name through reflection, so this file has no
                // compile-time dependency on Groovy.
                Object binding = newInstance(bindingClazz);
                // Add 'container' variable
                Method m = getMethod(bindingClazz, "setVariable", new Class[] {String.class, Object.class});
                // Set before the initial variables. An initial variable named "container"
                // therefore replaces it with a string or null.
                invoke(m, binding, new Object[] {"container", container});
                // Add any other variables
                String[] vars = (String[])getParameter(PARAM_INITIAL_VARS);
                // A missing parameter means no extra variables, not an error.
                int count = vars == null ? 0 : vars.length;
                
                for(int i = 0; i < count; i++) {
                    addInitialVar(m, binding, vars[i], i);
                }
                
                // Instantiate GroovyShell
                Class shellClazz = getClass("groovy.lang.GroovyShell");
                Constructor c = getConstructor(shellClazz, new Class[] {bindingClazz});
                // The shell is built around the binding so the script sees "container" and the
                // initial variables.
                Object shell = newInstance(c, new Object[] {binding});
                
                // Fetched only after the shell exists. When no script is given, the failure is
                // raised here, once Groovy and the binding are already set up.
                Object script = getScriptObject(container);
                Object output = null;
                
                try {
                    if (script instanceof String) {
                        m = getMethod(shellClazz, "evaluate", new Class[] {String.class});
                    } else {
                        m = getMethod(shellClazz, "evaluate", new Class[] {InputStream.class});
                    }

                    // Eval script and save result
                    output = invoke(m, shell, new Object[] {script});
                } finally {
                    // The stream is closed even when evaluation throws. If close itself fails, its
                    // ServiceFailedException replaces any exception from the script.
                    if (script instanceof InputStream) {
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
                
                String saveOutput = (String)getParameter(PARAM_SAVE_OUTPUT);
                // Save output into stdout?
                if(saveOutput != null && Boolean.parseBoolean(saveOutput) && output != null) {
                    sri.setStdout(output.toString());
                }
                
                return sri;
	}
}
