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
 * Useful methods that operate on file sets, such as getting the list of
 * files matching a file set.
 * @see FileSet
 */
public class FileSetUtil extends PatternSetUtil
{
  /**
   * Constructor - this class cannot be instantiated, and this constructor
   * is private.
   */
  private FileSetUtil()
  {
    // empty
  }

  /**
   * Obtains the list of all files matching the given {@link FileSet}. 
   * @param fileSet
   * information about the file set
   * @return 
   * the file list; note that the list must not be assumed to be in a specific
   * order
   * @throws RemoteException
   * if there is RMI-related error
   * @throws InvalidProviderNameException
   * if the provider used by <code>fileSet</code> is invalid
   */
  public static FileList getMatchingFiles(FileSet fileSet)
    throws RemoteException,InvalidProviderNameException
  {
    // Check to see if we are using local or remote provider.
    boolean remote = !ProviderFactory.isLocalProvider(fileSet.getProvider());
    // A remote provider builds the whole list itself; none of the local include or exclude
    // handling below runs in that case.
    if (remote)
    {
      Provider provider = ProviderFactory.getProvider(fileSet.getProvider());
      return provider.getMatchingFiles(fileSet);
    }

    // Obtain the set of matching files. The set is sorted so that we can
    // wind up with a list of files that is sorted by name.
    SortedSet set = new TreeSet();
    String root = fileSet.getRoot();
    File rootFile = new File(root);
    int count = fileSet.getIncludePatternCount();

    // Add all matching files to the set.
    Pattern[] patterns;
    // With no include patterns every file under the root is taken, at any depth.
    if (count == 0)
    {
      // Default to "**" when there are no include patterns.
      patterns = getPatternsForFilePath("**");
      getMatchingFilesImpl(rootFile,patterns,0,set);
    }
    else
    {
      // Every include pattern adds to the same set, so a file matched by several patterns is
      // listed once.
      for (int i=0; i<count; i++)
      {
         patterns = getPatternsForFilePath(fileSet.getIncludePattern(i));
        getMatchingFilesImpl(rootFile,patterns,0,set);
      } // for
    } // else: explicit include patterns were provided

    // Now remove those that match an exclude pattern. If our set becomes
    // empty, we are guaranteed that no more files can be removed, and
    // therefore we should exit the loop.
    count = fileSet.getExcludePatternCount();
    // Excludes run only after all includes, so an exclude always wins over an include.
    for (int i=0; i<count; i++)
    {
      patterns = getPatternsForFilePath(fileSet.getExcludePattern(i));
      removeMatchingFiles(root,patterns,set);
      if (set.isEmpty())
      {
        break;
      }
    } // for each exclude pattern

    // Finally, put the list of matching files into a FileList object.
    FileListImpl fileList = new FileListImpl(fileSet.getRoot(),
      fileSet.getProvider(),fileSet.getID());
    Iterator i = set.iterator();
    // Skip the root plus one separator so the stored names are relative. For example, root
    // "/data/src" (length 9) gives index 10, and "/data/src/a/b.txt" becomes "a/b.txt". This
    // relies on getAbsolutePath() starting with root exactly as given.
    int index = fileSet.getRoot().length();
    if (!root.endsWith("/") && !root.endsWith("\\"))
    {
      index++;
    }
    while (i.hasNext())
    {
      String f = ((File)i.next()).getAbsolutePath();
      f = f.substring(index);
      fileList.add(f);
    } // for each matching file

    return fileList;
  }

