package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.common.SerializableHashMap;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.provider.ServiceRequestParms;
import com.ralnoro.dpro.provider.ServiceRequestParmsImpl;
import com.ralnoro.dpro.service.ServiceParmsImpl;
import com.ralnoro.dpro.service.ServiceResults;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * class for handling most services: the node's attributes become the service parameters, subclasses may
 * add parameters from child nodes, and the service is run through the provider of the selected container.
 */
public class DefaultInternalServiceNodeHandler extends AbstractServiceNodeHandler
{
	//=============================================================================
	//  STATIC/FINAL DEFINITIONS
	//=============================================================================
	/**
	 * error message bundle
	 */
	private static final String ERROR_MSG = "com.ralnoro.dpro.contract.parser.DefaultInternalServiceNodeHandler";
	
	
	//=============================================================================
	//  CONSTRUCTORS
	//=============================================================================
	/**
	 * constructor
	 * @param handledNodeType node type that is handled
	 */
	public DefaultInternalServiceNodeHandler(String handledNodeType)
	{
		super(handledNodeType);
	}
	
	//=============================================================================
	//  METHODS
	//=============================================================================
	/**
	 * return the container object associated with this contract session
	 * @param session contract session
	 * @param nodeName node name being processed
	 * @param params parameters sent to be sent to the service provider
	 * @return container context to use for this contract session
	 * @throws InvalidContractException thrown if an invalid container context is asked for
	 */
	protected ContainerContext getContainer(ContractSession session, String nodeName, SerializableMap params) throws InvalidContractException {
		// The session default is used when the node has no container attribute. It is not
		// null-checked here.
		ContainerContext container = session.getDefaultContainer();
		
		// deal with container specified by the user
		Object temp = params.get("container");
		if (temp != null) {
			// The lookup uses the attribute value that handleAttributes has already substituted.
			container = session.getContainerContext((String)temp);
			if (container == null) {
				ResourceBundle msg = getErrorBundle();
				String desc = msg.getString("Error.NoSuchContainer.fmt.txt");
				desc = MessageFormat.format(desc, nodeName, temp);
				throw new InvalidContractException(desc);
			}
		}
		
		return container;
	}
	
	/**
	 * return the error message bundle: "com.ralnoro.dpro.contract.parser.DefaultInternalServiceNodeHandler"
	 * @return the error message bundle: "com.ralnoro.dpro.contract.parser.DefaultInternalServiceNodeHandler"
	 */
	protected ResourceBundle getErrorBundle() {
		// Subclasses use this bundle for shared messages such as Error.NoSuchContainer.fmt.txt.
		return ResourceBundle.getBundle(ERROR_MSG);
	}
	
	/**
	 * handle contract node containing attributes
	 * @param attributeList list of attributes
	 * @param runner current contract runner
	 * @param session current contract session
	 * @param contract to be run
	 * @return input attributes as an attribute map
	 * @throws InvalidContractException if unable to handle the node
	 * @throws IOException if unable to handle the node
	 */
	protected SerializableMap handleAttributes(List attributeList, ContractRunner runner, ContractSession session, File contract) throws IOException, InvalidContractException {
		// Every attribute becomes a string parameter. This includes control attributes (container,
		// rc, rcVar, failIfFailure, failIfTimeOut, timeOut), which runService strips before the
		// service sees the map.
		SerializableMap params = new SerializableHashMap();
		// add attributes to parms
		Iterator iter = attributeList.iterator();
		while (iter.hasNext()) {
			Attribute attribute = (Attribute)iter.next();
			String name = attribute.getName();
			String value = session.replaceVariables(attribute.getValue());
			params.put(name, value);
		}

		return params;
	}
	
	/**
	 * handle contract child nodes
	 * @param childNodeList list of child nodes
	 * @param runner current contract runner
	 * @param session current contract session
	 * @param contract to be run
	 * @param params map to receive parms for supporting service node
	 * @throws InvalidContractException if unable to handle the node
	 * @throws IOException if unable to handle the node
	 */
	protected void handleChildNodes(List childNodeList, ContractRunner runner, ContractSession session, File contract, SerializableMap params) throws IOException, InvalidContractException {
	}
	
