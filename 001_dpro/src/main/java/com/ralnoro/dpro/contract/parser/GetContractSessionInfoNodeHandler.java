/*
 * Copies facts about the running contract session into contract variables, one per property child.
 * Each property child gives a property name and a variable name, both substituted, and the
 * variable name is validated before anything is computed. Exact names return session values such
 * as the last return code or the session id. Names with a Defined: prefix ask whether an object
 * with the id after the colon is registered in the session, giving true or false. Unmatched names
 * set the variable to UnknownProperty.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.jdom.Element;

public class GetContractSessionInfoNodeHandler extends AbstractContractNodeHandler
{
  /*==========================================================================*
   * PUBLIC CONSTANTS
   *==========================================================================*/
  public static final String HANDLED_NODE_TYPE = "getContractSessionInfo"; //$NON-NLS-1$

  /**
   * Marker value stored when the property name matches no branch.
   */
  public static final String UNKNOWN_PROPERTY = "UnknownProperty"; //$NON-NLS-1$

  public static final String PROPERTY_CONTRACT_NAME = "contractName";  //$NON-NLS-1$
  /**
   * Prefixes for existence checks; the part of the property name after the prefix is the id to
   * look up.
   */
  public static final String PROPERTY_DIR_LIST_DEFINED_PREFIX = "dirListDefined:";  //$NON-NLS-1$
  public static final String PROPERTY_DIR_SET_DEFINED_PREFIX = "dirSetDefined:";  //$NON-NLS-1$
  public static final String PROPERTY_FILE_LIST_DEFINED_PREFIX = "fileListDefined:";  //$NON-NLS-1$
  public static final String PROPERTY_FILE_SET_DEFINED_PREFIX = "fileSetDefined:";  //$NON-NLS-1$
  public static final String PROPERTY_FILTER_SET_DEFINED_PREFIX = "filterSetDefined:";  //$NON-NLS-1$
  public static final String PROPERTY_LAST_RC = "lastRC";  //$NON-NLS-1$
  public static final String PROPERTY_MACRO_DEFINED_PREFIX = "macroDefined:";  //$NON-NLS-1$
  public static final String PROPERTY_MESSAGE_GRANULARITY = "messageGranularity";  //$NON-NLS-1$
  public static final String PROPERTY_ORIGINAL_SESSION_ID = "originalSessionID";  //$NON-NLS-1$
  public static final String PROPERTY_PATTERN_SET_DEFINED_PREFIX = "patternSetDefined:";  //$NON-NLS-1$
  public static final String PROPERTY_SESSION_ID = "sessionID";  //$NON-NLS-1$
  public static final String PROPERTY_STARTED_REMOTELY = "startedRemotely";  //$NON-NLS-1$
  
  /*==========================================================================*
   * PRIVATE CONSTANTS
   *==========================================================================*/
  private static final String PARAM_PROPERTY = "property"; //$NON-NLS-1$

  private static final String ATTR_NAME = "name"; //$NON-NLS-1$
  private static final String ATTR_VARIABLE = "variable"; //$NON-NLS-1$

  /*==========================================================================*
   * CONSTRUCTORS
   *==========================================================================*/
  public GetContractSessionInfoNodeHandler()
  {
    super(HANDLED_NODE_TYPE);
  }

  /*==========================================================================*
   * PUBLIC METHODS
   *==========================================================================*/
  /*
   * NodeHandler implementation...
   */
  public NodeHandlerResults handleNode(Element node,
    ContractRunner runner,
    ContractSession session,
    File contract) throws IOException, RemoteException, InvalidContractException, NodeHandlerException
  {
    List children = node.getChildren();
    Iterator i = children.iterator();
    while (i.hasNext())
    {
      Element child = (Element)i.next();
      String name = child.getName();
      
      if (PARAM_PROPERTY.equals(name))
      {
        String propName = child.getAttributeValue(ATTR_NAME);
        propName = session.replaceVariables(propName);
        
        String origVar = child.getAttributeValue(ATTR_VARIABLE);
        String var = session.replaceVariables(origVar);
        
        // The check runs on the substituted name, so a variable attribute built from other
        // variables must still resolve to a valid name. The error shows both the raw and the
        // substituted form.
        if (!DProUtil.isValidVariableName(var))
        {
          ResourceBundle msg = runner.getErrorBundle();
          
          String desc = msg.getString("Error.InvalidVarName.fmt.txt"); //$NON-NLS-1$
          desc = MessageFormat.format(desc, new Object[]{getHandledNodeType(), origVar, var});
          throw new InvalidContractException(desc, contract);
        }
        
        // Default for names that match no branch; the variable is still set to this value below.
        String propValue = UNKNOWN_PROPERTY;
        
        if (PROPERTY_CONTRACT_NAME.equals(propName))
        {
          propValue = session.getContractName();
        }
        else if (propName.startsWith(PROPERTY_DIR_LIST_DEFINED_PREFIX))
        {
          String dlID = propName.substring(PROPERTY_DIR_LIST_DEFINED_PREFIX.length());
          propValue = (session.getDirList(dlID) != null) ? "true" : "false"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if (propName.startsWith(PROPERTY_DIR_SET_DEFINED_PREFIX))
        {
          String dsID = propName.substring(PROPERTY_DIR_SET_DEFINED_PREFIX.length());
          propValue = (session.getDirSet(dsID) != null) ? "true" : "false"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if (propName.startsWith(PROPERTY_FILE_LIST_DEFINED_PREFIX))
        {
          String flID = propName.substring(PROPERTY_FILE_LIST_DEFINED_PREFIX.length());
          propValue = (session.getFileList(flID) != null) ? "true" : "false"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if (propName.startsWith(PROPERTY_FILTER_SET_DEFINED_PREFIX))
        {
          // filterSetDefined: and fileSetDefined: differ at their fourth character, so the order
          // of these two tests does not change which branch matches.
          String fsID = propName.substring(PROPERTY_FILTER_SET_DEFINED_PREFIX.length());
          propValue = (session.getFilterSet(fsID) != null) ? "true" : "false"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if (propName.startsWith(PROPERTY_FILE_SET_DEFINED_PREFIX))
        {
          // Example: the property name fileSetDefined:Users loses its 15-character prefix, leaving
          // Users, and gives true only if session.getFileSet of Users is non-null.
          String fsID = propName.substring(PROPERTY_FILE_SET_DEFINED_PREFIX.length());
          propValue = (session.getFileSet(fsID) != null) ? "true" : "false"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if (PROPERTY_LAST_RC.equals(propName))
        {
          // The last return code is read from the session at the moment this node runs.
          propValue = "" + session.getLastRC(); //$NON-NLS-1$
        }
        else if (propName.startsWith(PROPERTY_MACRO_DEFINED_PREFIX))
        {
          String macro = propName.substring(PROPERTY_MACRO_DEFINED_PREFIX.length());
          propValue = (session.getMacro(macro) != null) ? "true" : "false"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if (PROPERTY_MESSAGE_GRANULARITY.equals(propName))
        {
          propValue = "" + session.getMessageGranularity(); //$NON-NLS-1$
        }
        else if (PROPERTY_ORIGINAL_SESSION_ID.equals(propName))
        {
          // The original session id comes from the session's honor-contract context rather than
          // from the session itself.
          propValue = "" + session.getHonorContractContext().getOriginalContractSessionID(); //$NON-NLS-1$
        }
        else if (PROPERTY_SESSION_ID.equals(propName))
        {
          propValue = "" + session.getSessionID(); //$NON-NLS-1$
        }
        else if (propName.startsWith(PROPERTY_PATTERN_SET_DEFINED_PREFIX))
        {
          String psID = propName.substring(PROPERTY_PATTERN_SET_DEFINED_PREFIX.length());
          propValue = (session.getPatternSet(psID) != null) ? "true" : "false"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if (PROPERTY_STARTED_REMOTELY.equals(propName))
        {
          propValue = "" + session.getStartedRemotely(); //$NON-NLS-1$
        }
        
        // Each property child sets its variable, including unmatched names, which get
        // UnknownProperty.
        session.setVariableValue(var, propValue);        
      }
    }
      
    return new DefaultNodeHandlerResults();
  }
}
