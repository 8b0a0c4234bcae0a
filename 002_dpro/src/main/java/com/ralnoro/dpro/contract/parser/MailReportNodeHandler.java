/*
 * Builds a mail-report message from a mailReport node and enqueues it on the session's message
 * queue rather than sending it here. Attributes set the report id, summary-only mode and zipping.
 * The children bcc, cc, from, subject and to fill in the mail fields. A node whose condition check
 * fails produces nothing.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.contract.messages.MailReportMessageImpl;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Handler for the mailReport action node; enqueues a message that mails a report.
 * 
 */
public class MailReportNodeHandler extends AbstractActionNodeHandler {
	public static final String HANDLED_NODE_TYPE = "mailReport";

	private static final String PARAM_REPORT_ID = "reportID";
	private static final String PARAM_SUMMARY_ONLY = "summaryOnly"; 
	private static final String PARAM_ZIP = "zip";
	private static final String PARAM_ZIP_FILE_NAME = "zipFileName";
	/**
	 * By default a summary rather than the full report is mailed, unzipped.
	 */
	private static final boolean DEFAULT_DO_ZIP = false;
	private static final boolean DEFAULT_SUMMARY_ONLY = true;


	/**
	 * Constructor.
	 */
	public MailReportNodeHandler() {
		super(HANDLED_NODE_TYPE);
	}

	/** {@inheritDoc} */
	@Override
	public NodeHandlerResults handleNode(	Element node,
											ContractRunner runner,
											ContractSession session,
											File contract) throws IOException, RemoteException,
																	InvalidContractException, NodeHandlerException {

		// should we handle this node?
		if (!checkIfAttribute(	node,
								session,
								contract)) {
			return new DefaultNodeHandlerResults();
		}
		
		// get the reportID
		String orig = node.getAttributeValue(PARAM_REPORT_ID);
		String reportID = session.replaceVariables(orig);

		// create the message
		HonorContractContext hcc = session.getHonorContractContext();
		// The message is filled in by the setters below and is enqueued only after all of them
		// run.
		MailReportMessageImpl mrm = new MailReportMessageImpl(hcc, reportID);

		// determine if we should generate the full report
		boolean summaryOnly = DEFAULT_SUMMARY_ONLY;
		orig = node.getAttributeValue(PARAM_SUMMARY_ONLY);
		if (orig != null) {
			String summaryOnlyStr = session.replaceVariables(orig);
			// Boolean.parseBoolean gives true only for "true" in any letter case, so a value such
			// as yes or 1 turns summary-only off and asks for the full report.
			summaryOnly = Boolean.parseBoolean(summaryOnlyStr);
		}
		mrm.setSummaryOnly(summaryOnly);

		// determine if we need to zip the report
		boolean doZip = DEFAULT_DO_ZIP;
		orig = node.getAttributeValue(PARAM_ZIP);
		if (orig != null) {
			String doZipStr = session.replaceVariables(orig);
			doZip = Boolean.parseBoolean(doZipStr);
		}
		// setZipReport is called only when zipping is on; zipFileName stays null when its
		// attribute is absent.
		if (doZip) {
			String zipFileName = null;
			orig = node.getAttributeValue(PARAM_ZIP_FILE_NAME);
			if (orig != null) {
				zipFileName = session.replaceVariables(orig);
			}

			mrm.setZipReport(doZip, zipFileName);
		}

		// process a limited set of child elements for user-specified
		// values needed by the message
		Iterator i = node.getChildren().iterator();
		while (i.hasNext()) {
			Element child = (Element) i.next();
			String childName = child.getName();

			// Only bcc and cc honour checkIfAttribute; from, subject and to are applied
			// unconditionally, and a repeated child calls its setter again so the last value wins.
			if ("bcc".equals(childName)) {
				// should we honor this node?
				if (!checkIfAttribute(	child,
										session,
										contract)) {
					continue;
				}
				
				String bcc = child.getText();
				bcc = session.replaceVariables(bcc);
				mrm.setBCC(bcc);
			} else if ("cc".equals(childName)) {
				// should we honor this node?
				if (!checkIfAttribute(	child,
										session,
										contract)) {
					continue;
				}
				
				String cc = child.getText();
				cc = session.replaceVariables(cc);
				mrm.setCC(cc);
			} else if ("from".equals(childName)) {
				String from = child.getText();
				from = session.replaceVariables(from);
				mrm.setFrom(from);
			} else if ("subject".equals(childName)) {
				String subject = child.getText();
				subject = session.replaceVariables(subject);
				mrm.setSubject(subject);
			} else if ("to".equals(childName)) {
				String to = child.getText();
				to = session.replaceVariables(to);
				mrm.setTo(to);
			}
		}

		// enqueue the message
		session.getMessageQueue().enqueue(mrm);
		return new DefaultNodeHandlerResults();
	}

}
