package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.ContractSyntaxException;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.FileSetImpl;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.Macro;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.common.SerializableHashMap;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.provider.ServiceRequestParms;
import com.ralnoro.dpro.provider.ServiceRequestParmsImpl;
import com.ralnoro.dpro.service.ServiceParmsImpl;
import com.ralnoro.dpro.service.ServiceResults;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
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
 * NodeHandler class for the &lt;{@value #HANDLED_NODE_TYPE}&gt; Life Cycle node.
 * This Handler inherits from {@link AbstractServiceNodeHandler} and builds a
 * service request from the node's attributes and child elements.<br><br>
 * <p>
 * Suports Attributes:
 * <ul>
 * <li>{@link #ATTR_ENV_VAR_APPEND}</li>
 * </ul>
 * <p>
 * Supports Parameters:
 * <ul>
 * <li>{@link #PARAM_ARG_DIR_SET}</li>
 * <li>{@link #PARAM_ENV_VARS}</li>
 * <li>{@link #PARAM_ERROR_HANDLER}</li>
 * </ul>
 */
public class ExternalServiceNodeHandler extends AbstractServiceNodeHandler
{
   /**
    * Supported Node Handler name
    */
   public static final String HANDLED_NODE_TYPE     = "Service";

   /** This parameter is used to add a single command line argument to the service request. */
   private static final String PARAM_ARG            = "arg";

   /**
    * This parameter is used to add command line arguments to the service request
    * based on the contents of the specified directory list.
    */
   private static final String PARAM_ARG_DIR_LIST   = "argDirList";

   /** @see #PARAM_ARG_DIR_LIST  */
   private static final String PARAM_ARG_DIR_SET    = "argDirSet";

   /**
    * This parameter is used to add command line arguments to the service request
    * based on the contents of the specified {@link FileList}.
    */
   private static final String PARAM_ARG_FILE_LIST  = "argFileList";

   /**
    * This parameter is used to add the absolute file path to a file as a command line
    * argument to the service request.
    * <p>Example:<br /><br />
    * &lt;{@value #PARAM_ARG_FILE_PATH} container="myContainer"&gt;dpro.properties&lt;/{@value #PARAM_ARG_FILE_PATH}&gt;
    */
   private static final String PARAM_ARG_FILE_PATH  = "argFilePath";

   /** @see #PARAM_ARG_FILE_LIST  */
   private static final String PARAM_ARG_FILE_SET   = "argFileSet";

   /**
    * This parameter is used to add command line arguments to the service request
    * based on a string that is tokenized into multiple arguments based on delimiters.
    * <p>Example:<br /><br />
    * &lt;{@value #PARAM_ARG_TOKENIZE} delimType="text" delimiter="!"&gt;jfdh!jhfdaslkjfhd!lkjahfds!kjlhkh&lt;/{@value #PARAM_ARG_TOKENIZE}&gt;
    */
   private static final String PARAM_ARG_TOKENIZE   = "argTokenize";

   /**
    * This parameter is used to define and/or append to environment variables passed
    * to the service request.
    */
   private static final String PARAM_ENV_VARS       = "environmentVars";

   /**
    * This parameter is used to define an error handler {@link Macro} to run after
    * this Node, should the execution fail.
    */
   private static final String PARAM_ERROR_HANDLER  = "errorHandler";

   /** Defines the file set of output files produced by the service. */
   private static final String PARAM_OUTPUT         = "output";

   /** @see #PARAM_ARG_TOKENIZE */
   private static final String ATTR_DELIM           = "delimiter";

   /**
    * This attribute defines whether or not the defined environment variables append to
    * the existing environment variables.
    * <p>Example:<br /><br />
    * &lt;{@value #PARAM_ENV_VARS} {@value #ATTR_ENV_VAR_APPEND}="false"&gt;
    */
   private static final String ATTR_ENV_VAR_APPEND  = "append";

   /** Identifies the file list that receives the output files. */
   private static final String ATTR_FILE_LIST_ID    = "fileListID";

   /** Whether the {@link #PARAM_ARG_TOKENIZE} delimiter pattern ignores case. */
   private static final String ATTR_IGNORE_CASE     = "ignoreCase";

   /** @see AbstractServiceNodeHandler */
   private static final String ATTR_NAME            = "name";

   /** The delimiter type of a {@link #PARAM_ARG_TOKENIZE} element. */
   private static final String ATTR_TYPE            = "delimType";

   /** Value of an argument when no element text is given. */
   private static final String ATTR_VALUE           = "value";

   /**
    * <i>Default value:</i> false<br /><br />
    * This attribute may be used to specify whether the pattern supplied to the
    * {@value #ATTR_DELIM} attribute should be case sensitive or not.
    */
   private static final boolean DEFAULT_IGNORE_CASE = false;

   /**
    * Calls the super class using the {@value #HANDLED_NODE_TYPE} as a parameter so
    * that the instance can service a node of the specified name.
    */
   public ExternalServiceNodeHandler()
   {
        super(HANDLED_NODE_TYPE);
   } // end constructor


   /**
    * <p>
    * This method processes the {@value #PARAM_ENV_VARS} element and returns
    * an array of <code>String</code>s.
    *
    * Attributes:
    * <ul>
    * <li>{@link #ATTR_ENV_VAR_APPEND}</li>
    * </ul>
    *
    * @param node The {@link Element} instance, being the element
    * <code>&lt;environmentVars /&gt;</code>
    * @param provider A pointer to the {@link Provider} reference to the service.
    * @param container A pointer to the {@link ContainerContext}.
    * @param params The <code>Service</code> parameter map.
    * @param runner The {@link ContractRunner} instance of the DProClient.
    * @param session The active {@link ContractSession}.
    * @param contract The {@link File} reference to the Contract.
    * @return The Environment variables as a {@link String} array, or
    * <code>null</code> if none are defined.
    * @throws InvalidContractException
    * @throws IOException
    */
   protected String[] handleEnvVarsNode(Element node, Provider provider,
      ContainerContext container, SerializableMap params, ContractRunner runner,
      ContractSession session, File contract) throws InvalidContractException, IOException
   {
      // The append flag defaults to "false". It is always stored as a string parameter, even when
      // no variables end up being defined.
      String append = "false";
      String orig = node.getAttributeValue(ATTR_ENV_VAR_APPEND);
      if (orig != null)
      {
         append = session.replaceVariables(orig);
         runner.ensureBoolean(append, getHandledNodeType(), ATTR_ENV_VAR_APPEND, orig);
      }
      params.put("_AppendEnvVars", append);


      List envVarList = new ArrayList();
      parseVarList(node, runner, session, contract, envVarList);

      // An empty list gives null, so handleNode leaves out the _EnvironmentVars parameter
      // entirely.
      if (envVarList.size() == 0)
      {
         return null;
      }

      String[] envVars = new String[envVarList.size()];
      envVars = (String[]) envVarList.toArray(envVars);
      return envVars;
   }


   /**
    * Processes the &lt;{@value #HANDLED_NODE_TYPE}&gt; node and sends the resulting
    * service request to the provider. If the request fails with a
    * {@link ServiceFailedException} and an error handler macro is defined, the
    * macro is added after this node instead of rethrowing the exception.
    *
    * @param node The {@link Element} instance for the node which this Node Handler
    * has been called to process the contents of.
    * @param runner The instance of the currently running {@link ContractRunner}
    *
    * @param session The Session context, that was originally created for the
    * <code>ContractDefinitionParser.parse()</code> call, so that any
    * information can be retrieved from it.
    * @param contract The {@link File} pointer for the Contract File so that
    * errors can report on exactly which file was being processed when
    * the error occurred.
    * @return The {@link NodeHandlerResults} instance.<i>NOTE: This will
    * never be null.</i>
    *
    * @see NodeHandler#handleNode(Element, ContractRunner, ContractSession, File)
    */
   @Override
   public NodeHandlerResults handleNode(Element node, ContractRunner runner,
      ContractSession session, File contract)
      throws IOException, InvalidContractException, NodeHandlerException
   {
      String serviceName = null;
      SerializableMap params = new SerializableHashMap();
      List argList = new ArrayList();
      String stdin = null;
      String[] envVars = null;
      FileSet outputFileSet = null;
      String containerName = null;
      String captureOutputStreams = null;
      boolean failIfFailure = true;
      boolean failIfTimeout = true;
      String rcRulesStr = null;
      String rcVar = null;
      // -1 means no timeOut attribute was given.
      long timeout = -1;
      Macro errorHandler = null;


      List attributes = node.getAttributes();
      Iterator iter = attributes.iterator();
      while (iter.hasNext())
      {
         Attribute attribute = (Attribute)iter.next();
         String name = attribute.getName();
         String origValue = attribute.getValue();
         String value = session.replaceVariables(origValue);

         if (ATTR_NAME.equals(name))
         {
            serviceName = value;
         }
         else if ("captureOutputStreams".equals(name))
         {
            if ("true".equals(value) | "false".equals(value) | "combine".equals(value))
            {
               captureOutputStreams = value;
            }
            else
            {
               ResourceBundle msg = runner.getErrorBundle();
               String desc = msg.getString("Error.InvalidAttribute.fmt.txt");
               desc = MessageFormat.format(desc, getHandledNodeType(), name, value,
                  origValue);
               throw new ContractSyntaxException(desc, contract);
            }
         }
         else if ("redirectStderr".equals(name))
         {
            boolean redirectStderr = runner.ensureBoolean(value, getHandledNodeType(),
               name, origValue);

            // Stored as the string "true" or "false" after validation.
            params.put(name, "" + redirectStderr);
         }
         else if ("container".equals(name))
         {
            containerName = value;
         }
         else if ("failIfFailure".equals(name))
         {
            failIfFailure = runner.ensureBoolean(value, getHandledNodeType(), name, origValue);
         }
         else if ("failIfTimeOut".equals(name))
         {
            failIfTimeout = runner.ensureBoolean(value, getHandledNodeType(), name, origValue);
         }
         else if ("rc".equals(name))
         {
            rcRulesStr = value;
         }
         else if ("rcVar".equals(name))
         {
            // The raw attribute text is passed here, not the already replaced value.
            rcVar = getVariableNameChecked(origValue, false, session, runner, contract);
         }
         else if ("timeOut".equals(name))
         {
            timeout = getTimeoutChecked(value, runner, contract);
         }
         else if (name.startsWith("_"))
         {
            // Attribute names starting with an underscore are reserved
            ResourceBundle msg = runner.getErrorBundle();
            // Parameter keys starting with an underscore are set later by this method
            // (_CommandLineArgs, _EnvironmentVars, _outputFileSet, _AppendEnvVars). Rejecting them
            // here keeps a contract attribute from colliding with those keys.
            String desc = msg.getString("Error.BadAttribute.fmt.txt");
            desc = MessageFormat.format(desc, name, node.getName());
            throw new ContractSyntaxException(desc, contract);
         }
         else
         {
            // Any other attribute goes to the service as a parameter, after variable replacement.
            params.put(name, value);
         }
      }

      // An explicitly named container overrides the session's default container
      ContainerContext container = session.getDefaultContainer();
      if (containerName != null)
      {
         container = session.getContainerContext(containerName);
         if (container == null)
         {
            ResourceBundle msg = runner.getErrorBundle();
            String desc = msg.getString("Error.NoSuchContainerContext.fmt.txt");
            desc = MessageFormat.format(desc, getHandledNodeType(), containerName);
            throw new InvalidContractException(desc);
         }
      }
      if (captureOutputStreams != null)
      {
         params.put("captureOutputStreams", captureOutputStreams);
      }
      String providerName = container.getProviderName();
      Provider provider = ProviderFactory.getProvider(providerName);

      List childNodes = node.getChildren();

      Iterator childIter = childNodes.iterator();
      while (childIter.hasNext())
      {
         Element child = (Element)childIter.next();
         String name = child.getName();

         if (PARAM_ARG.equals(name))
         {
            if (! checkIfAttribute(child, session, contract))
            {
               continue;
            }
            String value = child.getText();
            // Element text takes precedence over the value attribute. The attribute is required
            // only when the text is empty.
            if ((value == null) || (value.length() == 0))
            {
               value = child.getAttributeValue(ATTR_VALUE);
               ensureNonNullAttr(value, runner, contract, ATTR_VALUE, PARAM_ARG);
            }
            argList.add(session.replaceVariables(value));
         }
         else if (PARAM_ARG_DIR_LIST.equals(name))
         {
            parseAddDirListContentsNode(child, argList, session, runner, contract);
         }
         else if (PARAM_ARG_DIR_SET.equals(name))
         {
            parseAddDirSetContentsNode(child, argList, session, runner, contract);
         }
         else if (PARAM_ARG_FILE_PATH.equals(name))
         {
            if (! checkIfAttribute(child, session, contract))
            {
               continue;
            }
            // The path resolves against the node's container unless the element names its own
            // container.
            ContainerContext fileCont = container;
            String temp = child.getAttributeValue("container");
            if (temp != null)
            {
               fileCont = getContainerContextChecked(temp, session, runner, contract);
            }
            String value = child.getText();
            value = session.replaceVariables(value);
            try
            {
               argList.add(fileCont.getAbsoluteFilePath(value));
            }
            catch (RuntimeException re)
            {
               // Runtime exceptions pass through unchanged, so only checked exceptions get wrapped
               // as ServiceFailedException.
               throw re;
            }
            catch (Exception e)
            {
               throw new ServiceFailedException(e);
            }
         }
         else if (PARAM_ARG_FILE_LIST.equals(name))
         {
            parseAddFileListContentsNode(child, argList, session, runner, contract);
         }
         else if (PARAM_ARG_FILE_SET.equals(name))
         {
            parseAddFileSetContentsNode(child, argList, session, runner, contract);
         }
         else if (PARAM_ARG_TOKENIZE.equals(name))
         {
            if (! checkIfAttribute(child, session, contract))
            {
               continue;
            }
            String value = child.getText();
            if ((value == null) || (value.length() == 0))
            {
               value = child.getAttributeValue(ATTR_VALUE);
               ensureNonNullAttr(value, runner, contract, ATTR_VALUE, PARAM_ARG_TOKENIZE);
            }
            value = session.replaceVariables(value);
            String type = "text";

            String orig = child.getAttributeValue(ATTR_TYPE);
            if (orig != null)
            {
               type = session.replaceVariables(orig);
               if (!(TokenizeNodeHandler.isValidDelimType(type)))
               {
                  ResourceBundle msg = runner.getErrorBundle();
                  String desc = msg.getString("Error.InvalidAttribute.fmt.txt");
                  desc = MessageFormat.format(desc, getHandledNodeType(), ATTR_TYPE,
                     type, orig);
                  throw new ContractSyntaxException(desc, contract);
               }
            }

            String origDelim = child.getAttributeValue(ATTR_DELIM);
            String delim = session.replaceVariables(origDelim);

            boolean ignoreCase = DEFAULT_IGNORE_CASE;

            orig = child.getAttributeValue(ATTR_IGNORE_CASE);
            if (orig != null)
            {
               String temp = session.replaceVariables(orig);
               ignoreCase = runner.ensureBoolean(temp, getHandledNodeType(),
                  ATTR_IGNORE_CASE,orig);
            }


            String [] tokens = null;
            if ("regex".equals(type))
            {
               Pattern p = runner.getPattern(getHandledNodeType(), delim, origDelim,
                  ATTR_DELIM, ignoreCase, contract);
               tokens = p.split(value);
            }
            else if ("text".equals(type))
            {
               // In "text" mode the delimiter is quoted, so characters such as "." or "|" match
               // literally instead of acting as regex syntax.
               String quoteDelim = Pattern.quote(delim);
               Pattern p = runner.getPattern(getHandledNodeType(), quoteDelim, origDelim,
                  ATTR_DELIM, ignoreCase, contract);
               tokens = p.split(value);
            }

            // tokens stays null when the delimiter type is neither "regex" nor "text". In that
            // case no arguments are added.
            int count = tokens == null? 0 : tokens.length;
            for (int j = 0; j < count; j++)
            {
               // split can yield empty strings for a leading or repeated delimiter, and these are
               // dropped. With delimiter "!", the text "!a!!b" splits to "", "a", "", "b" and adds
               // only a and b.
               if (tokens[j].length() > 0)
               {
                  argList.add(tokens[j]);
               }
            }
         }
         else if (PARAM_OUTPUT.equals(name))
         {
            outputFileSet = handleOutputFilesNode(child, provider, container, runner,
               session, contract);
         }
         else if ("stdin".equals(name))
         {
            // The stdin text is passed as written, without variable replacement.
            stdin = child.getText();
         }
         else if (PARAM_ENV_VARS.equals(name))
         {
            envVars = handleEnvVarsNode(child, provider, container, params, runner,
               session, contract);
         }
         else if (PARAM_ERROR_HANDLER.equals(name))
         {
            String temp = child.getAttributeValue("macroID");
            ensureNonNullAttr(temp, runner, contract, "macroID", PARAM_ERROR_HANDLER);
            errorHandler = getMacroChecked(temp, session, runner, contract, true);
         }
         else
         {
            ResourceBundle msg = runner.getErrorBundle();
            String desc = msg.getString("Error.UnknownAttribute.fmt.txt");
            desc = MessageFormat.format(desc, name, node.getName());
            throw new ContractSyntaxException(desc, contract);
         }
      }

      // _CommandLineArgs is set only when at least one argument was collected. The arguments keep
      // the order of the child elements.
      if (argList.size() > 0)
      {
         String[] cmdLineArgs = new String[argList.size()];
         cmdLineArgs = (String[])argList.toArray(cmdLineArgs);
         params.put("_CommandLineArgs", cmdLineArgs);
      }

      if (stdin != null)
      {
         params.put("stdin", stdin);
      }

      if (envVars != null)
      {
         params.put("_EnvironmentVars", envVars);
      }
      if (outputFileSet != null)
      {
         params.put("_outputFileSet", outputFileSet);
      }

      // The name is checked only after every child has been processed, so errors in child elements
      // are reported first.
      ensureNonNullAttr(serviceName, runner, contract, ATTR_NAME, getHandledNodeType());

      ServiceRequestParms srp = new ServiceRequestParmsImpl();
      srp.setClientDPROVersion(runner.getClientDPROVersion());
      srp.setContainerContext(container);
      srp.setFailIfFailure(failIfFailure);
      srp.setFailIfTimeout(failIfTimeout);
      srp.setReturnServiceResults(true);
      srp.setServiceName(serviceName);

      ServiceParmsImpl sp = new ServiceParmsImpl();
      sp.params = params;
      srp.setServiceParameters(sp);

      srp.setTimeout(timeout);

      ServiceResults results = null;
      try
      {
         results = provider.serviceRequest(srp);

         // Returned output files are added to the session only when an output element was given
         // and the provider returned a list.
         if (outputFileSet != null)
         {
            FileList outputFileList = results.getOutputFiles();
            if (outputFileList != null)
            {
               session.addFileList(outputFileList);
            }
         }
         // The return-code variable is set before checkReturnCode runs. If the check throws, the
         // variable still holds the status the service reported.
         String rc = results.getStatusString();
         if (rcVar != null)
         {
            session.setVariableValue(rcVar, rc);
         }
         checkReturnCode(serviceName, runner, contract, results, rcRulesStr);
      }
      catch (ServiceFailedException sfe)
      {
         // With no error handler defined, the failure propagates unchanged. Only a
         // ServiceFailedException is handled here; other exceptions always propagate.
         if (errorHandler == null)
         {
            throw sfe;
         }

         // Results attached to the failure are still recorded before the handler macro is
         // scheduled.
         if (sfe.getServiceResults() != null)
         {
            session.addServiceResults(sfe.getServiceResults());
         }

         // Instead of re-throwing the exception, run the errorHandler macro.
         // First, add the errorHandler macro to the parent element, right after
         // this node.
         Element parent = node.getParentElement();
         // Finds the position just after this node in the parent's content list. The list also
         // holds text and whitespace nodes, so this is a content index, not an element index. If
         // the node sits at content index 2, i becomes 3 and the macro is inserted right after it.
         // If the node is never matched, i ends at getContentSize() and the macro is appended at
         // the end.
         int i = 0;
         for (i = 0;  i < parent.getContentSize(); i++)
         {
            if (parent.getContent(i).equals(node))
            {
               i++;
               break;
            }
         }
         CallMacroNodeHandler.addMacroTo(errorHandler, parent, i);

         // Create an errorDescription variable so that the called macro can report on
         // exactly why it's being run.
         session.setVariableValue("serviceName", serviceName);
         // Prefers the cause's message, since the wrapper's message may only restate the cause. It
         // falls back to the cause's toString() when the cause has no message.
         String desc = sfe.getMessage();
         if (sfe.getCause() != null)
         {
            desc = sfe.getCause().getMessage();
            if (desc == null)
            {
               desc = sfe.getCause().toString();
            }
         }
         session.setVariableValue("errorDescription", desc);
         StringWriter sw = new StringWriter();
         sfe.printStackTrace(new PrintWriter(sw));
         session.setVariableValue("errorStackTrace", sw.toString());
         sw.close();
      }

      // After a handled failure, results is still null, so the results object wraps null. This
      // method never returns null itself.
      DefaultNodeHandlerResults res = new DefaultNodeHandlerResults(results);
      return res;

   } // end handleNode method


   /**
    * Builds the output file set rooted at the container's directory, optionally extended by the
    * subDir attribute, with include/exclude patterns taken from the child elements. The provider
    * name is stored with the set, so the set names the provider that runs the service.
    */
   protected FileSet handleOutputFilesNode(Element node, Provider provider,
      ContainerContext container,ContractRunner runner, ContractSession session,
      File contract) throws RemoteException, InvalidContractException
   {
      String id = node.getAttributeValue(ATTR_FILE_LIST_ID);
      id = session.replaceVariables(id);
      String root = container.getDirectory();
      String orig = node.getAttributeValue("subDir");
      if (orig != null)
      {
         String subdir = session.replaceVariables(orig);
         try
         {
            root = addSubDir(root, subdir, runner, contract);
         }
         catch (IOException ioe)
         {
            String desc = ioe.getMessage();
            if (desc == null)
            {
               desc = ioe.toString();
            }
            ResourceBundle msg = runner.getErrorBundle();
            String text = msg.getString("Error.UnexpectedIOError.fmt.txt");
            text = MessageFormat.format(text,getHandledNodeType(), desc);
            throw new InvalidContractException(text, contract, ioe);
         }
      }
      String providerName = provider.getProviderName();
      FileSetImpl fileSet = new FileSetImpl(root, providerName, id);

      FileSetNodeHandler.parseIncludeExcludes(node, runner, session, contract,
         getHandledNodeType(), fileSet);

      return fileSet;
   }

} // end class
