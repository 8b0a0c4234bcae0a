/*
 * Prepares parameters for the "Groovy" internal service instead of running Groovy here, by
 * overriding hooks of DefaultInternalServiceNodeHandler. handleChildNodes accepts exactly one
 * script or scriptFile child and records either the script text or the file's container, name and
 * charset in params. handleExtra sets _saveOutput when params holds an outputVar. postProcessing
 * copies the service results' stdout into that variable. The hooks share state only through the
 * params map and the results object they are given.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.service.ServiceResults;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.jdom.Element;

/**
 * Processes a groovy internal service node within the contract.
 */
public class GroovyNodeHandler extends DefaultInternalServiceNodeHandler
{
  /**
   * Key read from params by handleExtra and postProcessing; nothing in this class stores it.
   */
  public static final String ATTR_OUTPUT_VAR = "outputVar";

  private static final String MSG = "com.ralnoro.dpro.contract.parser.GroovyNodeHandler";

  private static ResourceBundle msg;

  public GroovyNodeHandler()
  {
    super("Groovy");
  }

  /**
   * Loads this handler's bundle once under synchronization; the cache is separate from
   * GroovyActionNodeHandler's.
   */
  private static synchronized ResourceBundle getGNHMessageBundle()
  {
    if (msg == null)
    {
      msg = ResourceBundle.getBundle(MSG);
    }
    return msg;
  }

  /**
   * For inline text, params gets "script". For a file, it gets _scriptFileContainer, scriptFile
   * and _scriptFileCharset. The file is not opened here; only its location is recorded.
   */
  protected void handleChildNodes(List childNodeList, ContractRunner runner, ContractSession session, File contract,
          SerializableMap params) throws IOException, InvalidContractException
  {
    // ensure valid parameters
    boolean scriptFound = false;
    Iterator i = childNodeList.iterator();
    while (i.hasNext())
    {
      Element child = (Element) i.next();
      String childName = child.getName();
      if ("script".equals(childName))
      {
        // A second child of either kind is rejected.
        if (scriptFound)
        {
          handleMultipleScriptsSpecified(contract);
        }
        scriptFound = true;
        String script = child.getText();
        script = session.replaceVariables(script);
        params.put("script", script);
      }
      else if ("scriptFile".equals(childName))
      {
        if (scriptFound)
        {
          handleMultipleScriptsSpecified(contract);
        }
        scriptFound = true;
        ContainerContext cc = session.getDefaultContainer();
        String orig = child.getAttributeValue("container");
        if (orig != null)
        {
          cc = getContainerContextChecked(orig, session, runner, contract);
        }
        String scriptFile = child.getText();
        scriptFile = session.replaceVariables(scriptFile);
        String charset = child.getAttributeValue("characterSet");
        // characterSet is optional, and whatever substitution returns for it is stored, even when
        // the attribute is absent.
        charset = session.replaceVariables(charset);

        params.put("_scriptFileContainer", cc);
        params.put("scriptFile", scriptFile);
        params.put("_scriptFileCharset", charset);
      }
    }
    // Neither child was present.
    if (!scriptFound)
    {
      ResourceBundle msg = getGNHMessageBundle();
      String key = "Error.NoScript.fmt.txt";
      String desc = DProUtil.formatString(msg, key, getHandledNodeType());
      throw new InvalidContractException(desc, contract);
    }
  }

  protected void handleExtra(Element node, ContractRunner runner, ContractSession session, File contract,
          SerializableMap params) throws IOException, InvalidContractException
  {
    // ensure the internal service output is captured on the server
    String var = (String) params.get(ATTR_OUTPUT_VAR);
    if (var != null)
    {
      // Only sets a flag; the output itself is read back in postProcessing.
      params.put("_saveOutput", "true");
    }
  }

  private void handleMultipleScriptsSpecified(File contract) throws InvalidContractException
  {
    ResourceBundle msg = getGNHMessageBundle();
    String key = "Error.MultipleScripts.fmt.txt";
    String desc = DProUtil.formatString(msg, key, getHandledNodeType());
    throw new InvalidContractException(desc, contract);
  }

  /**
   * Stores the service's stdout, not a script return value. When the results carry no
   * ServiceResults, the variable is set to null.
   */
  protected void postProcessing(ContractRunner runner, ContractSession session, File contract, SerializableMap params,
          DefaultNodeHandlerResults results)
  {
    // save the service results, if requested
    String var = (String) params.get(ATTR_OUTPUT_VAR);
    if (var != null)
    {
      String value = null;
      ServiceResults sr = results.getServiceResults();
      if (sr != null)
      {
        value = sr.getStdout();
      }
      session.setVariableValue(var, value);
    }
  }
}
