/*
 * Deletes a single file, a directory tree, the entries of a FileList or the matches of a FileSet,
 * all within the local container, and reports what was removed. runServiceImpl handles only the
 * first of the file, dir, fileList or fileSet parameters that is set, in that order. Before
 * deleting, it checks that the target lies inside the container root. The delete helpers append
 * container-relative paths to one shared list, and that list becomes the service's output
 * FileList. Errors either throw ServiceFailedException or are skipped, depending on failOnError.
 */
package com.ralnoro.dpro.service.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileListImpl;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.InvalidProviderNameException;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.service.AbstractInternalService;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.dpro.service.ServiceResultsImpl;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
* Delete service; Delete files, directories or delete the entire local container.
*/
/*
* Parameters:
*    failOnError - boolean value, default is true.
*    file - single file to delete; Relative paths will be relative to the local container root.
*    dir - directory or container to delete; Relative paths will be relative to the local container root.
*    fileList - FileList to delete.  Each entry is deleted on its own; directory contents are not
*          deleted recursively.
*    fileSet - FileSet to delete.
**/
public class Delete extends AbstractInternalService
{
    public static final String SERVICE_NAME = "Delete";
    public static final String PARAM_DIR = "dir";
    public static final String PARAM_FAIL_ON_ERROR = "failOnError";
    public static final String PARAM_FILE = "file";
    public static final String PARAM_FILELIST = "fileList";
    public static final String PARAM_FILESET = "fileSet";

    private static final String MSG = "com.ralnoro.dpro.service.standard.Delete";
    /**
     * The bundle is loaded when the class initializes, so a missing bundle makes the class fail to
     * load instead of failing a single run.
     */
    private static final ResourceBundle msg = ResourceBundle.getBundle(MSG);

    public Delete()
    {
        super(SERVICE_NAME);
    }

    protected void deleteDirectory(ContainerContext container,
            List deletedFiles, String rootDir, String dirName, boolean failOnError)
            throws ServiceFailedException
    {
        // Maps "." to the empty name, so getAbsoluteFile resolves it to the container root itself.
        if (".".equals(dirName)) dirName = "";
        File dir = getAbsoluteFile(container, dirName);

        // is this really a directory (should not be a file!)
        if (dir.isFile()) {
            throwException("Exceptions.DirectoryIsFile.fmt.txt", dir);
        }

        // directory has to exist or we fail
        if (dir.exists()) {
            File[] children = dir.listFiles();
            int count = children == null ? 0 : children.length;
            // Children are removed first, because File.delete on a non-empty directory returns
            // false. Their paths therefore enter the list before the directory's own path.
            for (int i=0; i<count; i++) {
                deletedFiles.addAll(handleDeleteFiles(children[i], rootDir, failOnError));
            }
            // This records the directory only if its delete succeeded. With failOnError false, a
            // child that failed leaves the directory non-empty, so neither is recorded.
            if (handleDeleteSingleFile(dir, failOnError)) {
                deletedFiles.add(getRelativePath(dir, rootDir));
            }
        }
        else {
            if (failOnError) {
                throwException("Exceptions.DirectoryDoesNotExist.fmt.txt", dir);
            }
        }
    }

    protected void deleteFileList(FileList fileList, List deletedFiles,
            String rootDir, boolean failOnError)
            throws ServiceFailedException
    {
        // Entries are deleted one by one with File.delete, so a directory entry that still has
        // contents fails instead of being emptied.
        int count = fileList.getSize();
        for (int i=0; i<count; i++) {
            File file = new File(fileList.getAbsolute(i));
            // Each entry is checked on its own, because the list root being inside the container
            // says nothing about where absolute entries point. An entry outside throws whatever
            // failOnError says.
            ensureIsParentDir(rootDir, file.getAbsolutePath());
            if (handleDeleteSingleFile(file, failOnError)) {
                deletedFiles.add(getRelativePath(file, rootDir));
            }
        }
    }

