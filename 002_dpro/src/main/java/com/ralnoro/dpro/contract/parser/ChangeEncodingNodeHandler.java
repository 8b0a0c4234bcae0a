package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileListImpl;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Class to handle the ChangeEncoding internal service.
 */
public class ChangeEncodingNodeHandler extends DefaultInternalServiceNodeHandler {

	/** The element naming a single file to process. */
	private static final String PARAM_FILE = "file";

	/**
	 * Constructor
	 */
	public ChangeEncodingNodeHandler() {
		super("ChangeEncoding");
	}

	/**
	 * @see com.ralnoro.dpro.contract.parser.DefaultInternalServiceNodeHandler#handleChildNodes(java.util.List, com.ralnoro.dpro.contract.parser.ContractRunner, com.ralnoro.dpro.controller.ContractSession, java.io.File, com.ralnoro.dpro.common.SerializableMap)
	 */
	@Override
	protected void handleChildNodes(List childNodeList, ContractRunner runner, ContractSession session, File contract, SerializableMap params) throws IOException, InvalidContractException {
        // Each list is created only when a child of its kind passes its test. A param key is
        // therefore set only for kinds that actually contributed.
        List fileList = null, fileListList = null, fileSetList = null;

		// Children with other names are ignored.
		for (Iterator i = childNodeList.iterator(); i.hasNext();) {
			Element child = (Element)i.next();
			String name = child.getName();
			if (PARAM_FILE.equals(name)) {
				// A child whose test expression fails contributes nothing.
				if (checkIfAttribute(child, session, contract) == false)
					continue;

				// create the list of Strings to be added later as the _files param to the service
				if (fileList == null)
					fileList = new ArrayList(1);

				String orig = child.getText();
				String file = session.replaceVariables(orig);
				fileList.add(file);
			} else if ("fileList".equals(name)) {
				if (checkIfAttribute(child, session, contract) == false)
					continue;

				// get all the information related to the fileList, where the user described
				// the root and all include/excludes rather than listing each file individually
				ContainerContext c = getContainer(session, getHandledNodeType(), params);
				String root = c.getDirectory();
				String provider = c.getProviderName();
				FileListImpl fl = new FileListImpl(root, provider, null);
				FileListNodeHandler.parseFileListNodes(getHandledNodeType(), fl, c, child, runner, session, contract);

				// add to the list of FileLists to be added later as the _fileLists param to the service
				if (fileListList == null)
					fileListList = new ArrayList(1);
				// Inline fileLists and those found through fileListRef share one list, so they
				// reach _fileLists in document order.
				fileListList.add(fl);
			} else if ("fileListRef".equals(name)) {
				if (checkIfAttribute(child, session, contract) == false)
					continue;

				// add to the list of FileLists to be added later as the _fileLists param to the service
				String orig = child.getAttributeValue("refId");
				FileList fl = getFileListChecked(orig, session, runner, contract, true);
				if (fileListList == null)
					fileListList = new ArrayList(1);
				fileListList.add(fl);
			} else if ("fileSetRef".equals(name)) {
				if (checkIfAttribute(child, session, contract) == false)
					continue;

				// add to the list of FileSets to be added later as the _fileSets param to the service
				String orig = child.getAttributeValue("refId");
				FileSet fs = getFileSetChecked(orig, session, runner, contract, true);
				if (fileSetList == null)
					fileSetList = new ArrayList(1);
				fileSetList.add(fs);
			}
		}

        // add all the files
		if (fileList != null && fileList.size() > 0) {
			String[] files = new String[fileList.size()];
			// The raw list needs the cast. An array of exact size is filled and returned as is.
			files = (String[])fileList.toArray(files);
			params.put("_files", files);
		}

        // add all the file lists
		if (fileListList != null && fileListList.size() > 0) {
			FileList[] fla = new FileList[fileListList.size()];
			fla = (FileList[])fileListList.toArray(fla);
			params.put("_fileLists", fla);
		}

        // add all the file sets
		if (fileSetList != null && fileSetList.size() > 0) {
			FileSet[] fsa = new FileSet[fileSetList.size()];
			fsa = (FileSet[])fileSetList.toArray(fsa);
			params.put("_fileSets", fsa);
		}
	}

}
