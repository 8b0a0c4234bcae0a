package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.service.ServiceResults;

/**
 * <code>ServiceCompletedMessage</code> provides access to the results of having executed a service.
 * 
 */
public interface ServiceCompletedMessage extends Message {

	/**
	 * Returns the <code>ServiceResults</code> for this <code>ServiceCompletedMessage</code> and associated service.
	 * 
	 * @return the <code>ServiceResults</code> produced by executing a service.
	 */
	public ServiceResults getServiceResults();
}
