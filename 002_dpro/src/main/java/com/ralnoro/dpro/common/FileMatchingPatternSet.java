package com.ralnoro.dpro.common;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * A PatternSet that can also retrieve a collection of files on a remote system that match the
 * pattern set.
 *
 * @see com.ralnoro.dpro.common.PatternSet
 * @see com.ralnoro.dpro.common.FileCollection
 * @see com.ralnoro.dpro.common.FileList
 * @see com.ralnoro.dpro.common.FileSet
 */
public interface FileMatchingPatternSet extends PatternSet, Cloneable, Serializable
{

	/**
	 * Gets the root folder on the remote machine where this pattern set is applied.
	 *
	 * @return the root folder, as a full path, on the remote machine where this pattern set is applied.
	 */
	String getRoot();

	/**
	 * Gets the name of the Provider that retrieves the matching files.
	 *
	 * @return the name of the Provider that will retrieve the matching files.
	 */
	public String getProvider();

	/**
	 * Returns the list of files on the remote machine that match this pattern set.
	 *
	 * @return the set of files on the remote machine.
	 *
	 * @throws RemoteException
	 * @throws InvalidProviderNameException
	 */
	FileCollection getMatchingFileCollection() throws RemoteException,
		InvalidProviderNameException;
}
