/*
 * Describes one contract session's container: contract and session IDs, provider name, working
 * directory, creation time, lifespan and versions. It also answers file queries for paths relative
 * to that container. It extends Serializable, so implementations can be passed by value.
 */
package com.ralnoro.dpro.common;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * Links a contract session to the working directory and provider
 * used by the DPRO Providers.
 * 
 */
public interface ContainerContext extends Serializable {
    /**
     * Lifespan codes run from 0 to 2; ContainerContextImpl rejects values outside that range and
     * treats every nonzero code as temporary.
     */
    public static final int LIFESPAN_PERMANENT = 0;
    public static final int LIFESPAN_TEMPORARY_CONTRACT = 1;
    public static final int LIFESPAN_TEMPORARY_CONTROLLER = 2;

    public String getAbsoluteFilePath(String filespec) throws Exception;

    public String getClientDPROVersion();

    public String getContractID();

    public long getContractSessionID();

    public String getDirectory();

    public boolean getFileExists(String relativePath)
            throws ProviderNotAvailableException, RemoteException;

    public long getFileSize(String relativePath)
            throws ProviderNotAvailableException, RemoteException;

    public int getLifespan();

    public String getProviderDPROVersion();

    public String getProviderName();

    public long getTimeCreated();

    public boolean getWasNewlyCreated();

    public boolean isTemporary();

}
