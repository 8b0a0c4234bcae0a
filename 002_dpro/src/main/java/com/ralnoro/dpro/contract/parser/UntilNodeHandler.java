package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.controller.ContractSession;

/**
 * Repeats its children until the test succeeds.
 */
public class
UntilNodeHandler
  extends WhileNodeHandler
{
  public static final String HANDLED_NODE_TYPE="until";

  /**
   * Reuses the while handling but negates the test, so children repeat while the test is false.
   */
  protected NodeHandlerResults
  createNodeHandlerResults(String test)
  {
    return new UntilNodeHandlerResults(test);
  }

  protected class
  UntilNodeHandlerResults
    extends WhileNodeHandlerResults
  {
    public
    UntilNodeHandlerResults(String test)
    {
      super(test);
    }

    public boolean
    getCouldParseChildren(ContractSession session)
    {
      // <until> should ALWAYS iterate at least once!
      return true;
    }

    public boolean
    getShouldParseChildren(ContractSession s, int iter)
      throws InvalidContractException
    {
      // evaluate WHILE and return the opposite
      return(!super.getShouldParseChildren(s, iter));
    }
  }

} // class UntilNodeHandler
