/*
 * Gathers the children of a delete node into the params map that the service call receives. The
 * text of dir and file children goes through session variable substitution. A fileList or fileSet
 * child is built inline, rooted at the container's directory and provider. A fileListRef or
 * fileSetRef child is looked up by its refId. Child names not matched are ignored.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileListImpl;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.FileSetImpl;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * <code>DeleteNodeHandler</code> manages the parsing of &lt;delete&gt;
 * nodes and takes appropriate action.
 * 
 */
class DeleteNodeHandler_16 extends DefaultInternalServiceNodeHandler {
	/**
	 * Contruct a DeleteNodeHandler instance.
	 */
	public DeleteNodeHandler_16() {
		super("Delete");
	}

	@Override
	protected void handleChildNodes(List childNodeList, ContractRunner runner,
			ContractSession session, File contract, SerializableMap params)
			throws IOException, InvalidContractException {
		for(Iterator iterator = childNodeList.iterator(); iterator.hasNext();) {
			Element elem = (Element)iterator.next();
			String name = elem.getName();
			if ("dir".equals(name)) {
				// Replace value with session variables:
				String dirName = elem.getText();
				// Substitution runs before storing, so the map holds the resolved path, not the
				// raw text.
				dirName = session.replaceVariables(dirName);
				// put overwrites, so if several dir children appear only the last one is kept; the
				// same holds for file below.
				params.put("dir", dirName);
			} else if ("file".equals(name)) {
				// Replace value with session variables:
				String fileName = elem.getText();
				fileName = session.replaceVariables(fileName);
				params.put("file", fileName);
			} else if ("fileList".equals(name)) {
				// params is passed to the lookup, so entries stored by earlier children in this
				// loop are visible to it.
				ContainerContext container = getContainer(session,
					getHandledNodeType(), params);
				String root = container.getDirectory();
				String provider = container.getProviderName();
				FileListImpl fli = new FileListImpl(root, provider, null);
				// The helper fills fli in place from the child element's nested nodes.
				FileListNodeHandler.parseFileListNodes(
					getHandledNodeType(), fli, container, elem, runner,
					session, contract);
				// fileList and fileListRef share the "fileList" key, so whichever comes later in
				// document order replaces the other.
				params.put("fileList", fli);
			} else if ("fileListRef".equals(name)) {
				String refId = elem.getAttributeValue("refId");
				FileList fl = getFileListChecked(refId, session,
					runner, contract, true);
				params.put("fileList", fl);
			} else if ("fileSet".equals(name)) {
				ContainerContext container = getContainer(session,
					getHandledNodeType(), params);
				String root = container.getDirectory();
				String provider = container.getProviderName();
				FileSetImpl fs = new FileSetImpl(root, provider);
				FileSetNodeHandler.parseIncludeExcludes(elem, runner, session,
					contract, getHandledNodeType(), fs);
				// Like fileList, an inline fileSet and a fileSetRef share one key; the later child
				// wins.
				params.put("fileSet", fs);
			} else if ("fileSetRef".equals(name)) {
				String refId = elem.getAttributeValue("refId");
				FileSet fs = getFileSetChecked(refId, session, runner,
					contract, true);
				params.put("fileSet", fs);
			}
		}
	}
}
