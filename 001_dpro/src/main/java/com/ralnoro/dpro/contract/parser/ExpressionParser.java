/*
 * Evaluates the short expressions found in contract actions: a boolean test compares a ${var} with
 * a string, integer or another variable (or checks that the variable exists) and may chain further
 * tests with && and ||; an integer expression is one operand or two operands joined by an
 * arithmetic operator. Both methods pull tokens from an ExpressionScanner built over the text and
 * resolve variables through the ContractSession. Syntax errors become ContractSyntaxException
 * messages, built from patterns in a resource bundle with the action and the offending lexeme. The
 * single shared instance keeps no state between calls.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContractSyntaxException;
import com.ralnoro.dpro.controller.ContractSession;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Parser for boolean and integer expressions.
 */

  class ExpressionParser implements ExpressionTokenTypes {
  /**
   * ExpressionParser Singleton object
   */
  private static final ExpressionParser INSTANCE = new ExpressionParser();

  /**
   * Private so that getInstance is the only way to obtain the parser.
   */
  private ExpressionParser() {
  }

  /**
   * Base name of the resource bundle holding the error message patterns; it equals this class's
   * fully qualified name.
   */
  private static final String MSG = "com.ralnoro.dpro.contract.parser.ExpressionParser";

  private ResourceBundle getErrorBundle() {
    return ResourceBundle.getBundle(MSG);
  }

  public static ExpressionParser getInstance() {
    return INSTANCE;
  }

  /**
   * Parses a resolved lexeme as a decimal int, turning any NumberFormatException into an
   * InvalidInteger syntax error that names the action and the text.
   */
  private int getInt(String lexeme, String action) throws ContractSyntaxException {
    try {
      return Integer.parseInt(lexeme);
    } catch (NumberFormatException nfe) {
      String desc = getErrorBundle().getString("Error.InvalidInteger.fmt.txt");
      desc = MessageFormat.format(desc, new Object[]{ action, lexeme });
      throw new ContractSyntaxException(desc);
    }
  }

  /**
   * @param test
   *          the expression to be evaluated.
   * @param action
   *          the contract action containing the expression.
   * @param session
   *          ContractSession that holds all of the state for this contract.
   * @return true or false depending whether the expression is logically true or
   *         false
   * @throws ContractSyntaxException
   *           if there is an expression syntax problem
   */
  public boolean parseBooleanExpression(String test, String action, ContractSession session)
      throws ContractSyntaxException {

    // A fresh scanner is built for each call because chained tests recurse on the unread tail of
    // the string.
    ExpressionScanner scanner = new ExpressionScanner(test);

    // 1 selects string comparison and 2 selects integer comparison, based on the operator read
    // below.
    int state = 0;

    boolean retVal = false;

    String desc;

    // Every boolean test must begin with a variable, even a comparison against a literal.
    ExpressionToken firstToken = scanner.nextToken(action);
    switch (firstToken.type) {
    case TOKEN_VAR:
      break; // we are expecting a variable as the first token
    default:

      desc = getErrorBundle().getString("Error.ExpectedVariable.fmt.txt");
      desc = MessageFormat.format(desc, new Object[]{action, firstToken.lexeme});
      throw new ContractSyntaxException(desc);
    }

    ExpressionToken comp = scanner.nextToken(action);

    switch (comp.type) {
    case TOKEN_NE:
    case TOKEN_LT:
    case TOKEN_LTE:
    case TOKEN_EQ:
    case TOKEN_GT:
    case TOKEN_GTE:
      state = 2;
      break;
    case TOKEN_STRING_EQ:
    case TOKEN_STRING_NE:
      state = 1;
      break;
    case TOKEN_EOS:
      // a lone ${var} is an existence test.
      String varName = firstToken.lexeme;
      // Strips the two leading characters and the closing brace, so "${count}" becomes "count" for
      // the lookup.
      varName = varName.substring(2, varName.length() - 1);
      // Returns without reading any further token, since end of string was already reached.
      return session.getVariableValue(varName) != null;
    default:
      desc = getErrorBundle().getString("Error.UnexpectedToken.fmt.txt");
      desc = MessageFormat.format(desc, new Object[]{action, comp.lexeme});

      throw new ContractSyntaxException(desc);
    }

    ExpressionToken secondToken = scanner.nextToken(action);

    stateSwitch:
    switch (state) {
    case 1:
      boolean equal;
      String s1, s2;
      switch (secondToken.type) {
      case TOKEN_VAR:
        // Both sides are substituted, so the comparison is between the variables' current text
        // values.
        s1 = session.replaceVariables(firstToken.lexeme);
        s2 = session.replaceVariables(secondToken.lexeme);
        equal = s1.equals(s2);
        retVal = (comp.type == TOKEN_STRING_EQ ? equal : !equal);
        break;
      case TOKEN_STRING:
        s1 = session.replaceVariables(firstToken.lexeme);
        s2 = secondToken.lexeme;
        // Drops the first and last characters, the quotes around the string literal.
        s2 = s2.substring(1, s2.length() - 1);
        equal = s1.equals(s2);
        retVal = (comp.type == TOKEN_STRING_EQ ? equal : !equal);
        break;
      default:

        desc = getErrorBundle().getString("Error.ExpectedStringOrVariable.fmt.txt");
        desc = MessageFormat.format(desc, new Object[]{action, secondToken.lexeme});

        throw new ContractSyntaxException(desc);
      }
      break;
    // A non-integer literal on the right is a syntax error. A variable on the right that does not
    // resolve to an integer makes the test false instead, and the left side is never parsed.
    case 2: // evaluate right side, then left side, and perform comparison
      int val1, val2;

      switch (secondToken.type) {
      case TOKEN_VAR:
      case TOKEN_INT:
        s1 = secondToken.lexeme;
        if (secondToken.type == TOKEN_VAR) {
          s1 = session.replaceVariables(s1);
        }
        try {
          val2 = Integer.parseInt(s1);
        } catch (NumberFormatException nfe) {
          if (secondToken.type == TOKEN_VAR) {
            retVal = false;
            // Leaves the whole state switch with a false result, but any && or || that follows is
            // still processed below.
            break stateSwitch;
          }

          desc = getErrorBundle().getString("Error.InvalidInteger.fmt.txt");
          desc = MessageFormat.format(desc, new Object[]{action, secondToken.lexeme});
          throw new ContractSyntaxException(desc);
        }

        break;
      default:

        desc = getErrorBundle().getString("Error.ExpectedIntegerOrVariable.fmt.txt");
        desc = MessageFormat.format(desc, new Object[]{action, secondToken.lexeme});
        throw new ContractSyntaxException(desc);
      }

      s1 = session.replaceVariables(firstToken.lexeme);
      try {
        val1 = Integer.parseInt(s1);
      } catch (NumberFormatException nfe) {
        // A left variable that is not an integer also gives false rather than an error; this break
        // exits the state switch.
        retVal = false;
        break;
      }

      // State 2 is only reached for these six operators, so one of the cases always applies.
      switch (comp.type) {
      case TOKEN_NE:
        retVal = val1 != val2;
        break;
      case TOKEN_LT:
        retVal = val1 < val2;
        break;
      case TOKEN_LTE:
        retVal = val1 <= val2;
        break;
      case TOKEN_EQ:
        retVal = val1 == val2;
        break;
      case TOKEN_GT:
        retVal = val1 > val2;
        break;
      case TOKEN_GTE:
        retVal = val1 >= val2;
      }

      break;
    }

    // After one comparison, only end of string, && or || may follow.
    ExpressionToken next = scanner.nextToken(action);
    switch (next.type) {
    case TOKEN_EOS:
      break;
    case TOKEN_LOGICAL_AND:
      if (retVal) {
        // getPosition marks where the scanner stopped, just past the && token, so the rest of the
        // text is evaluated as a new expression.
        test = test.substring(scanner.getPosition());
        retVal &= parseBooleanExpression(test, action, session);
      } else { // skip the rest of this && chain; a || after it still decides
        // For "${x} == 1 && ${y} == 2 || ${z} == 3" with x = 0, this loop skips the tokens up to
        // ||, and the result is that of "${z} == 3". This gives && higher precedence than ||.
        do {
          next = scanner.nextToken(action);
        } while (next.type != TOKEN_LOGICAL_OR && next.type != TOKEN_EOS);
        if (next.type == TOKEN_LOGICAL_OR) {
          retVal = parseBooleanExpression(test.substring(scanner.getPosition()), action, session);
        }
      }
      break;
    case TOKEN_LOGICAL_OR:
      // The right side is always parsed, even when the left is true, so syntax errors after || are
      // still reported.
      test = test.substring(scanner.getPosition());
      retVal |= parseBooleanExpression(test, action, session);
      break;
    default:

      desc = getErrorBundle().getString("Error.ExpectedAndOrOr.fmt.txt");
      desc = MessageFormat.format(desc, new Object[]{action, next.lexeme});
      throw new ContractSyntaxException(desc);
    }
    return retVal;
  }

  /**
   * The grammar that describes this expression parser is:
   * 
   * <pre>
   * 
   *  expression ::= operand
   *                 | operand operator operand
   *  operator   ::= '+' | '-' | '*' | '/' | '%'
   *  operand    ::= '-'? integer
   *                 | ${var}
   *                  
   * </pre>
   * 
   * @param test
   *          the string to be evaluated.
   * @param action
   *          the contract action containing the expression.
   * @param session
   *          ContractSession that holds all of the state for this contract.
   * @return the result of the evaluated expression.
   * @throws ContractSyntaxException
   *           if there is an expression syntax problem
   */
  public int parseIntegerExpression(String test, String action, ContractSession session)
      throws ContractSyntaxException {

    ExpressionScanner scanner = new ExpressionScanner(test);

    // val2 is set only in the binary operator branch.
    int val2, val1 = 0;

    String desc;

    ExpressionToken firstToken = scanner.nextToken(action);
    switch (firstToken.type) {
    case TOKEN_INT:
      val1 = getInt(firstToken.lexeme, action);
      break;
    case TOKEN_VAR:
      // Unlike the boolean test, a variable that is not an integer here throws a syntax error.
      val1 = getInt(session.replaceVariables(firstToken.lexeme), action);
      break;
    default:
      desc = getErrorBundle().getString("Error.ExpectedVariable.fmt.txt");
      desc = MessageFormat.format(desc, new Object[]{action, firstToken.lexeme});
      throw new ContractSyntaxException(desc);
    }

    ExpressionToken operator = scanner.nextToken(action);

    switch (operator.type) {
    // A single operand is the whole expression.
    case TOKEN_EOS:
      return val1;
    case TOKEN_ADD:
    case TOKEN_SUBTRACT:
    case TOKEN_MULTIPLY:
    case TOKEN_DIVIDE:
    case TOKEN_MOD:
      ExpressionToken secondToken = scanner.nextToken(action);
      switch (secondToken.type) {
      case TOKEN_VAR:
        val2 = getInt(session.replaceVariables(secondToken.lexeme), action);
        break;
      case TOKEN_INT:
        val2 = getInt(secondToken.lexeme, action);
        break;
      case TOKEN_EOS:

        desc = getErrorBundle().getString("Error.UnexpectedEndOfExpression.fmt.txt");
        desc = MessageFormat.format(desc, action);
        throw new ContractSyntaxException(desc);
      default:

        desc = getErrorBundle().getString("Error.ExpectedVariable.fmt.txt");
        desc = MessageFormat.format(desc, new Object[]{action, secondToken.lexeme});
        throw new ContractSyntaxException(desc);
      }
      // A zero divisor for / or % is reported as an invalid integer syntax error instead of
      // letting Java throw ArithmeticException.
      if (val2 == 0 && (operator.type == TOKEN_DIVIDE || operator.type == TOKEN_MOD)) {
        desc = getErrorBundle().getString("Error.InvalidInteger.fmt.txt");
        desc = MessageFormat.format(desc, new Object[]{action, secondToken.lexeme});
        throw new ContractSyntaxException(desc);
      }
      // Plain int arithmetic: overflow wraps, and division truncates toward zero, so -7 / 2 is -3
      // and -7 % 2 is -1.
      switch (operator.type) {
      case TOKEN_ADD:
        return val1 + val2;
      case TOKEN_SUBTRACT:
        return val1 - val2;
      case TOKEN_DIVIDE:
        return val1 / val2;
      case TOKEN_MULTIPLY:
        return val1 * val2;
      case TOKEN_MOD:
        return val1 % val2;
      default:
        // Not reachable, since the outer switch only lets these five operators into this branch.
        throw new InternalError("Unhandled operator type: " + operator.type);
      }
    default:
      // Any other token after the first operand, such as a comparison operator, is rejected.
      desc = getErrorBundle().getString("Error.ExpectedBinaryOperator.fmt.txt");
      desc = MessageFormat.format(desc, new Object[]{action, operator.lexeme});

      throw new ContractSyntaxException(desc);
    }
  }

}
