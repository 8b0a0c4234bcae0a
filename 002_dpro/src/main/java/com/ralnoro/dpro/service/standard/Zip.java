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
 * A service to zip files and directories into a zip/jar archive.
 * 
 * </p>
 * 
 * The following table enumerates parameters that can be passed to the
 * <code>Zip</code> service.
 * 
 * <h3><a name="params">Parameters</a></h3>
 * 
 * <table border="1">
 * 
 * <tr>
 * <td valign="TOP"><i>destFile</i></td>
 * <td>The name of the zip file to create. If the file exists it will be
 * overwritten by this service, unless <i>append</i> is set true (see below).</td>
 * </tr>
 * 
 * <tr>
 * <td valign="TOP"><i>append</i></td>
 * <td>(<i>optional</i>) If destFile exists then adds the files to the specified
 * zip file. If destFile does not exist, then a new archive is always created.</td>
 * </tr>
 * 
 * <tr>
 * <td valign="TOP"><i>dir</i></td>
 * <td>(<i>optional, repeatable</i>) A directory to be added to the zip/jar file.
 * Multiple instances of this parameter are allowed. The resulting archive entries
 * will be based on the relative path information beneath the specified directory.
 * </td>
 * </tr>
 * 
 * <tr>
 * <td valign="TOP"><i>filesOnly</i></td>
 * <td>(<i>optional</i>) Indicates whether higher level directory entries should
 * be included in the resulting archive. When <code>filesOnly</code> is 
 * <code>true</code>, no directory entries are written to the archive.
 * The default is <code>false</code>.</td>
 * </tr> 
 * 
 * <tr>
 * <td valign="TOP"><i>dirInEntries</i></td>
 * <td>(<i>optional</i>) Indicates whether the directory included in the
 * <code>dir</code> parameter should be included in the archive structure.
 * The default is <code>true</code>.</td>
 * </tr> 
 * 
 * <tr>
 * <td valign="TOP"><i>prefix</i></td>
 * <td>(<i>optional</i>) The prefix to place on entries in the resulting
 * archive file.
 * </td>
 * </tr> 
 * 
 * <tr>
 * <td valign="TOP"><i>fileListRef</i></td>
 * <td>(<i>optional, repeatable</i>) The name of a file list to zip. Each entry
 * from the file list will be added to the resulting archive. Multiple instances 
 * of this parameter are allowed.</td>
 * </tr>
 * 
 * <tr>
 * <td valign="TOP"><i>mappers</i></td>
 * <td>(<i>optional</i>) An array of {@link Mapper} objects that are to be
 * applied to the entry names added to the archive. The mappers are applied
 * in the order in which they appear in the array.</td>
 * </tr> 
 * 
 * </table>
 * 
 */
public class Zip extends AbstractInternalService
{
   /** The service name. */
   public static final String SERVICE_NAME = "Zip";

   /** The parameter name indicating whether to append to or create zip file */
   public static final String PARAM_APPEND = "append";

   /** The parameter name specifying the name of the destination zip file */
   public static final String PARAM_DESTFILE = "destFile";

   /** The parameter name specifying the directories to include in the zip */
   public static final String PARAM_DIR = "dir";

   /** The internal service parameter name for list of directories */
   public static final String PARAM_DIRS = "_dirs";

   /** 
    * The internal service parameter name for list of booleans indicating
    * whether each directory included in PARAM_DIRS should be represented
    * in the archive tree.
    */
   public static final String PARAM_DIRS_DIR_IN_ENTRIES = 
      "_dirsDirInEntries";

   /** 
    * The internal service parameter name for a list of strings indicating 
    * a prefix to apply to each directory included in PARAM_DIRS.
    */
   public static final String PARAM_DIRS_PREFIXES = "_dirsPrefixes";

   /** The parameter name specifying the name of a file list */
   public static final String PARAM_FILE_LIST_REF = "fileListRef";

   /** The internal service param name for list of FileLists */
   public static final String PARAM_FILE_LISTS = "_fileLists";

   /** 
    * The internal service parameter name for a list of strings indicating
    * a prefix to apply to each file entry from each of the FileList objects 
    * referenced in PARAM_FILE_LISTS.
    */
   public static final String PARAM_FILE_LISTS_PREFIXES = 
      "_fileListPrefixes";

