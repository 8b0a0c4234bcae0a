package com.ralnoro.dpro.common;

import java.io.Serializable;

/**
 * A list of directories on a provider, relative to the root of the list. It is
 * the directory counterpart of {@link FileList}.
 *
 * @see com.ralnoro.dpro.common.DirSet
 */
public interface DirList extends FileCollection, Cloneable, Serializable
{
}
