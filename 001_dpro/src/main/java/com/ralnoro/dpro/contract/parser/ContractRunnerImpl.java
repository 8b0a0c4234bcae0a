package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.ContractSyntaxException;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.ErrorInfo;
import com.ralnoro.dpro.common.ErrorInfoImpl;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.Macro;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.common.WorkUnit;
import com.ralnoro.dpro.contract.messages.ContractCompletedMessage;
import com.ralnoro.dpro.contract.messages.ContractCompletedMessageImpl;
import com.ralnoro.dpro.contract.messages.ServiceCompletedMessage;
import com.ralnoro.dpro.contract.messages.ServiceCompletedMessageImpl;
import com.ralnoro.dpro.contract.messages.WorkUnitCompletedMessageImpl;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.controller.HonorContractContext;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.dpro.service.standard.Mail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Runs one DPRO contract, from a file or from a string, and turns every outcome into a
 * contract-completed message. It keeps per-run state in fields, so one instance runs one contract
 * at a time.
 */
public class ContractRunnerImpl implements ContractRunner
{
	/** The current DPRO session. */
	private ContractSession session;
	
	/** The contract we're running. */
	private File contract;
	
	/** The contract code we're running. */
	private String contractCode;
	
	/** The version of DPRO the client whom we're serving is using. */
	private String clientVersion;
	
	/** Used to get Nodehandler instances for contract XML nodes. */
	private NodeHandlerManager nodeHandlerManager;
	
	/** The set of file lists the contract specified as being importable (so
	 * the parent contract could have access to them). */
	private Set importableFileListSet;
	
	/** The set of file sets the contract specified as being importable (so
	 * the parent contract could have access to them). */
	private Set importableFileSetSet;
	
	/** The set of macros the contract specified as being importable (so
	 * the parent contract could have access to them). */
	private Set importableMacroSet;
	
	/** The set of variables the contract specified as being importable (so
	 * the parent contract could have access to them). */
	private Set importableVarSet;
	
	/** Attribute of the contract node - the default timeout to use
	 *  for this contract. */
	private static final String DEFAULT_TIMEOUT = "defaultTimeOut"; //$NON-NLS-1$
	
	/** Element for a file list. */
	private static final String ELEM_FILE_LIST = "fileList";

	/** Element for multiple file lists. */
	private static final String ELEM_FILE_LISTS = "fileLists";

	/** Element for a file set. */
	private static final String ELEM_FILE_SET = "fileSet";

	/** Element for multiple file sets. */
	private static final String ELEM_FILE_SETS = "fileSets";

	/** Element for multiple importable elements. */
	private static final String ELEM_IMPORTABLES = "importables";

	/** Element for a macro. */
	private static final String ELEM_MACRO = "macro";

	/** Element for multiple macros. */
	private static final String ELEM_MACROS = "macros";
	
	/** Element for the main code of the DPRO contract. */
	private static final String ELEM_MAIN_METHOD = "main";

	/** Element for a variable. */
	private static final String ELEM_VARIABLE = "variable";

	/** Element for multiple variables. */
	private static final String ELEM_VARIABLES = "variables";

	/** Attribute of the contract node - optional, if specified it is a
	 * comma-separated list of e-mail addresses that should have e-mail sent
	 * to them if the contract terminated due to an error. */
	private static final String NOTIFY_ON_ERROR = "notifyOnError"; //$NON-NLS-1$
	
	/** Attribute of the contract node - the version of DPRO this contract is
	 *  created for. */
	private static final String VERSION = "version"; //$NON-NLS-1$
	
