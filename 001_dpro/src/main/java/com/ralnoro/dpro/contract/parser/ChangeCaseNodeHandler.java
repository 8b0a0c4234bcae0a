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
 * Contract node handler that reads in a variable, changes its case,
 * then saves it back to the same (or another, if 'resultVar' is present) variable.  
 */
public class ChangeCaseNodeHandler extends AbstractActionNodeHandler {

	public static final String HANDLED_NODE_TYPE = "changeCase";
	
	/*****************************************************************************************
	 * Constants for element & attribute names
	 *****************************************************************************************/
	/** Name of attribute for variable name used in ChangeCase contract elements. */
	private static final String ATTR_VAR = "variable";
    /** Name of attribute for to-case name used in ChangeCase contract elements. */
    private static final String ATTR_TO_CASE = "toCase";
    /** Name of attribute for overriding result variable. */
    private static final String ATTR_RESULT_VAR = "resultVar";
    
    // to_case values
    public static final String CASE_LOWER = "lower";
    /**
     * These are the only accepted toCase values; the match is exact, so "Upper" is rejected.
     */
    public static final String CASE_TOGGLE = "toggle";
    public static final String CASE_UPPER = "upper";

    
	public ChangeCaseNodeHandler() {
		super(HANDLED_NODE_TYPE);
	}


	@Override
	public NodeHandlerResults handleNode(Element node,
			ContractRunner runner, ContractSession session, File contract)
			throws IOException, RemoteException, InvalidContractException, NodeHandlerException {
		
		String orig, var, value;

		// Get variable to convert
		orig = node.getAttributeValue(ATTR_VAR);
		
		var = getVariableNameChecked(orig, true, session, runner, contract);
		// Get its value
		value = session.getVariableValue(var);

		// Get the conversion type
		orig = node.getAttributeValue(ATTR_TO_CASE);
		String toCase = session.replaceVariables(orig);
		
		if (CASE_LOWER.equals(toCase)) {
			// toLowerCase and toUpperCase use the JVM default locale, so some letters (such as the
			// Turkish dotted and dotless i) convert differently depending on where this runs.
			value = value.toLowerCase();
		}
		else if (CASE_UPPER.equals(toCase)) {
			value = value.toUpperCase();
		}
		else if (CASE_TOGGLE.equals(toCase)) {
			value = toggleCase(value);
		}
		else {
			// invalid to_case attribute
            ResourceBundle msg = runner.getErrorBundle();
            String desc = msg.getString("Error.InvalidAttribute.fmt.txt");
            // The message shows both the resolved toCase and the raw attribute text, so a bad
            // variable substitution can be told apart from a bad literal.
            desc = MessageFormat.format(desc, getHandledNodeType(), ATTR_TO_CASE, toCase, orig);
            throw new InvalidContractException(desc, contract);
		}

		// Get result variable. If not specified, base it on the variable name.  
		String resultVar = var;

		// Without resultVar, the converted value overwrites the source variable.
		orig = node.getAttributeValue(ATTR_RESULT_VAR);
		if (orig != null) {
			// an override is active - change result_var value
			resultVar = getVariableNameChecked(orig, false, session, runner, contract);
		}

		// set the value of the result var
		session.setVariableValue(resultVar, value);

		return new DefaultNodeHandlerResults();
	}
	
    /**
     * Converts a string to its opposite-cased value--
     * upper to lower, lower to upper.
     * 
     * @param str
     *            The string to be converted.
     * @return
     * 	 The converted string.
     */
    public static final String toggleCase(String str) {
        // A null value passes through as null.
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0, count = str.length(); i < count; ++i) {
            char ch = str.charAt(i);
            // Works per char: characters that are neither upper nor lower case, such as digits,
            // punctuation, title-case letters and surrogate halves, are copied unchanged; e.g.
            // "Ab1" becomes "aB1".
            if (Character.isUpperCase(ch)) {
                sb.append(Character.toLowerCase(ch));
            }
            else if (Character.isLowerCase(ch)) {
                sb.append(Character.toUpperCase(ch));
            }
            else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

}
