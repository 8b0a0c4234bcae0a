/*
 * Splits an expression string into ExpressionToken values on demand, one per nextToken call,
 * keeping a cursor that getPosition exposes so the parser can cut away text already consumed.
 * Whitespace between tokens is skipped. Reaching the end yields a TOKEN_EOS token with a null
 * lexeme, and every further call does the same. Multi-character tokens are recognised by regular
 * expressions anchored at the cursor, and malformed input raises ContractSyntaxException with a
 * 1-based column.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContractSyntaxException;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tokenizer for contract expressions.
 */
class ExpressionScanner implements ExpressionTokenTypes {

  public static final String STR_EQ = "eq";
  public static final String STR_NE = "ne";

  private String str;
  /**
   * Everything before pos has already been returned as tokens; len is cached once, and str is
   * never changed.
   */
  private int    pos;
  private int    len;

  /**
   * Used only after '-' to spot the words of -eq and -ne; it must start with a letter, so digits
   * after '-' fall through to PATTERN_INT.
   */
  private static final Pattern PATTERN_IDENTIFIER = Pattern.compile("[A-Za-z][A-Za-z0-9]*");
  /**
   * The lexeme keeps its delimiters, e.g. ${total_2}, which the parser strips.
   */
  private static final Pattern PATTERN_VAR        = Pattern.compile("\\$\\{[_A-Za-z0-9]+\\}");
  /**
   * A double-quoted literal in which a backslash escapes the next character, so "a\"b" is one
   * token; the lexeme keeps its quotes.
   */
  private static final Pattern PATTERN_STRING     = Pattern.compile("\"(\\\\.|[^\"])*\"");
  private static final Pattern PATTERN_INT        = Pattern.compile("[0-9]+");

  private static final String MSG = "com.ralnoro.dpro.contract.parser.ExpressionScanner";

  /**
   * str must not be null, since its length is read at once.
   */
  public ExpressionScanner(String str) {
    this.str = str;
    len = str.length();
    pos = 0;
  }

  private ResourceBundle getErrorBundle() {
    return ResourceBundle.getBundle(MSG);
  }

  public int getPosition() {
    return pos;
  }

