/*
 * Turns a startResults contract node into a results message and places it on the session's message
 * queue. It resolves the id and type attributes through variable substitution, then walks the
 * direct children of the node. It copies each param and reportInfo field element with its
 * variables substituted and serialises it as XML text. The reportInfo block is placed before the
 * params block in the text the message carries.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.contract.messages.ResultsMessageImpl;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Iterator;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * This class handles the startResults node in a contract file.
 * 
 */
public class StartResultsNodeHandler extends AbstractResultsActionNodeHandler {

	/**
	 * The name of the node handled by this node handler, namely "startResults".
	 */
	public static final String HANDLED_NODE_TYPE = "startResults";

	private static final String ATTR_TYPE = "type";

	private static final String ATTR_REPORT_INFO_DATA = "data";

	private static final String ELEM_REPORT_INFO = "reportInfo";

	private static final String ELEM_REPORT_INFO_FIELD = "field";

	/**
	 * Constructor
	 */
	public StartResultsNodeHandler() {
		super(HANDLED_NODE_TYPE);
	}

	public NodeHandlerResults handleNode(Element node, ContractRunner runner,
			ContractSession session, File contract) throws IOException,
			RemoteException, InvalidContractException, NodeHandlerException {

		// First fetch the id & results type from the current node
		String orig = node.getAttributeValue("id");
		// The id and type are resolved once, before the children are read, and go to the message
		// unchanged.
		String id = session.replaceVariables(orig);

		orig = node.getAttributeValue(ATTR_TYPE);
		String type = session.replaceVariables(orig);

        // Stores *all* parameters.
		StringBuilder paramXML = new StringBuilder("<params>\n");
		StringBuilder reportInfoXML = new StringBuilder("<reportInfo>\n");
		// Only direct children named "params" or "reportInfo" are read, and other children are
		// skipped. Several params elements are merged into the single params block.
		for(@SuppressWarnings("unchecked")Iterator i = node.getChildren().iterator(); i.hasNext();) {
			Element child = (Element) i.next();
			String childName = child.getName();
			if ("params".equals(childName)) {
				for(@SuppressWarnings("unchecked")Iterator j = child.getChildren().iterator(); j.hasNext();) {
					Element e = (Element)j.next();
					String eName = e.getName();
					if ("param".equals(eName)) {
						// The clone keeps setAttribute and setText from changing the parsed
						// contract, so the same node still shows the raw ${...} text if it is
						// handled again. A detached copy also prints on its own.
						e = (Element)e.clone();
						orig = e.getAttributeValue("name");
				    	String paramName = session.replaceVariables(orig);
				    	e.setAttribute("name", paramName);

				    	orig = e.getText();
				    	String value = session.replaceVariables(orig);
				    	// setText replaces all content of the copy, so any nested elements inside
				    	// a param are dropped from the output.
				    	e.setText(value);

				    	XMLOutputter outputter = new XMLOutputter();
				    	String str = outputter.outputString(e);
				    	paramXML.append('\t').append(str).append('\n');
					}
				}
			}
			else if (ELEM_REPORT_INFO.equals(childName)) {
           
				 for(@SuppressWarnings("unchecked")Iterator j = child.getChildren().iterator(); j.hasNext();) {
					Element e = (Element)j.next();
					String eName = e.getName();
					if (ELEM_REPORT_INFO_FIELD.equals(eName))
					{
						// Fields are cloned for the same reason as params, and only their data
						// attribute and text are substituted.
						e = (Element)e.clone();
						orig = e.getAttributeValue(ATTR_REPORT_INFO_DATA);
						String paramName = session.replaceVariables(orig);
						e.setAttribute(ATTR_REPORT_INFO_DATA, paramName);

						orig = e.getText();
						String value = session.replaceVariables(orig);
						e.setText(value);

						XMLOutputter outputter = new XMLOutputter();
						String str = outputter.outputString(e);
						reportInfoXML.append('\t').append(str).append('\n');
					}
				}  
			}
		}
		// Both closing tags are appended only after the loop, so empty blocks still appear, for
		// example "<params>\n</params>\n\n".
		reportInfoXML.append("</reportInfo>\n\n");

		paramXML.append("</params>").append("\n\n");

		// set the results message
		HonorContractContext hcc = session.getHonorContractContext();
		ResultsMessageImpl rm = new ResultsMessageImpl(hcc, 0);
		rm.setResultID(id);
		rm.setResultsType(type);	
		// append changes reportInfoXML in place, giving reportInfo then params. For example, one
		// param named a with text x gives "<reportInfo>\n</reportInfo>\n\n<params>\n\t<param
		// name=\"a\">x</param>\n</params>\n\n".
		rm.setResultXML(reportInfoXML.append(paramXML).toString());
		// The node hands its output over through the queue only, and the returned results are the
		// defaults.
		session.getMessageQueue().enqueue(rm);

		DefaultNodeHandlerResults results = new DefaultNodeHandlerResults();
		return results;
	}
}