   /** The parameter name specifying the fileSet to copy */
   public static final String PARAM_FILE_SET_REF = "fileSetRef";

   /** The parameter name indicating whether to copy files only */
   public static final String PARAM_FILES_ONLY = "filesOnly";

   /** The parameter name of generic mappers to apply */
   public static final String PARAM_MAPPERS = "mappers";

   /** The parameter name of the prefix for entries in the zip file */
   public static final String PARAM_PREFIX = "prefix";

   // The default buffer size for creating archives
   private static final int DEFAULT_BUF_SIZE = 8192;
   
   // Should dirs be included in entries by default?
   private static final boolean DEFAULT_DIRS_DIR_IN_ENTRIES = true;
   
   // The message resource file
   private static final String MSG = 
      "com.ralnoro.dpro.service.standard.Zip";
   
   // The message resource bundle
   private static final ResourceBundle msg = ResourceBundle.getBundle(MSG); 
   
   /**
    * Initializes a <code>Zip</code> object.
    */
   public Zip()
   {
      super(SERVICE_NAME);
   }

   /**
    * Adds a directory to the specified zip file.
    * 
    * @param container The container context used to resolve
    * @param out The output stream
    * @param dir the directory to add
    * @param dirInEntry whether the specified prefix should include the dir
    * @param filesOnly whether to skip storing paths
    * @param prefix the prefix of the entry paths
    * @param mappers mappers to apply
    * @param buf the buffer to use
    * @param entryList the destination
    * @throws IOException I/O error with add to zip
    * @throws ServiceFailedException I/O error with add to zip
    */
   protected void addDir(ContainerContext container, ZipOutputStream out, 
            String dir, boolean dirInEntry, boolean filesOnly, String prefix,      
            Mapper[] mappers, byte[] buf, List entryList)
            throws IOException, ServiceFailedException
   {
      File temp = getAbsoluteFile(container, dir);
      String root = temp.getAbsolutePath();
      
      // The prefix comes from the dir parameter as written, not from its absolute path: dir "out"
      // with prefix "app/" gives "app/out/". A trailing backslash becomes '/'; inner backslashes
      // are fixed later by fixSlashes.
      if (dirInEntry)
      {
         if (prefix == null)
         {
            prefix = ensureEndsWithSlash(dir);
         }
         else
         {
            prefix = prefix + ensureEndsWithSlash(dir);
         }
      }
      
      // Add ending / if not present
      root = ensureEndsWithSlash(root);

      // If specified directory isn't actually a directory, throw an exception    
      if (!temp.isDirectory())
      {
         String desc = msg.getString("Error.InvalidDirectory.fmt.txt");
         desc = MessageFormat.format(desc, getName(), root);
         throw new IOException(desc);
      }

      // root carries one appended '/' in place of a separator, so substring(root.length()) in
      // handleAddDir strips the directory and its separator. For example, "C:\data\in" becomes
      // "C:\data\in/" (11 chars), and the child "C:\data\in\a.txt" then yields "a.txt".
      handleAddDir(out, temp, root, filesOnly, prefix, mappers, buf, 
         entryList);
   }

   /**
    * Adds the files in a fileList to the specified zip file.
    * 
    * @param container The container context used to resolve
    * @param out the output stream
    * @param fileList the fileList
    * @param filesOnly whether to skip storing paths
    * @param prefix the prefix of the entry paths
    * @param mappers mappers to apply
    * @param buf the buffer to use
    * @param entryList the destination
    * @throws IOException I/O error with add to zip
    * @throws ServiceFailedException I/O error with add to zip
    */
   protected void addFileList(ContainerContext container, 
            ZipOutputStream out, FileList fileList, boolean filesOnly,
            String prefix, Mapper[] mappers, byte[] buf, List entryList)
            throws IOException, ServiceFailedException
   {
      int count = fileList.getSize();
      
      for (int i = 0; i < count; i++)
      {
         String name = fileList.get(i);
         
         if (prefix != null)
         {
            name = prefix + name;
         }
         
         // The parent path is the entry name minus the file's base name, which assumes the name
         // ends with it. For example, "docs/a/readme.txt" and "readme.txt" give "docs/a/". Any
         // prefix is part of it, so prefix directories get entries too.
         String parentDir = name.substring(0, name.length() - 
            fileList.getName(i).length());
         
         if (!filesOnly)
         {
            ensureDirZipEntriesExist(parentDir, out, entryList);
         }
         
         File file = new File(fileList.getAbsolute(i));
         
         // isFile is false for missing paths and for directories, and either one fails the whole
         // run.
         if (!file.isFile())
         {
            String desc = msg.getString("Error.InvalidFile.fmt.txt");
            desc = MessageFormat.format(desc, getName(), 
              file.getAbsolutePath());
            throw new IOException(desc);
         }
         
         handleAddFile(out, file, name, filesOnly, mappers, buf, 
            entryList);
      }
   }

