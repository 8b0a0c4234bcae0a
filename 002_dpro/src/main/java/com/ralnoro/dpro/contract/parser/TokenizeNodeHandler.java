/*
 * Splits one string into tokens and stores each token in its own session variable, using either a
 * regular expression or literal delimiter text. handleNode reads and substitutes the node's
 * attributes, validates delimType, compiles the delimiter through the runner and passes the split
 * result to handleTokenize. handleTokenize writes the variables prefix0, prefix1 and so on and,
 * when countVar is given, the token count. The protected constructor lets a subclass reuse this
 * logic under another node name, and that name then appears in its error messages.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContractSyntaxException;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * Splits a string into tokens stored in numbered session variables.
 */
public class
TokenizeNodeHandler
  extends AbstractActionNodeHandler
{
  public static final String HANDLED_NODE_TYPE="tokenize";

  /**
   * These are the two accepted delimType values; isValidDelimType compares them case-sensitively,
   * so a value such as Regex is rejected.
   */
  public static final String TYPE_REGEX="regex";
  public static final String TYPE_TEXT="text";

  protected static final String ATTR_TO_SPLIT="toSplit";

  protected static final String ATTR_DELIM_TYPE="delimType";
  protected static final String ATTR_DELIM="delimiter";
  protected static final String ATTR_IGNORE_CASE="ignoreCase";
  protected static final boolean DEFAULT_IGNORE_CASE=false;

  private static final String ATTR_TOKEN_PREFIX="tokenPrefix";

  protected static final String ATTR_COUNT_VAR="countVar";

  public
  TokenizeNodeHandler()
  {
    super(HANDLED_NODE_TYPE);
  }

  protected
  TokenizeNodeHandler(String handledNodeType)
  {
    super(handledNodeType);
  }

  public NodeHandlerResults
  handleNode(Element node, ContractRunner runner, ContractSession session,
             File contract)
    throws IOException, RemoteException, InvalidContractException,
           NodeHandlerException
  {
    String orig=node.getAttributeValue(ATTR_TO_SPLIT);
    String toSplit=session.replaceVariables(orig);

    orig=node.getAttributeValue(ATTR_TOKEN_PREFIX);
    String prefix=session.replaceVariables(orig);

    String countVar=null;
    orig=node.getAttributeValue(ATTR_COUNT_VAR);
    if(orig!=null)
    {
      countVar=getVariableNameChecked(orig, false, session, runner, contract);
    }

    // delimType is optional and defaults to text. When it is present, the check runs after
    // variable substitution, so the substituted value, not the raw attribute, must be one of the
    // two types.
    String type=TYPE_TEXT;
    orig=node.getAttributeValue(ATTR_DELIM_TYPE);
    if(orig!=null)
    {
      type=session.replaceVariables(orig);
      if(!isValidDelimType(type))
      {
        ResourceBundle msg=runner.getErrorBundle();
        String desc=msg.getString("Error.InvalidAttribute.fmt.txt");
        desc=MessageFormat.format(desc, getHandledNodeType(),
          ATTR_DELIM_TYPE, type, orig);
        throw new ContractSyntaxException(desc, contract);
      }
    }

    String origDelim=node.getAttributeValue(ATTR_DELIM);
    String delim=session.replaceVariables(origDelim);

    boolean ignoreCase=DEFAULT_IGNORE_CASE;
    orig=node.getAttributeValue(ATTR_IGNORE_CASE);
    if(orig!=null)
    {
      String value=session.replaceVariables(orig);
      ignoreCase=runner.ensureBoolean(value, getHandledNodeType(),
        ATTR_IGNORE_CASE, orig);
    }

    if(TYPE_REGEX.equals(type))
    {
      Pattern p=runner.getPattern(getHandledNodeType(), delim, origDelim,
        ATTR_DELIM, ignoreCase, contract);
      String[] tokens=p.split(toSplit);
      handleTokenize(tokens, prefix, session, countVar);
    }
    else if(TYPE_TEXT.equals(type))
    {
      // Quoting makes every character of the delimiter match literally, so a text delimiter of .
      // or | splits on that character instead of acting as a regex operator.
      String quoteDelim=Pattern.quote(delim);
      Pattern p=runner.getPattern(getHandledNodeType(), quoteDelim,
        origDelim, ATTR_DELIM, ignoreCase, contract);
      // Pattern.split drops trailing empty tokens, and it returns the whole input as one token
      // when the delimiter never matches. Splitting a,b,,c,, on a comma gives a, b, an empty token
      // and c, a count of 4; splitting an empty string gives a single empty token.
      String[] tokens=p.split(toSplit);
      handleTokenize(tokens, prefix, session, countVar);
    }

    return new DefaultNodeHandlerResults();
  }

  private int
  handleTokenize(String[] tokens, String prefix, ContractSession session,
                 String countVar)
  {
    // Variables left under the same prefix by an earlier, longer split are not cleared: after 5
    // tokens and then 3, tok3 and tok4 keep their older values.
    int count=(tokens==null?0:tokens.length);
    for(int i=0; i<count; ++i)
    {
      String tokenVar=prefix+i;
      session.setVariableValue(tokenVar, tokens[i]);
    }
    if(countVar!=null)
    {
      // The count is stored as its decimal text.
      session.setVariableValue(countVar, ""+count);
    }
    return count;
  }

  protected static final boolean
  isValidDelimType(String type)
  {
    boolean valid=false;
    if(type!=null)
    {
      valid=(TYPE_REGEX.equals(type)||TYPE_TEXT.equals(type));
    }
    return valid;
  }

} // class TokenizeNodeHandler
