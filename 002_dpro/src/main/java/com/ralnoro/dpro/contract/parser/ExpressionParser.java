/*
 * Evaluates the contract expression language in two forms. The boolean form compares a variable
 * with a string, an integer, a regular expression or another variable, and chains such terms with
 * AND and OR. The integer form applies one arithmetic operator to two integers or variables. Both
 * methods pull tokens one at a time from an ExpressionScanner built over the text and resolve
 * variables through the ContractSession. The boolean method handles chaining by calling itself on
 * the text that remains after each AND or OR. Syntax errors are raised as ContractSyntaxException,
 * with a message from the class's resource bundle formatted with the caller's action description.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContractSyntaxException;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.controller.ContractSession;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Expression parser (to be used for evaluating integer/boolean contract expressions)
 *
 */
class ExpressionParser implements ExpressionTokenTypes
{

    /** Instance of the expression parser singleton */
    private static final ExpressionParser INSTANCE = new ExpressionParser();
    
    /** Name of the resource bundle */
    private static final String MSG = "com.ralnoro.dpro.contract.parser.ExpressionParser";
    
    /**
     * The private constructor keeps INSTANCE the only instance; the parser keeps no state between
     * calls, so callers share the one object.
     */
    private ExpressionParser()
    {}
    
    /**
     * Gets the error resource bundle for this class.
     */
    private ResourceBundle getErrorBundle()
    {
        // Looked up on every call rather than stored in a field; ResourceBundle caches loaded
        // bundles, so repeated lookups stay cheap.
        return ResourceBundle.getBundle(MSG);
    }
    
    /**
     * Get the expression parser.
     */
    public static ExpressionParser getInstance()
    {
        return INSTANCE;
    }
    
    /**
     * Translate a string to an integer (the string might contain a variable)
     */
    private int getInt(String lexeme, String action)
        throws ContractSyntaxException
    {
        try{
            // Plain decimal parse. The integer method calls this after variables are replaced, so
            // an unset or non-numeric variable also ends up here and is reported as an invalid
            // integer, naming the action and the offending text.
            return Integer.parseInt(lexeme);
        } catch (NumberFormatException nfe){
            String desc = getErrorBundle().getString("Error.InvalidInteger.fmt.txt");
            desc = MessageFormat.format(desc, new Object[]{action, lexeme});
            throw new ContractSyntaxException(desc);
        }
    }
    
