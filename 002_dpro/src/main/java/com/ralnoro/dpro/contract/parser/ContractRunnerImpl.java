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

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * 
 * Implements the contract test runner for DPRO
 * 
 */
public class ContractRunnerImpl implements ContractRunner {

    /**
     * The session object for this contract test.
     */
    private ContractSession  session;

    /**
     * The contract file being processed.
     */
    private File            contract;

    /**
     * The contract code, when run with embedded in-memory code, rather than from
     * a file.
     */
    private String          contractCode;

    /**
     * The version of DPRO used by the (local) client.
     */
    private String          clientVersion;

    /**
     * The node handler manager for this session.
     */
    private NodeHandlerManager nodeHandlerManager;

    /**
     * The set of importable fileLists.
     * 
     * This set is allocated on-demand, in order to save space until needed.
     */
    private Set             importableFileListSet;

    /**
     * The set of importable fileSets.
     * 
     * This set is allocated on-demand, in order to save space until needed.
     */
    private Set             importableFileSetSet;

    /**
     * The set of importable macros.
     * 
     * This set is allocated on-demand, in order to save space until needed.
     */
    private Set             importableMacroSet;

    /**
     * The set of importable variables.
     * 
     * This set is allocated on-demand, in order to save space until needed.
     */
    private Set             importableVarSet;

    /**
     * Name of the root node attribute holding the contract's timeout, in
     * seconds.
     */
    private static final String DEFAULT_TIMEOUT    = "defaultTimeOut";

    private static final String ELEM_FILE_LIST     = "fileList";

    private static final String ELEM_FILE_LISTS    = "fileLists";

    private static final String ELEM_FILE_SET      = "fileSet";

    private static final String ELEM_FILE_SETS     = "fileSets";

    private static final String ELEM_IMPORTABLES   = "importables";

    private static final String ELEM_MACRO         = "macro";

    /**
     * Same value as ELEM_MACROS. The two names differ only in where the element sits: at the root
     * here, inside importables there.
     */
    private static final String ELEM_MACRO_GROUP   = "macros";

    private static final String ELEM_MACROS        = "macros";

    private static final String ELEM_MAIN_METHOD   = "main";

    private static final String ELEM_VARIABLE      = "variable";

    private static final String ELEM_VARIABLES     = "variables";

    private static final String NOTIFY_ON_ERROR    = "notifyOnError";

    private static final String VERSION            = "version";

    /**
     * The name of the resource bundle class containing user error messages.
     */
    private static final String ERROR_MSG          = "com.ralnoro.dpro.contract.parser.ContractRunner";

    /**
     * Create a new ContractRunnerImpl, attached to the specified session.
     * 
     * @param session
     *            the session for this ContractRunner
     * @param clientVersion
     *            the version of DPRO used by the (local) client
     */
    public ContractRunnerImpl(ContractSession session, String clientVersion) {
        this.session = session;
        this.clientVersion = clientVersion;
        // Each runner gets its own handler manager, which looks up handlers by schema version and
        // element name.
        this.nodeHandlerManager = new NodeHandlerManagerImpl();
    }

    /**
     * Checks to see if the thread has been interrupted, either due to a timer
     * running down, or due to a client-specified cancellation.
     * 
     * @return if the thread was interrupted, creates a
     *         ContractCompletedMessage and returns it; otherwise, returns
     *         <code>null</code>
     */
    private ContractCompletedMessage checkThreadInterruption() {
        ContractCompletedMessage ccm = null;

        if (Thread.currentThread().isInterrupted()) {
            // isInterrupted does not clear the flag. Once the thread is interrupted, every later
            // check keeps returning a message, and each level of recursion returns it up the
            // stack.
            if (session.getContractTimedOut()) { // Is this a timeout, or a
                                                 // cancel?
                ccm = createTimeoutCCM();
            }
            else { // No, just a client-initiated interrupt.
                ResourceBundle msg = getErrorBundle();
                String desc = msg
                        .getString("Error.ThreadInterrupted.fmt.txt");
                String providerName = this.session
                        .getHonorContractContext().getProviderName();
                if (providerName == null) {
                    // The fallback name is used only in the message text, when the context has no
                    // provider name.
                    providerName = "server-local";
                }
                // Stays null for contracts run from a string, and MessageFormat prints a null
                // argument as "null".
                String contractFile = null;
                if (this.contract != null) {
                    contractFile = this.contract.getAbsolutePath();
                }

                desc = MessageFormat.format(desc, contractFile, providerName);
                ccm = createErrorCCM(new InterruptedException(desc));
            }
        }

        return ccm;
    }

