package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContractSyntaxException;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scans tokens for comparator expressions.
 * 
 */
class ExpressionScanner implements ExpressionTokenTypes
{

    /** Debug system property */
    public static final String DEBUG = "com.ralnoro.dpro.contract.parser.ExpressionScanner.debug";
    
    /** EQ string */
    public static final String STR_EQ = "eq";
        
    /** NE string */
    public static final String STR_NE = "ne";
    
    /** String with tokens */
    private String str;
    
    /** Current position within string */
    private int pos;
    
    /** Length (in characters) of string */
    private int len;
    
    /** Matches identifiers (eq and ne) */
    private static final Pattern PATTERN_IDENTIFIER = Pattern.compile("[A-Za-z][A-Za-z0-9]*");
    
    /** Matches variables - ${variableName} */
    private static final Pattern PATTERN_VAR = Pattern.compile("\\$\\{[_A-Za-z0-9_\\.]+\\}");
    
    /** Matches strings (delimited in double or single quotes) */
    private static final Pattern PATTERN_STRING =  Pattern.compile("([\"])(\\\\.|[^\"])*[\"]|(['])(\\\\.|[^'])*[']");
    
    /** Matches integers */
    private static final Pattern PATTERN_INT = Pattern.compile("[0-9]+");
    
    /** Name of resource bundle used by this class */
    private static final String MSG = "com.ralnoro.dpro.contract.parser.ExpressionScanner";
    
    /**
     * Create a scanner for scanning tokens within this string.
     * 
     * @param str
     *      The string to scan
     */
    public ExpressionScanner(String str)
    {
        // The string must not be null. nextToken keeps 0 <= pos <= len.
        this.str = str;
        this.len = str.length();
        pos = 0;
    }
    
    /**
     * Creates and returns a token.
     * 
     * @param type
     *      The type of the token
     * @param lexeme
     *      The lexeme
     * @return
     *      The token
     */
    private ExpressionToken createToken(int type, String lexeme)
    {
        ExpressionToken token = new ExpressionToken(type, lexeme);
        debugPrint("Token parsed: " + token);
        return token;
    }
    
    /**
     * Writes a debug string.
     */
    private void debugPrint(String text)
    {
        // Boolean.getBoolean rereads the system property on each call, so debug output follows the
        // property's current value "true".
        if(Boolean.getBoolean(DEBUG)){
            System.out.println("[ExpressionScanner DEBUG]: " + text);
        }
    }
    
    /**
     * Returns the error message bundle for this class.
     */
    private ResourceBundle getErrorBundle()
    {
        return ResourceBundle.getBundle(MSG);
    }
    
    /**
     * Gets the current position of the scanner (for display to the end-user).
     */
    public int getPosition()
    {
        return pos;
    }
    
