/*
 * Turns a Service element of a contract into a request that a provider runs, then records what
 * comes back. handleNode reads the element's attributes first, substituting session variables into
 * each one. Known attributes become local settings, and any other attribute is passed through as a
 * service parameter. It then resolves the container context and its provider. Next it walks the
 * child elements to collect command-line arguments, stdin text, environment variables and an
 * output file set, storing the collected values in one parameter map under keys that start with
 * "_". After the provider answers, any output file list is added to the session, the return code
 * is checked, and the code can be stored in a variable.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.ContractSyntaxException;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.FileSetImpl;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.common.SerializableHashMap;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.provider.ServiceRequestParms;
import com.ralnoro.dpro.provider.ServiceRequestParmsImpl;
import com.ralnoro.dpro.service.ServiceParmsImpl;
import com.ralnoro.dpro.service.ServiceResults;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * <p><code>ExternalServiceNodeHandler</code> is a class that handles 
 * Service nodes.</p>
 */
public class ExternalServiceNodeHandler extends AbstractServiceNodeHandler {

    /**
     * <code>HANDLED_NODE_TYPE</code> is the type of node that this
     * class validates
     */
    public static final String HANDLED_NODE_TYPE = "Service";
        
    /**
     * Names of child nodes
     */
    private final static String PARAM_ARG           = "arg";
    /**
     * Each of these four child types is expanded by an inherited parse method that appends its
     * entries straight onto the shared argument list, so they keep their document position
     * relative to plain arg children.
     */
    private final static String PARAM_ARG_DIR_LIST  = "argDirList";
    private final static String PARAM_ARG_DIR_SET   = "argDirSet";
    private final static String PARAM_ARG_FILE_LIST = "argFileList";
    private final static String PARAM_ARG_FILE_SET  = "argFileSet";
    private final static String PARAM_ARG_TOKENIZE  = "argTokenize";
    private final static String PARAM_ENV_VARS      = "environmentVars";
    private final static String PARAM_OUTPUT        = "output";
    
    /**
     * Names of attributes 
     */
    private final static String ATTR_DELIM          = "delimiter";
    private final static String ATTR_ENV_VAR_APPEND = "append";
    private final static String ATTR_FILE_LIST_ID   = "fileListID";
    private final static String ATTR_IGNORE_CASE    = "ignoreCase";
    private final static String ATTR_NAME           = "name";
    private final static String ATTR_TYPE           = "delimType";
    private final static String ATTR_VALUE          = "value";
    
    /**
     * Default values
     */
    private final static boolean DEFAULT_IGNORE_CASE = false;
        
    /**
     * Creates a new <code>ExternalServiceNodeHandler</code> instance.
     *
     */
    public ExternalServiceNodeHandler() {
        super(HANDLED_NODE_TYPE);
    }


    /**
     * Stores the append flag under "_AppendEnvVars" and collects the variable entries through
     * parseVarList. It returns null instead of an empty array when there are no entries, so
     * handleNode then puts no "_EnvironmentVars" key at all.
     */
    protected String[] handleEnvVarsNode(Element node, Provider provider,
            ContainerContext container,
            SerializableMap params, ContractRunner runner,
            ContractSession session, File contract)
        throws InvalidContractException, IOException {

        //
        //  Start by checking the append attribute
        //
        final String ATTR = "append";
        String ans = "false";
        String orig = node.getAttributeValue(ATTR);
        if (orig != null) {
            // The boolean returned by ensureBoolean is ignored, so the stored value is the
            // substituted text as written rather than a normalized "true" or "false".
            ans = session.replaceVariables(orig);
            runner.ensureBoolean(ans, getHandledNodeType(),
                                 ATTR, orig);
        }
        // This is put even when the attribute is absent, so any environmentVars child gives the
        // provider an "_AppendEnvVars" entry that defaults to "false".
        params.put("_AppendEnvVars", ans);

        //
        // Now deal with each environment var
        //
        List envVarList = new ArrayList();
        parseVarList(node, runner, session, contract, envVarList);

        // No collected entries means a null return, which handleNode's null check turns into "no
        // environment key".
        if (envVarList.size() == 0) {
            return null;
        }

        String[] envVars = new String[envVarList.size()];
        envVars = (String[])(String[])envVarList.toArray(envVars);
        return envVars;
    }

