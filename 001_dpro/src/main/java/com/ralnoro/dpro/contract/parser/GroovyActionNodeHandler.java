/*
 * Runs a Groovy script in-process for a groovy action node, with no compile-time dependency on
 * Groovy. After checking that Groovy is enabled and validating the optional outputVar, it takes
 * exactly one script, either inline text from a "script" child or a stream from a "scriptFile"
 * child read through a container. The stream is wrapped in a reader when characterSet is given. It
 * then builds groovy.lang.Binding and groovy.lang.GroovyShell by reflection, binds runner, session
 * and contract, and calls the evaluate overload that matches the script's runtime type. Every
 * failure is reported as a NodeHandlerException with a message from this handler's own bundle, and
 * the result's toString is stored in outputVar when one was named.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.InvalidProviderNameException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.service.standard.Groovy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.jdom.Element;

/**
 * Processes a groovy action node within the contract.
 */
public class GroovyActionNodeHandler extends AbstractActionNodeHandler
{
  public static final String HANDLED_NODE_TYPE = "groovy";

  /**
   * Base name of the resource bundle holding this handler's error texts, loaded on first use.
   */
  private static final String MSG = "com.ralnoro.dpro.contract.parser.GroovyActionNodeHandler";

  private static ResourceBundle msg;

  /**
   * Constructs a Groovy action node handler object.
   */
  public GroovyActionNodeHandler()
  {
    super(HANDLED_NODE_TYPE);
  }

  /**
   * Synchronized so the first concurrent callers load the bundle only once; the result is cached
   * in a static field shared by all instances.
   */
  private static synchronized ResourceBundle getErrorBundle()
  {
    if (msg == null)
    {
      msg = ResourceBundle.getBundle(MSG);
    }
    return msg;
  }

  /**
   * Returns an Object that can be used as a script, based on the contents of the specified file.
   */
  private InputStream getScriptObjectFromFile(ContainerContext cc, String file) throws NodeHandlerException
  {
    BufferedInputStream in = null;
    try
    {
      in = new BufferedInputStream(DProUtil.getFileContents(cc, file));
    }
    catch (InvalidProviderNameException ipne)
    {
      ResourceBundle msg = getErrorBundle();
      String key = "Error.ReadingScriptFile.fmt.txt";
      String desc = DProUtil.formatString(msg, key, new Object[] { getHandledNodeType(), file, ipne.getMessage() });
      throw new NodeHandlerException(desc, ipne);
    }
    catch (IOException ioe)
    {
      ResourceBundle msg = getErrorBundle();
      String key = "Error.ReadingScriptFile.fmt.txt";
      String desc = DProUtil.formatString(msg, key, new Object[] { getHandledNodeType(), file, ioe.getMessage() });
      throw new NodeHandlerException(desc, ioe);
    }
    return in;
  }

  /**
   * Always throws; it is called as soon as a second script or scriptFile child is seen.
   */
  private void handleMultipleScriptsSpecified(File contract) throws InvalidContractException
  {
    ResourceBundle msg = getErrorBundle();
    String key = "Error.MultipleScripts.fmt.txt";
    String desc = DProUtil.formatString(msg, key, getHandledNodeType());
    throw new InvalidContractException(desc, contract);
  }

