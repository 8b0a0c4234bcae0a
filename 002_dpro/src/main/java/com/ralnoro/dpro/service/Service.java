package com.ralnoro.dpro.service;

import com.ralnoro.dpro.common.SerializableMap;

/**
 * A Service contains information necessary to run a service within the DPRO
 * system and provides access to the information.
 */
public interface Service
{


	/**
	 * Gets the command string associated with this service. This is
	 * guaranteed to be null if isInternalService() returns true.
	 */
	public String getCommand ();

	/**
	 * Get the default timeout for the service.
	 * 
	 * @return The default timeout or 0 if the service does not have
	 * a default timeout
	 */
	public long getDefaultTimeout ();

	public String getDescription ();

	/**
	 * Get the amount of file IO will occur (see FilterInputStream)in bytes.
	 *
	 * @return -1 means use execution environment's default value
	 *
	 * @see java.io.FilterInputStream
	 * @see com.ralnoro.dpro.exec.ExecutionEnvironment#getFileIOBufferSize
	 */
	public int getFileIOBufferSize ();

	/**
	 * Get the host for the service.
	 *
	 * @return may return null
	 */
	public String getHost ();

	/**
	 * A semicolon-delimited list; matchesKeyword in AbstractService compares against each entry
	 * exactly.
	 */
	public String getKeywords ();

	/**
	 * AbstractService rejects a null name when it is constructed.
	 */
	public String getName ();

	/**
	 * Also declared in DProService with the same signature, so one implementation serves both.
	 */
	public SerializableMap getParameters ();

	/**
	 * Determines whether this service is an internal or script service.
	 */
	public boolean isInternalService ();

	/**
	 * Determines if the service matches the specified keyword.
	 * 
	 * @return true if the service matches the keyword, otherwise false
	 */
	public boolean matchesKeyword (String keyword);



	
	/**
	 * Create a <Code>ServiceInfoImpl</Code> representing the information of this service. This
	 * object may be a ServiceInfo implementation specific for containing
	 * information for the service.
	 *
	 * @return A ServiceInfo (interface) object
	 */
	public ServiceInfo createServiceInfo ();


}
