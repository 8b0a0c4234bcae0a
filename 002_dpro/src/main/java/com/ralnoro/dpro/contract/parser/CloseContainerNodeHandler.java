/*
 * Closes a session container for a "closeContainer" node. Its id comes from the node's attribute
 * after variable replacement.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;

import org.jdom.Element;

/**
 * Closes the container context named by the node's id attribute.
 */
public class CloseContainerNodeHandler implements ContractNodeHandler {

	public static final String HANDLED_NODE_TYPE = "closeContainer";

	public NodeHandlerResults handleNode(
		Element node,
		ContractRunner runner,
		ContractSession session,
		File contract)
		throws IOException, RemoteException, InvalidContractException, NodeHandlerException
		{

		// Variable replacement runs before lookup, so an id such as ${name} closes whichever
		// container that variable currently names.
		String id = session.replaceVariables(node.getAttributeValue("id"));

		try {
			session.closeContainer(id);
		} catch (IllegalArgumentException iae) {
			String desc = runner.getErrorBundle().getString("Error.NoSuchContainerContext.fmt.txt");
			desc = MessageFormat.format(desc, HANDLED_NODE_TYPE, id);
			throw new InvalidContractException(desc, contract);
		}
		
		return new DefaultNodeHandlerResults();
	}

}
