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
 * The {@code getServiceInfo} node handler.
 * 
 * <p>This handles the &lt;getServiceInfo&gt; node. It gets information about a service.</p>
 * 
 * <p>This node has the following attributes:
 * <br><dl>
 * <dt> failIfNoSuchService </dt> <dd> Fail and abort the contract if the service doesn't exist (default: false) </dd>
 * <dt> failIfServerUnavailable </dt> <dd> Fail and abort the contract if the server is unavailable (default: false) </dd>
 * <dt> server </dt> <dd> Service's provider name </dd>
 * <dt> service </dt> <dd> Service name </dd>
 * </dl></br>
 * This node has the following attribute parameter items:
 * <br><dl>
 * <dt> property </dt> <dd> Gets the specified service property.  See below for a list of properties. </dd>
 * </dl></br></p>
 * 
 * <p>The service properties are as follows:
 * <br>
 * <table border=1>
 * <tr>
 * <td><b>Property</b></td> <td><b>Value</b></td> <td><b>Description</b></td>
 * </tr>
 * <tr>
 * <td>available</td> <td>true|false</td> <td>Service availability (true if service available, false otherwise)</td>
 * </tr>
 * <tr>
 * <td>command</td> <td>string</td> <td>The replacement command to use instead of calling the service (or SERVICE_UNAVAILABLE or SERVER_UNAVAILABLE)</td>
 * </tr>
 * <tr>
 * <td>defaultTimeout</td> <td>long</td> <td>The default time the service is allowed to run, in seconds (or SERVICE_UNAVAILABLE or SERVER_UNAVAILABLE)</td>
 * </tr>
 * <tr>
 * <td>description</td><td>string</td><td>The description of the service (or SERVICE_UNAVAILABLE or SERVER_UNAVAILABLE)</td>
 * </tr>
 * <tr>
 * <td>host</td><td>string</td><td>The host to run the service, if different from the provider (or SERVICE_UNAVAILABLE or SERVER_UNAVAILABLE)</td>
 * </tr>
 * <tr>
 * <td>name</td><td>string</td><td>The service name</td>
 * </tr>
 * <tr>
 * <td>internalService</td><td>true|false</td><td>True if the service runs in the same JVM as the provider (or SERVICE_UNAVAILABLE or SERVER_UNAVAILABLE)</td>
 * </tr>
 * <tr>
 * <td>keywords</td><td>string</td><td>Comma-separated keywords of the service (or SERVICE_UNAVAILABLE or SERVER_UNAVAILABLE)</td>
 * </tr>
 * <tr>
 * <td>serverAvailable</td><td>true|false</td><td>Server availability (true if server available, false otherwise)</td>
 * </tr>
 * </table>
 * </p>
 */
public class GetServiceInfoNodeHandler extends AbstractActionNodeHandler {

  /**
   * The &lt;getServiceInfo&gt; XML element.
   */
  public static final String HANDLED_NODE_TYPE = "getServiceInfo";

  /**
   * The error value if the server does not exist.
   */
  public static final String SERVER_UNAVAILABLE = "ServerUnavailable";

  /**
   * The error value if the service doesn't exist on the server.
   */
  public static final String SERVICE_UNAVAILABLE = "ServiceUnavailable";

  /**
   * The error value if the property requested is unknown.
   */
  public static final String UNKNOWN_PROPERTY = "UnknownProperty";

  /**
   * The property <i>command</i>, the command to use instead of calling the service library
   */
  public static final String PROPERTY_COMMAND = "command";

  /**
   * The property <i>defaultTimeout</i>, the default amount of time the service can run (in seconds)
   */
  public static final String PROPERTY_DEFAULT_TIMEOUT = "defaultTimeout";

  /**
   * The property <i>description</i>, the description of the service.
   */
  public static final String PROPERTY_DESCRIPTION = "description";

  /**
   * The property <i>host</i>, the host to run the service.  If not specified, the service runs on
   * the named provider.  This property may be different from the name of the provider.
   */
  public static final String PROPERTY_HOST = "host";

