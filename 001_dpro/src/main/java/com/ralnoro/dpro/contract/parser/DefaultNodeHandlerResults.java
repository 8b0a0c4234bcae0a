package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.contract.messages.ContractCompletedMessage;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.service.ServiceResults;

/**
 * Simple class for returning the results of handling a contract node
 */
class DefaultNodeHandlerResults implements NodeHandlerResults
{
	//=============================================================================
	//  INSTANCE VARIABLES
	//=============================================================================
	/**
	 * the ServiceResults of running a contract node
	 */
	private ServiceResults serviceResults;
	
	/**
	 * whether or not to stop running the contract
	 */
	private boolean stopContract;
	
	/**
	 * whether or not to parse child nodes.
	 */
	private boolean shouldParseChildren;
	
	/**
	 * the contract completed message a handler may wish to use to signal that the contract needs to be stopped
	 */
	private ContractCompletedMessage stoppedContractCompletedMessage;
	
	/**
	 * the time it took for the timed sections of this node to run.
	 * -1 signifies that the execution time is not set.
	 */
	private long executionTime;
	
	/**
	 * the starting wall clock time of handling this node
	 */
	private long startTimeMillis;
	
	
	//=============================================================================
	//  CONSTRUCTORS
	//=============================================================================
	/**
	 * creates a default NodeHandlerResults, with nothing set.
	 */
	public DefaultNodeHandlerResults()
	{
		// Nothing is set except the start time.
		this(null);
	}
	
	/**
	 * creates a default NodeHandlerResults, with the service results set.
	 * @param res the service results
	 */
	public DefaultNodeHandlerResults(ServiceResults res)
	{
		// By default the contract is not stopped and child nodes are not parsed. An executionTime
		// of -1 means unset. The start time is the moment of construction.
		serviceResults           = res;
		stopContract             = false;
		shouldParseChildren      = false;
		executionTime            = -1;
		startTimeMillis          = System.currentTimeMillis();
	}
	
	//=============================================================================
	//  IMPLEMENTATION OF NODEHANDLERRESULTS INTERFACE
	//=============================================================================
	/* (non-Javadoc)
	 * @see com.ralnoro.dpro.contract.parser.NodeHandlerResults#getCouldParseChildren(com.ralnoro.dpro.controller.ContractSession)
	 */
	public boolean getCouldParseChildren(ContractSession session) {
		// This is always false, whatever the session.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.dpro.contract.parser.NodeHandlerResults#getExecutionTime()
	 */
	public long getExecutionTime() {
		return executionTime;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.dpro.contract.parser.NodeHandlerResults#getServiceResults()
	 */
	public ServiceResults getServiceResults() {
		return serviceResults;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.dpro.contract.parser.NodeHandlerResults#getShouldParseChildren(com.ralnoro.dpro.controller.ContractSession, int)
	 */
	public boolean getShouldParseChildren(ContractSession session, int iter) throws InvalidContractException {
		// The iteration number is ignored, so every iteration gets the same answer.
		return shouldParseChildren;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.dpro.contract.parser.NodeHandlerResults#getStartTime()
	 */
	public long getStartTime() {
		return startTimeMillis;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.dpro.contract.parser.NodeHandlerResults#getStopContract()
	 */
	public boolean getStopContract() {
		return stopContract;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.dpro.contract.parser.NodeHandlerResults#getStoppedContractCompletedMessage()
	 */
	public ContractCompletedMessage getStoppedContractCompletedMessage() {
		return stoppedContractCompletedMessage;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.dpro.contract.parser.NodeHandlerResults#isChooseStatement()
	 */
	public boolean isChooseStatement() {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.dpro.contract.parser.NodeHandlerResults#isWorkUnit()
	 */
	public boolean isWorkUnit() {
		return false;
	}
	
	/**
	 * sets the execution time in nanoseconds of the important timed sections for this object
	 * @param nanos the execution time in nanoseconds of the important timed sections for this object
	 */
	public void setExecutionTime(long nanos) {
		// The value is in nanoseconds, while the start time is in milliseconds. toString labels
		// the two fields to match.
		executionTime = nanos;
	}

	/**
	 * sets the service results
	 * @param serviceResults the service results
	 */
	public void setServiceResults(ServiceResults serviceResults) {
		this.serviceResults = serviceResults;
	}
	
	/**
	 * sets whether or not to shouldParseChildren
	 * @param shouldParse whether or not to shouldParseChildren
	 */
	public void setShouldParseChildren(boolean shouldParse) {
		shouldParseChildren = shouldParse;
	}
	
	/**
	 * sets the whether-or-not to stop the contract variable
	 * @param stop the whether-or-not to stop the contract variable
	 */
	public void setStopContract(boolean stop) {
		stopContract = stop;
	}
	
	/**
	 * set the ContractCompletedMessage to send back to the ContractController when asking to stop the contract
	 * @param ccm ContractCompletedMessage
	 */
	public void setStoppedContractCompletedMessage(ContractCompletedMessage ccm) {
		stoppedContractCompletedMessage = ccm;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// The output leaves out shouldParseChildren and the stop message.
		StringBuffer sb = new StringBuffer();
		sb.append("[DefaultNodeHandlerResults: ");
		sb.append("serviceResults=").append(getServiceResults());
		sb.append("; executionTimeNanos=").append(getExecutionTime());
		sb.append("; startTimeMillis=").append(getStartTime());
		sb.append("; stopContract=").append(getStopContract());
		sb.append("]");
		return sb.toString();
	}
	
	
}
