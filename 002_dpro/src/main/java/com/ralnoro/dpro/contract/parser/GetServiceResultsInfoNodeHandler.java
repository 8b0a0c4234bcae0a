package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.service.ServiceResults;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * The {@code getServiceResultsInfo} node handler.
 * 
 * <p>This handles the &lt;getServiceResultsInfo&gt; node.  It gets information about the service results
 * from executing a service.</p>
 * 
 * <p>This node has the following attributes:
 * <br><dl>
 * <dt> failIfNoSuchResults </dt> <dd> Fail and abort the contract if the service results don't exist (default: true) </dd>
 * <dt> results </dt> <dd> The ID of the service results object to use.</dd>
 * </dl></br>
 * This node has the following attribute parameter items:
 * <br><dl>
 * <dt> property </dt> <dd> Gets the specified service results property.  See below for a list of properties. </dd>
 * </dl></br></p>
 * 
 * <p>The service properties are as follows:
 * <br>
 * <table border=1>
 * <tr>
 * <td><b>Property</b></td> <td><b>Value</b></td> <td><b>Description</b></td>
 * </tr>
 * <tr>
 * <td>command</td><td>string</td><td>The command used to run the service</td>
 * </tr>
 * <tr>
 * <td>containerID</td> <td>string</td> <td>Container context ID</td>
 * </tr>
 * <tr>
 * <td>defaultTimeout</td> <td>long</td> <td>The default timeout of the service</td>
 * </tr>
 * <tr>
 * <td>keywords</td><td>string</td><td>Comma-separated keywords of the service started</td>
 * </tr>
 * <tr>
 * <td>outputStreamsCaptured</td><td>int</td><td>The stdout/stderr stream capture status</td>
 * </tr>
 * <tr>
 * <td>outputStreamsCapturedStr</td><td>string</td><td>The stdout/stderr stream capture status as a string (false, true, combine)</td>
 * </tr>
 * <tr>
 * <td>rc</td><td>int</td><td>The return code set by the service</td>
 * </tr>
 * <tr>
 * <td>server</td><td>string</td><td>The host of the service (<i>server-local</i> if none is set)</td>
 * </tr>
 * <tr>
 * <td>service</td><td>string</td><td>The service name</td>
 * </tr>
 * <tr>
 * <td>serviceDesc</td><td>string</td><td>The description of the service provided by the service info corresponding to this service results object.</td>
 * </tr>
 * <tr>
 * <td>stdout</td><td>string</td><td>The service's stdout (may be null)</td>
 * </tr>
 * <tr>
 * <td>stderr</td><td>string</td><td>The service's stderr (may be null)</td>
 * </tr>
 * <tr>
 * <td>stderrRedirected</td><td>boolean</td><td>Whether the service's stderr was redirected to its stdout</td>
 * </tr>
 * <tr>
 * <td>time</td><td>long</td><td>The time to run the service, in nanoseconds</td>
 * </tr>
 * <tr>
 * <td>timeInSeconds</td><td>float</td><td>The time to run the service, in seconds (floating point)</td>
 * </tr>
 * </table>
 * </p>
 */
public class GetServiceResultsInfoNodeHandler extends AbstractActionNodeHandler {

  /**
   * The &lt;getServiceResultsInfo&gt; XML element.
   */
  public static final String HANDLED_NODE_TYPE = "getServiceResultsInfo";

  /**
   * The &lt;property&gt; XML element.
   */
  private static final String PARAM_PROPERTY = "property";

  /**
   * The <i>failIfNoSuchResults</i> XML attribute.
   */
  private static final String ATTR_FAIL_IF_RESULTS_DNE = "failIfNoSuchResults";

  /**
   * The <i>name</i> XML attribute.
   */
  private static final String ATTR_NAME = "name";

  /**
   * The <i>results</i> XML attribute.
   */
  private static final String ATTR_RESULTS = "results";

  /**
   * The <i>variable</i> XML attribute.
   */
  private static final String ATTR_VARIABLE = "variable";

  /**
   * The property <i>command</i>, the command used to run the service.
   */
  public static final String PROPERTY_COMMAND = "command";

  /**
   * The property <i>containerID</i>, the container context ID.
   */
  public static final String PROPERTY_CONTAINER = "containerID";

  /**
   * The property <i>defaultTimeout</i>, the default timeout of the service.
   */
  public static final String PROPERTY_DEFAULT_TIMEOUT = "defaultTimeout";

  /**
   * The property <i>keywords</i>, the keywords of the service started.
   */
  public static final String PROPERTY_KEYWORDS = "keywords";

  /**
   * The property <i>outputStreamsCaptured</i>, the output streams captured status.
   */
  public static final String PROPERTY_OUTPUT_STREAMS_CAPTURED = "outputStreamsCaptured";

  /**
   * The property <i>outputStreamsCapturedStr</i>, the output streams captured status as a string.
   */
  public static final String PROPERTY_OUTPUT_STREAMS_CAPTURED_STR = "outputStreamsCapturedStr";

  /**
   * The property <i>server</i>, the provider of the service.
   */
  public static final String PROPERTY_PROVIDER = "server";

  /**
   * The property <i>rc</i>, the service's return code.
   */
  public static final String PROPERTY_RC = "rc";

  /**
   * The property <i>serviceDesc</i>, the service's description in the service info object used at the call.
   */
  public static final String PROPERTY_SERVICE_DESC = "serviceDesc";

  /**
   * The property <i>service</i>, the name of the service called.
   */
  public static final String PROPERTY_SERVICE_NAME = "service";

  /**
   * The property <i>stderr</i>, the service's stderr.
   */
  public static final String PROPERTY_STDERR = "stderr";

