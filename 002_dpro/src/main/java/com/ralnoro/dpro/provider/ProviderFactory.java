package com.ralnoro.dpro.provider;

import com.ralnoro.dpro.common.InvalidProviderNameException;
import com.ralnoro.dpro.common.ProviderNotAvailableException;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/** 
 * Obtains Provider objects by provider name. The local provider is
 * created on first use; other providers are looked up in the RMI
 * registry on the named host and port.
 *
 */
public class ProviderFactory {
	/** Provider name indicating the local provider. **/
	public static final String PROVIDER_LOCAL = "server-local";

	/** Host name in a provider name indicating that the RMI registry on the local host is used. **/
	public static final String PROVIDER_REMOTE = "server-remote";

	/**
	 * Created lazily. It is read and written only inside static synchronized methods, so all
	 * access holds the class lock.
	 */
	private static Provider LOCAL_PROVIDER_INSTANCE;
	
	/** Name under which a provider is bound in the RMI registry. */
  static final String _PROVIDER_BINDNAME = "Provider"; //$NON-NLS-1$

  /** Regular expression for a valid provider name. */
  private static final String REGEX_PROVIDER_NAME = "^[^:]+:[^:]+$";

  /** Resource bundle. */
  private static final String BUNDLE = "com.ralnoro.dpro.provider.ProviderFactory";
  
  /**
   * Loaded during class initialization; if the bundle is missing, ProviderFactory itself fails to
   * load.
   */
  private static final ResourceBundle msg = ResourceBundle.getBundle(BUNDLE);

	/**
   * Private constructor needed to suppress generation of default
   * one to limit usage of this class to static methods.<p>
   *
   *                               
   */
  private ProviderFactory () {
    super();
  }

  /**
   * Creates a local Provider.
   * 
   * @return   Provider  the new Provider object
   */
  private static Provider createLocalProvider () {
	
    return new ProviderImpl();
  }
	
 	/**
   * Creates a ProviderInfo object for a host and port.
   * 
   * @param hostName       the host name
   * @param port           the port
   * @param doServices     whether to fetch service information
   * @param doContracts    whether to fetch stored contract information
   * @return     the ProviderInfo object
   * 
   */
  public static ProviderInfo createProviderInfo (String hostName, int port, 
													boolean doServices, boolean doContracts) {
	
    return createProviderInfo(createProviderName(hostName, port), doServices, doContracts);
  }
	
  /**
   * Creates a ProviderInfo object for a provider name.
   * 
   * @param providerName   the provider name in the form host:port
   * @param doServices     whether to fetch service information
   * @param doContracts    whether to fetch stored contract information
   * @return     the ProviderInfo object
   * 
   * @see ProviderFactory#createProviderName
   */
  public static ProviderInfo createProviderInfo (String providerName, 
	  boolean doServices, boolean doContracts) {
	
    return new ProviderInfoImpl(providerName, doServices, doContracts);
  }

  /**
   * Returns the provider name for the specified host name and port.
   *
   * @param hostName  the host name
   * @param port      the port
   *
   * @return the provider name for the host name and port
   *
   * @see  Provider#getProviderName
   */
  public static final String createProviderName (String hostName, int port) {

  	// For example, ("hostA", 1099) gives "hostA:1099". The host is not escaped, and a host
  	// containing ':' later fails the provider name pattern.
  	return (hostName + ':' + port);
  }

  /** 
   * Returns the local Provider object. If a local Provider
   * does not exist, one will be created.
   *
   * @return a local Provider
   */
  private static synchronized Provider getLocalProvider () {
  	
  	// Runs under the class lock, so concurrent first calls still create only one local provider.
  	if (LOCAL_PROVIDER_INSTANCE == null) {
  		LOCAL_PROVIDER_INSTANCE = createLocalProvider();
  	}
  	return LOCAL_PROVIDER_INSTANCE;
  }

  /**
   * Returns the fully qualified local provider name.
   * 
   * @return the provider name in the form <host>:<port>, or PROVIDER_LOCAL if it cannot be determined
   * 
   * @see  #getProvider(String)
   */
  public static String getLocalProviderName () {  	

    try {
		      return getLocalProvider().getProviderName();
		} catch (RemoteException re) {
		      // If the local provider cannot report its name, the generic local name is returned
		      // instead of failing.
		      return PROVIDER_LOCAL;
		}
  }

