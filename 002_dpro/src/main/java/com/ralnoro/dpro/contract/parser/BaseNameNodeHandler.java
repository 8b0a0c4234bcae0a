package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import org.jdom.Element;

/**
 * This class handles the baseName XML node.
 */
class BaseNameNodeHandler implements ContractNodeHandler {

	public static final String HANDLED_NODE_TYPE = "baseName";

	private static final String ATTR_FILE = "file";
	private static final String ATTR_SUFFIX = "suffix";
	private static final String ATTR_VARIABLE = "variable";

	@Override
	public NodeHandlerResults handleNode(Element node, ContractRunner runner, ContractSession session, File contract)
			throws IOException, RemoteException, InvalidContractException, NodeHandlerException {
		// get the name of the result variable
		String varName = node.getAttributeValue(ATTR_VARIABLE);
		varName = session.replaceVariables(varName);

		// get the file name without its directory
		String fileName = node.getAttributeValue(ATTR_FILE);
		fileName = session.replaceVariables(fileName);
		// getName drops the directory, so "/a/b/report.txt" becomes "report.txt".
		fileName = new File(fileName).getName();

		// remove the suffix if it was provided and the file name has it
		String suffix = node.getAttributeValue(ATTR_SUFFIX);
		if (suffix != null) {
			suffix = session.replaceVariables(suffix);
			if (suffix.length() > 0) {
				// The suffix may be given with or without a dot: both "txt" and ".txt" turn
				// "report.txt" into "report". The match is case-sensitive, so "report.TXT" is kept
				// whole, and an empty suffix changes nothing.
				if (suffix.charAt(0) != '.') suffix = '.' + suffix;
				if (fileName.endsWith(suffix))
					fileName = fileName.substring(0, fileName.length() - suffix.length());
			}
		}

		// save the file name without the suffix into the specified variable
		session.setVariableValue(varName, fileName);

		DefaultNodeHandlerResults results = new DefaultNodeHandlerResults();
		return results;
	}


}
