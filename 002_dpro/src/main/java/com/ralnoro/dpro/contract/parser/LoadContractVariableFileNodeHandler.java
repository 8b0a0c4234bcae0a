package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Properties;

import org.jdom.Element;

/**
 * Handles nodes of type {@value #HANDLED_NODE_TYPE}. See the documentation for
 * these elements in the DPRO documentation.
 */
public class LoadContractVariableFileNodeHandler extends
		AbstractContractNodeHandler {

	/** Name of the node handled by this class. */
	public final static String HANDLED_NODE_TYPE = "loadContractVariableFile";

	/** Instantiate a new handler object. */
	public LoadContractVariableFileNodeHandler() {
		super(HANDLED_NODE_TYPE);
	}

	/** {@inheritDoc} */
	public NodeHandlerResults handleNode(final Element node,
			final ContractRunner runner, final ContractSession session,
			final File contract) throws IOException, RemoteException,
			InvalidContractException, NodeHandlerException {

		final DefaultNodeHandlerResults results = new DefaultNodeHandlerResults();

		// A false if-condition skips the file read entirely, so a missing file is never an error
		// in that case.
		if (!checkIfAttribute(node, session, contract)) {
			return results;
		}

		// Get the container to look in for the file.
		ContainerContext cc = session.getDefaultContainer();
		String orig = node.getAttributeValue("container");
		if (orig != null) {
			// The container attribute overrides the session's default container.
			cc = getContainerContextChecked(orig, session, runner, contract);
		}

		// Read all lines of the file looking for variable=value pairs.
		orig = node.getText();
		final String fileName = session.replaceVariables(orig);
		final Properties props = new Properties();

		final InputStream in = DProUtil.getFileContents(cc, fileName);
		try {
			// The file is parsed in java.util.Properties format; when a key repeats, the last
			// value wins. The finally block closes the stream even if parsing fails.
			props.load(in);
		} finally {
			in.close();
		}

		// Now, load these properties up into DPRO runtime variables.
		int added = 0;
		// Properties enumeration order is not the file order, so variables are set in no
		// particular sequence.
		final Enumeration e = props.keys();
		while (e.hasMoreElements()) {
			final String name = (String) e.nextElement();
			final String value = props.getProperty(name);
			// Existing variables with the same name are overwritten by the file's values.
			session.setVariableValue(name, value);
			added++;
		}

		return results;
	}

}