  public ExpressionToken nextToken(String action) throws ContractSyntaxException {
    while (pos < len && Character.isWhitespace(str.charAt(pos)))
      pos++;

    // Since pos stays at len, this token is returned again on every later call.
    if (pos == len) {
      return new ExpressionToken(TOKEN_EOS, null);
    }

    String desc;
    char ch = str.charAt(pos);
    Matcher m = null;
    switch (ch) {
    case '-':
      // '-' is both the minus operator and a negative sign. Directly
      // followed by digits it yields a negative integer, followed by
      // "eq" or "ne" a string comparison, otherwise TOKEN_SUBTRACT.
      pos++;
      if (pos < len) {
        // Check for a '-eq' or '-ne'
        m = PATTERN_IDENTIFIER.matcher(str);
        // find(pos) searches onward from pos, so the start() check rejects a later match. Words
        // such as x in -x or eqs in -eqs fail both word checks and leave a plain minus, with pos
        // just past '-'.
        if (m.find(pos) && m.start() == pos) { // token must start at current position
          String temp = m.group();
          if (STR_EQ.equals(temp)) {
            pos += STR_EQ.length();
            return new ExpressionToken(TOKEN_STRING_EQ, "-eq");
          } else if (STR_NE.equals(temp)) {
            pos += STR_NE.length();
            return new ExpressionToken(TOKEN_STRING_NE, "-ne");
          }
        } else {
          // Check to see if we have a negative integer
          m = PATTERN_INT.matcher(str);
          // Example: "-12" yields TOKEN_INT "-12" and advances pos by 3 in total, which is why "5
          // -3" contains no subtraction token.
          if (m.find(pos) && m.start() == pos) {
            String val = m.group();
            pos += val.length();
            val = '-' + val;
            return new ExpressionToken(TOKEN_INT, val);
          }
        }
      }
      return new ExpressionToken(TOKEN_SUBTRACT, "-");
    case '&':
      pos++;
      if (pos < len && str.charAt(pos) == '&') {
        pos++;
        return new ExpressionToken(TOKEN_LOGICAL_AND, "&&");
      }
      // A lone & or | becomes a bitwise token that neither parser method accepts, so it ends in a
      // syntax error there.
      return new ExpressionToken(TOKEN_BITWISE_AND, "&");

    case '|':
      pos++;
      if (pos < len && str.charAt(pos) == '|') {
        pos++;
        return new ExpressionToken(TOKEN_LOGICAL_OR, "||");
      }

      return new ExpressionToken(TOKEN_BITWISE_OR, "|");

    case '!':
      pos++;
      if (pos < len && str.charAt(pos) == '=') {
        pos++;
        return new ExpressionToken(TOKEN_NE, "!=");
      }

      desc = getErrorBundle().getString("Error.ExpectedTokenAtPos.fmt.txt");
      // After the increment, pos+1 is the 1-based column where '=' was expected; for "a !b" it is
      // 4.
      desc = MessageFormat.format(desc, new Object[]{action, "!=", new Integer(pos + 1)});

      throw new ContractSyntaxException(desc);

    case '=':
      pos++;
      if (pos < len && str.charAt(pos) == '=') {
        pos++;
        return new ExpressionToken(TOKEN_EQ, "==");
      }

      // A single '=' is rejected; equality must be written ==.
      desc = getErrorBundle().getString("Error.ExpectedTokenAtPos.fmt.txt");
      desc = MessageFormat.format(desc, new Object[]{action, "==", new Integer(pos + 1)});

      throw new ContractSyntaxException(desc);

    case '<':
      pos++;
      if (pos < len && str.charAt(pos) == '=') {
        pos++;
        return new ExpressionToken(TOKEN_LTE, "<=");
      }
      return new ExpressionToken(TOKEN_LT, "<");

    case '>':
      pos++;
      if (pos < len && str.charAt(pos) == '=') {
        pos++;
        return new ExpressionToken(TOKEN_GTE, ">=");
      }
      return new ExpressionToken(TOKEN_GT, ">");

    case '$':
      m = PATTERN_VAR.matcher(str);
      if (m.find(pos) && m.start() == pos) { // token must start at current
                                             // position
        String var = m.group();
        pos += var.length();
        return new ExpressionToken(TOKEN_VAR, var);
      }

      // pos was not advanced, so the column points at the '$' itself. Inputs such as "${}" or "$x"
      // land here because PATTERN_VAR needs at least one name character inside braces.
      desc = getErrorBundle().getString("Error.InvalidVariableAtPos.fmt.txt");
      desc = MessageFormat.format(desc, new Object[]{action, new Integer(pos + 1)});
      throw new ContractSyntaxException(desc);

    case '"':
      m = PATTERN_STRING.matcher(str);
      if (m.find(pos) && m.start() == pos) { // token must start at current
                                             // position
        String val = m.group();
        pos += val.length();
        return new ExpressionToken(TOKEN_STRING, val);
      }

      // An unterminated literal fails here, reporting the column of the opening quote.
      desc = getErrorBundle().getString("Error.InvalidStringAtPos.fmt.txt");
      desc = MessageFormat.format(desc, new Object[]{action, new Integer(pos + 1)});
      throw new ContractSyntaxException(desc);

    case '(':
      pos++;
      return new ExpressionToken(TOKEN_LPAREN, "(");
    case ')':
      pos++;
      return new ExpressionToken(TOKEN_RPAREN, ")");
    case '+':
      pos++;
      return new ExpressionToken(TOKEN_ADD, "+");
    case '/':
      pos++;
      return new ExpressionToken(TOKEN_DIVIDE, "/");
    case '%':
      pos++;
      return new ExpressionToken(TOKEN_MOD, "%");
    case '*':
      pos++;
      return new ExpressionToken(TOKEN_MULTIPLY, "*");
    }

    // Character.isDigit also accepts non-ASCII digits, which PATTERN_INT's [0-9] cannot match at
    // pos, so those end in the expected-integer error below.
    if (Character.isDigit(ch)) {
      m = PATTERN_INT.matcher(str);
      if (m.find(pos) && m.start() == pos) { // token must start at current
        // position
        String val = m.group();
        pos += val.length();
        return new ExpressionToken(TOKEN_INT, val);
      }

      desc = getErrorBundle().getString("Error.ExpectedTokenAtPos.fmt.txt");
      desc = MessageFormat.format(desc, new Object[]{action, "integer", new Integer(pos + 1)});
      throw new ContractSyntaxException(desc);
    }

    // Any other character, such as a letter outside -eq, -ne or a variable, is rejected with its
    // 1-based column.
    desc = getErrorBundle().getString("Error.InvalidInputAtPos.fmt.txt");
    desc = MessageFormat.format(desc, new Object[]{action, new Integer(pos + 1)});
    throw new ContractSyntaxException(desc);
  }
}
