package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import org.jdom.Element;

/**
 * Node handler that trims whitespace from the contract variable values.
 */
public class TrimWhitespaceNodeHandler extends AbstractActionNodeHandler {
    
    /**
     * The node type handled by this handler, {@value}.
     */
    public static final String HANDLED_NODE_TYPE = "trimWhitespace";
    
    /**
     * The name of the attribute indicating whether to trim leading whitespace,
     * {@value}.
     */
    private static final String ATTR_LEADING = "leading";
    
    /**
     * The name of the optional variable into which to store the result of the
     * trim, defaulting to the value of {@link #ATTR_VARIABLE} if not supplied,
     * {@value}.
     */
    private static final String ATTR_RESULT_VAR = "resultVar";
    
    /**
     * The name of the attribute indicating whether to trim trailing whitespace,
     * {@value}.
     */
    private static final String ATTR_TRAILING = "trailing";
    
    /**
     * The name of the attribute containing the name of the variable whose value
     * whitespace should be trimmed, {@value}.
     */
    private static final String ATTR_VARIABLE = "variable";
    
    public TrimWhitespaceNodeHandler() {
        super(HANDLED_NODE_TYPE);
    }
    
    /**
     * Trims the named variable's value and writes the result to resultVar, or back into the same
     * variable when resultVar is absent.
     */
    public NodeHandlerResults handleNode(Element node, ContractRunner runner,
            ContractSession session, File contract) 
            throws IOException, RemoteException, InvalidContractException, NodeHandlerException {
        String orig = null;
        // Pull out the variable name
        orig = node.getAttributeValue(ATTR_VARIABLE);
        String varName = getVariableNameChecked(orig, true, session, runner, contract);
        
        // Pull out the result var name, if supplied
        String resultVarName = varName;
        orig = node.getAttributeValue(ATTR_RESULT_VAR);
        if ( orig != null ) {
            resultVarName = getVariableNameChecked(orig, false, session, runner, contract);
        }
        
        // Pull out the trim leading parameter
        orig = node.getAttributeValue(ATTR_LEADING);
        String leadingStr = session.replaceVariables(orig);
        // The leading and trailing attributes are both read and both passed through ensureBoolean,
        // with no default value supplied here.
        boolean leading = runner.ensureBoolean(leadingStr, getHandledNodeType(), 
                ATTR_LEADING, orig);
        
        // Pull out the trim trailing parameter
        orig = node.getAttributeValue(ATTR_TRAILING);
        String trailingStr = session.replaceVariables(orig);
        boolean trailing = runner.ensureBoolean(trailingStr, getHandledNodeType(), 
                ATTR_TRAILING, orig);
        
        // Get the variable value
        String varValue = session.getVariableValue(varName);
        int start = 0;
        int len = varValue.length();
        
        if ( leading ) {
            // Any character at or below a space counts as whitespace, including control
            // characters, as String.trim does. Other Unicode spaces are kept.
            while ( start < len && varValue.charAt(start) <= ' ' ) {
                start++;
            }
        }
        
        if ( trailing ) {
            // The start < len test stops the trailing scan at the leading cut. For "  a  " with
            // both flags set, start becomes 2 and len becomes 3, giving "a". An all-blank value
            // becomes "".
            while ( start < len && varValue.charAt(len-1) <= ' ' ) {
                len--;
            }
        }
        
        // A substring is taken only when something was actually trimmed.
        if ( start > 0 || len < varValue.length() ) {
            varValue = varValue.substring(start, len);
        }
        
        // Set the result variable
        session.setVariableValue(resultVarName, varValue);

        return new DefaultNodeHandlerResults();
    }
}
