package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.DirList;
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

/**
 * Internal MakeDir service node handler for a contract node (&lt;MakeDir&gt;). 
 * 
 */
public class MakeDirNodeHandler extends
		DefaultInternalServiceNodeHandler {
	private static final String PARAM_DIR = "dir";
	private static final String PARAM_DIR_LIST_REF = "dirListRef";

	private static final String ATTR_FAIL_IF_NOTHING_TO_MAKE = "failIfNothingToMake";

	private static final String MSG =
		"com.ralnoro.dpro.contract.parser";


	/**
	 * Constructor.
	 */
	public MakeDirNodeHandler() {
		super("MakeDir");
	}


	/** {@inheritDoc} */
	protected void handleChildNodes(List childNodeList,
									ContractRunner runner,
									ContractSession session,
									File contract,
									SerializableMap params) throws IOException, InvalidContractException {
		
		// count always equals dirList.size(). It sizes the array built in step 3.
		int count = 0;
		
		// STEP 1: Pull all the <dir> elements, or referenced DirList objects,
		// from the list.  Accumulate resolved dir specs into a String list.
		List dirList = new ArrayList(1);
		Iterator i = childNodeList.iterator();
		while (i.hasNext()) {
			Element child = (Element) i.next();
			String name = child.getName();
			
			if (PARAM_DIR.equals(name)) {
				if (!checkIfAttribute(	child,
										session,
										contract)) {
					continue;
				}
				
				// handle the variable substitution in the dir, and add to the list
				dirList.add(session.replaceVariables(child.getText()));
				count++;
			} else if (PARAM_DIR_LIST_REF.equals(name)) {
				if (!checkIfAttribute(	child,
										session,
										contract)) {
					continue;
				}
				
				String orig = child.getAttributeValue("refId");
				DirList dl = getDirListChecked(orig, session, runner, contract, true);
				// Entries of a referenced DirList are copied one by one, so the resulting "dir"
				// array is flat.
				for (int j = 0; j < dl.getSize(); j++) {
					dirList.add(dl.get(j));
					count++;
				}
			}
		}
		
		// STEP 2: If there are no directories to make, determine if this is
		// an error.
		if (count == 0) {
			boolean failIfNothingToMake = true;

			// The flag is read from params, not from the child elements. Any value other than
			// "true" (in any case) turns the failure off.
			String param = (String) params.get(ATTR_FAIL_IF_NOTHING_TO_MAKE);
			if (param != null) {
				failIfNothingToMake = Boolean.parseBoolean(param);
			}
			if (failIfNothingToMake) {
				ResourceBundle msg = ResourceBundle.getBundle(MSG);
				String desc = msg.getString("Error.NoInput.fmt.txt");
				desc = MessageFormat.format(desc, this.getHandledNodeType());
				throw new InvalidContractException(desc, contract);
			}
		}
		
		// STEP 3: add the list to the parameter map
		String[] dirs = new String[count];
		dirs = (String[]) dirList.toArray(dirs);
		params.put(PARAM_DIR, dirs);
	}
	
}
