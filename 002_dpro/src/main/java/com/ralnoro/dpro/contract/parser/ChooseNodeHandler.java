/*
 * Handles a "choose" node by returning results that mark it as a choose statement. Those results
 * also let only the first when-branch be parsed.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import org.jdom.Element;

public class ChooseNodeHandler implements ContractNodeHandler {
	
	public static final String HANDLED_NODE_TYPE = "choose";
	
	private static class ChooseNodeHandlerResults extends DefaultNodeHandlerResults {
		
		/**
		 * Only whenNumber 1 yields true; 2, 3 and so on yield false, and no condition is evaluated
		 * here.
		 */
		public boolean getShouldParseChildren(ContractSession session, int whenNumber) throws InvalidContractException {
			return (whenNumber == 1);
		}
		
		/**
		 * Final, so callers can always rely on these results identifying a choose node.
		 */
		public final boolean isChooseStatement() {
			return true;
		}
		
	} // ChooseNodeHandler.ChooseNodeHandlerResults

	public NodeHandlerResults handleNode(Element node,
			ContractRunner runner, ContractSession session, File contract)
			throws IOException, RemoteException, InvalidContractException, NodeHandlerException {  
					 
		// Let runner parse/execute the first option.  All other options will be ignored.
		return new ChooseNodeHandlerResults();
				
	} // handleNode
	
} // ChooseNodeHandler
