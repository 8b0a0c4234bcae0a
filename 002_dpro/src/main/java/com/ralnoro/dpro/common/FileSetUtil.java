package com.ralnoro.dpro.common;

import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;

import java.io.File;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Utility methods associated with {@link FileSet} objects, to get a list of files that match the pattern set.
 */
public class FileSetUtil extends PatternSetUtil
{

	/**
	 * Constructor is private. All methods are static.
	 */
	private FileSetUtil()
	{
		// Do nothing
	}

	/**
	 * Get a list of matching files for this fileset. If the fileset specifies a remote host, the relative paths to the
	 * matching files on that host's system is retrieved. However, if the fileset does not specify a remote host, a local
	 * search is performed.
	 * 
	 * @param fileSet the FileSet object with root, the list of include file patterns, exclude file patterns, a provider
	 * the combination of which is used to retrieve a list of matching Files.
	 * @param id if id is not null, it will be passed into the FileList implementation as the unique string identifying
	 * this file list. If null, the FileSet's id is passed into its FileList implementation.
	 * 
	 * @return the list of matching files, relative to the root of the fileset.
	 */
	public static FileList getMatchingFiles(FileSet fileSet, String id) throws RemoteException, InvalidProviderNameException
	{
		// Let's handle the remote host first.

		boolean remote = !ProviderFactory.isLocalProvider(fileSet.getProvider());

		if (remote)
		{
			Provider p = ProviderFactory.getProvider(fileSet.getProvider());
			if (id == null)
			{
				// With no id to pass on, every provider version takes the same call.
				return p.getMatchingFiles(fileSet);
			}

			// Providers with a 1.5 DPRO version can't take the id, so get all files
			// and wrap them with the id that was passed in.

			String version = p.getProviderDPROVersion();
			// Only version strings starting with "1.5" take the wrapping path; every other version
			// receives the id directly.
			if (!version.startsWith("1.5"))
			{
				return p.getMatchingFiles(fileSet, id);
			}

			// Get the files at the destination. We need to wrap these same
			// files in a FileList with the id passed in.
			FileList fl = p.getMatchingFiles(fileSet);
			// Root and provider come from the returned list; only the id is replaced.
			FileListImpl fl2 = new FileListImpl(fl.getRoot(), fl.getProvider(), id);
			for (int i = 0; i < fl.getSize(); i++)
			{
				fl2.add(fl.get(i));
			}

			return fl2;
		}

		// Else the provider is local. Do a local search.

		SortedSet set = new TreeSet();

		String root = fileSet.getRoot();
		File rootFile = new File(root);

		// Apply the "include" patterns to get the initial set of matching files/folders.
		int includePatternCount = fileSet.getIncludePatternCount();
		// No include patterns is treated as "**", which selects every file at any depth under the
		// root.
		if (includePatternCount == 0)
		{
			// special treatment for no specified includes - match everything
			Pattern[] patterns = getPatternsForFilePath("**");
			getMatchingFilesImpl(rootFile, patterns, 0, set);
		}
		else
		{
			for (int i = 0; i < includePatternCount; i++)
			{
				Pattern[] patterns = getPatternsForFilePath(fileSet.getIncludePattern(i));
				// All include results go into one TreeSet, so a file matched by several patterns
				// appears once and output is in File order.
				getMatchingFilesImpl(rootFile, patterns, 0, set);
			}
		}

		// Now remove files from that set based on the "exclude" patterns.
		int excludePatternCount = fileSet.getExcludePatternCount();
		// Excludes run after every include, so an exclude always wins regardless of pattern order.
		for (int i = 0; i < excludePatternCount; i++)
		{
			Pattern[] patterns = getPatternsForFilePath(fileSet.getExcludePattern(i));

			// Remove any matching files from the set.
			removeMatchingFiles(root, patterns, set);
			if (set.isEmpty())
			{
				// There are no more files, so no reason to remove files anymore
				break;
			}
		}

		if (id == null)
		{
			id = fileSet.getID();
		}

		FileListImpl fileList = new FileListImpl(fileSet.getRoot(), fileSet.getProvider(), id);

		// Now that we have the files, send the relative paths to the caller
		// so they know what files matched.
		String rootPath = fileSet.getRoot();
		// Strips the root and its separator: root "/data" gives index 6, so "/data/a/b.txt"
		// becomes "a/b.txt"; root "/data/" also gives 6. This relies on each absolute path
		// starting with the root text as given.
		int index = rootPath.length() + 1;
		if (rootPath.length() > 0)
		{
			char last = rootPath.charAt(rootPath.length() - 1);
			if (last == '\\' || last == '/')
			{
				// The root already ends with a separator
				index = rootPath.length();
			}
		}
		Iterator i = set.iterator();
		while (i.hasNext())
		{
			String relativePath = ((File) i.next()).getAbsolutePath();
			relativePath = relativePath.substring(index);
			fileList.add(relativePath);
		}

		return fileList;
	}

