/*
 * Turns an addToResults contract element into results messages on the session's message queue.
 * Each param inside a params child is cloned, has variables substituted in its name and text, and
 * is serialized into a single <params> XML document. Each fileSet inside an outputFiles child is
 * resolved against a local container and an optional subdirectory, and every matched file is
 * queued as its own message carrying the file's contents. File messages are queued as each
 * outputFiles element is processed. The params message is queued last, after all children, even if
 * no params were found. Every message carries the same id, with its variables substituted.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FileContents;
import com.ralnoro.dpro.common.FileContentsFactory;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSetImpl;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.contract.messages.ResultsMessage;
import com.ralnoro.dpro.contract.messages.ResultsMessageImpl;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.controller.HonorContractContext;
import com.ralnoro.dpro.provider.ProviderFactory;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Registers under HANDLED_NODE_TYPE through the super constructor; the container lookup and
 * subdirectory helpers are inherited.
 */
public class AddToResultsNodeHandler extends AbstractResultsActionNodeHandler {

	public static final String HANDLED_NODE_TYPE = "addToResults";

	private static final String ELEM_OUTPUT_FILES = "outputFiles", 
		PARAM_FILESET = "fileSet";

	public AddToResultsNodeHandler() {
		super(HANDLED_NODE_TYPE);
	}

	@Override
	public NodeHandlerResults handleNode(Element node, ContractRunner runner,
			ContractSession session, File contract)
			throws IOException, RemoteException, InvalidContractException, NodeHandlerException {
		
		HonorContractContext hcc = session.getHonorContractContext();
		String id, orig;

		orig = node.getAttributeValue("id");
		// The id is resolved once and reused for every file message and for the final params
		// message.
		id = session.replaceVariables(orig);

		// first, generate the XML doc.  The topmost xml element will be <params>
		StringBuilder paramXML = new StringBuilder("<params>\n");
		// One outputter is reused to serialize every param.
		XMLOutputter outputter = new XMLOutputter();	
		for (Iterator i = node.getChildren().iterator(); i.hasNext();) {
			Element child = (Element)i.next();
			String childName = child.getName();

			if ("params".equals(childName)) {
				for (Iterator j = child.getChildren().iterator(); j.hasNext();) {
					Element e = (Element)j.next();
					String eName = e.getName();
		
					if ("param".equals(eName)) {
						// work on a copy, so the contract keeps its variable references
						e = (Element)e.clone();
						// replace name and text variables with actual values from session
						orig = e.getAttributeValue("name");
						String paramName = session.replaceVariables(orig);
						// replace attribute value with variable names with actual variable values
						e.setAttribute("name", paramName);
						// get the param's text
						orig = e.getText();
						// replace any variable names in the param's text
						String value = session.replaceVariables(orig);
						// replace the text in the tag with new value
						e.setText(value);
						// convert to string
						String str = outputter.outputString(e);
						paramXML.append('\t').append(str).append('\n');
					}
				}
			}
			// Add output files
			else if (ELEM_OUTPUT_FILES.equals(childName)) {

				// FileLists are gathered first and sent only after every fileSet in this
				// outputFiles element has been parsed, so a non-local container error stops the
				// handler before any of this element's files are queued. Files from earlier
				// outputFiles elements are already queued by then.
				List sendBackFLs = new ArrayList(1);

				for (Iterator j = child.getChildren().iterator(); j.hasNext();) {
					Element grandkid = (Element)j.next();
					String gkName = grandkid.getName();

					if (PARAM_FILESET.equals(gkName)) {

						orig = grandkid.getAttributeValue("container");
						ContainerContext cc = getContainerContextChecked(orig, session, runner, contract);

						String provider = cc.getProviderName();
						// Only local providers are allowed, because the matched files are read
						// from disk with java.io.File below.
						if (!ProviderFactory.isLocalProvider(provider)) {
							ResourceBundle msg = runner.getErrorBundle();
							String desc = msg.getString("Error.ContainerMustBeLocal.fmt.txt");
							desc = MessageFormat.format(desc, getHandledNodeType(), session.replaceVariables(orig), provider, ProviderFactory.getLocalProviderName());
							throw new InvalidContractException(desc, contract);
						}

						String dir = cc.getDirectory();

						orig = grandkid.getAttributeValue("subDir");
						if (orig != null) {
							String subdir = session.replaceVariables(orig);
							dir = addSubDir(dir, subdir, runner, contract);
						}

						FileSetImpl fileSet = new FileSetImpl(dir, provider, null);
						// Fills the file set with the element's include and exclude rules, which
						// getMatchingFiles then applies.
						FileSetNodeHandler.parseIncludeExcludes(grandkid, runner, session, contract, getHandledNodeType(), fileSet);
						sendBackFLs.add(fileSet.getMatchingFiles());
					}
				}

				for (Iterator k = sendBackFLs.iterator(); k.hasNext();) {
					FileList sendBackFL = (FileList)k.next();
					for (int fileIndex = 0; fileIndex < sendBackFL.getSize(); fileIndex++) {
					
						ResultsMessageImpl rm = new ResultsMessageImpl(hcc, 1);
						// The name given to createOutputFile comes from get, while the file read
						// from disk uses getAbsolute.
						String name = sendBackFL.get(fileIndex);
						rm.setResultID(id);
						rm.setResultXML(null); // should NEVER be needed for this kind of results object (outputFile)
	
						File file = new File(sendBackFL.getAbsolute(fileIndex));
	
						// A missing path, or one that is a directory, aborts the whole node with
						// NodeHandlerException. Messages already queued for earlier files stay on
						// the queue.
						if (!file.isFile()) {
							ResourceBundle msg = runner.getErrorBundle();
							String key = "Error.FileDoesNotExist2.fmt.txt";
							String desc = DProUtil.formatString(msg, key, getHandledNodeType(), sendBackFL.getProvider(), file.getAbsolutePath());
							throw new NodeHandlerException(desc);
						}
	
						// this is always a hard file - just check length
						long fileSize = file.length();
						// The compression choice depends only on the file size here, since no
						// other hint is passed.
						boolean compress = DProUtil.getShouldCompressFileOnTransfer(null, fileSize);
	
						FileContents fc = FileContentsFactory.createFileContents(file, compress);
						ResultsMessage.OutputFile of = rm.createOutputFile(name, fc);
						rm.setOutputFile(of);
						// enqueue the output file
						session.getMessageQueue().enqueue(rm);
					}
				}
			}
		}
		// With no params children the queued XML is just the empty wrapper, <params> followed by
		// </params>.
		paramXML.append("</params>").append("\n\n");
		
		// add the element - as XML text - to the results
		ResultsMessageImpl rm = new ResultsMessageImpl(hcc, 1);
		rm.setResultID(id);
		rm.setResultXML(paramXML.toString());

		// enqueue the params element
		session.getMessageQueue().enqueue(rm);
		
		// All output goes out through the message queue, so the handler returns default results
		// with nothing set.
		DefaultNodeHandlerResults results = new DefaultNodeHandlerResults();

		return results;
	}

}
