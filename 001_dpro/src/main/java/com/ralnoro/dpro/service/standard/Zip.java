package com.ralnoro.dpro.service.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileListImpl;
import com.ralnoro.dpro.common.Mapper;
import com.ralnoro.dpro.common.MapperUtil;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.service.AbstractInternalService;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.dpro.service.ServiceResultsImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
* A service that can create a Zip file from a set of FileLists, appending or adding
* a directory, and applying Mappers to the entry names.
* <p>
* The <code>destFile</code> is the Zip file name, and should be
* relative to the directory of the container in which this service runs. The
* <code>append</code> parameter defines whether the Zip file should be overwritten
* or the new entries appended to the existing file. The <code>dir</code> parameter
* defines the name of the directory to add. The <code>dirInEntries</code> parameter
* defines whether the directory and its files should be in the Zip entry names, or
* whether only the files below the directory should be in the entry names. The
* <code>prefix</code> parameter defines the prefix that should be applied to the
* directory or file names. The <code>mappers</code> parameter is either a single Mapper or an
* array of Mappers (in the order that they will be applied), that will be applied
* to the entry names.
*/
public class Zip extends AbstractInternalService {
    /**
    * The name of this service.
    */
    public static final String SERVICE_NAME = "Zip";
    /**
    * Define whether or not the zip file should be created or appended.
    */
    public static final String PARAM_APPEND = "append";
    /**
    * The Zip file to create, either overwriting or appending to an existing file.
    */
    public static final String PARAM_DESTFILE = "destFile";
    /**
    * The directory to add to the Zip file. If the <code>filesOnly</code> parameter is false,
    * the directory will be added as an entry in the Zip file.
    */
    public static final String PARAM_DIR = "dir";
    /**
    * An internally generated array of directories to add.
    */
    public static final String PARAM_DIRS = "_dirs";
    /**
    * An internally generated array of whether the dir is included
    * when creating the Zip file entries.
    */
    public static final String PARAM_DIRS_DIR_IN_ENTRIES = "_dirsDirInEntries";
    /**
    * An internally generated array of prefixes for any directories added to the
    * Zip file.
    */
    public static final String PARAM_DIRS_PREFIXES = "_dirsPrefixes";
    /**
    * A FileList that specifies the files to add to the Zip file.
    */
    public static final String PARAM_FILE_LIST_REF = "fileListRef";
    /**
    * An internally generated array of FileLists to add to the Zip file.
    */
    public static final String PARAM_FILE_LISTS = "_fileLists";
    /**
    * An internally generated array of prefixes that would be applied to
    * the entries when adding the corresponding FileLists.
    */
    public static final String PARAM_FILE_LISTS_PREFIXES = "_fileListPrefixes";
    /**
    * A set of one or more reference names representing FileSets that the Zip file
    * should be created from.
    */
    public static final String PARAM_FILE_SET_REF = "fileSetRef";
    /**
    * Defines whether only file entries are added, without separate directory entries.
    */
    public static final String PARAM_FILES_ONLY = "filesOnly";
    /**
    * Defines a prefix that will be applies the entries when adding the
    * directory entry or the file entries.
    */
    public static final String PARAM_PREFIX = "prefix";
    /**
    * Defines mappers to apply to the entries when adding the directory entry
    * or any file entries.
    */
    public static final String PARAM_MAPPERS = "mappers";
    /**
    * The default buffer size that should be used when copying data from
    * the input stream to the output stream.
    */
    private static final int DEFAULT_BUF_SIZE = 8192;
    /**
    * Defines whether any added directory name should be included in the
    * entries. That is, if you add <code>dir</code> and there is a subdirectory
    * <code>subDir</code>, if <code>dirInEntries</code> is <code>true</code>,
    * then the corresponding entries will be <code>dir/file1.txt</code>,
    * <code>dir/subDir/file2.txt</code>. If <code>dirInEntries</code> is <code>false</code>,
    * then the corresponding entries will be <code>file1.txt</code>,
    * <code>subDir/file2.txt</code>.
    */
    private static final boolean DEFAULT_DIRS_DIR_IN_ENTRIES = true;
    /**
    * The name of the resource bundle for messages.
    */
    private static final String MSG = "com.ralnoro.dpro.service.standard.Zip";
    /**
    * The message resources.
    */
    private static final ResourceBundle msg = ResourceBundle.getBundle(MSG);

