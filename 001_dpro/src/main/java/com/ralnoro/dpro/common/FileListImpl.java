package com.ralnoro.dpro.common;

import java.io.Serializable;

/**
 * Basic default implementation of {@link FileList}. In addition to the basic functionality defined
 * by {@link FileList}, this class also supports serialization.
 */
public class FileListImpl extends AbstractFileCollection implements FileList, Cloneable, Serializable {

    /**
     * Fixed at 1. Changing the fields of this class or its superclass affects deserialization of
     * existing data.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new <code>FileListImpl</code> instance.
     * 
     * @param rootDir
     *            the root directory all files are rooted in.
     * @param provider
     *            the name of the text provider that compiled or will compile the files in the list.
     * @param id
     *            an identifier for the instance.
     */
    public FileListImpl(String rootDir, String provider, String id) {
        // All state lives in AbstractFileCollection. This class adds only toString and
        // serialization.
        super(rootDir, provider, id);
    }

    public String toString() {
        return "[FileListImpl: " + "provider=" + getProvider() + ", " + "root=" + getRoot() + ", "
               + "size=" + getSize() + ", " + "id=" + getID() + "]";
    }
}