  /**
   * The property <i>stderrRedirected</i>, whether stderr was redirected to stdout.
   */
  public static final String PROPERTY_STDERR_REDIRECTED = "stderrRedirected";

  /**
   * The property <i>stdout</i>, the service's stdout.
   */
  public static final String PROPERTY_STDOUT = "stdout";

  /**
   * The property <i>time</i>, how long the service ran (in nanoseconds).
   */
  public static final String PROPERTY_TIME = "time";

  /**
   * The property <i>timeInSeconds</i>, how long the service ran (in seconds).
   */
  public static final String PROPERTY_TIME_SECONDS = "timeInSeconds";

  /**
   * The error value if the property requested is unknown.
   */
  public static final String UNKNOWN_PROPERTY = "UnknownProperty";

  /**
   * The error value if the results requested is unknown.
   */
  public static final String NO_SUCH_RESULTS = "NoSuchResults";

  /**
   * Creates an instance of the handler.
   */
  public GetServiceResultsInfoNodeHandler() {
    super(HANDLED_NODE_TYPE);
  }

  /* (non-Javadoc)
   * @see com.ralnoro.dpro.contract.parser.ContractNodeHandler#handleNode(org.jdom.Element, com.ralnoro.dpro.contract.parser.ContractRunner, com.ralnoro.dpro.controller.ContractSession, java.io.File)
   */
  public NodeHandlerResults handleNode(Element node, ContractRunner runner, ContractSession session, File contract) throws IOException, RemoteException,
      InvalidContractException, NodeHandlerException {

    // Get the fail if service results DNE flag
    String orig = node.getAttributeValue(ATTR_FAIL_IF_RESULTS_DNE);
    // The default is true here, so when the attribute is absent, missing results abort the
    // contract.
    boolean failIfResultsDNE = getBoolean(orig, session, true);

    orig = node.getAttributeValue(ATTR_RESULTS);
    ServiceResults sr = null;

    if (failIfResultsDNE) {
      // The checked lookup is used when missing results must abort.
      sr = getServiceResultsChecked(orig, session, runner, contract);
    } else {
      // Without the fail flag, the ID is looked up directly, and a null result is allowed.
      String id = session.replaceVariables(orig);
      sr = session.getServiceResultsByID(id);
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
        orig = child.getAttributeValue(ATTR_VARIABLE);
        // The variable name is resolved and checked before the property is read.
        String var = getVariableNameChecked(orig, false, session, runner, contract);

        // Set the default variable value
        String propValue = UNKNOWN_PROPERTY;

        // Missing results take precedence, so even unrecognized property names report
        // NoSuchResults instead of UnknownProperty.
        if (sr == null) {
          propValue = NO_SUCH_RESULTS;
        } else if (PROPERTY_COMMAND.equals(propName)) {
          propValue = sr.getCommandExecuted();
        } else if (PROPERTY_CONTAINER.equals(propName)) {
          propValue = sr.getContainerContextID();
        } else if (PROPERTY_DEFAULT_TIMEOUT.equals(propName)) {
          // defaultTimeout, keywords, server and serviceDesc come from the service info held by
          // the results object, not from a fresh query of the provider.
          propValue = Long.toString(sr.getServiceInfo().getDefaultTimeout());
        } else if (PROPERTY_KEYWORDS.equals(propName)) {
          propValue = sr.getServiceInfo().getKeywords();
        } else if (PROPERTY_OUTPUT_STREAMS_CAPTURED.equals(propName)) {
          propValue = Integer.toString(sr.getOutputStreamsCaptured());
        } else if (PROPERTY_OUTPUT_STREAMS_CAPTURED_STR.equals(propName)) {
          // Capture codes map to text: 0 is false, 1 is true and 2 is combine. Any other code
          // yields an error marker instead of throwing.
          switch (sr.getOutputStreamsCaptured()) {
            case 0:
              propValue = "false";
              break;
            case 1:
              propValue = "true";
              break;
            case 2:
              propValue = "combine";
              break;
            default:
              propValue = "Error_UnknownOutputStreamsCapturedValue";
          }
        } else if (PROPERTY_PROVIDER.equals(propName)) {
          // A null host means no separate host was set, so server-local is reported.
          propValue = sr.getServiceInfo().getHost();
          if (propValue == null) {
            propValue = "server-local";
          }
        } else if (PROPERTY_RC.equals(propName)) {
          propValue = Integer.toString(sr.getReturnCode());
        } else if (PROPERTY_SERVICE_DESC.equals(propName)) {
          propValue = sr.getServiceInfo().getDescription();
        } else if (PROPERTY_SERVICE_NAME.equals(propName)) {
          propValue = sr.getServiceName();
        } else if (PROPERTY_STDERR.equals(propName)) {
          // stderr is stored as returned and may be null.
          propValue = sr.getStderr();
        } else if (PROPERTY_STDERR_REDIRECTED.equals(propName)) {
          propValue = Boolean.toString(sr.getStderrRedirected());
        } else if (PROPERTY_STDOUT.equals(propName)) {
          // stdout is stored as returned and may be null.
          propValue = sr.getStdout();
        } else if (PROPERTY_TIME.equals(propName)) {
          propValue = Long.toString(sr.getTime());
        } else if (PROPERTY_TIME_SECONDS.equals(propName)) {
          // Nanoseconds are divided in float arithmetic. Example: 1500000000 ns gives 1.5. Float
          // keeps only about seven significant digits, so long runs lose fine detail.
          float secs = sr.getTime() / 1e9f;
          propValue = Float.toString(secs);
        }

        // Every property child sets its variable, including to a marker value when the property or
        // the results are unknown.
        session.setVariableValue(var, propValue);
      }
    }

    return new DefaultNodeHandlerResults();
  }
}