	/** Contains internationalized error messages for this class. */
	private static final String ERROR_MSG = 
		"com.ralnoro.dpro.contract.parser.ContractRunner";
	
	
	/**
	 * Ctor.
	 *
	 * @param session The current DPRO server session.
	 * @param clientVersion The version of DPRO our client is using.
	 */
	public ContractRunnerImpl(ContractSession session, String clientVersion)
	{
		this.session = session;
		this.clientVersion = clientVersion;
		nodeHandlerManager = new NodeHandlerManagerImpl();
	}
	
	
	/**
	 * This method gets called (possibly numerous times) by various parts of
	 * the code to stop execution of the contract if it was manually stopped.
	 *
	 * @return A contract-completed message (if the thread was interrupted), or
	 *         <code>null</code> (if the contract should continue).
	 */
	private ContractCompletedMessage checkThreadInterruption()
	{
		ContractCompletedMessage ccm = null;
		// isInterrupted does not clear the flag. Every later check in the same run therefore also
		// returns a message, which lets the error travel up through each level of recursion.
		if (Thread.currentThread().isInterrupted())
		{	
			// The session's timed-out flag tells a timeout apart from a manual stop. Both show up
			// as an interrupted thread.
			if (session.getContractTimedOut())
			{
				ccm = createTimeoutCCM();
			}
			else
			{
				// Build an error message stating the thread was interrupted.
				ResourceBundle msg = getErrorBundle();
				String desc = msg.
				getString("Error.ThreadInterrupted.fmt.txt");
				String providerName = session.getHonorContractContext().
				getProviderName();
				
				// If there's no provider name, this is a server-local
				// contract.
				if (providerName == null)
				{
					providerName = "server-local";
				}
				
				String contractFile = null;
				if (contract != null)
				{
					contractFile = contract.getAbsolutePath();
				}
				// Argument {0} is the contract path and is null for contracts run from a string.
				// Argument {1} is the provider name.
				desc = MessageFormat.format(desc, 
						new Object[] { contractFile,
						               providerName });
				ccm = createErrorCCM(new InterruptedException(desc));
			}
		}
		
		return ccm;
	}
	
	
	/**
	 * Creates a contract-completed message having error information.
	 *
	 * @param t The error data.
	 * @return The message.
	 */
	private ContractCompletedMessage createErrorCCM(Throwable t)
	{
		ContractCompletedMessageImpl ccm = 
			new ContractCompletedMessageImpl(session.getHonorContractContext());
		// The error is always attributed to the local provider, whatever provider the session
		// names.
		ErrorInfo ei = new ErrorInfoImpl(ProviderFactory.getLocalProviderName(), 
										 t);
		ccm.setErrorInfo(ei);
		return ccm;
	}
	

	/**
	 * Creates a SAXBuilder object to parse the XML contract code.
	 *
	 * @return The SAXBuilder.
	 * @exception IOException If an I/O error occurs creating the builder.
	 */
	private SAXBuilder createSAXBuilder() throws IOException
	{
		final boolean VALIDATE = true;
		SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser", 
								 VALIDATE);
		
