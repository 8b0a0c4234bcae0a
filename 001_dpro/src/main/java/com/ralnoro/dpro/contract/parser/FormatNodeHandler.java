/*
 * Turns the children of a format element into entries of the params map. handleChildNodes
 * dispatches each child: params goes through handleParamsNode to handleParamNode, filesToFormat
 * goes to handleFilesToFormatNode, and formatType is stored directly. The container to format is
 * written under _ContainerToFormat, taken from the filesToFormat container attribute or, when that
 * node is absent, from getContainer. File names, referenced file lists and referenced file sets
 * are stored as arrays under separate keys, and each accepted param becomes a _PARAM_ entry.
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
 * Handles <format> nodes.
 */
public class FormatNodeHandler extends DefaultInternalServiceNodeHandler
{
  /*==========================================================================*
   * PUBLIC CONSTANTS
   *==========================================================================*/
  public static final String PARAM_TYPE_LOCATION = "location"; //$NON-NLS-1$
  /**
   * These are the two accepted values of a param element's type attribute; a missing type counts
   * as value.
   */
  public static final String PARAM_TYPE_VALUE = "value"; //$NON-NLS-1$

  /*==========================================================================*
   * PRIVATE CONSTANTS
   *==========================================================================*/
  private static final String PARAM_FILE = "file"; //$NON-NLS-1$
  /**
   * Element names recognised among the format node's children and their own children.
   */
  public static final String PARAM_FILES_TO_FORMAT = "filesToFormat"; //$NON-NLS-1$
  public static final String PARAM_PARAM = "param"; //$NON-NLS-1$
  public static final String PARAM_PARAMS = "params"; //$NON-NLS-1$
  
  private static final String ATTR_NAME = "name"; //$NON-NLS-1$
  private static final String ATTR_TYPE = "type"; //$NON-NLS-1$

  /*==========================================================================*
   * CONSTRUCTORS
   *==========================================================================*/
  public FormatNodeHandler()
  {
    super("Format"); //$NON-NLS-1$
  }

  /*==========================================================================*
   * PRIVATE METHODS
   *==========================================================================*/
  protected void handleChildNodes(
    List childNodeList,
    ContractRunner runner,
    ContractSession session,
    File contract,
    SerializableMap params) throws IOException, InvalidContractException
  {
    // Records whether any filesToFormat child was seen, which decides below whether the default
    // container must be filled in.
    boolean toFormatSpecified = false;
    
    Iterator iter = childNodeList.iterator();
    while (iter.hasNext())
    {
      Element child = (Element)iter.next();
      String name = child.getName();
      
      // Children are handled in document order. A location param therefore hands getContainer the
      // params map only as far as earlier children have filled it.
      if (PARAM_PARAMS.equals(name))
      {
        handleParamsNode(child, runner, session, contract, params);
      }
      else if (PARAM_FILES_TO_FORMAT.equals(name))
      {
        // The loop accepts several filesToFormat children, and each one writes to the same keys
        // again.
        handleFilesToFormatNode(child, runner, session, contract, params);
        toFormatSpecified = true;
      }
      else if ("formatType".equals(name)) //$NON-NLS-1$
      {
        /*
         * Handle formatType node here.
         */
        String type = child.getAttributeValue(ATTR_TYPE);
        // formatType is stored as given after variable substitution, and its value is not checked
        // here.
        type = session.replaceVariables(type);
        
        params.put("formatType", type); //$NON-NLS-1$
      }
    }
    
    /*
     * If no files are explicitly specified to be formatted, get default from
     * the container.
     */
    if (!toFormatSpecified)
    {
      // When there is no filesToFormat child, the container comes from getContainer, so the params
      // still name a container to format.
      ContainerContext cont = getContainer(session, getHandledNodeType(), params);
      params.put("_ContainerToFormat", cont); //$NON-NLS-1$
    }
  }

