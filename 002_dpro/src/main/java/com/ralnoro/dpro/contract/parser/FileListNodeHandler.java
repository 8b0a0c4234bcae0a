package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.ContractSyntaxException;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FileListImpl;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.jdom.Element;

/**
 * Handles the "fileList" contract node.  This node is used for explicitly
 * specifying a list of files in a contract.
 *
 */
public class FileListNodeHandler extends AbstractActionNodeHandler {

  /**
   * Node handled by this handler.
   */
  public static final String HANDLED_NODE_TYPE = "fileList";

  /**
   * Name of the ID attribute.
   */
  protected static final String ATTR_ID = "id";
  
  /**
   * Name of the addFromFile element.
   */
  private static final String CHILD_NODE_ADD_FROM_FILE = "addFromFile";
  
  /**
   * Name of the file element.
   */
  private static final String CHILD_NODE_FILE = "file";
  
  /**
   * Base name of the resource bundle that holds this handler's error texts, such as
   * "Error.EmptyFromFileSpecified.fmt.txt".
   */
  private static final String ERROR_MSG = "com.ralnoro.dpro.contract.parser.FileListNodeHandler";
  
  public FileListNodeHandler() {
    super(HANDLED_NODE_TYPE);
  }  

  /**
   * Lets a subclass register under its own node type while reusing the file list parsing below.
   */
  protected FileListNodeHandler(String handledNodeType) {
    super(handledNodeType);
  }
  
  /**
   * Handles the "addFromFile" element for this node or any child node which wishes
   * to populate a FileList from a file.  Both fileList and fileSet allow for files which
   * specify a list of files.
   * 
   * @param handledNodeType Type of node handled	
   * @param elem The "addFromFile" element.
   * @param session Current contract session.
   * @param runner Current contract runner.
   * @param contract Current contract.
   * @param cc Default container context from the current node (i.e. this is the default if a
   * container context cannot be determined from the node).
   * @param fileList File list to populate with these files.
   * @throws IOException  
   * @throws InvalidContractException
   */
  protected static void doAddFromFile(String handledNodeType, Element elem, ContractSession session, 
      ContractRunner runner, File contract, ContainerContext cc, FileListImpl fileList) throws IOException, InvalidContractException {

    // An element whose "if" condition fails is skipped silently and reads no file.
    if (!checkIfAttribute(elem, handledNodeType, session, contract))
      return;
    
    String fileListFile = elem.getText();
    // The emptiness check runs on the raw text, before variable replacement, so text that only
    // becomes empty after replacement passes this check.
    if (fileListFile == null || fileListFile.length() == 0) {
      ResourceBundle msg = getErrorBundle();
      String key = "Error.EmptyFromFileSpecified.fmt.txt";
      String desc = DProUtil.formatString(msg, key, handledNodeType);
      throw new InvalidContractException(desc, contract);
    }
    
    fileListFile = session.replaceVariables(fileListFile);
    
    // find out what container context for the file list file

    ContainerContext fileListCont = cc;
    // A "container" attribute on addFromFile overrides the context inherited from the enclosing
    // node; without it the caller's cc is used.
    String orig = elem.getAttributeValue("container");

    if (orig != null) {
      fileListCont = getContainerContextChecked(handledNodeType, orig, session, runner, contract);
    } 

    // determine char set to use 
    
    String charset = null;
    
    // Without a "characterSet" attribute the JVM default charset is used, so the same list file
    // can read differently on different hosts. An unknown charset name makes the InputStreamReader
    // constructor throw UnsupportedEncodingException, an IOException.
    orig = elem.getAttributeValue("characterSet");
    if (orig != null) {
      charset = session.replaceVariables(orig);
    } else {
      charset = Charset.defaultCharset().name();
    }
    
    // Now parse file list file to get each file
    
    InputStream in = DProUtil.getFileContents(fileListCont, fileListFile);      
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
    
    try {
      String line = null;
      while ( (line = reader.readLine()) != null) {
        // Blank lines and lines whose first character is '#' are skipped. Other lines are added
        // exactly as read, with no trimming and no variable replacement, so "  #x" with leading
        // spaces is added as a file name.
        if (line.length() > 0 && !line.startsWith("#")) {
          fileList.add(line);
        }
      }
    } finally {
      // Closing the BufferedReader also closes the wrapped reader and the underlying stream.
      reader.close();
    }
    
  }
  
