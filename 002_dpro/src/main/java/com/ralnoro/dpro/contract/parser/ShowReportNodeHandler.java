/*
 * Handles a 'showReport' element by queuing a ShowReportMessageImpl that names the report, taken
 * from the 'report' attribute after variable substitution.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.contract.messages.ShowReportMessageImpl;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import org.jdom.Element;

public class ShowReportNodeHandler extends AbstractActionNodeHandler
{

	public static final String HANDLED_NODE_TYPE = "showReport";
	private static final String PARAM_REPORT = "report";

	public ShowReportNodeHandler()
	{
		super(HANDLED_NODE_TYPE);        
	}
    
	/**
	 * Causes the following XML in the contract to be interpreted:
	 * 
	 * <showReport
	 *   report="detailsReport" />
	 */

	public NodeHandlerResults handleNode(Element node, ContractRunner runner,
		ContractSession session,     
		File contract) throws IOException, RemoteException, InvalidContractException, NodeHandlerException
	{
		final String orig;
    
		// When checkIfAttribute returns false, nothing is queued and only default results are
		// returned.
		if (!checkIfAttribute(node, session, contract))
			return new DefaultNodeHandlerResults();
		
		orig = node.getAttributeValue(PARAM_REPORT);
		String reportID = session.replaceVariables(orig);
		// The message is tied to the session's honor-contract context and placed on the session
		// message queue rather than acted on here.
		ShowReportMessageImpl msg = new ShowReportMessageImpl(session.getHonorContractContext(),
			reportID);
		session.getMessageQueue().enqueue(msg);
		return new DefaultNodeHandlerResults();
	}
}