		// Don't resolve external entities declared in the contract.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", 
						   false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", 
						   false);
		
		if (VALIDATE)
		{
			// Schema validation runs in addition to DTD validation, and the entity resolver
			// supplies what validation looks up.
			builder.setFeature("http://apache.org/xml/features/validation/schema", 
							   true);
			builder.setEntityResolver(new ContractEntityResolver());
		}
		
		return builder;
	}

	
	/**
	 * Creates a contract-completed message that has the importable values
	 * filled in based on the user's contract code.
	 * 
	 * @return The newly created message.
	 */
	private ContractCompletedMessage createSuccessCCM()
	{
		ContractCompletedMessage ccm =
			new ContractCompletedMessageImpl(session.getHonorContractContext());
		setImportableValues(ccm);
		return ccm;
	}


	/**
	 * Creates a contract-completed message letting the client know that the
	 * contract timed out.
	 * 
	 * @return The message.
	 */
	private ContractCompletedMessage createTimeoutCCM()
	{
		ContractCompletedMessageImpl ccm =
			new ContractCompletedMessageImpl(session.getHonorContractContext());
		// A timeout message carries no error info. notifyViaEmail reports it through its timeout
		// branch.
		ccm.setTimeout(true);
		return ccm;
	}


	/**
	 * Parses a contract attribute as a boolean. Only "true" or "false" is accepted, in any case
	 * and with blanks around it.
	 */
	public boolean ensureBoolean(String value, String tag, String attr, 
		String orig) throws InvalidContractException
	{
		// If no value specified, they want 'false'.
		if (value == null)
		{
			// Leaving the attribute off counts as false.
			value = Boolean.FALSE.toString();
		}
		// Matching ignores case and surrounding blanks, so " TRUE " gives true. Anything else,
		// such as "yes", throws, and the message shows the value as written.
		String b = value.toLowerCase().trim();
		if (!Boolean.TRUE.toString().equals(b) &&
				!Boolean.FALSE.toString().equals(b))
		{
			String desc = getErrorBundle().
				getString("Error.InvalidBoolean.fmt.txt");
			desc = MessageFormat.format(desc, new Object[] { attr, tag, orig,
				value });
			throw new InvalidContractException(desc);
		}
		
		return Boolean.parseBoolean(b);
	}
	
	
	public String getClientDPROVersion() 
	{
		return this.clientVersion;
	}
	

	public ResourceBundle getErrorBundle()
	{
		return ResourceBundle.getBundle(ERROR_MSG);
	}

	
	/**
	 * Compiles a contract-supplied regex. A syntax error becomes an InvalidContractException
	 * naming the node, the attribute and the pattern.
	 */
	public Pattern getPattern(String handledNodeName, String regex, String orig, 
		String attrName, boolean ignoreCase, File contract) 
		throws InvalidContractException
	{
		int flags = 0;
		if (ignoreCase)
		{
			// UNICODE_CASE extends case folding beyond ASCII letters.
			flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		}
		Pattern pattern;
		try
		{
			pattern = Pattern.compile(regex, flags);
		}
		catch (PatternSyntaxException pse)
		{
			ResourceBundle msg = getErrorBundle();
			String desc = msg.getString("Error.InvalidRegexPattern.fmt.txt");
			desc = MessageFormat.format(desc, new Object[] {handledNodeName, attrName, regex, orig});
			throw new InvalidContractException(desc, contract, pse);
		}
		return pattern;	
	}
	

	public boolean getSupportsDPROVersion(String version)
	{
		// If they leave it off, assume 1.5.
		if (version == null)
		{
			// A contract that leaves the version off is treated as supported.
			version = "1.5.00"; //$NON-NLS-1$
		}
		
		// Support all 1.5 subversions.
		return version.startsWith("1.5"); //$NON-NLS-1$
	}

	
	/**
	 * Handles a &lt;importables&gt;&lt;fileLists&gt; element.
	 *
	 * @param node The node that was returned from runContractCodeImpl().
	 * @param session The contract session we're working on.
	 * @param contract The contract, or <code>null</code> if the contract being
	 *        run is local.
	 * @exception ContractSyntaxException If the contract has a syntax
	 *            error in it.
	 */
	private void handleImportableFileListsNode(Element node,
											   ContractSession session,
											   File contract)
			throws ContractSyntaxException
	{
		// When checkIfAttribute returns false, none of this element's children are recorded.
		if (!AbstractContractNodeHandler.checkIfAttribute(node, ELEM_FILE_LISTS, 
													 session, contract))
		{
			return;
		}
		
		// There should be a list of <fileList> elements inside.
		Iterator i = node.getChildren().iterator();
		while (i.hasNext())
		{
			// If the element's internals aren't correct, don't perform the
			// replacement.
			Element e = (Element)i.next();
			String name = e.getName();
			if (ELEM_FILE_LIST.equals(name))
			{
				if (AbstractContractNodeHandler.checkIfAttribute(e, 
											ELEM_FILE_LIST, session, contract))
				{
					String orig = e.getAttributeValue("refId");
					String refId = session.replaceVariables(orig);
					// The set is created only on first use, so null means nothing was declared. A
					// TreeSet drops repeated refIds and iterates them in sorted order. Children
					// with other names are ignored.
					if (importableFileListSet == null)
					{
						importableFileListSet = new TreeSet();
					}
					importableFileListSet.add(refId);
				}
			}
		}
	}
	
	
	/**
	 * Handles a &lt;importables&gt;&lt;fileSets&gt; element.
	 *
	 * @param node The node that was returned from runContractCodeImpl().
	 * @param session The contract session we're working on.
	 * @param contract The contract, or <code>null</code> if the contract being
	 *        run is local.
	 * @exception ContractSyntaxException If the contract has a syntax
	 *            error in it.
	 */
	private void handleImportableFileSetsNode(Element node,
											  ContractSession session,
											  File contract)
			throws ContractSyntaxException
	{
		if (!AbstractContractNodeHandler.checkIfAttribute(node, ELEM_FILE_SETS, 
													 session, contract))
		{
			return;
		}
		
		// There should be a list of <fileSet> elements inside.
		Iterator i = node.getChildren().iterator();
		while (i.hasNext())
		{
			// If the element's internals aren't correct, don't perform the
			// replacement.
			Element e = (Element)i.next();
			String name = e.getName();
			if (ELEM_FILE_SET.equals(name))
			{
				if (AbstractContractNodeHandler.checkIfAttribute(e, 
											ELEM_FILE_SET, session, contract))
				{
					String orig = e.getAttributeValue("refId");
					String refId = session.replaceVariables(orig);
					if (importableFileSetSet == null)
					{
						importableFileSetSet = new TreeSet();
					}
					importableFileSetSet.add(refId);
				}
			}
		}
	}
	
	
	/**
	 * Handles a &lt;importables&gt;&lt;macros&gt; element.
	 *
	 * @param node The node that was returned from runContractCodeImpl().
	 * @param session The contract session we're working on.
	 * @param contract The contract, or <code>null</code> if the contract being
	 *        run is local.
	 * @exception ContractSyntaxException If the contract has a syntax
	 *            error in it.
	 */
	private void handleImportableMacrosNode(Element node,
											   ContractSession session,
											   File contract)
			throws ContractSyntaxException
	{
		if (!AbstractContractNodeHandler.checkIfAttribute(node, ELEM_MACROS, 
													 session, contract))
		{
			return;
		}
		
		// There should be a list of <macro> elements inside.
		Iterator i = node.getChildren().iterator();
		while (i.hasNext())
		{
			// If the element's internals aren't correct, don't perform the
			// replacement.
			Element e = (Element)i.next();
			String name = e.getName();
			if (ELEM_MACRO.equals(name))
			{
				if (AbstractContractNodeHandler.checkIfAttribute(e, 
												ELEM_MACRO, session, contract))
				{
					String orig = e.getAttributeValue("refId");
					String refId = session.replaceVariables(orig);
					if (importableMacroSet == null)
					{
						importableMacroSet = new TreeSet();
					}
					importableMacroSet.add(refId);
				}
			}
		}
	}
	
	
	/**
	 * Handles a &lt;importables&gt;&lt;variables&gt; element.
	 *
	 * @param node The node that was returned from runContractCodeImpl().
	 * @param session The contract session we're working on.
	 * @param contract The contract, or <code>null</code> if the contract being
	 *        run is local.
	 * @exception ContractSyntaxException If the contract has a syntax
	 *            error in it.
	 */
	private void handleImportableVarsNode(Element node,
										  ContractSession session,
										  File contract)
			throws ContractSyntaxException
	{
		if (!AbstractContractNodeHandler.checkIfAttribute(node, ELEM_VARIABLES, 
													 session, contract))
		{
			return;
		}
		
		// There should be a list of <variable> elements inside.
		Iterator i = node.getChildren().iterator();
		while (i.hasNext())
		{
			// If the element's internals aren't correct, don't perform the
			// replacement.
			Element e = (Element)i.next();
			String name = e.getName();
			if (!ELEM_VARIABLE.equals(name))
			{
				continue;
			}
			if (AbstractContractNodeHandler.checkIfAttribute(e, ELEM_VARIABLE, 
														session, contract))
			{
				// The variable name is the element's text, with variables substituted as they
				// stand at this point.
				String var = e.getText();
				var = session.replaceVariables(var);
				if (importableVarSet == null)
				{
					importableVarSet = new TreeSet();
				}
				importableVarSet.add(var);
			}
		}
	}
	
	
	/**
	 * Returns whether a given tag is for a "service".
	 * 
	 * @param tag The name of an XML tag.
	 * @return Whether it is a service.
	 */
	private static final boolean isServiceTag(String tag)
	{
		// A null or empty name is never a service. For example "Copy" is a service tag and "macro"
		// is not.
		return (tag != null && tag.length()>0 && Character.isUpperCase(tag.charAt(0)));
	}
	
	
	/**
	 * Sends an e-mail to the specified addresses, if applicable.
	 * 
	 * @param addresses A comma-separated list of addresses to which to
	 *        e-mail the contract results.  Can be <code>null</code> or "" if
	 *        none.
	 * @param ccm The CCM the contract produced.
	 */
	private void notifyViaEmail(String addresses, ContractCompletedMessage ccm)
	{
		// Nothing is sent when there are no addresses or there is no message.
		if (addresses != null && addresses.length()>0 && ccm!=null)
		{
			StringBuilder body = new StringBuilder();
			StringBuilder htmlBody = new StringBuilder("<html><body>");
			String[] attachments = null;
			ContainerContext[] attachmentCCs = null;
			HonorContractContext hcc = ccm.getHonorContractContext();
			
			StringBuilder generalInfo = new StringBuilder();
			generalInfo.append("Contract: ").append(hcc.getContract()).append('\n');
			generalInfo.append("Server:   ").append(hcc.getProviderName()).append('\n');
			generalInfo.append("Server DPRO version: ").append(hcc.getProviderDPROVersion()).append('\n');
			generalInfo.append("Client DPRO version: ").append(hcc.getClientDPROVersion()).append('\n');
			generalInfo.append('\n');
			
			StringBuilder generalInfoHTML = new StringBuilder();
			generalInfoHTML.append("Contract: ").append(hcc.getContract()).append("<br>");
			generalInfoHTML.append("Server:   ").append(hcc.getProviderName()).append("<br>");
			generalInfoHTML.append("Server DPRO version: ").append(hcc.getProviderDPROVersion()).append("<br>");
			generalInfoHTML.append("Client DPRO version: ").append(hcc.getClientDPROVersion()).append("<br>");
			generalInfoHTML.append("<br>");
			
			// Error takes precedence over timeout, and anything else is reported as normal
			// termination.
			if (ccm.isError())
			{
				ErrorInfo ei = ccm.getErrorInfo();
				body.append("A DPRO contract terminated with an error:\n\n");
				body.append(generalInfo);
				
				if (ei == null)
				{
					body.append("<No error info available!>\n");
				}
				else
				{
					String server = ei.getErrorDPROServer();
					String error = ei.getErrorMessage();
					String stackTrace = ei.getErrorStackTrace();
					String command = ei.getCommandExecuted();
					body.append("Server: ").append(server).append('\n');
					body.append("Error: ").append(error).append('\n');
					if (command != null)
					{
						body.append("Command: ").append(command).append('\n');
					}
					body.append("Details: ").append(stackTrace).append('\n');
				}
				
				htmlBody.append("A DPRO contract terminated with an error:<p>");
				htmlBody.append(generalInfoHTML);
				
				if (ei == null)
				{
					htmlBody.append("<em>&lt;No error info available!&gt;</em><br>");
				}
				else
				{
					String server = ei.getErrorDPROServer();
					String error = ei.getErrorMessage();
					String stackTrace = ei.getErrorStackTrace();
					String command = ei.getCommandExecuted();
					htmlBody.append("Server: ").append(server).append("<br>");
					htmlBody.append("Error: ").append(error).append("<br>");
					if (command != null)
					{
						htmlBody.append("Command: ").append(command).append("<br>");
					}
					// The stack trace goes inside pre so that its line breaks survive in HTML.
					htmlBody.append("Details: ").append("<br><pre>").
						append(stackTrace).append("</pre>");
				}
			}
			else if (ccm.isTimeout())
			{
				body.append("A DPRO contract timed out:\n\n");
				body.append(generalInfo);
				htmlBody.append("A DPRO contract timed out:<p>");
				htmlBody.append(generalInfoHTML);
			}
			else
			{
				body.append("The DPRO contract terminated normally.");
				body.append(generalInfo);
				htmlBody.append("The DPRO contract terminated normally.<p>");
				htmlBody.append(generalInfoHTML);
			}
			
			htmlBody.append("</body></html>");
			
			String smtpServer = null;
			String to = addresses;
			String from = "dpro.notify@mail.example"; //TBD
			String cc = null;
			String bcc = null;
			String subject = "DPRO Server Error Notification"; //TBD
			try
			{
				Mail.send(smtpServer, to, from, cc, bcc, subject, 
						body.toString(), htmlBody.toString(), attachments, 
						attachmentCCs);
			}
			catch (Exception e)
			{
				// A failure to send mail is only printed. The contract's own result is still
				// returned.
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Reports a missing file or a non-regular file as an error message rather than throwing. Each
	 * listed exception from parsing or running is also turned into an error message.
	 */
	public ContractCompletedMessage runContract(File contract)
	{
		// Both fields are reset so that error messages describe this run. A null contractCode
		// marks a run from a file.
		this.contract = contract;
		this.contractCode = null;
		
		// If the file doesn't exist, just die
		if (!contract.exists())
		{
			ResourceBundle msg = getErrorBundle();
			String key = "Error.FileDoesNotExist.fmt.txt";
			String desc = DProUtil.formatString(msg, key,
						contract.getAbsolutePath());
			return createErrorCCM(new InvalidContractException(desc, contract));
		}
		
		// If it isn't a regular file, die
		else if (!contract.isFile())
		{
			ResourceBundle msg = getErrorBundle();
			String key = "Error.InvalidFile.fmt.txt";
			String desc = DProUtil.formatString(msg, key,
					contract.getAbsolutePath());
			return createErrorCCM(new InvalidContractException(desc, contract));
		}
		
		// Before we even create the response, parse the XML to ensure
		// that it's valid.
		try
		{
			SAXBuilder builder = createSAXBuilder();
			// The whole document is parsed and validated before any element runs, so an invalid
			// contract runs nothing.
			Document contract_xml = builder.build(contract);
			return runContractCode(contract_xml);
		} catch (IOException ioe) {
			return createErrorCCM(ioe);
		} catch (InvalidContractException ice) {
			return createErrorCCM(ice);
		} catch (ServiceFailedException sfe) {
			return createErrorCCM(sfe);
		} catch (NodeHandlerException nhe) {
			return createErrorCCM(nhe);
		} catch (JDOMException je) {
			return createErrorCCM(je);
		}
	}
	
	
	/**
	 * Parses the given XML text the same way a contract file is parsed.
	 */
	public ContractCompletedMessage runContract(String xml)
	{
		// A null contract means error messages have no file to name.
		contract = null;
		contractCode = xml;
		
		try
		{
			// Tell the builder "hey, there's XML in here!" (not a file)
			BufferedReader r = new BufferedReader(new StringReader(xml));
			SAXBuilder builder = createSAXBuilder();
			Document contract_xml = builder.build(r);
			r.close();
			
			ContractCompletedMessage ccm = runContractCode(contract_xml);
			return ccm;
		} catch (IOException ioe) {
			return createErrorCCM(ioe);
		} catch (InvalidContractException ice) {
			return createErrorCCM(ice);
		} catch (ServiceFailedException sfe) {
			return createErrorCCM(sfe);
		} catch (NodeHandlerException nhe) {
			return createErrorCCM(nhe);
		} catch (JDOMException je) {
			return createErrorCCM(je);
		}
	}
	
	
	/**
	 * Takes an already created Document object built from the XML contract, and
	 * runs it.
	 * 
	 * @param contract_xml The XML contract, as a Document object.
	 * @return The contract completed message to be returned to the client.
	 */
	private ContractCompletedMessage runContractCode(Document contract_xml)
		throws IOException, InvalidContractException, 
			   ServiceFailedException, NodeHandlerException, JDOMException
	{
		// Ensure that it's a version of DPRO we support.
		Element root = contract_xml.getRootElement();
		String version = root.getAttributeValue(VERSION);
		
		// Only DPRO v1.0 is supported now
		if (version != null && "1.0".equals(version))
		{
			// If there's a default timeout in the contract, try to use that.
			String timeout = root.getAttributeValue(DEFAULT_TIMEOUT);
			if (timeout != null)
			{
				try
				{
					// A value that is not an integer is ignored, and the session keeps its current
					// timeout.
					int secs = Integer.parseInt(timeout);
					session.setTimeout(secs);
				} catch (NumberFormatException nfe) { }
			}
			
			// See if they want an e-mail notification sent if an error is encountered.
			String orig = root.getAttributeValue(NOTIFY_ON_ERROR);
			// Variables are substituted before main runs, so variables that main sets do not
			// change the address list.
			String emails = session.replaceVariables(orig);
			
			// If the user clicked 'stop', don't do anything.
			ContractCompletedMessage error = checkThreadInterruption();
			if (error != null)
			{
				notifyViaEmail(emails, error);
				return error;
			}
			
			// Run each element in the contract.
			Iterator i = root.getChildren().iterator();
			// Top-level elements run in document order. Importables record their refIds as soon as
			// they are met, and their values are looked up only after main finishes. Elements with
			// other names are ignored.
			while (i.hasNext())
			{
				Element child = (Element)i.next();
				String name = child.getName();
				if (ELEM_IMPORTABLES.equals(name))
				{
					Iterator j = child.getChildren().iterator();
					while (j.hasNext())
					{
						Element e = (Element)j.next();
						name = e.getName();
						if (ELEM_FILE_LISTS.equals(name))
						{
							handleImportableFileListsNode(e, session, 
													 contract);
						}
						else if (ELEM_FILE_SETS.equals(name))
						{
							handleImportableFileSetsNode(e, session, 
													 contract);
						}
						else if (ELEM_MACROS.equals(name))
						{
							handleImportableMacrosNode(e, session, 
													 contract);
						}
						else if (ELEM_VARIABLES.equals(name))
						{
							handleImportableVarsNode(e, session, 
													 contract);
						}
					}
				}
				else if (ELEM_MACRO.equals(name))
				{
					ContractNodeHandler nh = 
						nodeHandlerManager.getContractNodeHandler(name);
					// The result of a top-level macro element is not used.
					nh.handleNode(child, this, session, contract);
				}
				else if (ELEM_MAIN_METHOD.equals(name))
				{
					try
					{
						ContractCompletedMessage errorCCM = 
							runContractCodeImpl(child, false);
						if (errorCCM != null) {
							notifyViaEmail(emails, errorCCM);
							return errorCCM;
						}
					} catch (TerminatedEarlyException tee) {
					} catch (ServiceFailedException sfe) {
						ContractCompletedMessage errorCCM = createErrorCCM(sfe);
						notifyViaEmail(emails, errorCCM);
						return errorCCM;
					} catch (NodeHandlerException nhe) {
						ContractCompletedMessage errorCCM = createErrorCCM(nhe);
						notifyViaEmail(emails, errorCCM);
						return errorCCM;
					}
				}
			}
	
			// Reached when main completes or stops early without a message. The importable values
			// are resolved at this point.
			ContractCompletedMessage ccm = createSuccessCCM();
			return ccm;
		}

		// If it's an unknown DPRO version, die immediately.
		else
		{
			ResourceBundle msg = getErrorBundle();
			String key = "Error.UnsupportedVersion.fmt.txt";
			String desc = DProUtil.formatString(msg, key,
					version);
			return createErrorCCM(new InvalidContractException(desc, contract));
		}
	}


	/**
	 * This method is called for each node in the XML contract.  It, in
	 * turn, completes each contract node by calling the specific
	 * NodeHandler method for that type of node, and then recursively
	 * calls each of the node's children.
	 *
	 * @param root The node whose descendents we're executing.
	 * @param inChooseStatement Whether <code>root</code> is a choose
	 *        statement, i.e. its children are tests of which only the first
	 *        match is run.
	 * @return The contract completed message to be returned to the client.
	 * @exception ContractSyntaxException If the contract has a syntax
	 *            error in it.
	 */
	private ContractCompletedMessage runContractCodeImpl(Element root, 
				 boolean inChooseStatement)
			throws IOException, InvalidContractException, ServiceFailedException, 
				NodeHandlerException, JDOMException, TerminatedEarlyException
	{
		// Run each element in the contract.
		List children = root.getChildren();
		Iterator i = children.iterator();
		while (i.hasNext())
		{
			Element element = (Element)i.next();
			String elementName = element.getName();
			String desc;
			ResourceBundle msg;
			String key;
			// Set on each iteration to a message that ends this call early, or to null when work
			// should continue.
			ContractCompletedMessage error;
			
			// Get a node handler that can handle this type of XML element.
			ContractNodeHandler handler = nodeHandlerManager.getContractNodeHandler(elementName);
			if (handler == null)
			{
				msg = getErrorBundle();
				key = "Error.TagNotSupported.fmt.txt";
				desc = DProUtil.formatString(msg, key, elementName);
				return createErrorCCM(new ContractSyntaxException(desc, contract));
			}
			else
			{
				// Let the handler do whatever it needs to for this node, and give it a chance to
				// tell us whether to skip later elements, whether to parse a child element, etc.
				// NOTE: We time *every single* line of contract code.
				long startNanos = System.nanoTime();
				NodeHandlerResults nhr = handler.handleNode(element, this, session, contract);
				long runNanos = System.nanoTime() - startNanos;
				// Only the handler's own call is timed. Time spent running the element's children
				// is not included.
				nhr.setExecutionTime(runNanos);
				
				// If we just ran a "service" node, grab its result and stuff it into a message to
				// be returned to the client.
				if (isServiceTag(elementName))
				{
					ServiceResults sr = nhr.getServiceResults();
					ServiceCompletedMessage m = new ServiceCompletedMessageImpl(session.getHonorContractContext(), sr);
					session.addServiceResults(m);
				}
				
				// If the line of contract code said it wanted to terminate the contract,
				// stop immediately.
				else if (nhr.getStopContract())
				{
					error = nhr.getStoppedContractCompletedMessage();
					if (error != null)
					{
						return error;
					}
					
					// Unwinds every level of recursion back to runContractCode. That method
					// catches it, goes on with the remaining top-level elements and reports
					// success.
					throw new TerminatedEarlyException();
				}
				
				// Unless this is the matching test of a choose statement, run any
				// child code.
				else if (!inChooseStatement || !nhr.getShouldParseChildren(session, 1))
				{
					int iter = 0;
					// The iteration number starts at 1, so a node that answers true for 1, 2 and 3
					// and false for 4 runs its children three times. A node that answers false for
					// 1 never runs them.
					while (nhr.getShouldParseChildren(session, ++iter))
					{
						boolean choose = nhr.isChooseStatement();
						// A choose element passes true here, so only its first matching test gets
						// to run its children.
						error = runContractCodeImpl(element, choose);
						if (error != null)
						{
							return error;
						}
						
						// If the user clicked 'stop', don't do anything.
						error = checkThreadInterruption();
						if (error != null)
						{
							return error;
						}
					}
					
					// If the element we just ran produces files and is executed as a work unit, now tell the
					// client about all the work units it has waiting for it.
					if (nhr.isWorkUnit())
					{
						HonorContractContext hcc = session.getHonorContractContext();
						// The work unit is ended after all of its children have run, so the
						// message covers every file they produced.
						WorkUnit wu = session.endWorkUnit();
						WorkUnitCompletedMessageImpl wucm = new WorkUnitCompletedMessageImpl(hcc, wu);
						session.getMessageQueue().enqueue(wucm);
					}
					
					// If the user clicked 'stop', don't do anything.
					error = checkThreadInterruption();
					if (error != null)
					{
						return error;
					}
				}
				
				// The matching test of a choose statement: run its children and
				// skip the remaining tests.
				else
				{
					error = runContractCodeImpl(element, false);
					if (error != null)
					{
						return error;
					}
					// The matching test has run, so the remaining tests of the choose are skipped.
					break;
				}
			}
		}

		// null tells the caller that every child ran without an error or a stop.
		return null;
	}
	
	
	/**
	 * Sets values in the contract completed message for all of the
	 * "importable" values (like the values the user returned via 
	 * &lt;importables&gt;&lt;fileLists&gt; and others) for the parent
	 * contract.
	 * 
	 * @param ccm The contract completed message to set these values in.
	 */
	private void setImportableValues(ContractCompletedMessage ccm)
	{
		// Do importable file lists.
		if (importableFileListSet != null && !importableFileListSet.isEmpty())
		{
			// The array follows the set's sorted order, one entry per distinct refId.
			FileList[] fls = new FileList[importableFileListSet.size()];
			int pos = 0;
			Iterator i = importableFileListSet.iterator();
			while (i.hasNext())
			{
				String refId = (String)i.next();
				FileList fl = session.getFileList(refId);
				fls[pos++] = fl;
			}
			ccm.setImportableFileLists(fls);
		}
		
		// Do importable file sets.
		if (importableFileSetSet != null && !importableFileSetSet.isEmpty())
		{
			FileSet[] fss = new FileSet[importableFileSetSet.size()];
			int pos = 0;
			Iterator i = importableFileSetSet.iterator();
			while (i.hasNext())
			{
				String refId = (String)i.next();
				FileSet fs = session.getFileSet(refId);
				fss[pos++] = fs;
			}
			ccm.setImportableFileSets(fss);
		}
		
		// Do importable macros.
		if (importableMacroSet != null && !importableMacroSet.isEmpty())
		{
			Macro[] macros = new Macro[importableMacroSet.size()];
			int pos = 0;
			Iterator i = importableMacroSet.iterator();
			while (i.hasNext())
			{
				String refId = (String)i.next();
				Macro m = session.getMacro(refId);
				macros[pos++] = m;
			}
			ccm.setImportableMacros(macros);
		}
		
		// Do importable vars.
		if (importableVarSet != null && !importableVarSet.isEmpty())
		{
			String[] varArray = new String[importableVarSet.size()];
			int pos = 0;
			Iterator i = importableVarSet.iterator();
			while (i.hasNext())
			{
				String var = (String)i.next();
				String value = session.getVariableValue(var);
				// For example variable x with value 5 becomes "x=5". A variable with no value is
				// sent by its name alone.
				varArray[pos++] = value!=null ? var + '=' + value : var;
			}
			ccm.setImportableVars(varArray);
		}
	}
	
	
	/**
	 * Thrown to unwind the recursive processing of the contract's XML
	 * elements back up to runContractCode() when a node asks for the
	 * contract to stop.
	 */
	static class TerminatedEarlyException extends Exception
	{
		private static final long serialVersionUID = 1L;
	}
}
