/*
 * Evaluates small contract expressions against a ContractSession: boolean tests that compare a
 * variable with a string, integer, regex or other variable, and integer arithmetic with one or two
 * operands. A shared singleton tokenises each expression with a new ExpressionScanner, reads
 * tokens one at a time, and expands variable tokens through the session. Chained && and || are
 * handled by recursion on the text left after the scanner's position, with a false && chain
 * skipped up to the next ||. Syntax errors raise ContractSyntaxException with messages formatted
 * from a resource bundle, while a variable whose value is not numeric just makes a numeric
 * comparison false.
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
 * Implements ExpressionTokenTypes so the token type constants can be used unqualified in the
 * switch statements.
 */
class ExpressionParser implements ExpressionTokenTypes {

   /**
    * Created eagerly; all working state lives in method locals, so the one instance can be shared
    * by every caller.
    */
   private static final ExpressionParser INSTANCE = new ExpressionParser();

   /**
    * Base name of the resource bundle that holds the error message patterns.
    */
   private static final String MSG = "com.ralnoro.dpro.contract.parser.ExpressionParser";

   private ExpressionParser() {
      super();
   }
   
   /**
    * Looked up only when an error message is being built, so expressions that succeed never touch
    * the bundle.
    */
   private ResourceBundle getErrorBundle() {
      return ResourceBundle.getBundle(MSG);
   }

   public static ExpressionParser getInstance() {
      return INSTANCE;
   }
   
   /**
    * Turns a NumberFormatException into a ContractSyntaxException that names the action and the
    * bad text; for example "12a" or "3000000000", which overflows an int, both fail here.
    */
   private int getInt(String lexeme, String action) 
         throws ContractSyntaxException {
      try {
         return Integer.parseInt(lexeme);
      } catch (NumberFormatException nfe) {
         String desc = getErrorBundle().getString("Error.InvalidInteger.fmt.txt");
         desc = MessageFormat.format(desc, action, lexeme);
         throw new ContractSyntaxException(desc);
      }
   }

