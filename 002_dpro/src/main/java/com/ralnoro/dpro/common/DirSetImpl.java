package com.ralnoro.dpro.common;

import com.ralnoro.dpro.provider.ProviderFactory;

import java.io.File;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Represents a set of directories on a remote machine, or on the local machine, that match a set of include/exclude
 * patterns. It is the directory counterpart of {@link FileSetImpl}.
 * 
 * @see com.ralnoro.dpro.common.FileCollection
 * @see com.ralnoro.dpro.common.DirList
 * @see com.ralnoro.dpro.common.FileMatchingPatternSet
 */
public class DirSetImpl extends AbstractFileMatchingPatternSet implements DirSet, Cloneable, Serializable
{

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new, empty directory set.
	 * 
	 * @param root the root folder on the remote machine where this pattern resides
	 * @param provider the name of the Provider where this pattern is applied
	 */
	public DirSetImpl(String root, String provider)
	{
		super(root, provider);
	}

	/**
	 * Creates a new, empty directory set.
	 * 
	 * @param root the root folder on the remote machine where this pattern resides
	 * @param provider the name of the Provider where this pattern is applied
	 * @param id a unique identifier for this directory set
	 */
	public DirSetImpl(String root, String provider, String id)
	{
		super(root, provider, id);
	}

	/**
	 * Returns the list of directories on the remote machine that match this directory set. This method is identical
	 * to {@link #getMatchingDirs()}.
	 * 
	 * @return the list of directories on the remote machine matching this directory set.
	 * 
	 * @throws RemoteException
	 * @throws InvalidProviderNameException
	 */
	public FileCollection getMatchingFileCollection() throws RemoteException, InvalidProviderNameException
	{
		return getMatchingDirs();
	}

	/**
	 * Returns the list of directories that match this directory set. If the provider is remote, the provider
	 * performs the search on its host; otherwise the local file system is searched.
	 * <p>
	 * The DirList contains all of the paths that match this pattern set and are relative to this directory set's
	 * root. A directory matches when its relative path matches one of the include patterns (all directories when
	 * there are none) and none of the exclude patterns.
	 * 
	 * @return the list of directories matching this directory set.
	 * 
	 * @throws RemoteException
	 * @throws InvalidProviderNameException
	 */
	public DirList getMatchingDirs() throws RemoteException, InvalidProviderNameException
	{
		if (!ProviderFactory.isLocalProvider(getProvider()))
		{
			return ProviderFactory.getProvider(getProvider()).getMatchingDirs(this);
		}

		// The provider is local. Do a local search.

		int includePatternCount = getIncludePatternCount();
		Pattern[][] includes;
		if (includePatternCount == 0)
		{
			// special treatment for no specified includes - match everything
			includes = new Pattern[][] { PatternSetUtil.getPatternsForFilePath(PatternSetUtil.MATCH_ALL_KEY) };
		}
		else
		{
			includes = new Pattern[includePatternCount][];
			for (int i = 0; i < includePatternCount; i++)
			{
				includes[i] = PatternSetUtil.getPatternsForFilePath(getIncludePattern(i));
			}
		}

		int excludePatternCount = getExcludePatternCount();
		Pattern[][] excludes = new Pattern[excludePatternCount][];
		for (int i = 0; i < excludePatternCount; i++)
		{
			excludes[i] = PatternSetUtil.getPatternsForFilePath(getExcludePattern(i));
		}

		// Without a '**' in the include patterns, no directory deeper than the longest include pattern can match.
		int maxDepth = 0;
		for (int i = 0; i < includes.length && maxDepth >= 0; i++)
		{
			for (int j = 0; j < includes[i].length; j++)
			{
				if (includes[i][j] == null)
				{
					maxDepth = -1;
					break;
				}
			}
			if (maxDepth >= 0)
			{
				maxDepth = Math.max(maxDepth, includes[i].length);
			}
		}

		SortedSet set = new TreeSet();
		getMatchingDirsImpl(new File(getRoot()), new String[0], maxDepth, includes, excludes, set);

		DirListImpl dirList = new DirListImpl(getRoot(), getProvider(), getID());
		Iterator i = set.iterator();
		while (i.hasNext())
		{
			dirList.add((String) i.next());
		}

		return dirList;
	}

	/**
	 * Adds the relative paths of the directories under the specified folder that match the patterns to the set,
	 * recursing through the directories as necessary.
	 * 
	 * @param parent the folder whose sub-folders are examined
	 * @param parentElems the path elements of the parent folder, relative to the root
	 * @param maxDepth the number of path elements beyond which no directory can match, or -1 for no limit
	 * @param includes the patterns of the include paths; a null element stands for a '**' wildcard
	 * @param excludes the patterns of the exclude paths
	 * @param set the set of relative paths to add to
	 */
	private static void getMatchingDirsImpl(File parent, String[] parentElems, int maxDepth, Pattern[][] includes,
			Pattern[][] excludes, SortedSet set)
	{
		File[] children = parent.listFiles();
		int childCount = children == null ? 0 : children.length;

		for (int i = 0; i < childCount; i++)
		{
			File child = children[i];
			if (!child.isDirectory())
			{
				continue;
			}

			String[] elems = new String[parentElems.length + 1];
			System.arraycopy(parentElems, 0, elems, 0, parentElems.length);
			elems[parentElems.length] = child.getName();

			if (matchesAny(elems, includes) && !matchesAny(elems, excludes))
			{
				StringBuilder relativePath = new StringBuilder(elems[0]);
				for (int j = 1; j < elems.length; j++)
				{
					relativePath.append('/').append(elems[j]);
				}
				set.add(relativePath.toString());
			}

			if (maxDepth < 0 || elems.length < maxDepth)
			{
				getMatchingDirsImpl(child, elems, maxDepth, includes, excludes, set);
			}
		}
	}

	/**
	 * Tests a relative path against patterns, with the same matching that FileSetUtil applies to exclude patterns.
	 * 
	 * @param elems the path elements of the relative path
	 * @param patterns the patterns of the paths to test against
	 * 
	 * @return true if the path matches any of the patterns.
	 */
	private static boolean matchesAny(String[] elems, Pattern[][] patterns)
	{
		for (int i = 0; i < patterns.length; i++)
		{
			if (PatternSetUtil.possiblyRemove(elems, 0, patterns[i], 0))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets a description of this pattern set.
	 * 
	 * @return a description of this pattern set, including the pattern counts.
	 */
	public String toString()
	{
		return "[DirSetImpl: " + "provider=" + getProvider() + "; root=" + getRoot() + "; id=" + getID() + "; "
				+ "includePatternCount=" + getIncludePatternCount() + "; excludePatternCount=" + getExcludePatternCount() + "]";
	}
}
