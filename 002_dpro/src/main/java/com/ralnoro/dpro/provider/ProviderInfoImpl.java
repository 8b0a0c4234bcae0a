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
 */
class ProviderInfoImpl implements ProviderInfo, Serializable
{
  /**
   * The provider name is the only field used by compareTo, equals and hashCode.
   */
  private String  providerName;
  private HostInfo         hostInfo;
  private int         port;
  private boolean         available;
  private ContractInfo[] storedContractInfos;
  private ServiceInfo[] serviceInfos;
  private String dproVersionString;
  private String buildVersionString;
  private long upTime;

  /** DPRO version is unknown. */
  private static final String UNKNOWN = Provider.BUILD_VERSION_UNKNOWN;

  /** Pseudo-port indicating unknown port number. */
  private static final int UNKNOWN_PORT = -1;

  /** Pseudo-up time indicating unknown time. */
  private static final long UNKNOWN_UPTIME = -1L;

  private static final long serialVersionUID = 1L;
  
  /**
   * Creates a ProviderInfo object that represents a provider running on the
   * specified host and port.
   *
   * <strong>Note:</strong> information is refreshed immediately. Exceptions are
   * not thrown if the information cannot be determined, which will result in
   * the available flag being false.
   *
   * @param  hostName  host name
   * @param  port      port
   * @param  doServices     whether to fetch service information
   * @param  doContracts    whether to fetch stored contract information
   *
   */
  public ProviderInfoImpl (String hostName, int port, boolean doServices, boolean doContracts)
  {
    // The port is set to unknown first so refreshImpl takes it from the provider. hostName and
    // port are used only to build the name.
    setPort(UNKNOWN_PORT);
    setUpTime(UNKNOWN_UPTIME);
    
    refreshImpl(ProviderFactory.createProviderName(hostName, port), doServices, doContracts);
  }

  /**
   * Creates a ProviderInfo object that represents a provider identified by the
   * specified name.
   *
   * <strong>Note:</strong> information is refreshed immediately. Exceptions are
   * not thrown if the information cannot be determined, which will result in
   * the available flag being false.
   *
   * @param  providerName  the provider name
   * @param  doServices    whether to fetch service information
   * @param  doContracts   whether to fetch stored contract information
   *
   */
  public ProviderInfoImpl (String providerName, boolean doServices, boolean doContracts)
  {
    // upTime is not preset here because refreshImpl resets it to unknown anyway.
    setPort(UNKNOWN_PORT);
    
    refreshImpl(providerName, doServices, doContracts);
  }

  public int compareTo (Object obj) {
  	// Objects that are not a ProviderInfo compare as -1, so equals returns false for them.
  	// Ordering is by provider name string.
  	int val = -1;
    
    if (obj instanceof ProviderInfo) {
    	ProviderInfo info = (ProviderInfo)obj;
    	val = providerName.compareTo( info.getProviderName() );
    }
    return val;
  }
	
  public boolean equals (Object obj) {
    return compareTo(obj) == 0;
  }

  public HostInfo getHostInfo () {
	  return hostInfo;
  }

  /**
   * @return Returns the port.
   */
  public int getPort() {
    return port;
  }

	/**
	 * @return the DPRO version used to build the provider
	 */
	public String getProviderBuildVersion () {
    return buildVersionString;
  }
	
  public String getProviderDPROVersion () {
    return dproVersionString;
  }

  public String getProviderName () {
    return providerName;
  }

  public ServiceInfo[] getServiceInfos () {
  	    // Returns the stored array itself, which is null when services were not fetched or the
  	    // last refresh failed.
  	    return serviceInfos;
  }
  
  public ContractInfo[] getStoredContractInfos () {
    // Returns a new array on every call and an empty one rather than null; the ContractInfo
    // elements are shared, not copied.
    int count = storedContractInfos == null ? 0 : storedContractInfos.length;
    ContractInfo[] infos = new ContractInfo[count];
    for ( int i=0; i < count; ++i ) {
      infos[i] = storedContractInfos[i];
    }
    return infos;
  }

  public long getUpTime () {
    return upTime;
  }
  
  public int hashCode () {
    int code = providerName == null ? 0 : providerName.hashCode();
    return code;
  }

  public boolean isAvailable () {
	  return available;
  }
  
  public boolean refresh (boolean doServiceInfos, boolean doContractInfos) {
    return refreshImpl(getProviderName(), doServiceInfos, doContractInfos);
  }
  
