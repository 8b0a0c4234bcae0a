package com.ralnoro.dpro.service.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FileContents;
import com.ralnoro.dpro.common.FileContentsFactory;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileListImpl;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.FileSetImpl;
import com.ralnoro.dpro.common.FilterSet;
import com.ralnoro.dpro.common.FilterSetUtil;
import com.ralnoro.dpro.common.InvalidProviderNameException;
import com.ralnoro.dpro.common.Mapper;
import com.ralnoro.dpro.common.MapperUtil;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.service.AbstractInternalService;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.dpro.service.ServiceResultsImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import java.util.zip.CRC32;

/**
 *  Service to copy files in a local or remote directory to a different local or remote directory.
 */
public class Copy extends AbstractInternalService
{
	//
	//	Constants
	//

	/** Service name */									public static final String SERVICE_NAME = "Copy";

	/** PARAMETER: Abort if specified files 'fromFile', 'fromFileList' or 'fromFileSet' don't exist. Default is 'true'. [BOOLEAN] */									public static final String PARAM_FAIL_IF_NO_EXIST = "failIfFilesDontExist";
	/** PARAMETER: If files specified in 'fromFileSet' or 'fromFileList' are being copied, fail if there are no files. Default is 'true' [BOOLEAN] */	public static final String PARAM_FAIL_IF_NOTHING_TO_COPY = "failIfNothingToCopy";
	/** PARAMETER: Filters to apply when making the new files.  Default = None. [FILTERSET]  */							public static final String PARAM_FILTER_SET = "filterSet";
	/** PARAMETER: File on remote or local provider; if 'fromContainer' not provided assumes it is in the calling containers directory.
	 * "Delete this file after copying" indicated via "move=true". String. Required if 'fromFileList' or 'fromFileSet' are not present. */ 																																public static final String PARAM_FROM_FILE = "fromFile";
	/** PARAMETER: FileList containing list of files to copy.  
	 * May be relative to "root" attribute of 'fromFileList' object. "Delete files after copying" indicated via "move=true". FileList object. 
	 * Required if 'fromFile' or 'fromFileSet' not present. */																																													public static final String PARAM_FROM_FILELIST = "fromFileList";
	/** PARAMETER: Computed FileSet from local or remote provider.  
	 * FileSet object. Required if 'fromFile' or 'fromFileList' not present. */																																																					public static final String PARAM_FROM_FILESET = "fromFileSet";
	/** PARAMETER: Source service results. ServiceResults object. */																												public static final String PARAM_FROM_RESULTS = "fromResults";
	/** PARAMETER: Container/provider for fromFile. If empty, defaults to the calling local container. ContainerContext object.
	 * File value is relative to this directory. Optional. Can only be used when "fromFile" is used. */																				public static final String PARAM_FROM_CONTAINER = "fromContainer";
	/** PARAMETER: Strip the directory path off each item in the 'fromFileList' and 'fromFileSet'?  Default is 'false'. [BOOLEAN]*/				public static final String PARAM_IGNORE_PATHS = "ignorePaths";
	/** PARAMETER: File mapper chain to apply to each destination filename. Array of Mapper objects. */											public static final String PARAM_MAPPERS = "mappers";	
	/** PARAMETER: Delete the copied file from its source directory? Default is 'false'. [BOOLEAN]  */										public static final String PARAM_MOVE = "move";			
	/** PARAMETER: Target directory. If used, cannot use 'toFile' parameter. String. */																				public static final String PARAM_TO_DIR = "toDir";
	/** PARAMETER: Target filename. If used, can only be used with single-file copy. Cannot use 'toDir' parameter. String. */													public static final String PARAM_TO_FILE = "toFile";
	/** PARAMETER: Container to copy files to. Default is calling containers provider. ContainerContext object. */		public static final String PARAM_TO_CONTAINER = "toContainer";	


	//
	//	Private data members
	//
	
	/** The bundle name */								private static final String BUNDLE = "com.ralnoro.dpro.service.standard.Copy";
	/** The message bundle */							private static final ResourceBundle msg = ResourceBundle.getBundle(BUNDLE);

	/** Property used for conditional debugging */		private static final String PROPERTY_DEBUG = BUNDLE + ".debug";


	//
	//	Constructors
	//
	
	public Copy()
	{
        super(SERVICE_NAME);
	}	// End of Copy()


	//
	//	Protected methods (subclasses allowed to access)
	//

	/**
	 *  Apply the given mappers to the given filename and return the new filename.
	 *  
	 *  @param filename File to apply mapping operations on.
	 *  @param mappers Mappers to apply.
	 *  @return New filename.
	 *  @throws ServiceFailedException Thrown if errors occur.
	 */
	protected String applyMappers(String filename, Mapper[] mappers) throws ServiceFailedException
	{
		try
		{
			return MapperUtil.applyMappers(filename, mappers);
		}
		catch (Exception e)
		{
			String desc = msg.getString("Error.ErrorApplyingMappers.fmt.txt");
			// Some exceptions carry no message, so toString() is used to keep at least the
			// exception type in the text.
			String text = (e.getMessage() == null) ? e.toString() : e.getMessage();
			desc = MessageFormat.format(desc, new Object[] { this.getName(), filename, text });
			throw new ServiceFailedException(desc, e);
		}
	}


	/**
	 *  Check for a local file's existence.
	 *  
	 *  @param checkExistence Check for existence?
	 *  @param file File to check.
	 *  @return 'true' if file exists and is a file, else 'false'.
	 *  @throws ServiceFailedException Thrown if file doesn't exist and 'checkExistence' is true.
	 */
	private boolean checkExistence(boolean checkExistence, File file) throws ServiceFailedException
	{
		boolean isFile = file.isFile();

		if (isFile == false  &&  checkExistence == true)
		{
			// File does not exist and was requested to exist
			String desc = msg.getString("Error.FileDoesNotExist2.fmt.txt");
			desc = MessageFormat.format(desc, new Object[] { this.getName(), file.getAbsolutePath() });
			throw new ServiceFailedException(desc);
		}

		return isFile;
	}


