package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import org.jdom.Element;

/**
 * <code>ElseNodeHandler</code> manages the parsing of &lt;else&gt; nodes.
 */
public class ElseNodeHandler implements ContractNodeHandler {
	/**
	 * The handled node type.
	 */
	public static final String HANDLED_NODE_TYPE = "else";

	/**
	 * @see com.ralnoro.dpro.contract.parser.ContractNodeHandler
	 *      #handleNode(org.jdom.Element,com.ralnoro.dpro.contract.parser.
	 *      ContractRunner,com.ralnoro.dpro.controller.ContractSession,java.io.File)
	 */
	public NodeHandlerResults handleNode(Element node, ContractRunner runner,
		ContractSession session, File contract) throws IOException,
		RemoteException, InvalidContractException, NodeHandlerException {
		// The results keep the parent element and read the evaluation outcome from it when
		// deciding whether to run.
		return new ElseNodeHandlerResults(node.getParentElement());
    }

	/** The default node handler results for the <code>ElseNodeHandler</code>. */
	static class ElseNodeHandlerResults extends DefaultNodeHandlerResults {
		private Element ifNode = null;
		
		public ElseNodeHandlerResults(Element parent) {
			super();
			ifNode = parent; // must be the <if> node
		}
		
    	/**
    	 * @return true
    	 */
		public boolean getCouldParseChildren(ContractSession session) {
			// Whether the children actually run is decided by getShouldParseChildren.
			return true;
		}
		
    	/**
    	 * @return true if the loop count is 1 and the &lt;if&gt; clause
    	 *         evaluation is not "true"
    	 */
		public boolean getShouldParseChildren(ContractSession s, int iter) throws InvalidContractException  {
			// parseBoolean is false for null and for anything other than "true" in any case. So if
			// the attribute is missing, the else branch runs.
			String temp = ifNode.getAttributeValue("_evaluatedValue");
			boolean result = Boolean.parseBoolean(temp);

			// If the <if> node ran and set the value to true, we know
			// we can skip the else.
			return (iter == 1) && !result;
		}
	}

}
