package com.ralnoro.dpro.common;

import java.io.Serializable;

/**
 * Represents a list of directories on a "remote machine" (whether the machine is local or remote to the DPRO Agent
 * depending on the particular subclass of the
 * {@link com.ralnoro.dpro.provider.Provider Provider} implementation).
 * 
 * @see com.ralnoro.dpro.common.DirSetImpl
 */
public class DirListImpl extends AbstractFileCollection implements DirList, Cloneable, Serializable
{

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new, empty directory list.
	 * 
	 * @param rootDir the root directory on the remote machine that contains the directories. The directories stored
	 * in this collection will be relative to this directory.
	 * @param provider the name of the Provider that manages the directories of this collection
	 * @param id a unique identifier for this directory collection
	 */
	public DirListImpl(String rootDir, String provider, String id)
	{
		super(rootDir, provider, id);
	}

	public String toString()
	{
		return "[DirListImpl: " + "provider=" + getProvider() + ", " + "root=" + getRoot()
				+ ", " + "size=" + getSize() + ", " + "id=" + getID() + "]";
	}
}
