package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.controller.ContractSession;

import org.jdom.Element;

/**
 * Parses its children once when the condition evaluates to false.
 */
public class
UnlessNodeHandler
  extends IfNodeHandler
{
  public static final String HANDLED_NODE_TYPE="unless";

  public
  UnlessNodeHandler()
  {
    super(HANDLED_NODE_TYPE);
  }

  /**
   * Wraps the condition in results that parse the children only when it is false.
   */
  protected NodeHandlerResults
  createNodeHandlerResults(Element node, boolean evaluatedValue)
  {
    return new UnlessNodeHandlerResults(evaluatedValue);
  }

  protected class
  UnlessNodeHandlerResults
    extends IfNodeHandlerResults_15
  {
    public
    UnlessNodeHandlerResults(boolean evaluatedValue)
    {
      super(evaluatedValue);
    }

    /**
     * Always true, so the decision falls entirely to getShouldParseChildren.
     */
    public boolean
    getCouldParseChildren(ContractSession session)
    {
      return true;
    }

    public boolean
    getShouldParseChildren(ContractSession s, int iter)
      throws InvalidContractException
    {
      // one-chance to parse children if value is false
      return((iter==1)&&!evaluatedValue);
    }

  } // class UnlessNodeHandlerResults

} // class UnlessNodeHandler
