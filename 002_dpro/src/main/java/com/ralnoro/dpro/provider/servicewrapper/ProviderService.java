package com.ralnoro.dpro.provider.servicewrapper;

import com.ralnoro.dpro.provider.ProviderImpl;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * This class both represents a service instance, as well as
 * contains the main entry point to run the application.
 */
public class ProviderService implements WrapperListener
{
	// Logging levels supported by the WrapperManager:
	public static final int LOG_LEVEL_DEBUG = 1;
	public static final int LOG_LEVEL_INFO = 2;
	public static final int LOG_LEVEL_STATUS = 3;
	public static final int LOG_LEVEL_WARN = 4;
	public static final int LOG_LEVEL_ERROR = 5;
	public static final int LOG_LEVEL_FATAL = 6;
	
	/**
	 * Levels are the constants above; messages go to the wrapper's log rather than to System.out.
	 */
	protected void log(int logLevel, String message)
	{	
		WrapperManager.log(logLevel, message);
	}
	
	/**
	 * Main method used to start the whole thing.  It creates a new
	 * instance of our application and hands it over to the
	 * Wrapper.
	 * 
	 * @param args Command line arguments.
	 */
	public static void main(String[] args)
	{
	    WrapperManager.start(new ProviderService(), args);
	}
	
	
	// Private constructor prevents instantiation:
	private ProviderService() {
		super();
	}
	
	/**
	 * Callback for the Service Wrapper, used to start and run
	 * the Provider application.
	 * @return Always returns null
	 */
	public Integer start(String[] args) 
	{
		// ProviderImpl.main runs inside this callback. Returning null tells the wrapper that
		// startup succeeded; a non-null Integer would be taken as an exit code.
		ProviderImpl.main(args);
		return null;
	}
	
	/**
	 * Callback for the Service Wrapper, used to stop
	 * the Provider application (or rather, do any cleanup processing).
	 * @return returns the exitCode that is passed in
	 */
	public int stop(int exitCode)
	{
		// No cleanup happens here; the exit code the wrapper asked for is passed back unchanged.
		return (exitCode);
	}
	
	/**
	 * Callback for the Service Wrapper, for handling controlled operations.
	 * Currently, no implementation.
	 */
	public void controlEvent(int event)
	{}
}
