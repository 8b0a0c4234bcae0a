package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import org.jdom.Element;

/**
 * Handler for the 'otherwise' node. It checks no condition itself and only returns results that
 * let its children be parsed.
 */
public class OtherwiseNodeHandler implements ContractNodeHandler
{
	public static final String HANDLED_NODE_TYPE = "otherwise";
    
	public OtherwiseNodeHandler()
	{
	}

	public NodeHandlerResults handleNode(Element node, ContractRunner runner,
		ContractSession session,     
		File contract) throws IOException, RemoteException, InvalidContractException, NodeHandlerException
	{
		// A fresh results object is returned on every call, so the parse-once rule below applies
		// to each visit independently.
		return new OtherwiseNodeHandlerResults();
	}    
    
	/**
	 * Results that allow the children to be parsed on the first iteration and stop on any later
	 * one.
	 */
	static class OtherwiseNodeHandlerResults extends DefaultNodeHandlerResults
	{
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
			 * The "for us to parse the children of this node" boolean will always be
			 * true when 'iter' is 1, or false when 'iter' is any other value. In other
			 * words, we want to parse the children if and only if this is the first
			 * iteration.
			 */
			return (iter == 1) ;        
		}                
	}  

}
