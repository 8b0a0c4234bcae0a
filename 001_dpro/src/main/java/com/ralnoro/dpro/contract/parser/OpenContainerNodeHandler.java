package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.ContractSyntaxException;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.InvalidProviderNameException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.common.ProviderNotAvailableException;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.provider.CreateContainerContextParmsImpl;
import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.jdom.Element;

/**
 * This class handles the following node in the contract:
 * <pre>
 * &lt;dproAction type="openContainer" server="server-local" id="MYDATA" dir="/tmp/foo"/&gt;
 * &lt;dproAction type="openContainer" server="server-local" id="scmcontract" root="/Repository" lifeSpan="temporary-controller"/&gt;
 * </pre>
 * It opens the specified container with the specified lifetime.
 *
 */
public class OpenContainerNodeHandler extends AbstractActionNodeHandler {

	/**
	 * The name of the node handled by this class, namely "openContainer"
	 */
	public static final String HANDLED_NODE_TYPE = "openContainer";

	// the name of the variable that will be used to store whether or not
	// the underlying directory needed to be created
	private static final String ATTR_DIR_CREATED_VAR = "dirCreatedVar";

	// the name of the attribute specifying the lifespan that the container is kept alive
	private static final String ATTR_LIFESPAN = "lifeSpan";

	// the name of the properties file used for message formatting
	private static final String MSG = "com.ralnoro.dpro.contract.parser.OpenContainerNodeHandler";

	/**
	 * The handler is registered under "openContainer" and reports that name in its error messages.
	 */
	public OpenContainerNodeHandler() {
		super(OpenContainerNodeHandler.HANDLED_NODE_TYPE);
	}

