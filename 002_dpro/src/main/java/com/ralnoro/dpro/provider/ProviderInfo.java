package com.ralnoro.dpro.provider;

import com.ralnoro.dpro.common.HostInfo;
import com.ralnoro.dpro.contract.ContractInfo;
import com.ralnoro.dpro.service.ServiceInfo;

import java.io.Serializable;

/**
 * Provides information about a provider. A provider can be obtained
 * by specifying the provider as a host name and port, or object name
 * that identifies the provider name.  Information is not "live;" it is
 * refreshed whenever a ProviderInfo instance is created or explicitly
 * via the {@link #refresh(boolean, boolean)} method.
 *
 * @see ProviderFactory#createProviderInfo
 */
public interface ProviderInfo extends Serializable, Comparable {
    
  /** 
   * Returns information about the host system on which 
   * the Provider is running. 
   * 
   * @return host information record
   */
  public HostInfo getHostInfo ();

  /**
   * Returns the port number on the provider host being listened to
   * for requests.
   *
   * @return the port number on the provider host being listened to
   *         for requests
   */
  public int getPort ();
  
  /**
   * Returns the DPRO version used to build the provider.
   *
   * @return The DPRO version used to build the provider.
   */
  public String getProviderBuildVersion ();

  /**
   * Returns the version of DPRO that the remote provider is running.
   *
   * @return The version of DPRO that the remote provider is running.
   */
  public String getProviderDPROVersion ();

  /**
   * Returns the provider name.
   * 
   * @return the provider name
   * 
   * @see Provider#getProviderName()
   */
  public String getProviderName ();

  /**
   * Returns information about each of the services on the provider.
   * 
   * @return service information records
   */
  public ServiceInfo[] getServiceInfos ();

  /**
   * Returns information about contracts that are stored by the provider.
   * 
   * @return stored contract information records
   */
  public ContractInfo[] getStoredContractInfos ();

  /**
   * Returns the provider's up time.
   * 
   * @return The up time.
   * 
   * @see Provider#getUpTime()
   */
  public long getUpTime ();

  /**
   * Returns whether the provider is available.
   *
   * <strong>Note:</strong> This value should only be considered to be current
   * as of the creation time for this object or the most recent time that
   * the {@link #refresh} method was called.
   *  
   * @return <code>true</code> if the provider is available
   */
  public boolean isAvailable ();

  /**
   * Causes the information contained within the ProviderInfo
   * object to be updated, including whether the provider is available.
   *
   * @param  doServiceInfos  whether to refresh service information
   * @param  doContractInfos whether to refresh stored contract information
   *
   * @return true if provider now is available
   */
  public boolean refresh (boolean doServiceInfos, boolean doContractInfos);

}
