package com.ralnoro.dpro.common;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.Charset;

/**
 * Represents information about a machine (operating system type, version, path separator type, etc). This information
 * represents that of a single physical machine.
 */
public class HostInfoImpl implements HostInfo, Serializable
{

	// The name of the host machine
	private String hostName;
	// The IP address of the host machine
	private String hostIPAddress;
	// The name of the OS architecture
	private String osArch;
	// The name of the OS
	private String osName;
	// The version of the OS
	private String osVersion;
	// The host machine file separator. ie, "/" on Unix machines.
	private String fileSeparator;
	// The host machine path separator. ie, ":" on Unix machines.
	private String pathSeparator;
	// The name of the default charset
	private String fileEncoding;

	/**
	 * Kept at 1 because instances are serialized; change it only when the serialized fields change
	 * incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new instance of this class, reading the OS information of the current machine.
	 * 
	 * @param hostName the name of the host machine
	 * @param hostIPAddress the IP address of the host machine
	 * 
	 * @see com.ralnoro.dpro.provider.Provider#getHostInfo()
	 */
	public HostInfoImpl(String hostName, String hostIPAddress)
	{
		// Name and address come from the caller; the remaining fields are read from the JVM
		// running this constructor.
		this.hostName = hostName;
		this.hostIPAddress = hostIPAddress;

		// Save these values once, so the getters only return them.

		osArch = System.getProperty("os.arch");
		// Captured at construction, so after serialization to another machine the values still
		// describe the host that created the object.
		osName = System.getProperty("os.name");
		osVersion = System.getProperty("os.version");
		fileSeparator = File.separator;
		pathSeparator = File.pathSeparator;

		// Use the platform's default charset.
		fileEncoding = Charset.defaultCharset().name();
	}

	public String getFileEncoding()
	{
		return fileEncoding;
	}

	public String getFileSeparator()
	{
		return fileSeparator;
	}

	public String getHostIPAddress()
	{
		return hostIPAddress;
	}

	public String getHostName()
	{
		return hostName;
	}

	public String getOSArchitecture()
	{
		return osArch;
	}

	public String getOSName()
	{
		return osName;
	}

	public String getOSVersion()
	{
		return osVersion;
	}

	public String getPathSeparator()
	{
		return pathSeparator;
	}
}