  protected boolean refreshImpl (String providerName, boolean doServices, boolean doContracts) {
    // Per-refresh values are reset first so a failed refresh cannot leave stale data. hostInfo and
    // port are kept and are fetched only while still unknown.
    this.providerName        = providerName;
    setProviderBuildVersion(ProviderInfoImpl.UNKNOWN);  // if not unknown, then set below
    setUpTime(UNKNOWN_UPTIME);  // if not unknown, then set below
    setServiceInfos(null);  // will be set below
    setStoredContractInfos(null);  // will be set below

    Provider provider;
    
    // Attempt to retrieve information directly from provider
    try {
      // Can throw for a bad name or an unreachable provider; both cases land in the catch below.
      provider = ProviderFactory.getProvider(providerName);
      if (hostInfo == null) {
        setHostInfo(provider.createHostInfo());
      }
	    if (port == UNKNOWN_PORT) {
	      setPort(provider.getPort());
      }
      setProviderDPROVersionString(provider.getProviderDPROVersion());

      if (doServices) {
        setServiceInfos(provider.getServiceInfosMatchingKeywords(null));
      }
      if (doContracts) {
        setStoredContractInfos(provider.getStoredContractInfosMatchingKeywords(null));
      }

      // Build version and up time are fetched after available is set; if either call throws, the
      // catch sets available back to false.
      setAvailable(true);
      setProviderBuildVersion(provider.getProviderBuildVersion());
      setUpTime(provider.getUpTime());   
    }
    catch (Exception e) {
        // Attempt to resolve port only; host and DPRO version string will remain unknown
        // because have no further way to resolve
        if (port == UNKNOWN_PORT) {
          // Fallback port from the name: "hostA:1099" gives 1099. A name with no colon, or a
          // non-numeric port, leaves the port at -1.
          int colon = providerName.indexOf(':');
          if (colon > -1) {
              try {
                  int p = Integer.parseInt(providerName.substring(colon+1));
                  setPort(p);
              } catch (Exception useUnknownPort) {
              }
          }
        }
      
        // The build version was already reset to unknown at the top, so only the DPRO version
        // needs resetting here.
        setProviderDPROVersionString(ProviderInfoImpl.UNKNOWN);
        setAvailable(false);
    }

    return isAvailable();
  }

  /**
   * @param available The available to set.
   */
  public void setAvailable(boolean available) {
    this.available = available;
  }
  
  /**
   * @param hostInfo The hostInfo to set.
   */
  public void setHostInfo(HostInfo hostInfo) {
    this.hostInfo = hostInfo;
  }
  
  /**
   * @param port The port to set.
   */
  public void setPort(int port) {
    this.port = port;
  }
  
  /**
   * @param version The version string to set.
   */
  public void setProviderBuildVersion(String version) {
    buildVersionString = version;
  }
  
  /**
   * @param dproVersionString The dproVersionString to set.
   */
  public void setProviderDPROVersionString(String dproVersionString) {
    this.dproVersionString = dproVersionString;
  }

  /**
   * @param infos The serviceInfos to set.
   */
  public void setServiceInfos(ServiceInfo[] infos) {
    this.serviceInfos = infos;
  }
  
  /**
   * @param infos The storedContractInfos to set.
   */
  public void setStoredContractInfos(ContractInfo[] infos) {
    this.storedContractInfos = infos;
  }

  /**
   * @param upTime The upTime to set.
   */
  public void setUpTime(long upTime) {
    this.upTime = upTime;
  }
  
  public String toString () {
    
    return "[ProviderInfoImpl:" +
	" available="               + isAvailable() +
	"; providerName="           + getProviderName() +
	"; providerDPROVersion="    + getProviderDPROVersion () +
	"; providerBuildVersion="   + getProviderBuildVersion () +
	"; hostName="               + (getHostInfo() == null ? null : getHostInfo().getHostIPAddress()) +
  "; hostIP="                 + (getHostInfo() == null ? null : getHostInfo().getHostIPAddress()) +
  "; hostOSName="             + (getHostInfo() == null ? null : getHostInfo().getOSName()) +
  "; hostOSVersion="          + (getHostInfo() == null ? null : getHostInfo().getOSVersion()) +
  "; hostOSArchitecture="     + (getHostInfo() == null ? null : getHostInfo().getOSArchitecture()) +
	"; upTime="                 + getUpTime() +
	"]";
  }
  
}
