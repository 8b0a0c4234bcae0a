package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.ContractSyntaxException;
import com.ralnoro.dpro.common.DirSet;
import com.ralnoro.dpro.common.DirSetImpl;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import org.jdom.Element;

/**
 * <code>DirSetNodeHandler</code> manages the parsing of &lt;dirSet&gt;
 * nodes.
 */
public class DirSetNodeHandler extends DirListNodeHandler {
	/**
	 * The handled node type.
	 */
	public static final String HANDLED_NODE_TYPE = "dirSet";

	/**
	 * Construct a <code>DirSetNodeHandler</code> instance.
	 */
	public DirSetNodeHandler() {
		// This passes "dirSet" so that messages from the inherited helpers name this element.
		super(HANDLED_NODE_TYPE);
	}

	/**
	 * Get the directory set.
	 * 
	 * @param node
	 *            The &lt;dirSet&gt; Element object.
	 * @param runner
	 *            The ContractRunner object.
	 * @param session
	 *            The ContractSession object.
	 * @param contract
	 *            The contract file.
	 * @return The DirSet object.
	 * @throws RemoteException
	 *             If a remote call fails.
	 * @throws ContractSyntaxException
	 *             If the contract has syntax errors.
	 * @throws InvalidContractException
	 *             If the contract is known to be invalid.
	 */
	protected DirSet getDirSet(Element node, ContractRunner runner,
		ContractSession session, File contract) throws RemoteException,
		ContractSyntaxException, InvalidContractException {
		String attrValue = node.getAttributeValue("container");
		ContainerContext cc = getContainerContextChecked(attrValue, session,
			runner, contract);
		String provider = cc.getProviderName();
		String dir = cc.getDirectory();
		attrValue = node.getAttributeValue("subDir");
		if(attrValue != null) {
			String subdir = session.replaceVariables(attrValue);
			// getDirSet does not declare IOException, so a failure from addSubDir is rethrown as
			// an InvalidContractException.
			try {
				dir = addSubDir(dir, subdir, runner, contract);
			} catch(IOException ioe) {
				throw new InvalidContractException(ioe);
			}
		}
		String id = node.getAttributeValue("id");
		id = session.replaceVariables(id);
		// The id is checked after substitution.
		ensureNonNullAttr(id, runner, contract, "id");
		DirSetImpl dirSet = new DirSetImpl(dir, provider, id);
		// Unlike dirList, entries here come only from the include and exclude children, parsed by
		// the shared fileSet routine. dir and addFromFile children are not read.
		FileSetNodeHandler.parseIncludeExcludes(node, runner, session,
			contract, getHandledNodeType(), dirSet);
		return dirSet;
	}

	/**
	 * @see com.ralnoro.dpro.contract.parser.ContractNodeHandler
	 *      #handleNode(org.jdom.Element,com.ralnoro.dpro.contract.parser.
	 *      ContractRunner,com.ralnoro.dpro.controller.ContractSession,java.io.File)
	 */
	public NodeHandlerResults handleNode(Element node, ContractRunner runner,
		ContractSession session, File contract) throws IOException,
		RemoteException, InvalidContractException, NodeHandlerException {
		// Get the dir set definition:
		DirSet dirSet = getDirSet(node, runner, session, contract);

		// Save the dir set definition:
		session.addDirSet(dirSet);
		// Return handler results:
		return new DefaultNodeHandlerResults();
	}
}
