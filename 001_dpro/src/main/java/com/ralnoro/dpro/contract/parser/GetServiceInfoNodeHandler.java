/*
 * Handles a getServiceInfo contract node by looking up a provider for the resolved "server"
 * attribute, asking it for the resolved "service", and copying the requested properties into
 * session variables. Each "property" child names one property and one target variable, and each
 * such child writes exactly one variable. serverAvailable and available are answered from whether
 * the provider and the info were found. Any other property gets a SERVER_UNAVAILABLE or
 * SERVICE_UNAVAILABLE marker when a lookup failed. The optional failIfServerUnavailable and
 * failIfNoSuchService attributes turn those failures into InvalidContractException instead.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.common.ProviderNotAvailableException;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.service.ServiceInfo;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.jdom.Element;

/**
 * Processes a GetServiceInfo node in the contract file.
 */
public class GetServiceInfoNodeHandler extends AbstractActionNodeHandler
{
  /**
   * Passed to the base constructor and used as the node type in every error message built here.
   */
  public static final String HANDLED_NODE_TYPE = "getServiceInfo";

  /**
   * Stored into the target variable for any property except serverAvailable and available when
   * ProviderFactory gave no provider.
   */
  public static final String SERVER_UNAVAILABLE = "ServerUnavailable";

  /**
   * Stored when a provider exists but its getServiceInfo returned null, again for any property
   * except the two availability ones.
   */
  public static final String SERVICE_UNAVAILABLE = "ServiceUnavailable";

  /**
   * Kept as the variable's value when the property name matches none of the recognised names.
   */
  public static final String UNKNOWN_PROPERTY = "UnknownProperty";

  // valid 'property' names
  public static final String PROPERTY_COMMAND = "command";

  public static final String PROPERTY_DEFAULT_TIMEOUT = "defaultTimeout";

  public static final String PROPERTY_DESCRIPTION = "description";

  public static final String PROPERTY_HOST = "host";

  public static final String PROPERTY_INTERNAL_SERVICE = "internalService";

  public static final String PROPERTY_KEYWORDS = "keywords";

  public static final String PROPERTY_NAME = "name";

  public static final String PROPERTY_SERVER_AVAILABLE = "serverAvailable";

  public static final String PROPERTY_SERVICE_AVAILABLE = "available";

  // node parameters
  private static final String PARAM_PROPERTY = "property";

  // node attributes
  private static final String ATTR_FAIL_IF_NO_SUCH_SERVICE = "failIfNoSuchService";

  private static final String ATTR_FAIL_IF_UNAVAILABLE = "failIfServerUnavailable";

  private static final String ATTR_NAME = "name";

  private static final String ATTR_SERVER = "server";

  private static final String ATTR_VARIABLE = "variable";

  private static final String ATTR_SERVICE = "service";

  /**
   * Constructs a GetServiceInfo node handler.
   */
  public GetServiceInfoNodeHandler()
  {
    super(HANDLED_NODE_TYPE);
  }