  public NodeHandlerResults handleNode(Element node, ContractRunner runner, ContractSession session, File contract)
          throws IOException, RemoteException, InvalidContractException, NodeHandlerException
  {
    // make sure groovy is enabled - will throw an exception if not
    boolean groovyEnabled = Groovy.isGroovyEnabled();
    // Fails before any attribute is read, and the message names the local provider.
    if (!groovyEnabled)
    {
      ResourceBundle msg = getErrorBundle();
      String key = "Error.GroovyNotEnabled.fmt.txt";
      String localP = ProviderFactory.getLocalProviderName();
      String desc = DProUtil.formatString(msg, key, getHandledNodeType(), localP);
      throw new NodeHandlerException(desc);
    }

    String orig;
    Object script = null;

    String saveOutputVar = null;
    // outputVar is optional and validated up front, so a bad variable name fails before any script
    // is loaded or run.
    orig = node.getAttributeValue("outputVar");
    if (orig != null)
    {
      saveOutputVar = getVariableNameChecked(orig, false, session, runner, contract);
    }

    // ensure valid parameters
    Iterator i = node.getChildren().iterator();
    while (i.hasNext())
    {
      Element child = (Element) i.next();
      String childName = child.getName();
      // script and scriptFile are mutually exclusive: a second child of either kind, for example
      // script followed by scriptFile, is rejected.
      if ("script".equals(childName))
      {
        if (script != null)
        {
          handleMultipleScriptsSpecified(contract);
        }
        script = child.getText();
        // Substitution runs over the Groovy source itself, so variable references inside the
        // script text are expanded before evaluation.
        script = session.replaceVariables((String) script);
      }
      else if ("scriptFile".equals(childName))
      {
        if (script != null)
        {
          handleMultipleScriptsSpecified(contract);
        }
        // The session's default container is used unless the child's container attribute names
        // another one.
        ContainerContext cc = session.getDefaultContainer();
        orig = child.getAttributeValue("container");
        if (orig != null)
        {
          cc = getContainerContextChecked(orig, session, runner, contract);
        }
        String scriptFile = child.getText();
        scriptFile = session.replaceVariables(scriptFile);
        String charset = child.getAttributeValue("characterSet");
        // characterSet is optional. Without it the script stays an InputStream, and
        // evaluate(InputStream) is chosen later.
        charset = session.replaceVariables(charset);

        script = getScriptObjectFromFile(cc, scriptFile);
        if (charset != null)
        {
          // An unknown charset name makes the InputStreamReader constructor throw
          // UnsupportedEncodingException, an IOException that leaves handleNode.
          script = new InputStreamReader((InputStream) script, charset);
        }
      }
    }
    // Neither child was present.
    if (script == null)
    {
      ResourceBundle msg = getErrorBundle();
      String key = "Error.NoScript.fmt.txt";
      String desc = DProUtil.formatString(msg, key, getHandledNodeType());
      throw new InvalidContractException(desc, contract);
    }

    // safe code since groovy classes may not be available
    Object output = null;
    // The try/finally makes sure a stream script is closed whatever happens during binding, shell
    // creation or evaluation.
    try
    {
      Class bindingClazz = null;
      Object binding = null;
      String className = "groovy.lang.Binding";
      Method m;
      try
      {
        // ClassNotFoundException is caught before the general Exception, so a missing Groovy
        // library gets its own message naming the class rather than the generic binding error.
        bindingClazz = Class.forName(className);
        binding = bindingClazz.newInstance();
      }
      catch (ClassNotFoundException cnfe)
      {
        ResourceBundle msg = getErrorBundle();
        String key = "Error.ClassNotFound.fmt.txt";
        String text = DProUtil.formatString(msg, key, getHandledNodeType(), className);
        throw new NodeHandlerException(text, cnfe);
      }
      catch (Exception e)
      {
        ResourceBundle msg = getErrorBundle();
        String key = "Error.CreatingGroovyBinding.fmt.txt";
        String text = e.getMessage();
        // getMessage can be null, so toString is used as a fallback to keep at least the exception
        // class in the message; the same pattern repeats below.
        if (text == null)
        {
          text = e.toString();
        }
        text = DProUtil.formatString(msg, key, getHandledNodeType(), text);
        throw new NodeHandlerException(text, e);
      }

      // add the standard variables
      try
      {
        m = bindingClazz.getMethod("setVariable", String.class, Object.class);
        // These three objects are visible to the script as the variables runner, session and
        // contract.
        m.invoke(binding, "runner", runner);
        m.invoke(binding, "session", session);
        m.invoke(binding, "contract", contract);
      }
      catch (Exception e)
      {
        ResourceBundle msg = getErrorBundle();
        String key = "Error.SettingVars.fmt.txt";
        String text = e.getMessage();
        if (text == null)
        {
          text = e.toString();
        }
        text = DProUtil.formatString(msg, key, getHandledNodeType(), text);
        throw new NodeHandlerException(text, e);
      }

      // create a GroovyShell
      Class shellClazz = null;
      Object shell = null;
      try
      {
        shellClazz = Class.forName("groovy.lang.GroovyShell");
        // Uses the GroovyShell constructor that takes a Binding, so the script is evaluated
        // against the variables set above.
        Constructor c = shellClazz.getConstructor(new Class[] { bindingClazz });
        shell = c.newInstance(new Object[] { binding });
      }
      catch (Exception e)
      {
        ResourceBundle msg = getErrorBundle();
        String key = "Error.CreatingGroovyShell.fmt.txt";
        String text = e.getMessage();
        if (text == null)
        {
          text = e.toString();
        }
        text = DProUtil.formatString(msg, key, getHandledNodeType(), text);
        throw new NodeHandlerException(text, e);
      }

      // process the script
      try
      {
        // The overload follows the runtime type: String for inline text, Reader when a charset was
        // given, and otherwise InputStream for the buffered file stream.
        if (script instanceof String)
        {
          m = shellClazz.getMethod("evaluate", new Class[] { String.class });
        }
        else if (script instanceof Reader)
        {
          m = shellClazz.getMethod("evaluate", new Class[] { Reader.class });
        }
        else
        {
          m = shellClazz.getMethod("evaluate", new Class[] { InputStream.class });
        }
        output = m.invoke(shell, new Object[] { script });
      }
      catch (InvocationTargetException ite)
      {
        // do a nicer job of displaying errors
        Throwable cause = ite.getCause();
        // InvocationTargetException wraps whatever the script itself threw, so unwrapping it
        // reports the script's own error. It must be caught before the general Exception.
        if (cause == null)
        {
          cause = ite;
        }
        ResourceBundle msg = getErrorBundle();
        String key = "Error.EvaluatingGroovyCode.fmt.txt";
        String text = cause.getMessage();
        if (text == null)
        {
          text = cause.toString();
        }
        text = DProUtil.formatString(msg, key, getHandledNodeType(), text);
        throw new NodeHandlerException(text, cause);
      }
      catch (Exception e)
      {
        ResourceBundle msg = getErrorBundle();
        String key = "Error.EvaluatingGroovyCode.fmt.txt";
        String text = e.getMessage();
        if (text == null)
        {
          text = e.toString();
        }
        text = DProUtil.formatString(msg, key, getHandledNodeType(), text);
        throw new NodeHandlerException(text, e);
      }
    }
    finally
    {
      // Only a script that is still an InputStream is closed here. A close failure thrown from
      // this finally block replaces any exception already propagating from the try block.
      if (script instanceof InputStream)
      {
        // close the input stream
        try
        {
          ((InputStream) script).close();
        }
        catch (IOException ioe)
        {
          ResourceBundle msg = getErrorBundle();
          String key = "Error.ClosingInputStream.fmt.txt";
          String desc = DProUtil.formatString(msg, key, getHandledNodeType());
          throw new NodeHandlerException(desc, ioe);
        }
      }
    }

    // save the output into the specified variable
    if (saveOutputVar != null)
    {
      // A null result is stored as null; otherwise its toString is stored, so a script returning
      // 42 stores "42".
      String value = (output == null) ? null : output.toString();
      session.setVariableValue(saveOutputVar, value);
    }

    return new DefaultNodeHandlerResults();
  }
}
