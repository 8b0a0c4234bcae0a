/*
 * Resolves a file path against a named container and stores that path's parent directory in a
 * session variable. The variable, file and container attributes all go through session variable
 * substitution first. An unknown container name raises a NodeHandlerException with a formatted
 * message. Any failure while making the path absolute is also wrapped in a NodeHandlerException.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.jdom.Element;

/**
 * <code>DirNameNodeHandler</code> manages the parsing of &lt;dirName&gt;
 * nodes. It creates session variables that can be used to compute new
 * relative file paths.
 */
public class DirNameNodeHandler implements ContractNodeHandler {
	/**
	 * The handled node type.
	 */
	public static final String HANDLED_NODE_TYPE = "dirName";

	private static final String ATTR_CONTAINER = "container";
	private static final String ATTR_FILE = "file";
	private static final String ATTR_VARIABLE = "variable";

	/**
	 * @see com.ralnoro.dpro.contract.parser.ContractNodeHandler
	 *      #handleNode(org.jdom.Element,com.ralnoro.dpro.contract.parser.
	 *      ContractRunner,com.ralnoro.dpro.controller.ContractSession,java.io.File)
	 */
	public NodeHandlerResults handleNode(Element node, ContractRunner runner,
		ContractSession session, File contract) throws IOException,
		RemoteException, InvalidContractException, NodeHandlerException {
		String varName = node.getAttributeValue(ATTR_VARIABLE);
		varName = session.replaceVariables(varName);
		String fileName = node.getAttributeValue(ATTR_FILE);
		fileName = session.replaceVariables(fileName);
		String container = node.getAttributeValue(ATTR_CONTAINER);
		container = session.replaceVariables(container);
		ContainerContext cc = session.getContainerContext(container);
		// The session has no container registered under the substituted name, so nothing can be
		// resolved.
		if(cc == null) {
			ResourceBundle msg = runner.getErrorBundle();
			String desc = msg.getString("Error.NoSuchContainerContext.fmt.txt");
			desc = MessageFormat.format(desc, HANDLED_NODE_TYPE, container);
			throw new NodeHandlerException(desc);
		}

		try {
			// The container turns the relative name into an absolute path; the catch is broad, so
			// any exception type it throws ends up inside a NodeHandlerException.
			fileName = cc.getAbsoluteFilePath(fileName);
		} catch(Exception e) {
			// Any exception is wrapped in a NodeHandlerException.
			throw new NodeHandlerException(e);
		}
		File file = new File(fileName);
		// getParent drops the last path element, e.g. "/data/in/a.txt" gives "/data/in"; a path
		// with no separator such as "a.txt" yields null, which is then stored.
		session.setVariableValue(varName, file.getParent());
		return new DefaultNodeHandlerResults();
	}
}
