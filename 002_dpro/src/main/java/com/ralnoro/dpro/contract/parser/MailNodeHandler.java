/*
 * Turns the children of a Mail service node into entries of the parameter map passed to
 * handleChildNodes. The fields to, cc, bcc, from, subject and smtpServer are stored as
 * variable-substituted strings. The body comes from inline text or from a file read through a
 * container, and is stored under body or bodyHtml depending on its MIME type. Attachments are
 * gathered by handleAttachmentsNode into four lists: file names, their containers at the same
 * index, file lists and file sets. Those lists become arrays at the end. A contract error is
 * raised for an unknown body MIME type, for an empty bodyFromFile name, or for attachments that
 * yield nothing unless failIfNoAttachments is false.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.jdom.Element;

/**
 * Mail service node handler for a contract node (&lt;Mail&gt;). 
 * 
 */
public class MailNodeHandler  extends DefaultInternalServiceNodeHandler {

	/**
	 * Attribute on the attachments element; when it is absent, finding no attachments is an error.
	 */
	private static final String ATTR_FAIL_IF_NO_ATTACHMENTS = "failIfNoAttachments";
	private static final String ATTR_TYPE = "type";
	private static final String PARAM_ATTACH_FILE = "file";
	private static final String DEFAULT_CONTENT_MIME_TYPE = "text/plain";
	private static final String PARAM_BODY_FROM_FILE = "bodyFromFile";
	
	/**
	 * bundle name.
	 */
	private static final String MSG = "com.ralnoro.dpro.contract.parser.MailNodeHandler";
	
	

	/**
	 * Constructor.
	 */
	public MailNodeHandler() {
		// This node type matches the "Mail" key under which NodeHandlerManagerImpl registers this
		// handler.
		super("Mail");
	}
	
	/**
	 * Picks the map key by an exact, case-sensitive match on the MIME type: text/html goes to
	 * bodyHtml, while TEXT/HTML or text/xml throws. Both keys are plain puts, so a later body or
	 * bodyFromFile of the same type replaces an earlier one.
	 */
	private void addBodyParam(SerializableMap params,
								String type,
								String text,
								File contract) throws InvalidContractException {
		if (DEFAULT_CONTENT_MIME_TYPE.equals(type)) {
			params.put("body", text);
		} else if ("text/html".equals(type)) {
			params.put("bodyHtml", text);
		} else {
			ResourceBundle msg = ResourceBundle.getBundle(MSG);
			String desc = msg.getString("Error.UnknownMimeType.fmt.txt");
			desc = MessageFormat.format(desc, this.getHandledNodeType(), type);
			throw new InvalidContractException(desc,
					contract);
		}
	}
	
	/**
	 * Returns null when the list is empty or every entry is null, which means every file is read
	 * from the default container. Otherwise nulls are kept, so entries [null, X] give [null, X]
	 * and index 0 still means the default container.
	 */
	private ContainerContext[] getAttachCCArray(List attachCCs) {
		if (attachCCs == null || attachCCs.size() == 0) {
			return null;
		}

		// if we have any non-null context instances in the list, then
		// we'll generate the array.  the null-valued instances mean
		// the attachment should be looked up in the default container.
		boolean allNull = true;
		Iterator i = attachCCs.iterator();
		while (i.hasNext()) {
			ContainerContext cc = (ContainerContext) i.next();
			if (cc != null) {
				allNull = false;
				break;
			}
		}
		if (allNull) {
			return null;
		}

		ContainerContext[] ccs = new ContainerContext[attachCCs.size()];
		ccs = (ContainerContext[]) attachCCs.toArray(ccs);
		return ccs;
		
	}

	private String getMimeType(	Element elem,
								ContractSession session) {
		String type = DEFAULT_CONTENT_MIME_TYPE;
		String orig = elem.getAttributeValue(ATTR_TYPE);
		if (orig != null) {
			type = session.replaceVariables(orig);
		}
		return type;
	}
	
