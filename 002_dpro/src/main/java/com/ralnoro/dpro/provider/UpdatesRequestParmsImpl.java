/*
 * Holds the settings a Client sends with an update request as plain mutable fields, with no
 * validation in any setter. Only the version and the ping limit are set by the constructor; the
 * two flags start false and the ContainerContext starts null until their setters are called.
 */
package com.ralnoro.dpro.provider;

import com.ralnoro.dpro.common.ContainerContext;

import java.io.Serializable;

/**
 * Default implementation of UpdatesRequestParms.  Simply
 * contains fields that can be set and retrieved.
 */
public class UpdatesRequestParmsImpl implements UpdatesRequestParms, Serializable
{
	private String clientDPROVersion;
	private int maxPingAttempts;
	private boolean removeOldInstallWhenUpdating;
	/**
	 * Because this defaults to false, a Provider given these parameters does not restart itself
	 * unless setRestartServer(true) is called.
	 */
	private boolean restartServer;
	/**
	 * Never set by the constructor, so getUpdateContainerContext() returns null until
	 * setUpdateContainerContext() is called.
	 */
	private ContainerContext updateCC;
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructs a new UpdatesRequestParmsImpl, with a default value of 3 for
	 * the maxPingAttempts field.
	 */
	public UpdatesRequestParmsImpl(String clientDPROVersion)
	{
		// A null version is accepted and stored as-is; nothing here checks it.
		setClientDPROVersion(clientDPROVersion);
		// Goes through the setter, so this 3 is the only default; any later value, including 0 or
		// a negative number, replaces it unchecked.
		setMaxPingAttempts(3);
	}
	
	/**
	 * @see com.ralnoro.dpro.provider.UpdatesRequestParms#getClientDPROVersion()
	 */
	public String getClientDPROVersion() 
	{
		return clientDPROVersion;
	}

	/**
	 * @see com.ralnoro.dpro.provider.UpdatesRequestParms#getMaxPingAttempts()
	 */
	public int getMaxPingAttempts() 
	{
		return maxPingAttempts;
	}

	/**
	 * @see com.ralnoro.dpro.provider.UpdatesRequestParms#getRemoveOldInstallWhenUpdating()
	 */
	public boolean getRemoveOldInstallWhenUpdating() 
	{
		return removeOldInstallWhenUpdating;
	}

	/**
	 * @see com.ralnoro.dpro.provider.UpdatesRequestParms#getRestartServer()
	 */
	public boolean getRestartServer() 
	{
		return restartServer;
	}

	/**
	 * @see com.ralnoro.dpro.provider.UpdatesRequestParms#getUpdateContainerContext()
	 */
	public ContainerContext getUpdateContainerContext() 
	{
		return updateCC;
	}

	/**
	 * @see com.ralnoro.dpro.provider.UpdatesRequestParms#setClientDPROVersion(java.lang.String)
	 */
	public void setClientDPROVersion(String clientDPROVersion) 
	{
		this.clientDPROVersion = clientDPROVersion;
	}

	/**
	 * @see com.ralnoro.dpro.provider.UpdatesRequestParms#setMaxPingAttempts(int)
	 */
	public void setMaxPingAttempts(int maxPingAttempts) 
	{
		this.maxPingAttempts = maxPingAttempts;
	}

	/**
	 * @see com.ralnoro.dpro.provider.UpdatesRequestParms#setRemoveOldInstallWhenUpdating(boolean)
	 */
	public void setRemoveOldInstallWhenUpdating(boolean removeOld) 
	{
		removeOldInstallWhenUpdating = removeOld;
	}

	/**
	 * @see com.ralnoro.dpro.provider.UpdatesRequestParms#setRestartServer(boolean)
	 */
	public void setRestartServer(boolean restartServer) 
	{
		this.restartServer = restartServer;
	}

	/**
	 * @see com.ralnoro.dpro.provider.UpdatesRequestParms#setUpdateContainerContext(com.ralnoro.dpro.common.ContainerContext)
	 */
	public void setUpdateContainerContext(ContainerContext cc) 
	{
		updateCC = cc;
	}
	
	/**
	 * Any null field is printed as "null", and the ContainerContext is rendered by its own
	 * toString(), e.g. "[UpdatesRequestParmsImpl: clientVersion=null; maxPingAttempts=3;
	 * removeOldInstall=false; restartServer=false; updateCC=null]".
	 */
	public String toString()
	{
		return "[UpdatesRequestParmsImpl: clientVersion=" + getClientDPROVersion() + 
				"; maxPingAttempts=" + getMaxPingAttempts() + 
				"; removeOldInstall=" + getRemoveOldInstallWhenUpdating() +
				"; restartServer=" + getRestartServer() +
				"; updateCC=" + getUpdateContainerContext() +
			   "]";
	}

}