	/**
	 * Returns the provider associated with the specified provider name.
	 * If the specified provider name is local, the local provider object
	 * is returned. Otherwise, the provider is looked up in the RMI registry
	 * on the named host and port.
	 *
	 * @param providerName The provider name. If null, "server-local", or "host:-99999", 
	 *        the local provider is returned.
	 *
	 * @return The Provider whose name matches the specified provider name.
	 * 
	 * @exception ProviderNotAvailableException  if the remote or local provider could not be
	 *                                           be obtained for any reason
	 * @exception InvalidProviderNameException   if the provider name is not in the form host:port
	 *                                           or has an invalid port
	 *
	 * @see  #getLocalProvider() 
	 */
	public static synchronized Provider getProvider (String providerName) throws InvalidProviderNameException {

    Provider provider = null;

    // Null and local names are handled first, so providerName is known to be non-null when
    // matches() runs below.
    if (isLocalProvider(providerName)) {
		  provider = getLocalProvider();
    } else if (!providerName.matches(REGEX_PROVIDER_NAME)) {
      String s = msg.getString("ProviderFactory.Error.ExplicitNamesUnsupported.txt");
      throw new InvalidProviderNameException(providerName, s);
    } else {
      String[] hostInfo = providerName.split(":"); //$NON-NLS-1$
      if (hostInfo.length != 2)
    	{
        String s = msg.getString("ProviderFactory.Error.HostPort.txt");
      	throw new InvalidProviderNameException(providerName, s);
      }
      String host = null;
      // For PROVIDER_REMOTE the host stays null, and LocateRegistry then uses the local host.
      if (!hostInfo[0].equals(ProviderFactory.PROVIDER_REMOTE))  // hostname
    	{
    		host = hostInfo[0];
    	}

		  int port = 0;
		  try
		    {
		      // A non-numeric port such as "h:abc" becomes an InvalidProviderNameException whose
		      // message includes the bad text.
		      port = Integer.parseInt(hostInfo[1]);  // port
		    }
			catch (NumberFormatException nfe)
			  {
				String desc = msg.getString("Error.InvalidPort.fmt.txt");  
				desc = MessageFormat.format(desc, hostInfo[1]);
				throw new InvalidProviderNameException(providerName, desc);
			  }
			try {
  		  if (port == -99999) {
  			  provider = ProviderFactory.getLocalProvider();
  		  } else {
			    // getRegistry does not contact the registry; the lookup does. Any failure there,
			    // including a wrong bound type, is reported as ProviderNotAvailableException.
			    Registry registry = LocateRegistry.getRegistry(host, port);
	        provider = (Provider)registry.lookup(_PROVIDER_BINDNAME);
  		  }
			}  catch (Exception e) {
        String s = msg.getString("ProviderFactory.Error.ProviderLookup.fmt.txt");
				s = MessageFormat.format(s, e.getMessage());
				throw new ProviderNotAvailableException(providerName, s);
			}
	  }
	  return provider;
	}
	
	/**
	 * Returns an indicator that the provider is local to this server i.e. 
	 * executes within the same JVM.
	 * 
	 * @param hostPort the provider name
	 * @return true if a local provider
	 * @see #getProvider 
	 * @see #PROVIDER_LOCAL
	 * @see #PROVIDER_REMOTE
	 * @see Provider#getProviderName
	 */
	public static boolean isLocalProvider(String hostPort) {
		// Evaluating the last condition creates the local provider if none exists yet. Any name
		// ending in "-99999" counts as local, not only "host:-99999".
		boolean result = true;
		try {
			if (hostPort == null
					|| hostPort.equals(ProviderFactory.PROVIDER_LOCAL)
					|| hostPort.endsWith("-99999") // implicitly local
					|| hostPort.equals(getLocalProvider().getProviderName())) {
				;
			} else
				result = false;
		} catch (RemoteException re) {
			result = false;
		}
		return result;
	}

  /**
   * Sets the local provider.
   * 
   * @param provider the Provider object
   */
  static synchronized void setLocalProvider (Provider provider) {
	
	// Replaces the shared instance; passing null makes the next getLocalProvider call create a new
	// one.
	LOCAL_PROVIDER_INSTANCE = provider;
  }

  /** Does nothing. */
   public static synchronized void shutdown () {
  }
    
}
