package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContractSyntaxException;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.jdom.Element;

/**
 * This class handles the following node in the contract:
 * <pre>
 * &lt;dproAction type="set" name="RUN_ID" value="${CONFIG}"&gt;
 * &lt;/dproAction&gt;
 * </pre>
 * If the contract has the following variable set:
 * <pre>
 * CONFIG=/Data/hrdw/Member
 * </pre>
 * Then the resulting RUN_ID would be set to <code>/Data/hrdw/Member</code>.
 * <p>
 * Alternatively, the contents of the dproAction element may be used to set
 * a variable:
 * <pre>
 * &lt;dproAction type="set" name="RUN_ID"&gt;${CONFIG}&lt;/dproAction&gt;
 * </pre>
 * Assuming that ${CONFIG} resolves to <code>/Data/hrdw/Member</code> from
 * the above example, the result would be the same as the previous example
 * (namely, ${RUN_ID} has a value of <code>/Data/hrdw/Member</code>).
 * <p>
 * Finally, the value can be computed from an integer expression:
 * <pre>
 * &lt;dproAction type="set" name="TEST" eval="${TEST2} + 1"&gt;
 * </pre>
 * Presuming that <code>TEST2</code> evaluates to 1, the <code>TEST</code>
 * contract variable would be set to 2.
 *  
 *
 */
public class SetNodeHandler extends AbstractActionNodeHandler {

	/** The name of the node handled by this node handler, namely "set" */
	public static final String HANDLED_NODE_TYPE = "set";

	private static final String ATTR_EVAL = "eval";
	private static final String ATTR_IF_NULL = "ifNull";
    private static final String ATTR_VALUE = "value";

	/**
	 * Constructs a new SetNodeHandler
	 */
	public SetNodeHandler() {
		super(HANDLED_NODE_TYPE);
	}

	/**
	 * value and eval exclude each other. The element text is used only when both are absent. If
	 * either attribute is present, the text is ignored.
	 */
	private void ensureBothDontHaveValues(ContractRunner runner, File contract,
			String value, String eval) throws InvalidContractException {
		if (value != null && eval != null) {
			ResourceBundle msg = runner.getErrorBundle();
			String desc = msg.getString("Error.SpecifyOnlyOne.fmt.txt");
			desc = MessageFormat.format(desc, new Object[] { getHandledNodeType(), "value/eval" });
			throw new InvalidContractException(desc,contract);
		}
	}

	public NodeHandlerResults handleNode(Element node, ContractRunner runner, ContractSession session, File contract)
			throws IOException, RemoteException, InvalidContractException, NodeHandlerException {
		// get the variable name
		String orig = node.getAttributeValue("name");
		if (orig == null) {
			ResourceBundle msg = runner.getErrorBundle();
			String desc = msg.getString("Error.AttributeMissing.fmt.txt");
			desc = MessageFormat.format(desc, new Object[] { "name", getHandledNodeType() });
			throw new ContractSyntaxException(desc, contract);
		}
		// The name is substituted first and then validated. The error message shows both the raw
		// and the substituted name.
		String varName = session.replaceVariables(orig);
		
		if (!DProUtil.isValidWritableVariableName(varName)) {
			ResourceBundle msg = runner.getErrorBundle();
			String desc = msg.getString("Error.InvalidWritableVarName.fmt.txt");
			desc = MessageFormat.format(desc, new Object[] { getHandledNodeType(), orig, varName });
			throw new InvalidContractException(desc, contract);
		}

		String origValueValue = node.getAttributeValue(ATTR_VALUE);
		String origEvalValue  = node.getAttributeValue(ATTR_EVAL);

		// This check looks at the raw attributes before any substitution, so value="" together
		// with eval is still rejected.
		ensureBothDontHaveValues(runner, contract, origValueValue, origEvalValue);

		String varValue = null;
		if (origValueValue != null) {
			// the value is explicitly specified.
			varValue = session.replaceVariables(origValueValue);
		} else if (origEvalValue != null) {
			// the value is specified in the eval attribute.
			String test = origEvalValue;
			// The integer result is turned into a string. For example, "${TEST2} + 1" with TEST2=1
			// stores "2". The value is computed before the ifNull and if checks, so a bad
			// expression fails even when the set would be skipped.
			varValue = "" + ExpressionParser.getInstance().parseIntegerExpression(test, getHandledNodeType(), session);
		} else {
		    // treat the text of the node as its value.
		    String origTextValue = node.getText();
		    varValue = session.replaceVariables(origTextValue);
		}

		boolean doSet = true;

		// now see if the set should only occur if a variable is null
		orig = node.getAttributeValue(ATTR_IF_NULL);
		
		if (orig != null) {
			String ifNull = session.replaceVariables(orig);
			boolean temp = runner.ensureBoolean(ifNull, getHandledNodeType(), ATTR_IF_NULL, orig);
			
			if (temp) {
				// With ifNull true, the set happens only when the variable is currently unset.
				// With ifNull false, nothing changes.
				doSet = session.getVariableValue(varName) == null;
			}
		}

		if (doSet) {
			// see if the if parameter could result in the system not doing the set
			orig = node.getAttributeValue("if");
			// The if condition is checked only when ifNull has not already skipped the set. The
			// raw attribute is handed to the expression parser.
			if (orig != null) {
				String condition = orig;
				doSet = ExpressionParser.getInstance().parseBooleanExpression(condition, getHandledNodeType(), session);
			}
		}
		
		if (doSet) {
			try {
				session.setVariableValue(varName, varValue);
			} catch (UnsupportedOperationException uoe) {
				// A variable that refuses assignment ends up as a NodeHandlerException.
				throw new NodeHandlerException(uoe);
			}
		}
		return new DefaultNodeHandlerResults();
	}
}
