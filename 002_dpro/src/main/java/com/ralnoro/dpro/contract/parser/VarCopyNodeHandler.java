/*
 * Copies the value of one session variable into another, and can fail when the source has no
 * value. The source value is read before failIfNull is evaluated, and the target name is resolved
 * only after that check. As a result, a null-value error is raised even when toVar is itself
 * invalid.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.jdom.Element;

public class
VarCopyNodeHandler
  extends AbstractActionNodeHandler
{
  public static final String HANDLED_NODE_TYPE="varCopy";

  private static final String ATTR_FROM_VAR="fromVar";
  private static final String ATTR_TO_VAR="toVar";
  private static final String ATTR_FAIL_IF_NULL="failIfNull";

  private static final String ERROR_MSG=
    "com.ralnoro.dpro.contract.parser.VarCopyNodeHandler";
  /**
   * getErrorBundle loads this on first use, and all instances then share it.
   */
  private static ResourceBundle errorMsg;

  private static final boolean DEFAULT_FAIL_IF_NULL=false;

  public
  VarCopyNodeHandler()
  {
    super(HANDLED_NODE_TYPE);
  }

  /**
   * The method is synchronized so that two threads making the first call do not both load and
   * assign the bundle.
   */
  private static synchronized ResourceBundle
  getErrorBundle()
  {
    if(errorMsg==null)
    {
      errorMsg=ResourceBundle.getBundle(ERROR_MSG);
    }
    return errorMsg;
  }

  public NodeHandlerResults
  handleNode(Element node, ContractRunner runner, ContractSession session,
             File contract)
    throws IOException, RemoteException, InvalidContractException,
           NodeHandlerException
  {
    String origFromVar=node.getAttributeValue(ATTR_FROM_VAR);
    String fromVar=getVariableNameChecked(origFromVar, false, session,
      runner, contract);
    String fromValue=session.getVariableValue(fromVar);

    // By default a null source is not an error: null is passed on to setVariableValue, the same
    // call UnsetNodeHandler uses to clear a variable.
    boolean failIfNull=DEFAULT_FAIL_IF_NULL;
    String orig=node.getAttributeValue(ATTR_FAIL_IF_NULL);
    if(orig!=null)
    {
      String temp=session.replaceVariables(orig);
      failIfNull=runner.ensureBoolean(temp, getHandledNodeType(),
        ATTR_FAIL_IF_NULL, orig);
    }

    if(failIfNull&&fromValue==null)
    {
      ResourceBundle msg=getErrorBundle();
      String desc=msg.getString("Error.NullFromValue.fmt.txt");
      // The message shows both the resolved source name and the raw attribute text.
      desc=MessageFormat.format(desc, getHandledNodeType(), fromVar,
        origFromVar);
      throw new InvalidContractException(desc, contract);
    }

    orig=node.getAttributeValue(ATTR_TO_VAR);
    String toVar=getVariableNameChecked(orig, false, session, runner,
    contract);

    session.setVariableValue(toVar, fromValue);
    return new DefaultNodeHandlerResults();
  }
} // class VarCopyNodeHandler
