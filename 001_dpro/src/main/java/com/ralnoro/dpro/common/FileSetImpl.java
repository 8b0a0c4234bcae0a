package com.ralnoro.dpro.common;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * A default implementation of {@link FileSet}.
 */
public class FileSetImpl extends AbstractFileMatchingPatternSet
  implements FileSet,Cloneable,Serializable
{
  /**
   * Creates a new instance, allowing the value for {@link #getID()} to
   * be set separately by its owner.
   * @param root
   * the absolute path of the root directory for this file set
   * @param provider
   * the unique name of the provider that will be used when obtaining the
   * list of matching files; for a local provider, this can be an empty string
   * or <code>null</code>; for more information about providers, see
   * {@link com.ralnoro.dpro.provider.Provider}
   * @see #addIncludePattern(String)
   * @see #addExcludePattern(String)
   * @see com.ralnoro.dpro.provider.Provider
   */
  public FileSetImpl(String root,String provider)
  {
    super(root,provider);
  }

  /**
   * Creates a new instance.
   * @param root
   * the absolute path of the root directory for this file set
   * @param provider
   * the unique name of the provider that will be used when obtaining the
   * list of matching files; for a local provider, this can be an empty string
   * or <code>null</code>; for more information about providers, see
   * {@link com.ralnoro.dpro.provider.Provider}
   * @param id
   * the ID that identifies this file set to its owner
   * @see #addIncludePattern(String)
   * @see #addExcludePattern(String)
   * @see com.ralnoro.dpro.provider.Provider
   */
  public FileSetImpl(String root,String provider,String id)
  {
    super(root,provider,id);
  }

  /**
   * {@inheritDoc}
   */
  public FileCollection getMatchingFileCollection()
    throws RemoteException,InvalidProviderNameException
  {
    // Both methods return the same FileList, so callers of either get identical contents and
    // order.
    return getMatchingFiles();
  }

  /**
   * {@inheritDoc}
   */
  public FileList getMatchingFiles()
    throws RemoteException,InvalidProviderNameException
  {
    // FileSetUtil decides from the provider name whether the list is built locally or by a remote
    // provider.
    return FileSetUtil.getMatchingFiles(this);
  }

  public String toString()
  {
    // Only the pattern counts are reported, not the patterns themselves, so the output stays one
    // line however many patterns the set holds.
    return new StringBuffer("[FileSetImpl: ")
      .append("provider=").append(getProvider())
      .append("; root=").append(getRoot())
      .append("; id=").append(getID())
      .append("; includePatternCount=").append(getIncludePatternCount())
      .append("; excludePatternCount=").append(getExcludePatternCount())
      .append(']').toString();
  }

  private static final long serialVersionUID = 1L;
}
