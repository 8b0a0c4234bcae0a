/*
 * Splits a condition string into tokens on demand. Each nextToken call skips whitespace, looks at
 * the character under the cursor, and returns one operator, variable, quoted string or integer
 * token, moving pos past it. Multi-character tokens are matched by regular expressions that must
 * start exactly at the cursor. The parser reads tokens in order and uses getPosition to hand the
 * unread tail to a new scanner. Errors raise ContractSyntaxException with a 1-based character
 * position.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContractSyntaxException;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ExpressionScanner implements ExpressionTokenTypes {
   
   /**
    * System property name; when it is set to true, every created token is printed to standard
    * output.
    */
   public static final String DEBUG = "com.ralnoro.dpro.contract.parser.ExpressionScanner.debug";

   /**
    * Identifier text that forms the -eq operator when it directly follows a hyphen.
    */
   public static final String STR_EQ = "eq";

   public static final String STR_NE = "ne";

   /**
    * Expression text, fixed at construction.
    */
   private String str;
   
   /**
    * Index of the next unread character; it only moves forward and never passes len.
    */
   private int pos;
   
   private int len;
   
   /**
    * A letter followed by letters or digits; used only to spot eq or ne after a hyphen.
    */
   private static final Pattern PATTERN_IDENTIFIER = Pattern.compile("[A-Za-z][A-Za-z0-9]*");
   
   /**
    * A variable reference: ${, then one or more letters, digits, underscores or dots, then }, e.g.
    * ${order.total}.
    */
   private static final Pattern PATTERN_VAR = Pattern.compile("\\$\\{[_A-Za-z0-9_\\.]+\\}");
   
   /**
    * Single- or double-quoted string in which a backslash escapes the next character, so "a\"b"
    * stays one token; the quotes are kept in the lexeme.
    */
   private static final Pattern PATTERN_STRING = Pattern.compile("([\"])(\\\\.|[^\"])*[\"]|(['])(\\\\.|[^'])*[']");
   
   private static final Pattern PATTERN_INT = Pattern.compile("[0-9]+");

   private static final String MSG = "com.ralnoro.dpro.contract.parser.ExpressionScanner";
   
   /**
    * str must be non-null, since its length is read here.
    */
   public ExpressionScanner(String str) {
      this.str = str;
      this.len = str.length();
      this.pos = 0;
   }
   
   /**
    * Every token is created here, so debug tracing covers all of them.
    */
   private ExpressionToken createToken(int type, String lexeme) {
      ExpressionToken token = new ExpressionToken(type, lexeme);
      debugPrint("Token parsed: " + token);
      return token;
   }
   
   private void debugPrint(String text) {
      // Boolean.getBoolean is true only when the property equals true, ignoring case.
      if (Boolean.getBoolean(DEBUG)) {
         System.out.println("[ExpressionScanner DEBUG]: " + text);
      }
   }

   
   private ResourceBundle getErrorBundle() {
      return ResourceBundle.getBundle(MSG);
   }

   /**
    * After a token is read, this is the index just past it, which the parser passes to substring
    * to continue.
    */
   public int getPosition() {
      return pos;
   }
   
   public ExpressionToken nextToken(String action) throws ContractSyntaxException {
      // Skip whitespace
      while (pos < len && Character.isWhitespace(str.charAt(pos))) {
         pos++;
      }
      // End of input yields a token with a null lexeme; repeated calls keep returning it, since
      // pos stays at len.
      if (pos == len) {
         // Reached end of expression
         return createToken(0, null);
      }
      
      char ch = str.charAt(pos);
      Matcher m = null;

      switch (ch) {
         case '(':
            pos++;
            return createToken(11, "(");
         case ')':
            pos++;
            return createToken(19, ")");
         case '+':
            pos++;
            return createToken(1, "+");
         case '-':
            pos++;
            // A hyphen directly followed by eq or ne forms a word operator, and one directly
            // followed by digits forms a negative literal; otherwise it is a plain minus. So 5-3
            // scans as 5 then -3, while 5 - 3 gives a minus token.
            if (pos < len) {
               m = PATTERN_IDENTIFIER.matcher(str);
               // find(pos) searches from pos onward; requiring start() == pos anchors the match at
               // the cursor.
               if (m.find(pos) && m.start() == pos) {
                  String temp = m.group();
                  // The identifier must be exactly eq or ne; -equals or -eq1 matches a longer
                  // identifier and falls back to a plain minus, with the cursor just after the
                  // hyphen.
                  if (STR_EQ.equals(temp)) {
                     pos += STR_EQ.length();
                     return createToken(21, "-eq");
                  } else if (STR_NE.equals(temp)) {
                     pos += STR_NE.length();
                     return createToken(22, "-ne");
                  }                  
               } else {
                  m = PATTERN_INT.matcher(str);
                  if (m.find(pos) && m.start() == pos) {
                     String val = m.group();
                     pos += val.length();
                     val = '-' + val;
                     return createToken(8, val);
                  }                  
               }
            }
            return createToken(23, "-");
         case '*':
            pos++;
            return createToken(15, "*");
         case '/':
            pos++;
            return createToken(4, "/");
         case '%':
            pos++;
            return createToken(14, "%");
         case '!':
            pos++;
            if (pos < len) {
               // Look for != or !~
               if (str.charAt(pos) == '=') {
                  pos++;
                  return createToken(16, "!=");
               } else if (str.charAt(pos) == '~') {
                  pos++;
                  return createToken(18, "!~");
               }
            }
            
            // Illegal token
            String desc = getErrorBundle().getString("Error.ExpectedTokenAtPos.fmt.txt");
            // pos has moved past the '!', so pos + 1 is the 1-based position of the character
            // after it.
            desc = MessageFormat.format(desc, action, "!=", new Integer(pos + 1));
            throw new ContractSyntaxException(desc);
         case '$':
            m = PATTERN_VAR.matcher(str);
            // A $ that does not start a well-formed ${...}, such as $x or ${}, is reported at the
            // 1-based position of the $.
            if (m.find(pos) && m.start() == pos) {
               String var = m.group();
               pos += var.length();
               return createToken(24, var);
            } else {
               desc = getErrorBundle().getString("Error.InvalidVariableAtPos.fmt.txt");
               desc = MessageFormat.format(desc, action, new Integer(pos + 1));
               throw new ContractSyntaxException(desc);
            } 
         case '=':
            pos++;
            if (pos < len) {
               // Look for == or =~
               if (str.charAt(pos) == '=') {
                  pos++;
                  return createToken(5, "==");
               } else if (str.charAt(pos) == '~') {
                  pos++;
                  return createToken(17, "=~");
               }
            }
            
            // Illegal token
            desc = getErrorBundle().getString("Error.ExpectedTokenAtPos.fmt.txt");
            desc = MessageFormat.format(desc, action, "==", new Integer(pos + 1));
            throw new ContractSyntaxException(desc);
         case '>':
            // Look for > or >=
            pos++;
            // Two-character operators are checked first, so >= is never split into > and =.
            if (pos < len && str.charAt(pos) == '=') {
               pos++;
               return createToken(7, ">=");
            }
            return createToken(6, ">");
         case '<':
            // Look for < or <=
            pos++;
            if (pos < len && str.charAt(pos) == '=') {
               pos++;
               return createToken(13, "<=");
            }
            return createToken(12, "<");
         case '&':
            // Look for & or &&
            pos++;
            if (pos < len && str.charAt(pos) == '&') {
               pos++;
               return createToken(9, "&&");
            }
            return createToken(2, "&");
         case '|':
            // Look for | or ||
            pos++;
            if (pos < len && str.charAt(pos) == '|') {
               pos++;
               return createToken(10, "||");
            }
            return createToken(3, "|");
         case '"':
         case '\'':
            m = PATTERN_STRING.matcher(str);
            // An unterminated quote has no match starting at the cursor and is reported at the
            // quote's position.
            if (m.find(pos) && m.start() == pos) {
               String var = m.group();
               pos += var.length();
               return createToken(20, var);
            } else {
               desc = getErrorBundle().getString("Error.InvalidStringAtPos.fmt.txt");
               desc = MessageFormat.format(desc, action, new Integer(pos + 1));
               throw new ContractSyntaxException(desc);            
            }
         default:
            // Is it an integer?
            if (Character.isDigit(ch)) {
               m = PATTERN_INT.matcher(str);
               if (m.find(pos) && m.start() == pos) {
                  String var = m.group();
                  pos += var.length();
                  return createToken(8, var);
               } else {
                  desc = getErrorBundle().getString("Error.ExpectedTokenAtPos.fmt.txt");
                  desc = MessageFormat.format(desc, action, "integer", new Integer(pos + 1));
                  throw new ContractSyntaxException(desc);
               }
            }
            
            // Present error message
            desc = getErrorBundle().getString("Error.InvalidInputAtPos.fmt.txt");
            // Any other character, such as a letter outside a variable or string, is reported at
            // its 1-based position.
            desc = MessageFormat.format(desc, action, new Integer(pos + 1));
            throw new ContractSyntaxException(desc);      
      }
   }
}
