/*
 * Reads one environment variable of the process and stores its value in a contract variable. Both
 * the target variable name and the environment variable name are substituted first, so either can
 * be built from other contract variables.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import org.jdom.Element;

public class GetEnvironmentVarNodeHandler implements ContractNodeHandler
{
  /*==========================================================================*
   * PUBLIC CONSTANTS
   *==========================================================================*/
  public static final String HANDLED_NODE_TYPE = "getEnvironmentVar"; //$NON-NLS-1$

  /*==========================================================================*
   * PRIVATE CONSTANTS
   *==========================================================================*/
  private static final String ATTR_ENV_VAR = "envVar"; //$NON-NLS-1$
  private static final String ATTR_VARIABLE = "variable"; //$NON-NLS-1$

  /*==========================================================================*
   * CONSTRUCTORS
   *==========================================================================*/
  public GetEnvironmentVarNodeHandler()
  {
    super();
  }

  /*==========================================================================*
   * PUBLIC METHODS
   *==========================================================================*/
  /*
   * ContractNodeHandler implementation...
   */
  public NodeHandlerResults handleNode(Element node,
    ContractRunner runner,
    ContractSession session,
    File contract) throws IOException, RemoteException, InvalidContractException, NodeHandlerException
  {
    // The name of the contract variable that receives the value.
    String variable = node.getAttributeValue(ATTR_VARIABLE);
    variable = session.replaceVariables(variable);
    
    String envVar = node.getAttributeValue(ATTR_ENV_VAR);
    envVar = session.replaceVariables(envVar);
    
    // System.getenv returns null when the environment has no variable of that name, and that null
    // is passed to setVariableValue as it is.
    session.setVariableValue(variable, System.getenv(envVar));
      
    return new DefaultNodeHandlerResults();
  }
}
