package com.ralnoro.dpro.service;

/**
 * Base for services run inside the server. It always reports no command and internal status, and
 * subclasses cannot override either.
 */
public abstract class AbstractInternalService extends AbstractService implements InternalService
{

	public AbstractInternalService (String name)
	{
		super (name);
	}


	/** 
	 * Gets the command string associated with this service. 
	 * <br>
	 * An internal service does not have a command associated to it, so
	 * this method returns null.
	 */
	public final String getCommand ()
	{
		return null;
	}
	
	/**
	 * Determines whether this service is an internal or script service.
	 */
	public final boolean isInternalService ()
	{
		return true;
	}

}
