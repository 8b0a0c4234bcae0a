package com.ralnoro.dpro.provider;

import com.ralnoro.dpro.common.ContainerContext;

import java.io.Serializable;

/**
 * Represents parameters used for uploading updates from the Client to the Provider.
 */
public interface UpdatesRequestParms extends Serializable
{
	/**
	 * Retrieves the version of the Client product.  Used for verifying that the
	 * update is the correct version.
	 * @return The client dpro version.
	 */
	public String getClientDPROVersion();
	
	/**
	 * Retrieves the maximum number of times to try to ping the Provider after
	 * it has been shut down, to see whether it has restarted.
	 */
	public int getMaxPingAttempts();
	
	/**
	 * Retrieves whether or not the update should be installed on top of any 
	 * previous updated installation, or whether the previous installation
	 * should be removed first.
	 */
	public boolean getRemoveOldInstallWhenUpdating();
	
	/**
	 * Retrieves whether or not the Provider should attempt to
	 * restart itself after having been shut down for updating.  If
	 * this is false, then the Provider must be manually restarted in
	 * order for the updated installation to take effect.
	 */
	public boolean getRestartServer();
	
	/**
	 * Retrieves the ContainerContext representing the Client
	 * that will be used to perform the update installation (on the
	 * Provider machine).
	 */
	public ContainerContext getUpdateContainerContext();
	
	/**
	 * Sets the version of the Client product.  Used for verifying that the
	 * update is the correct version.
	 * @param clientVer The client dpro version.
	 */
	public void setClientDPROVersion(String clientVer);
	
	/**
	 * Sets the maximum number of times to try to ping the Provider after
	 * it has been shut down, to see whether it has restarted.
	 */
	public void setMaxPingAttempts(int maxPingAttempts);
	
	/**
	 * Sets whether or not the update should be installed on top of any 
	 * previous updated installation, or whether the previous installation
	 * should be removed first.
	 */
	public void setRemoveOldInstallWhenUpdating(boolean removeOld);
	
	/**
	 * Sets whether or not the Provider should attempt to
	 * restart itself after having been shut down for updating.  If
	 * this is false, then the Provider must be manually restarted in
	 * order for the updated installation to take effect.
	 */
	public void setRestartServer(boolean restartServer);
	
	/**
	 * Sets the ContainerContext representing the Client
	 * that will be used to perform the update installation (on the
	 * Provider machine).
	 */
	public void setUpdateContainerContext(ContainerContext cc);

}
