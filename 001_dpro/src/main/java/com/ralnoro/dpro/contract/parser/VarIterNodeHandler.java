package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * Node handler that iterates over the contract variable names, running its
 * child nodes after setting a variable to each variable name.
 */
public class VarIterNodeHandler extends AbstractActionNodeHandler {
    
    /**
     * The node type handled by this handler, {@value}.
     */
    public static final String HANDLED_NODE_TYPE = "varIter";
    
    /**
     * The name of the optional attribute used to determine whether read-only
     * contract variables should be included in the list of
     * variables to iterate over, {@value}.
     */
    private static final String ATTR_INCLUDE_READ_ONLY = "includeReadOnlyVars";
    
    /**
     * The name of the optional attribute used to identify a regular expression
     * to match the variable names against when iterating, {@value}.
     */
    private static final String ATTR_MATCHING_REGEX = "matchingRegex";
    
    /**
     * The name of the optional attribute used to determine whether the regular
     * expression matching against variable names should ignore case differences,
     * {@value}.
     */
    private static final String ATTR_MATCHING_REGEX_IGNORE_CASE = "matchingRegexIgnoreCase";
    
    /**
     * The name of the attribute used to pull out the variable name that will
     * contain the variable names as they are iterated over, {@value}.
     */
    private static final String ATTR_VARIABLE = "variable";
    
    public VarIterNodeHandler() {
        super(HANDLED_NODE_TYPE);
    }
    
    /**
     * Creates the node handler results that will be used to generate the
     * output variable values and control iteration over the child nodes.
     * @param var the variable to set the output values into
     * @param varNames the variables to set as values to it
     * @return the results instance 
     */
    protected NodeHandlerResults createNodeHandlerResults(String var, String[] varNames) {
        return new VarIterNodeHandlerResults(var, varNames);
    }
    
    /**
     * Collects the matching variable names once and returns results that run the children once per
     * name, with the variable set to each name in turn.
     */
    public NodeHandlerResults handleNode(Element node, ContractRunner runner,
            ContractSession session, File contract) 
            throws IOException, RemoteException, InvalidContractException, NodeHandlerException {
        String orig = null;
        
        // Pull out the variable to use for iterating
        orig = node.getAttributeValue(ATTR_VARIABLE);
        String var = getVariableNameChecked(orig, false, session, runner, contract);
        
        boolean includeReadOnly = false;
        // Read-only variables are left out unless includeReadOnlyVars is true.
        orig = node.getAttributeValue(ATTR_INCLUDE_READ_ONLY);
        if ( orig != null ) {
            String value = session.replaceVariables(orig);
            includeReadOnly = runner.ensureBoolean(value, getHandledNodeType(), 
                    ATTR_INCLUDE_READ_ONLY, orig);
        }
        
        // Look for a matchingRegex attribute
        Pattern p = null;
        orig = node.getAttributeValue(ATTR_MATCHING_REGEX);
        if ( orig != null ) {
            String regex = session.replaceVariables(orig);
            // The raw attribute text is kept for getPattern before orig is reused for the
            // ignore-case attribute.
            String origRegex = orig;
            
            boolean ignoreCase = false;
            // matchingRegexIgnoreCase is read only when matchingRegex is present. Otherwise it has
            // no effect.
            orig = node.getAttributeValue(ATTR_MATCHING_REGEX_IGNORE_CASE);
            if ( orig != null ) {
                String value = session.replaceVariables(orig);
                ignoreCase = runner.ensureBoolean(value, getHandledNodeType(), 
                        ATTR_MATCHING_REGEX_IGNORE_CASE, orig);
            }
            
            p = runner.getPattern(getHandledNodeType(), regex, origRegex, ATTR_MATCHING_REGEX, 
                    ignoreCase, contract);
        }
        
        // The names are fetched once, before any child runs. Variables that the children create
        // later do not extend this array.
        String[] vars = session.getVariableNames(includeReadOnly, p);
        
        NodeHandlerResults res = createNodeHandlerResults(var, vars);
        return res;
    }
    
    /**
     * Instance of NodeHandlerResults that is used to control the ongoing
     * iteration over the child nodes and to set the corresponding output
     * variable name to each iterated value.
     */
    static class VarIterNodeHandlerResults extends DefaultNodeHandlerResults {
        
        /**
         * The iterated variable name.
         */
        String var;
        
        /**
         * The variable names to iterate over and set into the iterated variable.
         */
        String[] varNames;
        
        /**
         * Constructor.
         * @param var the iterated variable name
         * @param varNames the variable names to iterate, as provided by the session
         */
        public VarIterNodeHandlerResults(String var, String[] varNames) {
            this.var = var;
            this.varNames = varNames;
        }
        
        /**
         * With names {"x","y"}, calls 1 and 2 set the variable to "x" and "y", and call 3 returns
         * false. No index variable is kept.
         */
        public boolean getShouldParseChildren(ContractSession s, int iter) 
                throws InvalidContractException {
            // Given the way the iteration does the incrementing, we have to
            // decrement iter since it starts from 1!
            iter--;
            boolean shouldParse = false;
            if ( (iter < varNames.length) ) {
                // Set the variable and set shouldParse to true
                String value = varNames[iter];
                // The name is stored before its pass over the children, so the children see the
                // name for this iteration.
                s.setVariableValue(var, value);
                shouldParse = true;
            }
            return shouldParse;
        }
    }
}