  protected void handleFilesToFormatNode(
    Element node,
    ContractRunner runner,
    ContractSession session,
    File contract,
    SerializableMap params) throws IOException, InvalidContractException
  {
    /*
     * First get ContainerContext for filesToFormat node. This container
     * represents the node under which all the file(s) to format are located.
     */
    String orig = node.getAttributeValue("container"); //$NON-NLS-1$
    // The checked lookup resolves the container attribute. The container is stored before the
    // children are read, so it is set even when no file children are given.
    ContainerContext cc = getContainerContextChecked(orig, session, runner, contract);
    params.put("_ContainerToFormat", cc); //$NON-NLS-1$
    
    // Each list stays null until its first matching child is accepted. A kind with no entries
    // therefore leaves its params key unset instead of storing an empty array.
    List fileList = null;
    List fileListList = null;
    List fileSetList = null;
    
    Iterator i = node.getChildren().iterator();
    while (i.hasNext())
    {
      Element child = (Element)i.next();
      String name = child.getName();
      
      if (FormatNodeHandler.PARAM_FILE.equals(name))
      {
        /*
         * <file> node...
         */
        boolean doAdd = checkIfAttribute(child, session, contract);
        // A child whose conditional attributes fail is skipped before its content is read.
        if (doAdd)
        {
          // A file is named by the element's text, not by an attribute, and is added after
          // variable substitution.
          orig = child.getText();
          String fileName = session.replaceVariables(orig);
          if (fileList == null)
          {
            fileList = new ArrayList(1);
          }
          fileList.add(fileName);
        }
      }
      else if ("fileListRef".equals(name)) //$NON-NLS-1$
      {
        /*
         * <fileListRef> node...
         */
        boolean doAdd = checkIfAttribute(child, session, contract);
        if (doAdd)
        {
          orig = child.getAttributeValue("refId"); //$NON-NLS-1$
          
          // The refId must name a file list that the checked lookup can resolve from the session
          // at this point.
          FileList fl = getFileListChecked(orig, session, runner, contract, true);
          if (fileListList == null)
          {
            fileListList = new ArrayList(1);
          }
          fileListList.add(fl);
        }
      }
      else if ("fileSetRef".equals(name)) //$NON-NLS-1$
      {
        /*
         * <fileSetRef> node...
         */
        boolean doAdd = checkIfAttribute(child, session, contract);
        if (doAdd)
        {
          orig = child.getAttributeValue("refId"); //$NON-NLS-1$
          
          FileSet fs = getFileSetChecked(orig, session, runner, contract, true);
          if (fileSetList == null)
          {
            fileSetList = new ArrayList(1);
          }
          fileSetList.add(fs);
        }
      }
    }
    
    // The three kinds can be combined. For example, two file children and one fileSetRef give
    // _filesToFormat with 2 names and _fileSetsToFormat with 1 set, and leave _fileListsToFormat
    // absent.
    if (fileList != null && fileList.size() > 0)
    {
      /*
       * Files were specified using <file> nodes. 
       */
      String[] files = new String[fileList.size()];
      files = (String[])(String[])fileList.toArray(files);
      
      params.put("_filesToFormat", files); //$NON-NLS-1$
    }
    if (fileListList != null && fileListList.size() > 0)
    {
      /*
       * Files were specified using <fileListRef> nodes.
       */
      FileList[] fla = new FileList[fileListList.size()];
      fla = (FileList[])(FileList[])fileListList.toArray(fla);
      
      params.put("_fileListsToFormat", fla); //$NON-NLS-1$
    }
    if (fileSetList != null && fileSetList.size() > 0)
    {
      /*
       * Files were specified using <fileSetRef> nodes.
       */
      FileSet[] fsa = new FileSet[fileSetList.size()];
      fsa = (FileSet[])(FileSet[])fileSetList.toArray(fsa);
      
      params.put("_fileSetsToFormat", fsa); //$NON-NLS-1$
    }
  }

  protected void handleParamNode(
    Element node,
    ContractRunner runner,
    ContractSession session,
    File contract,
    SerializableMap params) throws IOException, InvalidContractException
  {
    // A param whose conditional attributes fail is dropped without adding anything.
    boolean doAdd = checkIfAttribute(node, session, contract);
    if (!doAdd)
    {
      return;
    }

    String orig = node.getAttributeValue(ATTR_NAME);
    String name = session.replaceVariables(orig);
    
    // type defaults to value when the attribute is missing; substitution is applied only to an
    // attribute that is present.
    String type = PARAM_TYPE_VALUE;
    String origType = node.getAttributeValue(ATTR_TYPE);
    if (origType != null)
    {
      type = session.replaceVariables(origType);
    }
    
    // The value is the element's text, substituted once here and then used according to type.
    orig = node.getText();
    String value = session.replaceVariables(orig);
    
    // The _PARAM_ prefix keeps user parameters apart from the other keys this class writes, so a
    // param named formatType is stored as _PARAM_formatType.
    if (PARAM_TYPE_VALUE.equals(type))
    {
      /*
       * Value is specified directly, as "type=value".
       */
      params.put("_PARAM_" + name, value); //$NON-NLS-1$
    }
    else if (PARAM_TYPE_LOCATION.equals(type))
    {
      // TODO: Do I need to check to see if replaceVariables parses out to null
      // first?
      ContainerContext cont = getContainer(session, getHandledNodeType(), params);

      // A location value is handed to the container's getAbsoluteFilePath, and the returned path,
      // not the raw text, is what gets stored.
      String loc = value;

      // Any exception from resolving the path is rethrown as an InvalidContractException tied to
      // the contract file.
      try
      {
        loc = cont.getAbsoluteFilePath(loc);
      }
      catch (Exception e)
      {
        // TODO: Fix this exception handling..
        throw new InvalidContractException(contract, e);
      }

      params
        .put("_PARAM_" + name, loc); //$NON-NLS-1$
    }
    else
    {
      // Any other type is rejected. The message shows the node type, the attribute name, the
      // substituted type and the raw attribute text, so a type built from a variable can be
      // traced.
      ResourceBundle msg = runner.getErrorBundle();
      String desc = msg.getString("Error.InvalidAttribute.fmt.txt"); //$NON-NLS-1$
      desc = MessageFormat.format(desc, new Object[] { getHandledNodeType(),
        ATTR_TYPE, type, origType });

      throw new InvalidContractException(desc);
    }
  }
  
  protected void handleParamsNode(
    Element node,
    ContractRunner runner,
    ContractSession session,
    File contract,
    SerializableMap params) throws IOException, InvalidContractException
  {
    // Only param children are handled; any other child of params is ignored.
    Iterator i = node.getChildren().iterator();
    while (i.hasNext())
    {
      Element child = (Element)i.next();
      String childName = child.getName();
      
      if (PARAM_PARAM.equals(childName))
      {
        handleParamNode(child, runner,
          session, contract, params);
      }
    }
  }
}