   /**
    * Evaluates one variable test or comparison, then recurses on the remaining text when the next
    * token is && or ||, so each call sees at most one comparison of its own.
    */
   public boolean parseBooleanExpression(String test, String action, ContractSession session) throws ContractSyntaxException {
      
      ExpressionScanner scanner = new ExpressionScanner(test);
      // Operator family picked from the comparison token: 1 for string equality, 2 for numeric
      // comparison, 3 for regex matching.
      int state = 0;
      boolean retVal = false;
      ExpressionToken param1;
      ExpressionToken param2;
      ExpressionToken comp;
      ExpressionToken next;
      String desc;

      param1 = scanner.nextToken(action);
      switch (param1.type) {
         case TOKEN_VAR:
            // A variable on its own tests whether it is defined
            comp = scanner.nextToken(action);
            // Only end of input is handled here; any other token falls through to the operator
            // switch below.
            switch (comp.type) {
               case TOKEN_EOS:
                  String varName = param1.lexeme;
                  // Drops the two leading marker characters and the closing one to get the bare
                  // name; the test is true whenever the session returns any non-null value, even
                  // an empty one.
                  varName = varName.substring(2, varName.length() - 1);
                  return session.getVariableValue(varName) != null;
            }
            
            // Variable is followed by an operator.
            // Must be a regular boolean expression
            switch(comp.type) {
               // String equality
               case TOKEN_STRING_EQ:
                  // Both string operators share state 1; which one it was is checked again through
                  // comp.type when the result is computed.
                  state = 1;
                  break;
                  
               // String non-equality
               case TOKEN_STRING_NE:
                  state = 1;
                  break;
               
               // Numeric 
               case TOKEN_GT:
                  state = 2;
                  break;
               case TOKEN_GTE:
                  state = 2;
                  break;
               case TOKEN_LT:
                  state = 2;
                  break;
               case TOKEN_LTE:
                  state = 2;
                  break;
               case TOKEN_EQ:
                  state = 2;
                  break;
               case TOKEN_NE:
                  state = 2;
                  break;
                  
               // Regular expressions
               case TOKEN_REGEX_MATCHES:
                  state = 3;
                  break;
               case TOKEN_REGEX_DOESNT_MATCH:
                  state = 3;
                  break;

               // Unsupported operator
               default:
                  // Any other token after the variable, such as a literal or a logical operator,
                  // is rejected here.
                  desc = getErrorBundle().getString("Error.UnexpectedToken.fmt.txt");
                  desc = MessageFormat.format(desc, action, comp.lexeme);
                  throw new ContractSyntaxException(desc);
            }
            
            param2 = scanner.nextToken(action);
            switch(state) {
               // Equality
               case 1:
                  switch (param2.type) {
                     // String
                     case TOKEN_STRING:
                        String s1 = session.replaceVariables(param1.lexeme);
                        String s2 = param2.lexeme;
                        // Only the surrounding quote characters are removed; the literal is not
                        // passed through replaceVariables, so variable references inside it are
                        // compared as written.
                        s2 = s2.substring(1, s2.length() - 1);
                        
                        boolean equal = s1.equals(s2);
                        retVal = comp.type == TOKEN_STRING_EQ ? equal : !equal;
                        break;
               
                     // Variable
                     case TOKEN_VAR:
                        // Both sides are expanded and their values compared as text, so "01" and
                        // "1" are not equal here.
                        s1 = session.replaceVariables(param1.lexeme);
                        s2 = session.replaceVariables(param2.lexeme);
                        
                        equal = s1.equals(s2);
                        retVal = comp.type == TOKEN_STRING_EQ ? equal : !equal;
                        break;
                        
                     // Illegal
                     default:
                        desc = getErrorBundle().getString("Error.ExpectedStringOrVariable.fmt.txt");
                        desc = MessageFormat.format(desc, action, param2.lexeme);
                        throw new ContractSyntaxException(desc);
                  }
                  break;
               
               // Numeric
               case 2:
                  switch (param2.type) {
                     
                     // Integer operand
                     case TOKEN_INT:
                     // Literals and variables share one path; only a variable's text is expanded
                     // before parsing.
                     case TOKEN_VAR:
                        int val1, val2;
                        try {
                           String s = param2.lexeme;
                           if (param2.type == TOKEN_VAR) {
                              s = session.replaceVariables(s);
                           }
                           val2 = Integer.parseInt(s);
                        } catch (NumberFormatException nfe) {
                           // A variable whose value is not an integer makes the comparison false
                           // instead of an error; the break leaves the operand switch, and
                           // evaluation still goes on to any && or || that follows.
                           if (param2.type == TOKEN_VAR) {
                              retVal = false;
                              break;
                           }
                        
                           // A literal that cannot be parsed, such as one that overflows an int,
                           // is a syntax error.
                           desc = getErrorBundle().getString("Error.InvalidInteger.fmt.txt");
                           desc = MessageFormat.format(desc, action, param2.lexeme);
                           throw new ContractSyntaxException(desc);
                        }
                        
                        // The right operand is parsed first, so a bad literal throws even when the
                        // left variable's value is not numeric.
                        try {
                           String s = session.replaceVariables(param1.lexeme);
                           val1 = Integer.parseInt(s);
                        } catch (NumberFormatException nfe) {
                           retVal = false;
                           break;
                        }
                        
                        // Because state 2 was set only by these six operators, one of these cases
                        // always applies.
                        switch (comp.type) {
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
                        break;
                     
                     // Illegal operand
                     default:
                        desc = getErrorBundle().getString("Error.ExpectedIntegerOrVariable.fmt.txt");
                        desc = MessageFormat.format(desc, action, param2.lexeme);
                        throw new ContractSyntaxException(desc);
                  }  // switch (on type of second parameter)   
                  break;
                  
               // Regular expression
               case 3:
                  switch (param2.type) {
                     
                     // Regular expression as String literal
                     case TOKEN_STRING:
                        String s1 = session.replaceVariables(param1.lexeme);
                        String s2 = param2.lexeme;
                        // The pattern is compiled on every call from the unquoted literal, without
                        // variable expansion.
                        s2 = s2.substring(1, s2.length() - 1);
                        try {
                           Pattern p = Pattern.compile(s2);
                           // find() succeeds on a match anywhere in the value unless the pattern
                           // is anchored, so pattern "ab" matches "xaby".
                           retVal = p.matcher(s1).find();
                        } catch (PatternSyntaxException pse) {
                           // An invalid pattern is reported with the pattern text and the regex
                           // engine's own message.
                           desc = DProUtil.formatString(getErrorBundle(), 
                                 "Error.InvalidRegex1.fmt.txt",
                                 action, s2, pse.getMessage());
                           throw new ContractSyntaxException(desc);
                        }
                        
                        // Check for negation
                        if (comp.type == TOKEN_REGEX_DOESNT_MATCH) {
                           retVal = !retVal;
                        }
               
                        break;

                     // Regular expression as Variable
                     case TOKEN_VAR:
                        s1 = session.replaceVariables(param1.lexeme);
                        // The pattern comes from the variable's expanded value; on error both that
                        // value and the variable token are reported.
                        s2 = session.replaceVariables(param2.lexeme);
                        try {
                           Pattern p = Pattern.compile(s2);
                           retVal = p.matcher(s1).find();
                        } catch (PatternSyntaxException pse) {
                           desc = DProUtil.formatString(getErrorBundle(), 
                                 "Error.InvalidRegex2.fmt.txt",
                                 new String[]{ action, s2, param2.lexeme, pse.getMessage()});
                           throw new ContractSyntaxException(desc);
                        }
                        // Check for negation
                        if (comp.type == TOKEN_REGEX_DOESNT_MATCH) {
                           retVal = !retVal;
                        }
                        break;
                 
                     // Illegal
                     default:
                        desc = getErrorBundle().getString("Error.ExpectedStringOrVariable.fmt.txt");
                        desc = MessageFormat.format(desc, action, param2.lexeme);
                        throw new ContractSyntaxException(desc);
                  }
                  break;
            }

            // After a complete comparison only end of input, && or || may follow.
            next = scanner.nextToken(action);
            switch (next.type) {
               case TOKEN_EOS:
                  return retVal;
               case TOKEN_LOGICAL_AND:
                  if (retVal) {
                     // The rest of the text from the scanner's position is parsed by a fresh
                     // recursive call, so a true left side gives the result of the whole remaining
                     // chain.
                     test = test.substring(scanner.getPosition());
                     retVal &= parseBooleanExpression(test, action, session);
                  } else { // skip the rest of this && chain; a || after it still decides
                     // Tokens are read but not evaluated until || or end of input, so with the
                     // first test false in "A && B || C", B is skipped and C alone decides the
                     // result.
                     do {
                        next = scanner.nextToken(action);
                     } while (next.type != TOKEN_LOGICAL_OR && next.type != TOKEN_EOS);
                     if (next.type == TOKEN_LOGICAL_OR) {
                        // retVal was false here, so the result of the expression after || replaces
                        // it.
                        retVal = parseBooleanExpression(test.substring(scanner.getPosition()), action, session);
                     }
                  }
                  break;
               case TOKEN_LOGICAL_OR:
                  test = test.substring(scanner.getPosition());
                  // The compound assignment evaluates its right side even when retVal is already
                  // true, so a syntax error later in the chain still throws.
                  retVal |= parseBooleanExpression(test, action, session);
                  break;
               default:
                  desc = getErrorBundle().getString("Error.ExpectedAndOrOr.fmt.txt");
                  desc = MessageFormat.format(desc, action, next.lexeme);
                  throw new ContractSyntaxException(desc);
            }
         break;
         
         // First token is not variable
         default:
            // Every boolean expression must begin with a variable; a leading literal or operator
            // is rejected.
            desc = getErrorBundle().getString("Error.ExpectedVariable.fmt.txt");
            desc = MessageFormat.format(desc, action, param1.lexeme);
            throw new ContractSyntaxException(desc);
      }

      // Reached after an && or || chain has been resolved by recursion.
      return retVal;
   }

   /**
    * Accepts one operand, or two joined by one of five operators; tokens after the second operand
    * are not read, so no chaining or precedence applies.
    */
   public int parseIntegerExpression(String test, String action, ContractSession session) throws ContractSyntaxException {
      ExpressionScanner scanner = new ExpressionScanner(test);
      int val1 = 0;
      int val2 = 0;
      String desc;
      
      // Either a single operand or two operands joined by an operator
      ExpressionToken param1 = scanner.nextToken(action);
      switch (param1.type) {
         case TOKEN_INT:
            val1 = this.getInt(param1.lexeme, action);
            break;
         case TOKEN_VAR:
            // Unlike the boolean comparisons, a variable whose value is not an integer raises a
            // syntax error here.
            val1 = this.getInt(session.replaceVariables(param1.lexeme), action);
            break;
         default:
            desc = getErrorBundle().getString("Error.ExpectedVariable.fmt.txt");
            desc = MessageFormat.format(desc, action, param1.lexeme);
            throw new ContractSyntaxException(desc);
      }
      
      ExpressionToken operator = scanner.nextToken(action);
      switch(operator.type) {
         case TOKEN_EOS:
            // Integer parameter only, so return it
            return val1;
         case TOKEN_DIVIDE:
         case TOKEN_SUBTRACT:
         case TOKEN_MOD:
         case TOKEN_MULTIPLY:
         case TOKEN_ADD:
            // Good, we have an operator
            break;
         default:
            desc = getErrorBundle().getString("Error.ExpectedBinaryOperator.fmt.txt");
            desc = MessageFormat.format(desc, action, operator.lexeme);
            throw new ContractSyntaxException(desc);
      }
      
      ExpressionToken param2 = scanner.nextToken(action);
      switch (param2.type) {
         // An operator with no right operand, such as "5 +", ends the expression too early.
         case TOKEN_EOS:
            desc = getErrorBundle().getString("Error.UnexpectedEndOfExpression.fmt.txt");
            desc = MessageFormat.format(desc, action);
            throw new ContractSyntaxException(desc);
         case TOKEN_INT:
            val2 = this.getInt(param2.lexeme, action);
            break;
         case TOKEN_VAR:
            val2 = this.getInt(session.replaceVariables(param2.lexeme), action);
            break;
         default:
            desc = getErrorBundle().getString("Error.ExpectedVariable.fmt.txt");
            desc = MessageFormat.format(desc, action, param2.lexeme);
            throw new ContractSyntaxException(desc);
      }
      
      // A zero divisor for / or % is reported with the operand's text before the arithmetic can
      // throw ArithmeticException, for example "10 / 0".
      if (val2 == 0 && (operator.type == TOKEN_DIVIDE || operator.type == TOKEN_MOD)) {
         desc = getErrorBundle().getString("Error.InvalidInteger.fmt.txt");
         desc = MessageFormat.format(desc, action, param2.lexeme);
         throw new ContractSyntaxException(desc);
      }
      switch (operator.type) {
         case TOKEN_DIVIDE:
            // Java int division truncates toward zero, so 7 / 2 is 3 and -7 / 2 is -3; -7 % 3 is
            // -1; sums and products wrap on overflow.
            return val1/val2;
         case TOKEN_SUBTRACT:
            return val1 - val2;
         case TOKEN_MOD:
            return val1 % val2;
         case TOKEN_MULTIPLY:
            return val1 * val2;
         case TOKEN_ADD:
            return val1 + val2;
         default:
            // Cannot be reached for valid input, since the operator was already limited to these
            // five types above.
            throw new InternalError("Unhandled operator type: " + operator.type);
      }

   }

}
