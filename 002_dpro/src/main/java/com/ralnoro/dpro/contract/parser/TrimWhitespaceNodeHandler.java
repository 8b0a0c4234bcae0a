/*
 * Removes leading and/or trailing whitespace from a session variable's value and stores the result
 * either back in that variable or in resultVar. The leading and trailing attributes are each read
 * through ensureBoolean, and each decides whether one end is trimmed.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import org.jdom.Element;

public class
TrimWhitespaceNodeHandler
  extends AbstractActionNodeHandler
{
  public static final String HANDLED_NODE_TYPE="trimWhitespace";

  private static final String ATTR_LEADING="leading";
  private static final String ATTR_RESULT_VAR="resultVar";
  private static final String ATTR_TRAILING="trailing";
  private static final String ATTR_VARIABLE="variable";

  public
  TrimWhitespaceNodeHandler()
  {
    super(HANDLED_NODE_TYPE);
  }

  public NodeHandlerResults
  handleNode(Element node, ContractRunner runner, ContractSession session,
             File contract)
    throws IOException, RemoteException, InvalidContractException,
           NodeHandlerException
  {
    String orig=node.getAttributeValue(ATTR_VARIABLE);
    String varName=getVariableNameChecked(orig, true, session, runner,
      contract);
    // Without resultVar, the trimmed value overwrites the source variable.
    String resultVarName=varName;

    orig=node.getAttributeValue(ATTR_RESULT_VAR);
    if(orig!=null)
    {
      resultVarName=getVariableNameChecked(orig, false, session, runner,
        contract);
    }

    orig=node.getAttributeValue(ATTR_LEADING);
    String leadingStr=session.replaceVariables(orig);
    boolean leading=runner.ensureBoolean(leadingStr, getHandledNodeType(),
      ATTR_LEADING, orig);

    orig=node.getAttributeValue(ATTR_TRAILING);
    String trailingStr=session.replaceVariables(orig);
    boolean trailing=runner.ensureBoolean(trailingStr, getHandledNodeType(),
      ATTR_TRAILING, orig);

    String varValue=session.getVariableValue(varName);

    int start=0;
    int len=varValue.length();
    if(leading)
    {
      // Any character at or below a space (code points 0 to 32) counts as whitespace, so tabs,
      // newlines and other control characters are trimmed too.
      for(; start<len&&varValue.charAt(start)<=' '; ++start)
      {
      }
    }
    if(trailing)
    {
      // The start<len test keeps the two scans from crossing: for an all-space value the leading
      // scan already reaches len, and the result is empty. For two spaces, ab, a space and a
      // newline with both flags on, start becomes 2 and len becomes 4, giving ab.
      for(; start<len&&varValue.charAt(len-1)<=' '; --len)
      {
      }
    }
    // substring is taken only when something was actually removed.
    if(start>0||len<varValue.length())
    {
      varValue=varValue.substring(start, len);
    }
    session.setVariableValue(resultVarName, varValue);
    return new DefaultNodeHandlerResults();
  }
} // class TrimWhitespaceNodeHandler
