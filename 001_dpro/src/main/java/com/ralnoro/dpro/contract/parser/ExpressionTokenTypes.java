/*
 * Gives each kind of token a distinct int code that ExpressionScanner assigns and ExpressionParser
 * switches on. Both classes implement this interface so they can use the codes without
 * qualification. ExpressionToken.toString prints the bare number, so the codes map back to names
 * only through this table.
 */
package com.ralnoro.dpro.contract.parser;

/**
 * Types of expression tokens
 */
public interface ExpressionTokenTypes {
  /**
   * Produced by the scanner at end of input, always with a null lexeme.
   */
  public static final int TOKEN_EOS          = 0;

  public static final int TOKEN_ADD          = 1;
  public static final int TOKEN_BITWISE_AND  = 2;
  public static final int TOKEN_BITWISE_OR   = 3;
  public static final int TOKEN_DIVIDE       = 4;
  public static final int TOKEN_EQ           = 5;
  public static final int TOKEN_GT           = 6;
  public static final int TOKEN_GTE          = 7;
  public static final int TOKEN_INT          = 8;
  public static final int TOKEN_LOGICAL_AND  = 9;
  public static final int TOKEN_LOGICAL_OR   = 10;
  public static final int TOKEN_LPAREN       = 11;
  public static final int TOKEN_LT           = 12;
  public static final int TOKEN_LTE          = 13;
  public static final int TOKEN_MOD          = 14;
  public static final int TOKEN_MULTIPLY     = 15;
  public static final int TOKEN_NE           = 16;
  public static final int TOKEN_RPAREN       = 17;
  public static final int TOKEN_STRING       = 18;
  public static final int TOKEN_STRING_EQ    = 19;
  public static final int TOKEN_STRING_NE    = 20;
  public static final int TOKEN_SUBTRACT     = 21;
  public static final int TOKEN_VAR          = 22;

}
