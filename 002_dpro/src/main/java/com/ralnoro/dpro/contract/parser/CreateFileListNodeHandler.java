/*
 * Handles a createFileList node. It resolves the file set named by fromFileSet, builds a FileList
 * from its matching files using the node's substituted id, and adds that list to the session so
 * later nodes can use it.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import org.jdom.Element;

/**
 * Creates a FileList object which is added to the session and can be used in other service calls.
 */
public class CreateFileListNodeHandler extends AbstractActionNodeHandler
{
   public static final String HANDLED_NODE_TYPE = "createFileList";

   protected static final String ATTR_ID = "id";
   private static final String ATTR_FROM_FILE_SET = "fromFileSet";

   /**
    * Default constructor
    */
   public CreateFileListNodeHandler()
   {
      // Passes the literal node name; HANDLED_NODE_TYPE holds the same text.
      super("createFileList");
   }

   /**
    * @see
    *      com.ralnoro.dpro.contract.parser.ContractNodeHandler#handleNode(org.jdom.Element,
    *      com.ralnoro.dpro.contract.parser.ContractRunner,
    *      com.ralnoro.dpro.controller.ContractSession, java.io.File)
    */
   public NodeHandlerResults handleNode(Element node, ContractRunner runner,
         ContractSession session, File contract) throws IOException, RemoteException,
         InvalidContractException, NodeHandlerException
   {
      String orig = node.getAttributeValue(ATTR_ID);
      // The id goes through variable substitution before it is used.
      String id = session.replaceVariables(orig);

      orig = node.getAttributeValue(ATTR_FROM_FILE_SET);
      FileSet fs = this.getFileSetChecked(orig, session, runner, contract, true);
      // The substituted id is passed to getMatchingFiles, and the resulting list is what
      // addFileList registers.
      FileList fl = fs.getMatchingFiles(id);
      session.addFileList(fl);

      // Results carry no ServiceResults because no service runs.
      return (new DefaultNodeHandlerResults());
   }
}
