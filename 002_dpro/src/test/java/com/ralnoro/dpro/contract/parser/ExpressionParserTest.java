/*
 * Tests how ExpressionScanner splits expression text into tokens, and how ExpressionParser
 * evaluates boolean and integer expressions and words its errors. scan() collects each token as
 * "type:lexeme" until the end-of-stream token, test() evaluates a boolean expression under the
 * context name "if", and assertError() checks the exact message a lambda throws. Variables come
 * from the vars map through a proxy ContractSession, so each test fills vars before it evaluates.
 * JUnit 4 builds a new instance for each test method, so vars starts empty every time.
 */
package com.ralnoro.dpro.contract.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.dpro.common.ContractSyntaxException;
import com.ralnoro.dpro.controller.ContractSession;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The expressions of the if/while/until/when tests, the "if" attributes and set's eval:
 * the tokens ExpressionScanner cuts, and the values and errors of ExpressionParser.
 */
public class ExpressionParserTest implements ExpressionTokenTypes {

   /**
    * Read by the proxy session on every lookup. An unset name yields null here.
    */
   private final Map<String, String> vars = new HashMap<String, String>();

   /** A session that only knows variables; the parser asks it for whole ${name} lexemes. */
   private final ContractSession session = (ContractSession) Proxy.newProxyInstance(getClass().getClassLoader(),
         new Class[] { ContractSession.class }, (proxy, method, args) -> {
            // The proxy takes the first argument of every call as a String, whatever the method.
            String arg = (String) args[0];
            // getVariableValue receives a bare name and returns the stored value, or null when the
            // name is unset.
            if (method.getName().equals("getVariableValue")) {
               return vars.get(arg);
            }
            // Any other method receives a whole lexeme. The two characters of "${" and the closing
            // brace are cut off to get the name, so "${ab}" becomes substring(2, 4) = "ab".
            // String.valueOf turns an unset name into the text "null".
            return String.valueOf(vars.get(arg.substring(2, arg.length() - 1)));
         });

   private final ExpressionParser parser = ExpressionParser.getInstance();

   private boolean test(String expression) throws ContractSyntaxException {
      // The second argument is the context name, which prefixes every error message, as in "if:
      // ...".
      return parser.parseBooleanExpression(expression, "if", session);
   }

   private static List<String> scan(String text) throws ContractSyntaxException {
      ExpressionScanner scanner = new ExpressionScanner(text);
      List<String> tokens = new ArrayList<String>();
      // The end-of-stream token ends the loop and is not added, so the list holds only real
      // tokens.
      for (ExpressionToken t = scanner.nextToken("if"); t.type != TOKEN_EOS; t = scanner.nextToken("if")) {
         // Type and lexeme are joined so that one list comparison checks both.
         tokens.add(t.type + ":" + t.lexeme);
      }
      return tokens;
   }

   private static void assertError(String expectedMessage, Expression expression) {
      try {
         expression.run();
         // fail() throws AssertionError, which the catch below does not take, so a missing
         // exception fails the test.
         fail("no error for " + expectedMessage);
      }
      catch (ContractSyntaxException e) {
         assertEquals(expectedMessage, e.getMessage());
      }
   }

   /**
    * Unlike Runnable, this interface lets the lambdas throw the checked ContractSyntaxException.
    */
   private interface Expression {
      void run() throws ContractSyntaxException;
   }

