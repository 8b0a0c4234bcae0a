/*
 * Copies facts about a container into contract variables, one variable per property child.
 * handleNode first decides how strictly the container must exist: by default it uses the checked
 * lookup, while failIfNotAvailable set to false uses a plain session lookup that may yield null.
 * Each property child names a property and a target variable, and the property's value is turned
 * into a string and stored with setVariableValue. available can be answered even without a
 * container; every other property gives NotAvailable when there is no container, and an
 * unrecognised name gives UnknownProperty.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/*
 * Examples:
 *
 * <getContainerInfo container="SharedData" /> <property name="lifeSpan"
 * variable="MYLIFESPAN" /> <property name="temporary" variable="TEMP" />
 * </getContainerInfo>
 *
 * <getContainerInfo container="SharedData" > <property name="clientDPROVersion"
 * variable="clientVersion" /> <property name="lifeSpan" variable="lifespan" />
 * <property name="serverDPROVersion" variable="serverVersion" /> <property
 * name="temporary" variable="isTemp" /> </getContainerInfo>
 */
public class GetContainerInfoNodeHandler extends AbstractActionNodeHandler
{
  /*==========================================================================*
   * PUBLIC CONSTANTS
   *==========================================================================*/
  public static final String HANDLED_NODE_TYPE = "getContainerInfo"; //$NON-NLS-1$

  /**
   * Marker strings stored in place of a real value: NOT_AVAILABLE when no container was found,
   * UNKNOWN_PROPERTY when the property name matches none of the names below.
   */
  public static final String NOT_AVAILABLE = "NotAvailable"; //$NON-NLS-1$
  public static final String UNKNOWN_PROPERTY = "UnknownProperty"; //$NON-NLS-1$

  public static final String PROPERTY_AVAILABLE = "available";  //$NON-NLS-1$
  public static final String PROPERTY_CLIENT_DPRO_VERSION = "clientDPROVersion";  //$NON-NLS-1$
  public static final String PROPERTY_CONTRACT_ID = "contractID";  //$NON-NLS-1$
  public static final String PROPERTY_CONTRACT_SESSION_ID = "contractSessionID";  //$NON-NLS-1$
  public static final String PROPERTY_LIFESPAN = "lifeSpan";  //$NON-NLS-1$
  public static final String PROPERTY_LIFESPAN_STR = "lifeSpanString";  //$NON-NLS-1$
  public static final String PROPERTY_SERVER = "server";  //$NON-NLS-1$
  public static final String PROPERTY_SERVER_DPRO_VERSION = "serverDPROVersion";  //$NON-NLS-1$
  public static final String PROPERTY_TEMPORARY = "temporary";  //$NON-NLS-1$
  public static final String PROPERTY_TIME_CREATED = "creationTime";  //$NON-NLS-1$
  public static final String PROPERTY_WAS_NEWLY_CREATED = "wasNewlyCreated";  //$NON-NLS-1$
  public static final String PROPERTY_WORKING_DIR = "workingDir";  //$NON-NLS-1$
  
  /**
   * Text forms that lifeSpanString uses for the lifespan codes 0, 1 and 2, with LIFESPAN_UNKNOWN
   * for any other code.
   */
  public static final String LIFESPAN_PERMANENT_STR = "permanent"; //$NON-NLS-1$
  public static final String LIFESPAN_TEMPORARY_CONTRACT_STR = "temporary_contract"; //$NON-NLS-1$
  public static final String LIFESPAN_TEMPORARY_CONTROLLER_STR = "temporary_controller"; //$NON-NLS-1$
  public static final String LIFESPAN_UNKNOWN = "Unknown"; //$NON-NLS-1$
  
  /*==========================================================================*
   * PRIVATE CONSTANTS
   *==========================================================================*/
  private static final String PARAM_PROPERTY = "property"; //$NON-NLS-1$

  private static final String ATTR_FAIL_IF_NOT_AVAILABLE = "failIfNotAvailable"; //$NON-NLS-1$
  private static final String ATTR_NAME = "name"; //$NON-NLS-1$
  private static final String ATTR_VARIABLE = "variable"; //$NON-NLS-1$

