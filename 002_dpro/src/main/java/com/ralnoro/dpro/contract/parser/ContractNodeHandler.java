package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import org.jdom.Element;

/**
 * Contract processors correspond to sections of the contract.
 */
interface ContractNodeHandler {
	
	/**
	 * Handle a node, including adding input objects into the session and creating
	 * output objects.
	 */
	public abstract NodeHandlerResults handleNode(
			Element node,
			ContractRunner runner,
			ContractSession session,
			File contract)
		throws
			IOException,
			RemoteException,
			InvalidContractException,
		    NodeHandlerException;
}