   /**
    * Applies mappers to the specified file name.
    * 
    * @param fileName the name of the file to map
    * @param mappers mappers to apply
    * @return the mapped filename
    * @throws ServiceFailedException I/O error with add to zip
    */
   protected String applyMappers(String fileName, Mapper[] mappers) 
            throws ServiceFailedException
   {
      try
      {
         return MapperUtil.applyMappers(fileName, mappers);
      }
      catch (Exception e)
      {
      	 String desc = msg.getString("Error.ErrorApplyingMappers.fmt.txt");
      	 String text = e.getMessage();
      	 if (text == null)
      	 {
      	    text = e.toString();
      	 }
         desc = MessageFormat.format(desc, getName(), fileName, text);
         throw new ServiceFailedException(desc, e);
      }
   }

   /**
    * Copies the contents of zipFile into <code>out</code>.
    * 
    * @param zipFile the file to copy
    * @param out the destination
    * @param buf a buffer to use for copying
    * @param entryList the destination
    */
   protected void copyInto(ZipFile zipFile, ZipOutputStream out,
            byte[] buf, List entryList) throws IOException
   {
      Enumeration entries = zipFile.entries();
      
      while (entries.hasMoreElements())
      {
         ZipEntry entry = (ZipEntry) entries.nextElement();

         // The entry is recompressed, so its old compressed size can't be kept
         ZipEntry newEntry = new ZipEntry(entry);
         newEntry.setCompressedSize(-1);
         out.putNextEntry(newEntry);

         try
         {
            InputStream in = zipFile.getInputStream(entry);

            int count = 0;

            while ( (count = in.read(buf)) != -1)
            {
               out.write(buf, 0, count);
            }

            // Names are recorded so later additions can find directories already present in the
            // archive.
            entryList.add(entry.getName());
         }
         finally
         {
            out.closeEntry();
         }
      }
   }

   /**
    * Creates a zip file from a set of files.
    * 
    * @param zipFile the file to create
    * @param rootDir the root directory for paths
    * @param toAdd list of file names, relative to rootDir, to add to the zip
    * @throws IOException I/O error with add to zip
    */
   public static void createZip(File zipFile, File rootDir, List toAdd)
            throws IOException
   {
      // Create the zip file output stream
      ZipOutputStream out = new ZipOutputStream(
         new BufferedOutputStream(new FileOutputStream(zipFile)));
      
      try
      {
         // A null or empty list still produces a valid archive with no entries.
         int count = (toAdd == null ? 0 : toAdd.size());

         if (count > 0)
         {
            byte[] buf = new byte[DEFAULT_BUF_SIZE];

            for (int i = 0; i < count; i++)
            {
               // For each file to add
               String name = (String) toAdd.get(i);
               // Entries are named by the given relative names. No directory entries are created
               // and no duplicate check is made.
               File file = new File(rootDir, name);
               BufferedInputStream in = new BufferedInputStream(
                  new FileInputStream(file));
               
               try
               {
                  // Fix slashes in file name -- change all '\' to '/'
                  name = fixSlashes(name);
                  ZipEntry entry = new ZipEntry(name);
                  out.putNextEntry(entry);

                  try
                  {
                     int count2 = 0;

                     while ( (count2 = in.read(buf)) > -1)
                     {
                        out.write(buf, 0, count2);
                     }
                  }
                  finally
                  {
                     // Close zip entry in finally block so that errors in the
                     // while loop won't interfere with it being closed
                     out.closeEntry();
                  }
               }
               finally
               {
                  in.close();
               }
            }
         }
      }
      finally
      {
         out.close();
      }
   }

