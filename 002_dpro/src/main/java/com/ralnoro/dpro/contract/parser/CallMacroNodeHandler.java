package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.Macro;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.jdom.Comment;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Class to handle the callMacro contract node.
 */
public class CallMacroNodeHandler extends AbstractActionNodeHandler {

	public static final String HANDLED_NODE_TYPE = "callMacro";

	/** Identifies which macros to use. */
	private static final String ATTR_MACRO = "macro";

	/**
	 * This is set on the callMacro element once its macro has been expanded into it, so handling
	 * the same element again does not append the content twice.
	 */
	private static final String HIDDEN_ATTR_CONTENT_ADDED = "__macroContentAlreadyAdded";

	private static final String MSG = "com.ralnoro.dpro.contract.parser.CallMacroNodeHandler";

	/** Constructor */
	public CallMacroNodeHandler() {
		super(HANDLED_NODE_TYPE);
	}

	/**
	 * Adds the content of the given macro to the end of node's list of content.
	 * @param macro The macro that will be processed and its contents added.
	 * @param node The node whose list of child content will be appended to inluding other attributes/elements.
	 * @throws IOException If a problem occurs parsing the macro.
	 */
	public static void addMacroTo(Macro macro, Element node) throws IOException {
		// Appending at the current content size puts the macro content after whatever the node
		// already holds.
		addMacroTo(macro, node, node.getContentSize());
	}

	/**
	 * Adds the content of the given macro into node's list of content.
	 * @param macro The macro that will be processed and its contents added.
	 * @param node The node whose list of child content will be appended to inluding other attributes/elements.
	 * @param index Where to add the macro content into the node.
	 * @throws IOException If a problem occurs parsing the macro.
	 */
	public static void addMacroTo(Macro macro, Element node, int index) throws IOException {
    	// get the XML representation and parse the document into a JDOM tree
    	String xml = macro.getMacro();
    	if (xml != null) {	// without macro XML there is nothing to add

	    	// This runs once per expansion. Parse errors surface as IOException carrying only the
	    	// JDOM message.
	    	SAXBuilder builder = createSAXBuilder();
	    	StringReader reader = new StringReader(xml);
	    	Document doc = null;
	    	try {
	    		doc = builder.build(reader);
	    	} catch (JDOMException jde) {
	    		throw new IOException(jde.getMessage());
	    	}
	    	reader.close();

			// add all content of the root to the original node
			Element root = doc.getRootElement();
					// The root's content list is live. Removing through the iterator keeps the
					// iteration valid, and the item must be parentless before addContent will
					// accept it into another element.
					List content = root.getContent();
					for (Iterator i = content.iterator(); i.hasNext();) {
						Content c = (Content)i.next();
						// skip comments
						if (! (c instanceof Comment)) {
							// detach the content and move it into the actual tree
							i.remove();
							c.detach();
							// Incrementing index keeps the macro's items in their original order
							// at the insertion point.
							node.addContent(index++, c);
						}
					}
    	}
	}

	/**
	 * Creates a new instance of SAXBuILder
	 * @return The newly created SAXBuilder.
	 */
	private static SAXBuilder createSAXBuilder() throws IOException {
		boolean validate = false;
		// The parser is non-validating, and with these features off, parsing reads nothing outside
		// the macro string itself.
		SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser", validate);
		// don't resolve external entities or load external DTDs
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder;
	}

	@Override
	public NodeHandlerResults handleNode(Element node, ContractRunner runner, ContractSession session, File contract) throws IOException, RemoteException, InvalidContractException, NodeHandlerException {
		// only handle the node if its test expression allows it
		if (checkIfAttribute(node, session, contract) == false)
			return new DefaultNodeHandlerResults();

		// look up the macro to call
		String orig = node.getAttributeValue(ATTR_MACRO);
		Macro m = getMacroChecked(orig, session, runner, contract, true);

		// make sure the DPRO version is supported
		String dproVersion = m.getDPROVersion();
		// The version check runs before the already-added check, so an unsupported macro fails on
		// every handling of the node.
		if (!runner.getSupportsDPROVersion(dproVersion)) {
			ResourceBundle msg = ResourceBundle.getBundle(MSG);
			String desc = msg.getString("Error.UnsupportedMacroVersion.fmt.txt");
			desc = MessageFormat.format(desc, getHandledNodeType(), m.getID(), dproVersion);
			throw new InvalidContractException(desc, contract);
		}

		// if the macro content has already been added to this node, don't do anything
		String alreadyAdded = node.getAttributeValue(HIDDEN_ATTR_CONTENT_ADDED);
		// parseBoolean yields false for a missing attribute, so a node without the flag is
		// expanded.
		if (! Boolean.parseBoolean(alreadyAdded)) {
			// always add the content subsequent to this node
			addMacroTo(m, node);
			// set a hidden flag so that if this node is readded as part of other processing, it doesn't add content again
			node.setAttribute(HIDDEN_ATTR_CONTENT_ADDED, "true");
		}

		// return new results that indicate we want to parse the children, which could be
		// the newly added child nodes from the macro above
		return new CallMacroNodeHandlerResults();
	}

	/**
	 * Class to return indicating that we want to parse this node's children.
	 */
	private static class CallMacroNodeHandlerResults extends DefaultNodeHandlerResults {

		@Override
		public boolean getCouldParseChildren(ContractSession session) {
			return true;
		}

		@Override
		public boolean getShouldParseChildren(ContractSession session, int iter) throws InvalidContractException {
			// Only the first iteration parses the children. Later iterations would otherwise run
			// the macro content again.
			return (iter == 1);		// Note: only the first iteration will parse the children!
		}

	}


}