	/**
	 * Handle <attachments> node.
	 * @param elem the node
	 * @param session contract Session 
	 * @param runner ContractRunner
	 * @param contract contract file
	 * @param attachments list of String objects, each representing a file name
	 * @param attachCCs list of ContainerContext, null if no container specified.
	 * @param attachmentFLs a java.util.List instance of FileList objects
	 * @param attachmentFSs a java.util.List instance of FileSet objects
	 * @return count of attachments (files, FileList concrete file references and FileSet references)
	 * @throws InvalidContractException
	 */
	private int handleAttachmentsNode(	Element elem,
										ContractSession session,
										ContractRunner runner,
										File contract,
										List attachments,
										List attachCCs,
										List attachmentFLs,
										List attachmentFSs) throws InvalidContractException {
		// should we handle this node?
		if (!checkIfAttribute(	elem,
								session,
								contract)) {
			// When the attachments element's own condition check fails, nothing is collected and 0
			// is returned, which the caller treats like an empty attachment set.
			return 0;
		}
		
		// The count mixes units: a file adds 1, a file list adds its size, and a file set adds
		// only 1. For example, two files, a three-entry list and one set give 2 + 3 + 1 = 6.
		int count = 0;
		Iterator j = elem.getChildren().iterator();
		while (j.hasNext()) {
			Element e = (Element) j.next();
			String name = e.getName();
			if (PARAM_ATTACH_FILE.equals(name)) {
				if (!checkIfAttribute(	e,
										session,
										contract)) {
					continue;
				}
				
				// handle potential variable substitutions
				String orig = e.getText();
				String fileName = session.replaceVariables(orig);
				
				// handle potential container spec
				ContainerContext cc = null;
				// Only file elements with a container attribute get a resolved context. The others
				// add null, so the name and container lists stay the same length and order.
				orig = e.getAttributeValue("container");
				if (orig != null) {
					cc = getContainerContextChecked(orig, session, runner, contract);
				}
				
				// accumulate the attachment instance
				attachments.add(fileName);
				attachCCs.add(cc);
				count++;
			} else if ("fileListRef".equals(name)) {
				if (!checkIfAttribute(	e,
										session,
										contract)) {
					continue;
				}
				String orig = e.getAttributeValue("refId");
				FileList fl = getFileListChecked(orig, session, runner, contract, true);
				attachmentFLs.add(fl);
				// A file list with no entries is still added but contributes 0, so an attachments
				// element holding only empty file lists counts as empty.
				count += fl.getSize();
			} else if ("fileSetRef".equals(name)) {
				if (!checkIfAttribute(	e,
										session,
										contract)) {
					continue;
				}
				String orig = e.getAttributeValue("refId");
				FileSet fs = getFileSetChecked(orig, session, runner, contract, true);
				attachmentFSs.add(fs);
				count++;
			}
		}
		return count;
	}

