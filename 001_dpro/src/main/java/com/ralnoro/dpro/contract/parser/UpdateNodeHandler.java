package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.FileListImpl;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * A node handler for the Update internal service.
 */
public class UpdateNodeHandler extends DefaultInternalServiceNodeHandler {
    
    /**
     * Name of the child node above a contract entry in the updates node, {@value}.
     */
    private static final String PARAM_CONTRACT = "contract";
    
    /**
     * Name of the updates parameter, {@value}.
     */
    private static final String PARAM_UPDATES = "updates";
    
    /**
     * Name of the child node above a ZIP file entry in the updates node, {@value}.
     */
    private static final String PARAM_ZIP_FILE = "zipFile";
    
    public UpdateNodeHandler() {
        super("Update");
    }
    
    protected void handleChildNodes(List childNodeList, ContractRunner runner, 
            ContractSession session, File contract, SerializableMap params) 
            throws IOException, InvalidContractException {
        ContainerContext cc = getContainer(session, getHandledNodeType(), params);
        
        // Create a FileList to hold the update files
        FileListImpl updatesFilesFS = new FileListImpl(cc.getDirectory(), 
                cc.getProviderName(), "_updatesTemp");
        // Add the updates files handler to the params map for the internal service
        // to handle transfers
        
        boolean doUpdates = false;
        // clean defaults to true. When there are several updates nodes, the last one with a clean
        // attribute decides the value, and files from all of them go into one list.
        boolean clean = true;
        
        for ( Iterator i=childNodeList.iterator(); i.hasNext(); ) {
            Element child = (Element)i.next();
            if ( PARAM_UPDATES.equals(child.getName()) ) {
                doUpdates = true;
                String orig = child.getAttributeValue("clean");
                if ( orig != null ) {
                    String cleanStr = session.replaceVariables(orig);
                    clean = runner.ensureBoolean(cleanStr, getHandledNodeType(), 
                            "clean", orig);
                }
                // zipFile and contract entries are added to the same list in document order, and
                // other child names are skipped. The text goes through replaceVariables without
                // being trimmed.
                for ( Iterator j=child.getChildren().iterator(); j.hasNext(); ) {
                    Element grandKid = (Element)j.next();
                    String grandKidName = grandKid.getName();
                    if ( PARAM_ZIP_FILE.equals(grandKidName) ) {
                        String zipFile = grandKid.getText();
                        zipFile = session.replaceVariables(zipFile);
                        updatesFilesFS.add(zipFile);
                    } else if ( PARAM_CONTRACT.equals(grandKidName) ) {
                        String contractName = grandKid.getText();
                        contractName = session.replaceVariables(contractName);
                        updatesFilesFS.add(contractName);
                    }
                }
            }
        }

        // doUpdates is always written, as "true" or "false". clean and _updateFiles are added only
        // when at least one updates node was seen.
        params.put("doUpdates", ""+doUpdates);
        if ( doUpdates ) {
            params.put("clean", ""+clean);
            // Store the FS we want to put into the map that we pass to
            // the internal service
            params.put("_updateFiles", updatesFilesFS);
        }
    }
}
