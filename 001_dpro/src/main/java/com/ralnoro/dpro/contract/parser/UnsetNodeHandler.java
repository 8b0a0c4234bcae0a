package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.DProUtil;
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
 * Node handler that clears a contract variable by setting it to null.
 */
class UnsetNodeHandler extends SetNodeHandler {
    
    /**
     * The node type handled by this handler, {@value}.
     */
    public static final String HANDLED_NODE_TYPE = "unset";
    
    /**
     * The name of the attribute containing the variable name, {@value}.
     */
    private static final String ATTR_NAME = "name";
    
    public NodeHandlerResults handleNode(Element node,
            ContractRunner runner, ContractSession session, File contract) 
            throws IOException, RemoteException, InvalidContractException, NodeHandlerException {
        // Get the variable name
        String orig = node.getAttributeValue(ATTR_NAME);
        String varName = session.replaceVariables(orig);
        
        // The name is expanded first and the expanded form is validated. The error message gets
        // the node type, the raw name and the expanded name. A valid name is then set to null, not
        // removed.
        if ( DProUtil.isValidVariableName(varName) == false ) {
            // Throw an exception
            ResourceBundle msg = runner.getErrorBundle();
            String desc = msg.getString("Error.InvalidVarName.fmt.txt");
            desc = MessageFormat.format(desc, 
                    new Object[] {HANDLED_NODE_TYPE, orig, varName});
            throw new InvalidContractException(desc, contract);
        }
        
        // Now set the variable
        session.setVariableValue(varName, null);
        
        DefaultNodeHandlerResults results = new DefaultNodeHandlerResults();
        return results;
    }
}
