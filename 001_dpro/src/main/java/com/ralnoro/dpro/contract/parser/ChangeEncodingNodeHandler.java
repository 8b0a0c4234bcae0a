/*
 * Turns the ChangeEncoding node's child elements into service parameters by sorting them into
 * three lists: plain file names, referenced file lists and referenced file sets. Each non-empty
 * list is converted to a typed array and stored in the shared params map under "_files",
 * "_fileLists" or "_fileSets". The params map is the only state the results leave behind, and a
 * kind of child that never appears leaves its key untouched. Children with any other name are
 * passed over without error.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ChangeEncodingNodeHandler extends DefaultInternalServiceNodeHandler {
    
	
    /*********************************************
     *  Node and attribute names
     *********************************************/
	private static final String PARAM_FILE = "file";

    /*********************************************
     * Methods
     *********************************************/
    public ChangeEncodingNodeHandler() {
        super("ChangeEncoding");
    }

    @Override
    protected void handleChildNodes(List childNodeList, ContractRunner runner,
	    ContractSession session, File contract, SerializableMap params)
	    throws IOException, InvalidContractException {

    	// One scratch variable holds each raw attribute or text value before variable
    	// substitution, and is reused for every child.
    	String orig;
        // Each list is created lazily on its first matching child, so a null list means that kind
        // of child never appeared or was skipped.
        List fileList = null, fileListList = null, fileSetList = null;
        
        // file list to be passed to service
        for (Iterator i = childNodeList.iterator(); i.hasNext();) {
            Element child = (Element) i.next();
            String name = child.getName();
            if (PARAM_FILE.equals(name)) {
                // A child whose checkIfAttribute check returns false is skipped before its text is
                // read, so it adds nothing to any list.
                if (!checkIfAttribute(child, session, contract)) {
                    continue;
                }
                orig = child.getText();
                // Variable references in the element text are resolved now, so the service
                // receives concrete paths rather than variable names.
                String file = session.replaceVariables(orig);
                if (fileList == null) {
                    fileList = new ArrayList(1);
                }
                fileList.add(file);
            }
            else if ("fileListRef".equals(name)) {
                if (!checkIfAttribute(child, session, contract)) {
                    continue;
                }
                orig = child.getAttributeValue("refId");
                // The refId may itself contain variables; the checked lookup resolves it to a
                // FileList object already known to the session.
                FileList fl = getFileListChecked(orig, session, runner, contract, true);

                if (fileListList == null) {
                    fileListList = new ArrayList(1);
                }
                fileListList.add(fl);
            }
            else if ("fileSetRef".equals(name)) {
                if (!checkIfAttribute(child, session, contract)) {
                    continue;
                }
                orig = child.getAttributeValue("refId");
                // Same as the file list lookup, but resolves the refId to a FileSet.
                FileSet fs = getFileSetChecked(orig, session, runner, contract, true);

                if (fileSetList == null) {
                    fileSetList = new ArrayList(1);
                }
                fileSetList.add(fs);
            }
        }

        // Adjust the arrays to be sent to the service
        if (fileList != null && fileList.size() > 0) {
            String[] files = new String[fileList.size()];
            // Passing a correctly sized array makes toArray fill it and return a real String[], so
            // the cast holds and the service gets a typed array, not Object[].
            files = (String[]) fileList.toArray(files);
            // if a files parameter was provided, clobber it w/ files on the list
            params.put("_files", files);
        }
        
        if (fileListList != null && fileListList.size() > 0) {
            FileList[] fla = new FileList[fileListList.size()];
            // Typed array conversion, as for the plain files.
            fla = (FileList[]) fileListList.toArray(fla);
            // if a file list parameter was provided, clobber it w/ file lists on the list
            params.put("_fileLists", fla);
        }

        if (fileSetList != null && fileSetList.size() > 0) {
            FileSet[] fsa = new FileSet[fileSetList.size()];
            // Typed array conversion, as for the plain files.
            fsa = (FileSet[]) fileSetList.toArray(fsa);
            // if a file set parameter was provided, clobber it w/ file sets on the list
            params.put("_fileSets", fsa);
        }
    }

}
