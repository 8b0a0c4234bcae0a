package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import org.jdom.Element;

/**
 * Handler for the 'then' node. Its results parse the children only when the enclosing node
 * recorded a true condition.
 */
public class ThenNodeHandler implements ContractNodeHandler
{
	public static final String HANDLED_NODE_TYPE = "then";
    
	public ThenNodeHandler()
	{
	}

	public NodeHandlerResults handleNode(Element node, ContractRunner runner,
		ContractSession session,     
		File contract) throws IOException, RemoteException, InvalidContractException, NodeHandlerException
	{
		// The parent element is captured here, and its '_evaluatedValue' attribute is read later,
		// each time the parser asks.
		return new ThenNodeHandlerResults(node.getParentElement());
	}    
    
	static class ThenNodeHandlerResults extends DefaultNodeHandlerResults
	{
		private Element ifNode;
        
		public ThenNodeHandlerResults(Element parent)
		{
			ifNode = parent;
		}
        
		public boolean getCouldParseChildren(ContractSession session)
		{
			/*
			 * We have to tell the NodeParser that it can actually parse this node's
			 * children.
			 */
			return true;
		}    
        
		public boolean getShouldParseChildren(ContractSession s, int iter)
			throws InvalidContractException
		{
			/*
			 * The children of this node are parsed only on the first iteration, and
			 * only if the parent 'if' node's condition evaluated to true.
			 */
			String temp = ifNode.getAttributeValue("_evaluatedValue");
			// parseBoolean gives false for null or for anything other than "true" (case ignored).
			// A missing attribute therefore skips the children.
			boolean result = Boolean.parseBoolean(temp);

			return ((iter == 1) && result);
            
		}                
	}
}
