package com.ralnoro.dpro.provider;

import com.ralnoro.dpro.common.ContainerContext;

import java.io.Serializable;

public class UpdatesRequestParmsImpl
implements			UpdatesRequestParms, Serializable
{
	private	String				clientDPROVersion;
	private int					maxPingAttempts;
	private boolean				removeOldInstallWhenUpdating;
	private	boolean				restartServer;
	private	ContainerContext updateCC;

	private	static final long	serialVersionUID = 1L;
	
	
	public						UpdatesRequestParmsImpl(final String clientDPROVersion)
	{
		setClientDPROVersion(clientDPROVersion);
		setMaxPingAttempts(3);
	}
	
	public String				getClientDPROVersion()
	{
		return	clientDPROVersion;
	}
	
	/**
	 * Retrieves the number of times to try pinging the Provider to discover
	 * the status of the updates.
	 * @return an int containing the number of times to ping the Provider to
	 * determine if the call was successful.  Default is 3.
	 */
	public int					getMaxPingAttempts()
	{
		return	maxPingAttempts;
	}
	
	public boolean							getRemoveOldInstallWhenUpdating()
	{
		return							removeOldInstallWhenUpdating;
	}
	
	public boolean				getRestartServer()
	{
		return	restartServer;
	}
	
	public ContainerContext							getUpdateContainerContext()
	{
		return							updateCC;
	}
	
	public void					setClientDPROVersion(final String clientDPROVersion)
	{
		this.clientDPROVersion = clientDPROVersion;
	}
	
	public void					setMaxPingAttempts(final int maxPingAttempts)
	{
		this.maxPingAttempts = maxPingAttempts;
	}
	
	public void						setRemoveOldInstallWhenUpdating(final boolean removeOldInstallWhenUpdating)
	{
		this.removeOldInstallWhenUpdating = removeOldInstallWhenUpdating;
	}
	
	public void					setRestartServer(final boolean restartServer)
	{
		this.restartServer = restartServer;
	}
	
	public void							setUpdateContainerContext(final ContainerContext cc)
	{
		this.updateCC = cc;
	}
	
	public String				toString()
	{
		return	new StringBuffer()
			.append("[UpdatesRequestParmsImpl: clientVersion=")
			.append(getClientDPROVersion())
			.append("; maxPingAttempts=")
			.append(getMaxPingAttempts())
			.append("; removeOldInstall=")
			.append(getRemoveOldInstallWhenUpdating())
			.append("; restartServer=")
			.append(getRestartServer())
			.append("; updateCC=")
			.append(getUpdateContainerContext())
			.append("]")
			.toString();
	}		
}