    /**
     * Creates a ContractCompletedMessage object based on the provided
     * exception/error, and then returns that object.
     * 
     * @param t
     *            the exception or error object
     * @return the ContractCompletedMessage
     */
    private ContractCompletedMessage createErrorCCM(Throwable t) {
        ContractCompletedMessageImpl ccm = new ContractCompletedMessageImpl(
                this.session.getHonorContractContext());
        // The failure is always attributed to the local provider name.
        ErrorInfo ei = new ErrorInfoImpl(ProviderFactory
                .getLocalProviderName(), t);
        ccm.setErrorInfo(ei);
        return ccm;
    }

    /**
     * Creates SAX builder to parse the contract XML.
     * 
     * @return the SAX builder
     * @throws IOException
     */
    private SAXBuilder createSAXBuilder() throws IOException {
        // validate is fixed at true, so the schema feature and entity resolver below are always
        // set. A document that fails validation surfaces as a JDOMException, which runContract
        // turns into an error message.
        boolean validate = true;
        SAXBuilder builder = new SAXBuilder(
                "org.apache.xerces.parsers.SAXParser", validate);

        // Do not resolve external entities declared in the contract.
        builder.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false);

        if (validate) {
            builder.setFeature(
                    "http://apache.org/xml/features/validation/schema", true);
            builder.setEntityResolver(new ContractEntityResolver());
        }