  /**
   * The property <i>internalService</i>, true if the service is an internal service, false otherwise.
   */
  public static final String PROPERTY_INTERNAL_SERVICE = "internalService";

  /**
   * The property <i>keywords</i>, the comma-separated keywords for the service.
   */
  public static final String PROPERTY_KEYWORDS= "keywords";

  /**
   * The property <i>name</i>, the name of the service.
   */
  public static final String PROPERTY_NAME = "name";

  /**
   * The property <i>serverAvailable</i>, true if the provider is available, false otherwise.
   */
  public static final String PROPERTY_SERVER_AVAILABLE = "serverAvailable";

  /**
   * The property <i>available</i>, true if the service is available for calling, false otherwise.
   */
  public static final String PROPERTY_SERVICE_AVAILABLE = "available";

  /**
   * The &lt;property&gt; XML element.
   */
  private static final String PARAM_PROPERTY = "property";

  /**
   * The <i>failIfNoSuchService</i> attribute.
   */
  private static final String ATTR_FAIL_IF_NO_SUCH_SERVICE = "failIfNoSuchService";

  /**
   * The <i>failIfServerUnavailable</i> attribute.
   */
  private static final String ATTR_FAIL_IF_UNAVAILABLE = "failIfServerUnavailable";

  /**
   * The <i>name</i> XML attribute.
   */
  private static final String ATTR_NAME = "name";

  /**
   * The <i>server</i> XML attribute.
   */
  private static final String ATTR_SERVER = "server";

  /**
   * The <i>variable</i> XML attribute.
   */
  private static final String ATTR_VARIABLE = "variable";

  /**
   * The <i>service</i> XML attribute.
   */
  private static final String ATTR_SERVICE = "service";

  /**
   * Creates an instance of the handler.
   *
   */
  public GetServiceInfoNodeHandler() {
    super(HANDLED_NODE_TYPE);
  }

