package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import org.jdom.Element;

/**
 * The {@code <isInteger>} node is handled by this class. See the DProgrammer
 * documentation for information about the purpose of this node. This node sets
 * a variable indicating whether the value of another variable is eligible to be
 * parsed as an int by the
 * {@link java.lang.Integer#parseInt(java.lang.String) Integer.parseInt method}.
 */
public class IsIntegerNodeHandler extends AbstractActionNodeHandler {

  /** Used to identify the type of node. */
  public final static String HANDLED_NODE_TYPE = "isInteger";
  private final static String ATTR_RESULT = "result";
  private final static String ATTR_VARIABLE = "variable";

  /** Instantiate a new {@code <isInteger>} node handler object. */
  public IsIntegerNodeHandler() {
    super(HANDLED_NODE_TYPE);
  }

  /** {@inheritDoc} */
  public NodeHandlerResults handleNode(final Element node, ContractRunner runner,
      final ContractSession session, final File contract) throws IOException,
      RemoteException, InvalidContractException, NodeHandlerException {

    // Get the name of the variable whose integer-ness is being examined. 
    String orig = node.getAttributeValue(ATTR_VARIABLE);
    // The tested variable is read before the result variable is resolved, so both attributes may
    // name the same variable.
    final String var = getVariableNameChecked(orig, false, session, runner,
        contract);
    final String value = session.getVariableValue(var);

    // Try to parse the value as an int. If successful, return "true".
    String isInt = "false";
    try {
      // A null value, surrounding whitespace or a number outside the int range makes parseInt
      // throw, giving "false". For example "-12" gives "true", " 5" and "2147483648" give "false".
      Integer.parseInt(value);
      isInt = "true";
    } catch (NumberFormatException nfe) {
    }

    // Get the name of the variable whose value indicates whether the value
    // being examined is an integer. Place the result in that variable.
    orig = node.getAttributeValue(ATTR_RESULT);
    String resVar = getVariableNameChecked(orig, false, session, runner,
        contract);
    // The result is always the string "true" or "false".
    session.setVariableValue(resVar, isInt);

    return new DefaultNodeHandlerResults();
  }

}
