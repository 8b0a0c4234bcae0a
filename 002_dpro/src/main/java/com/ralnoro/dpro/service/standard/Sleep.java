package com.ralnoro.dpro.service.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.service.AbstractInternalService;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.dpro.service.ServiceResultsImpl;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Simple service that waits for some period of time
 */
public class Sleep extends AbstractInternalService
{
	/** Internal name */
	public static final String SERVICE_NAME = "Sleep";

	/** Parameter, the number of hours to sleep */
	public static final String PARAM_HOURS = "hours";

	/** Parameter, the number of milliseconds to sleep */
	public static final String PARAM_MILLISECONDS = "milliseconds";

	/** Parameter, the number of minutes to sleep */
	public static final String PARAM_MINUTES = "minutes";

	/** Parameter, the number of seconds to sleep */
	public static final String PARAM_SECONDS = "seconds";

	/** Parameter, set to true to fail when this service is interrupted prematurely */
	public static final String PARAM_FAIL_ON_ERROR = "failOnError";

	/** Error Message Bundle */
	private static final String MSG = "com.ralnoro.dpro.service.standard.Sleep";

	//-------------------------------------------------------------------------

	/**
	 * Ctor
	 */
	public Sleep()
	{
		super(SERVICE_NAME);
	}

	/**
	 * Return the error bundle for this class.
	 * @return ResourceBundle which handles the localized messages for this class
	 */
	private ResourceBundle getErrorBundle()
	{
		return ResourceBundle.getBundle(MSG);
	}

	/**
	 * Convenience method to get a numeric value from the parameters list. The value must be an integer and not less
	 * than zero.
	 * @param param The parameter name to check
	 * @return The long integer, or zero (0) if the parameter does not exist. Otherwise, the value of the
	 * named parameter
	 */
	private long getIntegerValue(String param) throws ServiceFailedException
	{
		// A missing parameter counts as zero milliseconds.
		long val = 0;
		String strVal = (String) getParameter(param);
		if (strVal != null)
		{
			try
			{
				val = Long.parseLong(strVal);
				// Negative values get the same error as unparsable text.
				if (val < 0)
				{
					ResourceBundle msg = getErrorBundle();
					String desc = msg.getString("Error.IntegerExpected.fmt.txt");
					desc = MessageFormat.format(desc, param);
					throw new ServiceFailedException(desc);
				}//if
			}//try
			catch (NumberFormatException nfe)
			{
				ResourceBundle msg = getErrorBundle();
				String desc = msg.getString("Error.IntegerExpected.fmt.txt");
				desc = MessageFormat.format(desc, param);
				throw new ServiceFailedException(desc);
			}//catch
		}//if
		return val;
	}//getIntegerValue

	//-------------------------------------------------------------------------
	// Abstract IService Methods
	//-------------------------------------------------------------------------

	@Override
	protected ServiceResults runServiceImpl(ContainerContext container, Logger logger) throws ServiceFailedException
	{
		// Null parameters treated as zero
		long sleepTime = 0;

		// Compute total time, in milliseconds
		sleepTime += getIntegerValue(PARAM_MILLISECONDS);
		// Values are longs, so the products are computed in long arithmetic. For example,
		// seconds=5 and minutes=2 give 5,000 + 120,000 = 125,000 ms.
		sleepTime += (getIntegerValue(PARAM_SECONDS) * 1000);
		sleepTime += (getIntegerValue(PARAM_MINUTES) * 1000 * 60);
		sleepTime += (getIntegerValue(PARAM_HOURS) * 1000 * 60 * 60);

		// Go asleep
		try
		{
			// A total of zero, meaning no time parameters, returns at once.
			Thread.sleep(sleepTime);
		}//try
		catch (InterruptedException ie)
		{
			// By default an interrupted sleep just ends early, and the service reports success.
			boolean failOnError = getBooleanParameter(PARAM_FAIL_ON_ERROR, false);
			if (failOnError)
			{
				ResourceBundle msg = getErrorBundle();
				String desc = msg.getString("Error.Interrupted.txt");
				throw new ServiceFailedException(desc, ie);
			}//if
		}//catch

		// Format the results and return
		int rc = 0;
		// The return code is always 0; failures surface only as exceptions.
		ServiceResultsImpl results = new ServiceResultsImpl(createServiceInfo(), container, rc);
		return results;
	}//runServiceImpl
}//class