  /* (non-Javadoc)
   * @see com.ralnoro.dpro.contract.parser.ContractNodeHandler#handleNode(org.jdom.Element, com.ralnoro.dpro.contract.parser.ContractRunner, com.ralnoro.dpro.controller.ContractSession, java.io.File)
   */
  public NodeHandlerResults handleNode(Element node, ContractRunner runner, ContractSession session, File contract) throws IOException, RemoteException,
      InvalidContractException, NodeHandlerException {

    // Get the fail if server unavailable flag
    boolean failIfUnavailable = false;
    // When the attribute is absent, an unreachable server is not an error.
    String orig = node.getAttributeValue(ATTR_FAIL_IF_UNAVAILABLE);
    if (orig != null) {
      String failStr = session.replaceVariables(orig);
      failIfUnavailable = runner.ensureBoolean(failStr, getHandledNodeType(), ATTR_FAIL_IF_UNAVAILABLE, orig);
    }

    // Get the fail if no such service flag
    boolean failIfNoSuchService = false;
    // When the attribute is absent, a missing service is not an error.
    orig = node.getAttributeValue(ATTR_FAIL_IF_NO_SUCH_SERVICE);
    if (orig != null) {
      String failStr = session.replaceVariables(orig);
      failIfNoSuchService = runner.ensureBoolean(failStr, getHandledNodeType(), ATTR_FAIL_IF_NO_SUCH_SERVICE, orig);
    }

    // Get the server
    orig = node.getAttributeValue(ATTR_SERVER);
    // The substituted name is used for the provider lookup, the error messages and the host
    // fallback below.
    String server = session.replaceVariables(orig);

    // See if the provider is available
    Provider p = null;
    try {
      // An unavailable server surfaces as ProviderNotAvailableException. When it is not fatal, p
      // stays null, and every property except serverAvailable and available reports
      // ServerUnavailable.
      p = ProviderFactory.getProvider(server);
    } catch (ProviderNotAvailableException pnae) {
      // Did we get a provider if we needed one?
      if (failIfUnavailable) {
        ResourceBundle msg = runner.getErrorBundle();
        String desc = msg.getString("Error.ServerNotAvailable.fmt.txt");
        desc = MessageFormat.format(desc, new Object[]{getHandledNodeType(), server,});
        // The original exception is chained so the cause of the unavailability is kept.
        throw new InvalidContractException(desc, contract, pnae);
      }
    }

    // Get the service
    String origService = node.getAttributeValue(ATTR_SERVICE);
    String service = session.replaceVariables(origService);

    // See if we can get the service info
    ServiceInfo info = null;
    // The service can only be looked up once a provider was obtained, so info is also null
    // whenever p is.
    if (p != null) {
      info = p.getServiceInfo(service); // Get service info
    }

    // See if the service exists
    if (p != null && info == null && failIfNoSuchService) { // The server has no such service
      // A missing service is fatal only when the server was reached. With failIfNoSuchService set
      // but the server down and failIfServerUnavailable unset, no error is raised.
      ResourceBundle msg = runner.getErrorBundle();
      String desc = msg.getString("Error.NoSuchService.fmt.txt");
      desc = MessageFormat.format(desc, new Object[]{getHandledNodeType(), server, service, origService,});
      throw new InvalidContractException(desc, contract);
    }

    List children = node.getChildren();

    // Process any parameter nodes
    Iterator i = children.iterator();
    while (i.hasNext()) {
      Element child = (Element) i.next();
      String name = child.getName();
      if (PARAM_PROPERTY.equals(name)) {
        // Property
        String propName = child.getAttributeValue(ATTR_NAME);
        propName = session.replaceVariables(propName);

        // Get the variable name
        String origVar = child.getAttributeValue(ATTR_VARIABLE);
        String var = session.replaceVariables(origVar);
        // The variable name is checked before its property is read. A bad name aborts the node,
        // and variables set by earlier children remain set.
        if (!DProUtil.isValidVariableName(var)) {
          ResourceBundle msg = runner.getErrorBundle();
          String desc = msg.getString("Error.InvalidVarName.fmt.txt");
          desc = MessageFormat.format(desc, new Object[]{getHandledNodeType(), origVar, var,});
          throw new InvalidContractException(desc, contract);
        }

        // Set the default variable value
        String propValue = UNKNOWN_PROPERTY;

        // Order matters here. The two availability properties are answered before the null checks,
        // so they work with no server or service. After that, a missing server outranks a missing
        // service, and both outrank UnknownProperty for unrecognized names.
        if (PROPERTY_SERVER_AVAILABLE.equals(propName)) {
          propValue = "" + (p != null);
        } else if (PROPERTY_SERVICE_AVAILABLE.equals(propName)) {
          // This is false both when the service is missing and when the server is unreachable.
          propValue = "" + (info != null);
        } else if (p == null) {
          propValue = SERVER_UNAVAILABLE;
        } else if (info == null) {
          propValue = SERVICE_UNAVAILABLE;
        } else if (PROPERTY_COMMAND.equals(propName)) {
          // The command is stored as returned, so it may be null, unlike the description below.
          propValue = info.getCommand();
        } else if (PROPERTY_DEFAULT_TIMEOUT.equals(propName)) {
          propValue = "" + info.getDefaultTimeout();
        } else if (PROPERTY_DESCRIPTION.equals(propName)) {
          // String concatenation turns a null description into the text null.
          propValue = "" + info.getDescription();
        } else if (PROPERTY_HOST.equals(propName)) {
          // With no separate host configured, the substituted server name is reported.
          propValue = info.getHost();
          if (propValue == null) {
            propValue = server;
          }
        } else if (PROPERTY_INTERNAL_SERVICE.equals(propName)) {
          propValue = "" + info.isInternalService();
        } else if (PROPERTY_KEYWORDS.equals(propName)) {
          propValue = info.getKeywords();
        } else if (PROPERTY_NAME.equals(propName)) {
          propValue = info.getName();
        }

        // The variable is always set, including to one of the marker values.
        session.setVariableValue(var, propValue);
      }
    }

    return new DefaultNodeHandlerResults();
  }
}
