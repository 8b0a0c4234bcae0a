package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.ContractSyntaxException;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.DirList;
import com.ralnoro.dpro.common.DirListImpl;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.jdom.Element;

/**
 * <code>DirListNodeHandler</code> manages the parsing of &lt;dirList&gt;
 * nodes.
 */
public class DirListNodeHandler extends AbstractActionNodeHandler {
	/**
	 * The handled node type.
	 */
	public static final String HANDLED_NODE_TYPE = "dirList";

	/** Attribute name specifying the id. */
	protected static final String ATTR_ID = "id";

	/** Child from file node name. */
	private static final String CHILD_NODE_ADD_FROM_FILE = "addFromFile";

	/** Child dir node name. */
	private static final String CHILD_NODE_DIR = "dir";

	/** The error messages bundle key. */
	private static final String ERROR_MSG =
		"com.ralnoro.dpro.contract.parser.DirListNodeHandler";

	/**
	 * Construct a <code>DirListNodeHandler</code> instance.
	 */
	public DirListNodeHandler() {
		this(HANDLED_NODE_TYPE);
	}

	/**
	 * Construct a <code>DirListNodeHandler</code> instance for a specified
	 * node type.
	 * 
	 * @param handledNodeType
	 *            The node type this handler handles.
	 */
	public DirListNodeHandler(String handledNodeType) {
		// Subclasses pass their own node type so that the inherited error messages, which use
		// getHandledNodeType(), name the right element.
		super(handledNodeType);
	}

	/**
	 * Handle an addFromFile node.
	 * 
	 * @param elem
	 *            The &lt;addFromFile&gt; Element object.
	 * @param session
	 *            The ContractSession object.
	 * @param runner
	 *            The ContractRunner object.
	 * @param contract
	 *            The contract file.
	 * @param cc
	 *            The ContainerContext object.
	 * @param dirList
	 *            The DirListImpl object.
	 * @throws IOException
	 *             If an I/O error occurs.
	 * @throws InvalidContractException
	 *             If the contract is known to be invalid.
	 */
	protected void doAddFromFile(Element elem, ContractSession session,
		ContractRunner runner, File contract, ContainerContext cc,
		DirListImpl dirList) throws IOException, InvalidContractException {
		// When checkIfAttribute returns false the node is skipped silently and nothing is added.
		if(! checkIfAttribute(elem, session, contract)) return;
		String dirListFile = elem.getText();
		// The emptiness check runs before variable substitution, so text that only becomes empty
		// after substitution is accepted. Whitespace-only text also passes, because only a length
		// of zero is rejected.
		if((dirListFile == null) || (dirListFile.length() == 0)) {
			ResourceBundle msg = getErrorBundle();
			String desc = msg.getString("Error.EmptyFromFileSpecified.fmt.txt");
			desc = MessageFormat.format(desc, getHandledNodeType());
			throw new InvalidContractException(desc, contract);
		}
		dirListFile = session.replaceVariables(dirListFile);
		// By default the file is read from the list's own container. A container attribute on this
		// element overrides that only for reading the file.
		ContainerContext dirListCont = cc;
		String attrValue = elem.getAttributeValue("container");
		if(attrValue != null) {
			dirListCont = getContainerContextChecked(attrValue, session,
				runner, contract);
		}
		String charset = null;
		attrValue = elem.getAttributeValue("characterSet");
		// When no characterSet is given, the platform default is used. An unknown charset name
		// makes the InputStreamReader constructor throw UnsupportedEncodingException, which is an
		// IOException.
		if(attrValue != null) charset = session.replaceVariables(attrValue);
		else charset = Charset.defaultCharset().name();
		InputStream input = DProUtil.getFileContents(dirListCont, dirListFile);
		BufferedReader reader = new BufferedReader(new InputStreamReader(input,
			charset));
		try {
			String line = null;
			// Kept lines are added exactly as read, with no trimming and no variable substitution.
			// So "  #x", with a leading space, is added, and so is a line of only spaces.
			while((line = reader.readLine()) != null) {
				// Skip empty lines and comment lines:
				if((line.length() > 0) && (! line.startsWith("#")))
					dirList.add(line);
			}
		} finally {
			// Closing the reader also closes the underlying input stream.
			reader.close();
		}
	}