	/**
	 *  Copy a single file from a remote provider to a local file.
	 *  
	 *  @param toFile TO file.
	 *  @param fromProvider Reference to the FROM provider.
	 *  @param fromFile FROM file. 
	 *  @param move Move? (ie; delete the FROM file).
	 *  @throws RemoteException 
	 *  @throws IOException 
	 */
	public static void copyFromRemote(File toFile, Provider fromProvider, String fromFile, boolean move) throws IOException, RemoteException
	{
		copyFromRemote(toFile, fromProvider, fromFile, move, null);
	}


	/**
	 *  Copy a single file from a remote provider to a local file.
	 *  
	 *  @param toFile TO file.
	 *  @param fromProvider Reference to the FROM provider.
	 *  @param fromFile FROM file. 
	 *  @param move Move? (ie; delete the FROM file).
	 *  @param filterSets Apply filtersets to any file copied to a local directory?
	 *  
	 *  @throws RemoteException 
	 *  @throws IOException 
	 */
	public static void copyFromRemote(File toFile, Provider fromProvider, String fromFile, boolean move, FilterSet[] filterSets) throws IOException, RemoteException
	{
		byte[] bytes = getRemoteFileContents(fromProvider, fromFile, move, true);
		_writeLocalFileImpl(bytes, toFile, filterSets);
	}


	/**
	 *  Copy a single local file to another local file.  If 'move' is 'true' and no filtersets
	 *  are given, 'fromFile.renameTo()' is tried first to "copy" the file.
	 *  
	 *  @param toFile TO file.
	 *  @param fromFile FROM file. 
	 *  @param move Move the file(s) after copying?
	 *  
	 *  @throws IOException Thrown if error occurs.
	 */
	public static void copyLocal(File toFile, File fromFile, boolean move) throws IOException
	{
		copyLocal(toFile, fromFile, move, null);
	}

	
	/**
	 *  Copy a single local file to another local file.  If 'move' is 'true' and no filtersets
	 *  are given, 'fromFile.renameTo()' is tried first to "copy" the file.
	 *  
	 *  @param toFile TO file.
	 *  @param fromFile FROM file. 
	 *  @param move Move the file(s) after copying?
	 *  @param filterSets Apply filtersets to any file copied to a local directory?
	 *  
	 *  @throws IOException Thrown if error occurs.
	 */
	public static void copyLocal(File toFile, File fromFile, boolean move, FilterSet[] filterSets) throws IOException
	{
		// Only copy if source and target are different files
		if (toFile.getCanonicalPath().equals(fromFile.getCanonicalPath()) == false)
		{
			// This branch runs only when the canonical paths differ. FileOutputStream truncates
			// its file when it opens it, so copying a file onto itself would empty it before it
			// was read. Comparing canonical paths also catches "./a.txt" against "a.txt" and links
			// to the same file.
			FileInputStream in = null;
			FileOutputStream out = null;
			int fsCount = (filterSets == null) ? 0 : filterSets.length;

			try
			{
				// With no filters and move set, a plain rename is tried first. The bytes are
				// copied only if the rename is not wanted or fails, since a rename can fail, for
				// example, across file systems.
				if (fsCount == 0)
				{
					// No filtersets, copy native
					if ((move == false)  ||  (fromFile.renameTo(toFile) == false))
					{
						// File was not simply renamed, need to actually copy it
						in = new FileInputStream(fromFile);
						out = new FileOutputStream(toFile);
						FileChannel inChan = in.getChannel();
						FileChannel outChan = out.getChannel();
						long size = inChan.size();
						long pos = 0;
						// FileChannel.transferTo may move fewer bytes than asked for, so the loop
						// keeps going from the new position until the whole size is written. For
						// an empty source the loop never runs and the target is left as an empty
						// file.
						while (pos < size)
							pos += inChan.transferTo(pos, size - pos, outChan);
					}
				}
				else
				{
					// Apply filtersets to the text
					in = new FileInputStream(fromFile);
					out = new FileOutputStream(toFile);
					// The filters work on text decoded with the platform default charset, and the
					// output is encoded the same way.
					BufferedReader r = new BufferedReader(new InputStreamReader(in));
					PrintWriter    w = new PrintWriter(new OutputStreamWriter(out));

					try
					{
						FilterSetUtil.applyFilters(r, w, filterSets);
					}
					finally
					{
						// Closing the writer first flushes the filtered text into the file. The
						// outer finally closes the streams again, and a second close has no
						// further effect.
						w.close();
						r.close();
					}
				}
			}
			finally
			{
				if (out != null) out.close();
				if (in != null)  in.close();
			}

			// After a successful rename the source path no longer exists, so this delete has
			// nothing left to remove. After a real copy it removes the source. Its boolean result
			// is ignored, so a source that cannot be deleted does not fail the copy.
			if (move == true) fromFile.delete();
		}
		// toFile and fromFile are the same file. Make sure file exists.
		else if (fromFile.isFile() == false)
		{
			// Source and target are the same file, so nothing is copied or deleted, even with move
			// set. The call still fails if that one file does not exist.
			String desc = msg.getString("Error.FileDoesNotExist.fmt.txt");
			desc = MessageFormat.format(desc, new Object[] { fromFile.getAbsolutePath() });
			throw new IOException(desc);
		}
	}


	/**
	 *  Copy a local directory of files to another local directory.
	 *  
	 *  @param toDir TO directory.
	 *  @param fromDir FROM directory. 
	 *  @param move Move? (ie; delete the FROM files).
	 *  @param filterSets Filters to apply to each copied file.
	 *  
	 *  @return Number of files copied.
	 *  @throws IOException 
	 */
	public static int copyLocalDir(File toDir, File fromDir, boolean move, FilterSet[] filterSets) throws IOException
	{
		// A fileset rooted at fromDir with the include pattern "**" is built, and copying is left
		// to the FileSet overload.
		FileSetImpl fs = new FileSetImpl(fromDir.getAbsolutePath(), null);
		fs.addIncludePattern("**");
		return copyLocalDir(toDir, fs, move, filterSets);
	}


