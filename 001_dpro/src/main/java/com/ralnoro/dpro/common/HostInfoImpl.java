package com.ralnoro.dpro.common;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.Charset;

/**
 * The default implementation for {@link HostInfo}.
 */
public class HostInfoImpl implements HostInfo,Serializable
{
  /**
   * Creates a new instance; the operating system, separator and encoding
   * values are taken from the running virtual machine.
   * @param hostName
   * the host name
   * @param hostIPAddress
   * the host's IP address
   */
  public HostInfoImpl(String hostName,String hostIPAddress)
  {
    this.hostName = hostName;
    this.hostIPAddress = hostIPAddress;
    // These values are captured once, from the JVM that runs the constructor. After serialization
    // they still describe that JVM, not the receiving one.
    osArch = System.getProperty("os.arch");
    osName = System.getProperty("os.name");
    osVersion = System.getProperty("os.version");
    // Stored as strings, for example "/" and ":" on Unix-like systems.
    fileSeparator = File.separator;
    pathSeparator = File.pathSeparator;
    // The name of the default charset, for example "UTF-8".
    fileEncoding = Charset.defaultCharset().name();
  }

  /**
   * {@inheritDoc}
   */
  public String getFileEncoding()
  {
    return fileEncoding;
  }

  /**
   * {@inheritDoc}
   */
  public String getFileSeparator()
  {
    return fileSeparator;
  }

  /**
   * {@inheritDoc}
   */
  public String getHostIPAddress()
  {
    return hostIPAddress;
  }

  /**
   * {@inheritDoc}
   */
  public String getHostName()
  {
    return hostName;
  }

  /**
   * {@inheritDoc}
   */
  public String getOSArchitecture()
  {
    return osArch;
  }

  /**
   * {@inheritDoc}
   */
  public String getOSName()
  {
    return osName;
  }

  /**
   * {@inheritDoc}
   */
  public String getOSVersion()
  {
    return osVersion;
  }

  /**
   * {@inheritDoc}
   */
  public String getPathSeparator()
  {
    return pathSeparator;
  }

  private String hostName;
  private String hostIPAddress;
  private String osArch;
  private String osName;
  private String osVersion;
  private String fileSeparator;
  private String pathSeparator;
  private String fileEncoding;

  private static final long serialVersionUID = 1L;
}
