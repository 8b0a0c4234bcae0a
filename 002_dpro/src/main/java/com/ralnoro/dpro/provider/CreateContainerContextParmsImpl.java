package com.ralnoro.dpro.provider;

import java.io.Serializable;

/**
 * Provides a simple implementation of the {@link CreateContainerContextParms} interface.  
 *
 * 
 */
public class CreateContainerContextParmsImpl implements CreateContainerContextParms, Serializable {
    /**
     * directory relative to the provider work root directory
     */
	private String dir;

	/**
	 * Indicates if we want to use the provider root dir
	 */
	private boolean isRootDir;
	
    /**
     * container lifespan
     */
    private int lifespan;

    /**
     * Stays null until set; null means the client version is unknown.
     */
    private String clientVersion;
    /**
     * Defaults to 0 until setContractSessionID is called.
     */
    private long contractSessionID;
    private String contractID;

    /**
     * Kept fixed so serialized instances exchanged with peers still deserialize; changing it
     * breaks that exchange.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new CreateContainerContextParmsImpl object.
     */
    public CreateContainerContextParmsImpl () {
        // Delegates with null, so a default-constructed object reports an unknown client version.
        this(null);
    }
    
    /**
     * Creates a new CreateContainerContextParmsImpl object.
     * 
     * @param  clientDPROVersion  The version of the client;
     *                            null indicates unknown
     */
    public CreateContainerContextParmsImpl (String clientDPROVersion) {
        setClientDPROVersion(clientDPROVersion);
    }
    
    /**
     * Returns the version of the client.
     *
     * @return The version of the client; null indicates unknown.
     */
    public String getClientDPROVersion () {
        return clientVersion;
    }

	/**
	 * Gets the contract ID.
	 *
	 * @return The contract Id
	 *
	 */
	public String getContractID() {
		return this.contractID;
	}

	/**
	 * Gets the contract session ID.
	 *
	 * @return The contract session Id
	 *
	 */
	public long getContractSessionID() {
		return this.contractSessionID;
	}

    /**
     * Gets the directory in the temporary file system to use as the container's working directory.  If
     * empty, the new working directory will be a unique subdirectory within the provider's normal temporary
     * directory. If the root directory is true, then this is ignored.
     *
     * @return The directory path.
     */
    public String getDirectory() {
        // Directory and root flag are stored independently; setting one never clears the other, so
        // the reader decides which one wins.
        return dir;
    }

	/**
	 * Gets the value indicating if we want to use the provider temporary file system root
	 * directory as the container working directory.
	 *
	 * @return true if we want to use the working directory of the provider
	 */
	public boolean getIsRootDir () {
		return this.isRootDir;
	}

	/**
     * Gets the container lifespan in seconds, measured from the time the container was created.
     * The provider should terminate the container if the container lifespan elapses.  If the
     * lifespan is zero, the container will live until it is explicitly closed by the client
     * or the contract that is using it is returned.
     *
     * @return  The container lifespan in seconds.
     */
    public int getLifespan() {
        // No range check is made, so a negative value set earlier is returned as given; 0 means no
        // lifespan limit.
        return lifespan;
    }

	/**
	 * Sets the client DPRO version.
	 *
	 * @param version The version of the client
	 *
	 */
	public void setClientDPROVersion (String version) {
	    this.clientVersion = version;
	}

	/**
	 * Sets the contract ID.
	 *
	 * @param value The contract Id
	 *
	 */
	public void setContractID(String value) {
		this.contractID = value;
	}

	/**
	 * Sets the contract session ID.
	 *
	 * @param value The contract session Id
	 *
	 */
	public void setContractSessionID(long value) {
		this.contractSessionID = value;
	}

    /**
     * Sets the directory in the temporary file system to use as the container's working directory.
     * If empty, the new working directory will be a unique subdirectory within the provider's normal temporary
     * directory.
     *
     * @param dir The directory path.
     */
    public void setDirectory(String dir) {
        this.dir = dir;
    }

	/**
	 * Sets the value indicating if we want to use the provider temporary file system root
	 * directory as the container working directory.
	 * 
	 * @param value true if we want to use the working directory of the provider
	 */
	public void setIsRootDir(boolean value ) {
		this.isRootDir = value;
	}

	/**
     * Sets the container lifespan in seconds, measured from the time the container was created.
     * The provider should terminate the container if the container lifespan elapses.  If the
     * lifespan is zero, the container will live until it is explicitly closed by the client
     * or the contract that is using it is returned.
     *
     * @param lifespan   The container lifespan in seconds.
     */
    public void setLifespan(int lifespan) {
        this.lifespan = lifespan;
    }

    /**
     * Returns a string representation of this object.
     * 
     * @return   string representation of object
     */
    public String toString () {
        // Built from the getters, so subclass overrides show up; unset strings print as "null".
        return "[CreateContainerContextParmsImpl: clientDPROVersion=" + getClientDPROVersion() + "; contractID=" +
            getContractID() + "; contractSessionID=" + getContractSessionID() + "; directory=" + getDirectory() + "; lifeSpan=" + getLifespan() +
            "; rootDir=" + getIsRootDir() + "]";
    }

}
