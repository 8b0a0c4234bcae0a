/*
 * Handles a getServiceResultsInfo node by resolving its "results" attribute to a ServiceResults
 * through the inherited getServiceResultsChecked, then, for each "property" child, storing one
 * field of those results as text in the named session variable. Property names are
 * variable-substituted before matching, and an unmatched name stores UnknownProperty. Some
 * properties are read from the results directly, such as rc, stdout and time, while timeout,
 * keywords, host and description come from the ServiceInfo attached to them.
 */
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
 * Handles a getServiceResultsInfo node.
 */
public class GetServiceResultsInfoNodeHandler extends AbstractActionNodeHandler
{
  public static final String HANDLED_NODE_TYPE = "getServiceResultsInfo";

  private static final String PARAM_PROPERTY = "property";

  // node attributes
  private static final String ATTR_NAME = "name";

  private static final String ATTR_RESULTS = "results";

  private static final String ATTR_VARIABLE = "variable";

  public static final String PROPERTY_COMMAND = "command";

  public static final String PROPERTY_CONTAINER = "containerID";

  public static final String PROPERTY_DEFAULT_TIMEOUT = "defaultTimeout";

  public static final String PROPERTY_KEYWORDS = "keywords";

  public static final String PROPERTY_OUTPUT_STREAMS_CAPTURED = "outputStreamsCaptured";

  public static final String PROPERTY_OUTPUT_STREAMS_CAPTURED_STR = "outputStreamsCapturedStr";

  public static final String PROPERTY_PROVIDER = "server";

  public static final String PROPERTY_RC = "rc";

  public static final String PROPERTY_SERVICE_DESC = "serviceDesc";

  public static final String PROPERTY_SERVICE_NAME = "service";

  public static final String PROPERTY_STDERR = "stderr";

  public static final String PROPERTY_STDERR_REDIRECTED = "stderrRedirected";

  public static final String PROPERTY_STDOUT = "stdout";

  public static final String PROPERTY_TIME = "time";

  public static final String PROPERTY_TIME_SECONDS = "timeInSeconds";

  public static final String UNKNOWN_PROPERTY = "UnknownProperty";

  public GetServiceResultsInfoNodeHandler()
  {
    super(HANDLED_NODE_TYPE);
  }

  public NodeHandlerResults handleNode(Element node, ContractRunner runner, ContractSession session, File contract)
          throws IOException, RemoteException, InvalidContractException, NodeHandlerException
  {
    String orig;

    // ensure valid parameter
    orig = node.getAttributeValue(ATTR_RESULTS);
    // sr is dereferenced in the loop below without a null check, so this lookup has to yield a
    // results object.
    ServiceResults sr = getServiceResultsChecked(orig, session, runner, contract);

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

        orig = child.getAttributeValue(ATTR_VARIABLE);
        // The target variable is validated through the inherited checker before any value is
        // computed.
        String var = getVariableNameChecked(orig, false, session, runner, contract);

        // now get the property and store it into the user variable
        String propValue = UNKNOWN_PROPERTY;
        if (PROPERTY_COMMAND.equals(propName))
        {
          propValue = sr.getCommandExecuted();
        }
        else if (PROPERTY_CONTAINER.equals(propName))
        {
          propValue = sr.getContainerContextID();
        }
        else if (PROPERTY_DEFAULT_TIMEOUT.equals(propName))
        {
          // This property and the keywords, server and serviceDesc properties go through
          // sr.getServiceInfo() with no null check.
          propValue = "" + sr.getServiceInfo().getDefaultTimeout();
        }
        else if (PROPERTY_KEYWORDS.equals(propName))
        {
          propValue = sr.getServiceInfo().getKeywords();
        }
        else if (PROPERTY_OUTPUT_STREAMS_CAPTURED.equals(propName))
        {
          // Stores the raw numeric code; outputStreamsCapturedStr below gives the same value as a
          // word.
          propValue = "" + sr.getOutputStreamsCaptured();
        }
        else if (PROPERTY_OUTPUT_STREAMS_CAPTURED_STR.equals(propName))
        {
          // The mapping is 0 to "false", 1 to "true" and 2 to "combine"; any other code stores an
          // error marker rather than failing. For example, a code of 2 stores "combine".
          switch (sr.getOutputStreamsCaptured())
          {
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
        }
        else if (PROPERTY_PROVIDER.equals(propName))
        {
          // A null host falls back to the literal "server-local", unlike getServiceInfo, which
          // falls back to the server attribute.
          propValue = sr.getServiceInfo().getHost();
          if (propValue == null)
          {
            propValue = "server-local";
          }
        }
        else if (PROPERTY_RC.equals(propName))
        {
          propValue = "" + sr.getReturnCode();
        }
        else if (PROPERTY_SERVICE_DESC.equals(propName))
        {
          // The description is stored directly, so a null description stores null here rather than
          // the text "null".
          propValue = sr.getServiceInfo().getDescription();
        }
        else if (PROPERTY_SERVICE_NAME.equals(propName))
        {
          propValue = sr.getServiceName();
        }
        else if (PROPERTY_STDERR.equals(propName))
        {
          propValue = sr.getStderr();
        }
        else if (PROPERTY_STDERR_REDIRECTED.equals(propName))
        {
          propValue = "" + sr.getStderrRedirected();
        }
        else if (PROPERTY_STDOUT.equals(propName))
        {
          propValue = sr.getStdout();
        }
        else if (PROPERTY_TIME.equals(propName))
        {
          propValue = "" + sr.getTime();
        }
        else if (PROPERTY_TIME_SECONDS.equals(propName))
        {
          // The raw time is divided by 1e9 in float arithmetic, so it is treated as nanoseconds.
          // For example, 1500000000 becomes 1.5. Float keeps only about seven significant digits,
          // so long times lose precision, while "time" keeps the exact value.
          float secs = sr.getTime() / (float) 1000000000;
          propValue = "" + secs;
        }
        // Every property child writes its variable, even when the name was not recognised.
        session.setVariableValue(var, propValue);
      }
    }

    return new DefaultNodeHandlerResults();
  }
}
