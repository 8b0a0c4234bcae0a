/*
 * Turns an addToResults contract node into result messages on the session's message queue, all
 * labelled with the node's variable-substituted id. Child elements are walked in document order.
 * Each "params" child has its "param" entries substituted and gathered into one XML string. Each
 * "outputFiles" child resolves its fileSets against local containers and enqueues one message per
 * matching file. The params message is enqueued last, after every file message, and is sent even
 * when no params were given.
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
 * This class handles the addToResults contract node. The results are sent as
 * messages through the session's message queue.
 */
public class AddToResultsNodeHandler extends AbstractResultsActionNodeHandler {

	public static final String HANDLED_NODE_TYPE = "addToResults";
	private static final String ELEM_OUTPUT_FILES = "outputFiles";
	private static final String PARAM_FILESET = "fileSet";

	public AddToResultsNodeHandler() {
		super(HANDLED_NODE_TYPE);
	}

	@Override
	public NodeHandlerResults handleNode(Element node, ContractRunner runner, ContractSession session, File contract) throws IOException, RemoteException, InvalidContractException, NodeHandlerException {
		HonorContractContext hcc = session.getHonorContractContext();

		// the ID/label to help the user identify the results
		String orig = node.getAttributeValue("id");
		// The id is resolved once and reused on every message below, so file results and the
		// params XML share one label.
		String id = session.replaceVariables(orig);

		// go through the parameters the user specified and add them to an XML document that gets sent with the results
		StringBuilder paramXML = new StringBuilder("<params>\n");
		XMLOutputter outputter = new XMLOutputter();
		// Only children named "params" or "outputFiles" are acted on; any other child element is
		// silently skipped.
		for (Iterator i = (node.getChildren()).iterator(); i.hasNext();) {
			Element child = (Element)i.next();
			String childName = child.getName();
			if ("params".equals(childName)) {
				for (Iterator j = (child.getChildren()).iterator(); j.hasNext();) {
					Element e = (Element)j.next();
					String eName = e.getName();
					if ("param".equals(eName)) {
						// Substitution runs on a clone, so the contract's own element keeps its
						// variable placeholders for any later use of the node.
						e = (Element)e.clone();
						orig = e.getAttributeValue("name");
						String paramName = session.replaceVariables(orig);
						e.setAttribute("name", paramName);

						orig = e.getText();
						String value = session.replaceVariables(orig);
						e.setText(value);

						String xml = outputter.outputString(e);

						// Each param becomes one tab-indented line inside the params wrapper, for
						// example a tab, the serialized param element, then a newline.
						paramXML.append('\t').append(xml).append('\n');
					}
				}
			} else if (ELEM_OUTPUT_FILES.equals(childName)) {
				// All fileSets of this outputFiles element are checked and listed before any file
				// message is enqueued, so a bad container stops the node before this element sends
				// anything.
				List sendBackFLs = new ArrayList(1);
				for (Iterator j = child.getChildren().iterator(); j.hasNext();) {
					Element grandkid = (Element)j.next();
					String gkName = grandkid.getName();
					if (PARAM_FILESET.equals(gkName)) {
						// get the specified container and make sure the provider is local
						orig = grandkid.getAttributeValue("container");
						ContainerContext cc = getContainerContextChecked(orig, session, runner, contract);
						String provider = cc.getProviderName();
						// Files are read below through java.io.File, so a non-local container is
						// rejected with a formatted InvalidContractException.
						if (!ProviderFactory.isLocalProvider(provider)) {
							ResourceBundle msg = runner.getErrorBundle();
							String desc = msg.getString("Error.ContainerMustBeLocal.fmt.txt");
							desc = MessageFormat.format(desc, getHandledNodeType(), session.replaceVariables(orig), provider, ProviderFactory.getLocalProviderName());
							throw new InvalidContractException(desc, contract);
						}
						String dir = cc.getDirectory();

						// if a subDir is specified, append it to the container's dir
						orig = grandkid.getAttributeValue("subDir");
						// subDir is optional; without it the container's directory is used as is.
						if (orig != null) {
							String subdir = session.replaceVariables(orig);
							dir = addSubDir(dir, subdir, runner, contract);
						}

						FileSetImpl fileSet = new FileSetImpl(dir, provider, null);
						FileSetNodeHandler.parseIncludeExcludes(grandkid, runner, session, contract, getHandledNodeType(), fileSet);
						sendBackFLs.add(fileSet.getMatchingFiles());
					}
				}

				// now that the list of files is available, we can send them all to the client/Honor
				for (Iterator k = sendBackFLs.iterator(); k.hasNext();) {
					FileList sendBackFL = (FileList)k.next();
					// One message is built per file: the listed name is what the receiver sees,
					// while the absolute path is used to read the contents.
					for (int index = 0; index < sendBackFL.getSize(); index++) {
						ResultsMessageImpl rm = new ResultsMessageImpl(hcc, 1);
						String name = sendBackFL.get(index);
						rm.setResultID(id);
						rm.setResultXML(null);
						File file = new File(sendBackFL.getAbsolute(index));
						// A listed path that is missing or is not a regular file aborts the node,
						// and messages already enqueued for earlier files stay in the queue.
						if (!file.isFile()) {
							ResourceBundle msg = runner.getErrorBundle();
							String key = "Error.FileDoesNotExist2.fmt.txt";
							String desc = DProUtil.formatString(msg, key, getHandledNodeType(), sendBackFL.getProvider(), file.getAbsolutePath());
							throw new NodeHandlerException(desc);
						}
						long fileSize = file.length();
						// Whether the contents are compressed for transfer is decided from the
						// file size alone.
						boolean compress = DProUtil.getShouldCompressFileOnTransfer(null, fileSize);
						FileContents fc = FileContentsFactory.createFileContents(file, compress);
						ResultsMessage.OutputFile of = rm.createOutputFile(name, fc);
						rm.setOutputFile(of);

						session.getMessageQueue().enqueue(rm);
					}
				}
			}
		}

		// With no params the message carries just the empty wrapper "<params>\n</params>\n\n".
		paramXML.append("</params>").append("\n\n");
		ResultsMessageImpl rm = new ResultsMessageImpl(hcc, 1);
		rm.setResultID(id);
		rm.setResultXML(paramXML.toString());

		session.getMessageQueue().enqueue(rm);

		// Nothing beyond the enqueued messages is reported back to the runner.
		DefaultNodeHandlerResults results = new DefaultNodeHandlerResults();
		return results;
	}

}