    /**
     * <code>handleNode</code> performs processing associated with the node
     * this class handles.
     * @param node an <code>Element</code> that contains the node being handled
     * @param runner a <code>ContractRunner</code> that is running the contract
     * @param session a <code>ContractSession</code> associated with the running
     * contract
     * @param contract a <code>File</code> that is the contract being executed.
     * @return a <code>NodeHandlerResults</code> containing the results of the
     * processing for this node
     * @exception IOException if an error occurs
     * @exception InvalidContractException if an error occurs
     */
    public NodeHandlerResults handleNode(Element node, 
                                         ContractRunner runner,
                                         ContractSession session,
                                         File contract) 
        throws IOException, InvalidContractException, NodeHandlerException {

        //
        // Get the attributes for this node
        //
        String serviceName    = null;
        // Carries every value the service receives: pass-through attributes under their own names,
        // plus the "_"-prefixed keys this method adds after the child walk.
        SerializableMap params = new SerializableHashMap();
        List<String> argList = new ArrayList<String>();
        String stdin           = null;
        String[] envVars       = null;
        FileSet outputFileSet  = null;
        
        //
        // Define attributes and their default values
        //
        String containerName        = null;
        String captureOutputStreams = null;
        // These defaults apply when the matching attribute is missing; timeout stays -1 unless
        // timeOut is given.
        boolean failIfFailure       = true;
        boolean failIfTimeout       = true;
        String rcRulesStr           = null;
        String rcVar                = null;
        long timeout                = -1;
        

        List attributes = node.getAttributes();
        Iterator iter = attributes.iterator();
        while (iter.hasNext()) {
            Attribute attribute = (Attribute)iter.next();
            String name = attribute.getName();
            String origValue = attribute.getValue();        
            // Attribute names are matched exactly and case-sensitively against the substituted
            // value's owner, so "failIfTimeout" (lower-case o) does not match "failIfTimeOut"
            // below and ends up as a pass-through parameter instead.
            String value = session.replaceVariables(origValue);
            if (ATTR_NAME.equals(name)) {
                serviceName = value;
            } else if ("captureOutputStreams".equals(name)) {
                // Only the exact strings true, false and combine are accepted after substitution,
                // so "TRUE" or "Combine" is rejected with a syntax error.
                if (!"true".equals(value) && !"false".equals(value) &&
                    !"combine".equals(value)) {
                    ResourceBundle msg = runner.getErrorBundle();
                    String desc        = msg.getString("Error.InvalidAttribute.fmt.txt");
                    desc               = MessageFormat.format(desc,getHandledNodeType(),name, value, origValue);
                    throw new ContractSyntaxException(desc, contract);
                }
                captureOutputStreams = value;
            } else if ("redirectStderr".equals(name)){
                boolean redirectStderr = runner.ensureBoolean(value, getHandledNodeType(), name, origValue);
                // Unlike the append flag, this stores the parsed boolean, so the parameter is
                // always the string "true" or "false".
                params.put(name,""+redirectStderr);
            }else if ("container".equals(name)) {
                containerName = value;
            } else if ("failIfFailure".equals(name)) {
                failIfFailure = runner.ensureBoolean(value, getHandledNodeType(), 
                                                     name, origValue);
            } else if ("failIfTimeOut".equals(name)) {
                failIfTimeout = runner.ensureBoolean(value, getHandledNodeType(), 
                                                     name, origValue);
            } else if("rc".equals(name)) {
                rcRulesStr = value;
            } else if ("rcVar".equals(name))  {
                // getVariableNameChecked is given the raw attribute text, not the substituted
                // value that the other branches use.
                rcVar = getVariableNameChecked(origValue, false, session, runner, 
                                              contract);
            } else if ("timeOut".equals(name)) {
                timeout = getTimeoutChecked(value, runner, contract);
            } else if (name.startsWith("_")) {
                ResourceBundle msg = runner.getErrorBundle();
                String desc        = msg.getString("Error.BadAttribute.fmt.txt");
                desc               = MessageFormat.format(desc, name, node.getName());
                throw new ContractSyntaxException(desc, contract);
            } else {
                // Any unrecognized attribute reaches the service unchanged apart from variable
                // substitution; for example, mode="${m}" becomes the entry mode mapped to whatever
                // m holds.
                params.put(name,value);
            }
        }
        

        //
        // Get the container context
        //
        ContainerContext container = session.getDefaultContainer();
        if (containerName != null) {
            container = session.getContainerContext(containerName);
            if (container == null) {
                ResourceBundle msg = runner.getErrorBundle();
                String desc        = msg.getString("Error.NoSuchContainerContext.fmt.txt");
                desc               = MessageFormat.format(desc, getHandledNodeType(), containerName);
                throw new InvalidContractException(desc);
            }
        }

        if (captureOutputStreams  != null) {
            params.put("captureOutputStreams", captureOutputStreams);
        }
        // The provider must be resolved before the child walk, because an output child builds its
        // file set with this provider's name.
        String providerName = container.getProviderName();
        Provider provider = ProviderFactory.getProvider(providerName);

        //
        // Now, get any child elements
        //
        List    childNodes = node.getChildren();
        // Arguments are appended in document order across all argument child types, so reordering
        // children reorders the command line.
        Iterator childIter = childNodes.iterator();
        while (childIter.hasNext()) {
            Element child = (Element)childIter.next();
            String name = child.getName();
            
            if (PARAM_ARG.equals(name)) {
                // A child for which checkIfAttribute returns false is skipped entirely and adds no
                // argument.
                if (!checkIfAttribute(child, session, contract)) {
                    continue;
                }
                String value = child.getAttributeValue(ATTR_VALUE);
                ensureNonNullAttr(value, runner, contract, ATTR_VALUE, PARAM_ARG);
                // The substituted value becomes exactly one argument, so embedded spaces are not
                // split; argTokenize exists for splitting.
                argList.add(session.replaceVariables(value));
            } else if (PARAM_ARG_DIR_LIST.equals(name)) {
                parseAddDirListContentsNode(child, argList, session,
                                            runner, contract);
            } else if (PARAM_ARG_DIR_SET.equals(name)) {
                parseAddDirSetContentsNode(child, argList, session,
                                           runner, contract);
            } else if (PARAM_ARG_FILE_LIST.equals(name)) {
                parseAddFileListContentsNode(child, argList, session,
                                             runner, contract);
            } else if (PARAM_ARG_FILE_SET.equals(name)) {
                parseAddFileSetContentsNode(child, argList, session,
                                            runner, contract);
            } else if (PARAM_ARG_TOKENIZE.equals(name)) {
                if (!checkIfAttribute(child, session, contract)) {
                    continue;
                }
                String value = child.getAttributeValue(ATTR_VALUE);
                ensureNonNullAttr(value, runner, contract, ATTR_VALUE, 
                                 PARAM_ARG_TOKENIZE);
                value = session.replaceVariables(value);

                // delimType defaults to "text" when absent.
                String type = "text";
                String orig = child.getAttributeValue(ATTR_TYPE);
                if (orig != null) {
                    type = session.replaceVariables(orig);
                    if (!TokenizeNodeHandler.isValidDelimType(type)) {
                        ResourceBundle msg = runner.getErrorBundle();
                        String desc        = msg.getString("Error.InvalidAttribute.fmt.txt");
                        desc               = MessageFormat.format(desc, getHandledNodeType(), 
                                                                  ATTR_TYPE, type, orig);
                        throw new ContractSyntaxException(desc, contract);
                    }
                }

                String origDelim = child.getAttributeValue(ATTR_DELIM);
                // The original delimiter text travels along to getPattern so that error messages
                // can show what was written.
                String delim = session.replaceVariables(origDelim);

                boolean ignoreCase = DEFAULT_IGNORE_CASE;
                orig = child.getAttributeValue(ATTR_IGNORE_CASE);
                if (orig != null) {
                    String temp = session.replaceVariables(orig);
                    ignoreCase = runner.ensureBoolean(temp, getHandledNodeType(),  
                                                      ATTR_IGNORE_CASE, orig);
                }

                String[] tokens = null;
                // A delimType that passes isValidDelimType but is neither regex nor text leaves
                // tokens null, and count becomes 0, so no arguments are added.
                if ("regex".equals(type)) {
                    Pattern p = runner.getPattern(getHandledNodeType(),
                                                  delim, origDelim,
                                                  ATTR_DELIM,
                                                  ignoreCase, contract);
                    tokens = p.split(value);
                } else if ("text".equals(type)) {
                    // Quoting makes the delimiter literal: with delimiter "." and value "a.b" the
                    // split gives "a" and "b", whereas an unquoted "." would match every character
                    // and leave no tokens.
                    String quoteDelim = Pattern.quote(delim);
                    Pattern p = runner.getPattern(getHandledNodeType(),
                                                  quoteDelim, origDelim,
                                                  ATTR_DELIM,
                                                  ignoreCase, contract);
                    tokens = p.split(value);
                }

                int count = ((tokens == null) ? 0 : tokens.length);
                for (int j = 0; j < count; j++) {
                    // Empty tokens are dropped; with delimiter "," the value ",a,,b" splits into
                    // "", "a", "", "b", and only "a" and "b" are added.
                    if (tokens[j].length() > 0) {
                        argList.add(tokens[j]);
                    }
                }
            } else if (PARAM_OUTPUT.equals(name)) {
                // Each output, stdin or environmentVars child overwrites the previous one, so when
                // one repeats, only the last occurrence counts.
                outputFileSet = handleOutputFilesNode(child, provider, container, 
                                                      runner, session, contract);
            } else if ("stdin".equals(name)) {
                // stdin text is taken as written, without the variable substitution applied to the
                // other values.
                stdin = child.getText();
            } else if (PARAM_ENV_VARS.equals(name)) {
                envVars = handleEnvVarsNode(child, provider, container, params,
                                             runner, session, contract);
            } else {
                // Any child name not handled above is a syntax error, reported with the
                // UnknownAttribute message.
                ResourceBundle msg = runner.getErrorBundle();
                String desc        = msg.getString("Error.UnknownAttribute.fmt.txt");
                desc               = MessageFormat.format(desc, name, node.getName());
                throw new ContractSyntaxException(desc, contract);
            }
        }

        // The key is put only when there is at least one argument, so the provider sees no
        // "_CommandLineArgs" entry rather than an empty array.
        if (argList.size() > 0) {
            String[] cmdLineArgs = new String[argList.size()];
            cmdLineArgs = (String[])(String[])argList.toArray(cmdLineArgs);
            params.put("_CommandLineArgs", cmdLineArgs);
        }

        if (stdin != null) {
            params.put("stdin", stdin);
        }

        if (envVars != null) {
            params.put("_EnvironmentVars", envVars);
        }

        if (outputFileSet != null) {
            params.put("_outputFileSet", outputFileSet);
        }
        
        // The name check runs only after all children are processed, so a faulty child is reported
        // before a missing name.
        ensureNonNullAttr(serviceName, runner, contract, 
                          ATTR_NAME, getHandledNodeType());

        //
        // Ok, create a service request parms and a service parms object
        //
        ServiceRequestParms srp = new ServiceRequestParmsImpl();
        srp.setClientDPROVersion(runner.getClientDPROVersion());
        srp.setContainerContext(container);
        srp.setFailIfFailure(failIfFailure);
        srp.setFailIfTimeout(failIfTimeout);
        // Results are requested because both the output file list and the return-code check below
        // read them.
        srp.setReturnServiceResults(true);
        srp.setServiceName(serviceName);
        
        ServiceParmsImpl sp = new ServiceParmsImpl();
        sp.params = params;
        srp.setServiceParameters(sp);
        srp.setTimeout(timeout);

        //
        // Ok, now ask the provider to do the service
        //
        ServiceResults results = provider.serviceRequest(srp);
        
        //
        // If output files were requested, add the resulting file list to the session
        //
        if (outputFileSet != null) {
            // The file list is added to the session only when an output child was given and the
            // provider actually returned a list.
            FileList outputFileList = results.getOutputFiles();
            if (outputFileList != null) {
                session.addFileList(outputFileList);
            }
        }

        //
        // Now check on rc
        //
        String rc  = checkReturnCode(serviceName, runner, contract, results, rcRulesStr);
        //
        // See if we need to set the variable
        //
        if (rcVar != null) {
            session.setVariableValue(rcVar, rc);
        }

        //
        // return a DefaultNodeHandlerResults, it has everything we need
        //
        DefaultNodeHandlerResults res = new DefaultNodeHandlerResults(results);
        return res;
    }