    /**
     * Parse and evaluate a boolean expression.
     * 
     * @param str
     *      The text of the boolean expression
     * @param action 
     *      A description of the action where this expression came from (for display purposes only)
     * @param session
     *      The contract session which contains variables, if necessary
     * @return
     *      The resulting boolean value
     * @throws ContractSyntaxException
     *      Thrown if encounter invalid syntax or missing variables
     */
    public boolean parseBooleanExpression(String str, String action, ContractSession session) throws ContractSyntaxException
    {
        // Each call builds a fresh scanner. The recursive calls for AND and OR build their own
        // scanner over the remaining text, so positions never carry over between terms.
        ExpressionScanner scanner = new ExpressionScanner(str);
        
        // Initialize parser state
        int state = 0; // 0-init, 1-string, 2-int, 3-regex
        
        // Initialize return value
        boolean retVal = false; 
        
        // Get 1st parameter
        ExpressionToken param1 = scanner.nextToken(action);
        // Every term must start with a variable; a literal in first position is rejected here.
        switch(param1.type){
            case TOKEN_VAR:
                break;
            default:
                // Unrecognized token
                String desc = getErrorBundle().getString("Error.ExpectedVariable.fmt.txt");
                desc = MessageFormat.format(desc, new Object[]{action, param1.lexeme});
                throw new ContractSyntaxException(desc);
        }
        
        // Get the comparison operator
        ExpressionToken comp = scanner.nextToken(action);
        // State records which family of operator was seen, so the second operand can be checked
        // against it below.
        switch(comp.type)
        {
            // Variable alone: true if the variable is set
            case TOKEN_EOS:
            {
                // The variable token still carries its delimiters; dropping the first two
                // characters and the last one leaves the bare name to look up.
                String varName = ((ExpressionToken)param1).lexeme;
                varName = varName.substring(2, varName.length() - 1);
                // The term is true when the session holds any non-null value for that name. A lone
                // variable cannot be followed by AND or OR, because that token would sit in the
                // operator slot and fall to the unexpected-token error.
                return (session.getVariableValue(varName) != null);
            }
            
            case TOKEN_STRING_EQ:
            case TOKEN_STRING_NE:
                state = 1;
                break;
            case TOKEN_REGEX_MATCHES:
            case TOKEN_REGEX_DOESNT_MATCH:
                state = 3;
                break;
                
            // Integer operators
            case TOKEN_EQ:
            case TOKEN_GT:
            case TOKEN_GTE:
            case TOKEN_LT:
            case TOKEN_LTE:
            case TOKEN_NE:
                state = 2;
                break;
                
            default:
            {
                String desc = getErrorBundle().getString("Error.UnexpectedToken.fmt.txt");
                desc = MessageFormat.format(desc, new Object[]{action, comp.lexeme});
                throw new ContractSyntaxException(desc);
            }
        }
        
        // Get 2nd parameter
        ExpressionToken param2 = scanner.nextToken(action);
        switch(state)
        {
            case 1: // string
                switch(param2.type){
                    case TOKEN_STRING:
                    {
                        // Only the variable side is expanded. The literal is used as written after
                        // its first and last characters are cut off, so a string token of length 5
                        // compares as 3 characters.
                        String s1 = session.replaceVariables(((ExpressionToken)param1).lexeme);
                        String s2 = ((ExpressionToken)param2).lexeme;
                        s2 = s2.substring(1, s2.length() - 1);
                        boolean equal = s1.equals(s2);
                        retVal = (comp.type == TOKEN_STRING_EQ) ? equal : !equal;
                        break;
                    }
                    case TOKEN_VAR:
                    {
                        String s1 = session.replaceVariables(param1.lexeme);
                        // With a variable on the right, both sides are expanded and their values
                        // are compared, so the test is on contents, never on names.
                        String s2 = session.replaceVariables(param2.lexeme);
                        boolean equal = s1.equals(s2);
                        retVal = (comp.type == TOKEN_STRING_EQ) ? equal : !equal;
                        break;
                    }
                    default:
                    {
                        // Unrecognized token
                        String desc = getErrorBundle().getString("Error.ExpectedStringOrVariable.fmt.txt");
                        desc = MessageFormat.format(desc, new Object[]{action, param2.lexeme});
                        throw new ContractSyntaxException(desc);
                    }
                }
                break;
                
            case 2: // integer
                switch(param2.type){
                    case TOKEN_INT:
                    case TOKEN_VAR:
                    {
                        // Parse 2nd parameter
                        int val2;
                        try{
                            // An integer literal is parsed as written; a variable is parsed only
                            // after expansion.
                            String s = param2.lexeme;
                            if(param2.type == TOKEN_VAR){
                                s = session.replaceVariables(s);
                            }
                            val2 = Integer.parseInt(s);
                        } catch (NumberFormatException nfe){
                            if(param2.type == TOKEN_VAR){ // The variable might not have been set - consider this false
                                retVal = false;
                                // This break leaves the param2 switch, which skips the comparison
                                // below and leaves the term false.
                                break;
                            }
                            // Second parameter is invalid
                            String desc = getErrorBundle().getString("Error.InvalidInteger.fmt.txt");
                            desc = MessageFormat.format(desc, new Object[]{action, param2.lexeme});
                            throw new ContractSyntaxException(desc);
                        }
                        
                        // Parse 1st parameter (which might be a variable)
                        int val1;
                        try{
                            // The left side is always a variable. If it does not expand to a
                            // number, the term is false whatever the operator, so even != yields
                            // false.
                            String s = session.replaceVariables(param1.lexeme);
                            val1 = Integer.parseInt(s);
                        } catch (NumberFormatException nfe){
                            retVal = false;
                            break;
                        }
                        
                        // ==, !=, <, >, <=, >=
                        switch(comp.type)
                        {
                            case TOKEN_EQ:
                                retVal = val1 == val2;
                                break;
                            case TOKEN_GT:
                                retVal = val1 > val2;
                                break;
                            case TOKEN_GTE:
                                retVal = val1 >= val2;
                                break;
                            case TOKEN_LT:
                                retVal = val1 < val2;
                                break;
                            case TOKEN_LTE:
                                retVal = val1 <= val2;
                                break;
                            case TOKEN_NE:
                                retVal = val1 != val2;
                                break;
                        }
                        break; // Break from int param2 case
                    }
                    default:
                    {
                        // Unrecognized token
                        String desc = getErrorBundle().getString("Error.ExpectedIntegerOrVariable.fmt.txt");
                        desc = MessageFormat.format(desc, new Object[]{action, param2.lexeme});
                        throw new ContractSyntaxException(desc);
                    }
                }
                break;
                
            case 3: // regex
            {
                switch(param2.type)
                {
                    // Parameter 2 needs to be a string or a variable
                    case TOKEN_STRING:
                    {
                        // find() succeeds on a match anywhere in the value, so the pattern ab is
                        // true for xaby; a match of the whole value needs anchors in the pattern.
                        String s1 = session.replaceVariables(param1.lexeme);
                        String s2 = param2.lexeme;
                        s2 = s2.substring(1, s2.length() - 1);
                        try{
                            Pattern p = Pattern.compile(s2);
                            retVal = p.matcher(s1).find();
                        } catch (PatternSyntaxException pse){
                            String desc =  DProUtil.formatString(
                                        getErrorBundle(),
                                        "Error.InvalidRegex1.fmt.txt",
                                        action, s2, pse.getMessage());
                            throw new ContractSyntaxException(desc);
                        }
                        // Inversion happens only after a successful compile, so an invalid pattern
                        // throws for both matches and does-not-match.
                        if(comp.type ==  TOKEN_REGEX_DOESNT_MATCH){
                            retVal = !retVal;
                        }
                        break;
                    }
                    case TOKEN_VAR:
                    {
                        // Try to look for matches
                        String s1 = session.replaceVariables(param1.lexeme);
                        // The pattern itself comes from the second variable's value. The error
                        // message carries both the expanded pattern and the raw token, so the user
                        // can tell which variable produced it.
                        String s2 = session.replaceVariables(param2.lexeme);
                        
                        try{
                            Pattern p = Pattern.compile(s2);
                            retVal = p.matcher(s1).find();
                        } catch (PatternSyntaxException pse){
                            String desc = DProUtil.formatString(
                                                getErrorBundle(), 
                                                "Error.InvalidRegex2.fmt.txt",
                                                new String[]{action, s2, param2.lexeme, pse.getMessage()});
                            throw new ContractSyntaxException(desc);
                        }
                        if(comp.type ==  TOKEN_REGEX_DOESNT_MATCH){
                            retVal = !retVal;
                        }
                        
                        break;
                    }
                    default:
                        // Unrecognized token
                        String desc = getErrorBundle().getString("Error.ExpectedStringOrVariable.fmt.txt");
                        desc = MessageFormat.format(desc, new Object[]{action, param2.lexeme});
                        throw new ContractSyntaxException(desc);
                }
                break;
            }
        }
        
        // Get the next token to see if we're done or we need to keep processing
        ExpressionToken next = scanner.nextToken(action);
        switch(next.type)
        {
            case TOKEN_EOS:
                // Done with parsing!
                break;
                
            case TOKEN_LOGICAL_AND:
                // Continue parsing, but logically "AND" this with previous results
                if(retVal){ // Only continue parsing if the previous term was true
                    // The scanner position is just past the AND token, so the substring is the
                    // rest of the expression, which a new call evaluates as a whole. For t1 AND t2
                    // OR t3 with t1 true, the result is t1 and (t2 or t3).
                    str = str.substring(scanner.getPosition());
                    retVal &= parseBooleanExpression(str, action, session);
                } else { // else skip the rest of this "AND" chain; an "OR" after it still decides
                    // Tokens are consumed without evaluating them, so variables in skipped terms
                    // are never looked up. For t1 AND t2 OR t3 with t1 false, t2 is skipped and
                    // the result is just t3.
                    do {
                        next = scanner.nextToken(action);
                    } while(next.type != TOKEN_LOGICAL_OR && next.type != TOKEN_EOS);
                    // If the skip ends at end of input, retVal stays false.
                    if(next.type == TOKEN_LOGICAL_OR){
                        retVal = parseBooleanExpression(str.substring(scanner.getPosition()), action, session);
                    }
                }
                break;
                
            case TOKEN_LOGICAL_OR:
                // Continue parsing, regardless of the results of the previous term
                str = str.substring(scanner.getPosition());
                retVal |= parseBooleanExpression(str, action, session);
                break;
                
            default:
            {
                // Anything other than end, AND or OR after a complete term is a syntax error.
                String desc = getErrorBundle().getString("Error.ExpectedAndOrOr.fmt.txt");
                desc = MessageFormat.format(desc, new Object[]{action, next.lexeme});
                throw new ContractSyntaxException(desc);
            }
        }
        
        return retVal;
    }
    
