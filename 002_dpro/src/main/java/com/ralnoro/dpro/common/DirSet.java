package com.ralnoro.dpro.common;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * A set of directories on the file system of a remote machine. A DirSet is basically the combination of a pattern
 * set and a provider. The DirSet can retrieve the list of directories on the remote machine that matches the pattern
 * set's include/exclude pattern. It is the directory counterpart of {@link FileSet}.
 * 
 * @see com.ralnoro.dpro.common.DirList
 * @see com.ralnoro.dpro.common.PatternSet
 */
public interface DirSet extends FileMatchingPatternSet, Cloneable, Serializable
{

	/**
	 * Returns the list of directories on the remote machine that match this directory set.
	 * 
	 * @return the list of directories on the remote machine matching this directory set, relative to its root.
	 * 
	 * @throws RemoteException
	 * @throws InvalidProviderNameException
	 */
	public DirList getMatchingDirs() throws RemoteException, InvalidProviderNameException;
}
