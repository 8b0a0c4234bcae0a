/*
 * Turns a Chmod contract node's child elements into file-set and dir-set inputs stored in the
 * params map that the base handler passes in. handleChildNodes walks the children and builds new
 * sets, rooted at the container directory plus an optional subDir, or resolves references to
 * existing sets. It records the order in which they appeared. It then stores them as arrays under
 * "_inputFileSets", "_inputDirSets" and "_inputOrder". handleExtra later reads those keys to
 * reject a node that has no input unless failIfNoInput is false.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DirSet;
import com.ralnoro.dpro.common.DirSetImpl;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.FileSetImpl;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.jdom.Element;

public class ChmodNodeHandler extends DefaultInternalServiceNodeHandler {
	public static final String HANDLED_NODE_TYPE = "Chmod";
	
	private static final String ATTR_DIR_SET            = "dirSet";
	private static final String ATTR_DIR_SET_REF        = "dirSetRef";
	private static final String ATTR_FILE_SET           = "fileSet";
	private static final String ATTR_FILE_SET_REF       = "fileSetRef";
	private static final String MSG = "com.ralnoro.dpro.contract.parser.ChmodNodeHandler";

	public ChmodNodeHandler() {
		super(HANDLED_NODE_TYPE);
	}
	
	protected void handleChildNodes(List childNodeList,
 			ContractRunner runner, ContractSession session, File contract, SerializableMap params)
			throws IOException,InvalidContractException {

		List fsList = null;
		List dsList = null;
		List orderList = new ArrayList(1);		// a list of Integers (0 = file set, 1 = dir set) pushed in the order in which node list was walked
		
		// Children whose names match none of the four recognised names are skipped without any
		// error.
		for (Iterator i = childNodeList.iterator(); i.hasNext();) {
			Element child = (Element)i.next();
			String name = child.getName();
			if (ATTR_FILE_SET.equals(name)) {
				// When checkIfAttribute returns false the child adds nothing to either list or to
				// the order.
				if (!checkIfAttribute(child, session, contract))
					continue;
				ContainerContext cc = getContainer(session, HANDLED_NODE_TYPE, params);
				String providerName = cc.getProviderName();
				// The root starts as the container's directory; a subDir attribute, after variable
				// replacement, is appended to it through addSubDir.
				String root = cc.getDirectory();
				String orig = child.getAttributeValue("subDir");
				if (null != orig) {
					String subdir = session.replaceVariables(orig);
					root = addSubDir(root, subdir, runner, contract);
				}
				String id = null;         // no user-supplied id
				FileSetImpl fileSet = new FileSetImpl(root, providerName, id);
				// The include and exclude patterns declared inside the child are parsed into the
				// new set, and the node type is passed along, presumably for error messages.
				FileSetNodeHandler.parseIncludeExcludes(child, runner, session, contract, getHandledNodeType(), fileSet);
				// The lists are created lazily, so a null list means no child of that kind was
				// accepted; the params key is then never written, which is what handleExtra tests.
				if (null == fsList)
					fsList = new ArrayList(1);
				fsList.add(fileSet);
				// For example, the children fileSet, dirSetRef, fileSet push 0, 1, 0.
				orderList.add(new Integer(0));
				continue;
			}
			if (ATTR_FILE_SET_REF.equals(name)) {
				if (!checkIfAttribute(child, session, contract))
					continue;

				String orig    = child.getAttributeValue("refId");
				// The refId names a file set defined elsewhere in the session; no new root or
				// patterns are built here.
				FileSet fs   = getFileSetChecked(orig, session, runner, contract, true);
				if (null == fsList)
					fsList = new ArrayList(1);
				fsList.add(fs);
				orderList.add(new Integer(0));
				continue;
			}
			if (ATTR_DIR_SET.equals(name)) {
				if (!checkIfAttribute(child, session, contract))
					continue;
				ContainerContext cc = getContainer(session, getHandledNodeType(), params);
				String providerName = cc.getProviderName();
				String root = cc.getDirectory();
				String orig = child.getAttributeValue("subDir");
				if (null != orig) {
					String subdir = session.replaceVariables(orig);
					root = addSubDir(root, subdir, runner, contract);
				}
				String id = null;     // no user-supplied id
				DirSetImpl dirSet = new DirSetImpl(root, providerName, id);
				FileSetNodeHandler.parseIncludeExcludes(child, runner, session, contract, getHandledNodeType(), dirSet);
				if (null == dsList)
					dsList = new ArrayList(1);
				dsList.add(dirSet);
				orderList.add(new Integer(1));
				continue;
			}
			if (ATTR_DIR_SET_REF.equals(name)) {
				if (!checkIfAttribute(child, session, contract))
					continue;
				String orig = child.getAttributeValue("refId");
				DirSet ds = getDirSetChecked(orig, session, runner, contract, true);
				if (null == dsList)
					dsList = new ArrayList(1);
				dsList.add(ds);
				orderList.add(new Integer(1));
				continue;
			}
		}

		if (null != fsList) {
			int count = fsList.size();
			FileSet[] fsArray = new FileSet[count];
			// toArray fills the presized array, so the stored array holds exactly the accepted
			// file sets in document order.
			fsArray = (FileSet[]) (FileSet[]) fsList.toArray(fsArray);
			params.put("_inputFileSets", fsArray);
		}

		if (null != dsList) {
			int count = dsList.size();
			DirSet[] dsArray = new DirSet[count];
			dsArray = (DirSet[]) (DirSet[]) dsList.toArray(dsArray);
			params.put("_inputDirSets", dsArray);

			// The order array is built only inside this branch, so when only file sets are present
			// "_inputOrder" is not stored.
			count = orderList.size();
			int[] orderArray = new int[count];
			for (int idx=0; idx<count; ++idx)
				orderArray[idx] = ((Integer)orderList.get(idx)).intValue();
			params.put("_inputOrder", orderArray);
		}
		
	} // handleChildNodes


	/**
	 * Runs the input check: failIfNoInput defaults to true and is overridden only by an attribute
	 * whose variable-replaced value ensureBoolean accepts.
	 */
	protected void handleExtra(Element node,
 			ContractRunner runner, ContractSession session, File contract, SerializableMap params)
			throws IOException, InvalidContractException {
		// see if there is at least one file or at least one dirset as input, if not throw an exception
		boolean failIfNoInput = true;
		String orig = node.getAttributeValue("failIfNoInput");
		if (null != orig) {
			String value = session.replaceVariables(orig);
			failIfNoInput = runner.ensureBoolean(value, getHandledNodeType(), "failIfNoInput", orig);
		}

		// Both keys are absent only when no set child survived handleChildNodes; the error text
		// comes from this class's own resource bundle, formatted with the node type.
		if (failIfNoInput && params.get("_inputDirSets")==null && params.get("_inputFileSets")==null) {
			ResourceBundle msg = ResourceBundle.getBundle(MSG);
			String desc = msg.getString("Error.NoInputFiles.fmt.txt");
			desc = MessageFormat.format(desc, getHandledNodeType());

			throw new InvalidContractException(desc, contract);		
		}
	}

} // ChmodNodeHandler
