package com.ralnoro.dpro.service;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DirList;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileListImpl;

/**
 * Simple implementation of {@link ServiceResults}.
 */
public class ServiceResultsImpl implements ServiceResults
{
	private ServiceInfo		serviceInfo;
	private String			containerContextID;
	private String			containerDirectory;
	private String			containerProvider;
	private String			commandExecuted;
	private String			formattedOutput;
	private String			formattedResultsID;
	private DirList			outputDirs;
	private FileList		outputFiles;
	private int				outputStreamsCaptured;
	private String			resultsID;
	private int				returnCode;
	private int				status = STATUS_SUCCESS;
	private String			stderr;
	private boolean			stderrRedirected;
	private String			stdout;
	private long			time;

	private static final long serialVersionUID = 1L;

	/**
	 * Creates results with return code 0.
	 *
	 * @param info the service that ran
	 * @param container the container it ran in
	 */
	public ServiceResultsImpl (ServiceInfo info, ContainerContext container)
	{
		this (info, container, null, 0);
	}

	/**
	 * Creates results.
	 *
	 * @param info the service that ran
	 * @param container the container it ran in
	 * @param returnCode the return code
	 */
	public ServiceResultsImpl (ServiceInfo info, ContainerContext container, int returnCode)
	{
		this (info, container, null, returnCode);
	}

	/**
	 * Creates results.
	 *
	 * @param info the service that ran
	 * @param container the container it ran in
	 * @param outputFiles the files the service created, or null
	 * @param returnCode the return code
	 */
	public ServiceResultsImpl (ServiceInfo info, ContainerContext container, FileList outputFiles, int returnCode)
	{
		this (info, container.getContractID (), outputFiles, returnCode);
		this.containerDirectory = container.getDirectory ();
		this.containerProvider = container.getProviderName ();
	}

	/**
	 * Creates results for a container known only by its ID, as when
	 * results are read back from a log.
	 *
	 * @param info the service that ran
	 * @param containerContextID the ID of the container it ran in
	 * @param outputFiles the files the service created, or null
	 * @param returnCode the return code
	 */
	public ServiceResultsImpl (ServiceInfo info, String containerContextID, FileList outputFiles, int returnCode)
	{
		this.serviceInfo = info;
		this.containerContextID = containerContextID;
		this.outputFiles = outputFiles;
		this.returnCode = returnCode;
	}

	/**
	 * Adds a file to the output files. A new output file list, rooted at
	 * the container's directory, is created when there is none.
	 *
	 * @param file the file, relative to the root of the output file list
	 */
	public void addOutputFile (String file)
	{
		if (outputFiles == null)
		{
			outputFiles = new FileListImpl (containerDirectory, containerProvider, null);
		}
		((FileListImpl) outputFiles).add (file);
	}

	public String getCommandExecuted ()
	{
		return commandExecuted;
	}

	public String getContainerContextID ()
	{
		return containerContextID;
	}

	public String getFormattedOutput ()
	{
		return formattedOutput;
	}

	public String getFormattedResultsID ()
	{
		return formattedResultsID;
	}

	public DirList getOutputDirs ()
	{
		return outputDirs;
	}

	public FileList getOutputFiles ()
	{
		return outputFiles;
	}

	public int getOutputStreamsCaptured ()
	{
		return outputStreamsCaptured;
	}

	public String getResultsID ()
	{
		return resultsID;
	}

	public int getReturnCode ()
	{
		return returnCode;
	}

	public ServiceInfo getServiceInfo ()
	{
		return serviceInfo;
	}

	public String getServiceName ()
	{
		return (serviceInfo == null) ? null : serviceInfo.getName ();
	}

	public int getStatus ()
	{
		return status;
	}

	public String getStatusString ()
	{
		switch (status)
		{
		case STATUS_FAIL:
			return "FAILURE";
		case STATUS_TIMEOUT:
			return "TIMEOUT";
		default:
			return Integer.toString (returnCode);
		}
	}

	public String getStderr ()
	{
		return stderr;
	}

	public boolean getStderrRedirected ()
	{
		return stderrRedirected;
	}

	public String getStdout ()
	{
		return stdout;
	}

	public long getTime ()
	{
		return time;
	}

	public void setCommandExecuted (String commandExecuted)
	{
		this.commandExecuted = commandExecuted;
	}

	public void setFormattedOutput (String formattedOutput)
	{
		this.formattedOutput = formattedOutput;
	}

	public void setFormattedResultsID (String formattedResultsID)
	{
		this.formattedResultsID = formattedResultsID;
	}

	public void setOutputDirs (DirList outputDirs)
	{
		this.outputDirs = outputDirs;
	}

	public void setOutputFiles (FileList outputFiles)
	{
		this.outputFiles = outputFiles;
	}

	public void setOutputStreamsCaptured (int outputStreamsCaptured)
	{
		this.outputStreamsCaptured = outputStreamsCaptured;
	}

	public void setResultsID (String resultsID)
	{
		this.resultsID = resultsID;
	}

	public void setReturnCode (int returnCode)
	{
		this.returnCode = returnCode;
	}

	public void setStatus (int status)
	{
		this.status = status;
	}

	public void setStderr (String stderr)
	{
		this.stderr = stderr;
	}

	public void setStderrRedirected (boolean stderrRedirected)
	{
		this.stderrRedirected = stderrRedirected;
	}

	public void setStdout (String stdout)
	{
		this.stdout = stdout;
	}

	public void setTime (long time)
	{
		this.time = time;
	}
}
