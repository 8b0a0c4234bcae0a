package com.ralnoro.dpro.service;

import com.ralnoro.dpro.common.DirList;
import com.ralnoro.dpro.common.FileList;

import java.io.Serializable;

/**
 * The results of one service invocation.
 *
 * @see ServiceResultsLogger
 */
public interface ServiceResults extends Serializable
{
	/** Status: the service completed. */
	public static final int STATUS_SUCCESS = 0;
	/** Status: the service failed. */
	public static final int STATUS_FAIL = 1;
	/** Status: the service timed out. */
	public static final int STATUS_TIMEOUT = 2;

	/**
	 * Gets the command line that was run.
	 *
	 * @return the command, or null if the service did not run a command
	 */
	public String getCommandExecuted ();

	/**
	 * Gets the ID of the container context that the service ran in.
	 */
	public String getContainerContextID ();

	/**
	 * Gets the formatted output, if the results were formatted.
	 *
	 * @return the formatted output, or null
	 */
	public String getFormattedOutput ();

	/**
	 * Gets the ID of the formatted results, if the results were formatted.
	 *
	 * @return the ID, or null
	 */
	public String getFormattedResultsID ();

	/**
	 * Gets the directories that the service created.
	 *
	 * @return the directories, or null
	 */
	public DirList getOutputDirs ();

	/**
	 * Gets the files that the service created.
	 *
	 * @return the files, or null
	 */
	public FileList getOutputFiles ();

	/**
	 * Tells whether the output streams were captured: 0 = no, 1 = yes,
	 * 2 = stdout and stderr combined.
	 */
	public int getOutputStreamsCaptured ();

	/**
	 * Gets the ID under which the results are kept.
	 *
	 * @return the ID, or null
	 */
	public String getResultsID ();

	/**
	 * Gets the return code of the service.
	 */
	public int getReturnCode ();

	/**
	 * Gets the information about the service that ran.
	 */
	public ServiceInfo getServiceInfo ();

	/**
	 * Gets the name of the service that ran.
	 */
	public String getServiceName ();

	/**
	 * Gets the status of the invocation: {@link #STATUS_SUCCESS},
	 * {@link #STATUS_FAIL} or {@link #STATUS_TIMEOUT}.
	 */
	public int getStatus ();

	/**
	 * Gets the status as text: the return code when the service completed,
	 * "FAILURE" when it failed and "TIMEOUT" when it timed out.
	 */
	public String getStatusString ();

	/**
	 * Gets the standard error output of the service.
	 *
	 * @return the text, or null
	 */
	public String getStderr ();

	/**
	 * Tells whether standard error was redirected to standard output.
	 */
	public boolean getStderrRedirected ();

	/**
	 * Gets the standard output of the service.
	 *
	 * @return the text, or null
	 */
	public String getStdout ();

	/**
	 * Gets the time the service took, in nanoseconds.
	 */
	public long getTime ();
}
