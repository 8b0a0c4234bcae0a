package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import org.jdom.Element;

/**
 * Set the default container on the ContractSession.
 * 
 */
public class DefaultContainerNodeHandler implements ContractNodeHandler
{
   public static final String HANDLED_NODE_TYPE = "defaultContainer";

   /**
    * Constructor
    */
   public DefaultContainerNodeHandler()
   {
      super();
   }

   /**
    * Set the default container on the ContractSession. An exception will be thrown if the container has not previously
    * been defined.
    * 
    * @param node
    *           The root node
    * @param runner
    *           Current running ContractRunner
    * @param session
    *           Current running ContractSession
    * @param contract
    *           Contract file being run
    * @exception IOException
    *               On any i/o problems
    * @exception RemoteException
    *               On any omm/rmi problems
    * @exception InvalidContractException
    *               On any contract problem
    * @exception NodeHandlerException
    *               If there was an error focused on this Node processing
    */
   public NodeHandlerResults handleNode(Element node, ContractRunner runner,
         ContractSession session, File contract) throws IOException, RemoteException,
         InvalidContractException, NodeHandlerException
   {
      // The id may contain variables, so it is expanded before the container lookup.
      String id = node.getAttributeValue("id");
      id = session.replaceVariables(id);

      // An unknown id is reported by setDefaultContainer as IllegalArgumentException. It is
      // rethrown as InvalidContractException with the contract file attached, so it surfaces as a
      // contract error.
      try
      {
         session.setDefaultContainer(id);
      }
      catch (IllegalArgumentException iae)
      {
         throw new InvalidContractException(iae.getMessage(), contract);
      }

      return (new DefaultNodeHandlerResults());
   }
}
