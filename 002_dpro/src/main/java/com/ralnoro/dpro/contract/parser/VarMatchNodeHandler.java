/*
 * Tests a session variable against a regular expression and copies captured groups into other
 * variables. handleNode substitutes the pattern, result and ignoreCase attributes and collects the
 * captureGroup children into a map from group index text to variable name. It then matches with
 * find, and on a match handleMatchFound writes each mapped group. Any failure while resolving the
 * variable, compiling or matching is reported as an InvalidContractException from this class's own
 * bundle. When a result variable is named, it gets true or false.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

public class
VarMatchNodeHandler
  extends AbstractActionNodeHandler
{
  public static final String HANDLED_NODE_TYPE="varMatch";

  private static final String ATTR_VARIABLE="variable";
  private static final String ATTR_RESULT="result";
  private static final String ATTR_PATTERN="pattern";
  private static final String ATTR_IGNORE_CASE="ignoreCase";

  private static final String PARAM_GROUP="captureGroup";
  private static final String ATTR_GROUP_INDEX="group";
  private static final String ATTR_GROUP_VARIABLE="variable";

  private static final String MSG=
    "com.ralnoro.dpro.contract.parser.VarMatchNodeHandler";

  public
  VarMatchNodeHandler()
  {
    // The public constructor fixes the node name to varMatch; subclasses use the protected one to
    // register under another name.
    this(HANDLED_NODE_TYPE);
  }

  protected
  VarMatchNodeHandler(String handledNodeType)
  {
    super(handledNodeType);
  }

  /**
   * This separate bundle, named after the class, supplies the regex-application error; the
   * invalid-integer error uses the runner's bundle instead.
   */
  protected ResourceBundle
  getErrorBundle()
  {
    return ResourceBundle.getBundle(MSG);
  }

  protected void
  handleMatchFound(ContractRunner runner, ContractSession session,
    Matcher m, Map groups, File contract)
    throws InvalidContractException
  {
    for(Iterator i=groups.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry entry=(Map.Entry)i.next();
      String key=(String)entry.getKey();
      int index=0;
      try
      {
        // Keys are the substituted group attribute text, so a non-numeric value such as first is
        // rejected here. handleNode then catches that exception and reports it again through the
        // Error.ApplyingRegEx message.
        index=Integer.parseInt(key);
      } catch(NumberFormatException nfe)
      {
        ResourceBundle msg=runner.getErrorBundle();
        String desc=msg.getString("Error.InvalidInteger.fmt.txt");
        desc=MessageFormat.format(desc, getHandledNodeType(), key);
        throw new InvalidContractException(desc, contract);
      }

      String varName=(String)entry.getValue();
      // Indexes above groupCount set the variable to null instead of failing. With pattern
      // ([a-z]+)(\d+) on ab12, group 0 gives ab12, group 1 gives ab, group 2 gives 12 and group 3
      // gives null. A negative index makes m.group throw, and handleNode catches that as well.
      if(index<=m.groupCount())
      {
        session.setVariableValue(varName, m.group(index));
      }
      else
      {
        session.setVariableValue(varName, null);
      }
    }
  }

  public NodeHandlerResults
  handleNode(Element node, ContractRunner runner, ContractSession session,
             File contract)
    throws IOException, RemoteException, InvalidContractException,
    NodeHandlerException
  {
    String origPattern=node.getAttributeValue(ATTR_PATTERN);
    String pattern=session.replaceVariables(origPattern);

    String resVar=node.getAttributeValue(ATTR_RESULT);
    resVar=session.replaceVariables(resVar);
    
    String origVarName=node.getAttributeValue(ATTR_VARIABLE);

    String strIgnoreCase=node.getAttributeValue(ATTR_IGNORE_CASE);
    strIgnoreCase=session.replaceVariables(strIgnoreCase);
    boolean ignoreCase=runner.ensureBoolean(strIgnoreCase,
      getHandledNodeType(), ATTR_IGNORE_CASE,
      node.getAttributeValue(ATTR_IGNORE_CASE));

    // The map is keyed by index text, so when two captureGroup children share a group value, only
    // the later variable is kept. Because it is a HashMap, the groups are written in no fixed
    // order.
    Map groups=new HashMap();
    List children=node.getChildren(PARAM_GROUP);

    for(Iterator i=children.iterator(); i.hasNext();)
    {
      Element elem=(Element)i.next();
      String strIndex=elem.getAttributeValue(ATTR_GROUP_INDEX);
      strIndex=session.replaceVariables(strIndex);
      String var=elem.getAttributeValue(ATTR_GROUP_VARIABLE);
      var=session.replaceVariables(var);
      groups.put(strIndex, var);
    }
    boolean matchFound=false;
    try
    {
      String varName=getVariableNameChecked(origVarName, true, session,
        runner, contract);
      String varValue=session.getVariableValue(varName);
      Pattern p=runner.getPattern(getHandledNodeType(), pattern,
        origPattern, ATTR_PATTERN, ignoreCase, contract);
      Matcher m=p.matcher(varValue);
      // find looks for the first match anywhere in the value, not a match of the whole value: \d+
      // on ab12 matches 12.
      matchFound=m.find();
      if(matchFound)
      {
        handleMatchFound(runner, session, m, groups, contract);
      }
    }
    catch(Exception e)
    {
      // When an exception has no message, its toString is used as the text instead.
      ResourceBundle msg=getErrorBundle();
      String desc=msg.getString("Error.ApplyingRegEx.fmt.txt");
      String text=e.getMessage();
      if(text==null)
      {
        text=e.toString();
      }
      desc=MessageFormat.format(desc, getHandledNodeType(), text);
      throw new InvalidContractException(desc, contract);
    }
    // This line is reached only when no exception was thrown, so on error the result variable
    // keeps its earlier value. The flag is stored as the text true or false.
    if(resVar!=null)
    {
      session.setVariableValue(resVar, ""+matchFound);
    }

    DefaultNodeHandlerResults res=new DefaultNodeHandlerResults();
    return res;
  }
} // class VarMatchNodeHandler
