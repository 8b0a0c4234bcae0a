package com.ralnoro.dpro.provider;

import java.io.Serializable;

/**
 * This defines the interface of updates not installed errors.
 *
 * 
 */
public interface UpdatesRequestError extends Serializable {

	/**
	 * Indicates an unknown error.
	 */
	public static final int UNKNOWN_ERROR = -1;
		  
	/**
	 * Indicates the installation failed because a signal for 
	 * shutdown already exists.
	 */
	public static final int ALREADY_SHUTTING_DOWN = 0;
	
	/**
	 * Indicates the installation failed because a signal for 
	 * shutdown cannot be initiated.
	 */
	public static final int REMOTE_SHUTDOWN_DISABLED = 1;

	/**
	 * Returns a specific description of an unknown error that occurred.
	 *
	 * @return A specific description of an unknown not installed error.
	 */
	public String getUnknownErrorDesc ();
	
	/**
	 * Returns the reason that updates are not installed.
	 *
	 * @return the reason that updates are not installed; one of UNKNOWN_ERROR,
	 * ALREADY_SHUTTING_DOWN or REMOTE_SHUTDOWN_DISABLED.
	 */
	public int getUpdatesNotInstalledReason ();

}
