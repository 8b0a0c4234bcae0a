/*
 * Turns the child elements of a Format service node into entries in the shared params map that the
 * caller passes in. handleChildNodes dispatches each child: params goes through handleParamsNode
 * to handleParamNode, filesToFormat goes to handleFilesToFormatNode, and formatType is stored
 * directly. The container to format always ends up under "_ContainerToFormat". It comes either
 * from the filesToFormat element or, when that element is absent, from getContainer. Parameter
 * values are stored under keys prefixed with "_PARAM_", and file targets under "_filesToFormat",
 * "_fileListsToFormat" and "_fileSetsToFormat".
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.jdom.Element;

/**
 * Handler for the "Format" SAS internal service node type.
 * 
 */
public class FormatNodeHandler extends DefaultInternalServiceNodeHandler {

  /**
   * Value of a param's type attribute that makes handleParamNode resolve the text to an absolute
   * file path in the container.
   */
  public static final String PARAM_TYPE_LOCATION = "location";

  /**
   * Default param type, used when the type attribute is absent; the text is stored as given after
   * variable replacement.
   */
  public static final String PARAM_TYPE_VALUE = "value";
  
  private static final String PARAM_FILE = "file";

  public static final String PARAM_FILES_TO_FORMAT = "filesToFormat";

  public static final String PARAM_PARAM = "param";  
  
  public static final String PARAM_PARAMS = "params";
  
  private static final String ATTR_NAME = "name";

  private static final String ATTR_TYPE = "type";

  
  public FormatNodeHandler() {
    super("Format");
  }

  @Override
  protected void handleChildNodes(List childNodeList, ContractRunner runner, ContractSession session, File contract, SerializableMap params) throws IOException, InvalidContractException {
    // Records whether a filesToFormat child was seen, which decides whether the fallback container
    // is needed after the loop.
    boolean toFormatSpecified = false;
    
    Iterator iter = childNodeList.iterator();
    while (iter.hasNext()) {
      Element child = (Element) iter.next();      
      String name = child.getName();
      
      if (PARAM_PARAMS.equals(name)) {
        handleParamsNode(child, runner, session, contract, params);
        
      } else if (PARAM_FILES_TO_FORMAT.equals(name)) {
        handleFilesToFormatNode(child, runner, session, contract, params);
        toFormatSpecified = true;
        
      } else if ("formatType".equals(name)) {
        
        String type = child.getAttributeValue("type");
        type = session.replaceVariables(type);
        params.put("formatType", type);
        
      }
      
    }
    
    // When filesToFormat is present, handleFilesToFormatNode has already put its own container
    // under "_ContainerToFormat". The fallback therefore runs only in the other case, so it cannot
    // overwrite that choice.
    if (!toFormatSpecified) {
      // If files to format not specified, then inherited container context is used.
      ContainerContext cont = getContainer(session, getHandledNodeType(), params);
      params.put("_ContainerToFormat", cont);      
    }
  }
  
