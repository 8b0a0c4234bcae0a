package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.contract.messages.ContractCompletedMessage;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.service.ServiceResults;

/**
 * Interface implemented by a class used by NodeHandler subclasses to express 
 * details about the result of a node parse.
 * 
 */
interface NodeHandlerResults {
	/**
	 * Returns <b>true</b> if the just-parsed child is a choose 
	 * statement, i.e. &lt;when&gt;, &lt;unless&gt;, or 
	 * &lt;otherwise&gt;.
	 * @return <b>true</b> if the just-parsed child is a choose statement
	 */
	public boolean isChooseStatement();
	
	/**
	 * Returns <b>true</b> if the just-parsed child is a work unit, 
	 * i.e. &lt;workUnit&gt;.
	 * @return <b>true</b> if the just-parsed child is a <workUnit>
	 */
	public boolean isWorkUnit();
	
	/**
	 * Returns <b>true</b> if the just-parsed child stops the contract, 
	 * i.e. &lt;exit&gt;
	 * @return <b>true</b> if the just-parsed child stops the contract
	 */
	public boolean getStopContract();

	/**
	 * Returns the ServiceResults object from the service processing.
	 * @return the ServiceResults object from the service processing
	 */
	public ServiceResults getServiceResults();
	
	/**
	 * Returns the start time of child processing
	 * @return the start time of child processing
	 */
	public long getStartTime();
	
	/**
	 * Execution time of the child processing. It is the counterpart of setExecutionTime, the only
	 * setter in this interface.
	 */
	public long getExecutionTime();
	
	/**
	 * Records the execution time so that a later getExecutionTime call returns it.
	 */
	public void setExecutionTime(long temp);

	/**
	 * Returns <b>true</b> if the children of the just-parsed node could be parsed.
	 * @return <b>true</b> if the children could be parsed
	 */
	public boolean getCouldParseChildren(ContractSession session);

	/**
	 * Returns <b>true</b> if the children of the just-parsed node should be parsed.
	 * @return <b>true</b> if the children should be parsed
	 */
	public boolean getShouldParseChildren(ContractSession session, int accParseMode) throws InvalidContractException;

	
	/**
	 * Gets the message of the contract completion that stopped the contract.
	 * @return the stop contract message
	 */
	public ContractCompletedMessage getStoppedContractCompletedMessage();
}
