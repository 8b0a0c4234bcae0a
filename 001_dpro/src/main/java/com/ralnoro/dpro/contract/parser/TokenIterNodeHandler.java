package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContractSyntaxException;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * Node handler that tokenizes one of the contract variables based on
 * the attributes supplied, and runs its child nodes the same number of
 * times as there are tokens.
 */
public class TokenIterNodeHandler extends TokenizeNodeHandler {
    
    /**
     * The node type handled by this handler, {@value}.
     */
    public static final String HANDLED_NODE_TYPE = "tokenIter";
    
    /**
     * The name of the optional index counter variable, {@value}.
     */
    private static final String ATTR_INDEX_VAR = "indexVar";
    
    /**
     * The name of the variable to set to the iterated token values, {@value}.
     */
    private static final String ATTR_VARIABLE = "variable";
    
    
    public TokenIterNodeHandler() {
        super(HANDLED_NODE_TYPE);
    }
    
    /**
     * Creates the node handler results instance that will actually track
     * the execution.
     * @param variable the name of the variable into which to store the token values
     * @param indexVar the index variable name, or null if none
     * @param tokens the tokenized values to iterate over
     * @return the handler results instance
     */
    protected NodeHandlerResults createNodeHandlerResults(String variable, String indexVar, String[] tokens) {
        // Subclasses can override this to supply results that drive the iteration differently.
        return new TokenIterNodeHandlerResults(variable, indexVar, tokens);
    }
    
    /**
     * Reads the attributes, splits the string once and returns results that run the child nodes
     * once per token. The count variable is set before any child runs.
     */
    public NodeHandlerResults handleNode(Element node, ContractRunner runner,
            ContractSession session, File contract) 
            throws IOException, RemoteException, InvalidContractException, NodeHandlerException {
        String orig = null;
        
        // Pull out the output variable name
        orig = node.getAttributeValue(ATTR_VARIABLE);
        String variable = session.replaceVariables(orig);
        
        // Pull out the string to tokenize
        orig = node.getAttributeValue(ATTR_TO_SPLIT);
        String toSplit = session.replaceVariables(orig);
        
        // Pull out the token count variable name, if any
        String countVar = null;
        orig = node.getAttributeValue(ATTR_COUNT_VAR);
        if ( orig != null ) {
            countVar = getVariableNameChecked(orig, false, session, runner, contract);
        }

        String indexVar = null;
        orig = node.getAttributeValue(ATTR_INDEX_VAR);
        if ( orig != null ) {
            indexVar = getVariableNameChecked(orig, false, session, runner, contract);
        }
        
        // Look at delimiter type
        String type = TYPE_TEXT;
        // The delimiter type defaults to text. Any value other than regex or text is rejected
        // before anything is split.
        orig = node.getAttributeValue(ATTR_DELIM_TYPE);
        if ( orig != null ) {
            type = session.replaceVariables(orig);
            if ( ! isValidDelimType(type) ) {
                ResourceBundle msg = runner.getErrorBundle();
                String desc = msg.getString("Error.InvalidAttribute.fmt.txt");
                desc = MessageFormat.format(desc, 
                        new Object[] {getHandledNodeType(), ATTR_DELIM_TYPE, type, orig});
                throw new ContractSyntaxException(desc, contract);
            }
        }
        
        // Pull out the token delimiter
        String origDelim = node.getAttributeValue(ATTR_DELIM);
        String delim = session.replaceVariables(origDelim);
        
        // Handle ignoreCase
        boolean ignoreCase = DEFAULT_IGNORE_CASE;
        orig = node.getAttributeValue(ATTR_IGNORE_CASE);
        if ( orig != null ) {
            String value = session.replaceVariables(orig);
            ignoreCase = runner.ensureBoolean(value, getHandledNodeType(), 
                    ATTR_IGNORE_CASE, orig);
        }
        
        // First tokenize
        String[] tokens = null;
        // A regex delimiter is used as given, while a text delimiter is quoted so that its
        // metacharacters match literally. For example, "." splits "a.b" into "a" and "b" as text.
        // As a regex, "." matches every character, so the split leaves no tokens.
        if ( TYPE_REGEX.equals(type) ) {
            Pattern p = runner.getPattern(getHandledNodeType(), delim, origDelim, 
                    ATTR_DELIM, ignoreCase, contract);
            // Pattern.split keeps leading empty tokens and drops trailing ones. So ",a,b,," gives
            // "", "a" and "b", and an empty string gives one empty token.
            tokens = p.split(toSplit);
        } else if ( TYPE_TEXT.equals(type) ) {
            String quoteDelim = Pattern.quote(delim);
            Pattern p = runner.getPattern(getHandledNodeType(), quoteDelim, origDelim, 
                    ATTR_DELIM, ignoreCase, contract);
            tokens = p.split(toSplit);
        }
        
        // Set the token count, if we have such a variable
        if ( countVar != null ) {
            // A null token array counts as zero tokens.
            int count = (tokens == null) ? 0 : tokens.length;
            session.setVariableValue(countVar, ""+count);
        }
        
        NodeHandlerResults res = createNodeHandlerResults(variable, indexVar, tokens);
        return res;
    }
    
    /**
     * A node handler results implementation that will manage iteration over
     * the child nodes.
     */
    static class TokenIterNodeHandlerResults extends DefaultNodeHandlerResults {
        
        /**
         * The variable into which to store the iterated token values.
         */
        private String variable;
        
        /**
         * The index counter variable name, or null if none.
         */
        private String indexVar;
        
        /**
         * The token values to iterate over.
         */
        private String[] tokens;
        
        /**
         * Constructor.
         * @param variable the variable into which to store the token values
         * @param indexVar the index var, or null if none
         * @param tokens the tokens to iterate over
         */
        public TokenIterNodeHandlerResults(String variable, String indexVar, String[] tokens) {
            this.variable = variable;
            this.indexVar = indexVar;
            this.tokens = tokens;
        }
        
        /**
         * The first call passes iter as 1, so the decrement gives a zero-based index. With tokens
         * {"a","b"}, calls 1 and 2 set the variable to "a" and "b" and the index variable to "0"
         * and "1". Call 3 returns false and ends the loop.
         */
        public boolean getShouldParseChildren(ContractSession s, int iter) 
                throws InvalidContractException {
            // Because of the way the iteration code increments this!
            iter--;
            boolean shouldParse = false;
            int count = (tokens == null) ? 0 : tokens.length;
            if ( (iter < count) ) {
                // Each token is stored before its pass over the children, so the children see the
                // current token.
                s.setVariableValue(variable, tokens[iter]);
                if ( indexVar != null ) {
                    s.setVariableValue(indexVar, ""+iter);
                }
                shouldParse = true;
            }
            return shouldParse;
        }
    }

}