    public Zip ()  {
        super(SERVICE_NAME);
    }

    /**
    * Adds the specified directory to the zip file being created.
    * @param container the container the service is running in, which is used to
    * identify the location of the zip file.
    * @param out the ZipOutputStream used to write the contents of the file
    * @param dir the name of the directory to add, relative to containers cwd
    * @param dirInEntry whether the dir name should be included in the entry entry names
    * @param filesOnly whether to add only the files, or the display directories as well
    * @param prefix a prefix to add to the generated entries
    * @param mappers Mappers to apply to the entry names
    * @param buf a buffer to do the copying with
    * @param entryList a list of already existing entries
    * @throws IOException if an IO problem occurs
    * @throws ServiceFailedException if a mapper problem occurs
    */
    protected void addDir (ContainerContext container, ZipOutputStream out,
                            String dir, boolean dirInEntry, boolean filesOnly,
                            String prefix, Mapper[] mappers, byte[] buf,
                            List entryList)
                throws IOException, ServiceFailedException {
        File temp = getAbsoluteFile(container, dir);
        String root = temp.getAbsolutePath();
        // With dirInEntry the directory name as given becomes part of the prefix. Example: prefix
        // "pkg/", dir "src" gives "pkg/src/". Without a prefix it gives "src/".
        if (dirInEntry) {
            if (prefix == null) {
                prefix = ensureEndsWithSlash(dir);
            } else {
                prefix = new StringBuffer().append(prefix).append(ensureEndsWithSlash(dir)).toString();
            }
        }
        // Only the length of root matters later. It is used to cut the root off child absolute
        // paths, so a trailing backslash turned into a slash still gives the right offset.
        // Example: root "/w/src/" (7 chars) turns "/w/src/a/b.txt" into "a/b.txt".
        root = ensureEndsWithSlash(root);

        if (temp.isDirectory() == false) {
            String desc = msg.getString("Error.InvalidDirectory.fmt.txt");
            desc = MessageFormat.format(desc, getName(), root);
            throw new IOException(desc);
        }

        handleAddDir(out, temp, root, filesOnly, prefix, mappers, buf, entryList);
    }

    /**
    * Adds the files in the specified FileList to the zip file being created.
    * @param container the container the service is running in, which is used to
    * identify the location of the zip file.
    * @param out the ZipOutputStream used to write the contents of the file
    * @param fileList the FileList specifying the files ot add
    * @param filesOnly whether to add only the files, or the display directories as well
    * @param prefix a prefix to add to the generated entries
    * @param mappers Mappers to apply to the entry names
    * @param buf a buffer to do the copying with
    * @param entryList a list of already existing entries
    * @throws IOException if an IO problem occurs
    * @throws ServiceFailedException if a mapper problem occurs
    */
    protected void addFileList (ContainerContext container, ZipOutputStream out,
                                FileList fileList, boolean filesOnly,
                                String prefix, Mapper[] mappers, byte[] buf,
                                List entryList)
                throws IOException, ServiceFailedException {
        int count = fileList.getSize();
        for (int i=0; i < count; i++) {
            String name = fileList.get(i);
            // The prefix is applied before parentDir is computed, so the parent directory entries
            // include the prefix.
            if (prefix != null) {
                name = new StringBuffer().append(prefix).append(name).toString();
            }
            // Strips the bare file name from the end of the prefixed name. Example: "docs/a/b.txt"
            // with name "b.txt" gives "docs/a/". This relies on getName(i) being the tail of
            // get(i); a longer name makes substring throw.
            String parentDir = name.substring(0, name.length() - fileList.getName(i).length());

            // if filesOnly is false, we need to add the directory entries for the file's parent
            if (!filesOnly) {
                ensureDirZipEntriesExist(parentDir, out, entryList);
            }
            // The parent directory entries have already been written when a missing or non-regular
            // file stops the service here.
            File file = new File(fileList.getAbsolute(i));
            if (file.isFile() == false) {
                String desc = msg.getString("Error.InvalidFile.fmt.txt");
                desc = MessageFormat.format(desc, getName(), file.getAbsolutePath());
                throw new IOException(desc);
            }
            handleAddFile(out, file, name, filesOnly, mappers, buf, entryList);
        }
    }

