package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.InvalidContractException;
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
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Default NodeHandler for internal services. All that you have to do is
 * provide (if any) the code to handle any subnodes. That is done by
 * overriding the handleChildNodes method.
 */
public class DefaultInternalServiceNodeHandler extends AbstractServiceNodeHandler
{
   /**
    * The name of the resource bundle used to build error messages.
    */
   private static final String ERROR_MSG = "com.ralnoro.dpro.contract.parser.DefaultInternalServiceNodeHandler";

   /**
    * Constructor
    * 
    * @param handledNodeType
    *           Name of node handled by this nodeHandler
    */
   public DefaultInternalServiceNodeHandler(String handledNodeType)
   {
      super(handledNodeType);
   }

   /**
    * Get the container to use for the service.
    * 
    * @param session
    *           Active ContractSession.
    * @param nodeName
    *           Name of the service used in messages.
    * @param params
    *           ServiceParms containing parameters. If a "container" parms is
    *           defined, us it as the container ID.
    * @return The container context. If a "container" parm is provided and that
    *         parm is not a valid container, an exception will be thrown. If a
    *         "container" parm is not provided, the defaultContainerContext is
    *         used.
    * @exception InvalidContractException
    *               if the "container" parm cannot be located.
    */
   protected ContainerContext getContainer(ContractSession session, String nodeName,
         SerializableMap params) throws InvalidContractException
   {
      // The session default is used unless the node gave a "container" attribute.
      ContainerContext container = session.getDefaultContainer();

      Object temp = params.get("container");

      if (temp != null)
      {
         // Attribute params are Strings, as stored by handleAttributes, hence the cast.
         container = session.getContainerContext((String)temp);

         if (container == null)
         {
            ResourceBundle msg = this.getErrorBundle();
            String key = "Error.NoSuchContainer.fmt.txt";
            String desc = DProUtil.formatString(msg, key, nodeName, temp);
            throw new InvalidContractException(desc);
         }
      }

      return (container);
   }

   /**
    * Get a resource bundle for use in building error mesages.
    * 
    * @return ResourceBundle.
    */
   protected ResourceBundle getErrorBundle()
   {
      // Error keys shared by all internal service handlers live in this bundle.
      // ResourceBundle.getBundle caches loaded bundles.
      return (ResourceBundle.getBundle(DefaultInternalServiceNodeHandler.ERROR_MSG));
   }

   /**
    * Handle the attributes associated with the nodes. The default
    * implementation will make a simple copy of the attributes to a SerializableMap.
    * If nothing else need to be done to the the contents of the node other than
    * copy the attributes to the ServiceParms map, this method need not be
    * overridden.
    * 
    * @param attributeList
    *           - List of org.jdom.Attributes
    * @param runner
    *           - Running ContractRunner.
    * @param session
    *           - Active ContractSession.
    * @param contract
    *           - Contract being processed.
    * @return SerializableMap loaded with attributes.
    * @exception IOException
    *               - When an I/O error occurs.
    * @exception InvalidContractException
    *               - When errors found in the contract.
    */
   protected SerializableMap handleAttributes(List attributeList, ContractRunner runner,
         ContractSession session, File contract) throws IOException, InvalidContractException
   {
      // Every attribute becomes a param under its own name, with variables expanded. This includes
      // control attributes such as container, rc, rcVar, failIfFailure, failIfTimeOut and timeOut,
      // which runService removes again.
      SerializableMap params = new SerializableHashMap();

      for (Iterator iter = attributeList.iterator(); iter.hasNext();)
      {
         Attribute attribute = (Attribute)iter.next();
         String name = attribute.getName();
         String value = session.replaceVariables(attribute.getValue());

         params.put(name, value);
      }

      return (params);
   }

   /**
    * Called to handle any nodes contained by the node that triggered this NodeHandler.
    * This default implementation does nothing. Override to do anything with the child
    * nodes.
    * 
    * @param childNodeList
    *           List containing the continer of the node being handled.
    * @param runner
    *           The ContractRunner controlling all contract processing.
    * @param session
    *           The ContractSession for this contract processing session.
    * @param contract
    *           The contract being processed.
    * @param params
    *           The SeralizableMap which is being constructed.
    * @exception IOException
    *               If a remote request fails.
    * @exception InvalidContractException
    *               If an error is contract encountered.
    */
   protected void handleChildNodes(List childNodeList, ContractRunner runner,
         ContractSession session, File contract, SerializableMap params)
         throws IOException, InvalidContractException
   {
   }

   /**
    * This method allows you to put items into the ServiceParms (params) hash map
    * after the subnodes have been processed by handleChildNodes and before the
    * service is run.
    * 
    * @param node
    *           The Element being processed.
    * @param runner
    *           The running ContractRunner.
    * @param session
    *           An active ContractSession.
    * @param contract
    *           The contract being processed.
    * @param params
    *           The HashMap prepared (and in the process of being loading) by
    *           handleAttributes and handleChildNodes to pass into
    *           runService().
    * @exception InvalidContractException
    *               If there is a contract error.
    * @exception IOException
    *               On any I/O error.
    */
   protected void handleExtra(Element node, ContractRunner runner, ContractSession session,
         File contract, SerializableMap params) throws IOException, InvalidContractException
   {

   }

