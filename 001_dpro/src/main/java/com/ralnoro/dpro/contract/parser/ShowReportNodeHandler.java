package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.contract.messages.ShowReportMessageImpl;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import org.jdom.Element;

/**
 * This class handles the showReport node in the contract.  It queues
 * a message asking for the specified report to be shown.  For example,
 * <pre>
 * &lt;dproAction type="showReport" report="${CONFIG}"&gt;
 * </pre>
 * 
 */
public class ShowReportNodeHandler extends AbstractActionNodeHandler {

    /** The name of the node handled by this node handler, namely "showReport". */
	public static final String HANDLED_NODE_TYPE = "showReport";

	private static final String PARAM_REPORT = "report";

	/**
	 * Constructs a new ShowReportNodeHandler
	 */
	public ShowReportNodeHandler() {
		super(HANDLED_NODE_TYPE);
	}

	public NodeHandlerResults handleNode(Element node, ContractRunner runner, ContractSession session, File contract)
			throws IOException, RemoteException, InvalidContractException, NodeHandlerException {
		// When the if attribute evaluates to false, nothing is queued.
		if (!checkIfAttribute(node, session, contract)) {
			return new DefaultNodeHandlerResults();
		}

		String orig = node.getAttributeValue(PARAM_REPORT);
		String reportID = session.replaceVariables(orig);
		
		// The report is not shown here. A message is queued on the session, and showing happens
		// wherever that queue is consumed, after this method returns.
		ShowReportMessageImpl msg = new ShowReportMessageImpl(session.getHonorContractContext(), reportID);
		session.getMessageQueue().enqueue(msg);
		return new DefaultNodeHandlerResults();
	}
}