  public NodeHandlerResults handleNode(Element node, ContractRunner runner, ContractSession session, File contract)
          throws IOException, RemoteException, InvalidContractException, NodeHandlerException
  {
    String orig;

    // ensure parameters valid
    boolean failIfUnavailable = false;
    // The attribute is optional; when it is absent failIfUnavailable stays false, so a missing
    // provider is tolerated and p simply stays null. Variables are replaced before the boolean
    // check, and ensureBoolean also receives the unresolved text.
    orig = node.getAttributeValue(ATTR_FAIL_IF_UNAVAILABLE);
    if (orig != null)
    {
      String failStr = session.replaceVariables(orig);
      failIfUnavailable = runner.ensureBoolean(failStr, getHandledNodeType(), ATTR_FAIL_IF_UNAVAILABLE, orig);
    }
    boolean failIfNoSuchService = false;
    orig = node.getAttributeValue(ATTR_FAIL_IF_NO_SUCH_SERVICE);
    if (orig != null)
    {
      String failStr = session.replaceVariables(orig);
      failIfNoSuchService = runner.ensureBoolean(failStr, getHandledNodeType(), ATTR_FAIL_IF_NO_SUCH_SERVICE, orig);
    }

    // The server attribute is resolved without a null check of its own.
    orig = node.getAttributeValue(ATTR_SERVER);
    String server = session.replaceVariables(orig);
    Provider p = null;
    try
    {
      // When failing is not requested, the caught exception leaves p null, and the later branches
      // rely on that null to report unavailability.
      p = ProviderFactory.getProvider(server);
    }
    catch (ProviderNotAvailableException pnae)
    {
      if (failIfUnavailable)
      {
        ResourceBundle msg = runner.getErrorBundle();
        String desc = msg.getString("Error.ServerNotAvailable.fmt.txt");
        // The format receives the node type as argument 0 and the resolved server as argument 1.
        desc = MessageFormat.format(desc, getHandledNodeType(), server);
        throw new InvalidContractException(desc, contract, pnae);
      }
    }

    // get the service info object
    String origService = node.getAttributeValue(ATTR_SERVICE);
    String service = session.replaceVariables(origService);
    ServiceInfo info = null;
    // The service is looked up only when a provider exists; otherwise info stays null.
    if (p != null)
    {
      info = p.getServiceInfo(service);
    }
    // failIfNoSuchService applies only when a provider was found. With no provider and
    // failIfServerUnavailable false, a missing service is never reported even if this flag is
    // true.
    if (p != null && info == null && failIfNoSuchService)
    {
      ResourceBundle msg = runner.getErrorBundle();
      String desc = msg.getString("Error.NoSuchService.fmt.txt");
      // Both the resolved and the original service text go into the message, so a contract author
      // can see what substitution produced.
      desc = MessageFormat.format(desc, getHandledNodeType(), server, service, origService);
      throw new InvalidContractException(desc, contract);
    }

    // Children are processed in document order, and only those named "property" have any effect.
    // If two children target the same variable, the later one overwrites it.
    List children = node.getChildren();
    Iterator i = children.iterator();
    while (i.hasNext())
    {
      Element child = (Element) i.next();
      String name = child.getName();
      if (PARAM_PROPERTY.equals(name))
      {
        // ensure valid parameters
        String propName = child.getAttributeValue(ATTR_NAME);
        propName = session.replaceVariables(propName);

        String origVar = child.getAttributeValue(ATTR_VARIABLE);
        String var = session.replaceVariables(origVar);
        // The name is checked after substitution, so a variable reference that expands to an
        // illegal name is rejected here.
        if (!DProUtil.isValidVariableName(var))
        {
          ResourceBundle msg = runner.getErrorBundle();
          String desc = msg.getString("Error.InvalidVarName.fmt.txt");
          desc = MessageFormat.format(desc, getHandledNodeType(), origVar, var);
          throw new InvalidContractException(desc, contract);
        }

        // now get the property and store it into the user variable
        String propValue = UNKNOWN_PROPERTY;
        if (PROPERTY_SERVER_AVAILABLE.equals(propName))
        {
          propValue = "" + (p != null);
        }
        else if (PROPERTY_SERVICE_AVAILABLE.equals(propName))
        {
          propValue = "" + (info != null);
        }
        else if (p == null)
        {
          propValue = SERVER_UNAVAILABLE;
        }
        else if (info == null)
        {
          propValue = SERVICE_UNAVAILABLE;
        }
        else if (PROPERTY_COMMAND.equals(propName))
        {
          propValue = info.getCommand();
        }
        else if (PROPERTY_DEFAULT_TIMEOUT.equals(propName))
        {
          propValue = "" + info.getDefaultTimeout();
        }
        else if (PROPERTY_DESCRIPTION.equals(propName))
        {
          // The string concatenation turns a null description into the text "null". By contrast,
          // command, keywords and name store whatever the getter returns, null included.
          propValue = "" + info.getDescription();
        }
        else if (PROPERTY_HOST.equals(propName))
        {
          // When the info carries no host, the resolved server attribute is reported instead.
          propValue = info.getHost();
          if (propValue == null)
          {
            propValue = server;
          }
        }
        else if (PROPERTY_INTERNAL_SERVICE.equals(propName))
        {
          propValue = "" + info.isInternalService();
        }
        else if (PROPERTY_KEYWORDS.equals(propName))
        {
          propValue = info.getKeywords();
        }
        else if (PROPERTY_NAME.equals(propName))
        {
          propValue = info.getName();
        }
        // This runs for every property child, including unrecognised names, which store
        // UNKNOWN_PROPERTY.
        session.setVariableValue(var, propValue);
      }
    }

    return new DefaultNodeHandlerResults();
  }
}