    protected void deleteFileSet(FileSet fileSet, List deletedFiles,
            String rootDir, boolean failOnError)
            throws ServiceFailedException
    {
        try {
            // The set is resolved to its matching files first, and then handled exactly like a
            // FileList. Lookup errors are wrapped as ServiceFailedException.
            deleteFileList(fileSet.getMatchingFiles(),
                        deletedFiles, rootDir, failOnError);
        }
        catch (InvalidProviderNameException ipne) {
            throw new ServiceFailedException(ipne);
        }
        catch (RemoteException re) {
            throw new ServiceFailedException(re);
        }
    }

    /** Delete the files and recursively delete any directories. **/
    public static final boolean deleteLocal(File path)
    {
        // A null path returns false. A path that does not exist returns true. The first child that
        // cannot be removed stops the walk and returns false, leaving the remaining siblings and
        // the parent in place.
        boolean success = false;
        if ( path != null ) {
            if ( path.isDirectory() ) {
                File[] children = path.listFiles();
                int count = children == null ? 0 : children.length;
                for (int i=0; i<count; i++) {
                    if ( children[i].isDirectory() ) {
                        // recursively delete directories
                        if ( ! deleteLocal(children[i]) ) {
                            return false;
                        }
                    } else {
                        // delete files
                        success = children[i].delete();
                        if (!success) {
                            return false;
                        }
                    }
                }
                // now delete the top directory itself
                success = path.delete();
            } else if (path.exists()) {
                // file -- just delete it
                success = path.delete();
            } else {
                // nothing to delete counts as success
                success = true;
            }
        }
        return success;
    }

    protected void deleteSingleFile(ContainerContext container,
            List deletedFiles, String rootDir, String fileName, boolean failOnError)
            throws ServiceFailedException
    {
        File file = getAbsoluteFile(container, fileName);

        // is this really a file (not a directory)
        if (file.isDirectory()) {
            throwException("Exceptions.FileIsDirectory.fmt.txt", file);
        }

        // file has to exist or we fail
        if (file.exists()) {
            if (handleDeleteSingleFile(file, failOnError)) {
                deletedFiles.add(getRelativePath(file, rootDir));
            }
        }
        else {
            if (failOnError)
            {
                throwException("Exceptions.FileDoesNotExist.fmt.txt", file);
            }
        }
    }

    /** Make sure the parent is really the parent. */
    private void ensureIsParentDir(String parent, String child)
            throws ServiceFailedException
    {
        try
        {
            // Canonical paths resolve ".." segments and symbolic links, so a name like
            // "root/../other" cannot slip past the prefix test.
            parent = new File(parent).getCanonicalPath();
            child = new File(child).getCanonicalPath();
            // The trailing separator stops sibling names from matching. For parent "/c/root" the
            // prefix is "/c/root/", so "/c/rootX/a" is rejected while "/c/root/a" passes. A child
            // equal to the parent is allowed, which permits deleting the whole container.
            String parentPrefix = parent.endsWith(File.separator) ? parent : parent + File.separator;
            if (!child.equals(parent) && !child.startsWith(parentPrefix)) {
                String desc = msg.getString("Exceptions.ItemNotInContainer.fmt.txt");
                desc = MessageFormat.format(desc, child, parent);
                throw new ServiceFailedException(desc);
            }
        }
        catch (IOException ioe) {
            //ignore
        }
    }

    /** If a child has common parts, returns the remaining part as a relative path. */
    private static final String getRelativePath(File file, String root) {
        // Expects the file's absolute path to begin with root. Example: root "/c/root" (length 7)
        // and path "/c/root/a/b.txt": character 7 is '/', so the result is "a/b.txt".
        int rootLength = root.length();
        String path = file.getAbsolutePath();
        if (rootLength == path.length()) {
            return ""; // same path
        }
        // Either separator is skipped, so the result never starts with a separator on Windows or
        // Unix.
        char firstChar = path.charAt(rootLength);
        if (firstChar == '/' || firstChar == '\\') ++rootLength;
        return path.substring(rootLength);
    }