	// create the container context
	protected ContainerContext createContainerContext(Element node, ContractRunner runner, ContractSession session, File contract)
			throws RemoteException, ContractSyntaxException, InvalidContractException {
		// determine the server
		String provider = node.getAttributeValue("server");
		// If the substituted server name is null, it falls back to "server-local".
		provider = session.replaceVariables(provider);
		if (provider == null) {
			provider = "server-local";
		}

		String contractID = node.getAttributeValue("id");
		contractID = session.replaceVariables(contractID);
		boolean isRootDir = false;
		// lifespans: 0 = permanent, 1 = temporary-contract, 2 = temporary-controller
		int lifespan = 1;

		// A dir container is always permanent (lifespan 0). Giving both dir and root is rejected.
		String dir = node.getAttributeValue("dir");
		if (dir != null) {
			dir = session.replaceVariables(dir);
			lifespan = 0;// dir specified
			if (node.getAttributeValue("root") != null) {
				// This message comes from the runner's shared error bundle. The other errors here
				// come from this class's bundle, named by MSG.
				ResourceBundle msg = runner.getErrorBundle();
				String desc = msg.getString("Error.CannotSpecifyBoth.fmt.txt");
				desc = MessageFormat.format(desc, new Object[] { "dir", "root", getHandledNodeType() });
				throw new InvalidContractException(desc, contract);
			}
		} else {
			// dir is not specified, so we are either opening up some server's root directory or using a virtual container context
			dir = node.getAttributeValue("root");
			// With neither dir nor root, dir stays null and isRootDir stays false. The lifespan
			// then keeps its default of 1, temporary-contract.
			if (dir != null) {
				dir = session.replaceVariables(dir);
				isRootDir = true;// a root directory specified
			}
		}

		// see if the lifeSpan is specified
		String lifespanStr = node.getAttributeValue(ATTR_LIFESPAN);
		if (lifespanStr != null) {
			// lifeSpan is accepted only together with root. Using it with dir, or with neither
			// attribute, is rejected.
			if (!isRootDir) {
				ResourceBundle msg = ResourceBundle.getBundle(OpenContainerNodeHandler.MSG);
				String desc = msg.getString("Error.CannotSpecifyLifespan.fmt.txt");
				desc = MessageFormat.format(desc, new Object[] { contractID });
				throw new InvalidContractException(desc, contract);
			}
			// the lifespan may only be specified for a root directory
			lifespanStr = session.replaceVariables(lifespanStr);
			// Values are compared after substitution and must match exactly, including case.
			if ("temporary-contract".equals(lifespanStr)) {
				lifespan = 1;
			} else if ("temporary-controller".equals(lifespanStr)) {
				lifespan = 2;
			} else if ("permanent".equals(lifespanStr)) {
				lifespan = 0;
			} else {
				ResourceBundle msg = ResourceBundle.getBundle(OpenContainerNodeHandler.MSG);
				String desc = msg.getString("Error.InvalidLifespan.fmt.txt");
				// The message shows the substituted value and the raw attribute side by side, so a
				// bad variable expansion can be traced.
				desc = MessageFormat.format(desc, new Object[] { lifespanStr, node.getAttributeValue(ATTR_LIFESPAN), contractID });
				throw new InvalidContractException(desc, contract);
			}
		}

		// The check runs after substitution, so an id that expands to "" or to something starting
		// with "_" is rejected as well.
		if (contractID.length() == 0 || contractID.startsWith("_")) {
			ResourceBundle msg = ResourceBundle.getBundle(OpenContainerNodeHandler.MSG);
			String desc = msg.getString("Error.InvalidContainerID.txt");
			desc = MessageFormat.format(desc, new Object[] { contractID });
			throw new InvalidContractException(desc, contract);
		}

		// Both provider exceptions are rethrown with the same type and provider name. Only the
		// message is rewritten to include the node type, and the exception's toString() is used
		// when it has no message.
		Provider p = null;
		try {
			p = ProviderFactory.getProvider(provider);
		} catch (ProviderNotAvailableException e) {
			ResourceBundle msg = ResourceBundle.getBundle(OpenContainerNodeHandler.MSG);
			String desc = msg.getString("Error.Generic.fmt.txt");
			String text = e.getMessage();
			if (text == null) text = e.toString();
			desc = MessageFormat.format(desc, new Object[] { getHandledNodeType(), text });
			throw new ProviderNotAvailableException(e.getProviderName(), desc, contract);
		} catch (InvalidProviderNameException e) {
			ResourceBundle msg = ResourceBundle.getBundle(OpenContainerNodeHandler.MSG);
			String desc = msg.getString("Error.Generic.fmt.txt");
			String text = e.getMessage();
			if (text == null) text = e.toString();
			desc = MessageFormat.format(desc, new Object[] { getHandledNodeType(), text });
			throw new InvalidProviderNameException(e.getProviderName(), desc, contract);
		}

		// ok, we've successfully determined the provider.  Let's now open the container as specified
		// and create a new container context
		CreateContainerContextParmsImpl parms = new CreateContainerContextParmsImpl(runner.getClientDPROVersion());
		parms.setContractID(contractID);
		parms.setContractSessionID(session.getSessionID());
		parms.setDirectory(dir);
		parms.setLifespan(lifespan);
		parms.setIsRootDir(isRootDir);

		ContainerContext container = p.createContainerContext(parms);

		// see if the dirCreatedVar variable is set and populate it appropriately
		String orig = node.getAttributeValue(ATTR_DIR_CREATED_VAR);
		// The variable is set only after the container was opened. If opening fails, the variable
		// keeps its earlier value.
		if (orig != null) {
			String var = getVariableNameChecked(orig, false, session, runner, contract);
			// The value stored is the string form of getWasNewlyCreated().
			String value = "" + container.getWasNewlyCreated();
			session.setVariableValue(var, value);
		}
		return container;
	}

	public NodeHandlerResults handleNode(Element node, ContractRunner runner, ContractSession session, File contract)
			throws IOException, RemoteException, InvalidContractException, NodeHandlerException {
		ContainerContext container = createContainerContext(node, runner, session, contract);
		// Only handleNode registers the new context with the session. createContainerContext just
		// builds and returns it.
		session.addContainerContext(container);
		return new DefaultNodeHandlerResults();
	} 
}
