/*
 * Copies one process environment variable into a contract variable. Both the target variable name
 * and the environment variable name are first resolved through session variable substitution.
 * System.getenv then supplies the value, which is null when the environment has no such entry.
 * That value is passed to setVariableValue as it is. The handler implements ContractNodeHandler
 * directly rather than extending the abstract handler base.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import org.jdom.Element;

public class GetEnvironmentVarNodeHandler implements ContractNodeHandler {

    public static final String HANDLED_NODE_TYPE = "getEnvironmentVar";

    private static final String ATTR_ENV_VAR = "envVar";

    private static final String ATTR_VARIABLE = "variable";

    /*
     * @see com.ralnoro.dpro.contract.parser.ContractNodeHandler#handleNode(org.jdom.Element,
     *      com.ralnoro.dpro.contract.parser.ContractRunner,
     *      com.ralnoro.dpro.controller.ContractSession, java.io.File)
     */
    @Override
    public NodeHandlerResults handleNode(Element node, ContractRunner runner,
            ContractSession session, File contract) throws IOException,
            RemoteException, InvalidContractException, NodeHandlerException {
        
        // Get the variable that will be set.
        String variable = node.getAttributeValue(ATTR_VARIABLE);
        // The target variable name may contain references, so it is resolved before use.
        variable = session.replaceVariables(variable);

        // Get the environment variable name.
        String envVar = node.getAttributeValue(ATTR_ENV_VAR);
        envVar = session.replaceVariables(envVar);
  
        // Store the value of the environment variable.
        session.setVariableValue(variable, System.getenv(envVar));
        
        // Default results, since the only effect of this node is the variable it sets.
        NodeHandlerResults results = new DefaultNodeHandlerResults();
        return results;
    }
}
