/*
 * Queues an informational message on the contract session. handleNode replaces variables in the
 * text attribute, parses an optional loggingLevel attribute as an integer, and enqueues an
 * InfoMessageImpl that carries the session's honor-contract context, the text and the level.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.contract.messages.InfoMessageImpl;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.jdom.Element;

/** A node handler for &lt;info&gt; nodes.
 */
public class InfoNodeHandler extends AbstractActionNodeHandler
{
    /*------------------------------------------------------------------------
     *    static final objects
     *------------------------------------------------------------------------*/
    /** The tag name handled by this class. */
    public static final String HANDLED_NODE_TYPE = "info";    

    /*------------------------------------------------------------------------
     *    private static final objects
     *------------------------------------------------------------------------*/
    private static final String ATTR_LOGGING_LEVEL = "loggingLevel";
    private static final String ATTR_TEXT = "text";

    /*------------------------------------------------------------------------
     *    constructors
     *------------------------------------------------------------------------*/
    /** Constructor for InfoNodeHandler.
     */
    public InfoNodeHandler()
    {
        super(HANDLED_NODE_TYPE);
    }

	//-------------------------------------------------------//
	// com.ralnoro.dpro.contract.parser.NodeHandler interface implementation //
	//-------------------------------------------------------//
    @Override
    public NodeHandlerResults handleNode(Element node, ContractRunner runner,
        ContractSession session, File contract)
    	throws IOException, RemoteException, InvalidContractException,
            NodeHandlerException
    {
    	// Process the node.
        String text = node.getAttributeValue(ATTR_TEXT);
        text = session.replaceVariables(text);

        // Parse the logging level.
        String orig = node.getAttributeValue(ATTR_LOGGING_LEVEL);
        String levelStr = session.replaceVariables(orig);

        // Stays -1 when the loggingLevel attribute is absent, and is then passed to the message as
        // -1.
        int loggingLevel = -1;
        if (levelStr != null)
        {
            try
            {
                // Any value Integer.parseInt accepts is used, negatives included. Text that is not
                // a decimal int, or that lies outside the int range, is reported with the node
                // type and the evaluated text.
                loggingLevel = Integer.parseInt(levelStr);
            }
            catch (NumberFormatException nfe)
            {
                ResourceBundle msg = runner.getErrorBundle();
				String desc = msg.getString("Error.InvalidInteger.fmt.txt");
                desc = MessageFormat.format(desc,
					getHandledNodeType(), levelStr);
				throw new InvalidContractException(desc, contract);
            }
        }
        
        InfoMessageImpl im =
            new InfoMessageImpl(session.getHonorContractContext(), text);
        im.setLoggingLevel(loggingLevel);
        // The message is only queued here; the handler returns plain default results.
        session.getMessageQueue().enqueue(im);

        DefaultNodeHandlerResults res = new DefaultNodeHandlerResults();
        return res;
    }
}