  protected void handleFilesToFormatNode(Element node, ContractRunner runner, ContractSession session, File contract, SerializableMap params) throws IOException, InvalidContractException {
    
    // Now need to get the container context
    String orig = node.getAttributeValue("container");
    ContainerContext cc = getContainerContextChecked(orig, session, runner, contract);
    // The container is stored before the children are read, so it is set even when no file,
    // fileListRef or fileSetRef child follows.
    params.put("_ContainerToFormat", cc);

    // Now walk through children which specify the files which will be formatted
    
    List fileList = null;
    // Each list stays null until its first matching child, so a kind of target that never appears
    // adds no key to params.
    List fileListList = null;
    List fileSetList = null;
    
    Iterator i = node.getChildren().iterator();
    while (i.hasNext()) {
      Element child = (Element) i.next();      
      String name = child.getName();
      
      if (PARAM_FILE.equals(name)) {
        
        // Children whose condition attributes evaluate false are skipped without error.
        if (!checkIfAttribute(child, session, contract))
          continue;
        
        orig = child.getText();
        String fileName = session.replaceVariables(orig);
        
        if (fileList == null)
          fileList = new ArrayList(1);
        
        fileList.add(fileName);
        
      } else if ("fileListRef".equals(name)) {
        
        if (!checkIfAttribute(child, session, contract))
          continue;
        
        orig = child.getAttributeValue("refId");
        FileList fl = getFileListChecked(orig, session, runner, contract, true);
        
        if (fileListList == null)
          fileListList = new ArrayList(1);
        
        fileListList.add(fl);

      } else if ("fileSetRef".equals(name)) {
        
        if (!checkIfAttribute(child, session, contract))
          continue;
        
        orig = child.getAttributeValue("refId");
        FileSet fs = getFileSetChecked(orig, session, runner, contract, true);
        
        if (fileSetList == null)
          fileSetList = new ArrayList(1);
        
        fileSetList.add(fs);
        
      }
      
    }
    
    // Transfer results into params.
    
    if (fileList != null && fileList.size() > 0) {
      // The lists become typed arrays, and each key is written only if its list is non-empty. For
      // example, two file children yield "_filesToFormat" as a two-element String array.
      String[] files = new String[fileList.size()];
      files = (String[]) (String[]) fileList.toArray(files);
      params.put("_filesToFormat", files);
    }
    
    if (fileListList != null && fileListList.size() > 0) {
      FileList[] fla = new FileList[fileListList.size()];
      fla = (FileList[]) (FileList[]) fileListList.toArray(fla);      
      params.put("_fileListsToFormat", fla);
    }

    if (fileSetList != null && fileSetList.size() > 0) {
      FileSet[] fsa = new FileSet[fileSetList.size()];
      fsa = (FileSet[]) (FileSet[]) fileSetList.toArray(fsa);      
      params.put("_fileSetsToFormat", fsa);
    }
    
  }
  
  protected void handleParamNode(Element node, ContractRunner runner, ContractSession session, File contract, SerializableMap params) throws IOException, InvalidContractException {

    if (!checkIfAttribute(node, session, contract))
      return;
    
    String orig = node.getAttributeValue(ATTR_NAME);
    String name = session.replaceVariables(orig);
    
    // A param element without a type attribute is treated as a plain value.
    String type = PARAM_TYPE_VALUE;
    String origType = node.getAttributeValue(ATTR_TYPE);
    if (origType != null)
      type = session.replaceVariables(origType);
    
    orig = node.getText();
    String value = session.replaceVariables(orig);
    
    if (PARAM_TYPE_VALUE.equals(type)) {
      // For example, name "width" with text "80" stores "80" under "_PARAM_width".
      params.put("_PARAM_" + name, value);
        
    } else if (PARAM_TYPE_LOCATION.equals(type)) {
      // Get the container context (or default used if not specified).
      ContainerContext cont = getContainer(session, getHandledNodeType(), params);
      
      // Now get the absolute location of the node
      String loc = value;
      
      try {
        // Resolves the text against the container from getContainer. Any failure is wrapped in an
        // InvalidContractException tied to the contract file.
        loc = cont.getAbsoluteFilePath(loc);
      } catch (Exception e) {
        throw new InvalidContractException(contract, e);
      }              
      
      params.put("_PARAM_" + name, loc);
      
    } else {
      // Any type other than value or location is rejected. The message is built from the node
      // type, the attribute name, the resolved type and the raw attribute text.
      ResourceBundle msg = runner.getErrorBundle();
      String desc = msg.getString("Error.InvalidAttribute.fmt.txt");
      desc = MessageFormat.format(desc, getHandledNodeType(), 
          ATTR_TYPE, type, origType);
      throw new InvalidContractException(desc);
    }
    
  }
    
  protected void handleParamsNode(Element node, ContractRunner runner, ContractSession session, File contract, SerializableMap params) throws IOException, InvalidContractException {
    
    Iterator i = node.getChildren().iterator();
    while (i.hasNext()) {
      Element child = (Element) i.next();
      String childName = child.getName();
      
      // Only param children are handled; other child elements of params are ignored.
      if (PARAM_PARAM.equals(childName)) {
        handleParamNode(child, runner, session, contract, params);        
      }
    }
  }
  
}