    /**
     * <code>handleOutputFilesNode</code> deals with an output child of the node
     * being handled.
     *
     * @param node a <code>Element</code> whose type is <code>output</code>
     * @param provider a <code>Provider</code> representing the provider associated
     *        with this service
     * @param container a <code>ContainerContext</code> representing the container that
     * will be associated with this file set
     * @param session a <code>ContractSession</code> that represents the current 
     * running contract and its environment
     * @param contract a <code>File</code> that names the contract being executed
     * @exception InvalidContractException if any of the result stream specifications
     * are not valid
     * @exception RemoteException if an error occurs
     */
    protected FileSet handleOutputFilesNode(Element node,
                                            Provider provider,
                                            ContainerContext container,
                                            ContractRunner runner,
                                            ContractSession session,
                                            File contract) 
        throws RemoteException, InvalidContractException {

        
        //
        // Get the fileListID
        //
        String id = node.getAttributeValue(ATTR_FILE_LIST_ID);
        // The fileListID becomes the id of the FileSet built below, which is what the service's
        // resulting file list is registered under.
        id = session.replaceVariables(id);
        
        //
        // Now, get the subDir if present
        //
        String root = container.getDirectory();
        String orig = node.getAttributeValue("subDir");
        if (orig != null) {
            String subdir = session.replaceVariables(orig);
            try {
                root = addSubDir(root, subdir, runner, contract);
            } catch (IOException ioe) {
                // An IOException from addSubDir is rewrapped as an InvalidContractException, using
                // the exception's message or, when that is null, its toString text.
                String desc = ioe.getMessage();
                if (desc == null) {
                    desc = ioe.toString();
                }
                ResourceBundle msg = runner.getErrorBundle();
                String text = msg.getString("Error.UnexpectedIOError.fmt.txt");
                text = MessageFormat.format(text, getHandledNodeType(), desc);
                throw new InvalidContractException(text, contract, ioe);
            }
        }

        //
        // Creates a FileSet object
        //
        String providerName = provider.getProviderName();
        FileSetImpl fileSet = new FileSetImpl(root, providerName, id);
        //
        // Now parse includes/excludes, if we found any
        //
        FileSetNodeHandler.parseIncludeExcludes(node, runner, session, contract,
                                                getHandledNodeType(), 
                                                fileSet);

        return fileSet;
            
    }
    
}
