package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.service.ServiceResults;

import java.io.File;
import java.io.IOException;

import org.jdom.Element;

/**
 * delete node handler.  Allows fileList, fileSet, and results parameters.
 */
public class DeleteNodeHandler extends DefaultInternalServiceNodeHandler
{
	/**
	 * The node type is Delete, which runService also uses as the service name.
	 */
	public DeleteNodeHandler() {
		super("Delete");
	}
	
	/**
	 * handle the various parameters in the fileList, fileSet, and results tags
	 * @param node contract node
	 * @param runner current contract runner
	 * @param session current contract session
	 * @param contract to be run
	 * @param params map to receive parms for supporting service node
	 * @throws InvalidContractException if unable to handle the node
	 * @throws IOException if unable to handle the node
	 */
	protected void handleExtra(Element node, ContractRunner runner, ContractSession session, File contract, SerializableMap params) throws IOException, InvalidContractException {
		// replace the first given id with the object it refers to
		String resultsID = (String)params.get("results");
		String fileListID = (String)params.get("fileList");
		String fileSetID = (String)params.get("fileSet");
		
		// Only the first non-null id is converted, in the order results, fileList, fileSet, and
		// the others stay as plain strings. Results are turned into their output files under the
		// fileList key, so the service gets a file list either way.
		if (resultsID != null) {
			ServiceResults results = session.getServiceResultsByID(resultsID);
			FileList fileList = results.getOutputFiles();
			// store the output files of those results as the file list
			params.put("fileList", fileList);
		} else if (fileListID != null) {
			FileList fl = getFileListChecked(fileListID, session, runner, contract, false);
			params.put("fileList", fl);
		} else if (fileSetID != null) {
			FileSet fs = getFileSetChecked(fileSetID, session, runner, contract, false);
			params.put("fileSet", fs);
		}
	}

}
