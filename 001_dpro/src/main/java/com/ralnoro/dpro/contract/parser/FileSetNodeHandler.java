package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.ContractSyntaxException;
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

import org.jdom.Element;

/**
 * Example Node:<br>
 * <file>
 * <fileSet id="Users" container="Container1" subDir="Users">
 *  <include name="** / *.txt" > <!-- no attributes supported -->
 *  <exclude name="** / TestDir1 / **" /> <!-- no attributes supported -->
 *  <!-- more optional include and exclude nodes  -->
 * </fileSet>
 * <file>
 */
public class FileSetNodeHandler extends FileListNodeHandler
{
  /*==========================================================================*
   * PUBLIC CONSTANTS
   *==========================================================================*/
  public static final String HANDLED_NODE_TYPE = "fileSet"; //$NON-NLS-1$

  /*==========================================================================*
   * CONSTRUCTORS
   *==========================================================================*/
  public FileSetNodeHandler()
  {
    super(HANDLED_NODE_TYPE);
  }

  /*==========================================================================*
   * PUBLIC METHODS
   *==========================================================================*/
  protected FileSet getFileSet(
    Element node,
    ContractRunner runner,
    ContractSession session,
    File contract) throws IOException,
    RemoteException,
    ContractSyntaxException,
    InvalidContractException
  {
    /*
     * First get ContainerContext...
     */
    String orig = node.getAttributeValue("container"); //$NON-NLS-1$
    // The container is resolved first because both the provider name and the base directory of the
    // file set come from it.
    ContainerContext cc = getContainerContextChecked(orig, session, runner, contract);

    String provider = cc.getProviderName();
    String dir = cc.getDirectory();

    orig = node.getAttributeValue("subDir"); //$NON-NLS-1$
    // subDir is optional. Without it the file set is rooted directly at the container's directory.
    if (orig != null)
    {
      String subdir = session.replaceVariables(orig);
      // The subdirectory is joined after variable substitution, so a value like "${user}" is
      // expanded before it is added to the container path.
      dir = addSubDir(dir, subdir, runner, contract);
    }
    
    String id = node.getAttributeValue("id"); //$NON-NLS-1$
    // Substitution runs before the null check, so the check applies to the substituted id rather
    // than the raw attribute.
    id = session.replaceVariables(id);
    ensureNonNullAttr(id, runner, contract, "id"); //$NON-NLS-1$
    
    FileSetImpl fileSet = new FileSetImpl(dir, provider, id);

    // getHandledNodeType() returns "fileSet", the type passed to the constructor, and
    // include/exclude conditions are evaluated against that type.
    parseIncludeExcludes(node, runner, session, contract, getHandledNodeType(), fileSet);

    return fileSet;
  }

  /*
   * ContractNodeHandler implemenation...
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

    FileSet fileSet = getFileSet(node, runner, session, contract);

    // The file set becomes visible to later nodes only once it is registered in the session here.
    session.addFileSet(fileSet);

    return new DefaultNodeHandlerResults();
  }

  /**
   * Examines the children of the specified <node>. For each child, if the name
   * of the child is "include" or "exclude", calls the checkIfAttribue()
   * utility method to determine if the attributes of the child should be used.
   * If the checkIfAttribute() method indicates that the attributes should be
   * used, gets the include or exclude pattern from the child and adds it to
   * the PatternSetImpl object provided.
   * 
   * @param node The node whose children should be examined.
   * @param runner The active ContractRunner.
   * @param session The active ContractSession.
   * @param contract The File object representing the contract.
   * @param handledNodeType A String identifying the type of the node being
   *          handled.
   * @param patternSet A PatternSetImpl object to which include and exclude
   *          patterns found should be added.
   * 
   * @return The number of include and/or exclude patterns added to the
   *         PatternSetImple object provided.
   * 
   * @throws ContractSyntaxException Thrown if any syntax problems within the
   *           contract prevent processing.
   */
  public static int parseIncludeExcludes(
    Element node,
    ContractRunner runner,
    ContractSession session,
    File contract,
    String handledNodeType,
    PatternSetImpl patternSet) throws ContractSyntaxException
  {
    List children = node.getChildren();
    // JDOM's getChildren() returns element children only, so the cast to Element in the list
    // overload holds for this path.
    return parseIncludeExcludes(children, runner, session, contract, handledNodeType, patternSet);
  }
  
  /**
   * Examines the provided List of <include> and <exclude> Element children.
   * For each child, calls the checkIfAttribue()
   * utility method to determine if the attributes of the child should be used.
   * If the checkIfAttribute() method indicates that the attributes should be
   * used, gets the include or exclude pattern from the child and adds it to
   * the PatternSetImpl object provided.
   * 
   * @param children A List containing <include> and <exclude> Elements to be parsed.
   * @param runner The active ContractRunner.
   * @param session The active ContractSession.
   * @param contract The File object representing the contract.
   * @param handledNodeType A String identifying the type of the node being
   *          handled.
   * @param patternSet A PatternSetImpl object to which include and exclude
   *          patterns found should be added.
   * 
   * @return The number of include and/or exclude patterns added to the
   *         PatternSetImple object provided.
   * 
   * @throws ContractSyntaxException Thrown if any syntax problems within the
   *           contract prevent processing.
   */
  public static int parseIncludeExcludes(
    List children,
    ContractRunner runner,
    ContractSession session,
    File contract,
    String handledNodeType,
    PatternSetImpl patternSet) throws ContractSyntaxException
  {
    int added = 0;
    Iterator iter = children.iterator();
    while (iter.hasNext())
    {
      // Every entry in the list must be an Element. Any other object causes a ClassCastException.
      Element elem = (Element)iter.next();
      String elemName = elem.getName();
      
      // The condition is tested before the element name, so it is evaluated for every child,
      // including ones that are neither include nor exclude. Those other children are skipped and
      // not counted.
      if (checkIfAttribute(elem, handledNodeType, session, contract))
      {
        if ("include".equals(elemName)) //$NON-NLS-1$
        {
          // Patterns are added in document order, and the name attribute is substituted before it
          // is stored.
          String pattern = elem.getAttributeValue("name"); //$NON-NLS-1$
          pattern = session.replaceVariables(pattern);
          
          patternSet.addIncludePattern(pattern);
          added++;
        }
        else if ("exclude".equals(elemName)) //$NON-NLS-1$
        {
          String pattern = elem.getAttributeValue("name"); //$NON-NLS-1$
          pattern = session.replaceVariables(pattern);
          
          patternSet.addExcludePattern(pattern);
          added++;
        }
      }
    }
    
    // Only includes and excludes that pass the condition are counted. For example, two includes
    // and one exclude give 3.
    return added;
  }
}