	/**
	 *  Copy the files of a local fileset to a local directory.
	 *  
	 *  @param toDir Target directory.
	 *  @param fromFS Source FileSet.
	 *  @param move Move files?
	 *  @param filterSets Filters to apply to each copied file.
	 *  @return Number of files copied.
	 *  
	 *  @throws IOException 
	 */
	public static int copyLocalDir(File toDir, FileSet fromFS, boolean move, FilterSet[] filterSets) throws IOException
	{
		// Make sure local provider
		if (ProviderFactory.isLocalProvider(fromFS.getProvider()) == false)
		{
			String desc = msg.getString("Error.FilesNotLocal.fmt.txt");
			desc = MessageFormat.format(desc, new Object[] { ProviderFactory.getLocalProviderName(), fromFS.getProvider() });
			throw new IOException(desc);
		}

		// Get file list from fileset
		FileList fl = null;
		// Any fileset error is turned into an IOException to fit this method's signature.
		try { fl = fromFS.getMatchingFiles(); }
		catch (Exception e) { throw new IOException(e.getMessage()); }

		// Translate to absolutes
		toDir = toDir.getAbsoluteFile();

		// Copy all files
		for (int i=0; i < fl.getSize(); i++)
		{
			// Compute/create target dir
			File toFile = new File(toDir, fl.get(i)); 
			File toParentDir = toFile.getParentFile();
			// Missing parent directories are created per file. A failed mkdirs is an error only if
			// the directory still does not exist.
			if (toParentDir.isDirectory() == false)
			{
				if (toParentDir.mkdirs() == false)
				{
					// Didn't work
					String desc = msg.getString("Error.CreatingDir.fmt.txt");
					desc = MessageFormat.format(desc, new Object[] { toParentDir.getAbsolutePath() });
					throw new IOException(desc);
				}
			}

			// Copy the file
			File fromFile = new File(fl.getAbsolute(i));
			copyLocal(toFile, fromFile, move, filterSets);
		}

		// Every listed file was copied by now, since any failure throws. So this equals the number
		// of files copied.
		return fl.getSize();
	}	// End of copyLocalDir(File, FileSet, boolean, FilterSet[])


	/**
	 *  Copy a single local file to a remote provider.  Uses the Provider interface 
	 *  methods "putFile()".
	 *  
	 *  @param toProvider The provider to copy the file to.
	 *  @param toFile TO file. 
	 *  @param fromFile FROM file.
	 *  @param move Move? (Delete the FROM file).
	 *
	 *  @throws IOException
	 *  @throws RemoteException
	 */
	public static void copyToRemote(Provider toProvider, String toFile, File fromFile, boolean move) throws IOException, RemoteException
	{
		copyToRemote(toProvider, toFile, fromFile, move, null);
	}


	/**
	 *  Copy a single local file to a remote provider.  Uses the Provider interface 
	 *  methods "putFile()".
	 *  
	 *  @param toProvider The provider to copy the file to.
	 *  @param toFile TO file. 
	 *  @param fromFile FROM file.
	 *  @param move Move? (Delete the FROM file).
	 *  @param filterSets Filters to apply to the file.
	 *
	 *  @throws IOException
	 *  @throws RemoteException
	 */
	public static void copyToRemote(Provider toProvider, String toFile, File fromFile, boolean move, FilterSet[] filterSets) throws IOException, RemoteException
	{
		byte[] bytes = getLocalFileContents(fromFile);
		// isDirLocation is false, so toFile is the full target name on the remote. The local
		// file's own name is still passed, which the compression decision uses.
		_writeRemoteFileImpl(toProvider, toFile, false, fromFile.getName(), bytes, filterSets);
		// The local source is deleted only after the remote write returned without throwing.
		if (move == true) fromFile.delete();
	}
	
	
	/**
	 *  Copy a single file from a local directory to a local directory.
	 *  
	 *  @param toFile TO file.
	 *  @param fromFile FROM file.
	 *  @param delete Delete 'fromFile' after copying completed?
	 *  @param filterSets Apply filtersets to any file copied to a local directory?
	 *  @throws ServiceFailedException Thrown if error occurs.
	 */
	protected void _copySingleLocalFileImpl(File toFile, File fromFile, boolean delete, FilterSet[] filterSets) throws ServiceFailedException
	{
		debugPrint("... fromFile=" + fromFile.getAbsolutePath());
		debugPrint("... toFile=  " + toFile.getAbsolutePath());

		try
		{
			copyLocal(toFile, fromFile, delete, filterSets);
		}
		catch (IOException ioe)
		{
			String text = (ioe.getMessage() == null) ? ioe.toString() : ioe.getMessage();
			String key = "Error.ErrorWritingFile.fmt.txt";
			String desc = DProUtil.formatString(msg, key, new String[] { this.getName(), toFile.getAbsolutePath(), text  });
			throw new ServiceFailedException(desc, ioe);
		}
	}


