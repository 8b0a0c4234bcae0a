package com.ralnoro.dpro.common;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * <code>FileSet</code> provides an interface for utilizing textual-based include rules in order to
 * obtain a list of files.
 */
public interface FileSet extends FileMatchingPatternSet, Cloneable, Serializable {
    /**
     * Get a list of matching files for this instance. The list will include files with specified
     * extensions, having paths that match the instance's include and exclude regular expressions.
     * If the instance's <code>isDefaultExcludes</code> method returns true, files that match a
     * default exclude rule will not be included in the list.
     * 
     * @return a FileList containing the files that match this instance's criteria.
     * @throws RemoteException
     *             Thrown if there is an error communicating with other REF server modules.
     * @throws InvalidProviderNameException
     *             if no provider with the correct name is available to provide the required files
     */
    public FileList getMatchingFiles() throws RemoteException, InvalidProviderNameException;

    /**
     * @return the name of the text provider that should compile this file set.
     */
    public String getProvider();

    /**
     * Gets the root directory on the REF server from which to search.
     * 
     * @return the root directory from which to search.
     */
    public String getRoot();
}