    /**
     * Returns the next token.
     * 
     * @param action
     *      A description of the action (for error messages only)
     * @return
     *      The next token
     * @throws ContractSyntaxException
     */
    public ExpressionToken nextToken(String action)
        throws ContractSyntaxException
    {
        Matcher m = null;
        
        // Skip white space
        while(pos < len){
            if(Character.isWhitespace(str.charAt(pos))){
                ++pos;
            } else {
                break;
            }
        }
        
        // Return token if at end of input
        if(pos == len){
            // End of input is returned again on every later call, with a null lexeme.
            return createToken(TOKEN_EOS, null);
        }
        
        // Match the next token
        String desc;
        char ch = str.charAt(pos);
        switch(ch)
        {
            case '+':
                ++pos;
                return createToken(TOKEN_ADD, "+");
                
            case '-':
                // Can be eq, ne, or an integer (-123)
                ++pos;
                // After '-', the letters must spell exactly eq or ne. Input such as -equal or -x
                // falls back to a minus sign, leaving the letters for the next token. Digits bind
                // to the sign, so -12 is one integer token.
                if(pos < len){
                    // Try to find eq or ne
                    m = PATTERN_IDENTIFIER.matcher(str);
                    // m.start() == pos is required because find(pos) may match further along the
                    // string.
                    if(m.find(pos) && (m.start() == pos)){
                        String temp = m.group();
                        if(STR_EQ.equals(temp)){
                            pos += STR_EQ.length();
                            return createToken(TOKEN_STRING_EQ, "-eq");
                        }
                        if(STR_NE.equals(temp)){
                            pos += STR_NE.length();
                            return createToken(TOKEN_STRING_NE, "-ne");
                        }
                    } else {
                        // Try to find an integer
                        m = PATTERN_INT.matcher(str);
                        if(m.find(pos) && (m.start() == pos)){
                            String val = m.group();
                            pos += val.length();
                            val = "-" + val;
                            return createToken(TOKEN_INT, val);
                        }
                    }
                }
                // If no matches, return a minus sign
                return createToken(TOKEN_SUBTRACT, "-");
                
            case '*':
                ++pos;
                return createToken(TOKEN_MULTIPLY, "*");
                
            case '/':
                ++pos;
                return createToken(TOKEN_DIVIDE, "/");
                
            case '%':
                ++pos;
                return createToken(TOKEN_MOD, "%");
                
            case '"':
            case '\'':
                // Look for quoted string
                m = PATTERN_STRING.matcher(str);
                // Either quote kind works, and a backslash escapes the next character, so 'it\'s'
                // is one token. The lexeme keeps its quotes and escapes.
                if(m.find(pos) && (m.start() == pos)){
                    String var = m.group();
                    pos += var.length();
                    return createToken(TOKEN_STRING, var);
                } else {
                    desc = getErrorBundle().getString("Error.InvalidStringAtPos.fmt.txt");
                    // Positions in messages are one-based for the user, while pos is zero-based.
                    desc = MessageFormat.format(desc, new Object[]{action, new Integer(pos + 1)});
                    throw new ContractSyntaxException(desc);
                }
                
            case '$':
                // Look for a matching variable
                m = PATTERN_VAR.matcher(str);
                // Names allow letters, digits, underscore and dot, as in ${a.b_1}. Both ${} and
                // other characters are errors.
                if(m.find(pos) && (m.start() == pos)){
                    String var = m.group();
                    pos += var.length();
                    return createToken(TOKEN_VAR, var);
                } else {
                    desc = getErrorBundle().getString("Error.InvalidVariableAtPos.fmt.txt");
                    desc = MessageFormat.format(desc, new Object[]{action, new Integer(pos + 1)});
                    throw new ContractSyntaxException(desc);
                }
                
            case '&':
                ++pos;
                if((pos < len) && (str.charAt(pos) == '&')){
                    ++pos;
                    return createToken(TOKEN_LOGICAL_AND, "&&");
                } else {
                    // A single & or | is still returned as a token, and neither parser method
                    // accepts it, so it ends in a syntax error there.
                    return createToken(TOKEN_BITWISE_AND, "&");
                }
                
            case '|':
                ++pos;
                if((pos < len) && (str.charAt(pos) == '|')){
                    ++pos;
                    return createToken(TOKEN_LOGICAL_OR, "||");
                } else {
                    return createToken(TOKEN_BITWISE_OR, "|");
                }
                
            case '=':
                // Must be == or =~
                ++pos;
                if(pos < len){
                    if (str.charAt(pos) == '='){
                        ++pos;
                        return createToken(TOKEN_EQ, "==");
                    }
                    if(str.charAt(pos) == '~'){
                        ++pos;
                        return createToken(TOKEN_REGEX_MATCHES, "=~");
                    }
                }
                // A lone = or one followed by anything but = or ~ is an error. There is no
                // assignment syntax.
                desc = getErrorBundle().getString("Error.ExpectedTokenAtPos.fmt.txt");
                desc = MessageFormat.format(desc, new Object[]{action, "==", new Integer(pos + 1)});
                throw new ContractSyntaxException(desc);
                
            case '!':
                // Must be != or !~
                ++pos;
                if(pos < len){
                    if (str.charAt(pos) == '='){
                        ++pos;
                        return createToken(TOKEN_NE, "!=");
                    } else if(str.charAt(pos) == '~'){
                        ++pos;
                        return createToken(TOKEN_REGEX_DOESNT_MATCH, "!~");
                    }
                }
                desc = getErrorBundle().getString("Error.ExpectedTokenAtPos.fmt.txt");
                desc = MessageFormat.format(desc, new Object[]{action, "!=", new Integer(pos + 1)});
                throw new ContractSyntaxException(desc);
                
            case '<':
                // Could be < or <=
                ++pos;
                if((pos < len) && (str.charAt(pos) == '=')){
                    ++pos;
                    return createToken(TOKEN_LTE, "<=");
                } else {
                    return createToken(TOKEN_LT, "<");
                }
                
            case '>':
                ++pos;
                if((pos < len) && (str.charAt(pos) == '=')){
                    ++pos;
                    return createToken(TOKEN_GTE, ">=");
                } else {
                    return createToken(TOKEN_GT, ">");
                }
                
            case '(':
                ++pos;
                return createToken(TOKEN_LPAREN, "(");
                
            case ')':
                ++pos;
                return createToken(TOKEN_RPAREN, ")");
                
            default:
                // See if have a number
                if(Character.isDigit(ch)){
                    // Look for an integer
                    m = PATTERN_INT.matcher(str);
                    // Character.isDigit also accepts non-ASCII digits that [0-9] does not match.
                    // Those inputs reach the error below.
                    if(m.find(pos) && (m.start() == pos)){
                        String var = m.group();
                        pos += var.length();
                        return createToken(TOKEN_INT, var);
                    } else {
                        desc = getErrorBundle().getString("Error.ExpectedTokenAtPos.fmt.txt");
                        desc = MessageFormat.format(desc, new Object[]{action, "integer", new Integer(pos + 1)});
                        throw new ContractSyntaxException(desc);
                    }
                }
                
                // Unrecognized input
                desc = getErrorBundle().getString("Error.InvalidInputAtPos.fmt.txt");
                desc = MessageFormat.format(desc, new Object[]{action, new Integer(pos + 1)});
                throw new ContractSyntaxException(desc);
        }
    }
}
