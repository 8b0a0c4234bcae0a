package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.common.ProviderNotAvailableException;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.jdom.Element;

/**
 * The {@code isServiceAvailable} node is handled by this class. See the
 * DProgrammer documentation for information about the purpose of this node.
 */
public class IsServiceAvailableNodeHandler extends AbstractActionNodeHandler {

  /** The string used to identify the type of node. */
  public final static String HANDLED_NODE_TYPE = "isServiceAvailable";
  private final static String ATTR_FAIL_IF_UNAVAILABLE = "failIfServerUnavailable";
  private final static String ATTR_SERVER = "server";
  private final static String PARAM_SERVICE = "Service";
  private final static String ATTR_VARIABLE = "variable";
  private final static String MSG = "com.ralnoro.dpro.contract.parser.IsServiceAvailableNodeHandler";

  /** Instantiate a new {@code isServiceAvailable} node handler object. */
  public IsServiceAvailableNodeHandler() {
    super(HANDLED_NODE_TYPE);
  }

  /**
   * Return the ResourceBundle containing error messages for this class.
   * 
   * @return the ResourceBundle containing error messages for this class.
   */
  private ResourceBundle getErrorBundle() {
    // The bundle is looked up on each call; it is only needed on the failure path.
    return ResourceBundle.getBundle(MSG);
  }

  /** {@inheritDoc} */
  public NodeHandlerResults handleNode(final Element node, ContractRunner runner,
      final ContractSession session, final File contract)
      throws IOException, RemoteException, InvalidContractException,
      NodeHandlerException {

    // Get the name of the variable into which the result of this node is
    // written.
    String var = node.getAttributeValue(ATTR_VARIABLE);
    var = getVariableNameChecked(var, false, session, runner, contract);

    // Get the name of the server being asked about service availability.
    String origServer = node.getAttributeValue(ATTR_SERVER);
    String server = session.replaceVariables(origServer);

    // Obtain a reference to the provider for the server.
    Provider p = null;
    try {
      // The provider is fetched before the <Service> children are read, so an unavailable server
      // never causes them to be examined.
      p = ProviderFactory.getProvider(server);
    } catch (ProviderNotAvailableException pnae) {
      // By default, this is not a failure condition, though a contract
      // writer who wishes to signal an error in this condition can do so by
      // setting the failIfServerUnavailable attribute to "true".
      boolean failIfUnavailable = false;
      // failIfServerUnavailable is evaluated only when the provider cannot be obtained.
      String orig = node.getAttributeValue(ATTR_FAIL_IF_UNAVAILABLE);
      if (orig != null) {
        String failStr = session.replaceVariables(orig);
        failIfUnavailable = runner.ensureBoolean(failStr,
            getHandledNodeType(), ATTR_FAIL_IF_UNAVAILABLE, orig);
      }

      if (failIfUnavailable) {
        final ResourceBundle msg = getErrorBundle();
        String desc = msg.getString("Error.ServerNotAvailable.fmt.txt");
        desc = MessageFormat.format(desc, getHandledNodeType(), server);
        // Failing raises InvalidContractException, which stops the contract instead of storing a
        // result.
        throw new InvalidContractException(desc, contract);
      }

      // If we get here, the server is not available, but this condition
      // is not an error, so place "false" in the return variable and return.
      session.setVariableValue(var, "false");
      return new DefaultNodeHandlerResults();
    }

    // Loop through all the child elements. If the element is a <Service>
    // element, add its contents to a list to check on the server. After
    // variable substitution, the text may hold a semicolon-delimited list
    // of services.
    List serviceList = null;
    for (Iterator i = node.getChildren().iterator(); i.hasNext();) {
      final Element e = (Element) i.next();
      final String name = e.getName();

      if (PARAM_SERVICE.equals(name)) {
        if (serviceList == null) {
          serviceList = new ArrayList(1);
        }

        String orig = e.getText();
        String temp = session.replaceVariables(orig);

        // Now, check to see if a list of semicolon-delimited services was
        // provided.
        if (temp.indexOf(';') == -1)
          serviceList.add(temp);
        else {
          // split drops trailing empty strings but keeps inner ones. For example "a;b;" gives [a,
          // b], while "a;;b" gives [a, "", b].
          final String[] serviceNames = temp.split(";");
          for (int j = 0; j < serviceNames.length; j++) {
            serviceList.add(serviceNames[j]);
          }
        }
      }
    }

    // Ask the provider about the services and set the variable
    // accordingly. If no services were named, null is passed.
    String[] serviceNames = null;
    // With no <Service> children, null is passed to the provider rather than an empty array.
    if (serviceList != null && serviceList.size() > 0) {
      serviceNames = new String[serviceList.size()];
      serviceNames = (String[]) serviceList.toArray(serviceNames);
    }

    final boolean available = p.getAreServicesAvailable(serviceNames);
    // Concatenating with "" stores the boolean as "true" or "false".
    session.setVariableValue(var, "" + available);

    return new DefaultNodeHandlerResults();
  }

}
