/*
 * Points the session's default container at the id named by the defaultContainer node, after
 * variable substitution, and reports a rejected id as a contract error.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import org.jdom.Element;

/**
 * Handles the defaultContainer contract tag.
 */
public class DefaultContainerNodeHandler implements ContractNodeHandler
{
	//=============================================================================
	//  STATIC FINAL DEFINITIONS
	//=============================================================================
	/**
	 * node name
	 */
	public static final String HANDLED_NODE_TYPE = "defaultContainer";

	
	
	//=============================================================================
	//  CONSTRUCTORS
	//=============================================================================
	/**
	 * constructor
	 */
	public DefaultContainerNodeHandler()
	{
	}

	//=============================================================================
	//  INSTANCE METHODS
	//=============================================================================
	/* (non-Javadoc)
	 * @see com.ralnoro.dpro.contract.parser.ContractNodeHandler#handleNode(org.jdom.Element, com.ralnoro.dpro.contract.parser.ContractRunner, com.ralnoro.dpro.controller.ContractSession, java.io.File)
	 */
	public NodeHandlerResults handleNode(Element node, ContractRunner runner, ContractSession session, File contract) throws IOException, RemoteException, InvalidContractException, NodeHandlerException {
		// The id goes through the session's variable replacement first, so the id attribute may
		// refer to a container through a contract variable.
		String id = session.replaceVariables(node.getAttributeValue("id"));
		// The session decides whether the id is acceptable and signals a rejection with an
		// IllegalArgumentException.
		try {
			session.setDefaultContainer(id);
		} catch (IllegalArgumentException iae) {
			// The session's message is kept and the contract file is attached, so the rejection
			// surfaces as an invalid contract.
			throw new InvalidContractException(iae.getMessage(), contract);
		}
		// These default results hold no service results, do not stop the contract and do not ask
		// for child nodes to be parsed.
		return new DefaultNodeHandlerResults();
	}

}
