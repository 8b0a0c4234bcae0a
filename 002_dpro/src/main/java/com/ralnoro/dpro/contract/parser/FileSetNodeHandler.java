package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.ContractSyntaxException;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.FileSetImpl;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.common.PatternSetImpl;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.jdom.Element;

/**
 * Handles the "fileSet" contract node.  A fileSet is a
 * "dynamic" file list, meaning the files are gathered at runtime based on
 * filters and wildcards.
 *
 */
public class FileSetNodeHandler extends FileListNodeHandler 
{

  /**
   * Node handled by this handler.
   */
  public static final String HANDLED_NODE_TYPE = "fileSet";
  

  /**
   * Attribute indicating whether to fail if no matches.
   */
  private static final String ATTR_NO_MATCHES = "failIfNoMatches";
  
  /**
   * Base name of the resource bundle that holds the "Error.NoMatchingFiles.fmt.txt" text.
   */
  private static final String MSG = "com.ralnoro.dpro.contract.parser.FileSetNodeHandler";

  public FileSetNodeHandler() {
    super(HANDLED_NODE_TYPE);
  }
  
  /**
   * Builds the file set from container, optional subDir, required id and include/exclude children.
   * Only include/exclude children are read here; file and addFromFile children are not.
   */
  protected FileSet getFileSet(Element node, ContractRunner runner, ContractSession session, File contract) 
  throws IOException, RemoteException, ContractSyntaxException, InvalidContractException {
  
		String orig = node.getAttributeValue("container");
		ContainerContext cc = getContainerContextChecked(orig, session, runner,
		    contract);
		String provider = cc.getProviderName();
		String dir = cc.getDirectory();
		
		// subDir
		orig = node.getAttributeValue("subDir");
		if (orig != null) {
		  String subdir = session.replaceVariables(orig);
		  dir = addSubDir(dir, subdir, runner, contract);
		}
		
		// Handle ID (required attribute)
		String origID = node.getAttributeValue(ATTR_ID);
		String id = session.replaceVariables(origID);
		ensureNonNullAttr(id, runner, contract, ATTR_ID);
		
		FileSetImpl fileSet = new FileSetImpl(dir, provider, id);
		
		// Handle include/exclude patterns
		parseIncludeExcludes(node, runner, session, contract, getHandledNodeType(), fileSet);
    
    // If failIfNoMatches is set, then it must match at least one file
    orig = node.getAttributeValue(ATTR_NO_MATCHES);
    // Without failIfNoMatches, getMatchingFiles is not called here at all.
    if (orig != null) {
      String failStr = session.replaceVariables(orig);
      boolean fail = runner.ensureBoolean(failStr, getHandledNodeType(), 
          ATTR_NO_MATCHES, orig);
      
      if (fail) {
        // With failIfNoMatches true, matching is evaluated now, at parse time, not when the set is
        // later used.
        FileList fl = fileSet.getMatchingFiles();
        if (fl.isEmpty()) {
          ResourceBundle msg = ResourceBundle.getBundle(FileSetNodeHandler.MSG);
          // The message gets the node type, the resolved id and the raw id attribute, so both
          // forms are visible.
          String desc = DProUtil.formatString(msg, "Error.NoMatchingFiles.fmt.txt", getHandledNodeType(), fileSet.getID(), origID);
          throw new InvalidContractException(desc, contract);
        }
      }
    }
		
		return fileSet;
  }
  
  @Override
  public NodeHandlerResults handleNode(Element node, ContractRunner runner,
      ContractSession session, File contract) throws IOException,
      RemoteException, InvalidContractException, NodeHandlerException {

  	// This overrides the parent's handleNode entirely and registers the set as a file set, not a
  	// file list.
  	FileSet fileSet = getFileSet(node, runner, session, contract);
		session.addFileSet(fileSet);

		return new DefaultNodeHandlerResults();

  }
  
  /**
   * Handles "include" and "exclude" pattern child nodes of the current node.
   * 
   * @param node Node to check.
   * @param runner Current runner.
   * @param session Current session.
   * @param contract Current contract.
   * @param handledNodeType Node type handled by this handler.
   * @param patternSet Pattern set being populated.
   * @return Number of patterns found.
   * @throws ContractSyntaxException
   */
  public static int parseIncludeExcludes(Element node, ContractRunner runner, 
      ContractSession session, File contract, String handledNodeType, 
      PatternSetImpl patternSet) throws ContractSyntaxException {
    
    List children = node.getChildren();
    // Delegates to the list form so callers that already hold a child list can share the logic.
    return parseIncludeExcludes(children, runner, session, contract, handledNodeType, patternSet);
  }

  /**
   * Handles "include" and "exclude" pattern child nodes of the current node.
   * 
   * @param children Child nodes (e.g. of a Contract).
   * @param runner Current runner.
   * @param session Current session.
   * @param contract Current contract.
   * @param handledNodeType Node type handled by this handler.
   * @param patternSet Pattern set being populated.
   * @return Number of patterns found.
   * @throws ContractSyntaxException
   */
  public static int parseIncludeExcludes(List children, ContractRunner runner, 
      ContractSession session, File contract, String handledNodeType, 
      PatternSetImpl patternSet) throws ContractSyntaxException {
    
		int added = 0;
  	Iterator iter = children.iterator();
    while (iter.hasNext()) {
  	  Element elem = (Element) iter.next();
  	  String elemName = elem.getName();
  	  
      // An element whose "if" condition fails is neither added nor counted. Names other than
      // include and exclude are ignored.
      if (checkIfAttribute(elem, handledNodeType, session, contract)) {
    	  if ("include".equals(elemName)) {
    	    String pattern = elem.getAttributeValue("name");
    	    pattern = session.replaceVariables(pattern);
          patternSet.addIncludePattern(pattern);
          added++;  	  
  	  
    	  } else if ("exclude".equals(elemName)) {
    	    String pattern = elem.getAttributeValue("name");
    	    pattern = session.replaceVariables(pattern);
          patternSet.addExcludePattern(pattern);
          added++;  	  
    	  }
    	  
      }
  	}
    
		// The count covers only patterns actually added; for example two includes, one exclude and
		// one skipped include give 3.
		return added;    
  }

}
