/*
 * Checks that files exist and writes the string "true" or "false" to a session variable. The
 * target variable name is substituted and validated before any check runs. Children are scanned in
 * order. A file child is checked on the local filesystem or through its container. A fileListRef
 * child is checked through its provider. A fileSetRef child passes when its match list is not
 * empty. Each passing check continues the scan, and the first failing one sets "false" and stops
 * it. Children that checkIfAttribute rejects are skipped.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;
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

/**
 * <code>ExistenceCheckNodeHandler</code> manages the parsing of
 * &lt;existenceCheck&gt; nodes. It is used to check the existence of a file
 * and set a session variable based on the results.
 * 
 */
public class ExistenceCheckNodeHandler extends AbstractActionNodeHandler {
	/**
	 * The handled node type.
	 */
	public static final String HANDLED_NODE_TYPE = "existenceCheck";

	/** File child node name. */
	private static final String PARAM_FILE = "file";

	/** Variable attribute. */
	private static final String PARAM_VARIABLE = "variable";

	/**
	 * Construct an <code>ExistenceCheckNodeHandler</code> instance.
	 */
	public ExistenceCheckNodeHandler() {
		super(HANDLED_NODE_TYPE);
	}

	/**
	 * @return A DefaultNodeHandlerResults instance.
	 */
	protected NodeHandlerResults createNodeHandlerResults() {
		// Protected so a subclass can return a different results type; handleNode builds its
		// result only through this method.
		return new DefaultNodeHandlerResults();
	}

	/**
	 * @see com.ralnoro.dpro.contract.parser.ContractNodeHandler
	 *      #handleNode(org.jdom.Element,com.ralnoro.dpro.contract.parser.
	 *      ContractRunner,com.ralnoro.dpro.controller.ContractSession,java.io.File)
	 */
	public NodeHandlerResults handleNode(Element node, ContractRunner runner,
		ContractSession session, File contract) throws IOException,
		RemoteException, InvalidContractException, NodeHandlerException {
		String origVar = node.getAttributeValue(PARAM_VARIABLE);
		String var = session.replaceVariables(origVar);
		// The name is checked after substitution, and the error message reports both the raw and
		// the substituted forms.
		if(! DProUtil.isValidVariableName(var)) {
			ResourceBundle msg = runner.getErrorBundle();
			String desc = msg.getString("Error.InvalidVarName.fmt.txt");
			desc =
				MessageFormat.format(desc, getHandledNodeType(), origVar, var);
			throw new InvalidContractException(desc, contract);
		}
		// Starts as "true", so a node with no checkable children reports "true". Example: files A
		// (present), B (missing) and C. A continues, B sets "false" and ends the loop, and C is
		// never checked.
		String existance = "true";
		List children = node.getChildren();
		for(Iterator iterator = children.iterator(); iterator.hasNext();) {
			Element child = (Element)iterator.next();
			String name = child.getName();
			if(PARAM_FILE.equals(name)) {
				if(checkIfAttribute(child, session, contract)) {
					String container = child.getAttributeValue("container");
					ContainerContext cc =
						getContainerContextChecked(container, session,
							runner, contract);
					String file = child.getText();
					file = session.replaceVariables(file);
					try {
						// For a local provider the file is resolved relative to the container
						// directory with java.io.File; otherwise the container is asked directly.
						if(ProviderFactory.isLocalProvider(cc
							.getProviderName())) {
							File f = new File(cc.getDirectory(), file);
							if(f.exists()) {
								continue;
							}
							existance = "false";
						} else if(cc.getFileExists(file)) {
							continue;
						} else {
							existance = "false";
						}
					} catch(RemoteException re) {
						throw re;
					} catch(Exception e) {
						throw new InvalidContractException(contract, e);
					}
					// Reached only when the file is missing, because both existence branches
					// continue.
					break; // from loop
				}
			} else if("fileListRef".equals(name)) {
				if(checkIfAttribute(child, session, contract)) {
					String refId = child.getAttributeValue("refId");
					FileList fl = getFileListChecked(refId, session,
						runner, contract, true);
					// The provider comes from the file list's own provider name, not from any
					// container.
					Provider p =
						ProviderFactory.getProvider(fl.getProvider());
					if(p.getFileListExists(fl)) {
						continue;
					} else {
						existance = "false";
						break; // from loop
					}
				}
            } else if("fileSetRef".equals(name)) {
                if (checkIfAttribute(child, session, contract)) {
                    String refId = child.getAttributeValue("refId");
					FileSet fs = getFileSetChecked(refId, session, runner, contract, true);
					FileList fl = fs.getMatchingFiles();
                    // An empty match list fails the check; fl is used without a null check, so
                    // getMatchingFiles must return a list.
                    if (fl.isEmpty()) {
                        existance = "false";
                        break;
                    }
                }
            }
        }
        // The outcome is stored as text, not as a boolean.
        session.setVariableValue(var, existance);
        NodeHandlerResults res = createNodeHandlerResults();
        return res;
	}
}