   /**
    * Ensures the string ends with a forward slash, replacing a trailing
    * backslash.
    * @param str the string to process
    * @return the cleaned string
    */
   private static String ensureEndsWithSlash(String str)
   {
      // Only the last character is adjusted: "a\" becomes "a/", "a/" is unchanged, "a" becomes
      // "a/" and "" becomes "/".
      if (str.endsWith("\\"))
      {
         str = str.substring(0, str.length() - 1) + '/';
      }
      else if (!str.endsWith("/"))
      {
         str = str + '/';
      }
      
      return str;
   }

   /**
    * Ensures all directories in the specified directory exist within the
    * zip file.
    * 
    * @param dirStr the directory that must exist withing the zip
    * @param out the zip to operate on
    * @param entryList the destination    
    * @throws IOException I/O error with add to zip
    */
   private void ensureDirZipEntriesExist(String dirStr, ZipOutputStream out, List entryList)
            throws IOException
   {
      // A null directory adds nothing.
      if (dirStr != null)
      {
         dirStr = fixSlashes(dirStr);
          
         // Split the string on slash
         String[] pieces = dirStr.split("/");
          
         int pieceCount = pieces.length;
         String entry = "";
         
         for (int i = 0; i < pieceCount; i++)
         {
            if (pieces[i].length() > 0)
            {
               entry += pieces[i];
               entry += '/';
                
               // If it's not already in the list, add it
               if (!entryList.contains(entry))
               {
                  ZipEntry zipEntry = new ZipEntry(entry);
                  // A directory entry is a name ending in '/' with no content, so it is opened and
                  // closed at once.
                  out.putNextEntry(zipEntry);
                  out.closeEntry();
                  entryList.add(entry);
               }
            }
         }
      }
   }

   /**
    * Changes all occurrences of '\\' with '/' in the specified string.
    * @param str the string to change
    * @return the updated string
    */
   private final static String fixSlashes(String str)
   {
      // null is returned unchanged, and a string without backslashes is returned without copying.
      if (str != null && str.indexOf('\\') != -1)
      {
         // Convert to a char[]
         char[] chars = str.toCharArray();

         // Fix slashes so that all are forward slashes (zip technology
         // always expects forward slashes)
         for (int i = 0; i < chars.length; i++)
         {
            if (chars[i] == '\\')
            {
               chars[i] = '/';
            }
         }
         
         // Build the fixed up string
         str = new String(chars);
      }

      return str;
   }

   /**
    * Handles adding a directory to an open zip file.
    * 
    * @param out the zip stream
    * @param dir the directory
    * @param root the root path of the parent
    * @param filesOnly whether to ignore paths
    * @param prefix the prefix to add to each entry
    * @param mappers mappers to apply
    * @param buf the buffer to use
    * @param entryList the destination
    * @throws IOException I/O failure
    * @throws ServiceFailedException service failed exception
    */
   private void handleAddDir(ZipOutputStream out, File dir, String root,
            boolean filesOnly, String prefix, Mapper[] mappers, 
            byte[] buf, List entryList)
            throws IOException, ServiceFailedException
   {
      int start = root.length();
      String entry = dir.getAbsolutePath();

      // The top directory itself is skipped here, because its absolute path is one character
      // shorter than root. An empty top directory therefore adds no entries. Otherwise the prefix
      // directories appear when its first child is added.
      if (!filesOnly && entry.length() > start)
      {
         entry = entry.substring(start);
         
         if (prefix != null)
         {
            entry = prefix + entry;
         }
         
         if (!entry.endsWith("/"))
         {
            entry += '/';
         }

         // Fix slashes
         entry = fixSlashes(entry);

         entry = applyMappers(entry, mappers);

         ensureDirZipEntriesExist(entry, out, entryList);
      }
      
      // For each entry in the directory, recursively handle subdirectories
      // and normal files
      File[] children = dir.listFiles();
      // listFiles returns null when the directory cannot be read, and that case is treated as
      // empty.
      int count = (children == null ? 0 : children.length);

      for (int i = 0; i < count; i++)
      {
         // Anything that is not a regular file is recursed into as a directory.
         if (children[i].isFile())
         {
            // If the child is a regular file, add it to the zip
            entry = children[i].getAbsolutePath();
            // The relative part still uses the platform separator; handleAddFile converts the
            // slashes.
            entry = entry.substring(start);
            
            if (prefix != null)
            {
               entry = prefix + entry;
            }

            handleAddFile(out, children[i], entry, filesOnly, mappers, 
               buf, entryList);
         }
         else
         {
            // Otherwise if it's a subdirectory, recursively add it
            handleAddDir(out, children[i], root, filesOnly,
              prefix, mappers, buf, entryList);
         }
      }
   }