  private static ResourceBundle getErrorBundle() {
    return ResourceBundle.getBundle(FileListNodeHandler.ERROR_MSG);
  }
  
  /**
   * Parses the "file" and "addFromFile" child nodes of a fileList contract node.
   * This is also used by the fileSet processor node which reuses the fileList semantics.
   * 
   * @param handledNodeType Type of node handled	
   * @throws RemoteException
   * @throws ContractSyntaxException 
   * @throws InvalidContractException 
   * @throws IOException 
   */
  public static void parseFileListNodes(String handledNodeType, FileListImpl fileList, ContainerContext fileListCont, Element node, 
		  ContractRunner runner, ContractSession session, File contract) 
  throws RemoteException, ContractSyntaxException, InvalidContractException, IOException {
  
    // Children are handled in document order, so files are added in the order the contract lists
    // them, with list-file entries inserted at the position of their addFromFile element. Other
    // child names are ignored.
    List childNodes = node.getChildren();
    Iterator i = childNodes.iterator();
    
    while(i.hasNext()) {      
      Element elem = (Element) i.next();
      String name = elem.getName();
      
      if (CHILD_NODE_FILE.equals(name)) {
        // file name specified
      
        if (!checkIfAttribute(elem, handledNodeType, session, contract))
          continue;
        
        String file = elem.getText();
        if (file == null || file.length() == 0) {
          ResourceBundle msg = getErrorBundle();
          String key = "Error.EmptyFileSpecified.fmt.txt";
          String desc = DProUtil.formatString(msg, key, handledNodeType);
          throw new InvalidContractException(desc, contract);
        }
        
        // Variables are replaced only after the emptiness check above.
        file = session.replaceVariables(file);
        fileList.add(file);

      } else if (CHILD_NODE_ADD_FROM_FILE.equals(name)) {
        // files can be read from a file list
        
        doAddFromFile(handledNodeType, elem, session, runner, contract, fileListCont, fileList);
        
      } 
      
    }     
     
  }

  @Override
  public NodeHandlerResults handleNode(Element node, ContractRunner runner,
      ContractSession session, File contract) throws IOException,
      RemoteException, InvalidContractException, NodeHandlerException {

    // The container attribute decides both the provider and the base directory of the list.
    String orig = node.getAttributeValue("container");
    ContainerContext cc = getContainerContextChecked(orig, session, runner,
        contract);
    String provider = cc.getProviderName();
    String dir = cc.getDirectory();
    
    // subDir
    orig = node.getAttributeValue("subDir");
    if (orig != null) {
      String subdir = session.replaceVariables(orig);
      // subDir is resolved against the container's directory, so the list's directory is the
      // container directory plus subdir.
      dir = addSubDir(dir, subdir, runner, contract);
    }

    // handle IDs
    String id = node.getAttributeValue(ATTR_ID);
    // Variables are replaced before the required-attribute check, so that check sees the resolved
    // id.
    id = session.replaceVariables(id);
    ensureNonNullAttr(id, runner, contract, ATTR_ID);

    FileListImpl fileList = new FileListImpl(dir, provider, id);

    // The actual handled node type is passed so that checks and error messages name the node being
    // handled.
    parseFileListNodes(getHandledNodeType(), fileList, cc, node, runner, session, contract);

    // The list is registered only after every child has parsed, so any exception above leaves the
    // session without it.
    session.addFileList(fileList);

    return new DefaultNodeHandlerResults();
  }


}
