/*
 * Turns an 'openContainer' contract element into a container context. createContainerContext reads
 * and validates the element's server, id, dir, root and lifeSpan attributes, looks up the named
 * provider through ProviderFactory and asks it to create the container. It can also record, in a
 * variable, whether the directory was newly created. handleNode then registers that container with
 * the session and copies each requested container property into a session variable. Validation
 * failures surface as InvalidContractException, and provider lookup failures are rethrown with a
 * localized message tied to the contract file.
 */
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
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.jdom.Element;

public class OpenContainerNodeHandler extends AbstractActionNodeHandler
{

	public static final String HANDLED_NODE_TYPE = "openContainer";

	private static final String ATTR_DIR_CREATED_VAR = "dirCreatedVar";
	private static final String ATTR_LIFESPAN = "lifeSpan";

	private static final String MSG = "com.ralnoro.dpro.contract.parser.OpenContainerNodeHandler";

	public OpenContainerNodeHandler()
	{
		super(HANDLED_NODE_TYPE);        
	}

	/**
	 * Attribute values pass through session.replaceVariables before use, though the raw 'root' and
	 * 'lifeSpan' are first tested for presence. All checks run before the provider is looked up,
	 * so an invalid element never reaches the provider.
	 */
	protected ContainerContext createContainerContext(Element node, ContractRunner runner,
		ContractSession session, 
		File contract) throws RemoteException, ContractSyntaxException, InvalidContractException
	{
		// A null provider name falls back to "server-local".
		String provider = session.replaceVariables(node.getAttributeValue("server"));
		if (provider == null)
			provider = "server-local";
		String contractID = session.replaceVariables(node.getAttributeValue("id"));		
		boolean isRootDir = false;
		// 0 = permanent, 1 = temporary (contract), 2 = temporary (controller)
		int lifespan = 1;

		// 'dir' fixes the lifespan at 0 (permanent) and excludes 'root'. 'root' keeps the default
		// 1 and sets isRootDir, which is what later permits a 'lifeSpan' attribute.
		String dir = node.getAttributeValue("dir");
		if (dir != null)
		{
			dir = session.replaceVariables(dir);
			lifespan = 0;

			// Cannot specify both 'dir' and 'root' 
			if (node.getAttributeValue("root") != null)
			{
				ResourceBundle msg = runner.getErrorBundle();
				String desc = msg.getString("Error.CannotSpecifyBoth.fmt.txt");
				desc = MessageFormat.format(desc, "dir", "root", this.getHandledNodeType());
				throw new InvalidContractException(desc, contract);                
			}
		}
		else // No 'dir' attribute, so check for 'root'...
		{
			dir = node.getAttributeValue("root");
			if (dir != null)
			{
				dir = session.replaceVariables(dir);
				isRootDir = true;  
			}
		}

		// 'lifeSpan' is accepted only alongside 'root'; with 'dir' or with neither attribute it is
		// an error. For example, lifeSpan="temporary-controller" with root gives 2, and any word
		// other than the three accepted ones fails.
		String lifespanStr = node.getAttributeValue(ATTR_LIFESPAN);
		if (lifespanStr != null)
		{        
			if (isRootDir == false)
			{                                          
				ResourceBundle msg = ResourceBundle.getBundle(MSG);
				String desc = msg.getString("Error.CannotSpecifyLifespan.fmt.txt");
				desc = MessageFormat.format(desc, contractID);
				throw new InvalidContractException(desc, contract);        
			}

			lifespanStr = session.replaceVariables(lifespanStr);          
			if ("permanent".equals(lifespanStr))
				lifespan = 0;
			else if ("temporary-contract".equals(lifespanStr))
				lifespan = 1;
			else if ("temporary-controller".equals(lifespanStr))
				lifespan = 2;
			else
			{
				ResourceBundle msg = ResourceBundle.getBundle(MSG);
				String desc = msg.getString("Error.InvalidLifespan.fmt.txt");
				// The message receives the expanded value, the raw attribute text and the
				// container id, so a variable that expanded to a bad word can be traced.
				desc = MessageFormat.format(desc, lifespanStr, node.getAttributeValue(ATTR_LIFESPAN), contractID);
				throw new InvalidContractException(desc, contract);
			}
		}

		// The contractID cannot be an empty string or begin with a '_' character.
		if ((contractID.length() == 0) || (contractID.startsWith("_")))
		{
			ResourceBundle msg = ResourceBundle.getBundle(MSG);
			String desc = msg.getString("Error.InvalidContainerID.txt");
			desc = MessageFormat.format(desc, contractID);
			throw new InvalidContractException(desc, contract);
		}
		Provider p = null;
		try
		{
			p = ProviderFactory.getProvider(provider);
		}
		catch (ProviderNotAvailableException e)
		{
			// Both catch blocks rethrow the same exception type with the same provider name. They
			// wrap the original text, or toString() when there is no message, in the generic
			// format together with the node type and the contract file.
			ResourceBundle msg = ResourceBundle.getBundle(MSG);
			String desc = msg.getString("Error.Generic.fmt.txt");
			String text = e.getMessage();
			if (text == null)
				text = e.toString();
			desc = MessageFormat.format(desc, this.getHandledNodeType(), text);
			throw new ProviderNotAvailableException(e.getProviderName(), desc, contract);
		}
		catch (InvalidProviderNameException e)
		{
			ResourceBundle msg = ResourceBundle.getBundle(MSG);
			String desc = msg.getString("Error.Generic.fmt.txt");
			String text = e.getMessage();
			if (text == null)
				text = e.toString();
			desc = MessageFormat.format(desc, this.getHandledNodeType(), text);
			throw new InvalidProviderNameException(e.getProviderName(), desc, contract);
		}
		// The client version comes from the runner and the session id from the session, alongside
		// the values validated above.
		CreateContainerContextParmsImpl parms =
			new CreateContainerContextParmsImpl(runner.getClientDPROVersion());
		parms.setContractID(contractID);
		parms.setContractSessionID(session.getSessionID());
		parms.setDirectory(dir);
		parms.setLifespan(lifespan);        
		parms.setIsRootDir(isRootDir);          

		ContainerContext container =
			p.createContainerContext(parms);
		// When 'dirCreatedVar' is present, its checked variable name receives the string form of
		// the new container's getWasNewlyCreated().
		String orig = node.getAttributeValue(ATTR_DIR_CREATED_VAR);
		if (orig != null)
		{
			String var = getVariableNameChecked(orig, false, session, runner, contract);
			String value = ""+container.getWasNewlyCreated();
			session.setVariableValue(var, value);
		}
		return container;
	}

	/**
	 * Creates and registers the container first, then walks the direct children. Each 'property'
	 * child names a container property and a variable, and that variable receives
	 * GetContainerInfoNodeHandler.getPropValue for the property. Children with any other name are
	 * skipped, and default results are returned.
	 */
	@SuppressWarnings("unchecked")
	public NodeHandlerResults handleNode(Element node, ContractRunner runner,
		ContractSession session, 
		File contract) throws IOException, RemoteException, InvalidContractException, NodeHandlerException
	{    
		ContainerContext container = createContainerContext(node, runner, session, contract);
		session.addContainerContext(container);
    
		List children = node.getChildren();
		Iterator i = children.iterator();

		while (i.hasNext())
		{
			Element child = (Element)i.next();
			String name = child.getName();
			if ("property".equals(name))
			{
				String propName = child.getAttributeValue("name");
				propName = session.replaceVariables(propName);            
				String orig = child.getAttributeValue("variable");
        
				String var = getVariableNameChecked(orig, false, session, runner, contract);
				String propValue = GetContainerInfoNodeHandler.getPropValue(propName, container);
				session.setVariableValue(var, propValue);
			}
		}    
    
		return new DefaultNodeHandlerResults();
	}
}
