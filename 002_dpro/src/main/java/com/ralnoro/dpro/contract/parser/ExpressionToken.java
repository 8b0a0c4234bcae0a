/*
 * Pairs a type code from ExpressionTokenTypes with the exact matched text, delimiters included,
 * for evaluation and error messages.
 */
package com.ralnoro.dpro.contract.parser;

public class ExpressionToken {
  public int    type;
  public String lexeme;

  public ExpressionToken(int type, String lexeme) {
    this.type = type;
    this.lexeme = lexeme;
  }

  public String toString() {
    return "[ExpressionToken: type=" + this.type + ", lexeme=" + this.lexeme + "]";
  }
}
