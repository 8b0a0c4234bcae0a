/*
 * Fills the WorkspaceJob parameter map from the node's children, with session variables replaced
 * in each value. A sasCode child stores its text. A sasFile child stores its path, plus an
 * optional container resolved to a ContainerContext under "sasFileContainer" and an optional
 * character set under "sasFileCharset".
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Handles the process of converting a contract node set to a 
 * parameter map to be serviced by the WorkspaceJob internal
 * service
 */
public class WorkspaceJobNodeHandler extends DefaultInternalServiceNodeHandler {

    public WorkspaceJobNodeHandler() {
        super("WorkspaceJob");
    }

    /**
     * Process the child nodes in the WorkspaceJob node.
     */
    @Override
    protected void handleChildNodes(List childNodeList, ContractRunner runner,
            ContractSession session, File contract, SerializableMap params)
            throws IOException, InvalidContractException {

        // Children with any other name are ignored without error.
        for (Iterator i = childNodeList.iterator(); i.hasNext();) {
            Element elem = (Element) i.next();
            String elemName = elem.getName();
            if (elemName.equals("sasCode")) {
                String code = session.replaceVariables(elem.getText());
                params.put(elemName, code);
            } else if (elemName.equals("sasFile")) {
                String orig = elem.getText();
                String file = session.replaceVariables(orig);
                params.put(elemName, file);
                
                // The container attribute is passed raw to getContainerContextChecked, which
                // resolves it against the session and contract.
                orig = elem.getAttributeValue("container");
                if (orig != null) {                    
                    ContainerContext cc = getContainerContextChecked(orig, session, runner, contract);
                    params.put("sasFileContainer", cc);
                }                
                
                orig = elem.getAttributeValue("characterSet");
                if (orig != null) {
                    String charset = session.replaceVariables(orig);
                    params.put("sasFileCharset", charset);
                }                
            }
        }
    }
}
