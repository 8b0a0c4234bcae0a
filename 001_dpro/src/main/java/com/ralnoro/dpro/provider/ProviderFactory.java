package com.ralnoro.dpro.provider;

import com.ralnoro.dpro.common.InvalidProviderNameException;
import com.ralnoro.dpro.common.ProviderNotAvailableException;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ProviderFactory
{
	public static final String PROVIDER_LOCAL = "server-local";
	public static final String PROVIDER_REMOTE = "server-remote";
	private static Provider LOCAL_PROVIDER_INSTANCE = null;
	static final String _PROVIDER_BINDNAME = "Provider";
	private static final String REGEX_PROVIDER_NAME = "^[^:]+:[^:]+$";
	private static final String BUNDLE = "com.ralnoro.dpro.provider.ProviderFactory";
	private static final ResourceBundle msg = ResourceBundle.getBundle(BUNDLE);
	
	private						ProviderFactory()
	{
		super();
	}
	
	private	static Provider		createLocalProvider()
	{
		return	new ProviderImpl();
	}
	
	static public ProviderInfo      createProviderInfo(final String hostName, final int port, final boolean refreshServices, final boolean refreshServicesTypes)
   {
   	return createProviderInfo(createProviderName(hostName, port), refreshServices, refreshServicesTypes);
   }
	
	static public	ProviderInfo	createProviderInfo(final String providerName, final boolean refreshServices, final boolean refreshServicesTypes)
	{
		return	new ProviderInfoImpl(providerName, refreshServices, refreshServicesTypes);
	}
	
	/**
	 * 
	 * @param host
	 * @param port
	 * @return a string in the format of host:port
	 */
	public static final String	createProviderName(final String host, final int port)
	{
		StringBuffer	outStr = new StringBuffer();
		outStr.append(host).append(':').append(port);
		
		return	outStr.toString();
	}
	
	private synchronized static Provider	getLocalProvider()
	{
		if	(LOCAL_PROVIDER_INSTANCE == null)
		{
			LOCAL_PROVIDER_INSTANCE = createLocalProvider();
		}
		
		return	LOCAL_PROVIDER_INSTANCE;
	}
	
	public	static String		getLocalProviderName()
	{
		Provider	p = getLocalProvider();
		
		try
		{
			return	p.getProviderName();
		}
		
		catch	(RemoteException re)
		{
			return	PROVIDER_LOCAL;
		}
	}
	
	
	public	synchronized static Provider	getProvider(final String providerName)
		throws	InvalidProviderNameException
	{
	 Provider		provider = null;
	 
	    if	(isLocalProvider(providerName))
		{
			provider = getLocalProvider();
		}
		else
		{
			if (!providerName.matches(REGEX_PROVIDER_NAME)){
				String subStrKey =  "ProviderFactory.Error.ExplicitNamesUnsupported.txt";
				String s = msg.getString(subStrKey);
				throw new InvalidProviderNameException(providerName, s);
			}
			//otherwise host:port
 
			String[] hostInfo = providerName.split(":");
			if (hostInfo.length != 2){
				String s = msg.getString("ProviderFactory.Error.HostPort.txt");
				throw new InvalidProviderNameException(providerName, s);
			}
			
			String host = null;
			if (!hostInfo[0].equals(PROVIDER_REMOTE)){
			  host = hostInfo[0];
			}
			int port = 0;
			try{
			 port = Integer.parseInt(hostInfo[1]);
			} catch (NumberFormatException nfe){
				String desc = msg.getString("Error.InvalidPort.fmt.txt");
				desc = MessageFormat.format(desc, hostInfo[1]);
				throw new InvalidProviderNameException(providerName, desc);
			}
			//port -99999 denotes a provider in the same process
			try{
				if (port == -99999){
					provider = getLocalProvider();
				}
				else {
				  Registry	registry	= LocateRegistry.getRegistry(host, port);
				  provider = (Provider)registry.lookup("Provider");
				  
				}
				
			}catch (Exception e){
			   String s = msg.getString("ProviderFactory.Error.ProviderLookup.fmt.txt");
			   s = MessageFormat.format(s, e.getMessage());
			   throw new ProviderNotAvailableException(providerName, s);
			 }
		}
	
		return	provider;
	}


	public static boolean isLocalProvider(final String hostPort)
	{
		
		try{
			return	(hostPort == null						||
			  hostPort.equals(PROVIDER_LOCAL)			||
			  hostPort.endsWith		("-99999")		||
			  hostPort.equals(getLocalProvider().getProviderName()));
		}
		catch(RemoteException re){
			return	false;
		}
		
	}
	
	static synchronized void setLocalProvider(final Provider provider)
	{
		LOCAL_PROVIDER_INSTANCE = provider;
	}
	
   // Does nothing.
  public static synchronized void shutdown()
  {
  	  
  }
	
}
