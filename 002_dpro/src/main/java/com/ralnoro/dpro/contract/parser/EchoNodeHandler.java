package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.DirList;
import com.ralnoro.dpro.common.DirSet;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.jdom.Element;

/**
 * <code>EchoNodeHandler</code> manages the parsing of &lt;echo&gt; nodes
 * and takes appropriate action.
 */
public class EchoNodeHandler extends DefaultInternalServiceNodeHandler {
	private static final String EMPTY_STRING = "";

	private static final String MSG =
		"com.ralnoro.dpro.contract.parser.EchoNodeHandler";

	/**
	 * Construct an EchoNodeHandler instance.
	 */
	public EchoNodeHandler() {
		super("Echo");
	}

	/**
	 * Throw a contract exception citing the conflict in message types.
	 * 
	 * @param type1
	 *            First type specified.
	 * @param type2
	 *            Second type specified.
	 * @param contract
	 *            The contract file.
	 * @throws InvalidContractException
	 *             Always throws this exception.
	 */
	private void errorMultipleMessages(String type1, String type2, File contract)
		throws InvalidContractException {
		// This method always throws, so the code after each call to it runs only when no earlier
		// message source was set.
		ResourceBundle msg = ResourceBundle.getBundle(MSG);
		String desc = msg.getString("Error.MultipleMessageTypes.fmt.txt");
		desc = MessageFormat.format(desc, type1, type2);
		throw new InvalidContractException(desc, contract);
	}

	/**
	 * @see com.ralnoro.dpro.contract.parser.DefaultInternalServiceNodeHandler
	 *      #handleExtra(org.jdom.Element,
	 *      com.ralnoro.dpro.contract.parser.ContractRunner,
	 *      com.ralnoro.dpro.controller.ContractSession, java.io.File,
	 *      com.ralnoro.dpro.common.SerializableMap)
	 */
	protected void handleExtra(Element node, ContractRunner runner,
		ContractSession session, File contract, SerializableMap params)
		throws IOException, InvalidContractException {
		// msgSpecified records the first message source found. A second source raises an error
		// naming both, and the fixed order of the checks below decides which name is given first.
		String msgSpecified = null;
		String fileEncoding = null;
		String destFileEncoding = null;
		// Only one of the following message types is allowed:
		// 1) Text
		// 2) dirList
		// 3) dirSet
		// 4) file
		// 5) fileList
		// 6) fileSet
		// Test for DirList:
		String dirListID = (String)params.get("dirList");
		// On entry these params hold reference ids as strings. Each one is resolved and replaced
		// under the same key by the referenced object.
		if(dirListID != null) {
			DirList dl =
				getDirListChecked(dirListID, session, runner, contract, false);
			params.put("dirList", dl);
			msgSpecified = "dirList";
		}
		// Test for DirSet:
		String dirSetID = (String)params.get("dirSet");
		if(dirSetID != null) {
			if(msgSpecified != null) errorMultipleMessages(msgSpecified,
				"dirSet", contract);
			DirSet ds =
				getDirSetChecked(dirSetID, session, runner, contract, false);
			params.put("dirSet", ds);
			msgSpecified = "dirSet";
		}
		// Test for file:
		String fileName = (String)params.get("file");
		// The file name is left as given and is not resolved or substituted here.
		if(fileName != null) {
			if(msgSpecified != null) errorMultipleMessages(msgSpecified,
				"file", contract);
			msgSpecified = "file";
		}
		// Test for FileList:
		String fileListID = (String)params.get("fileList");
		if(fileListID != null) {
			if(msgSpecified != null) errorMultipleMessages(msgSpecified,
				"fileList", contract);
			FileList fl =
				getFileListChecked(fileListID, session, runner, contract, false);
			params.put("fileList", fl);
			msgSpecified = "fileList";
		}
		// Test for FileSet:
		String fileSetID = (String)params.get("fileSet");
		if(fileSetID != null) {
			if(msgSpecified != null) errorMultipleMessages(msgSpecified,
				"fileSet", contract);
			FileSet fs =
				getFileSetChecked(fileSetID, session, runner, contract, false);
			params.put("fileSet", fs);
			msgSpecified = "fileSet";
		}
		// Test for node text:
		String text = node.getText();
		// Only the empty string is rejected, so whitespace-only text, such as indentation around
		// child elements, counts as a message.
		if((text != null) && (! EMPTY_STRING.equals(text))) {
			if(msgSpecified != null) errorMultipleMessages(msgSpecified,
				"Text", contract);
			text = session.replaceVariables(text);
			params.put("message", text);
			msgSpecified = "Text";
		}
		// The empty default is applied only when no other source was given.
		if(msgSpecified == null) {
			// We only allow empty parameter if the user didn't specify one:
			params.put("message", EMPTY_STRING);
		}
		// If fileEncoding is specified, it must only be specified with file:
		fileEncoding = (String)params.get("fileEncoding");
		if(fileEncoding != null) {
			// fileEncoding is accepted only when the message source is a file.
			if((msgSpecified == null) || (! msgSpecified.equals("file"))) {
				ResourceBundle msg = ResourceBundle.getBundle(MSG);
				String desc =
					msg.getString("Error.InputFileEncoding.fmt.txt");
				desc = MessageFormat.format(desc, getHandledNodeType(),
					"fileEncoding", "file");
				throw new InvalidContractException(desc, contract);
			} else {
				params.put("fileEncoding", fileEncoding);
			}
		}
		// If destEncoding is specified, it must only be specified with a
		// local FILE destination:
		destFileEncoding = (String)params.get("destEncoding");
		if(destFileEncoding != null) {
			String dest = (String)params.get("dest");
			if((dest == null) || (! dest.startsWith("file:///"))) {
				ResourceBundle msg = ResourceBundle.getBundle(MSG);
				String desc =
					msg.getString("Error.OutputFileEncoding.fmt.txt");
				desc = MessageFormat.format(desc, getHandledNodeType(),
					"destEncoding");
				throw new InvalidContractException(desc, contract);
			} else {
				params.put("destEncoding", destFileEncoding);
			}
		}
	}

	/**
	 * @see com.ralnoro.dpro.contract.parser.DefaultInternalServiceNodeHandler
	 *      #postProcessing(com.ralnoro.dpro.contract.parser.ContractRunner,
	 *      com.ralnoro.dpro.controller.ContractSession, java.io.File,
	 *      com.ralnoro.dpro.common.SerializableMap,
	 *      com.ralnoro.dpro.contract.parser.DefaultNodeHandlerResults)
	 */
	protected void postProcessing(ContractRunner runner,
		ContractSession session, File contract, SerializableMap params,
		DefaultNodeHandlerResults results) throws ServiceFailedException,
		InvalidContractException {
		String dest = (String)params.get("dest");
		if((dest != null) && (dest.startsWith("variable:///"))) {
			String orig = dest.substring("variable:///".length());
			String varName = session.replaceVariables(orig);
			// The name is validated after substitution, and the message reports both the original
			// and the substituted form.
			if(! DProUtil.isValidVariableName(varName)) {
				ResourceBundle msg = runner.getErrorBundle();
				String desc = msg.getString("Error.InvalidVarName.fmt.txt");
				desc = MessageFormat.format(desc, "Echo", orig, varName);
				throw new InvalidContractException(desc, contract);
			}
			String value = null;
			// When there are no service results, the variable is set to null.
			if(results.getServiceResults() != null) {
				// Service results may be null:
				value = results.getServiceResults().getStdout();
			}
			session.setVariableValue(varName, value);
		}
    }
}
