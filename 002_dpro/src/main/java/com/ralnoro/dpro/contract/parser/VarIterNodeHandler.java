/*
 * Loops over session variable names. handleNode resolves the loop variable, reads
 * includeReadOnlyVars and an optional regex that filters names, and fetches the matching names
 * once. The results object then drives the loop: getShouldParseChildren sets the loop variable to
 * one name per iteration and stops when the names run out.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * Execute child nodes for each variable in session.
 */
public class
VarIterNodeHandler
  extends AbstractActionNodeHandler
{
  public static final String HANDLED_NODE_TYPE="varIter";

  private static final String ATTR_VARIABLE="variable";
  private static final String ATTR_INCLUDE_READ_ONLY="includeReadOnlyVars";
  private static final String ATTR_MATCHING_REGEX="matchingRegex";
  private static final String ATTR_MATCHING_REGEX_IGNORE_CASE=
    "matchingRegexIgnoreCase";

  public
  VarIterNodeHandler()
  {
    super(HANDLED_NODE_TYPE);
  }

  /**
   * This protected hook lets a subclass supply its own results object for the same name list.
   */
  protected NodeHandlerResults
  createNodeHandlerResults(String var, String[] varNames)
  {
    return new VarIterNodeHandlerResults(var, varNames);
  }

  public NodeHandlerResults
  handleNode(Element node, ContractRunner runner, ContractSession session,
             File contract)
    throws IOException, RemoteException, InvalidContractException,
           NodeHandlerException
  {
    String orig=node.getAttributeValue(ATTR_VARIABLE);
    String var=getVariableNameChecked(orig, false, session, runner, contract);

    boolean includeReadOnly=false;
    orig=node.getAttributeValue(ATTR_INCLUDE_READ_ONLY);
    if(orig!=null)
    {
      String value=session.replaceVariables(orig);
      includeReadOnly=runner.ensureBoolean(value, getHandledNodeType(),
        ATTR_INCLUDE_READ_ONLY, orig);
    }

    // p stays null when no matchingRegex is given, and matchingRegexIgnoreCase is read only when a
    // regex is present.
    Pattern p=null;
    orig=node.getAttributeValue(ATTR_MATCHING_REGEX);
    if(orig!=null)
    {
      String origRegex=orig;
      String regex=session.replaceVariables(orig);

      boolean ignoreCase=false;
      orig=node.getAttributeValue(ATTR_MATCHING_REGEX_IGNORE_CASE);
      if(orig!=null)
      {
        String value=session.replaceVariables(orig);
        ignoreCase=runner.ensureBoolean(value, getHandledNodeType(),
          ATTR_MATCHING_REGEX_IGNORE_CASE, orig);
      }

      p=runner.getPattern(getHandledNodeType(), regex, origRegex,
        ATTR_MATCHING_REGEX, ignoreCase, contract);
    }

    // The names are fetched once here, so variables that the children create or remove during the
    // loop do not change which names are visited.
    String[] vars=session.getVariableNames(includeReadOnly, p);
    NodeHandlerResults res=createNodeHandlerResults(var, vars);
    return res;
  }

  // ==========================================================
  static class
  VarIterNodeHandlerResults
    extends DefaultNodeHandlerResults
  {
    /**
     * Name of the loop variable that receives each entry of varNames.
     */
    String var;
    String[] varNames;

    public
    VarIterNodeHandlerResults(String var, String[] varNames)
    {
      this.var=var;
      this.varNames=varNames;
    }

    /**
     * Sets the loop variable to the next variable name, starting
     * with the first one on iteration 1.
     */
    public boolean
    getShouldParseChildren(ContractSession s, int iter)
      throws InvalidContractException
    {
      // iter counts from 1, so it is shifted to an array index. With names a and b, iteration 1
      // sets the variable to a, iteration 2 sets it to b, and iteration 3 returns false without
      // touching the variable. An empty array stops the loop at iteration 1.
      --iter;
      boolean shouldParse=false;
      if(iter<varNames.length)
      {
        String value=varNames[iter];
        s.setVariableValue(var, value);
        shouldParse=true;
      }
      return shouldParse;
    }

  } // class VarIterNodeHandlerResults

} // class VarIterNodeHandler