        return builder;
    }

    /**
     * Creates a ContractCompletedMessage object and sets success, then returns
     * that object.
     * 
     * @return the ContractCompletedMessage
     */
    private ContractCompletedMessage createSuccessCCM() {
        ContractCompletedMessage ccm = new ContractCompletedMessageImpl(
                session.getHonorContractContext());
        // Only the success message carries importables. Error and timeout messages are built
        // without them.
        setImportableValues(ccm);
        return ccm;
    }

    /**
     * Creates a ContractCompletedMessage object and sets timeout, then returns
     * that object.
     * 
     * @return the ContractCompletedMessage
     */
    private ContractCompletedMessage createTimeoutCCM() {
        ContractCompletedMessageImpl ccm = new ContractCompletedMessageImpl(
                this.session.getHonorContractContext());
        ccm.setTimeout(true);
        return ccm;
    }

    /**
     * Ensures that the specified string is equal to "true" or "false"
     * (ignoring case and trailing/leading spaces); error otherwise.
     * 
     * @param value
     *            the string to check
     * @param tag
     *            the contract tag where boolean attribute was defined
     * @param attr
     *            the attribute name
     * @param orig
     *            the original, unresolved value
     * 
     * @return a booleanized <code>value</code>
     * 
     * @exception InvalidContractException
     *                if <code>value</code> is neither "true" nor "false"
     *                (ignoring case and leading/trailing spaces)
     */
    @Override
    public boolean ensureBoolean(String value, String tag, String attr,
            String orig) throws InvalidContractException {
        // If the value of the boolean is null, its value is "false".
        if (value == null) {
            value = "false";
        }

        // toLowerCase uses the default locale. For example, " TRUE " becomes "true", while "yes"
        // or "1" is rejected.
        String b = value.toLowerCase().trim();
        if (!("true".equals(b) || "false".equals(b))) {
            String desc = getErrorBundle().getString(
                    "Error.InvalidBoolean.fmt.txt");
            // The arguments fill placeholders {0} to {3} of the bundle text in this order:
            // attribute, tag, original text, resolved value.
            desc = MessageFormat.format(desc, attr, tag, orig, value);
            throw new InvalidContractException(desc);
        }

        // b is already known to be "true" or "false" here, so parseBoolean cannot silently map a
        // typo to false.
        return Boolean.parseBoolean(b);
    }

    /*
     * @see com.ralnoro.dpro.contract.parser.ContractRunner#getClientDPROVersion()
     */
    @Override
    public String getClientDPROVersion() {
        return this.clientVersion;
    }

    /**
     * Returns the resource bundle containing user error messages.
     * 
     * @return the resource bundle
     */
    @Override
    public ResourceBundle getErrorBundle() {
        // ResourceBundle.getBundle caches loaded bundles, so repeated lookups here do not reload
        // the file.
        return ResourceBundle.getBundle(ERROR_MSG);
    }

    /**
     * Returns the Pattern specified by <code>regex</code>. If the pattern
     * syntax is invalid, throws an InvalidContractException.
     * 
     * @param handledNodeName
     *            the name of the node being processed
     * @param regex
     *            the regular expression
     * @param orig
     *            the original, unresolved regular expression
     * @param attrName
     *            the name of the attribute being processed
     * @param ignoreCase
     *            <code>true</code> if the pattern should match case-insensitively
     *            (Unicode-aware)
     * @param contract
     *            the contract currently being processed
     * @return the Pattern object
     * @exception InvalidContractException
     *                if the pattern is invalid
     */
    @Override
    public Pattern getPattern(String handledNodeName, String regex,
            String orig, String attrName, boolean ignoreCase, File contract)
            throws InvalidContractException {
        Pattern pattern = null;
        int flags = 0; // Default.
        if (ignoreCase) {
            // UNICODE_CASE only has an effect together with CASE_INSENSITIVE. Without it, case
            // folding covers US-ASCII letters only.
            flags |= Pattern.CASE_INSENSITIVE;
            flags |= Pattern.UNICODE_CASE;
        }
        try {
            pattern = Pattern.compile(regex, flags);
        }
        catch (PatternSyntaxException pse) {
            ResourceBundle msg = getErrorBundle();
            String desc = msg
                    .getString("Error.InvalidRegexPattern.fmt.txt");
            desc = MessageFormat.format(desc, handledNodeName, attrName,
                    regex, orig);
            throw new InvalidContractException(desc, contract, pse);
        }

        return pattern;
    }

    /**
     * Returns <code>true</code> if the specified version of DPRO supports
     * test contracts; currently 1.5.x and 1.6.x releases are supported.
     * 
     * @param version
     *            the version number to check, or <code>null</code> to assume
     *            version 1.6.00
     * 
     * @return <code>true</code> if the specified version of DPRO supports
     *         test contracts; <code>false</code> otherwise
     */
    @Override
    public boolean getSupportsDPROVersion(String version) {

        if (version == null) {
            // This is a prefix test. "1.5.02" and "1.6" pass, while "1.7.0" and "2.0" fail.
            version = "1.6.00";
        }

        // Supported: 1.5.x and 1.6.x releases.
        return version.startsWith("1.5") || version.startsWith("1.6");
    }

    /**
     * Handle all nested fileLists in this fileLists element.
     * 
     * @param node
     *            the &lt;fileLists&gt; node to process
     * @param session
     *            the session object that needs to execute the variables' values
     * @param contract
     *            the contract file
     * @exception ContractSyntaxException
     *                if checking the node's attributes fails
     */
    private void handleImportableFileListsNode(Element node,
            ContractSession session, File contract)
            throws ContractSyntaxException {
        // When this returns false, the whole group is skipped along with all of its children.
        if (!AbstractContractNodeHandler.checkIfAttribute(node,
                ELEM_FILE_LISTS, session, contract)) {
            return;
        }
        Iterator i = node.getChildren().iterator();
        while (i.hasNext()) {
            Element e = (Element) i.next();
            String name = e.getName();
            if (ELEM_FILE_LIST.equals(name)) {
                if (!AbstractContractNodeHandler.checkIfAttribute(e,
                        ELEM_FILE_LIST, session, contract)) {
                    continue;
                }
                String orig = e
                        .getAttributeValue("refId");
                // Resolved at the moment the importables element is reached, so a variable used in
                // refId must already be defined by earlier root children.
                String refId = session.replaceVariables(orig);
                if (this.importableFileListSet == null) {
                    // A TreeSet keeps refIds unique and sorted, so the arrays built in
                    // setImportableValues follow string order, not document order. With natural
                    // ordering it throws NullPointerException on a null element, so the resolved
                    // refId must not be null.
                    importableFileListSet = new TreeSet();
                }
                importableFileListSet.add(refId);
            }
        }
    }

    /**
     * Handle all nested fileSets in this fileSets element.
     * 
     * @param node
     *            the &lt;fileSets&gt; node to process
     * @param session
     *            the session object that needs to execute the variables' values
     * @param contract
     *            the contract file
     * @exception ContractSyntaxException
     *                if checking the node's attributes fails
     */
    private void handleImportableFileSetsNode(Element node,
            ContractSession session, File contract)
            throws ContractSyntaxException {
        if (!AbstractContractNodeHandler.checkIfAttribute(node,
                ELEM_FILE_SETS, session, contract)) {
            return;
        }
        Iterator i = node.getChildren().iterator();
        while (i.hasNext()) {
            Element e = (Element) i.next();
            String name = e.getName();
            if (ELEM_FILE_SET.equals(name)) {
                if (!AbstractContractNodeHandler.checkIfAttribute(e,
                        ELEM_FILE_SET, session, contract)) {
                    continue;
                }
                String orig = e
                        .getAttributeValue("refId");
                String refId = session.replaceVariables(orig);
                if (importableFileSetSet == null) {
                    importableFileSetSet = new TreeSet();
                }
                importableFileSetSet.add(refId);
            }
        }
    }

    /**
     * Handle all nested macros in this macros element.
     * 
     * @param node
     *            the &lt;macros&gt; node to process
     * @param session
     *            the session object that needs to execute the variables' values
     * @param contract
     *            the contract file
     * @exception ContractSyntaxException
     *                if checking the node's attributes fails
     */
    private void handleImportableMacrosNode(Element node,
            ContractSession session, File contract)
            throws ContractSyntaxException {
        if (!AbstractContractNodeHandler.checkIfAttribute(node,
                ELEM_MACROS, session, contract)) {
            return;
        }
        Iterator i = node.getChildren().iterator();
        while (i.hasNext()) {
            Element e = (Element) i.next();
            String name = e.getName();
            if (ELEM_MACRO.equals(name)) {
                if (!AbstractContractNodeHandler.checkIfAttribute(e,
                        ELEM_MACRO, session, contract)) {
                    continue;
                }
                String orig = e
                        .getAttributeValue("refId");
                String refId = session.replaceVariables(orig);
                if (importableMacroSet == null) {
                    importableMacroSet = new TreeSet();
                }
                importableMacroSet.add(refId);
            }
        }
    }

    /**
     * Handle all importable variables in this variables element.
     * 
     * @param node
     *            the &lt;variables&gt; node to process
     * @param session
     *            the session object that needs to execute the variables' values
     * @param contract
     *            the contract file
     * @exception ContractSyntaxException
     *                if checking the node's attributes fails
     */
    private void handleImportableVarsNode(Element node,
            ContractSession session, File contract)
            throws ContractSyntaxException {
        if (!AbstractContractNodeHandler.checkIfAttribute(node,
                ELEM_VARIABLES, session, contract)) {
            return;
        }

        Iterator i = node.getChildren().iterator();
        while (i.hasNext()) {
            Element e = (Element) i.next();
            String name = e.getName();

            if (ELEM_VARIABLE.equals(name)) {
                if (!AbstractContractNodeHandler.checkIfAttribute(e,
                        ELEM_VARIABLE, session, contract)) {
                    continue;
                }
                // Variables are named by the element's text, not by a refId attribute as the other
                // importables are.
                String var = e.getText();
                var = session.replaceVariables(var);

                if (this.importableVarSet == null) {
                    importableVarSet = new TreeSet();
                }
                importableVarSet.add(var);
            }
        }
    }

    /**
     * Returns <code>true</code> if the specified tag name is a service tag;
     * <code>false</code> if not.
     * 
     * <p>
     * Contract element name types are divided into two types:
     * <ul>
     * <li>Service -- tag name starts with an upper-case letter
     * <li>Non-service -- any other tag name
     * </ul>
     * 
     * @param tagName
     *            the tag name
     * @return <code>true</code> if the tag is a service tag; <code>false</code>
     *         if it is a non-service tag
     */
    private static final boolean isServiceTag(String tagName) {
        // The length check comes before charAt(0), so an empty name gives false instead of
        // StringIndexOutOfBoundsException.
        return tagName != null && tagName.length() > 0
                && Character.isUpperCase(tagName.charAt(0));
    }

    /**
     * Notifies the end-user via an email message.
     * 
     * @param addresses
     *            the email addresses to write to
     * @param ccm
     *            the ContractCompletedMessage
     */
    private void notifyViaEmail(String addresses, ContractCompletedMessage ccm) {
        // A null ccm or an empty address list sends nothing.
        if (addresses == null || addresses.length() <= 0 || ccm == null) {
            // Nothing to do?
            return; // Yes, so leave quietly!
        }

        StringBuilder body = new StringBuilder();
        StringBuilder htmlBody = new StringBuilder("<html><body>");
        String[] attachments = null; // Not implemented yet.
        ContainerContext[] attachmentCCs = null; // Not implemented yet.

        HonorContractContext hcc = ccm.getHonorContractContext();

        StringBuilder generalInfo = new StringBuilder();
        generalInfo.append("Contract: ").append(hcc.getContract()).append('\n');
        generalInfo.append("Server:   ").append(hcc.getProviderName()).append(
                '\n');
        generalInfo.append("Server DPRO version: ").append(
                hcc.getProviderDPROVersion()).append('\n');
        generalInfo.append("Client DPRO version: ").append(
                hcc.getClientDPROVersion()).append('\n');
        generalInfo.append('\n');

        StringBuilder generalInfoHTML = new StringBuilder();
        generalInfoHTML.append("Contract: ").append(hcc.getContract()).append(
                "<br>");
        generalInfoHTML.append("Server:   ").append(hcc.getProviderName())
                .append("<br>");
        generalInfoHTML.append("Server DPRO version: ").append(
                hcc.getProviderDPROVersion()).append("<br>");
        generalInfoHTML.append("Client DPRO version: ").append(
                hcc.getClientDPROVersion()).append("<br>");
        generalInfoHTML.append("<br>");

        if (ccm.isError()) {
            ErrorInfo ei = ccm.getErrorInfo();
            body.append("A DPRO contract terminated with an error:\n\n");
            body.append(generalInfo);

            if (ei == null) {
                body.append("<No error info available!>\n");
            }
            else {
                String server = ei.getErrorDPROServer();
                String error = ei.getErrorMessage();
                String stackTrace = ei.getErrorStackTrace();
                String command = ei.getCommandExecuted();

                body.append("Server: ").append(server).append('\n');
                body.append("Error: ").append(error).append('\n');
                if (command != null) {
                    body.append("Command: ").append(command).append('\n');
                }
                body.append("Details: ").append(stackTrace).append('\n');
            }

            // The HTML version...

            htmlBody
                    .append("A DPRO contract terminated with an error:<p>");
            htmlBody.append(generalInfoHTML);
            if (ei == null) {
                htmlBody
                        .append("<em>&lt;No error info available!&gt;</em><br>");
            }
            else {
                String server = ei.getErrorDPROServer();
                String error = ei.getErrorMessage();
                String stackTrace = ei.getErrorStackTrace();
                String command = ei.getCommandExecuted();

                htmlBody.append("Server: ").append(server).append("<br>");
                htmlBody.append("Error: ").append(error).append("<br>");
                if (command != null) {
                    htmlBody.append("Command: ").append(command).append("<br>");
                }
                htmlBody.append("Details: ").append("<br><pre>").append(
                        stackTrace).append("</pre>");
            }
        }
        else if (ccm.isTimeout()) {
            body.append("A DPRO contract timed out:\n\n");
            body.append(generalInfo);
            htmlBody.append("A DPRO contract timed out:<p>");
            htmlBody.append(generalInfoHTML);
        }
        else {
            body.append("The DPRO contract terminated normally.");
            body.append(generalInfo);
            htmlBody.append("The DPRO contract terminated normally.<p>");
            htmlBody.append(generalInfoHTML);
        }

        htmlBody.append("</body></html>");

        String smtpServer = null; // Use default.
        String to = addresses;
        String from = "\"Deployment Tester Server\" <noreply@dpro.example>";
        String cc = null; // CC address or list, if any.
        String bcc = null; // BCC address or list, if any.
        String subject = "DPRO Server Error Notification";

        // Failures are only printed, so a mail problem never changes the message returned to the
        // caller.
        try {
            Mail.send(smtpServer, to, from, cc, bcc, subject, body.toString(),
                    htmlBody.toString(), attachments, attachmentCCs);
        }
        catch (Exception e) {
            // If we cannot email, there's no other way to notify!
            e.printStackTrace();
        }
    }

    /*
     * @see com.ralnoro.dpro.contract.parser.ContractRunner#runContract(java.io.File)
     */
    @Override
    public ContractCompletedMessage runContract(File contract) {
        // Stored before the existence checks so that error messages and node handlers can refer to
        // the file.
        this.contract = contract; // Save in case a ContractSyntaxException is
                                  // thrown, or for other purposes.
        this.contractCode = null;

        try {
            if (!contract.exists()) {
                ResourceBundle msg = getErrorBundle();
                String key = "Error.FileDoesNotExist.fmt.txt";
                String desc = DProUtil.formatString(msg, key, contract
                        .getAbsolutePath());
                return createErrorCCM(new InvalidContractException(desc, contract));
            }

            // Checked after exists(), so a directory gets its own message instead of the
            // missing-file one.
            if (!contract.isFile()) {
                ResourceBundle msg = getErrorBundle();
                String key = "Error.InvalidFile.fmt.txt";
                String desc = DProUtil.formatString(msg, key, contract
                        .getAbsolutePath());
                return createErrorCCM(new InvalidContractException(desc, contract));
            }

            SAXBuilder builder = createSAXBuilder();
            Document contract_xml = builder.build(contract);
            return runContractCode(contract_xml);
        }
        catch (IOException ioe) {
            return createErrorCCM(ioe);
        }
        catch (InvalidContractException ice) {
            return createErrorCCM(ice);
        }
        catch (ServiceFailedException sfe) {
            return createErrorCCM(sfe);
        }
        catch (NodeHandlerException nhe) {
            return createErrorCCM(nhe);
        }
        catch (JDOMException je) {
            return createErrorCCM(je);
        }
    }

    /*
     * @see com.ralnoro.dpro.contract.parser.ContractRunner#runContract(java.lang.String)
     */
    @Override
    public ContractCompletedMessage runContract(String xml) {
        // Node handlers and exceptions created during this run receive a null contract file.
        this.contract = null; // N/a, since run from in-memory, not a file.
        this.contractCode = xml; // Save in case a ContractSyntaxException is
                                // thrown, or for other purposes.

        try {
            BufferedReader r = new BufferedReader(new StringReader(xml));
            SAXBuilder builder = createSAXBuilder();
            Document contract_xml = builder.build(r);
            r.close();

            ContractCompletedMessage ccm = runContractCode(contract_xml);
            return ccm;
        }
        catch (IOException ioe) {
            return createErrorCCM(ioe);
        }
        catch (InvalidContractException ice) {
            return createErrorCCM(ice);
        }
        catch (ServiceFailedException sfe) {
            return createErrorCCM(sfe);
        }
        catch (NodeHandlerException nhe) {
            return createErrorCCM(nhe);
        }
        catch (JDOMException je) {
            return createErrorCCM(je);
        }
    }

    /**
     * Runs the contract until it completes or else times out.
     * 
     * @param contract_xml
     *            the contract XML document to parse.
     * 
     * @return a ContractCompletedMessage that indicates the results of the
     *         contract, whether successful or unsuccessful
     */
    private ContractCompletedMessage runContractCode(Document contract_xml)
            throws IOException, InvalidContractException,
            ServiceFailedException, NodeHandlerException, JDOMException {
        Element root = contract_xml.getRootElement();
        String version = root.getAttributeValue(VERSION);
        // Only version "1.0" is accepted. A missing version attribute also goes to the else branch
        // and is reported with a null version.
        if (version != null && "1.0".equals(version)) {
            String schemaVersion = null;
            List attrs = root.getAttributes();
            Iterator i = attrs.iterator();
            while (i.hasNext()) {
                Attribute attr = (Attribute) i.next();
                String name = attr.getName();
                // The match is case-sensitive on the local name, so it fits
                // noNamespaceSchemaLocation. A plain schemaLocation attribute does not end with
                // this string. If several attributes match, the last recognised one wins, but any
                // unrecognised value ends the run at once.
                if (name.endsWith("SchemaLocation")) {
                    String value = attr.getValue();
                    if (value.endsWith("contract-1.6.xsd")) {
                        schemaVersion = "1.6";
                    }
                    else if (value.endsWith("contract-1.5.xsd")) {
                        schemaVersion = "1.5";
                    }
                    else {
                        ResourceBundle msg = this.getErrorBundle();
                        String key = "Error.UnknownSchema.fmt.txt";
                        String desc = DProUtil.formatString(msg, key, value);
                        return createErrorCCM(new InvalidContractException(desc, contract));
                    }
                }
            }
            // Reached when no attribute name ends in SchemaLocation. A recognised schema is
            // required before anything runs.
            if (schemaVersion == null) {
                ResourceBundle msg = this.getErrorBundle();
                String key = "Error.SchemaRequired.txt";
                String desc = msg.getString(key);
                return createErrorCCM(new InvalidContractException(desc, contract));
            }

            // Sets the timeout for the current overall task.
            String timeout = root.getAttributeValue(DEFAULT_TIMEOUT);
            // parseInt accepts a leading sign, so "-5" reaches setTimeout, while " 30" with spaces
            // throws and is ignored.
            if (timeout != null) {
                try {
                    int secs = Integer.parseInt(timeout);
                    this.session.setTimeout(secs);
                }
                catch (NumberFormatException nfe) {
                    // Do nothing = if the user did not provide a valid number,
                    // then we won't use the user-provided timeout.
                }
            }

            // Resolved before any main element runs, so only variables already known at this point
            // are replaced. A null or empty result makes notifyViaEmail return without sending.
            String orig = root.getAttributeValue(NOTIFY_ON_ERROR);
            String emails = session.replaceVariables(orig);

            // Checked once before the children run, which catches a timer or cancel that fired
            // during parsing.
            ContractCompletedMessage error = checkThreadInterruption();
            if (error != null) {
                notifyViaEmail(emails, error);
                return error;
            }
    
            // Root children run in document order. Importables resolve their refIds when reached,
            // and several main elements run one after another. A contract with no main element
            // still returns success.
            Iterator i2 = root.getChildren().iterator();
            while (i2.hasNext()) {
                Element child = (Element) i2.next();
                String name = child.getName();
    
                if (ELEM_IMPORTABLES.equals(name)) {
                    // Go through the nested importable groups, if any.
                    Iterator j = child.getChildren().iterator();
                    while (j.hasNext()) {
                        Element e = (Element) j.next();
                        name = e.getName();
    
                        if (ELEM_FILE_LISTS.equals(name)) {
                            handleImportableFileListsNode(e, this.session, contract);
                        }
                        else if (ELEM_FILE_SETS.equals(name)) {
                            handleImportableFileSetsNode(e, this.session, contract);
                        }
                        else if (ELEM_MACROS.equals(name)) {
                            handleImportableMacrosNode(e, this.session, contract);
                        }
                        else if (ELEM_VARIABLES.equals(name)) {
                            handleImportableVarsNode(e, this.session, contract);
                        }
                    }
                }
                else if (ELEM_MACRO.equals(name)) {
                    ContractNodeHandler handler = this.nodeHandlerManager
                            .getContractNodeHandler(schemaVersion, name);
                    handler.handleNode(child, this, this.session, this.contract);
                }
                else if (ELEM_MACRO_GROUP.equals(name)) {
                    Iterator j = child.getChildren().iterator();
                    while (j.hasNext()) {
                        Element child2 = (Element) j.next();
                        name = child2.getName();
    
                        if (ELEM_MACRO.equals(name)) {
                            ContractNodeHandler handler = this.nodeHandlerManager
                                    .getContractNodeHandler(schemaVersion, name);
                            handler.handleNode(child2, this, this.session,
                                    this.contract);
                        }
                    }
                }
                else if (ELEM_MAIN_METHOD.equals(name)) {
                    // Returns normally with null when the main body completes, and the loop then
                    // moves on to the next root child.
                    try {
                        ContractCompletedMessage errorCCM = runContractCodeImpl(
                                schemaVersion, child, false);
                        if (errorCCM == null) {
                            continue; // No error. OK!
                        }
        
                        // Any non-null message reaches here, including timeout and client-cancel
                        // messages from checkThreadInterruption. So the notifyOnError addresses
                        // get mail for those as well as for errors.
                        notifyViaEmail(emails, errorCCM);
        
                        return errorCCM; // An error occurred, so return it.
                    }
                    catch (TerminatedEarlyException tee) {
                        // The contract was stopped early; nothing more to do.
                    }
                    catch (ServiceFailedException sfe) {
                        ContractCompletedMessage errorCCM = createErrorCCM(sfe);
                        notifyViaEmail(emails, errorCCM);
                        return errorCCM;
                    }
                    catch (NodeHandlerException nhe) {
                        ContractCompletedMessage errorCCM = createErrorCCM(nhe);
                        notifyViaEmail(emails, errorCCM);
                        return errorCCM;
                    }
                }
            }
    
            ContractCompletedMessage ccm = createSuccessCCM();
            return ccm;
        }
        else {
            ResourceBundle msg = this.getErrorBundle();
            String key = "Error.UnsupportedVersion.fmt.txt";
            String desc = DProUtil.formatString(msg, key, version);
            return createErrorCCM(new InvalidContractException(desc, contract));
        }
    }

    /**
     * Runs the child nodes of the specified element.
     * 
     * @param schemaVersion
     *            the version of the schema we are working with
     * @param root
     *            the element whose children are run
     * @param inChooseStatement
     *            <code>true</code> if the children are the branches of a
     *            choose statement; otherwise <code>false</code>
     * @return the completed message if an error occurred; otherwise
     *         <code>null</code>
     */
    private ContractCompletedMessage runContractCodeImpl(String schemaVersion, Element root,
            boolean inChooseStatement) throws IOException,
            InvalidContractException, ServiceFailedException,
            NodeHandlerException, JDOMException, TerminatedEarlyException {
        List children = root.getChildren();
        int i = 0;

        while (i < children.size()) {
            // The post-increment moves the index past this child before its handler runs.
            Element element = (Element) children.get(i++);
            String elementName = element.getName();

            ContractNodeHandler handler = this.nodeHandlerManager
                    .getContractNodeHandler(schemaVersion, elementName);
            // Returned instead of thrown, so the caller's main loop sends it to the notifyOnError
            // addresses like any other error message.
            if (handler == null) {
                ResourceBundle msg = this.getErrorBundle();
                String key = "Error.TagNotSupported.fmt.txt";
                String desc = DProUtil
                        .formatString(msg, key, elementName);
                return createErrorCCM(new ContractSyntaxException(desc, contract));
            }

            // The measured span covers only handleNode. Children run later by this method's loops
            // are not included in the time stored on nhr.
            long startNanos = System.nanoTime();

            // Run the node!
            NodeHandlerResults nhr = handler.handleNode(element, this,
                    this.session, this.contract);

            // Save the execution time to the NodeHandlerResults object.
            long runNanos = System.nanoTime() - startNanos;
            nhr.setExecutionTime(runNanos);

            // For upper-case tags only the service results are queued. The stop flag and the
            // children loops are never consulted for them.
            if (isServiceTag(elementName)) {
                ServiceResults sr = nhr.getServiceResults();
                ServiceCompletedMessage m = new ServiceCompletedMessageImpl(
                        this.session.getHonorContractContext(), sr);
                this.session.addServiceResults(m);
            }
            else if (nhr.getStopContract()) { // Stop running this contract? (Lower-case tags only!)
                ContractCompletedMessage error = nhr.getStoppedContractCompletedMessage();
                if (error != null) {
                    return error;
                }
                // Unwinds through every enclosing runContractCodeImpl call up to the main loop in
                // runContractCode. That loop catches it and goes on with the root's next child, so
                // an error-free stop still ends in a success message with importables.
                throw new TerminatedEarlyException();
            }
            else if (inChooseStatement && nhr.getShouldParseChildren(session, 1 /*iteration*/)) {
                // In a choose statement, run the first branch whose condition
                // holds, then skip the remaining branches.
                ContractCompletedMessage error = this.runContractCodeImpl(
                        schemaVersion, element, false);
                if (error != null) { // If non-null, an error occurred and we
                                     // must terminate immediately!
                    return error;
                }

                break; // Done exit this loop!
            }
            else {
                // This includes conditionals and loops: run the children as
                // long as the node handler asks for another iteration.
                int iter = 0;
                // iter starts at 1, and the handler decides how many passes run. A conditional
                // answers true for 1 and false for 2. A loop over three items answers true for 1,
                // 2 and 3 and false for 4.
                while (nhr.getShouldParseChildren(this.session, ++iter)) {
                    // Asked on every pass, so the children of a choose element are always run as
                    // branches.
                    boolean choose = nhr.isChooseStatement();

                    ContractCompletedMessage error = this.runContractCodeImpl(schemaVersion, element, choose);
                    if (error != null) { // If non-null, an error occurred and we must terminate immediately!
                        return error;
                    }

                    // Check to see if the thread was interrupted, e.g. by a
                    // timeout or a client cancellation.
                    error = checkThreadInterruption();
                    if (error != null) {
                        return error;
                    }
                }

                // Done with loop!
                if (nhr.isWorkUnit()) {
                    HonorContractContext hcc = this.session
                            .getHonorContractContext();
                    WorkUnit wu = this.session.endWorkUnit();
                    WorkUnitCompletedMessageImpl wucm = new WorkUnitCompletedMessageImpl(
                            hcc, wu);
                    this.session.getMessageQueue().enqueue(wucm);
                }

                // Check to see if the thread was interrupted, e.g. by a
                // timeout or a client cancellation.
                ContractCompletedMessage error = checkThreadInterruption();
                if (error != null) {
                    return error;
                }
            }
        }

        // Null means every child ran to completion without an error or stop.
        return null;
    }

    /**
     * Sets the importable values in the ContractCompletedMessage object, which
     * will then be used by the client to create the appropriate in-memory
     * variables.
     * 
     * @param ccm
     *            the ContractCompletedMessage to update
     */
    private void setImportableValues(ContractCompletedMessage ccm) {

        // Process importable fileLists
        if (this.importableFileListSet != null
                && !importableFileListSet.isEmpty()) {
            // The array length equals the set size, and entries are filled in the set's sorted
            // order.
            FileList[] fls = new FileList[importableFileListSet.size()];
            int pos = 0;
            Iterator i = importableFileListSet.iterator();
            while (i.hasNext()) {
                String refId = (String) i.next();
                FileList fl = this.session.getFileList(refId);
                fls[pos++] = fl;
            }
            ccm.setImportableFileLists(fls);
        }

        // Process importable fileSets:
        if (this.importableFileSetSet != null
                && !importableFileSetSet.isEmpty()) {
            FileSet[] fss = new FileSet[importableFileSetSet.size()];
            int pos = 0;
            Iterator i = importableFileSetSet.iterator();
            while (i.hasNext()) {
                String refId = (String) i.next();
                FileSet fs = this.session.getFileSet(refId);
                fss[pos++] = fs;
            }
            ccm.setImportableFileSets(fss);
        }

        // Process importable macros:
        if (this.importableMacroSet != null && !importableMacroSet.isEmpty()) {
            Macro[] macros = new Macro[importableMacroSet.size()];
            int pos = 0;
            Iterator i = importableMacroSet.iterator();
            while (i.hasNext()) {
                String refId = (String) i.next();
                Macro m = this.session.getMacro(refId);
                macros[pos++] = m;
            }
            ccm.setImportableMacros(macros);
        }

        // Process variables:
        if (this.importableVarSet != null && !importableVarSet.isEmpty()) {
            String[] varArray = new String[importableVarSet.size()];
            int pos = 0;
            Iterator i = importableVarSet.iterator();
            while (i.hasNext()) {
                String var = (String) i.next();
                String value = this.session.getVariableValue(var);
                // A variable with a value yields "name=value", for example "BUILD=42". A variable
                // without a value yields the bare name.
                varArray[pos++] = (value != null ? var + '=' + value : var);
            }
            ccm.setImportableVars(varArray);
        }
    }

    /**
     * Internal class to indicate that the contract finished running before
     * reaching the end of the main node, without an error.
     */
    static class TerminatedEarlyException extends Exception {

        /**
         * Exception is Serializable, so this fixes the serial form of the class.
         */
        private static final long serialVersionUID = 1L;
    }
}