	/**
	 * Gets all files under the specified folder that matched the pattern at the specified position in
	 * the patterns array, recursing through the directories as necessary.
	 * 
	 * @param parent the parent folder that contains folders/files that we're examining
	 * @param patterns the patterns of the path elements; a null element stands for a '**' wildcard
	 * @param pos the position in the patterns array that should be examined
	 * @param set the set of files to add to, if a matching file is found under the folder.
	 * 
	 * @return true if any files in the specified folder matched the pattern.
	 */
	private static boolean getMatchingFilesImpl(File parent, Pattern[] patterns, int pos, SortedSet set)
	{
		boolean foundMatches = false;

		// listFiles returns null for a non-directory or on an I/O error; both are treated as
		// having no children.
		File[] children = parent.listFiles();
		int childCount = children == null ? 0 : children.length;

		for (int i = 0; i < childCount; i++)
		{
			File child = children[i];

			if (patterns[pos] == null)
			{
				// Then we're at a '**' pattern that represents any number of dirs.
				if (pos == patterns.length - 1)
				{
					// The ending of the fileset pattern was '.../**'. So add all
					// files under this folder.

					if (child.isFile())
					{
						// A trailing "**" adds files at any depth but never directories.
						set.add(child);
						foundMatches = true;
					}
					else
					{
						foundMatches |= getMatchingFilesImpl(child, patterns, pos, set);
					}

					continue;
				}
				else if (child.isDirectory())
				{

					if (patterns[pos + 1] != null)
					{
						// ie "a/**/b/c.txt"
						// The children of this folder may match the next pattern, so test them
						// against it.
						foundMatches |= getMatchingFilesImpl(child, patterns, pos + 1, set);

						// Test this folder itself against the next pattern.
						if (patterns[pos + 1].matcher(child.getName()).matches())
						{
							// "a/b" matches "a/**/b"
							if (pos + 2 < patterns.length)
							{
								// "a/b/c.txt" matches "a/**/b/c.txt"
								foundMatches |= getMatchingFilesImpl(child, patterns, pos + 2, set);
							}
							// "a/b/x/b/c.txt" matches "a/**/b/c.txt" too
							foundMatches |= getMatchingFilesImpl(child, patterns, pos, set);
						}

						// If we didn't match the folder, recurse and keep our position the same.
						else
						{
							foundMatches |= getMatchingFilesImpl(child, patterns, pos, set);
						}

						continue;
					}
					else
					{
						// Consecutive '**' patterns; keep the same position
						foundMatches |= getMatchingFilesImpl(child, patterns, pos, set);
						continue;
					}
				}
				else
				{
					// A file can't match a '**' pattern that isn't the last one,
					// but '**' may match zero folders, so test it against the last pattern.
					if (child.isFile() && pos + 1 == patterns.length - 1 && patterns[pos + 1] != null
						&& patterns[pos + 1].matcher(child.getName()).matches())
					{
						set.add(child);
						foundMatches = true;
					}
					continue;
				}
			}

			// We didn't have a '**' wildcard, so just match at the file level.

			if (patterns[pos].matcher(child.getName()).matches())
			{
				if (pos == patterns.length - 1)
				{
					// The last pattern only adds files, never directories.
					if (!child.isFile())
					{
						// A directory matching the last pattern is not added, so results contain
						// only files.
						continue;
					}

					// Found the specified pattern for a file.
					set.add(child);
					foundMatches = true;
				}
				else
				{
					// We still have more to process aside from this folder. Recurse.
					foundMatches |= getMatchingFilesImpl(child, patterns, pos + 1, set);
				}
			}
		}

		return foundMatches;
	}

	/**
	 * Removes any file from the set whose path, relative to the root, matches the patterns.
	 * 
	 * @param root the root folder the files in the set are under
	 * @param patterns the pattern of directories and/or files that we're looking for
	 * @param set the set of files we're testing against the pattern
	 */
	private static void removeMatchingFiles(String root, Pattern[] patterns, SortedSet set)
	{
		// A null or empty pattern array removes nothing.
		int patternCount = patterns == null ? 0 : patterns.length;
		if (patternCount == 0)
		{
			return;
		}

		char ch = root.charAt(root.length() - 1);
		if (ch != '\\' && ch != '/')
		{
			// Adding the separator lets substring drop it too: root "/data" becomes "/data/",
			// length 6.
			root += '/';
		}

		Iterator i = set.iterator();

		while (i.hasNext())
		{
			File child = (File) i.next();
			String file = child.getAbsolutePath().substring(root.length());

			if (file.endsWith("/") || file.endsWith("\\"))
			{
				file = file.substring(0, file.length() - 1);
			}

			if (file.length() == 0)
			{
				continue;
			}
			else
			{
				// Splits on either '\' or '/', so paths from both separator styles compare element
				// by element.
				String[] elems = file.split("\\\\|/");
				if (possiblyRemove(elems, 0, patterns, 0))
				{
					// Removed through the iterator; calling set.remove here would break the
					// ongoing iteration.
					i.remove();
				}
			}
		}
	}
}
