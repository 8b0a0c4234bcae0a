package com.ralnoro.dpro.common;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * A set of files on the file system of a remote machine. A FileSet is basically the combination of a pattern set and a
 * provider. The FileSet can retrieve the list of files on the remote machine that matches the pattern set's
 * include/exclude pattern.
 * 
 * @see com.ralnoro.dpro.common.FileList
 * @see com.ralnoro.dpro.common.PatternSet
 */
public interface FileSet extends FileMatchingPatternSet, Cloneable, Serializable
{

	/**
	 * Gets the root folder on the remote machine where this pattern set is applied.
	 *
	 * @return the root folder, as a full path, on the remote machine where this pattern set is applied.
	 */
	public String getRoot();

	/**
	 * Gets the name of the Provider that retrieves the matching files.
	 * 
	 * @return the name of the Provider that will retrieve the matching files.
	 */
	public String getProvider();

	/**
	 * Returns the list of files on the remote machine that match this file set.
	 * 
	 * @return the list of files on the remote machine matching this file set.
	 * 
	 * @throws RemoteException
	 * @throws InvalidProviderNameException
	 */
	public FileList getMatchingFiles() throws RemoteException, InvalidProviderNameException;

	/**
	 * Returns the list of files on the remote machine that match this file set.
	 * 
	 * @param id if id is not null, it will be passed into the FileList implementation as the unique string identifying
	 * this file list. If null, the FileSet's id is passed into its FileList implementation.
	 * 
	 * @return the list of files on the remote machine matching this file set.
	 * 
	 * @throws RemoteException
	 * @throws InvalidProviderNameException
	 */
	public FileList getMatchingFiles(String id) throws RemoteException, InvalidProviderNameException;
}
