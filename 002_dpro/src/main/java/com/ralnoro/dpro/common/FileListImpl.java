package com.ralnoro.dpro.common;

import java.io.Serializable;

/**
 * Represents a list of files on a "remote machine" (whether the machine is local or remote to the DPRO Agent
 * depending on the particular subclass of the
 * {@link com.ralnoro.dpro.provider.Provider Provider} implementation).
 * 
 * @see com.ralnoro.dpro.common.FileSetImpl
 */
public class FileListImpl extends AbstractFileCollection implements FileList, Cloneable, Serializable
{

	/**
	 * Kept at 1 so serialized lists from other processes still read back; change it only when the
	 * serialized fields change incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new, empty file list.
	 * 
	 * @param rootDir the root directory on the remote machine that contains the files. The files stored in this
	 * collection will be relative to this directory.
	 * @param provider the name of the Provider that manages the files of this collection
	 * @param id a unique identifier for this file collection
	 */
	public FileListImpl(String rootDir, String provider, String id)
	{
		super(rootDir, provider, id);
	}

	/**
	 * Reports the size but not the paths, so the text stays short even for very large lists.
	 */
	public String toString()
	{
		return "[FileListImpl: " + "provider=" + getProvider() + ", " + "root=" + getRoot()
				+ ", " + "size=" + getSize() + ", " + "id=" + getID() + "]";
	}
}
