package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.Macro;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Iterator;

import org.jdom.Element;

/**
 * The {@code <isMacroDefined>} node is handled by this class. See the
 * DProgrammer documentation for information about the purpose of this node.
 */
public class IsMacroDefinedNodeHandler extends AbstractActionNodeHandler {

  /** Name of the type of node to be handled. */
  public final static String HANDLED_NODE_TYPE = "isMacroDefined";

  private final static String ATTR_RESULT = "result";
  private final static String PARAM_MACRO_REF = "macroRef";

  /** Instantiate a new {@code <isMacroDefined>} node handler object. */
  public IsMacroDefinedNodeHandler() {
    super(HANDLED_NODE_TYPE);
  }

  /** {@inheritDoc} */
  public NodeHandlerResults handleNode(final Element node, ContractRunner runner,
      final ContractSession session, final File contract)
      throws IOException, RemoteException, InvalidContractException,
      NodeHandlerException {

    // Get the name of the variable into which the result is written. 
    String orig = node.getAttributeValue(ATTR_RESULT);
    final String var = getVariableNameChecked(orig, false, session, runner, 
        contract);

    // Examine all <macroRef> child elements of this node, and ensure that
    // each of them is defined. Variables in the refId attribute value are
    // substituted first.
    boolean defined = true;
    for (Iterator i = node.getChildren().iterator(); i.hasNext();) {
      final Element child = (Element) i.next();
      String name = child.getName();

      if (PARAM_MACRO_REF.equals(name)) {
        // A reference skipped by its if-condition does not count against the result.
        if (!checkIfAttribute(child, session, contract)) {
          continue;
        }
        
        orig = child.getAttributeValue("refId");
        String refId = session.replaceVariables(orig);
        Macro m = session.getMacro(refId);
        if (m == null) {
          defined = false;
          // The first undefined macro decides the result, so later references are not looked up.
          break;
        }
      }
    }

    // Place "true" or "false" in the return variable as appropriate.
    session.setVariableValue(var, defined ? "true" : "false");

    return new DefaultNodeHandlerResults();
  }

}
