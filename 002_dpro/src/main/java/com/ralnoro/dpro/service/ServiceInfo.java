package com.ralnoro.dpro.service;

import java.io.Serializable;

/**
 * The client-visible description of a service registered with a provider.
 *
 * @see Service#createServiceInfo()
 */
public interface ServiceInfo extends Serializable
{
	/**
	 * Gets the command string associated with the service.
	 *
	 * @return the command, or null for an internal service
	 */
	public String getCommand ();

	/**
	 * Gets the default timeout of the service, in seconds.
	 *
	 * @return the default timeout, or 0 if the service has none
	 */
	public long getDefaultTimeout ();

	/**
	 * Gets the description of the service.
	 *
	 * @return the description, or null if none
	 */
	public String getDescription ();

	/**
	 * Gets the name of the host (provider) that runs the service.
	 *
	 * @return the host, may be null
	 */
	public String getHost ();

	/**
	 * Gets the keywords of the service. Each keyword, as separated by
	 * semicolons, is one element that the keyword array passed to
	 * {@link #matchesKeywords(String[])} is matched against.
	 *
	 * @return a semicolon delimited string containing the keywords, or null
	 */
	public String getKeywords ();

	/**
	 * Gets the name of the service.
	 */
	public String getName ();

	/**
	 * Determines whether the service is an internal service.
	 */
	public boolean isInternalService ();

	/**
	 * Determines whether the service matches any of the given keywords.
	 * Matching is case-insensitive, and a given keyword matches a keyword of
	 * the service that starts with it.
	 *
	 * @param keywords the keywords to match
	 * @return true if one of the keywords matches, otherwise false
	 */
	public boolean matchesKeywords (String[] keywords);
}
