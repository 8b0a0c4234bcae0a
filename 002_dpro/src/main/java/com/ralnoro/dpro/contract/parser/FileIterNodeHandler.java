package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.DirSet;
import com.ralnoro.dpro.common.FileCollection;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.jdom.Element;

/**
 * NodeHandler class for the &lt;{@value #HANDLED_NODE_TYPE}&gt; logic node. This
 * Node provides a very simple and quick way to iterate over one of the
 * {@link FileCollection} objects, such as a file list or a dir list.<br>
 * <br>
 * Supported Attributes:
 * <ul>
 * <li>{@link #ATTR_DIR_LIST}</li>
 * <li>{@link #ATTR_DIR_SET}</li>
 * <li>{@link #ATTR_FILE_LIST}</li>
 * <li>{@link #ATTR_FILE_SET}</li>
 * <li>{@link #ATTR_FULL_PATHS}</li>
 * <li>{@link #ATTR_VARIABLE}</li>
 * </ul>
 * Usage examples:
 * <br /><br />
 * &lt;{@value #HANDLED_NODE_TYPE} {@value #ATTR_DIR_LIST}="dir_list"
 * {@value #ATTR_VARIABLE}="no_files"&gt;
 * <br /><br />
 *
 * &lt;{@value #HANDLED_NODE_TYPE} {@value #ATTR_DIR_LIST}="dir_list"
 * {@value #ATTR_FULL_PATHS}="true" {@value #ATTR_VARIABLE}="no_files"&gt;
 *
 *
 * @see AbstractActionNodeHandler
 */
public class FileIterNodeHandler extends AbstractActionNodeHandler
{
   /**
    * Supported Node Handler name
    */
   public static final String HANDLED_NODE_TYPE = "fileIter";

   /**
    * Identifies the dir list to be iterated over
    */
   private static final String  ATTR_DIR_LIST      = "dirList";

   /**
    * Identifies the {@link DirSet} to be iterated over
    */
   private static final String  ATTR_DIR_SET       = "dirSet";

   /**
    * Identifies the file list to be iterated over
    */
   private static final String  ATTR_FILE_LIST     = "fileList";

   /**
    * Identifies the {@link FileSet} to be iterated over
    */
   private static final String  ATTR_FILE_SET      = "fileSet";

   /**
    * If this attribute is true, each iteration provides the absolute path of the
    * file. Otherwise, only the (relative) names of the files will be provided to the
    * iterating Nodes. The value of this attribute may be specified using variables.
    */
   private static final String  ATTR_FULL_PATHS    = "fullPaths";

   /**
    * Defines the name of the variable, which will take on one value defined by
    * the iterated file names for each iteration being done by this Node.
    */
   private static final String  ATTR_VARIABLE      = "variable";



   /**
    * Calls the super class using the {@value #HANDLED_NODE_TYPE} as a parameter so
    * that the instance can service a node of the specified name.
    */
   public FileIterNodeHandler()
   {
      super(HANDLED_NODE_TYPE);
   }


   /**
    * Lets a subclass supply its own results object without repeating the attribute checks in
    * handleNode.
    */
   protected NodeHandlerResults createNodeHandlerResults(String variable,
      FileCollection fc, boolean fullPaths)
   {
      return new FileIterNodeHandlerResults(variable, fc, fullPaths);
   }


   /**
    * This method tests to see if the specified string is not null, when the string
    * should be null. A valid Node requires only one of the {@link FileCollection}
    * types to be defined, either a file list, a {@link FileSet}, a
    * dir list or a {@link DirSet}.<br />
    * <br />
    * If the string is not null, the method will throw an exception indicating which
    * attributes are in error.
    * 
    * @param id
    *           a String value pulled from the attribute list of the
    *           <code>&lt;{@value #HANDLED_NODE_TYPE} /&gt;</code> Node.
    * @param type1
    *           a String with the attribute name that is expected to be specified.
    * @param type2
    *           a String with a possible attribute name that should not be
    *           specified.
    * @param runner
    *           The currently running {@link ContractRunner}
    * @param contract
    *           The {@link File} being parsed.
    * @throws InvalidContractException
    *            The exception is designed to provide user readable information that
    *            a problem with the structure of the contract was detected.
    */
   private void ensureUnspecified(String id, String type1, String type2,
      ContractRunner runner, File contract) throws InvalidContractException
   {
      // A null id means the attribute was not given, so nothing conflicts.
      if (id != null)
      {
         ResourceBundle msg = runner.getErrorBundle();
         String desc = msg.getString("Error.CannotSpecifyBoth.fmt.txt");
         desc = MessageFormat.format(desc, type1, type2, getHandledNodeType());
         throw new InvalidContractException(desc, contract);
      }
   }


