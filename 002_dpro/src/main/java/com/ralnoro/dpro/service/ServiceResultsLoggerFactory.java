package com.ralnoro.dpro.service;

/**
 * Hands out {@link ServiceResultsLogger}s.
 */
public class ServiceResultsLoggerFactory
{
	private static final ServiceResultsLoggerFactory INSTANCE = new ServiceResultsLoggerFactory ();

	private ServiceResultsLoggerFactory ()
	{
	}

	/**
	 * Gets the singleton instance.
	 */
	public static ServiceResultsLoggerFactory getInstance ()
	{
		return INSTANCE;
	}

	/**
	 * Creates a logger that reads and writes service results as XML.
	 */
	public ServiceResultsLogger createServiceResultsLogger ()
	{
		return new ServiceResultsLoggerImpl ();
	}
}
