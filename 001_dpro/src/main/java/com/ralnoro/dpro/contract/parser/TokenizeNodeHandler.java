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
 * the attributes supplied.
 */
public class TokenizeNodeHandler extends AbstractActionNodeHandler {
    
    /**
     * The node type handled by this handler, {@value}.
     */
    public static final String HANDLED_NODE_TYPE = "tokenize";
    
    /**
     * The name of the delimiter type that indicates a regular expression pattern
     * delimiter, {@value}.
     */
    public static final String TYPE_REGEX = "regex";
    
    /**
     * The name of the delimiter type that indicates a literal text delimiter,
     * {@value}.
     */
    public static final String TYPE_TEXT = "text";
    
    /**
     * The name of the optional token count variable attribute, {@value}.
     */
    protected static final String ATTR_COUNT_VAR = "countVar";
    
    /**
     * The name of the attribute used to pull out the token delimiter, {@value}.
     */
    protected static final String ATTR_DELIM = "delimiter";
    
    /**
     * The name of the optional attribute used to indicate whether the token
     * delimiter is a 'regex' or 'text' pattern delimiter.
     */
    protected static final String ATTR_DELIM_TYPE = "delimType";
    
    /**
     * The name of the optional attribute used to determine whether the delimiter
     * pattern matching should ignore case, {@value}.
     */
    protected static final String ATTR_IGNORE_CASE = "ignoreCase";
    
    /**
     * The name of the token prefix attribute, {@value}.
     */
    private static final String ATTR_TOKEN_PREFIX = "tokenPrefix";
    
    /**
     * The name of the attribute used to pull out the string to tokenize, {@value}.
     */
    protected static final String ATTR_TO_SPLIT = "toSplit";
    
    /**
     * The default value used to determine whether delimiter pattern matching
     * should ignore case differences, {@value}.
     */
    protected static final boolean DEFAULT_IGNORE_CASE = false;
    
    
    public TokenizeNodeHandler() {
        super(HANDLED_NODE_TYPE);
    }
    
    /**
     * Called by subclasses to initialize a node handler that handles a type
     * other than the default {@value HANDLED_NODE_TYPE}.
     * @param handledNodeType the node type handled by this node handler
     */
    protected TokenizeNodeHandler(String handledNodeType) {
        super(handledNodeType);
    }
    
    /**
     * Stores each token in a variable named prefix plus its zero-based index, and optionally
     * stores the count. No iteration is driven here.
     */
    public NodeHandlerResults handleNode(Element node,
            ContractRunner runner, ContractSession session, File contract) 
            throws IOException, RemoteException, InvalidContractException, NodeHandlerException {
        String orig = null;
        
        // Pull out the string to tokenize
        orig = node.getAttributeValue(ATTR_TO_SPLIT);
        String toSplit = session.replaceVariables(orig);

        // Pull out the token prefix - append an integer to this prefix to
        // get the token variable name
        orig = node.getAttributeValue(ATTR_TOKEN_PREFIX);
        // With prefix "tok", toSplit "a,b" and delimiter ",", this sets tok0="a", tok1="b" and the
        // count to "2".
        String prefix = session.replaceVariables(orig);
        
        // Pull out the token count variable name, if any
        String countVar = null;
        orig = node.getAttributeValue(ATTR_COUNT_VAR);
        if ( orig != null ) {
            countVar = getVariableNameChecked(orig, false, session, runner, contract);
        }
        
        // Look at delimiter type
        String type = TYPE_TEXT;
        // The delimiter type defaults to text. Unknown types raise ContractSyntaxException before
        // the delimiter is read.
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
        
        if ( TYPE_REGEX.equals(type) ) {
            Pattern p = runner.getPattern(getHandledNodeType(), delim, origDelim, 
                    ATTR_DELIM, ignoreCase, contract);
            // Pattern.split drops trailing empty tokens. So "a,,b,," gives three tokens, "a", ""
            // and "b", and an empty input gives one empty token.
            String[] tokens = p.split(toSplit);
            handleTokenize(tokens, prefix, session, countVar);
        } else if ( TYPE_TEXT.equals(type) ) {
            // Quoting makes a text delimiter match literally, so "|" splits on the bar itself
            // rather than acting as an alternation.
            String quoteDelim = Pattern.quote(delim);
            Pattern p = runner.getPattern(getHandledNodeType(), quoteDelim, origDelim, 
                    ATTR_DELIM, ignoreCase, contract);
            String[] tokens = p.split(toSplit);
            handleTokenize(tokens, prefix, session, countVar);
        }
        
        return new DefaultNodeHandlerResults();
    }
    
    /**
     * Handles setting the token values into the appropriate variables.
     * @param tokens the string tokens to store
     * @param prefix the token prefix or base
     * @param session the session
     * @param countVar the variable to use for storing the token string count,
     *      or null if none
     * @return the number of tokens stored
     */
    private int handleTokenize(String[] tokens, String prefix, ContractSession session,
            String countVar) {
        // A null array counts as zero tokens, which means no token variables are written.
        int count = (tokens == null) ? 0 : tokens.length;
        // Now add the tokens as variables
        for ( int i=0; i<count; i++ ) {
            String tokenVar = prefix + i;
            session.setVariableValue(tokenVar, tokens[i]);
        }
        
        if ( countVar != null ) {
            // The count is stored as a decimal string, even when it is zero.
            session.setVariableValue(countVar, ""+count);
        }
        
        return count;
    }
    
    /**
     * Determines whether the given delimiter type string represents a supported
     * delimiter type.
     * @param type the type to check
     * @return true iff the type is valid
     */
    protected static final boolean isValidDelimType(String type) {
        // A null type is invalid. Matching is case-sensitive, so "Regex" or "TEXT" is rejected.
        boolean valid = false;
        if ( type != null ) {            
            valid = TYPE_REGEX.equals(type) || TYPE_TEXT.equals(type);
        }
        return valid;
    }
    
}
