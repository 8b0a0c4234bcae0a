package com.ralnoro.dpro.provider;

import java.io.Serializable;

/**
 * The CreateContainerContextParms interface provides passing
 * parameters to the Provider.createContainerContext method.
 *
 */
public interface CreateContainerContextParms extends Serializable {
	/**
	 * Returns the version of the client.
	 *
	 * @return The version of the client; null indicates unknown.
	 */
	public String getClientDPROVersion ();

	/**
	 * Gets the contract ID.
	 *
	 * @return The contract Id
	 *
	 */
	public String getContractID();

	/**
	 * Gets the contract session ID.
	 *
	 * @return The contract session Id
	 *
	 */
	public long getContractSessionID();

    /**
     * Gets the directory in the temporary file system to use as the container's working directory.  If
     * empty, the new working directory will be a unique subdirectory within the provider's normal temporary
     * directory. If the root directory is true, then this is ignored.
     *
     * @return The directory path.
     *
     * @see #getIsRootDir()
     */
    public String getDirectory();

    /**
     * Gets the value indicating if we want to use the provider temporary file system root
     * directory as the container working directory.
     *
     * @return true if we want to use the working directory of the provider
     */
    public boolean getIsRootDir();

    /**
     * Gets the container lifespan in seconds, measured from the time the container was created.
     * The provider should terminate the container if the container lifespan elapses.  If the
     * lifespan is zero, the container will live until it is explicitly closed by the client
     * or the contract that is using it is returned.
     *
     * @return  The container lifespan in seconds.
     */
    public int getLifespan();

    /**
     * Sets the client DPRO version.
     *
     * @param version The version of the client
     *
     */
    public void setClientDPROVersion (String version);

	/**
	 * Sets the contract ID.
	 *
	 * @param value The contract Id
	 *
	 */
	public void setContractID(String value);

	/**
	 * Sets the contract session ID.
	 *
	 * @param value The contract session Id
	 *
	 */
	public void setContractSessionID(long value);

    /**
     * Sets the directory in the temporary file system to use as the container's working directory.
     * If empty, the new working directory will be a unique subdirectory within the provider's normal temporary
     * directory. If the root directory is true, then this is ignored.
     *
     * @param dir The directory path.
     *
     * @see #setIsRootDir(boolean)
     */
    public void setDirectory(String dir);

	/**
	 * Sets the value indicating if we want to use the provider temporary file system root
	 * directory as the container working directory.
	 *
	 * @param isRoot true if we want to use the working directory of the provider
	 */
	public void setIsRootDir(boolean isRoot);

    /**
     * Sets the container lifespan in seconds, measured from the time the container was created.
     * The provider should terminate the container if the container lifespan elapses.  If the
     * lifespan is zero, the container will live until it is explicitly closed by the client
     * or the contract that is using it is returned.
     *
     * @param seconds   The container lifespan in seconds.
     *
     */
    public void setLifespan(int seconds);

}
