package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.MacroImpl;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.rmi.RemoteException;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Handler for the    macro    node type.  The node is serialized and
 * stored in the contract session as a macro under its id.
 * 
 */
public class MacroNodeHandler extends AbstractContractNodeHandler {
	/**
	 * Node name this handler is registered under in NodeHandlerManagerImpl; it must match the
	 * contract element name exactly, since lookups are case-sensitive.
	 */
	public static final String HANDLED_NODE_TYPE = "macro";

	private static final String ATTR_ID = "id";

	/**
	 * Constructor.
	 */
	public MacroNodeHandler() {
		super(HANDLED_NODE_TYPE);
	}
	
	

	/** {@inheritDoc} */
	@Override
	public NodeHandlerResults handleNode(	Element node,
											ContractRunner runner,
											ContractSession session,
											File contract) throws IOException, RemoteException,
																	InvalidContractException, NodeHandlerException {
		// macro name
		String orig = node.getAttributeValue(ATTR_ID);
		// The id is expanded now, when the macro is defined, so the macro is registered under the
		// resolved name rather than the raw attribute text.
		String name = session.replaceVariables(orig);

		// serialize the XML block
		Format format = Format.getRawFormat();
		// Raw format keeps the element's whitespace as written, and dropping the declaration and
		// encoding leaves only the element markup as the stored macro text.
		format.setOmitDeclaration(true);
		format.setOmitEncoding(true);
		XMLOutputter out = new XMLOutputter(format);
		StringWriter w = new StringWriter();
		out.output(node, w);
		String xml = w.toString();
		w.close();

		// create the macro and add it to the session
		MacroImpl macro = new MacroImpl(name);
		// The serialized block is stored together with the client version reported by the runner.
		macro.setMacro(xml, runner.getClientDPROVersion());
		session.addMacro(macro);
		
		return new DefaultNodeHandlerResults();
	}

}