   /**
    * Handles adding a file into an open zip file.
    * 
    * @param out the zip output stream
    * @param file the source file
    * @param name the name of the entry in the archive
    * @param filesOnly whether directory structure should be preserved
    * @param mappers mappers to apply
    * @param buf the buffer to use
    * @param entryList the destination
    * @throws IOException I/O failure
    * @throws ServiceFailedException service failed exception
    */
   private void handleAddFile(ZipOutputStream out, File file, String name,
            boolean filesOnly, Mapper[] mappers, byte[] buf, List entryList)
            throws IOException, ServiceFailedException
   {
      // Add the file to the zip, and name based on the current entry
      BufferedInputStream in = new BufferedInputStream(
         new FileInputStream(file));
      
      try
      {
         // Fix slashes in file name -- change all '\' to '/'
         name = fixSlashes(name);
         // Mappers run after slash fixing, so they always see '/' separators. The directory
         // entries below come from the mapped name.
         name = applyMappers(name, mappers);
        
         // filesOnly suppresses only directory entries; the file entry name still keeps its
         // relative path.
         if (!filesOnly)
         {
            int lastSlash = name.lastIndexOf('/');

            if (lastSlash > -1)
            {
               String dir = name.substring(0, lastSlash + 1);
               ensureDirZipEntriesExist(dir, out, entryList);
            }
         }

         // ZipOutputStream rejects a second entry with the same name. Adding a file that was
         // already copied from an appended archive, or reached twice, fails the run.
         ZipEntry entry = new ZipEntry(name);
         out.putNextEntry(entry);

         try
         {
            int count = 0;

            while ( (count = in.read(buf)) != -1)
            {
               out.write(buf, 0, count);
            }

            entryList.add(name);
         }
         finally
         {
            // Close zip entry in finally block so that errors in the
            // while loop won't interfere with it being closed
            out.closeEntry();
         }
      }
      finally
      {
         in.close();
      }
   }