   /**
    * Takes the node, runs the service it names and returns the results.
    * 
    * @param node
    *           Current node being processed
    * @param runner
    *           ContractRunner used with contract
    * @param session
    *           ContractSession used with contract
    * @param contract
    *           Contract page being processed
    * @return NodeHandlerResults for the processing.
    * @exception IOException
    *               On any i/o error.
    * @exception RemoteException
    *               On any remote procedure call error.
    * @exception InvalidContractException
    *               On any contract problem.
    * @exception NodeHandlerException
    *               If there was an error focused on this Node processing
    */
   public final NodeHandlerResults handleNode(Element node, ContractRunner runner,
         ContractSession session, File contract) throws IOException, RemoteException,
         InvalidContractException, NodeHandlerException
   {
      // The order below matters. handleChildNodes may read attribute params (Copy reads
      // "container"). handleExtra resolves ids that child nodes stored. runService consumes the
      // control keys. The method is final, so subclasses customise only through these hooks.
      if (!checkIfAttribute(node, session, contract))
         return (new DefaultNodeHandlerResults());

      // Attributes become params
      List attributeList = node.getAttributes();
      SerializableMap params = handleAttributes(attributeList, runner, session, contract);

      // Handle subnodes.
      List childNodeList = node.getChildren();
      handleChildNodes(childNodeList, runner, session, contract, params);

      // Invoke any child class processing which may be needed.
      handleExtra(node, runner, session, contract, params);

      ServiceResults sr = null;

      // Run the service
      sr = runService(runner, session, contract, node, params);

      DefaultNodeHandlerResults res = new DefaultNodeHandlerResults(sr);
      // postProcessing gets the results wrapper after the service has run, while params are
      // already stripped of control keys.
      postProcessing(runner, session, contract, params, res);

      return (res);
   }

   /**
    * This method is called after the service has been run.
    *
    * @param runner
    *           The running ContractRunner.
    * @param session
    *           An active ContractSession.
    * @param contract
    *           The contract being processed.
    * @param params
    *           SerializableMap prepared (and in the process of being loading)
    *           by handleAttributes and handleChildNodes to pass into
    *           runService().
    * @param results
    *           The ServiceResults and other stats from the service execution.
    * @exception ServiceFailedException
    *               If a failure is determined.
    * @exception InvalidContractException
    *               If there is a contract error.
    */
   protected void postProcessing(ContractRunner runner, ContractSession session, File contract,
         SerializableMap params, DefaultNodeHandlerResults results)
         throws ServiceFailedException, InvalidContractException
   {
   }

   /**
    * Invoke the service which this nodeHandler is registered for.
    * 
    * @param runner
    *           Running ContractRunner.
    * @param session
    *           Active ContractSession.
    * @param contract
    *           Contract being processed.
    * @param node
    *           jDOM node that represented this node of the contract.
    * @param params
    *           ServiceParms prepared by handleAttributes and handleChildNodes.
    * @return resutls from service run.
    * @exception IOException
    *               - When an I/O error occurs.
    * @exception RemoteException
    *               - When an RMI error occurs.
    * @exception InvalidContractException
    *               - When errors found in the contract.
    * @exception ServiceFailedException
    *               If a failure is determined.
    */
   protected final ServiceResults runService(ContractRunner runner, ContractSession session,
         File contract, Element node, SerializableMap params) throws IOException,
         RemoteException, InvalidContractException, ServiceFailedException
   {
      // The container is resolved before "container" is removed, so the lookup still sees the
      // attribute and the service never does.
      ContainerContext container = this.getContainer(session, node.getName(), params);
      params.remove("container");

      // Control keys are taken out so they are not passed to the service. Any that are absent
      // yield null.
      String rcStr = (String)params.remove("rc");
      String rcVar = (String)params.remove("rcVar");
      String failIfFailStr = (String)params.remove("failIfFailure");
      String failIfTimeoutStr = (String)params.remove("failIfTimeOut");

      // Get parameters.
      String serviceName = node.getName();
      String providerName = container.getProviderName();
      // timeOut is removed and checked here. Its text is converted by getTimeoutChecked.
      String timeoutStr = (String)params.remove("timeOut");
      long timeout = getTimeoutChecked(timeoutStr, runner, contract);

      Provider p = ProviderFactory.getProvider(providerName);

      ServiceRequestParms srp = new ServiceRequestParmsImpl();
      srp.setClientDPROVersion(runner.getClientDPROVersion());
      srp.setContainerContext(container);
      // Boolean.parseBoolean returns false for null or for anything other than "true" (ignoring
      // case). So a missing failIfFailure or failIfTimeOut means false.
      srp.setFailIfFailure(Boolean.parseBoolean(failIfFailStr));
      srp.setFailIfTimeout(Boolean.parseBoolean(failIfTimeoutStr));
      // Results are always requested, because rc, rcVar and the returned NodeHandlerResults all
      // depend on them.
      srp.setReturnServiceResults(true);
      srp.setServiceName(serviceName);

      ServiceParmsImpl sp = new ServiceParmsImpl();
      // The same map instance is handed over, not a copy.
      sp.params = params;

      srp.setServiceParameters(sp);
      srp.setTimeout(timeout);

      ServiceResults res = p.serviceRequest(srp);

      String rc = res.getStatusString();

      // The status is stored in rcVar before the return-code check. The variable is therefore
      // assigned regardless of how that check turns out.
      if (rcVar != null)
      {
         session.setVariableValue(rcVar, rc);
      }

      checkReturnCode(serviceName, runner, contract, res, rcStr);

      // return results
      return (res);
   }
}