    /**
    * Applies the specified mappers to the specified file name.
    * @param fileName the String to apply the mappers to
    * @param mappers the mappers to apply to the file name
    * @return the mapped file name
    * @throws ServiceFailedException if a mapper problem occurs
    */
    protected String applyMappers (String fileName, Mapper[] mappers)
            throws ServiceFailedException {
        // Any exception from the mappers is turned into a ServiceFailedException. When the cause
        // has no message, its toString text is used instead.
        try {
            return MapperUtil.applyMappers(fileName, mappers);
        } catch (Exception e) {
            String desc = msg.getString("Error.ErrorApplyingMappers.fmt.txt");
            String text = e.getMessage();
            if (text == null) {
                text = e.toString();
            }
            desc = MessageFormat.format(desc, getName(), fileName, text);
            throw new ServiceFailedException(desc, e);
        }
    }

    /**
    * Copies the contents of the specified ZipFile into the specified ZipOutputStream.
    * @param zipFile the ZipFile to copy from
    * @param out the ZipOutputStream used to write the contents of the file
    * @param buf a buffer to do the copying with
    * @param entryList a list of already existing entries
    * @throws IOException if an IO problem occurs
    */
    protected void copyInto (ZipFile zipFile, ZipOutputStream out, byte[] buf, List entryList)
                throws IOException {
        Enumeration entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry)entries.nextElement();
            ZipEntry outEntry = new ZipEntry(entry);
            // The copied entry keeps the source's compressed size, but the data is compressed
            // again on write and may come out a different size. A size of -1 marks it unknown, so
            // ZipOutputStream does not reject the entry for a size mismatch.
            outEntry.setCompressedSize(-1);
            out.putNextEntry(outEntry);
            try {
                InputStream in = zipFile.getInputStream(entry);
                int count = 0;
                while ((count = in.read(buf)) != -1) {
                    out.write(buf, 0, count);
                }
                entryList.add(entry.getName());
            } finally {
                out.closeEntry();
            }
        }
    }

    /**
    * A convenience for creating Zip files. This method is not directly used
    * by the Zip service, but provided as a reference and convenience.
    * @param zipFile the Zip file to write
    * @param rootDir the root directory of all the files
    * @param toAdd a list of file names, relative to the rootDir, to add to the Zip file
    * @throws IOException if an IO problem occurs
    */
    public static void createZip (File zipFile, File rootDir, List toAdd)
                throws IOException {
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
        try {
            // A null or empty list still creates the file, writing an archive with no entries.
            int count = toAdd == null ? 0 : toAdd.size();
            if (count > 0) {
                // do the copy
                byte[] buf = new byte[DEFAULT_BUF_SIZE];
                for (int i=0; i < count; i++) {
                    String name = (String)toAdd.get(i);
                    File file = new File(rootDir, name);
                    BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
                    try {
                        // The file is opened with its native name. Only the entry name is
                        // converted to forward slashes.
                        name = fixSlashes(name);
                        ZipEntry entry = new ZipEntry(name);
                        out.putNextEntry(entry);
                        try {
                            int bytesRead = 0;
                            while((bytesRead = in.read(buf)) > -1) {
                                out.write(buf, 0, bytesRead);
                            }
                        } finally {
                            // Each entry and its input stream are closed in nested finally blocks,
                            // so one failure still closes both before propagating.
                            out.closeEntry();
                        }
                    } finally {
                        in.close();
                    }
                }
            }
        } finally {
            out.close();
        }
    }

