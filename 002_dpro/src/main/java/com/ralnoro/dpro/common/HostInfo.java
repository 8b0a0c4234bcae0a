package com.ralnoro.dpro.common;

import java.io.Serializable;

/**
 * Represents information about a machine (operating system type, version, path separator type, etc). This information
 * represents that of a single physical machine.
 */
public interface HostInfo extends Serializable
{

	/**
	 * Gets the default file encoding of the host machine this Provider is executing on.
	 * 
	 * @return the file encoding
	 * 
	 * @see com.ralnoro.dpro.provider.Provider#getHostInfo()
	 */
	String getFileEncoding();

	/**
	 * Gets the file separator that this machine uses (ie, "/" on Unix machines, "\" on Windows machines).
	 * 
	 * @return the file separator text.
	 * 
	 * @see com.ralnoro.dpro.provider.Provider#getHostInfo()
	 */
	String getFileSeparator();

	/**
	 * Gets the IP address of the machine that this Provider is executing on.
	 * 
	 * @return the IP address of the host machine this Provider is executing on.
	 * 
	 * @see com.ralnoro.dpro.provider.Provider#getHostInfo()
	 */
	String getHostIPAddress();

	/**
	 * Gets the name of the machine that this Provider is executing on.
	 * 
	 * @return the name of the host machine this Provider is executing on.
	 * 
	 * @see com.ralnoro.dpro.provider.Provider#getHostInfo()
	 */
	String getHostName();

	/**
	 * Gets the operating system architecture of the machine that this Provider is executing on.
	 * <p>
	 * The value of System.getProperty("os.arch") is used.
	 * 
	 * @return the operating system architecture of the host machine this Provider is executing on.
	 * 
	 * @see com.ralnoro.dpro.provider.Provider#getHostInfo()
	 */
	String getOSArchitecture();

	/**
	 * Gets the operating system name of the machine that this Provider is executing on.
	 * <p>
	 * The value of System.getProperty("os.name") is used.
	 * 
	 * @return the operating system name of the host machine this Provider is executing on.
	 * 
	 * @see com.ralnoro.dpro.provider.Provider#getHostInfo()
	 */
	String getOSName();

	/**
	 * Gets the operating system version of the machine that this Provider is executing on.
	 * <p>
	 * The value of System.getProperty("os.version") is used.
	 * 
	 * @return the operating system version of the host machine this Provider is executing on.
	 * 
	 * @see com.ralnoro.dpro.provider.Provider#getHostInfo()
	 */
	String getOSVersion();

	/**
	 * Gets the path separator that this machine uses (ie, ":" on Unix machines, ";" on Windows machines).
	 * 
	 * @return the path separator text.
	 * 
	 * @see com.ralnoro.dpro.provider.Provider#getHostInfo()
	 */
	String getPathSeparator();
}