  /*==========================================================================*
   * CONSTRUCTORS
   *==========================================================================*/
  public GetContainerInfoNodeHandler()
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
    // Strict by default: without the attribute, the container is resolved through the checked
    // lookup.
    boolean failIfNotAvailable = true;
    String orig = node.getAttributeValue(ATTR_FAIL_IF_NOT_AVAILABLE);
    if (orig != null)
    {
      String value = session.replaceVariables(orig);
      // ensureBoolean converts the substituted text and is also given the node type, the attribute
      // name and the raw text as written in the contract.
      failIfNotAvailable = runner.ensureBoolean(value, getHandledNodeType(), ATTR_FAIL_IF_NOT_AVAILABLE, orig);
    }
    
    orig = node.getAttributeValue("container"); //$NON-NLS-1$
    ContainerContext cc = null;
    if (failIfNotAvailable)
    {
      cc = getContainerContextChecked(orig, session, runner, contract);
    }
    else
    {
      // Lenient path: the id is substituted and looked up directly, and a null result is kept so
      // the properties can report it.
      String id = session.replaceVariables(orig);
      cc = session.getContainerContext(id);
    }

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
        
        orig = child.getAttributeValue(ATTR_VARIABLE);
        
        // The variable attribute is resolved through getVariableNameChecked before any property
        // value is computed.
        String var = getVariableNameChecked(orig, false, session, runner, contract);
        
        // The value starts as UnknownProperty, so a name that matches no branch still sets the
        // variable, to that marker.
        String propValue = UNKNOWN_PROPERTY;
        
        // available is tested before the null check because it is the one property with an answer
        // when there is no container: the text true or false.
        if (PROPERTY_AVAILABLE.equals(propName))
        {
          propValue = "" + (cc != null); //$NON-NLS-1$
        }
        else if (cc == null)
        {
          /*
           * Container is not available, so most properties cannot be determined...
           */
          propValue = NOT_AVAILABLE;
        }
        else if (PROPERTY_CLIENT_DPRO_VERSION.equals(propName))
        {
          propValue = cc.getClientDPROVersion();
        }
        else if (PROPERTY_CONTRACT_ID.equals(propName))
        {
          propValue = cc.getContractID();
        }
        else if (PROPERTY_CONTRACT_SESSION_ID.equals(propName))
        {
          // Non-string results are converted to their decimal or true/false text by string
          // concatenation.
          propValue = "" + cc.getContractSessionID(); //$NON-NLS-1$
        }
        else if (PROPERTY_LIFESPAN.equals(propName))
        {
          propValue = "" + cc.getLifespan(); //$NON-NLS-1$
        }
        else if (PROPERTY_LIFESPAN_STR.equals(propName))
        {
          // Maps the lifespan code to a name. For example, a getLifespan result of 1 sets the
          // variable to temporary_contract, and a code of 5 gives Unknown.
          switch (cc.getLifespan())
          {
            case 0 : // permanent
            {
              propValue = LIFESPAN_PERMANENT_STR;
              break;
            }
            case 1 : // temporary for the contract
            {
              propValue = LIFESPAN_TEMPORARY_CONTRACT_STR;
              break;
            }
            case 2 : // temporary for the controller
            {
              propValue = LIFESPAN_TEMPORARY_CONTROLLER_STR;
              break;
            }
            default :
            {
              propValue = LIFESPAN_UNKNOWN;
              break;
            }
          }
        }
        else if (PROPERTY_SERVER.equals(propName))
        {
          propValue = cc.getProviderName();
        }
        else if (PROPERTY_SERVER_DPRO_VERSION.equals(propName))
        {
          propValue = cc.getProviderDPROVersion();
        }
        else if (PROPERTY_TEMPORARY.equals(propName))
        {
          propValue = "" + cc.isTemporary(); //$NON-NLS-1$
        }
        else if (PROPERTY_TIME_CREATED.equals(propName))
        {
          propValue = "" + cc.getTimeCreated(); //$NON-NLS-1$
        }
        else if (PROPERTY_WAS_NEWLY_CREATED.equals(propName))
        {
          propValue = "" + cc.getWasNewlyCreated(); //$NON-NLS-1$
        }
        else if (PROPERTY_WORKING_DIR.equals(propName))
        {
          propValue = cc.getDirectory();
        }
        
        // Every property child sets its variable whatever branch was taken, so later nodes can
        // test for NotAvailable or UnknownProperty.
        session.setVariableValue(var, propValue);        
      }
    }
      
    return new DefaultNodeHandlerResults();
  }
}