	/**
	 *  Copy a single file from a remote provider to a local directory.  If delete==true, the file 
	 *  on the remote is deleted.
	 *  
	 *  @param toFile   TO file.
	 *  @param fromProvider FROM Provider.
	 *  @param fromFile FROM file.
	 *  @param delete   Delete the file in the FROM directory?
	 *  @param filterSets Apply filtersets to any file copied to a local provider?
	 *  @param failIfFilesDontExist Fail with an exception if FROM file does not exist?
	 *  @return 'true' if the file was copied, 'false' if the FROM file did not exist.
	 *  
	 *  @throws ServiceFailedException Thrown if error occurs.
	 */
	protected boolean _copySingleRemoteFileImpl(File toFile, Provider fromProvider, String fromFile, boolean delete, FilterSet[] filterSets, boolean failIfFilesDontExist) throws ServiceFailedException
	{
		debugPrint("... fromFile=     " + fromFile);
		debugPrint("... toFile=       " + toFile.getAbsolutePath());

		byte[] fileBytes = null;

		// Copy from provider to local file
		try
		{
			// The delete request goes to the provider along with the read, and this class never
			// deletes the remote file on its own.
			fileBytes = getRemoteFileContents(fromProvider, fromFile, delete, failIfFilesDontExist);
		}
		catch (RemoteException re)
		{
			String desc = msg.getString("Error.ErrorReadingRemoteFile.fmt.txt");
			// The provider's own error is usually the cause of the RemoteException, so its message
			// is preferred over the wrapper's.
			String mess = (re.getCause() != null) ? re.getCause().getMessage() : re.getMessage();
			desc = MessageFormat.format(desc, new Object[] { this.getName(), fromFile, mess });
			throw new ServiceFailedException(desc, re.getCause());
		}
		catch (IOException ioe)
		{
			String desc = msg.getString("Error.ErrorReadingRemoteFile.fmt.txt");
			desc = MessageFormat.format(desc, new Object[] { this.getName(), fromFile, ioe.getMessage() });
			throw new ServiceFailedException(desc, ioe);
		}

		// Did it exist?
		if (fileBytes == null) return false;

		// Copy contents of FileContents obj into the local file
		try
		{
			_writeLocalFileImpl(fileBytes, toFile, filterSets);
			return true;
		}
		catch (IOException ioe)
		{
			String text = (ioe.getMessage() == null) ? ioe.toString() : ioe.getMessage();
			String key = "Error.ErrorWritingFile.fmt.txt";
			String desc = DProUtil.formatString(msg, key, new String[] { this.getName(), toFile.getAbsolutePath(), text  });
			throw new ServiceFailedException(desc, ioe);
		}
	}


	//
	//	Private methods
	//

	
	/**
	 *  Convenience routine to create a FileList of 1 file in the given container's directory.
	 *  
	 *  @param container Container to assume directory location.
	 *  @param filename Filename to add to the FileList object.
	 *  @return A new FileList object.
	 *  @throws Exception Thrown if errors occur.
	 */
	private static FileList _createFileList(ContainerContext container, String filename) throws Exception
	{
		FileListImpl list = new FileListImpl(container.getDirectory(), container.getProviderName(), null);
		list.add(filename);
		return list;
	}


	/**
	 *  Given a byte array, write it into a local file.
	 *  
	 *  @param fileBytes Byte array.
	 *  @param toFile TO file.
	 *  @param filterSets Apply filtersets to any file copied to a local directory? 
	 *  @throws IOException Thrown if error occurs.
	 */
	private static void _writeLocalFileImpl(byte[] fileBytes, File toFile, FilterSet[] filterSets) throws IOException
	{
		int fsCount = (filterSets == null) ? 0 : filterSets.length;

		if (fsCount > 0)
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(fileBytes);
			InputStreamReader isr = new InputStreamReader(bais);
			BufferedReader r = new BufferedReader(isr);

			try
			{
				// FileWriter uses the platform default charset, matching the reader over the
				// fetched bytes.
				PrintWriter  w = new PrintWriter(new BufferedWriter(new FileWriter(toFile)));
				try { FilterSetUtil.applyFilters(r, w, filterSets); }
				finally { w.close(); }
			}
			finally { r.close(); }
		}
		else
		{
			// Write local
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(toFile));

