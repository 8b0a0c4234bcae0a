/*
 * Runs a Groovy script file as the formatter, reaching Groovy only through reflection, so this
 * class loads without Groovy present and fails only when a format is attempted. Each call checks
 * that the script file exists, creates a Binding, and stores the seven formatter arguments in it
 * as script variables. It then builds a GroovyShell over that binding and evaluates the file. The
 * script's return value is ignored, so output comes only from what the script does with its
 * variables, such as the writer. Each stage maps its failures to its own bundle message, which
 * includes the service name.
 */
package com.ralnoro.dpro.formatter.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FileListImpl;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.formatter.FormatterWriter;
import com.ralnoro.dpro.service.Service;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class GroovyScriptResultsFormatter
    extends DefaultResultsFormatter
{
    /**
     * Set once in the constructor and never null; whether the file exists is checked on each
     * format call instead.
     */
    private File scriptFile;

    private static final String MSG =
        "com.ralnoro.dpro.formatter.standard.GroovyScriptResultsFormatter";

    private static ResourceBundle errorMsg;

    public GroovyScriptResultsFormatter( File scriptFile )
    {
        if( scriptFile == null )
        {
            throw new NullPointerException( "scriptFile cannot be null" );
        }
        this.scriptFile = scriptFile;
    }


    protected FileListImpl doFormatImpl( Service service,
                                         ContainerContext container,
                                         ContainerContext toFormat,
                                         String[] filesToFormat,
                                         List fcsToFormat,
                                         FormatterWriter writer,
                                         Map parameters )
        throws ServiceFailedException
    {
        // isFile is false for a directory as well as for a missing path, and both give the
        // not-found message with the absolute path.
        if( !scriptFile.isFile() )
        {
            ResourceBundle msg = getErrorBundle();
            String key = "Error.ScriptFileNotFound.fmt.txt";
            String text = DProUtil.formatString( msg, key,
                                                 service.getName(),
                                                 scriptFile.getAbsolutePath() );
            throw new ServiceFailedException( text );
        }
        FileListImpl fileList = new FileListImpl(
            container.getDirectory(), container.getProviderName(), null );

        // Create the binding context for the script.
        Class bindingClazz = null;
        Object binding = null;
        String className = "groovy.lang.Binding";
        try
        {
            bindingClazz = Class.forName( className );
            // newInstance calls the public no-argument constructor.
            binding = bindingClazz.newInstance();
        }
        catch( ClassNotFoundException cnfe )
        {
            ResourceBundle msg = getErrorBundle();
            String key = "Error.ClassNotFound.fmt.txt";
            String text = DProUtil.formatString( msg, key,
                                                 service.getName(),
                                                 className );
            throw new ServiceFailedException( text, cnfe );
        }
        catch( Exception e )
        {
            ResourceBundle msg = getErrorBundle();
            String key = "Error.CreatingGroovyBinding.fmt.txt";
            String text = e.getMessage();
            if (text == null)
            {
                text = e.toString();
            }
            text = DProUtil.formatString( msg, key, service.getName(), text );
            throw new ServiceFailedException( text, e );
        }

        // Populate binding context with variables available to the script.
        try
        {
            // setVariable(String, Object) is looked up by exact parameter types, and those types
            // are loaded once into the static fields below.
            Method m = bindingClazz.getMethod(
                "setVariable", new Class[] {
                    stringClass == null ? ( stringClass = loadClass( "java.lang.String" ) ) : stringClass,
                    objectClass == null ? ( objectClass = loadClass( "java.lang.Object" ) ) : objectClass,
                }
            );
            // These names are the variables the script sees, each holding the matching argument of
            // this method.
            m.invoke( binding, new Object[] { "service", service } );
            m.invoke( binding, new Object[] { "container", container } );
            m.invoke( binding, new Object[] { "toFormat", toFormat } );
            m.invoke( binding, new Object[] { "filesToFormat", filesToFormat } );
            m.invoke( binding, new Object[] { "fcsToFormat", fcsToFormat } );
            m.invoke( binding, new Object[] { "writer", writer } );
            m.invoke( binding, new Object[] { "parameters", parameters } );
        }
        catch( Exception e )
        {
            ResourceBundle msg = getErrorBundle();
            String key = "Error.SettingVars.fmt.txt";
            String text = e.getMessage();
            if (text == null)
            {
                text = e.toString();
            }
            text = DProUtil.formatString( msg, key, service.getName(), text );
            throw new ServiceFailedException( text, e );
        }

        // Create a new GroovyShell.
        Class shellClazz = null;
        Object shell = null;
        try
        {
            // If the shell class is missing, its ClassNotFoundException lands in the generic catch
            // below and is reported as a shell-creation error, not as a missing class.
            shellClazz = Class.forName( "groovy.lang.GroovyShell" );
            // The constructor that takes a Binding is chosen so that the variables set above are
            // visible to the script.
            Constructor c = shellClazz.getConstructor( new Class[] { bindingClazz } );
            shell = c.newInstance( new Object[] { binding } );
        }
        catch( Exception e )
        {
            ResourceBundle msg = getErrorBundle();
            String key = "Error.CreatingGroovyShell.fmt.txt";
            String text = e.getMessage();
            if (text == null)
            {
                text = e.toString();
            }
            text = DProUtil.formatString( msg, key, service.getName(), text );
            throw new ServiceFailedException( text, e );
        }

        // Evaluate the script file.
        try
        {
            Method m = shellClazz.getMethod(
                "evaluate", new Class[] {
                    fileClass == null ? ( fileClass = loadClass( "java.io.File" ) ) : fileClass
                }
            );
            // The script runs on this thread, so doFormatImpl returns only when evaluation ends.
            m.invoke( shell, new Object[] { scriptFile } );
        }
        catch( RuntimeException re )
        {
            throw re;
        }
        catch( InvocationTargetException ite )
        {
            // Reflection wraps anything the script throws, and unwrapping it puts the script's own
            // message into the error. If there is no cause, the wrapper itself is reported.
            Throwable cause = ite.getCause();
            if( cause == null )
                cause = ite;
            ResourceBundle msg = getErrorBundle();
            String key = "Error.EvaluatingGroovyCode.fmt.txt";
            String text = cause.getMessage();
            if (text == null)
            {
                text = cause.toString();
            }
            text = DProUtil.formatString( msg, key, service.getName(), text );
            throw new ServiceFailedException( text, cause );
        }
        catch( Exception e )
        {
            ResourceBundle msg = getErrorBundle();
            String key = "Error.EvaluatingGroovyCode.fmt.txt";
            String text = e.getMessage();
            if (text == null)
            {
                text = e.toString();
            }
            text = DProUtil.formatString( msg, key, service.getName(), text );
            throw new ServiceFailedException( text, e );
        }

        return fileList;
    }


    private static synchronized ResourceBundle getErrorBundle ()
    {
        if( errorMsg == null )
        {
            errorMsg = ResourceBundle.getBundle( MSG );
        }
        return errorMsg;
    }


  // Lazily loaded parameter types for the reflective Groovy calls.
  static Class stringClass;
  static Class objectClass;
  static Class fileClass;

  /**
   * Turns a missing class into a NoClassDefFoundError with the original exception as its cause.
   * Because it is an Error, the catch (Exception) blocks above do not catch it, and it propagates
   * out of doFormatImpl.
   */
  static Class loadClass(java.lang.String className) {
    try {
      return Class.forName(className);
    } catch(ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
