package com.ralnoro.dpro.controller;

import java.io.Serializable;

/**
 * Encapsulates all of the information about the running of a contract
 * session on a server.
 */
public interface HonorContractContext extends Serializable {
    /**
     * Tests if two HonorContractContext objects are the same.
     * 
     * @param obj object to test.
     * @return true if objects are the same; false otherwise.
     */
    public boolean equals(Object obj);
    
    /**
     * Gets the client DPRO version at the time the contract was launched.
     * 
     * @return client DPRO version at time the contract was launched.
     */
    public String getClientDPROVersion();
    
    /**
     * Gets the file name or contents of the contract being run.
     * 
     * @return file name or contents of contract being run.
     */
    public String getContract();

    /**
     * Gets the unique ID of this contract session.
     * 
     * @return contract session ID.
     */
    public long getContractSessionID();

    /**
     * Gets the original contract session ID for this session.  This value is 
     * typically the same as the session ID of the contract session but may be 
     * different for fault tolerant sessions.
     * 
     * @return original contract session ID, or session ID if this is the original
     * contract session.
     */
    public long getOriginalContractSessionID();

    /**
     * Gets the provider DPRO version at the time the contract was launched.
     * 
     * @return provider DPRO version.
     */
    public String getProviderDPROVersion();
    
    /**
     * Gets the name of the provider running the session. It is null for a local session, which is
     * what makes isRunningRemotely false in HonorContractContextImpl. It is also part of context
     * equality, together with the session ID and the contract.
     */
    public String getProviderName();
    
    /**
     * Gets whether or not this session is running remotely from the client, e.g.,
     * on a server.
     * 
     * @return whether or not contract is running remotely from the client.
     */
    public boolean isRunningRemotely();
}