   @Test
   public void scannerCutsOperatorsNumbersStringsAndVariables() throws Exception {
      // After -ne, "-12" is one integer token. Between two operands in "5 - 3", the minus is a
      // subtract token.
      assertEquals(List.of(TOKEN_VAR + ":${a.b_1}", TOKEN_STRING_EQ + ":-eq", TOKEN_STRING + ":'x y'",
            TOKEN_LOGICAL_OR + ":||", TOKEN_STRING + ":\"q\\\"t\"", TOKEN_STRING_NE + ":-ne", TOKEN_INT + ":-12"),
            scan(" ${a.b_1} -eq 'x y' || \"q\\\"t\" -ne -12 "));
      assertEquals(List.of(TOKEN_INT + ":5", TOKEN_SUBTRACT + ":-", TOKEN_INT + ":3", TOKEN_BITWISE_AND + ":&",
            TOKEN_LOGICAL_AND + ":&&", TOKEN_BITWISE_OR + ":|", TOKEN_REGEX_MATCHES + ":=~", TOKEN_REGEX_DOESNT_MATCH + ":!~"),
            scan("5 - 3 & && | =~ !~"));
      assertEquals(List.of(TOKEN_EQ + ":==", TOKEN_NE + ":!=", TOKEN_LTE + ":<=", TOKEN_LT + ":<", TOKEN_GTE + ":>=",
            TOKEN_GT + ":>", TOKEN_ADD + ":+", TOKEN_MULTIPLY + ":*", TOKEN_DIVIDE + ":/", TOKEN_MOD + ":%",
            TOKEN_LPAREN + ":(", TOKEN_RPAREN + ":)"), scan("== != <= < >= > + * / % ( )"));

      // Positions count from 1. For a lone = or !, the position is the character where the second
      // character was expected: in "1 = 2" that is the space at 4, in "!x" the x at 2.
      assertError("if: expected == at position 4.", () -> scan("1 = 2"));
      assertError("if: expected != at position 2.", () -> scan("!x"));
      assertError("if: invalid variable reference at position 1.", () -> scan("$a"));
      assertError("if: invalid or unterminated string at position 6.", () -> scan("${a} 'open"));
      assertError("if: invalid input at position 1.", () -> scan("#"));
   }

   @Test
   public void comparisonsOfStringsIntegersAndRegexes() throws Exception {
      vars.put("s", "abc");
      vars.put("t", "abc");
      vars.put("n", "7");
      vars.put("m", "10");
      vars.put("re", "^a.c$");

      // String comparison accepts single- or double-quoted literals or variables on the right
      // side.
      assertTrue(test("${s} -eq 'abc'") && test("${s} -eq \"abc\"") && test("${s} -eq ${t}") && test("${s} -ne 'ABC'"));
      assertFalse(test("${s} -ne ${t}") || test("${s} -eq 'ab'"));

      assertTrue(test("${n} == 7") && test("${n} != 8") && test("${n} < ${m}") && test("${n} <= 7")
            && test("${m} > ${n}") && test("${m} >= 10") && test("${n} > -1"));
      assertFalse(test("${n} == 8") || test("${m} < 10") || test("${n} >= ${m}"));
      // a variable that holds no integer (or is not set) makes the comparison false
      assertFalse(test("${s} == 0") || test("${s} != 0") || test("${unset} < 1") || test("${n} == ${s}"));

      // =~ succeeds when the pattern is found anywhere in the value, so 'b' matches "abc". Anchors
      // such as ^ are needed to tie the match to an end.
      assertTrue(test("${s} =~ 'b'") && test("${s} =~ ${re}") && test("${s} !~ '^b'") && test("${t} !~ 'z'"));
      assertFalse(test("${s} =~ '^b'") || test("${s} !~ ${re}"));

      // a lone variable tests whether it is set
      assertTrue(test("${s}"));
      // An unset variable on its own is false, while a set one ("abc") is true.
      assertFalse(test("${unset}"));
   }

   @Test
   public void andOrJoinTermsAndAndStopsAtAFalseTerm() throws Exception {
      vars.put("n", "1");
      assertTrue(test("${n} == 1 && ${n} -eq '1' && ${n} =~ '1'"));
      assertFalse(test("${n} == 1 && ${n} == 2"));
      assertTrue(test("${n} == 2 || ${n} == 1"));
      assertTrue(test("${n} == 1 || ${n} == 2"));
      assertFalse(test("${n} == 2 || ${n} == 3"));
      // a false && term skips the rest of its && chain, but not a || after it
      assertTrue(test("${n} == 2 && ${n} == 1 || ${n} == 1"));
      assertFalse(test("${n} == 2 && ${n} == 1 || ${n} == 3"));
      // Bad input after a true && term still raises an error, so the rest of the text is not
      // skipped.
      assertError("if: invalid input at position 2.", () -> test("${n} == 1 && this is no expression"));
   }

