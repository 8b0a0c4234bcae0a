/*
 * Builds a filter set from a filterSet element and registers it in the contract session under the
 * element's id. getFilterSet reads the optional begin and end tokens, then walks the children,
 * keeping only filter elements whose conditional attributes allow them, and adds each token/value
 * pair after variable substitution. handleNode calls getFilterSet and then stores the result with
 * session.addFilterSet, so later nodes can reach the set by its id.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContractSyntaxException;
import com.ralnoro.dpro.common.FilterSet;
import com.ralnoro.dpro.common.FilterSetImpl;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Example node:
 * <filterSet id="" beginToken="^" endToken="$" > 
 *   <filter token="*" value=".*"/>
 * </filterSet>
 *  
 * For filter nodes, both attributes are required
 *  
 */
public class FilterSetNodeHandler implements ContractNodeHandler
{
  /*==========================================================================*
   * PUBLIC CONSTANTS 
   *==========================================================================*/
  public static final String HANDLED_NODE_TYPE = "filterSet"; //$NON-NLS-1$

  /*==========================================================================*
   * PRIVATE CONSTANTS 
   *==========================================================================*/
  private static final String ATTR_BEGIN_TOKEN = "beginToken"; //$NON-NLS-1$
  private static final String ATTR_END_TOKEN = "endToken"; //$NON-NLS-1$
  private static final String ATTR_ID = "id"; //$NON-NLS-1$
  private static final String ATTR_FILTER_TOKEN = "token"; //$NON-NLS-1$
  private static final String ATTR_FILTER_VALUE = "value"; //$NON-NLS-1$

  private static final String PARAM_FILTER = "filter"; //$NON-NLS-1$
  
  /*==========================================================================*
   * PUBLIC METHODS 
   *==========================================================================*/
  public static FilterSet getFilterSet(Element elem, ContractSession session) throws ContractSyntaxException
  {
    FilterSetImpl fs = new FilterSetImpl();
    String beginToken = elem.getAttributeValue(ATTR_BEGIN_TOKEN);
    // Each token is set only when its attribute is present; otherwise FilterSetImpl keeps the
    // value it was constructed with.
    if (beginToken != null)
    {
      beginToken = session.replaceVariables(beginToken);
      fs.setBeginToken(beginToken);
    }
    String endToken = elem.getAttributeValue(ATTR_END_TOKEN);
    if (endToken != null)
    {
      endToken = session.replaceVariables(endToken);
      fs.setEndToken(endToken);
    }
    
    Iterator i = elem.getChildren().iterator();
    while (i.hasNext())
    {
      Element child = (Element) i.next();
      String name = child.getName();
      
      // Children with any other name are skipped without error.
      if (PARAM_FILTER.equals(name))
      {
        // A false result skips only this filter. The contract argument is null because
        // getFilterSet is static and is given no contract file.
        boolean doAdd = FileSetNodeHandler.checkIfAttribute(child, HANDLED_NODE_TYPE, session, null);
        if (doAdd)
        {
          // Both token and value go through replaceVariables before the pair is added, so
          // variables in either are resolved while the set is built.
          String token = child.getAttributeValue(ATTR_FILTER_TOKEN);
          token = session.replaceVariables(token);
          
          String value = child.getAttributeValue(ATTR_FILTER_VALUE);
          value = session.replaceVariables(value);
          
          // Filters are added in the order their elements appear in the document.
          fs.addFilter(token, value);
        }
      }
    }
    
    return fs;
  } 

  /*
   * ContractNodeHandler implementation...
   */
  public NodeHandlerResults handleNode(
    Element node,
    ContractRunner runner,
    ContractSession session,
    File contract) throws IOException,
    RemoteException,
    InvalidContractException,
    NodeHandlerException
  {
    FilterSet fs = getFilterSet(node, session);
    // The id is read only after the set is built, and variable substitution lets one filterSet
    // element register under a name that depends on the session.
    String id = node.getAttributeValue(ATTR_ID);
    id = session.replaceVariables(id);
    session.addFilterSet(id, fs);
    
    return new DefaultNodeHandlerResults();
  }
}