///////////////////////////////////////////////////////////////////////////////
//////////////// Private methods below this line //////////////////////////////


    /**
    * Ensures that the specified string ends with a slash character.
    * @param str the String to ensure ends with a slash
    * @return the str value, with a slash characther as the last character
    */
    private static String ensureEndsWithSlash (String str) {
        // Only a trailing backslash is replaced. Backslashes inside str are left as they are. A
        // null str throws NullPointerException.
        if (str.endsWith("\\")) {
            str = new StringBuffer().append(str.substring(0, str.length() - 1)).append('/').toString();
        } else if (! str.endsWith("/")) {
            str = new StringBuffer().append(str).append('/').toString();
        }
        return str;
    }

    /**
    * Ensures that each subdirectory of <code>dir</code> exists in the
    * specified ZipOutputStream.
    * @param dirStr the name of the directories to ensure exist in the Zip file
    * @param out the ZipOutputStream used to write the contents of the file
    * @param entryList a list of already existing entries
    * @throws IOException if an IO problem occurs
    */
    private void ensureDirZipEntriesExist (String dirStr, ZipOutputStream out, List entryList)
            throws IOException {
        // A null dirStr adds no entries.
        if (dirStr != null) {
            dirStr = fixSlashes(dirStr);
            // String.split drops trailing empty strings. Leading or doubled slashes give empty
            // pieces, which are skipped below. Example: "a//b/" produces the entries "a/" and
            // "a/b/".
            String[] pieces = dirStr.split("/");
            int pieceCount = pieces.length;
            String entry = "";
            for (int i=0; i < pieceCount; i++) {
                if (pieces[i].length() > 0) {
                    entry = new StringBuffer().append(entry).append(pieces[i]).toString();
                    entry = new StringBuffer().append(entry).append('/').toString();
                    // Every ancestor is written once, outermost first, so "x/y/" adds "x/" before
                    // "x/y/". entryList is the only record of what has already been written.
                    if (! entryList.contains(entry)) {
                        ZipEntry zipEntry = new ZipEntry(entry);
                        out.putNextEntry(zipEntry);
                        out.closeEntry();
                        entryList.add(entry);
                    }
                }
            }
        }
    }

    /**
    * Fixes any slashes in <code>str</code> so that they are forward slashes,
    * without regard for whether or not they are preceded by an escape character.
    * @param str the String to fix file separators in
    * @return the String with backslashes converted to forward slashes
    */
    private final static String fixSlashes (String str) {
        // A null input, or one without backslashes, is returned as the same object.
        if ((str != null) && (str.indexOf('\\') != -1)) {
            char[] chars = str.toCharArray();
            for (int i=0; i < chars.length; i++) {
                if (chars[i] == '\\') {
                    chars[i] = '/';
                }
            }
            return new String(chars);
        }
        return str;
    }

    /**
    * Handles the recursive adding of the specified directory to the zip file being created.
    * @param out the ZipOutputStream used to write the contents of the file
    * @param dir the directory to add as an entry
    * @param root the name of the root directory that was passed in to <code>addDir</code>
    * @param filesOnly whether any directory entries should be added (false) or not (true)
    * @param prefix a prefix to add to the generated entries
    * @param mappers Mappers to apply to the entry names
    * @param buf a buffer
    * @param entryList a list of already existing entries
    * @throws IOException if an IO problem occurs
    * @throws ServiceFailedException if a mapper problem occurs
    */
    private void handleAddDir (ZipOutputStream out, File dir, String root, boolean filesOnly,
            String prefix, Mapper[] mappers, byte[] buf,
            List entryList)
            throws IOException, ServiceFailedException {
        int start = root.length();
        String entry = dir.getAbsolutePath();
        // The top directory's own path is one character shorter than root, because root gained a
        // trailing slash. So only subdirectories get an entry here. The prefix's directories
        // appear once a file or subdirectory below them is added, so an empty top directory adds
        // nothing.
        if ((!filesOnly) && (entry.length() > start)) {
            entry = entry.substring(start);
            if (prefix != null) {
                entry = new StringBuffer().append(prefix).append(entry).toString();
            }
            if (! entry.endsWith("/")) {
                entry = new StringBuffer().append(entry).append('/').toString();
            }
            entry = fixSlashes(entry);
            entry = applyMappers(entry, mappers);

            ensureDirZipEntriesExist(entry, out, entryList);
        }

        // listFiles returns null for a non-directory or on an I/O error, and that is treated as no
        // children.
        File[] children = dir.listFiles();
        int count = children == null ? 0 : children.length;
        for (int i=0; i < count; i++) {
            // Anything that is not a regular file is recursed into as a directory. Unless
            // filesOnly is set, it gets its own directory entry even when it lists no children.
            if (children[i].isFile()) {
                entry = children[i].getAbsolutePath();
                // This assumes every child's absolute path begins with root, which holds because
                // children come from listing under the same absolute directory.
                entry = entry.substring(start);
                if (prefix != null) {
                    entry = new StringBuffer().append(prefix).append(entry).toString();
                }
                handleAddFile(out, children[i], entry, filesOnly, mappers, buf, entryList);
            } else {
                handleAddDir(out, children[i], root, filesOnly, prefix, mappers, buf, entryList);
            }
        }
    }

    /**
    * Handle the addition of the specified file to the Zip file being created.
    * @param out the ZipOutputStream used to write the contents of the file
    * @param file the file to add
    * @param name the name of the entry to add to the Zip file
    * @param filesOnly whether any directory entries should be added (false) or not (true)
    * @param mappers Mappers to apply to the entry names
    * @param buf a buffer to do the copying with
    * @param entryList a list of already existing entries
    * @throws IOException if an IO problem occurs
    * @throws ServiceFailedException if a mapper problem occurs
    */
    private void handleAddFile (ZipOutputStream out, File file, String name, boolean filesOnly,
            Mapper[] mappers, byte[] buf, List entryList)
            throws IOException, ServiceFailedException {
        // do the file
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            // Slashes are normalized before mapping, so mappers always see forward slashes. The
            // parent directories below are taken from the mapped name, so they match the final
            // entry name.
            name = fixSlashes(name);
            name = applyMappers(name, mappers);

            if (!filesOnly) {
                int lastSlash = name.lastIndexOf('/');
                // A name with no slash sits at the archive root and needs no directory entries.
                if (lastSlash > -1) {
                    String dir = name.substring(0, lastSlash+1);
                    ensureDirZipEntriesExist(dir, out, entryList);
                }
            }

            ZipEntry entry = new ZipEntry(name);
            out.putNextEntry(entry);
            try {
                int count = 0;
                while ((count = in.read(buf)) != -1) {
                    out.write(buf, 0, count);
                }
                // The name is recorded only after its data has been copied completely.
                entryList.add(name);
            } finally {
                out.closeEntry();
            }
        } finally {
            in.close();
        }
    }

    /**
    * Runs the service in the specified container.
    * @param container the ContainerContext representing the container that the service
    * is running within.
    * @param logger the logger for the service
    * @return the results, listing the Zip file as output
    * @throws ServiceFailedException if the Zip file cannot be created
    */
    protected ServiceResults runServiceImpl (ContainerContext container, Logger logger)
            throws ServiceFailedException {
        // get the parameters
        String zipName = (String)getParameter(PARAM_DESTFILE);
        boolean append = getBooleanParameter(PARAM_APPEND, false);
        boolean filesOnly = getBooleanParameter(PARAM_FILES_ONLY, false);
        String mainPrefix = (String)getParameter(PARAM_PREFIX);
        String[] dirs = (String[])getParameter(PARAM_DIRS);
        String[] dirsInEntry = (String[])getParameter(PARAM_DIRS_DIR_IN_ENTRIES);
        String[] dirsPrefixes = (String[])getParameter(PARAM_DIRS_PREFIXES);
        FileList[] fileLists = (FileList[])getParameter(PARAM_FILE_LISTS);
        String[] flPrefixes = (String[])getParameter(PARAM_FILE_LISTS_PREFIXES);
        Mapper[] mappers = (Mapper[])getParameter(PARAM_MAPPERS);
        List entries = new ArrayList();

        // get the buffer to use to do the copying
        int bufSize = getFileIOBufferSize();
        // -1 means no I/O buffer size is configured.
        if (bufSize == -1) {
            bufSize = DEFAULT_BUF_SIZE;
        }
        byte[] buf = new byte[bufSize];

        /////////////////////////////////////
        // create the zip file

        // get the destination file
        File zipFile = getAbsoluteFile(container, zipName);

        // if we're appending, but there's no file yet, we just create it
        if ((append) && (!zipFile.exists())) {
            append = false;
        }

        // create the zip file...
        ZipOutputStream zos = null;
        File tempZipFile = null;

        try {
            tempZipFile = null;

            // if appending, create a new temporary zip file
            if (append) {
                File tempDir = new File(container.getDirectory());
                // The temporary file is created in the container directory, and its name starts
                // with the destination's name. File.createTempFile throws IllegalArgumentException
                // when that name is shorter than three characters.
                tempZipFile = File.createTempFile(zipFile.getName(), null, tempDir);
                // create our Zip File
                zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tempZipFile)));

                // read the original and copy all the contents into the new file
                ZipFile zf = new ZipFile(zipFile);
                // Existing entries are copied first and their names recorded in entries. Directory
                // entries added later are then skipped if they already exist. A new file entry
                // with an existing name still makes putNextEntry throw ZipException.
                copyInto(zf, zos, buf, entries);
                zf.close();
            } else {
                // create our Zip File
                zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            }

            // append or add the directories
            if (dirs != null) {
                for (int i=0; i < dirs.length; i++) {
                    // A missing or short dirsInEntry array means true. A present element parses as
                    // true only for "true" ignoring case; null or any other text gives false.
                    boolean dirInEntry = DEFAULT_DIRS_DIR_IN_ENTRIES;
                    if ((dirsInEntry != null) && (dirsInEntry.length > i)) {
                        dirInEntry = Boolean.parseBoolean(dirsInEntry[i]);
                    }
                    // A per-item prefix is appended to the main prefix. Example: "a/" and "b/"
                    // give "a/b/". A null per-item prefix keeps the main prefix alone.
                    String prefix = mainPrefix;
                    if ((dirsPrefixes != null) && (dirsPrefixes.length > i)) {
                        if (prefix == null) {
                            prefix = dirsPrefixes[i];
                        } else if (dirsPrefixes[i] != null) {
                            prefix = new StringBuffer().append(prefix).append(dirsPrefixes[i]).toString();
                        }
                    }
                    addDir(container, zos, dirs[i], dirInEntry, filesOnly, prefix, mappers, buf, entries);
                }
            }

            // add the files of all the FileLists
            if (fileLists != null) {
                for (int i=0; i < fileLists.length; i++) {
                    String prefix = mainPrefix;
                    if ((flPrefixes != null) && (flPrefixes.length > i)) {
                        if (prefix == null) {
                            prefix = flPrefixes[i];
                        } else if (flPrefixes[i] != null) {
                            prefix = new StringBuffer().append(prefix).append(flPrefixes[i]).toString();
                        }
                    }
                    addFileList(container, zos, fileLists[i], filesOnly, prefix, mappers, buf, entries);
                }
            }
            // The stream is closed here so that close failures become a ServiceFailedException.
            // Setting it to null stops the finally block from closing it again.
            zos.close();
            zos = null;
        } catch (IOException ioe) {
            String text = ioe.getMessage();
            if (text == null) {
                text = ioe.toString();
            }
            throw new ServiceFailedException(text, ioe);
        } finally {
            // This is reached only when an exception has already left the try block. A close
            // failure here is printed, so it does not replace the original exception.
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // if we appended, we have to handle the temp file
        if (append) {
            // This runs only after the temporary archive was fully written and closed, since any
            // failure above throws before reaching this point.
            try {
                Copy.copyLocal(zipFile, tempZipFile, true);
            } catch (IOException ioe) {
                throw new ServiceFailedException(ioe);
            }
        }

        //////////////////////////////////////
        // publish the Zip file

        // create the set of Zip files
        String parentDir = zipFile.getParentFile().getAbsolutePath();
        // The result lists only the Zip file, named relative to its parent directory.
        FileListImpl outputFiles = new FileListImpl(parentDir, getHost(), null);
        outputFiles.add(zipFile.getName());

        // create the results object
        ServiceResultsImpl results = new ServiceResultsImpl(createServiceInfo(), container, 0);
        results.setOutputFiles(outputFiles);

        return results;
    }

}
