package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ErrorInfoImpl;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.contract.messages.ContractCompletedMessageImpl;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.provider.ProviderFactory;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import org.jdom.Element;

/**
 * This <code>NodeHandler</code> handles the logic for an "exit" contract node.  When the exit node is 
 * encountered the contract stops executing.<p> 
 * 
 * Example:<p>
 * 
 * &lt;exit/&gt;<p>
 * &lt;exit errorDescription="Created in error"/&gt;
 * 
 */
public class ExitNodeHandler extends AbstractActionNodeHandler
{

    /** Handles "exit" nodes */
    public static final String HANDLED_NODE_TYPE = "exit";
    
    /** Error description attribute name */
    private static final String ATTR_ERROR_DESC = "errorDescription";
    
    /**
     * Create a handler for "exit" nodes.
     */
    public ExitNodeHandler()
    {
        super(HANDLED_NODE_TYPE);
    }

    /**
     * Stops the contract whenever the if-attribute holds. A completion message with error details
     * is attached only when an error description is found.
     */
    @Override
    public NodeHandlerResults handleNode(
                                          Element action,
                                          ContractRunner controller,
                                          ContractSession session,
                                          File contractFile)
                                          throws IOException, RemoteException, InvalidContractException, NodeHandlerException
    {
        DefaultNodeHandlerResults res = new DefaultNodeHandlerResults();
        
        // Check to see if attribute is met, if not just return results unmodified
        if(!checkIfAttribute(action, session, contractFile)){
            return res;
        }
        
        // Mark that the contract should stop running
        res.setStopContract(true);
        
        // Look for an error description, either as an attribute or as a child element
        String error = null;
        // The attribute takes precedence over a child element. An empty child element counts as
        // absent, but an empty attribute still produces a message with an empty description.
        String orig = action.getAttributeValue(ATTR_ERROR_DESC);
        if(orig == null){
            Element child = action.getChild(ATTR_ERROR_DESC);
            if(child != null){
                orig = child.getText();
                if(orig.length() == 0){
                    orig = null;
                }
            }
        }
        if(orig != null){
            // Found an error string
            error = session.replaceVariables(orig);
            String server = ProviderFactory.getLocalProviderName();
            // This exception is never thrown. It only carries the expanded description into the
            // error info, tagged with the local provider name.
            Exception e = new Exception(error);
            ContractCompletedMessageImpl ccm = new ContractCompletedMessageImpl(session.getHonorContractContext());
            ErrorInfoImpl ei = new ErrorInfoImpl(server, e);
            ccm.setErrorInfo(ei);
            res.setStoppedContractCompletedMessage(ccm);
        }
        
        return res;
    }

}