   @Test
   public void booleanSyntaxErrors() {
      vars.put("s", "x");
      // The left side of a comparison must be a variable. A literal there is rejected, and the
      // message quotes it as written.
      assertError("if: expected a variable but found 'abc'.", () -> test("'abc' -eq ${s}"));
      assertError("if: expected a variable but found 1.", () -> test("1 == ${s}"));
      assertError("if: unexpected token +.", () -> test("${s} + 1"));
      // The operator decides the kind of right operand: -eq rejects an integer, and == (next line)
      // rejects a quoted string.
      assertError("if: expected a string or a variable but found 1.", () -> test("${s} -eq 1"));
      assertError("if: expected an integer or a variable but found 'a'.", () -> test("${s} == 'a'"));
      assertError("if: expected a string or a variable but found 3.", () -> test("${s} =~ 3"));
      // Two terms with nothing between them are rejected, and so is the bitwise & on the next
      // line, since only && and || join terms.
      assertError("if: expected && or || but found ${s}.", () -> test("${s} -eq 'x' ${s}"));
      assertError("if: expected && or || but found &.", () -> test("${s} -eq 'x' & ${s}"));
      try {
         test("${s} =~ '('");
         fail("invalid regex accepted");
      }
      catch (ContractSyntaxException e) {
         // Only the prefix is fixed, because the rest of the message carries the regular
         // expression error text.
         assertTrue(e.getMessage(), e.getMessage().startsWith("if: ( is not a valid regular expression: "));
      }
   }

   @Test
   public void integerExpressions() throws Exception {
      vars.put("i", "17");
      vars.put("j", "5");
      vars.put("s", "x");
      // The context name "set" takes the place of "if" in the messages below.
      assertEquals(17, parser.parseIntegerExpression("${i}", "set", session));
      assertEquals(-4, parser.parseIntegerExpression("-4", "set", session));
      assertEquals(22, parser.parseIntegerExpression("${i} + ${j}", "set", session));
      assertEquals(12, parser.parseIntegerExpression("${i} - ${j}", "set", session));
      assertEquals(85, parser.parseIntegerExpression("${i} * ${j}", "set", session));
      // Integer division truncates: 17 / 5 = 3, and 17 % 5 = 2 on the next line.
      assertEquals(3, parser.parseIntegerExpression("${i} / ${j}", "set", session));
      assertEquals(2, parser.parseIntegerExpression("${i} % ${j}", "set", session));
      // The second minus starts the integer literal -3, so the result is 17 - (-3) = 20.
      assertEquals(20, parser.parseIntegerExpression("${i} - -3", "set", session));

      assertError("set: x is not a valid integer.", () -> parser.parseIntegerExpression("${s} + 1", "set", session));
      assertError("set: x is not a valid integer.", () -> parser.parseIntegerExpression("1 + ${s}", "set", session));
      assertError("set: unexpected end of the expression.", () -> parser.parseIntegerExpression("1 +", "set", session));
      assertError("set: expected an arithmetic operator (+, -, *, / or %) but found ==.",
            () -> parser.parseIntegerExpression("1 == 1", "set", session));
      // With no space, "-1" scans as a negative literal rather than a subtraction, so no operator
      // follows ${i}.
      assertError("set: expected an arithmetic operator (+, -, *, / or %) but found -1.",
            () -> parser.parseIntegerExpression("${i}-1", "set", session));
      assertError("set: expected a variable but found *.", () -> parser.parseIntegerExpression("1 + *", "set", session));
      vars.put("zero", "0");
      // The message repeats the divisor's lexeme: "0" here, "${zero}" on the next line, where % is
      // checked the same way.
      assertError("set: division by zero (0).", () -> parser.parseIntegerExpression("${i} / 0", "set", session));
      assertError("set: division by zero (${zero}).", () -> parser.parseIntegerExpression("${i} % ${zero}", "set", session));
   }
}
