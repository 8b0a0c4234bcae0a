package com.ralnoro.dpro.service.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.InvalidProviderNameException;
import com.ralnoro.dpro.common.ProviderNotAvailableException;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.service.AbstractInternalService;
import com.ralnoro.dpro.service.ServiceInfo;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.dpro.service.ServiceResultsImpl;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Simple service that returns 0 return code if a target DProServer node is available, 1 otherwise
 */
public class PingDProServer extends AbstractInternalService
{
	/** Internal name */
	public static final String SERVICE_NAME = "PingDProServer";

	/** Parameter, the name of the dproserver provider */
	public static final String PARAM_SERVER = "server";

	/** Return code, if dproserver provider is available */
	public static final int RC_AVAILABLE = 0;

	/** Return code, if dproserver provider is not available */
	public static final int RC_UNAVAILABLE = 1;

	/** Error Message Bundle */
	public static final String MSG = "com.ralnoro.dpro.service.standard.PingDProServer";

	//-------------------------------------------------------------------------

	/**
	 * Ctor
	 */
	public PingDProServer()
	{
		super(SERVICE_NAME);
	}

	/**
	 * Return the error bundle for this class.
	 * @return ResourceBundle which handles the localized messages for this class
	 */
	protected ResourceBundle getErrorBundle()
	{
		return ResourceBundle.getBundle(MSG);
	}

	//-------------------------------------------------------------------------
	// Abstract IService Methods
	//-------------------------------------------------------------------------

	@Override
	protected ServiceResults runServiceImpl(ContainerContext container, Logger logger) throws ServiceFailedException
	{
		// Starts as unavailable. Only a getProvider call that returns without throwing changes it.
		int available = RC_UNAVAILABLE;
		final String providerName = (String) getParameter(PARAM_SERVER);
		try
		{
			// The provider itself is discarded; the call only probes availability. A
			// ProviderNotAvailableException leaves RC_UNAVAILABLE, and the service still succeeds
			// with return code 1.
			ProviderFactory.getProvider(providerName);
			available = RC_AVAILABLE;
		}//try
		catch (ProviderNotAvailableException pnae)
		{
		}//catch
		catch (InvalidProviderNameException ipne)
		{
			// An unknown provider name is treated as a configuration error and fails the service,
			// instead of being reported as unavailable.
			ResourceBundle msg = getErrorBundle();
			String desc = msg.getString("Error.InvalidProviderName.fmt.txt");
			desc = MessageFormat.format(desc, providerName);
			throw new ServiceFailedException(desc, ipne);
		}//catch
		ServiceInfo info = createServiceInfo();
		ServiceResultsImpl res;
		res = new ServiceResultsImpl(info, container);
		res.setReturnCode(available);
		return res;
	}//runServiceImpl
}//class