   /**
    * Processes the &lt;{@value #HANDLED_NODE_TYPE}&gt; node and returns results that
    * iterate over the selected file collection.
    *
    * @param node The {@link Element} instance for the node which this Node Handler
    * has been called to process the contents of.
    * @param runner The instance of the currently running {@link ContractRunner}
    *
    * @param session The Session context, that was originally created for the
    * <code>ContractDefinitionParser.parse()</code> call, so that any
    * information can be retrieved from it.
    * @param contract The {@link File} pointer for the Contract File so that
    * errors can report on exactly which file was being processed when
    * the error occurred.
    * @return The {@link NodeHandlerResults} instance.<i>NOTE: This will
    * never be null.</i>
    *
    * @exception IOException upon IO error
    * @exception RemoteException upon Remote Exception
    * @exception InvalidContractException upon Invalid Contract
    * @see NodeHandler#handleNode(Element, ContractRunner, ContractSession, File)
    */
   @Override
   public NodeHandlerResults handleNode(Element node, ContractRunner runner,
      ContractSession session, File contract)
      throws IOException, RemoteException, InvalidContractException,
        NodeHandlerException
   {
      String variable = node.getAttributeValue(ATTR_VARIABLE);
      variable = session.replaceVariables(variable);

      FileCollection fc = null;

      String fileListID = node.getAttributeValue(ATTR_FILE_LIST);
      String fileSetID = node.getAttributeValue(ATTR_FILE_SET);
      String dirListID = node.getAttributeValue(ATTR_DIR_LIST);
      String dirSetID = node.getAttributeValue(ATTR_DIR_SET);
      // The collections are checked in priority order: fileList, fileSet, dirList, then dirSet.
      // Each branch checks only the lower-priority attributes, because the earlier branches
      // already handled the higher ones. Giving any two of them raises an error, and giving none
      // raises the missing-attribute error below.
      if (fileListID != null)
      {
         ensureUnspecified(fileSetID, ATTR_FILE_LIST, ATTR_FILE_SET, runner, contract);
         ensureUnspecified(dirListID, ATTR_FILE_LIST, ATTR_DIR_LIST, runner, contract);
         ensureUnspecified(dirSetID, ATTR_FILE_LIST, ATTR_DIR_SET, runner, contract);

         fc = getFileListChecked(fileListID, session, runner, contract, true);
      }
      else if (fileSetID != null)
      {
         ensureUnspecified(dirListID, ATTR_FILE_SET, ATTR_DIR_LIST, runner, contract);
         ensureUnspecified(dirSetID, ATTR_FILE_SET, ATTR_DIR_SET, runner, contract);

         FileSet fs = getFileSetChecked(fileSetID, session, runner, contract, true);
         // A file set contributes only the files matching its patterns, not the set definition
         // itself.
         fc = fs.getMatchingFiles();
      }
      else if (dirListID != null)
      {
         ensureUnspecified(dirSetID, ATTR_DIR_LIST, ATTR_DIR_SET, runner, contract);

         fc = getDirListChecked(dirListID, session, runner, contract, true);
      }
      else if (dirSetID != null)
      {
         DirSet ds = getDirSetChecked(dirSetID, session, runner, contract, true);
         // A dir set likewise contributes only the directories it matches.
         fc = ds.getMatchingDirs();
      }
      else
      {
         ResourceBundle msg = runner.getErrorBundle();
         String desc = msg.getString("Error.AttributeMissing.fmt.txt");
         String attr = ATTR_FILE_LIST + '/' + ATTR_FILE_SET + '/' + ATTR_DIR_LIST + '/'
            + ATTR_DIR_SET;
         desc = MessageFormat.format(desc, attr, getHandledNodeType());
         throw new InvalidContractException(desc, contract);
      }

      // Defaults to relative names. The attribute may use variables, and the expanded value must
      // be a boolean.
      boolean fullPaths = false;
      String fullPathsStr = node.getAttributeValue(ATTR_FULL_PATHS);
      if (fullPathsStr != null)
      {
         String temp = session.replaceVariables(fullPathsStr);
         fullPaths = runner.ensureBoolean(temp, getHandledNodeType(), ATTR_FULL_PATHS, fullPathsStr);
      }

      NodeHandlerResults res = createNodeHandlerResults(variable, fc, fullPaths);
      return res;

   } // end handleNode method


   /**
    * Drives the iteration over the chosen collection. It holds the variable name and the path mode
    * for every iteration.
    */
   static class FileIterNodeHandlerResults extends DefaultNodeHandlerResults
   {
      private String variable;
      private FileCollection collection;
      private boolean fullPaths;

      
      public FileIterNodeHandlerResults(String variable, FileCollection fc, boolean fullPaths)
      {
         this.variable = variable;
         collection = fc;
         this.fullPaths = fullPaths;
      }


      /**
       * Called once per iteration with a one-based count. It binds the variable to the next entry
       * and returns true while entries remain. For a collection of 3, counts 1 to 3 set indexes 0
       * to 2, and count 4 returns false, which ends the loop. The variable is set before the
       * children are parsed, so they see the current entry.
       */
      @Override
      public boolean getShouldParseChildren(ContractSession s, int iter)
      throws InvalidContractException
      {
         // The iteration count is one-based; convert it to a collection index
         iter--;
         
         boolean shouldParse = false;
         if (iter < collection.getSize())
         {
            String value;
            if (fullPaths)
            {
               // Full-path mode asks the collection for the absolute path instead of the stored
               // name.
               value = collection.getAbsolute(iter);
            }
            else
            {
               value = collection.get(iter);
            }
            s.setVariableValue(variable, value);
            shouldParse = true;
         }
         return shouldParse;
      }
   }
}
