/*
 * Delete node handler that relies on the inherited handleNode template for attributes, service run
 * and return code. Its one addition, handleExtra, runs after attributes are copied. It replaces
 * the fileList or fileSet id string in params with the object the session holds. When both
 * attributes are present, only fileList is resolved and fileSet stays a string.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;

import org.jdom.Element;

/**
 * Handle special processing for a delete node.
 * 
 */
class DeleteNodeHandler_15 extends DefaultInternalServiceNodeHandler
{
   /**
    * Constructor
    */
   public DeleteNodeHandler_15()
   {
      // "Delete" is the node type reported in messages.
      super("Delete");
   }

   /**
    * @see com.ralnoro.dpro.contract.parser.DefaultInternalServiceNodeHandler#handleExtra(org.jdom.Element,
    *      com.ralnoro.dpro.contract.parser.ContractRunner,
    *      com.ralnoro.dpro.controller.ContractSession, java.io.File,
    *      com.ralnoro.dpro.common.SerializableMap)
    */
   protected void handleExtra(Element node, ContractRunner runner, ContractSession session,
         File contract, SerializableMap params) throws IOException, InvalidContractException
   {
      // Both values are attribute strings already variable-substituted by handleAttributes.
      String fileListID = (String)params.get("fileList");
      String fileSetID = (String)params.get("fileSet");

      if (fileListID != null)
      {
         // The resolved object replaces the string under the same key.
         FileList fl = this.getFileListChecked(fileListID, session, runner, contract, false);
         params.put("fileList", fl);
      }
      else
         if (fileSetID != null)
         {
            FileSet fs = this.getFileSetChecked(fileSetID, session, runner, contract, false);
            params.put("fileSet", fs);
         }
   }
}
