package com.ralnoro.dpro.service.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DirListImpl;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.service.AbstractInternalService;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.dpro.service.ServiceResultsImpl;

import java.io.File;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Internal service to make a directory or directory hierarchy
 */
public class MakeDir extends AbstractInternalService
{
	/** Internal name */
	public static final String SERVICE_NAME = "MakeDir";

	/** Parameter, (required) name(s) of directories to create */
	public static final String PARAM_DIR = "dir";

	/** Parameter, (optional) boolean set to true if service should fail if any directory path exists already or
	 * cannot be created. Default is true */
	public static final String PARAM_FAIL_IF_NO_CREATE = "failIfNoCreate";

	/** Parameter, (optional) boolean set to true if all parent directories in the path should be created. Default
	 * is true */
	public static final String PARAM_MAKE_PARENTS = "makeParents";

	/** Parameter, (optional) If non-null, to name of an additional path to create under each of the paths in the
	 * dir parameter. Resultant paths created are subDirParam/dirParam */
	public static final String PARAM_SUBDIR = "subDir";

	//-------------------------------------------------------------------------
	// NLS
	//-------------------------------------------------------------------------

	/** Error Message Bundle */
	private static final String MSG = "com.ralnoro.dpro.service.standard.MakeDir";

	/** Resource Bundle */
	private static final ResourceBundle msg = ResourceBundle.getBundle(MSG);

	//-------------------------------------------------------------------------

	/**
	 * Ctor
	 */
	public MakeDir()
	{
		super(SERVICE_NAME);
	}

	//-------------------------------------------------------------------------
	// Abstract AbstractInternalService Methods
	//-------------------------------------------------------------------------

	/**
	 *  @return A string guaranteed to end with a slash
	 */
	private static final String ensureEndingSlash(String dir) {
		// Appends '/' unless the path already ends with either separator, so "tmp" becomes "tmp/".
		// Null is returned unchanged.
		if (dir != null && !dir.endsWith("/") && !dir.endsWith("\\"))
			dir += '/';
		return dir;
	}

	@Override
	protected ServiceResults runServiceImpl(ContainerContext container, Logger logger) throws ServiceFailedException
	{
		SerializableMap params = getParameters();
		String[] dirs = (String[]) params.get(PARAM_DIR);
		// Both flags default to true. By default, an existing path or a failed creation stops the
		// service.
		boolean finc = getBooleanParameter(PARAM_FAIL_IF_NO_CREATE, true);
		boolean createParentDirs = getBooleanParameter(PARAM_MAKE_PARENTS, true);
		String subDir = (String) getParameter(PARAM_SUBDIR);
		if (subDir != null)
			subDir = ensureEndingSlash(subDir);

		String rootDir = container.getDirectory();
		String p = getHost();
		DirListImpl outputDirs = new DirListImpl(rootDir, p, null);

		// A missing dir parameter means no iterations and an empty output list.
		int count = (dirs == null) ? 0 : dirs.length;
		for (int i = 0; i < count; i++)
		{
			// With subDir "tmp/" and dir "a", the path created and reported is "tmp/a".
			if (subDir != null)
				dirs[i] = subDir + dirs[i];
			File dir = getAbsoluteFile(container, dirs[i]);
			boolean created = false;
			// An existing path, file or directory, is never listed in the output. It only fails
			// the service when finc is set.
			if (!dir.exists())
			{
				created = createParentDirs ? dir.mkdirs() : dir.mkdir();
				// Only directories created by this run are reported.
				if (created)
					outputDirs.add(dirs[i]);
				else if (finc)
				{
					String desc = msg.getString("Error.CouldNotCreateDir.fmt.txt");
					desc = MessageFormat.format(desc, getName(), dir.getAbsolutePath());
					throw new ServiceFailedException(desc);
				}//else
			}//if
			else if (finc)
			{
				String desc = msg.getString("Error.FileOrDirAlreadyExists.fmt.txt");
				desc = MessageFormat.format(desc, getName(), dir.getAbsolutePath());
				throw new ServiceFailedException(desc);
			}//else
		}//for

		ServiceResultsImpl results = new ServiceResultsImpl(createServiceInfo(), container);
		results.setOutputDirs(outputDirs);
		results.setReturnCode(0);
		return results;
	}//runServiceImpl

}//class
