package com.ralnoro.dpro.common;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * Represents a list of files on a remote machine, or on the local machine, that match a set of include/exclude
 * patterns.
 * 
 * @see com.ralnoro.dpro.common.FileCollection
 * @see com.ralnoro.dpro.common.FileList
 * @see com.ralnoro.dpro.common.FileMatchingPatternSet
 */
public class FileSetImpl extends AbstractFileMatchingPatternSet implements FileSet, Cloneable, Serializable
{

	/**
	 * Kept at 1 so serialized file sets stay readable between processes; change it only when the
	 * serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new, empty file set.
	 * 
	 * @param root the root folder on the remote machine where this pattern resides
	 * @param provider the name of the Provider where this pattern is applied
	 */
	public FileSetImpl(String root, String provider)
	{
		super(root, provider);
	}

	/**
	 * Creates a new, empty file set.
	 * 
	 * @param root the root folder on the remote machine where this pattern resides
	 * @param provider the name of the Provider where this pattern is applied
	 * @param id a unique identifier for this file set
	 */
	public FileSetImpl(String root, String provider, String id)
	{
		super(root, provider, id);
	}

	/**
	 * Returns the list of files on the remote machine that match this file set. This method is identical to
	 * {@link #getMatchingFiles()}.
	 * 
	 * @return the list of files on the remote machine matching this file set.
	 * 
	 * @throws RemoteException
	 * @throws InvalidProviderNameException
	 */
	public FileCollection getMatchingFileCollection() throws RemoteException, InvalidProviderNameException
	{
		// A null id lets the file set's own id, or the provider's choice for remote sets, name the
		// result.
		return getMatchingFiles(null);
	}

	/**
	 * Returns the list of files on the remote machine that match this file set. This method is identical to the code:
	 * <br>
	 * <code>
	 * FileSet.getMatchingFiles(null)
	 * </code> <br>
	 * <p>
	 * The FileList contains all of the paths that match this pattern set and are relative to this file set's directory
	 * (specified by the root).
	 * 
	 * @return the list of files on the remote machine matching this file set.
	 * 
	 * @throws RemoteException
	 * @throws InvalidProviderNameException
	 */
	public FileList getMatchingFiles() throws RemoteException, InvalidProviderNameException
	{
		// Same as getMatchingFileCollection, but typed as FileList for callers that need list
		// access.
		return getMatchingFiles(null);
	}

	/**
	 * Returns the list of files on the remote machine that match this file set. The FileList contains all of the paths
	 * that match this pattern set and are relative to this file set's directory (specified by the root).
	 * 
	 * @param id if id is not null, it will be passed into the FileList implementation as the unique string identifying
	 * this file list. If null, the FileSet's id is passed into its FileList implementation.
	 * 
	 * @return the list of files on the remote machine matching this file set.
	 * 
	 * @throws RemoteException
	 * @throws InvalidProviderNameException
	 */
	public FileList getMatchingFiles(String id) throws RemoteException, InvalidProviderNameException
	{
		// FileSetUtil decides from the provider name whether the search runs locally or through a
		// remote Provider.
		return FileSetUtil.getMatchingFiles(this, id);
	}

	/**
	 * Gets a description of this pattern set.
	 * 
	 * @return a description of this pattern set, including the pattern counts.
	 */
	public String toString()
	{
		// Shows only pattern counts, not the patterns themselves.
		return "[FileSetImpl: " + "provider=" + getProvider() + "; root=" + getRoot() + "; id=" + getID() + "; "
				+ "includePatternCount=" + getIncludePatternCount() + "; excludePatternCount=" + getExcludePatternCount() + "]";
	}
}
