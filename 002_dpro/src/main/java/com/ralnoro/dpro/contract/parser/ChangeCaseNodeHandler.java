package com.ralnoro.dpro.contract.parser;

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
 *  Converts the given variable's case to the specified value.
 */
public class ChangeCaseNodeHandler extends AbstractActionNodeHandler {

    public static final String HANDLED_NODE_TYPE = "changeCase";

    public static final String CASE_LOWER = "lower";

    public static final String CASE_TOGGLE = "toggle";

    public static final String CASE_UPPER = "upper";

    /** The result variable, no DPRO variables. This attribute is optional and will default to variable if not specified. */
    private static final String ATTR_RESULT_VAR = "resultVar";

    /** The case to which to convert the variable, no DPRO variables. */
    private static final String ATTR_TO_CASE = "toCase";

    /** The variable whose value gets converted, no DPRO variables. */
    private static final String ATTR_VAR = "variable";

    /**
     * Constructor
     */
    public ChangeCaseNodeHandler() {
        super(HANDLED_NODE_TYPE);
    }

    /**
     * @see com.ralnoro.dpro.contract.parser.ContractNodeHandler#handleNode(org.jdom.Element, com.ralnoro.dpro.contract.parser.ContractRunner,
     *      com.ralnoro.dpro.controller.ContractSession, java.io.File)
     */
    @Override
    public NodeHandlerResults handleNode(Element node, ContractRunner runner, ContractSession session, File contract) throws IOException, RemoteException,
            InvalidContractException, NodeHandlerException {
        // get the variable to be converted
        String orig = node.getAttributeValue(ATTR_VAR);
        String var = getVariableNameChecked(orig, true, session, runner, contract);
        String value = session.getVariableValue(var);

        // convert the value to the specified case
        orig = node.getAttributeValue(ATTR_TO_CASE);
        // The comparison is exact and case-sensitive, so "Upper" falls through to the
        // invalid-attribute error.
        String toCase = session.replaceVariables(orig);
        if (CASE_LOWER.equals(toCase)) {
            // String.toLowerCase and toUpperCase without arguments use the JVM's default locale.
            value = value.toLowerCase();
        } else if (CASE_UPPER.equals(toCase)) {
            value = value.toUpperCase();
        } else if (CASE_TOGGLE.equals(toCase)) {
            value = toggleCase(value);
        } else {
            ResourceBundle msg = runner.getErrorBundle();
            String desc = msg.getString("Error.InvalidAttribute.fmt.txt");
            // Both the resolved value and the original attribute text go into the message, so the
            // user sees what a variable expanded to.
            desc = MessageFormat.format(desc, getHandledNodeType(), ATTR_TO_CASE, toCase, orig);
            throw new InvalidContractException(desc, contract);
        }

        // store the converted value in the result variable
        String resultVar = var;
        orig = node.getAttributeValue(ATTR_RESULT_VAR);
        // Without resultVar, the converted value overwrites the source variable.
        if (orig != null)
            resultVar = getVariableNameChecked(orig, false, session, runner, contract);
        session.setVariableValue(resultVar, value);

        return new DefaultNodeHandlerResults();
    }

    /**
     * Changes <code>text</code>'s case from upper to lower and lower to upper.
     *
     * @param text
     *            The string whose case to change.
     * @return The given <code>text</code> with changed case.
     */
    public static final String toggleCase(String text) {
        // Characters with no case, such as digits and punctuation, pass through unchanged: "aB-1"
        // becomes "Ab-1".
        if (text == null)
            return null;

        // Converting one char at a time keeps the output exactly as long as the input, unlike the
        // whole-string case methods.
        StringBuilder sb = new StringBuilder();
        int count = text.length();
        for (int i = 0; i < count; i++) {
            char ch = text.charAt(i);
            if (Character.isUpperCase(ch)) {
                sb.append(Character.toLowerCase(ch));
            } else if (Character.isLowerCase(ch)) {
                sb.append(Character.toUpperCase(ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

}