   /**
    * Runs the service.
    * 
    * @param container the container context
    * @param logger the logger to use
    */
   @Override
   protected ServiceResults runServiceImpl(ContainerContext container, 
            Logger logger) throws ServiceFailedException
   {
      // Get parameters
      String zipName = (String) getParameter(PARAM_DESTFILE);

      // Create/append
      boolean append = getBooleanParameter(PARAM_APPEND, false);
      
      // Directory info -- get directories to add
      boolean filesOnly = getBooleanParameter(PARAM_FILES_ONLY, false);
      // The underscore parameters are parallel arrays. Index i of the dir-in-entry and dir prefix
      // arrays applies to dirs[i], and index i of flPrefixes to fileLists[i]. Shorter arrays fall
      // back to the defaults.
      String mainPrefix = (String) getParameter(PARAM_PREFIX); // Main prefix
      String[] dirs = (String[]) getParameter(PARAM_DIRS);
      String[] dirsInEntry = (String[]) getParameter(PARAM_DIRS_DIR_IN_ENTRIES);
      String[] dirsPrefixes = (String[]) getParameter(PARAM_DIRS_PREFIXES);

      // Get FileList info -- fileLists and prefixes for each
      FileList[] fileLists = (FileList[]) getParameter(PARAM_FILE_LISTS);
      String[] flPrefixes = (String[]) getParameter(PARAM_FILE_LISTS_PREFIXES);
      
      // Get mappers -- 
      Mapper[] mappers = (Mapper[]) getParameter(PARAM_MAPPERS);

      ZipFile zipFile;

      // List of entries currently in the zip file
      List entries = new ArrayList();
      
      // Buffer used for IO
      int bufSize = getFileIOBufferSize();
      // -1 means no buffer size was configured.
      if (bufSize == -1)
      {
         bufSize = DEFAULT_BUF_SIZE;
      }
      byte[] buf = new byte[bufSize];
      
      // the final archive file
      File zipFile_f = getAbsoluteFile(container, zipName);

      // if append is true, but zip file doesn't exist, do not append
      if (append && !zipFile_f.exists())
      {
         append = false;
      }

      ZipOutputStream zos = null;
      File tempZipFile = null;

      // Create the zip file output stream
      try
      {
         if (append)
         {
            File tempDir = new File(container.getDirectory());
            // The new archive is built in the container's directory and copied over the
            // destination afterwards, so the old archive can be read while the new one is written.
            // createTempFile needs a prefix of at least three characters, so a shorter destination
            // name throws IllegalArgumentException. A null suffix gives ".tmp".
            tempZipFile =  File.createTempFile(zipFile_f.getName(), 
               null, tempDir);
            
            zos = new ZipOutputStream(new BufferedOutputStream(
               new FileOutputStream(tempZipFile)));

            // Copy existing entries
            zipFile = new ZipFile(zipFile_f);
            // Existing entries go in first, so their names are in entries before anything new is
            // added.
            copyInto(zipFile, zos, buf, entries);
            zipFile.close();
         }
         else
         {
            // Create fresh .jar/.zip
            zos = new ZipOutputStream(new BufferedOutputStream(
               new FileOutputStream(zipFile_f)));
         }
         
         // For each directory, call to add the directory
         if (dirs != null)
         {
            for (int i = 0; i < dirs.length; i++)
            {
              // parseBoolean below treats anything other than "true", in any case, as false,
              // including null.
              boolean dirInEntry = DEFAULT_DIRS_DIR_IN_ENTRIES;
              
              // Is there a destination location of the directory in the entry?
              if (dirsInEntry != null && dirsInEntry.length > i)
              {
                 // Replace the default 
                 dirInEntry = Boolean.parseBoolean(dirsInEntry[i]);
              }
  
              // Start with the main prefix
              String prefix = mainPrefix;
              
              // Prefixes are joined without a separator: a main "app/" and a per-dir "lib/" give
              // "app/lib/". A null per-dir prefix keeps the main one.
              if (dirsPrefixes != null && dirsPrefixes.length > i)
              {
                 if (prefix == null)
                 {
                    prefix = dirsPrefixes[i];
                 }
                 else if (dirsPrefixes[i] != null)
                 {
                    prefix += dirsPrefixes[i];
                 }
              }
              
              addDir(container, zos, dirs[i], dirInEntry, filesOnly,
                  prefix, mappers, buf, entries);
            }
         }

         // For each file list, call to add to the zip
         if (fileLists != null)
         {
            for (int i = 0; i < fileLists.length; i++)
            {
              // Start with the main prefix
              String prefix = mainPrefix;
              
              if (flPrefixes != null && flPrefixes.length > i)
              {
                 if (prefix == null)
                 {
                    prefix = flPrefixes[i];
                 }
                 else if (flPrefixes[i] != null)
                 {
                    prefix += flPrefixes[i];
                 }
              }
              
              addFileList(container, zos, fileLists[i], filesOnly,
                  prefix, mappers, buf, entries);
            }
         }

         // Close here so that a failure to finish the archive is reported
         zos.close();
         // Cleared so the finally block does not close the stream again. Close writes the central
         // directory, so a failure there surfaces as an IOException above.
         zos = null;
      }
      catch (IOException ioe)
      {
         // Wrap the exception with a ServiceFailedException
         String text = ioe.getMessage();
         if (text == null)
         {
            text = ioe.toString();
         }
         // Only the raw message text is used, without a localized format.
         throw new ServiceFailedException(text, ioe);
      }
      finally
      {
         if (zos != null)
         {
            try
            {
               zos.close();
            }
            catch (IOException ioe)
            {
               // This is bad... Somebody should be alerted somehow
               ioe.printStackTrace();
            }
         }
      }

      // Runs only after the stream is closed, so the temporary archive is complete before it is
      // copied.
      if (append)
      {
         // The new archive was built in a temporary file; copy it back
         // to the destination zip file
         try
         {
            Copy.copyLocal(zipFile_f, tempZipFile, true);
         }
         catch (IOException ioe)
         {
            throw new ServiceFailedException(ioe);
         }
      }

      // Set the list of output files
      String parentDir = zipFile_f.getParentFile().getAbsolutePath();
      // The output list holds only the archive itself, not its entries.
      FileListImpl outputFiles = new FileListImpl(parentDir, getHost(), null);
      outputFiles.add(zipFile_f.getName());
      ServiceResultsImpl results = new ServiceResultsImpl(
         createServiceInfo(), container, 0);
      results.setOutputFiles(outputFiles);

      // No return data -- only output files
      return results;
   }
}
