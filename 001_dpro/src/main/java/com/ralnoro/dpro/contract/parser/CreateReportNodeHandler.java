package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.contract.messages.CreateReportMessageImpl;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Handle the createReport node
 */
public class CreateReportNodeHandler extends AbstractActionNodeHandler
{
	//=============================================================================
	//  STATIC/FINAL DEFINITIONS
	//=============================================================================
	/**
	 * node type that this class handles
	 */
	public static final String HANDLED_NODE_TYPE = "createReport";

	/**
	 * Node string constant for dir
	 */
	private static final String ELEM_DIR = "dir";

	/**
	 * Node string constant for report type
	 */
	private static final String ELEM_REPORT_TYPE = "reportType";

	/**
	 * Attribute string constant for clean
	 */
	private static final String PARAM_CLEAN = "clean";

	/**
	 * Attribute string constant for results
	 */
	private static final String PARAM_RESULTS = "results";

	/**
	 * Attribute string constant for report file encoding
	 */
	private static final String PARAM_REPORT_ENCODING = "fileEncoding";
	
	/**
	 * Attribute string constant for report id
	 */
	private static final String PARAM_REPORT_ID = "reportID";

	
	//=============================================================================
	//  CONSTRUCTORS
	//=============================================================================
	/**
	 * constructor
	 */
	public CreateReportNodeHandler()
	{
		super(HANDLED_NODE_TYPE);
	}
	
	//=============================================================================
	//  METHODS
	//=============================================================================
	/* (non-Javadoc)
	 * @see com.ralnoro.dpro.contract.parser.ContractNodeHandler#handleNode(org.jdom.Element, com.ralnoro.dpro.contract.parser.ContractRunner, com.ralnoro.dpro.controller.ContractSession, java.io.File)
	 */
	public NodeHandlerResults handleNode(Element node, ContractRunner runner, ContractSession session, File contract) throws IOException, RemoteException, InvalidContractException, NodeHandlerException {
		// if the "if" attribute is present, ensure it evals to true
		if (!checkIfAttribute(node, session, contract)) {
			// When the if attribute is false, nothing is enqueued and empty results are returned.
			return new DefaultNodeHandlerResults();
		}
		
		// grab attributes, apply variables
		String orig = node.getAttributeValue(PARAM_RESULTS);
		// Attributes may be absent. Each value is passed to the message exactly as
		// replaceVariables returns it.
		String resultsID = session.replaceVariables(orig);
		orig = node.getAttributeValue(PARAM_REPORT_ID);
		String reportID = session.replaceVariables(orig);

		orig = node.getAttributeValue(PARAM_REPORT_ENCODING);
		String reportEncoding = session.replaceVariables(orig);

		// defaults for optional values
		String dir = null;
		// clean defaults to true. It changes only through the clean attribute of a reportType
		// child. If dir or reportType is repeated, the last one wins.
		boolean clean = true;
		String reportType = null;
		
		// child nodes
		for (Iterator i = node.getChildren().iterator(); i.hasNext(); ) {
			Element child = (Element)i.next();
			String childName = child.getName();
			
			// dir
			if (ELEM_DIR.equals(childName)) {
				orig = child.getText();
				dir = session.replaceVariables(orig);
			} else if (ELEM_REPORT_TYPE.equals(childName)) {
				orig = child.getText();
				reportType = session.replaceVariables(orig);
				
				// determine the clean attribute if it exists
				orig = child.getAttributeValue(PARAM_CLEAN);
				if (orig != null) {
					// eval as Boolean
					String value = session.replaceVariables(orig);
					// The raw attribute value is passed along with the substituted one so that an
					// error can show both.
					clean = runner.ensureBoolean(value, getHandledNodeType(), PARAM_CLEAN, orig);
				}
			}
		}

		
		// build and enqueue the message
		HonorContractContext hcc = session.getHonorContractContext();
		// The report is not produced here. The message is queued and the handler returns without
		// service results.
		CreateReportMessageImpl crm = new CreateReportMessageImpl(hcc, resultsID, reportID);
		crm.setReportDirectory(dir);
		crm.setCleanReportDirectory(clean);
		crm.setReportFileEncoding(reportEncoding);
		crm.setReportType(reportType);
		session.getMessageQueue().enqueue(crm);

		return new DefaultNodeHandlerResults();
	}
}
