package com.ralnoro.dpro.provider;

import java.io.Serializable;

/**
 * Reflects an error that is encountered while the Provider is processing a request
 * to update the Client.
 */
class UpdatesRequestErrorImpl implements UpdatesRequestError, Serializable
{
	private int updatesNotInstalledReason;
	private String unknownErrorDesc;
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructs a new UpdatesRequestErrorImpl with reason code 1.
	 */
	public UpdatesRequestErrorImpl()
	{
		// Reason 1 is set with no description, so getUnknownErrorDesc() returns null for instances
		// built this way.
		setUpdatesNotInstalledReason(1);
	}
	
	/**
	 * Constructs a new UpdatesRequestErrorImpl for an unknown error (reason code -1).
	 * @param desc The description of the error.
	 */
	public UpdatesRequestErrorImpl(String desc)
	{
		// Reason -1 is paired with the description, but both setters stay public, so either field
		// can still be changed after construction.
		setUpdatesNotInstalledReason(-1);
		setUnknownErrorDesc(desc);
	}
	
	/**
	 * @see com.ralnoro.dpro.provider.UpdatesRequestError#getUnknownErrorDesc()
	 */
	public String getUnknownErrorDesc() 
	{
		return unknownErrorDesc;
	}

	/**
	 * @see com.ralnoro.dpro.provider.UpdatesRequestError#getUpdatesNotInstalledReason()
	 */
	public int getUpdatesNotInstalledReason() 
	{
		return updatesNotInstalledReason;
	}

	/**
	 * Sets the description of an unknown error.
	 * @param desc The description of the error.
	 */
	public void setUnknownErrorDesc(String desc) 
	{
		unknownErrorDesc = desc;
	}

	/**
	 * Sets the reason why the updates were not installed.
	 * @param reason The reason code.
	 */
	public void setUpdatesNotInstalledReason(int reason) 
	{
		updatesNotInstalledReason = reason;
	}

	/**
	 * An unset description shows as "null" here, because Java string concatenation renders null
	 * references that way.
	 */
	public String toString()
	{
		return "[UpdatesRequestErrorImpl: updatesNotInstalledReason=" + getUpdatesNotInstalledReason()
				 + "; unknownErrorDesc=" + getUnknownErrorDesc() +
				 "]";
	}
    
}
