package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FilterSet;
import com.ralnoro.dpro.common.FilterSetImpl;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.jdom.Element;

/**
 * Handles the "filterSet" node: builds token-to-value filters from inline filter children and from
 * properties files, then registers them in the session under the node's id.
 */
public class FilterSetNodeHandler extends AbstractContractNodeHandler {

  /**
   * Node handled by this handler.
   */
  public static final String HANDLED_NODE_TYPE = "filterSet";
  
  /**
   * Attribute denoting the beginning token for marking a filter.
   */
  private static final String ATTR_BEGIN_TOKEN = "beginToken";
  
  /**
   * Attribute denoting the ending token for marking a filter.
   */
  private static final String ATTR_END_TOKEN = "endToken";
    
  /**
   * Attribute name for the ID attribute.
   */
  private static final String ATTR_ID = "id";

  /**
   * Attribute denoting the token of a filter.
   */
  private static final String ATTR_FILTER_TOKEN = "token";

  /**
   * Attribute denoting the value. Can also be given as child text of filter element.
   */
  private static final String ATTR_FILTER_VALUE = "value";
    
  /**
   * Attribute denoting whether to recurse during filter application.
   */
  private static final String ATTR_RECURSE = "recurse";
  
  /**
   * Child filter parameter node name.
   */
  private static final String PARAM_FILTER = "filter";
  
  /**
   * Child filters file parameter node name.
   */
  private static final String PARAM_FILTERS_FILE = "filtersFile";
    
  
  public FilterSetNodeHandler() {
    super(HANDLED_NODE_TYPE);
  }
  

  @Override
  public NodeHandlerResults handleNode(Element node, ContractRunner runner,
      ContractSession session, File contract) throws IOException,
      RemoteException, InvalidContractException, NodeHandlerException {
    
    // The filter set is built fully before the id is read, so a parse failure registers nothing.
    FilterSet fs = FilterSetNodeHandler.getFilterSet(node, getHandledNodeType(), runner, session, contract);
    
    String id = node.getAttributeValue(ATTR_ID);
    id = session.replaceVariables(id);
    session.addFilterSet(id, fs);
    
    return new DefaultNodeHandlerResults();
    
  }
  
  public static FilterSet getFilterSet(Element elem, String handledNodeType, ContractRunner runner, ContractSession session, File contract) throws IOException, InvalidContractException {

    FilterSetImpl fs = new FilterSetImpl();
    
    // Begin and end tokens are set only when the attributes are present; otherwise FilterSetImpl
    // keeps its own defaults.
    String beginToken = elem.getAttributeValue(ATTR_BEGIN_TOKEN);
    if (beginToken != null) {
      beginToken = session.replaceVariables(beginToken);
      fs.setBeginToken(beginToken);
    }
    
    String endToken = elem.getAttributeValue(ATTR_END_TOKEN);
    if (endToken != null) {
      endToken = session.replaceVariables(endToken);
      fs.setEndToken(endToken);
    }

    // recurse is false unless the attribute is present and resolves to true.
    boolean recurse = false;
    String orig = elem.getAttributeValue(ATTR_RECURSE);
    if (orig != null) {
      String temp = session.replaceVariables(orig);
      recurse = runner.ensureBoolean(temp, handledNodeType, ATTR_RECURSE, orig);
    }
    
    Iterator i = elem.getChildren().iterator();
    while (i.hasNext()) {
      Element child = (Element) i.next();
      String name = child.getName();
      
      if (PARAM_FILTER.equals(name)) {

        boolean doAdd = checkIfAttribute(child, handledNodeType, session, contract);  
        if (doAdd) {
          String token = child.getAttributeValue(ATTR_FILTER_TOKEN);
          token = session.replaceVariables(token);
          
          String value = child.getAttributeValue(ATTR_FILTER_VALUE);
          // A present "value" attribute wins over child text, even when it is empty; text is used
          // only when the attribute is absent.
          if (value == null)
            value = child.getText();
          value = session.replaceVariables(value);
          
          fs.addFilter(token, value);
        }
        
      } else if (PARAM_FILTERS_FILE.equals(name)) {
        // need to read filters from the given properties file.
        
        boolean doAdd = checkIfAttribute(child, handledNodeType, session, contract);  
        if (!doAdd)
          continue;
        
        // filtersFile defaults to the session's default container, not to a container taken from
        // this node.
        ContainerContext cc = session.getDefaultContainer();
        orig = child.getAttributeValue("container");
        if (orig != null) {
          // The parent element's name, not handledNodeType, is passed as the node type.
          cc = getContainerContextChecked(elem.getName(), orig, session, runner, contract);
        }
        
        String fileName = child.getText();
        fileName = session.replaceVariables(fileName);
        
        InputStream in = DProUtil.getFileContents(cc, fileName);        
        BufferedInputStream bin = new BufferedInputStream(in);

        // Read the given properties file (NOTE: no support here for reading multiple files)        
        Properties props = new Properties();
        
        try {
          props.load(bin);
        } finally {
          bin.close();
        }
        
        // Loop through each property entry in the properties file and add to filter set.
        Iterator j = props.entrySet().iterator();
        // Properties is a hash table, so entries are added in no particular order, not in file
        // order.
        while (j.hasNext()) {
          Map.Entry entry = (Map.Entry) j.next();
          String token = (String) entry.getKey();
          String value = (String) entry.getValue();          
          // Values from the properties file are added as read, without variable replacement,
          // unlike inline filter values.
          fs.addFilter(token, value);
        }

      }

    }
    
    // recurse runs only after all inline and file filters have been added, so it sees all of them.
    if (recurse)
      fs.recurse();
    
    return fs;  
    
  }

  @Override
  public String getHandledNodeType() {
    return HANDLED_NODE_TYPE;
  }
  
}
