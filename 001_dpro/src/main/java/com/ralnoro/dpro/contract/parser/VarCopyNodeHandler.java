package com.ralnoro.dpro.contract.parser;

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
 * Node handler that copies the value of one variable into another.
 */
public class VarCopyNodeHandler extends AbstractActionNodeHandler {
    
    /**
     * The node type handled by this handler, {@value}.
     */
    public static final String HANDLED_NODE_TYPE = "varCopy";
    
    /**
     * The name of the optional attribute that determines whether copying the value
     * should fail if the value itself is null, {@value}.
     */
    private static final String ATTR_FAIL_IF_NULL = "failIfNull";
    
    /**
     * The name of the attribute containing the name of the variable whose value
     * will be copied, {@value}.
     */
    private static final String ATTR_FROM_VAR = "fromVar";
    
    /**
     * The attribute containing the name of the variable into which to copy
     * the value from the other variable, {@value}.
     */
    private static final String ATTR_TO_VAR = "toVar";
    
    /**
     * The default value of the {@link #ATTR_FAIL_IF_NULL} attribute, {@value}.
     */
    private static final boolean DEFAULT_FAIL_IF_NULL = false;
    
    /**
     * Bundle containing error descriptions.
     */
    private static final String ERROR_MSG = 
        "com.ralnoro.dpro.contract.parser.VarCopyNodeHandler";
    
    /**
     * Contains error descriptions.
     */
    private static ResourceBundle errorMsg;
    
    public VarCopyNodeHandler() {
        super(HANDLED_NODE_TYPE);
    }
    
    /**
     * Retrieves and caches the resource bundle containing error descriptions.
     * @return the bundle
     */
    private static synchronized ResourceBundle getErrorBundle() {
        // The bundle is loaded lazily and only once. Synchronizing means concurrent handlers never
        // race on the cached field. This class uses its own bundle instead of the runner's.
        if ( errorMsg == null ) {
            errorMsg = ResourceBundle.getBundle(ERROR_MSG);
        }
        return errorMsg;
    }
    
    /**
     * Copies one variable's value into another. A null value is copied as null unless failIfNull
     * is true.
     */
    public NodeHandlerResults handleNode(Element node,
            ContractRunner runner, ContractSession session, File contract) 
            throws IOException, RemoteException, InvalidContractException, NodeHandlerException {
        String orig = null;

        // Pull out the fromVar name
        String origFromVar = node.getAttributeValue(ATTR_FROM_VAR);
        String fromVar = getVariableNameChecked(origFromVar, false, session, runner, contract);
        
        // The fromValue may be null
        String fromValue = session.getVariableValue(fromVar);
        
        // Pull out the failIfNull attribute
        boolean failIfNull = DEFAULT_FAIL_IF_NULL;
        orig = node.getAttributeValue(ATTR_FAIL_IF_NULL);
        if ( orig != null ) {
            String temp = session.replaceVariables(orig);
            failIfNull = runner.ensureBoolean(temp, getHandledNodeType(), 
                    ATTR_FAIL_IF_NULL, orig);
        }
        
        // failIfNull defaults to false. When it is false, a null fromValue is written to toVar
        // unchanged.
        if ( failIfNull && fromValue == null ) {
            ResourceBundle msg = getErrorBundle();
            String desc = msg.getString("Error.NullFromValue.fmt.txt");
            desc = MessageFormat.format(desc, 
                    new Object[] {getHandledNodeType(), fromVar, origFromVar});
            throw new InvalidContractException(desc, contract);
        }
        
        // Pull out the toVar name
        orig = node.getAttributeValue(ATTR_TO_VAR);
        // toVar is checked only after the null test. A failIfNull error is therefore reported even
        // when toVar is invalid.
        String toVar = getVariableNameChecked(orig, false, session, runner, contract);
        
        // Everything checks out OK, so set the toVar value
        session.setVariableValue(toVar, fromValue);

        return new DefaultNodeHandlerResults();
    }
}