    /**
     * Parse and evaluate an integer expression.
     * 
     * @param str
     *      The expression
     * @param action
     *      A description of the action that contained this (for display purposes only)
     * @param session
     *      The session containing the variables to substitute
     * @return
     *      The evaluated integer
     * @throws ContractSyntaxException
     *      Occurs if syntax error
     */
    public int parseIntegerExpression(String str, String action, ContractSession session) throws ContractSyntaxException
    {
        // Reads at most three tokens: one operand, or an operand, an operator and an operand.
        // There is no precedence and no chaining.
        ExpressionScanner scanner = new ExpressionScanner(str);
        int val1 = 0;
        int val2 = 0;
        
        // Parse 1st parameter
        ExpressionToken param1 = scanner.nextToken(action);
        switch(param1.type)
        {
            case TOKEN_INT:
                val1 = getInt(param1.lexeme, action);
                break;
            case TOKEN_VAR:
                // A variable must expand to a decimal number; otherwise getInt reports it as an
                // invalid integer.
                val1 = getInt(session.replaceVariables(param1.lexeme), action);
                break;
            default:
            {
                String desc = getErrorBundle().getString("Error.ExpectedVariable.fmt.txt");
                desc = MessageFormat.format(desc, new Object[]{action, param1.lexeme});
                throw new ContractSyntaxException(desc);
            }
        }
        
        // Parse next (operator)
        ExpressionToken operator = scanner.nextToken(action);
        switch(operator.type)
        {
            case TOKEN_EOS:
                // A lone operand is returned at once, without reading further.
                return val1;
                
            case TOKEN_ADD:
            case TOKEN_SUBTRACT:
            case TOKEN_MULTIPLY:
            case TOKEN_DIVIDE:
            case TOKEN_MOD:
                break;
                
            default:
            {
                String desc = getErrorBundle().getString("Error.ExpectedBinaryOperator.fmt.txt");
                desc = MessageFormat.format(desc, new Object[]{action, operator.lexeme});
                throw new ContractSyntaxException(desc);
            }
        }
        
        // Parse 2nd parameter
        ExpressionToken param2 = scanner.nextToken(action);
        switch(param2.type)
        {
            case TOKEN_INT:
                val2 = getInt(param2.lexeme, action);
                break;
            case TOKEN_VAR:
                val2 = getInt(session.replaceVariables(param2.lexeme), action);
                break;
            case TOKEN_EOS:
            {
                // An operator with nothing after it is reported as an early end rather than a
                // missing variable.
                String desc = getErrorBundle().getString("Error.UnexpectedEndOfExpression.fmt.txt");
                desc = MessageFormat.format(desc, new Object[]{action});
                throw new ContractSyntaxException(desc);
            }
            default:
            {
                String desc = getErrorBundle().getString("Error.ExpectedVariable.fmt.txt");
                desc = MessageFormat.format(desc, new Object[]{action, param2.lexeme});
                throw new ContractSyntaxException(desc);
            }
        }
        
        // Checked before computing, so a zero divisor becomes a ContractSyntaxException instead of
        // an ArithmeticException. Both 7 divided by 0 and 7 mod 0 land here, while 0 divided by 7
        // returns 0.
        if (val2 == 0 && (operator.type == TOKEN_DIVIDE || operator.type == TOKEN_MOD))
        {
            String desc = getErrorBundle().getString("Error.DivisionByZero.fmt.txt");
            desc = MessageFormat.format(desc, new Object[]{action, param2.lexeme});
            throw new ContractSyntaxException(desc);
        }

        // Return the results
        switch(operator.type)
        {
            case TOKEN_ADD:
                return val1 + val2;
            case TOKEN_DIVIDE:
                // Java integer division truncates toward zero: 7/2 gives 3, -7/2 gives -3, and -7
                // % 3 gives -1.
                return val1 / val2;
            case TOKEN_MOD:
                return val1 % val2;
            case TOKEN_MULTIPLY:
                return val1 * val2;
            case TOKEN_SUBTRACT:
                return val1 - val2;
            default:
                // Reached only if an operator type passed the check above without being handled
                // here; that check admits only these five types.
                throw new InternalError("Unhandled operator type: " + operator.type);
        }
    }
}
