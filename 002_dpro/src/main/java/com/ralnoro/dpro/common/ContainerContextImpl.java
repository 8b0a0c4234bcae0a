/*
 * Holds the state of one contract session's container and forwards file queries to the provider it
 * names. The constructor fixes the contract ID, session ID, provider name, client version and
 * creation time. The directory, provider version, lifespan and newly-created flag are set later
 * through setters. Each file query looks up the provider by name through ProviderFactory and
 * passes this context along with the path. Equality compares the client version, contract and
 * session IDs, provider and creation time, while hashing uses only the session ID.
 */
package com.ralnoro.dpro.common;

import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * Links a contract session to the working directory and provider
 * used by the DPRO Providers.
 * 
 */
public class ContainerContextImpl implements ContainerContext, Serializable {
    /**
     * Taken from the clock at construction and checked in equals, so two contexts built for the
     * same session at different moments are not equal.
     */
    private long      timeCreated;         // used for comparing
    private boolean   wasNewlyCreated;     // true for first access only
    private String    contractID;          // used for comparing
    private long      contractSessionID;   // used for hashing or comparing
    private String    directory;
    private String    providerName;        // used for comparing
    private int       lifespan;            // one of the LIFESPAN_ constants
    private String    clientVersion;
    private String    providerVersion;
    /**
     * Bounds checked by setLifespan; they follow the constant values 0 and 2.
     */
    private static final int MAX_LIFESPAN = LIFESPAN_TEMPORARY_CONTROLLER;
    private static final int MIN_LIFESPAN = LIFESPAN_PERMANENT;
    private static final long serialVersionUID = 1L;

    public ContainerContextImpl(String contractID, long contractSessionID, String providerName, String clientVersion) {
        this.contractID = contractID;
        this.contractSessionID = contractSessionID;
        this.providerName = providerName;
        this.timeCreated = System.currentTimeMillis();
        this.wasNewlyCreated = true;
        // New contexts start as controller-temporary, so isTemporary is true until
        // setLifespan(LIFESPAN_PERMANENT) is called.
        this.lifespan = LIFESPAN_TEMPORARY_CONTROLLER;
        this.clientVersion = clientVersion;
    }

    /**
     * Null-aware comparison: two nulls are equal, while null and a non-null string are not.
     */
    private static final boolean areEqual(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        boolean equal = false;

        if (obj instanceof ContainerContext) {
            ContainerContext sc = (ContainerContext) obj;
            boolean clientVersionEqual = areEqual(clientVersion, sc.getClientDPROVersion());
            // When this context's provider is not local, the other context's provider name must
            // match exactly under String.equals.
            boolean isLocalP = ProviderFactory.isLocalProvider(providerName);
            // any two local providers are treated as the same provider
            boolean providerNamesEqual = isLocalP ?
                    ProviderFactory.isLocalProvider(sc.getProviderName()) :
                         providerName.equals(sc.getProviderName());

            // The directory, lifespan, provider version and newly-created flag are not compared,
            // so changing them through setters leaves equality unchanged.
            equal = clientVersionEqual && areEqual(contractID, sc.getContractID())
            && contractSessionID == sc.getContractSessionID()
                        && providerNamesEqual && timeCreated == sc.getTimeCreated();
        }

        return equal;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.dpro.common.ContainerContext#getAbsoluteFilePath(java.lang.String)
     */
    public String getAbsoluteFilePath(String filespec) throws Exception {
        // The provider is looked up again on every call, and any exception from the lookup or the
        // provider passes straight to the caller.
        Provider p = ProviderFactory.getProvider(getProviderName());
        return p.getAbsoluteFilePath(this, filespec);
    }

    /* (non-Javadoc)
     * @see com.ralnoro.dpro.common.ContainerContext#getClientDPROVersion()
     */
    public String getClientDPROVersion() {
        return clientVersion;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.dpro.common.ContainerContext#getContractID()
     */
    public String getContractID() {
        return contractID;
    }


    /* (non-Javadoc)
    * @see com.ralnoro.dpro.common.ContainerContext#getContractSessionID()
    */
    public long getContractSessionID() {
        return contractSessionID;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.dpro.common.ContainerContext#getDirectory()
     */
    public String getDirectory() {
        return directory;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.dpro.common.ContainerContext#getFileExists(java.lang.String)
     */
    public boolean getFileExists(String relativePath) throws ProviderNotAvailableException, RemoteException {
        // Stays false if the provider name is rejected: InvalidProviderNameException is printed
        // and swallowed, while ProviderNotAvailableException is rethrown.
        boolean exists = false;
        try {
            Provider p = ProviderFactory.getProvider(getProviderName());
            exists = p.getFileExists(this, relativePath);
        } catch (ProviderNotAvailableException pnae) {
            throw pnae;
        }catch (InvalidProviderNameException ipne) {
            ipne.printStackTrace();
        }
        return exists;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.dpro.common.ContainerContext#getFileSize(java.lang.String)
     */
    public long getFileSize(String relativePath) throws ProviderNotAvailableException, RemoteException {
        // Returned as -1 when the provider name is rejected, because that exception is printed and
        // not rethrown.
        long size = -1;
        try {
        	Provider p = ProviderFactory.getProvider(getProviderName());
            size = p.getFileSize(this, relativePath);
        } catch (ProviderNotAvailableException pnae) {
            throw pnae;
        }
        catch (InvalidProviderNameException ipne) {
            ipne.printStackTrace();
        }
        return size;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.dpro.common.ContainerContext#getLifespan()
     */
    public int getLifespan() {
        return lifespan;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.dpro.common.ContainerContext#getProviderDPROVersion()
     */
    public String getProviderDPROVersion() {
        return providerVersion;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.dpro.common.ContainerContext#getProviderName()
     */
    public String getProviderName() {
        return providerName;
    }


    /* (non-Javadoc)
     * @see com.ralnoro.dpro.common.ContainerContext#getTimeCreated()
     */
    public long getTimeCreated() {
        return timeCreated;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.dpro.common.ContainerContext#getWasNewlyCreated()
     */
    public boolean getWasNewlyCreated() {
        return wasNewlyCreated;
    }


    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Casting the long keeps only its low 32 bits; e.g. session ID 4294967297 hashes to 1.
        // Contexts that are equal share a session ID, so they also share a hash.
        return (int) contractSessionID;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.dpro.common.ContainerContext#isTemporary()
     */
    public boolean isTemporary() {
        // Both temporary lifespans count here; only LIFESPAN_PERMANENT (0) gives false.
        return lifespan != LIFESPAN_PERMANENT;
    }

    public void setClientDPROVersion(String version) {
        clientVersion = version;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    /**
     * Accepts 0 to 2 inclusive; e.g. 3 or -1 throws IllegalArgumentException and leaves the
     * current lifespan in place.
     */
    public void setLifespan(int lifespan) {
        if ( lifespan >= MIN_LIFESPAN && lifespan <= MAX_LIFESPAN ) {
            this.lifespan = lifespan;
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    public void setProviderDPROVersion(String version) {
       providerVersion = version;
    }

    /**
     * Nothing in this class clears the flag, so it stays true until a caller passes false here.
     */
    public void setWasNewlyCreated(boolean newlyCreated) {
        this.wasNewlyCreated = newlyCreated;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // The session ID and both versions are left out, so two contexts that differ only in those
        // fields print the same text.
        return "[ContainerContextImpl: "

            + "timeCreated=" + timeCreated + ", "

            + "contractID=" + contractID + ", "

            + "directory=" + directory + ", "

            + "providerName=" + providerName + ", "

            + "lifespan=" + lifespan + "]";
    }
}