  /**
   * Recursive step: patterns[pos] is matched against the entries of parent. Returns true if this
   * call or any deeper call added a file.
   */
  private static boolean getMatchingFilesImpl(File parent,
    Pattern[] patterns,int pos,SortedSet set)
  {
    // A null entry in 'patterns' stands for "**". Files are added to the set
    // only when the last pattern has been reached.
    boolean foundMatches = false;
    File[] children = parent.listFiles();
    // listFiles() returns null for a non-directory or on an I/O error; both count as having no
    // children.
    int childCount = (children == null? 0 : children.length);
    File child;
    for (int i=0; i<childCount; i++)
    {
      child = children[i];
      if (patterns[pos] == null)
      {
        // 1. If we're at the last pattern, then any subdirectories should be
        //    completely traversed, so that we iterate over all of their files.
        // 2. Otherwise, for subdirectories, their contents *and* location in
        //    the source tree must match the next pattern.
        if (pos == (patterns.length-1))
        {
          if (child.isFile())
          {
            set.add(child);
            foundMatches = true;
          }
          else
          {
            // A trailing "**" keeps the same pos for subdirectories, so it matches files at any
            // depth.
            foundMatches |= getMatchingFilesImpl(child,patterns,pos,set);
          } // else: the child is a directory
        }
        else if (child.isDirectory())
        {
          // The next pattern can be null if we encounter consecutive '**'
          // in the pattern. We handle this by allowing both the 'fail' and
          // 'success' cases to be traversed.
          if (patterns[pos+1] != null)
          {
            // for(a/**/**.txt)
            foundMatches |= getMatchingFilesImpl(child,patterns,pos+1,set);
            // Both paths are tried: "**" may end at this directory (matching b here) or keep
            // spanning deeper levels.
            if (patterns[pos+1].matcher(child.getName()).matches())
            {
              // for (a/**/b/**.txt)
              if (pos+2<patterns.length)
                foundMatches |= getMatchingFilesImpl(child,patterns,pos+2,set);
              // b may also occur again deeper inside this directory.
              foundMatches |= getMatchingFilesImpl(child,patterns,pos,set);
            }
            else
            {
              // Otherwise, keep searching within this same directory,
              // since b could be anywhere at this point.
              foundMatches |= getMatchingFilesImpl(child,patterns,pos,set);
            } // else: the next pattern did not match the directory name
          } // if: patterns[pos+1] != null
          else
          {
            // Consecutive "**" entries: stay on this pattern and let the deeper calls handle the
            // next one.
            foundMatches |= getMatchingFilesImpl(child,patterns,pos,set);
          }
        } // child.isDirectory() == true
        else if (pos+2 == patterns.length && patterns[pos+1] != null
          && patterns[pos+1].matcher(child.getName()).matches())
        {
          // '**' may match zero folders: a/c.txt matches a/**/c.txt
          set.add(child);
          // Only reached when the pattern after "**" is the last one, so a file directly here
          // satisfies it with zero folders.
          foundMatches = true;
        }
      } // if: pattern is "**"
      else if (patterns[pos].matcher(child.getName()).matches())
      {
        // At the last pattern only files are added; a directory whose name matches is ignored.
        if (pos == (patterns.length-1))
        {
          if (child.isFile())
          {
            set.add(child);
            foundMatches = true;
          }
        } // if: pos == pattern.length-1
        else
        {
          // A matching file here produces nothing deeper, because listFiles() on a file returns
          // null.
          foundMatches |= getMatchingFilesImpl(child,patterns,pos+1,set);
        }
      } // else if: pattern matched
    } // for

    return foundMatches;
  }

  /**
   * Removes from set every file whose path relative to root matches patterns. Removal goes through
   * the iterator, so the TreeSet is never changed behind the loop.
   */
  private static void removeMatchingFiles(String root,Pattern[] patterns,
    SortedSet set)
  {
    // If there are no exclude patterns, then we're done.
    int patternCount = (patterns == null? 0 : patterns.length);
    // A null or empty pattern array excludes nothing.
    if (patternCount == 0)
    {
      return;
    }

    // The '/' is appended so that the substring call can be performed later
    // with a minimum of effort.
    char ch = root.charAt(root.length()-1);

    File child;
    String file;
    if (ch != '\\' && ch != '/')
    {
      // For example, "/data/src" becomes "/data/src/", so "/data/src/a/b.txt" is cut down to
      // "a/b.txt" with no leading separator.
      root = new StringBuffer(root).append('/').toString();
    }

    Iterator i = set.iterator();
    while (i.hasNext())
    {
      child = (File)i.next();
      file = child.getAbsolutePath().substring(root.length());

      // Now remove a trailing slash (causes us to have empty last names
      // when splitting on "/" or "\", which will never match a file in
      // the include pattern list).
      if (file.endsWith("/") || file.endsWith("\\"))
      {
        file = file.substring(0,file.length()-1);
      }

      // Skip an empty relative path, which stands for the root of the
      // file set itself.
      if (file.length() == 0)
      {
        // The root itself is never removed by an exclude pattern.
        continue;
      }

      // We have the directory tree now chop it into pieces and see if
      // there is a match.
      String[] elems = file.split("\\\\|/");
      // The relative path was split on either '/' or '\', so exclude matching works with both
      // separator styles.
      if (possiblyRemove(elems,0,patterns,0))
      {
        i.remove();
      }
    } // while
  }
}
