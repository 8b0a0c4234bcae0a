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
 * <code>EndResultsNodeHandler</code> manages the parsing of a
 * &lt;endResults&gt; node.
 */

public class EndResultsNodeHandler extends AbstractResultsActionNodeHandler {
	/**
	 * The handled node type.
	 */
	public static final String HANDLED_NODE_TYPE = "endResults";

	/**
	 * Construct an <code>EndResultsNodeHandler</code> instance.
	 */
	public EndResultsNodeHandler() {
		super(HANDLED_NODE_TYPE);
	}

	/**
	 * @see com.ralnoro.dpro.contract.parser.ContractNodeHandler
	 *      #handleNode(org.jdom.Element,com.ralnoro.dpro.contract.parser.
	 *      ContractRunner,com.ralnoro.dpro.controller.ContractSession,java.io.File)
	 */
	public NodeHandlerResults handleNode(Element node, ContractRunner runner,
		ContractSession session, File contract) throws IOException,
		RemoteException, InvalidContractException, NodeHandlerException {
		// Get the results ID attribute:
		String attrValue = node.getAttributeValue("id");
		// The id is substituted but not checked for null here.
		String id = session.replaceVariables(attrValue);
		// Create XML results parameters:
		StringBuilder paramXML = new StringBuilder("<params>\n");
		// Create XML outputter:
		XMLOutputter outputter = new XMLOutputter();
		// Only <param> children of <params> elements are kept, and other children are ignored.
		// Several <params> elements are merged into one block.
		for(Iterator childIterator = node.getChildren().iterator(); childIterator
			.hasNext();) {
			Element child = (Element)childIterator.next();
			String childName = child.getName();
			if("params".equals(childName)) {
				for(Iterator paramIterator = child.getChildren().iterator(); paramIterator
					.hasNext();) {
					Element param = (Element)paramIterator.next();
					String paramNodeName = param.getName();
					if("param".equals(paramNodeName)) {
						// Substitution is applied to a clone so the contract's own tree keeps its
						// original text and variables for later runs. The clone is also detached,
						// which allows outputString to be called on it.
						param = (Element)param.clone();
						// Replace name with variable name:
						attrValue = param.getAttributeValue("name");
						String paramName = session.replaceVariables(attrValue);
						param.setAttribute("name", paramName);
						// Replace text with variable data:
						attrValue = param.getText();
						String value = session.replaceVariables(attrValue);
						param.setText(value);
						// XMLOutputter escapes the substituted text, so a value "a<b" is written
						// as "a&lt;b".
						String str = outputter.outputString(param);
						paramXML.append('\t').append(str).append('\n');
					}
				}
			}
		}
		// For one param the result is "<params>\n\t<param name=\"a\">1</param>\n</params>\n\n".
		paramXML.append("</params>").append('\n').append('\n');
		// Create results message (type 3 marks the end of results):
		HonorContractContext hcc = session.getHonorContractContext();
		ResultsMessageImpl rm =
			new ResultsMessageImpl(hcc, 3);
		rm.setResultID(id);
		rm.setResultXML(paramXML.toString());
		// Enqueue results message:
		session.getMessageQueue().enqueue(rm);
		// Create node handler results:
		DefaultNodeHandlerResults results = new DefaultNodeHandlerResults();
		return results;
	}
}