    protected List handleDeleteFiles(File file, String root, boolean failOnError)
            throws ServiceFailedException
    {
        // Builds the list post-order, children before their parent, matching the order in which
        // the deletes actually happen.
        List deletedList = new ArrayList();

        // is this really a directory (call recursively)
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            int count = children == null ? 0 : children.length;
            for (int i=0; i<count; i++) {
                deletedList.addAll(handleDeleteFiles(children[i], root, failOnError));
            }
            if (handleDeleteSingleFile(file, failOnError)) {
                deletedList.add(getRelativePath(file, root));
            }
        }
        else {
            if (handleDeleteSingleFile(file, failOnError)) {
                deletedList.add(getRelativePath(file, root));
            }
        }

        return deletedList;
    }

    private boolean handleDeleteSingleFile(File file, boolean failOnError)
            throws ServiceFailedException
    {
        // File.delete reports failure only through its return value, whether the file is missing,
        // a non-empty directory or not permitted. That value is turned into an exception or passed
        // back so callers record only what was really removed.
        boolean deleted = file.delete();
        if (!deleted) {
            if (failOnError) {
                throwException("Exceptions.ErrorDeletingFile.fmt.txt", file);
            }
        }
        return deleted;
    }

    @Override
    protected ServiceResults runServiceImpl(ContainerContext container, Logger logger)
            throws ServiceFailedException
    {
        SerializableMap params = getParameters();
        String fileName = (String) params.get(PARAM_FILE);
        String dirName = (String) params.get(PARAM_DIR);
        FileList fileList = (FileList) params.get(PARAM_FILELIST);
        FileSet fileSet = (FileSet) params.get(PARAM_FILESET);
        // Defaults to true, so a missing parameter makes every missing or undeletable item abort
        // the run.
        boolean failOnError = getBooleanParameter(PARAM_FAIL_ON_ERROR, true);

        // deletedFiles is for output; it should include both directories and files relative paths
        List deletedFiles = new ArrayList();
        // Every relative path in the output is taken against this root, and every containment
        // check compares against it.
        String rootDir = container.getDirectory();

        if (fileName != null) {
            // single file
            fileName = getAbsoluteFile(container, fileName).getAbsolutePath();
            ensureIsParentDir(rootDir, fileName);
            deleteSingleFile(container, deletedFiles, rootDir, fileName, failOnError);
        }
        else if (dirName != null) {
            dirName = getAbsoluteFile(container, dirName).getAbsolutePath();
            ensureIsParentDir(rootDir, dirName);
            deleteDirectory(container, deletedFiles, rootDir, dirName, failOnError);
        }
        else if (fileList != null) {
            // Only the list's root is checked here. deleteFileList checks each entry again.
            ensureIsParentDir(rootDir, fileList.getRoot());
            deleteFileList(fileList, deletedFiles, rootDir, failOnError);
        }
        else if (fileSet != null) {
            ensureIsParentDir(rootDir, fileSet.getRoot());
            deleteFileSet(fileSet, deletedFiles, rootDir, failOnError);
        }
        // else ==> nothing to delete

        // successful completion
        int rc = 0;
        ServiceResultsImpl results = new ServiceResultsImpl(
                            createServiceInfo(), container, rc);

        // the deleted items are returned as a FileList
        FileListImpl fli = new FileListImpl(container.getDirectory(), getHost(), null);
        fli.add(deletedFiles);
        results.setOutputFiles(fli);

        return results;
    }

    private final void throwException(String key, File file)
            throws ServiceFailedException
    {
        // Each message pattern takes the file's absolute path as its only argument.
        String desc = msg.getString(key);
        desc = MessageFormat.format(desc, file.getAbsolutePath());
        throw new ServiceFailedException(desc);
    }
}