	/**
	 * Get the directory list from the contract.
	 * 
	 * @param node
	 *            The &lt;dirList&gt; Element object.
	 * @param runner
	 *            The ContractRunner object.
	 * @param session
	 *            The <code>ContractSession</code> object.
	 * @param contract
	 *            The contract file.
	 * @return The DirList object.
	 * @throws RemoteException
	 *             If a remote call failed.
	 * @throws ContractSyntaxException
	 *             If the contract has syntax errors.
	 * @throws InvalidContractException
	 *             If the contract is known to be invalid.
	 * @throws IOException
	 *             If an I/O error occurs.
	 */
	protected DirList getDirList(Element node, ContractRunner runner,
		ContractSession session, File contract) throws RemoteException,
		ContractSyntaxException, InvalidContractException, IOException {
		String attrValue = node.getAttributeValue("container");
		ContainerContext cc = getContainerContextChecked(attrValue, session,
			runner, contract);
		String provider = cc.getProviderName();
		String dir = cc.getDirectory();
		// The subDir is substituted first and then appended to the container directory, and the
		// list is rooted at the result.
		attrValue = node.getAttributeValue("subDir");
		if(attrValue != null) {
			String subdir = session.replaceVariables(attrValue);
			dir = addSubDir(dir, subdir, runner, contract);
		}
		String id = node.getAttributeValue("id");
		id = session.replaceVariables(id);
		// The id is checked after substitution.
		ensureNonNullAttr(id, runner, contract, "id");
		DirListImpl dirList = new DirListImpl(dir, provider, id);
		List childNodes = node.getChildren();
		for(Iterator iterator = childNodes.iterator(); iterator.hasNext();) {
			Element elem = (Element)iterator.next();
			String name = elem.getName();
			// Children are handled in document order, so dir entries and entries from files keep
			// their relative order in the list. Children with other names are ignored.
			if(CHILD_NODE_DIR.equals(name)) {
				if(checkIfAttribute(elem, session, contract)) {
					String dirName = elem.getText();
					if((dirName == null) || (dirName.length() == 0)) {
						ResourceBundle msg = getErrorBundle();
						String desc =
							msg.getString("Error.EmptyDirSpecified.fmt.txt");
						desc = MessageFormat.format(desc, getHandledNodeType());
						throw new InvalidContractException(desc, contract);
					}
					dirName = session.replaceVariables(dirName);
					dirList.add(dirName);
				}
			} else if(CHILD_NODE_ADD_FROM_FILE.equals(name)) {
				// The container context is passed rather than the subDir-adjusted directory, so
				// the file path resolves against the container, not the subDir.
				doAddFromFile(elem, session, runner, contract, cc, dirList);
			}
		}
		return dirList;
	}

	/**
	 * Get the error bundle.
	 * 
	 * @return The error resource bundle.
	 */
	private ResourceBundle getErrorBundle() {
		// The bundle is looked up again on every call. This only happens on error paths.
		return ResourceBundle.getBundle(ERROR_MSG);
	}

	/**
	 * @see com.ralnoro.dpro.contract.parser.ContractNodeHandler
	 *      #handleNode(org.jdom.Element,com.ralnoro.dpro.contract.parser.
	 *      ContractRunner,com.ralnoro.dpro.controller.ContractSession,java.io.File)
	 */
	public NodeHandlerResults handleNode(Element node, ContractRunner runner,
		ContractSession session, File contract) throws IOException,
		RemoteException, InvalidContractException, NodeHandlerException {
		// Get the dir list definition:
		DirList dirList = getDirList(node, runner, session, contract);

		// Save the dir list definition:
		session.addDirList(dirList);
		// Return handler results:
		return new DefaultNodeHandlerResults();
	}
}