	/**
	 * extra handling called after the node handling is complete
	 * @param node contract node
	 * @param runner current contract runner
	 * @param session current contract session
	 * @param contract to be run
	 * @param params map to receive parms for supporting service node
	 * @throws InvalidContractException if unable to handle the node
	 * @throws IOException if unable to handle the node
	 */
	protected void handleExtra(Element node, ContractRunner runner, ContractSession session, File contract, SerializableMap params) throws IOException, InvalidContractException {
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.dpro.contract.parser.ContractNodeHandler#handleNode(org.jdom.Element, com.ralnoro.dpro.contract.parser.ContractRunner, com.ralnoro.dpro.controller.ContractSession, java.io.File)
	 */
	public final NodeHandlerResults handleNode(Element node, ContractRunner runner, ContractSession session, File contract) throws IOException, RemoteException, InvalidContractException, NodeHandlerException {
		// The order matters: attributes, then child nodes, then handleExtra, then the service run,
		// then postProcessing. All steps share one map, so a child node can overwrite an attribute
		// of the same name, and handleExtra relies on ids that child nodes stored.
		List attributeList = node.getAttributes();
		SerializableMap params = handleAttributes(attributeList, runner, session, contract);
		
		// handle child nodes
		List childNodeList = node.getChildren();
		handleChildNodes(childNodeList, runner, session, contract, params);
		
		// any service-specific processing
		handleExtra(node, runner, session, contract, params);
		
		// run the service
		ServiceResults sr = null;
		sr = runService(runner, session, contract, node, params);
		
		// The results record their start time when this constructor runs. That is after the
		// service has already returned.
		DefaultNodeHandlerResults res = new DefaultNodeHandlerResults(sr);
		
		// some services may want to fail the contract if failure etc.
		postProcessing(runner, session, contract, params, res);
		
		return res;
	}
	
	/**
	 * post process service results, usually this is used to test whether the service should fail the contract
	 * @param runner contract runner
	 * @param session contract session
	 * @param contract contract node
	 * @param params parameter map for this service that was just run
	 * @param results results of the service that was just run
	 * @throws ServiceFailedException thrown if the failifFailure tag is set to true and the contract has failed
	 * @throws InvalidContractException thrown if a user error occured
	 */
	protected void postProcessing(ContractRunner runner, ContractSession session, File contract, SerializableMap params, DefaultNodeHandlerResults results) throws ServiceFailedException, InvalidContractException {
	}
	
	/**
	 * run the service
	 * @param runner current contract runner
	 * @param session current contract session
	 * @param contract to be run
	 * @param node contract node
	 * @param params parameters for the service
	 * @return ServiceResults for running the service
	 * @throws IOException if unable to handle the node
	 * @throws RemoteException if a remote exception occurs
	 * @throws InvalidContractException if unable to handle the node
	 * @throws ServiceFailedException if the service fails
	 */
	protected final ServiceResults runService(ContractRunner runner, ContractSession session, File contract, Element node, SerializableMap params) throws IOException, RemoteException, InvalidContractException, ServiceFailedException {
		// The container is resolved before its key is removed. Subclass hooks that ran earlier
		// could still read the container attribute.
		ContainerContext container = getContainer(session, node.getName(), params);
		params.remove("container");

		// return code tracking
		String rcStr = (String)params.remove("rc");
		String rcVar = (String)params.remove("rcVar");
		
		// fail if service returns failure
		String failIfFailStr = (String)params.remove("failIfFailure");
		String failIfTimeoutStr = (String)params.remove("failIfTimeOut");
		
		// obtain the correct service provider
		String serviceName = node.getName();
		String providerName = container.getProviderName();
		
		// deal with the wall clock timeout
		String timeoutStr = (String)params.remove("timeOut");

		// The timeout string is checked and converted before the provider is looked up. An invalid
		// value therefore fails the node without any request being made.
		long timeout = getTimeoutChecked(timeoutStr, runner, contract);

		Provider p = ProviderFactory.getProvider(providerName);

		// create a service request
		ServiceRequestParms srp = new ServiceRequestParmsImpl();
		srp.setClientDPROVersion(runner.getClientDPROVersion());
		srp.setContainerContext(container);
		// A missing value, or anything other than "true" ignoring case, gives false.
		srp.setFailIfFailure(Boolean.parseBoolean(failIfFailStr));
		srp.setFailIfTimeout(Boolean.parseBoolean(failIfTimeoutStr));
		srp.setReturnServiceResults(true);
		srp.setServiceName(serviceName);

		// hand the remaining parameters to the service
		ServiceParmsImpl sp = new ServiceParmsImpl();
		// The service receives this same map, with the control keys already removed.
		sp.params = params;
		srp.setServiceParameters(sp);
		srp.setTimeout(timeout);

		ServiceResults res = p.serviceRequest(srp);
		
		// check the return code against the expected one
		String rc = checkReturnCode(serviceName, runner, contract, res, rcStr);
		
		// store it if necessary
		if (rcVar != null) {
			// The variable is set only when rcVar was given, and only after the return code check
			// has passed.
			session.setVariableValue(rcVar, "" + rc);
		}

		return res;
	}
}
