package com.ralnoro.dpro.service.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.FileListImpl;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.service.AbstractInternalService;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.dpro.service.ServiceResultsImpl;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Creates a temporary file and returns its name
 */
public class TempFile extends AbstractInternalService
{
	/** Internal name */
	public static final String SERVICE_NAME = "TempFile";

	/** Parameter, set to true if the temporary file should be deleted when the JVM exits */
	public static final String PARAM_DELETE_ON_EXIT = "deleteOnExit";

	/** Parameter, name prefix of the temp file to create. The prefix, extension in suffix, and system-generated
	 * characters will form the name of the temp file. */
	public static final String PARAM_PREFIX = "prefix";

	/** Parameter, (optional) name of the directory in the working directory to hold the temp file */
	public static final String PARAM_SUBDIR = "subdir";

	/** Parameter, suffix/extension of the temp file to create. The suffix, prefix, and system-generated characters
	 * will form the name of the temp file. */
	public static final String PARAM_SUFFIX = "suffix";

	/** Parameter, the variable to hold the filename */
	public static final String PARAM_VARIABLE = "variable";

	/** Error Message Bundle */
	private static final String MSG = "com.ralnoro.dpro.service.standard.TempFile";

	//-------------------------------------------------------------------------

	/**
	 * Ctor
	 */
	public TempFile()
	{
		super(SERVICE_NAME);
	}

	/**
	 * Return the error bundle for this class.
	 * @return ResourceBundle which handles the localized messages for this class
	 */
	protected ResourceBundle getErrorBundle()
	{
		return ResourceBundle.getBundle(MSG);
	}

	//-------------------------------------------------------------------------
	// Abstract IService Methods
	//-------------------------------------------------------------------------

	@Override
	protected ServiceResults runServiceImpl(ContainerContext container, Logger logger) throws ServiceFailedException
	{
		boolean deleteOnExit = getBooleanParameter(PARAM_DELETE_ON_EXIT, false);
		String prefix = (String) getParameter(PARAM_PREFIX);
		String subdir = (String) getParameter(PARAM_SUBDIR);
		String suffix = (String) getParameter(PARAM_SUFFIX);
		// The rule is at least three characters: "a" becomes "a__", and null becomes "___".
		if (prefix == null)
			prefix = "___";
		else if (prefix.length() < 3)
		{
			// File.createTempFile requires a prefix of at least three characters
			while (prefix.length() < 3)
				prefix += '_';
		}//else if

		String rootDir = container.getDirectory();

		// Strip a trailing separator from the root directory
		char ch = rootDir.charAt(rootDir.length() - 1);
		// Removing the separator lets the relative path below skip exactly one character after
		// rootDir.
		if (ch == '\\' || ch == '/')
			rootDir = rootDir.substring(0, rootDir.length() - 1);

		// The subdir is resolved under the working directory and must already exist; it is not
		// created here.
		File directory = (subdir == null) ? new File(rootDir) : new File(rootDir, subdir);
		if (!directory.isDirectory())
		{
			ResourceBundle msg = getErrorBundle();
			String desc = msg.getString("Error.InvalidDirectory.fmt.txt");
			desc = MessageFormat.format(desc, directory.getAbsolutePath());
			throw new ServiceFailedException(desc);
		}//if

		File file = null;
		try
		{
			// A null suffix makes File.createTempFile use ".tmp".
			file = File.createTempFile(prefix, suffix, directory);
		}//try
		catch (IOException ioe)
		{
			throw new ServiceFailedException(ioe);
		}//catch

		// deleteOnExit removes the file only when the JVM terminates normally.
		if (deleteOnExit)
			file.deleteOnExit();

		FileListImpl fileList = new FileListImpl(rootDir, container.getProviderName(), null);
		// With root "/work" and file "/work/sub/x123.tmp", the listed relative path is
		// "sub/x123.tmp".
		String relPath = file.getAbsolutePath().substring(rootDir.length() + 1);
		fileList.add(relPath);

		ServiceResultsImpl res = new ServiceResultsImpl(createServiceInfo(), container);
		res.setOutputFiles(fileList);
		return res;
	}//runServiceImpl
}//class
