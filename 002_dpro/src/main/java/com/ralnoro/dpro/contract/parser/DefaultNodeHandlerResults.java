package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.contract.messages.ContractCompletedMessage;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.service.ServiceResults;

/**
 * Default implementation for entity created by NodeHandlers to hold various
 * important pieces of information about the handling of a node of the
 * contract.
 */
class DefaultNodeHandlerResults implements NodeHandlerResults
{
   /**
    * Mutable holder passed back from a handler. Defaults: no stop, children not parsed, execution
    * time unset.
    */
   private ServiceResults serviceResults;
   private boolean stopContract;
   private boolean shouldParseChildren;
   private ContractCompletedMessage stoppedContractCompletedMessage;
   private long executionTime;
   private long startTimeMillis;

   /**
    * Constructor
    */
   public DefaultNodeHandlerResults()
   {
      this(null);
   }

   /**
    * Constructor given ServiceResults created during processing.
    *
    * @param res
    *        ServiceResults resulting from service run. May be null.
    */
   public DefaultNodeHandlerResults(ServiceResults res)
   {
      this.serviceResults = res;
      this.stopContract = false;
      this.shouldParseChildren = false;
      // -1 marks execution time as not yet set. setExecutionTime stores nanoseconds, while the
      // start time is in milliseconds.
      this.executionTime = -1L;
      // The start time is taken when this object is built. handleNode builds it after runService
      // returns, so there it marks the end of the service call.
      this.startTimeMillis = System.currentTimeMillis();
   }

   /**
    * Indicates whether the node handler could have parsed the children of the
    * current node. Always returns false.
    *
    * @param session
    *           Current running ContractSession
    * @return false
    */
   public boolean getCouldParseChildren(ContractSession session)
   {
      // Fixed at false regardless of the session. setShouldParseChildren does not affect it.
      return false;
   }

   /**
    * @see com.ralnoro.dpro.contract.parser.NodeHandlerResults#getExecutionTime()
    */
   public long getExecutionTime()
   {
      return (executionTime);
   }

   /**
    * @see com.ralnoro.dpro.contract.parser.NodeHandlerResults#getServiceResults()
    */
   public ServiceResults getServiceResults()
   {
      return (serviceResults);
   }

   /**
    * @see
    *      com.ralnoro.dpro.contract.parser.NodeHandlerResults#getShouldParseChildren(com.ralnoro.dpro.controller.ContractSession, int)
    */
   public boolean getShouldParseChildren(ContractSession session, int iter)
         throws InvalidContractException
   {
      // Returns the flag set by setShouldParseChildren, false by default. The session and
      // iteration count are ignored.
      return (shouldParseChildren);
   }

   /**
    * @see com.ralnoro.dpro.contract.parser.NodeHandlerResults#getStartTime()
    */
   public long getStartTime()
   {
      return (startTimeMillis);
   }

   /**
    * @see com.ralnoro.dpro.contract.parser.NodeHandlerResults#getStopContract()
    */
   public boolean getStopContract()
   {
      return (stopContract);
   }

   /**
    * @see
    *      com.ralnoro.dpro.contract.parser.NodeHandlerResults#getStoppedContractCompletedMessage()
    */
   public ContractCompletedMessage getStoppedContractCompletedMessage()
   {
      return (stoppedContractCompletedMessage);
   }

   /**
    * Always returns false.
    *
    * @return false
    */
   public boolean isChooseStatement()
   {
      return false;
   }

   /**
    * Always returns false.
    *
    * @return false
    */
   public boolean isWorkUnit()
   {
      return false;
   }

   /**
    * @see com.ralnoro.dpro.contract.parser.NodeHandlerResults#setExecutionTime(long)
    */
   public void setExecutionTime(long nanos)
   {
      this.executionTime = nanos;
   }

   /**
    * @param serviceResults
    *           ServiceResults resulting from the handler request.
    */
   public void setServiceResults(ServiceResults serviceResults)
   {
      this.serviceResults = serviceResults;
   }

   /**
    * Set to indicate whether the children of the current node should be parsed.
    *
    * @param shouldParse
    *           - true if the children should be parsed
    */
   public void setShouldParseChildren(boolean shouldParse)
   {
      this.shouldParseChildren = shouldParse;
   }

   /**
    * @param stop
    *         false to continue contract processin, true if the contract should stop processing permanetly.
    */
   public void setStopContract(boolean stop)
   {
      this.stopContract = stop;
   }

   /**
    * @see
    *      com.ralnoro.dpro.contract.parser.NodeHandlerResults#setStoppedContractCompletedMessage(com.ralnoro.dpro.contract.messages.ContractCompletedMessage)
    */
   public void setStoppedContractCompletedMessage(ContractCompletedMessage ccm)
   {
      this.stoppedContractCompletedMessage = ccm;
   }

   /**
    * @see java.lang.Object#toString()
    */
   public String toString()
   {
      // shouldParseChildren and the stopped-contract message are not included.
      return ("[DefaultNodeHandlerResults: serviceResults=" + getServiceResults() +
         "; executionTimeNanos=" + getExecutionTime() + "; startTimeMillis=" + getStartTime() +
         "; stopContract=" + getStopContract() + "]");
   }
}
