package com.ralnoro.dpro.controller;

import java.io.Serializable;

/**
 * Implementation of HonorContractContext
 */
public class HonorContractContextImpl implements HonorContractContext, Serializable {
    /**
     * Name of running contract; this will be a file name if the session was launched
     * by a contract file or the contract contents if the session was launched by a 
     * code fragment.
     */
    private String contractFileName;
    
    /**
     * Unique ID of this contract session.
     */
    private long contractSessionID;
    
    /**
     * If this session is a failover session for a previously failed session,
     * this value will be the session ID of the original session.
     */
    private long originalContractSessionID = -1;
    
    /**
     * Name of provider running the contract, or null when not running remotely.
     */
    private String provider;
    
    /**
     * Version of DPRO on client.
     */
    private String clientVersion;
    
    /**
     * Version of DPRO on server.
     */
    private String providerVersion;
    
    /**
     * This stays fixed so serialized contexts remain readable. Change it when the serialized
     * fields change incompatibly.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Constructor.
     * 
     * @param session the contract session.
     * @param providerName provider name when running remotely from client.
     * @param providerDPROVersion provider DPRO version.
     * @param clientDPROVersion client DPRO version.
     */
    public HonorContractContextImpl(ContractSession session, String providerName, String providerDPROVersion, String clientDPROVersion) {
        
        // Get contract name and session ID
        contractFileName = session.getContractName();
        // The name and ID are copied once, so later changes to the session are not reflected.
        contractSessionID = session.getSessionID();
        
        // Get provider
        provider = providerName;
        
        // Get version info
        setClientDPROVersion(clientDPROVersion);
        setProviderDPROVersion(providerDPROVersion);
    }
    
    /**
     * Equality uses only the session ID, contract and provider name, with two nulls counting as
     * equal. Versions and the original session ID are ignored. Comparison goes through interface
     * getters, so other implementations can compare equal.
     */
    public boolean equals(Object obj) {
        boolean eq = false;
        if (obj instanceof HonorContractContext) {
            HonorContractContext hcc = (HonorContractContext)obj;
            eq = (contractSessionID == hcc.getContractSessionID() && 
                    ((contractFileName == null && hcc.getContract() == null) ||
                            (contractFileName != null && contractFileName.equals(hcc.getContract()))) &&
                            ((provider == null && hcc.getProviderName() == null) ||
                                    (provider != null && provider.equals(hcc.getProviderName()))));
        }
        return eq;
    }
    
    public String getClientDPROVersion() {
        return clientVersion;
    }
    
    public String getContract() {
        return contractFileName;
    }
    
    public long getContractSessionID() {
        return contractSessionID;
    }
    
    public long getOriginalContractSessionID() {
        // -1 means this is the original session, so its own ID is returned. For example, session 7
        // that is not a failover reports 7, while a failover of session 3 reports 3.
        return (originalContractSessionID != -1 ? originalContractSessionID : contractSessionID);
    }
    
    public String getProviderDPROVersion() {
        return providerVersion;
    }
    
    public String getProviderName() {
        return provider;
    }
    
    /**
     * Only the session ID is hashed, which is consistent with equals because equal contexts share
     * an ID. IDs beyond the int range are truncated, which causes only collisions.
     */
    public int hashCode() {
        return (int)contractSessionID;
    }
    
    public boolean isRunningRemotely() {
        // Remote status depends solely on a non-null provider name.
        return (provider != null);
    }
    
    public void setClientDPROVersion(String clientDPROVersion) {
        this.clientVersion = clientDPROVersion;
    }
    
    /**
     * Sets the original contract session ID for this context object.
     * If this session is a failover session for a previously failed session,
     * the session ID for that session should be passed.  A value of -1 indicates
     * that this context is not for a failover session but for the original
     * session.
     * 
     * @param id original contract session ID, or -1.
     */
    public void setOriginalContractSessionID(long id) {
        originalContractSessionID = id;
    }
    
    public void setProviderDPROVersion(String providerDPROVersion) {
        this.providerVersion = providerDPROVersion;
    }
    
    public String toString() {
        return new StringBuffer().append("[HonorContractContextImpl: contract=").append(getContract()) //$NON-NLS-1$
                .append(", contractSessionID=").append(getContractSessionID()) //$NON-NLS-1$
                .append(", providerName=").append(getProviderName()) //$NON-NLS-1$
                .append(", runningRemotely=").append(isRunningRemotely()) //$NON-NLS-1$
                .append(", clientDPROVersion=").append(getClientDPROVersion()) //$NON-NLS-1$
                .append(", providerDPROVersion=").append(getProviderDPROVersion()) //$NON-NLS-1$
                .append(", originalContractSessionID=").append(getOriginalContractSessionID()) //$NON-NLS-1$
                .append("]").toString(); //$NON-NLS-1$
    }
}