			try { out.write(fileBytes); }
			finally { out.close(); }
		}
	}


	/**
	 *  Write a file read from the local provider to a remote provider.
	 *  
	 *  @param toProvider The provider to copy the file to.
	 *  @param toLoc Directory on remote provider to put the file. Can be URI
	 *         or bare filename that is interpreted by the remote provider.
	 *  @param isDirLocation Is 'toLoc' a directory (ie; add filename to 
	 *         'toLoc')?
	 *  @param fromFileName Original local name of the source file.
	 *  @param fileBytes Contents of the source file.
	 *  @param filterSets Filters to apply to the file.
	 *  @throws IOException Thrown if error occurs.
	 *  @throws RemoteException If RemoteException occurs.
	 *  @return The name of the new file as written on the remote host, 
	 *          using the remote hosts filesystem.
	 */
	private static String _writeRemoteFileImpl(Provider toProvider, String toLoc, boolean isDirLocation, String fromFileName, byte[] fileBytes, FilterSet[] filterSets) throws IOException, RemoteException
	{
		// Apply filtersets?
		int fsCount = (filterSets == null) ? 0 : filterSets.length;

		if (fsCount > 0)
		{
			// Apply filtersets
			BufferedReader  r = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(fileBytes)));
			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintWriter               w = new PrintWriter(new BufferedWriter(new OutputStreamWriter(baos)));

				try
				{
					FilterSetUtil.applyFilters(r, w, filterSets);
					// The PrintWriter wraps a BufferedWriter, so filtered text can still sit in
					// the buffers. Flushing before toByteArray() makes sure the captured bytes
					// hold all of the output.
					w.flush();
					fileBytes = baos.toByteArray();
				}
				finally { w.close(); }
			}
			finally { r.close(); }
		}

		// Create the file. Determine if file we're uploading should be compressed.
		boolean compress = DProUtil.getShouldCompressFileOnTransfer(fromFileName, fileBytes.length);
		FileContents fc = FileContentsFactory.createFileContents(fileBytes, compress);
		String fileName = toProvider.putFile(toLoc, isDirLocation, fromFileName, fc);
		return fileName;
	}


	/** 
	 *  If the system property <code>{com.ralnoro.dpro.service.standard.Copy.debug}</code>
	 *  has the value of "true", print the given debug text to System.err.
	 *  
	 *  @param text Text to print to System.err.
	 */
	private final static void debugPrint(String text)
	{
		// The system property is read on every call, so debug output can be switched on or off
		// while running.
		if (Boolean.getBoolean(Copy.PROPERTY_DEBUG))
		{
			text = "[DEBUG Copy]: " + text;
			System.err.println(text);
		}
	}


	/**
	 *  Main copy routine for local-to-local file copies.
	 *  
	 *  @param container Invoking container.
	 *  @param toLoc TO destination.
	 *  @param isDirLocation Is 'toLoc' a directory (ie; should the FROM filename be 
	 *         appended to 'toLoc')?
	 *  @param fromFiles Array of FROM filenames (interpreted by the <b>invoking 
	 *         container</b>'s provider).
	 *  @param delete Delete the FROM files after copying?
	 *  @param ignorePaths Strip the directory path of each FROM file before copying 
	 *         to the new destination?
	 *  @param filterSets Apply the given filters to the file read from the source 
	 *         provider.
	 *  @param mappers Filename mappers to apply each new file's name.
	 *  @param failIfFilesDontExist Fail with an exception if a FROM file in 'fromFiles'
	 *         does not exist?
	 *  @return New FileList object representing the copied file(s). The filenames 
	 *          are as understood by the local provider (for which this method copies 
	 *          locally).
	 *  @throws ServiceFailedException Thrown if error occurs.
	 */
	private FileList doLocalToLocalCopy(ContainerContext container, File toLoc, boolean isDirLocation, FileList fromFiles, boolean delete, boolean ignorePaths, FilterSet[] filterSets, Mapper[] mappers, boolean failIfFilesDontExist) throws ServiceFailedException
	{
		debugPrint("doLocalToLocalCopy: Entering");
		debugPrint("... toLoc=" + toLoc.getAbsolutePath());
		debugPrint("... isDirLocation=" + isDirLocation);
		debugPrint("... Files to copy: " + fromFiles.getSize());

		// Prepare for copying
		FileListImpl createdFiles = null;
		int    fromFileCount     = fromFiles.getSize();

		// If TO is not a directory, special case of simply copying single file.
		if (isDirLocation == false)
		{
			// Init names to be returned
			createdFiles = new FileListImpl(toLoc.getParentFile().getAbsolutePath(), this.getHost(), null);

			// Get absolute file, make sure it exists (if we are instructed to do so). Copy to local provider.
			File fromFile = new File(fromFiles.getAbsolute(0));
			// checkExistence returns false for directories as well as missing paths. So a
			// directory is skipped, or fails the copy, just like a missing file.
			if (this.checkExistence(failIfFilesDontExist, fromFile) == true)
			{
				_copySingleLocalFileImpl(toLoc, fromFile, delete, filterSets);
				createdFiles.add(toLoc.getName());
			}

			debugPrint("doLocalToLocalCopy: Exiting");
			return createdFiles;
		}

		// Create all the directories in the destination
		toLoc.mkdirs();

		// Create array to be returned
		createdFiles = new FileListImpl(toLoc.getAbsolutePath(), this.getHost(), null);

		// If root is null or the 'ignorePaths' is true, we copy files to the top of the directory tree.
		// Else, the directory structure is preserved.
		boolean absolutePaths = ((fromFiles.getRoot() == null) || (ignorePaths == true));

		// For as many original file names as we have, copy them to the new directory
		for (int i=0; i < fromFileCount; i++)
		{
			// Make sure the FROM file exists (if instructed to do so)
			File fromFileFile = new File(fromFiles.getAbsolute(i));
			if (this.checkExistence(failIfFilesDontExist, fromFileFile) == true)
			{
				// Compute the new destination filename
				String fileName = absolutePaths ? fromFiles.getName(i) : fromFiles.get(i);

				// Apply the renaming specifications to the filename, create new TO file
				fileName = applyMappers(fileName, mappers);
				File toFile = new File(toLoc, fileName);

				// Make sure parent directory for TO file exists
				File parent = toFile.getParentFile();
				// A kept relative path like "a/b.txt" needs its subdirectory created before the
				// copy can open the target.
				if (parent != null) parent.mkdirs();

				// Perform the copy from this local-provider file to the new file in this local-provider
				_copySingleLocalFileImpl(toFile, fromFileFile, delete, filterSets);
				// The created list records names relative to toLoc, which is its root, and only
				// for files that were actually copied. Missing sources that were allowed are left
				// out.
				createdFiles.add(fileName);
			}
		}

		debugPrint("doLocalToLocalCopy: Exiting");
		return createdFiles;
	}	// End of doLocalToLocalCopy(ContainerContext, File, boolean, FileList, boolean, boolean, FilterSet[], Mapper[], boolean)


	/**
	 *  Main copy routine for local-to-remote file copies.
	 *  
	 *  @param toContainer TO destination container.
	 *  @param toLoc TO destination. Can be URI or bare filename that is interpreted 
	 *         by the remote provider.
	 *  @param isDirLocation Is 'toLoc' a directory (ie; should the FROM filename be 
	 *         appended to 'toLoc')?
	 *  @param fromFiles Array of FROM filenames (interpreted by the <b>invoking 
	 *         container</b>'s provider).
	 *  @param delete Delete the FROM files after copying?
	 *  @param ignorePaths Strip the directory path of each FROM file before copying 
	 *         to the new destination?
	 *  @param filterSets Apply the given filters to the file read from the source 
	 *         provider.
	 *  @param mappers Filename mappers to apply each new file's name.
	 *  @param failIfFilesDontExist Fail with an exception if a FROM file in 'fromFiles'
	 *         does not exist?
	 *  @return New FileList object representing the copied file(s). The filenames 
	 *          are as understood by the remote provider.
	 *  @throws ServiceFailedException Thrown if error occurs.
	 */
	private FileList doLocalToRemoteCopy(ContainerContext toContainer, String toLoc, boolean isDirLocation, FileList fromFiles, boolean delete, boolean ignorePaths, FilterSet[] filterSets, Mapper[] mappers, boolean failIfFilesDontExist) throws ServiceFailedException
	{
		debugPrint("doLocalToRemoteCopy: Entering");

		// Get the destination provider
		String remoteProviderName = toContainer.getProviderName();
		Provider remoteProvider = this.getProvider(remoteProviderName);

		// Report
		debugPrint("... Copying to provider: " + remoteProviderName);
		debugPrint("... Copying to: " + toLoc);
		debugPrint("... Files to copy: " + fromFiles.getSize());

		// Prepare for copying
		int fromFileCount = fromFiles.getSize();
		FileListImpl createdFiles = null;

		// Init names to be returned. Its "root" is the parent of the absolute TO location.
		try 
		{
			toLoc = remoteProvider.getAbsoluteFilePath(toContainer, toLoc);
			// This takes the last separator of either style, because the absolute path uses the
			// remote host's conventions. For example, "/data/out/a.txt" gives the root
			// "/data/out", and "C:\out\a.txt" gives "C:\out".
			int temp = Math.max(toLoc.lastIndexOf('/'), toLoc.lastIndexOf('\\'));
			String root = toLoc.substring(0, temp);
			createdFiles = new FileListImpl(root, remoteProviderName, null);
		}
		catch (RemoteException re)
		{
			throw new ServiceFailedException(re);
		}

		// If root is null, or 'ignorePaths' is true, then we get the name of the file sans any path information. Else,
		// the destination filename includes the path information of the source file.
		boolean absolutePaths = (fromFiles.getRoot() == null)  ||  (ignorePaths == true);

		// Copy all files to remote provider
		for (int i=0; i < fromFileCount; i++)
		{
			// Compute the new destination filename
			String oldFileName = absolutePaths ? fromFiles.getName(i) : fromFiles.get(i);

			// Apply the renaming specifications to the filename
			oldFileName = applyMappers(oldFileName, mappers);

			// Get absolute FROM file
			File fromFile = new File(fromFiles.getAbsolute(i));
			debugPrint("... " + (i+1) + ". Examining local file: " + fromFile.getAbsolutePath());

			// Copy FROM LOCAL to TO REMOTE provider. If FROM source named doesn't exist,
			// and was requested, abort. Else, carry on...
			if (this.checkExistence(failIfFilesDontExist, fromFile) == true)
			{
				// Get FROM local file contents
				byte[] fileBytes = null;
				try { fileBytes = getLocalFileContents(fromFile); }
				catch (IOException ioe)
				{
					String desc = msg.getString("Error.ErrorReadingFile.fmt.txt");
					desc = MessageFormat.format(desc, new Object[] { this.getName(), fromFile.getAbsolutePath(), ioe.getMessage() });
					throw new ServiceFailedException(desc, ioe);
				}

				// Copy FROM file to TO remote directory
				debugPrint("... ... Copying file to remote provider");
				try
				{
					// The name added to the created list is the one the provider reports, because
					// the provider may resolve the name differently from the local one.
					String fileName = _writeRemoteFileImpl(remoteProvider, toLoc, isDirLocation, oldFileName, fileBytes, filterSets);
					createdFiles.add(fileName);
				}
				catch(Exception e)
				{
					throw new ServiceFailedException(e.getMessage(), e);
				}

				// Delete from source location?
				if (delete == true)
					fromFile.delete();
			}
			else
				debugPrint("... ... file does not exist; skipping");
		}

		debugPrint("doLocalToRemoteCopy: Exiting");
		return createdFiles;
	}	// End of doLocalToRemoteCopy(ContainerContext, String, boolean, FileList, boolean, boolean, FilterSet[], Mapper[], boolean)


	/**
	 *  Main copy routine for remote-to-local file copies.
	 *  
	 *  @param container Invoking container.
	 *  @param toLoc TO destination.
	 *  @param isDirLocation Is 'toLoc' a directory (ie; should the FROM filename be 
	 *         appended to 'toLoc')?
	 *  @param fromFiles Array of FROM filenames (interpreted by the <b>remote provider</b>).
	 *  @param delete Delete the FROM files after copying?
	 *  @param ignorePaths Strip the directory path of each FROM file before copying 
	 *         to the new destination?
	 *  @param filterSets Apply the given filters to the file read from the source 
	 *         provider.
	 *  @param mappers Filename mappers to apply each new file's name.
	 *  @param failIfFilesDontExist Fail with an exception if a FROM file in 'fromFiles'
	 *         does not exist?
	 *  @return New FileList object representing the copied file(s). The filenames 
	 *          are as understood by the local provider (for which this method copies 
	 *          locally).
	 *  @throws ServiceFailedException Thrown if error occurs.
	 */
	private FileList doRemoteToLocalCopy(ContainerContext container, File toLoc, boolean isDirLocation, FileList fromFiles, boolean delete, boolean ignorePaths, FilterSet[] filterSets, Mapper[] mappers, boolean failIfFilesDontExist) throws ServiceFailedException
	{
		debugPrint("doRemoteToLocalCopy: Entering");

		// Prepare for copying
		FileListImpl createdFiles = null;
		int    fromFileCount = fromFiles.getSize();
		String      fromHost = fromFiles.getProvider();
		Provider  fromProvider = this.getProvider(fromHost);

		debugPrint("... fromProvider=" + fromHost);
		debugPrint("... toLoc=" + toLoc.getAbsolutePath());
		debugPrint("... isDirLocation=" + isDirLocation);
		debugPrint("... Files to copy: " + fromFiles.getSize());

		// If TO is not a directory, simply copy the first file to it.
		if (isDirLocation == false)
		{
			// Init names to be returned
			createdFiles = new FileListImpl(toLoc.getParentFile().getAbsolutePath(), this.getHost(), null);

			// Copy the file
			boolean copied = _copySingleRemoteFileImpl(toLoc, fromProvider, fromFiles.getAbsolute(0), delete, filterSets, failIfFilesDontExist);
			if (copied == true) createdFiles.add(toLoc.getName());

			debugPrint("doRemoteToLocalCopy: Exiting");
			return createdFiles;
		}

		// Create all the directories in the destination
		toLoc.mkdirs();

		// Create array to be returned
		createdFiles = new FileListImpl(toLoc.getAbsolutePath(), this.getHost(), null);

		// If root is null or the 'ignorePaths' is true, we copy files to the top of the directory tree.
		// Else, the directory structure is preserved.
		boolean absolutePaths = ((fromFiles.getRoot() == null) || (ignorePaths == true));

		// For as many original file names as we have, copy them to the new directory
		for (int i=0; i < fromFileCount; i++)
		{
			// Compute the new destination filename
			String fileName = absolutePaths ? fromFiles.getName(i) : fromFiles.get(i);

			// Apply the renaming specifications to the filename, create new TO file
			fileName = applyMappers(fileName, mappers);
			File toFile = new File(toLoc, fileName);

			// Make sure parent directory for TO file exists
			File parent = toFile.getParentFile();
			if (parent != null) parent.mkdirs();

			// Perform the copy from the remote file to the local file, using the absolute path of the FROM file.
			boolean copied = _copySingleRemoteFileImpl(toFile, fromProvider, fromFiles.getAbsolute(i), delete, filterSets, failIfFilesDontExist);
			if (copied == true) createdFiles.add(fileName);
		}

		debugPrint("doRemoteToLocalCopy: Exiting");
		return createdFiles;
	}	// End of doRemoteToLocalCopy(ContainerContext, File, boolean, FileList, boolean, boolean, FilterSet[], Mapper[], boolean)


	/**
	 *  Get the contents of a local file.
	 *  
	 *  @param file Local file.
	 *  @return Contents of local file.
	 *  @throws IOException Thrown if error occurs.
	 */
	private static final byte[] getLocalFileContents(File file) throws IOException
	{
		int length                 = (int)file.length();
		FileInputStream    fin     = new FileInputStream(file);
		BufferedInputStream bin    = new BufferedInputStream(fin);
		DataInputStream       in   = new DataInputStream(bin);
		byte[] bytes               = new byte[length];
		// readFully reads exactly the length taken from File.length() above. If the file shrinks
		// in between, it throws EOFException instead of returning a short array.
		in.readFully(bytes);
		in.close();

		return bytes;
	}


	/**
	 *  Look up the provider object.
	 *  
	 *  @param hostPort Provider name.
	 *  @return A reference to a provider object.
	 *  @throws ServiceFailedException Thrown if errors occur.
	 */     
	private final Provider getProvider(String hostPort) throws ServiceFailedException
	{ 
		Provider provider = null;

		try { provider = ProviderFactory.getProvider(hostPort); }
		catch (InvalidProviderNameException ipne)
		{
			String desc = msg.getString("Error.Internal.InvalidProvider.fmt.txt");
			desc = MessageFormat.format(desc, new Object[] { this.getName(), ipne.toString() });
			throw new ServiceFailedException(desc, ipne);
		}

		return provider;
	}


	/**
	 *  Get the contents of a remote file.  If the file does not exist, return a null and leave
	 *  it to the caller to determine if null is an acceptable return value.
	 *  
	 *  @param fromProvider Provider on which the file to copy is located.
	 *  @param file Remote file to get, relative to the 'fromProvider'. String object.
	 *  @param delete Delete the remote file after reading its contents?
	 *  @param failIfFilesDontExist Fail with an exception if FROM file does not exist?
	 *  @return Contents of remote file, or 'null' if the file does not exist (and 
	 *          'failIfFilesDontExist' is false).
	 *  @throws RemoteException Thrown if remote communications error occurs.
	 *  @throws IOException Thrown if error occurs.
	 */
	private static final byte[] getRemoteFileContents(Provider fromProvider, String file, boolean delete, boolean failIfFilesDontExist) throws RemoteException, IOException
	{
		// Get FileContents obj for remote file
		FileContents fc = fromProvider.getFile(file, delete, failIfFilesDontExist);

		// Did remote file exist?
		if (fc == null) return null;

		// Uncompress contents?
		byte[] contents = fc.getContents();

		if (fc.isCompressed() == true)
		{
			// The CRC32 is updated while decompressing, so it describes the uncompressed bytes. A
			// mismatch against the value the provider sent fails the read instead of writing
			// corrupt data.
			CRC32 crc32 = new CRC32();
			contents = FileContentsFactory.uncompressContents(contents, crc32);

			// Verify integrity against the CRC32 of the uncompressed contents.
			if (crc32.getValue() != fc.getUncompressedCRC32())
			{
				String key = "Error.IncorrectCRC32.fmt.txt";
				String providerName = null;

				// A second remote failure while building the error message must not hide the CRC
				// error, so the provider name falls back to "Unknown".
				try { providerName = fromProvider.getProviderName(); }
				catch (RemoteException re) { providerName = "Unknown"; }

				String desc = DProUtil.formatString(msg, key, new Object[] { Copy.SERVICE_NAME, file, providerName, crc32.getValue() +"", fc.getUncompressedCRC32() +"" });
				throw new IOException(desc);
			}
		}

		return contents;
	}	// End of getRemoteFileContents(Provider, String, boolean, boolean)


	/**
	 *  This is the main method that the DPro framework calls.
	 *  
	 *  @param container Invoking container context.
	 *  @param logger Logging utility for displaying informational or error messages 
	 *         in the viewer.
	 *  @return A ServiceResults object.
	 *  @throws ServiceFailedException Thrown if an error occurs.
	 */
	@Override
	protected ServiceResults runServiceImpl(ContainerContext container, Logger logger) throws ServiceFailedException
	{
		// Get parameters
		SerializableMap params = this.getParameters();
		String                         toDir = (String)params.get(PARAM_TO_DIR);
		String                        toFile = (String)params.get(PARAM_TO_FILE);
		ContainerContext         toContainer = (ContainerContext)params.get(PARAM_TO_CONTAINER);
		String                      fromFile = (String)params.get(PARAM_FROM_FILE);
		FileList                fromFileList = (FileList)params.get(PARAM_FROM_FILELIST);
		FileSet                  fromFileSet = (FileSet)params.get(PARAM_FROM_FILESET);
		ContainerContext       fromContainer = (ContainerContext)params.get(PARAM_FROM_CONTAINER);
		boolean                        delete = this.getBooleanParameter(PARAM_MOVE, false);
		boolean                   ignorePaths = this.getBooleanParameter(PARAM_IGNORE_PATHS, false);
		FilterSet[]                  filterSets = (FilterSet[])(FilterSet[])params.get(PARAM_FILTER_SET);
		Mapper[]                        mappers = (Mapper[])(Mapper[])params.get(PARAM_MAPPERS);
		boolean         failIfFilesDontExist   = this.getBooleanParameter(PARAM_FAIL_IF_NO_EXIST, true);

		// Determine provider types
		boolean toLocal = (toContainer == null) ? true : ProviderFactory.isLocalProvider(toContainer.getProviderName());
		boolean fromLocal = false;
		int fromFileCount = 0;

		// If there's only one file, grab it
		if (fromFile != null)
		{
			// A single fromFile is read relative to fromContainer, or the invoking container if
			// none is given. It is wrapped in a one-entry FileList so every copy path works on
			// lists.
			if (fromContainer == null) fromContainer = container;
			try
			{
				fromLocal = ProviderFactory.isLocalProvider(fromContainer.getProviderName());
				fromFileList = _createFileList(fromContainer, fromFile);
				fromFileCount = fromFileList.getSize();
			}
			catch (Exception e)
			{
				throw new ServiceFailedException(e);
			}
		}
		// Else grab the fileset's files
		else if (fromFileSet != null)
		{
			fromLocal = ProviderFactory.isLocalProvider(fromFileSet.getProvider());

			try { fromFileList = fromFileSet.getMatchingFiles(); }
			catch (Exception e) { throw new ServiceFailedException(e); }
			fromFileCount = fromFileList.getSize();

			// If nothing to copy and we were told we must have something to copy, throw an exception
			if ((fromFileCount == 0) && (this.getBooleanParameter(PARAM_FAIL_IF_NOTHING_TO_COPY, true) == true))
			{
				String desc = "Error.NothingToCopyFileSet.fmt.txt";
				desc = DProUtil.formatString(msg, desc, new String[] { this.getName(), fromFileSet.getID() });
				throw new ServiceFailedException(desc);
			}
		}
		else
		{
			// Determine the source file location(s)
			fromLocal     = ProviderFactory.isLocalProvider(fromFileList.getProvider());
			fromFileCount = fromFileList.getSize();

			// If nothing to copy and we were told we must have something to copy, throw an exception
			if ((fromFileCount == 0) && (this.getBooleanParameter(PARAM_FAIL_IF_NOTHING_TO_COPY, true) == true))
			{
				String desc = "Error.NothingToCopyFileList.fmt.txt";
				desc = DProUtil.formatString(msg, desc, new String[] { this.getName(), fromFileList.getID() });
				throw new ServiceFailedException(desc);
			}
		}

		// Sanity check filename/dir mismatch
		if ((toFile != null) && (fromFileCount > 1))
		{
			String desc = msg.getString("Error.ToLocationNotDirectory.fmt.txt");
			desc = MessageFormat.format(desc, new Object[] { this.getName(), toFile });
			throw new ServiceFailedException(desc);
		}

		// Create the ServiceResults obj
		ServiceResultsImpl results = new ServiceResultsImpl(this.createServiceInfo(), container, 0);
		FileList outFiles          = null;

		// Determine to location
		boolean isDirLocation   = (toDir != null);
		String toLocation       = isDirLocation ? toDir : toFile;

		debugPrint("toDir:                " + toDir);
		debugPrint("toFile:               " + toFile);
		debugPrint("toContainer:          " + toContainer);
		debugPrint("fromFile:             " + fromFile);
		debugPrint("fromFileList:         " + fromFileList);
		debugPrint("fromFileSet:          " + fromFileSet);
		debugPrint("fromContainer:        " + fromContainer);
		debugPrint("delete:               " + delete);
		debugPrint("ignorePaths:          " + ignorePaths);
		debugPrint("failIfFilesDontExist: " + failIfFilesDontExist);
		debugPrint("fromLocal:            " + fromLocal);
		debugPrint("toLocal:              " + toLocal);
		debugPrint("files to copy:        " + fromFileList.getSize());
		for(int i=0; i < fromFileList.getSize(); i++)
			debugPrint("... " + (i+1) + ".                " + fromFileList.get(i));


		// LOCAL TO LOCATION
		if (toLocal == true)
		{
			// Get reference to TO file
			File toLocationFile = getAbsoluteFile(((toContainer != null) ? toContainer : container), toLocation);

			// Perform a local to local copy
			if (fromLocal == true)
				outFiles = doLocalToLocalCopy(container, toLocationFile, isDirLocation, fromFileList, delete, ignorePaths, filterSets, mappers, failIfFilesDontExist);

			// Perform a remote to local copy
			else
				outFiles = doRemoteToLocalCopy(container, toLocationFile, isDirLocation, fromFileList, delete, ignorePaths, filterSets, mappers, failIfFilesDontExist);
		}

		// REMOTE TO LOCATION
		else
		{
			// Remote to remote copy is not supported
			if (fromLocal == false)
			{
				// Only local-to-local, remote-to-local and local-to-remote are handled. Both ends
				// remote is rejected here before anything is read.
				String desc = msg.getString("Error.RemoteToRemote.fmt.txt");
				desc = MessageFormat.format(desc, new Object[] { this.getName() });
				throw new ServiceFailedException(desc);
			}

			// Perform a local to remote copy
			outFiles = doLocalToRemoteCopy(toContainer, toLocation, isDirLocation, fromFileList, delete, ignorePaths, filterSets, mappers, failIfFilesDontExist);
		}

		results.setOutputFiles(outFiles);
		return results;
	}	// End of runServiceImpl(ContainerContext, Logger)

}
