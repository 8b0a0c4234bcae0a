package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import org.jdom.Element;

/**
 * Contract node handler that reads in a variable, gets just the base
 * name of the file, optionally chops off the file's suffix,
 * then stores the base name back to the variable.
 */
class BaseNameNodeHandler implements ContractNodeHandler {

	/**
	 * Constant indicating which type of contract node this handler will handle
	 */
	public static final String HANDLED_NODE_TYPE = "baseName";

	/*****************************************************************************************
	 * Constants for element & attribute names
	 *****************************************************************************************/
	/** Name of attribute for the file name. */
	private static final String ATTR_FILE = "file";
	/** Name of attribute for suffix to remove. */
	private static final String ATTR_SUFFIX = "suffix";
	/** Name of attribute for the variable to set. */
	private static final String ATTR_VARIABLE = "variable";

	/* (non-Javadoc)
	 * @see com.ralnoro.dpro.contract.parser.ContractNodeHandler#handleNode(org.jdom.Element, com.ralnoro.dpro.contract.parser.ContractRunner, com.ralnoro.dpro.controller.ContractSession, java.io.File)
	 */
	public NodeHandlerResults handleNode(Element node, ContractRunner runner, ContractSession session, File contract) throws IOException, RemoteException, InvalidContractException, NodeHandlerException {

		String varName, fileName, suffix;

		// Get variable to set
		varName = node.getAttributeValue(ATTR_VARIABLE);

		// Resolve the variable reference
		varName = session.replaceVariables(varName);

		// Get file name without checking that the file exists
		fileName = node.getAttributeValue(ATTR_FILE);
		// resolve any variables
		fileName = session.replaceVariables(fileName);

		// Reduce <full path>/<name>.<ext> to just <name>.<ext>
		File file = new File(fileName);
		// Only the last path segment is kept, using the platform's separator; e.g.
		// "/data/in/report.txt" becomes "report.txt".
		fileName = file.getName();

		// if asked, chop off suffix
		suffix = node.getAttributeValue(ATTR_SUFFIX);
		if (suffix != null) {
			suffix = session.replaceVariables(suffix);
			// An empty suffix, after variable replacement, leaves the name unchanged.
			if (suffix.length() > 0) {
				// prepend '.' if needed
				if (suffix.charAt(0) != '.') {
					// This makes "txt" and ".txt" equivalent; with either, "report.txt" becomes
					// "report".
					suffix = '.' + suffix;
				}

				// if basename ends with suffix, remove it from attr
				if (fileName.endsWith(suffix)) {
					// The match is case-sensitive, so "REPORT.TXT" keeps its ending when the
					// suffix is "txt".
					fileName = fileName.substring(0, fileName.length() - suffix.length());
				}
			}

		}

		// Set the variable
		session.setVariableValue(varName, fileName);
		DefaultNodeHandlerResults results = new DefaultNodeHandlerResults();
		return results;
	}

}
