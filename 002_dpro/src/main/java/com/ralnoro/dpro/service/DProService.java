package com.ralnoro.dpro.service;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.common.ServiceFailedException;

import java.util.logging.Logger;

/**
 * A DProService contains information necessary to run a service within the
 * DPRO system and provides access to the information.
 */
public interface DProService extends Service {

	/**
	 * Keys and values are plain Objects, but AbstractService's parameter helpers cast values to
	 * String.
	 */
	public void addParameter (Object key, Object value);

	public Object getParameter (Object key);

	public SerializableMap getParameters ();

	/**
	 * Executes the service.
	 */
	public ServiceResults runService (ContainerContext container, Logger logger)
			throws ServiceFailedException;

	/**
	 * Set the default timeout for the service.
	 * 
	 * @param defaultTimeout The default timeout
	 */
	public void setDefaultTimeout (long defaultTimeout);

	public void setDescription (String description);

	/**
	 * Set the amount of file IO will occur (see FilterInputStream)in bytes
	 * 
	 * @param size -1 means use execution environment's default value
	 * 
	 * @see java.io.FilterInputStream
	 * @see com.ralnoro.dpro.exec.ExecutionEnvironment#getFileIOBufferSize
	 */
	public void setFileIOBufferSize (int size);

	/**
	 * Set the host name for the service.
	 */
	public void setHost (String host);

	public void setKeywords (String keywords);

	/**
	 * AbstractService needs this call before any parameter is added or read.
	 */
	public void setParameters (ServiceParms serviceParms);

}
