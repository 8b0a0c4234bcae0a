package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import org.jdom.Element;

/**
 * This class handles the following node in the contract:
 * <pre>
 * &lt;dproAction type="choose"&gt;
 * &lt;dproAction type="when" value="false"&gt;
 * &lt;/dproAction&gt;
 * &lt;dproAction type="otherwise"&gt;
 * &lt;/dproAction&gt;
 * &lt;/dproAction&gt;
 * </pre>
 * Its results indicate that its children are always processed once.
 * 
 *
 */
public class OtherwiseNodeHandler implements ContractNodeHandler {

    /**
     * The name of the node handled by this class, namely "otherwise".
     */
    public static final String HANDLED_NODE_TYPE = "otherwise"; 

	/**
	 * @inheritDoc
	 */
	public NodeHandlerResults handleNode(Element node, ContractRunner runner,
			ContractSession session, File contract) throws IOException,
			RemoteException, InvalidContractException, NodeHandlerException {
		// No attributes are read. A new results object is made on each call, so the count passed
		// to getShouldParseChildren applies to this visit only.
		return new OtherwiseNodeHandlerResults();
	}

	/**
	 * Returns node results indicating that the result of an <code>otherwise</code>
	 * node is always true. 
	 */
	static class OtherwiseNodeHandlerResults extends DefaultNodeHandlerResults {
		/**
		 * Constructor
		 */
		public OtherwiseNodeHandlerResults() {
			// The parent's defaults apply apart from the two overrides below.
			super();
		}

		

		/**
		 * Determines whether or not the children of the node that has just been processed will
		 * be examined. This method returns true only if this is the first time that this
		 * method has been called on this object.
		 * @param session  The current contract session
		 * @param count How many times that the <code>getShouldParseChildren</code> function
		 * has been called on this object to know if the children should be parsed.
		 * @return <code>true</code> if this is the first call, and <code>false</code> in all other cases.
		 * @throws InvalidContractException  This exception is never thrown, but can be by implementations
		 * of this method.
		 */
		public boolean getShouldParseChildren(ContractSession session, int count) throws InvalidContractException {
			// we want to parse the children the first time this function is called
			return count == 1;
		}

		/**
		 * Returns <code>true</code> indicating that children of this node were parsed
		 * (or at least <em>could</em> have been parsed).
		 * @param session -- ignored.
		 * @return <code>true</code>
		 */
		public boolean getCouldParseChildren(ContractSession session) {
			// This always returns true, whatever the session holds. Together with count == 1 in
			// getShouldParseChildren, the children run exactly once, and a count of 0 or 2 or more
			// parses nothing.
			return true;
		}
	}
}