	/** {@inheritDoc} */
	protected void handleChildNodes(List childNodeList,
									ContractRunner runner,
									ContractSession session,
									File contract,
									SerializableMap params) throws IOException, 
																	InvalidContractException {
		// These lists stay null until an attachments element is seen, so a Mail node without one
		// puts no attachment keys into params.
		List attachments = null;
		List attachCCs = null; // will be a list of ContainerContext
		List attachFLs = null;
		List attachFSs = null;
		
		Iterator i = childNodeList.iterator();
		while (i.hasNext()) {
			Element elem = (Element) i.next();
			String name = elem.getName();
			
			if ("attachments".equals(name)) {
				// Each attachments element starts fresh lists, so when there are several, only the
				// last one's entries reach params.
				attachments = new ArrayList(1);
				attachCCs = new ArrayList(1);
				attachFLs = new ArrayList(1);
				attachFSs = new ArrayList(1);
				
				int count = handleAttachmentsNode(	elem,
													session,
													runner,
													contract,
													attachments,
													attachCCs,
													attachFLs,
													attachFSs);

				// Zero covers both a failed condition and children that gave nothing. Failing is
				// the default; failIfNoAttachments is substituted and converted by
				// runner.ensureBoolean, and only a false result lets processing continue.
				if (count == 0) {
					boolean fail = true;
					
					String orig = elem.getAttributeValue(ATTR_FAIL_IF_NO_ATTACHMENTS);
					if (orig != null) {
						String value = session.replaceVariables(orig);
						fail = runner.ensureBoolean(value, "attachments", ATTR_FAIL_IF_NO_ATTACHMENTS, orig);	
					}
					
					if (fail) {
						ResourceBundle msg = ResourceBundle.getBundle(MSG);
						String desc = msg.getString("Error.NoAttachments.fmt.txt");
						desc = MessageFormat.format(desc, this.getHandledNodeType());
	
						throw new InvalidContractException(desc,
								contract);
					}
				}
			} else if ("bcc".equals(name)) {
				// Only bcc, cc and attachments go through checkIfAttribute; from, smtpServer,
				// subject, to and both body forms are applied unconditionally.
				if (!checkIfAttribute(	elem,
										session,
										contract)) {
					continue;
				}
				String bcc = elem.getText();
				bcc = session.replaceVariables(bcc);
				params.put("bcc", bcc);
			} else if ("body".equals(name)) {
				String text = elem.getText();
				text = session.replaceVariables(text);
				
				String type = getMimeType(	elem,
											session);
				addBodyParam(	params,
								type,
								text,
								contract);
			} else if (PARAM_BODY_FROM_FILE.equals(name)) {
				// get the specified file name and replace variables
				String fileName = elem.getText();
				
				// The emptiness test runs on the raw text before substitution, so a name that
				// substitutes to an empty string gets past it.
				if (fileName == null ||
					fileName.length() == 0) {
					ResourceBundle msg = ResourceBundle.getBundle(MSG);
					String desc = msg.getString("Error.EmptyFileSpecified.fmt.txt");
					desc = MessageFormat.format(desc, this.getHandledNodeType(), name);
					throw new InvalidContractException(desc, contract);
				}

				fileName = session.replaceVariables(fileName);
				
				// see if a different container is specified
				ContainerContext cc = session.getDefaultContainer();
				String orig = elem.getAttributeValue("container");
				if (orig != null) {
					cc = getContainerContextChecked(orig, session, runner, contract);
				}
				
				// see if a character set is specified.  if not, assume the
				// default charset for the local JVM.
				String charset = null;
				orig = elem.getAttributeValue("characterSet");
				if (orig != null) {
					charset = session.replaceVariables(orig);
				} else {
					// Without characterSet the JVM default charset is used, so the same file can
					// decode differently on hosts with other defaults.
					charset = Charset.defaultCharset().name();
				}

				// pull in, and assemble, the file lines
				InputStream in = DProUtil.getFileContents(cc, fileName);
				BufferedReader r = new BufferedReader(new InputStreamReader(in, charset));
				StringBuilder sb = new StringBuilder();
				String line = null;
				// readLine strips each terminator and a \n is appended after every line. Windows
				// line ends therefore become \n: a file holding a\r\nb reads as a\nb\n.
				while ((line = r.readLine()) != null) {
					sb.append(line).append('\n');
				}
				r.close();
				
				// get the MIME type and process the content like in .../body
				String type = getMimeType(	elem,
											session);
				addBodyParam(	params,
								type,
								sb.toString(),
								contract);
			} else if ("cc".equals(name)) {
				if (!checkIfAttribute(	elem,
										session,
										contract)) {
					continue;
				}
				String cc = elem.getText();
				cc = session.replaceVariables(cc);
				params.put("cc", cc);
			} else if ("from".equals(name)) {
				String from = elem.getText();
				from = session.replaceVariables(from);
				params.put("from", from);
			} else if ("smtpServer".equals(name)) {
				String smtpServer = elem.getText();
				smtpServer = session.replaceVariables(smtpServer);
				params.put("smtpServer", smtpServer);
			} else if ("subject".equals(name)) {
				String subject = elem.getText();
				subject = session.replaceVariables(subject);
				params.put("subject", subject);
			} else if ("to".equals(name)) {
				String to = elem.getText();
				to = session.replaceVariables(to);
				params.put("to", to);
			}
		}
		
		// take note of the accumulated attachments
		if (attachments != null &&
			attachments.size() > 0) {
			// Containers are added under _attachmentsContainers only when at least one file named
			// a container.
			String[] files = new String[attachments.size()];
			files = (String[]) attachments.toArray(files);
			params.put("attachments", files);
			
			ContainerContext[] ccs = getAttachCCArray(attachCCs);
			if (ccs != null) {
				params.put("_attachmentsContainers", ccs);
			}
		}
		if (attachFLs != null &&
			attachFLs.size() > 0) {
			// File lists and file sets are passed as arrays under their own keys, each only when
			// non-empty and independent of plain files.
			FileList[] fls = new FileList[attachFLs.size()];
			fls = (FileList[]) attachFLs.toArray(fls);
			params.put("_fileListAttachments", fls);
		}
		if (attachFSs != null &&
			attachFSs.size() > 0) {
			FileSet[] fss = new FileSet[attachFSs.size()];
			fss = (FileSet[]) attachFSs.toArray(fss);
			params.put("_fileSetAttachments", fss);
		}
	}
	
	

}
