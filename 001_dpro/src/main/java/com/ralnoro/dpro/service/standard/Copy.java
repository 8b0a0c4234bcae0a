package com.ralnoro.dpro.service.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FileContents;
import com.ralnoro.dpro.common.FileContentsFactory;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileListImpl;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.FileSetImpl;
import com.ralnoro.dpro.common.FilterSet;
import com.ralnoro.dpro.common.FilterSetUtil;
import com.ralnoro.dpro.common.InvalidProviderNameException;
import com.ralnoro.dpro.common.Mapper;
import com.ralnoro.dpro.common.MapperUtil;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.service.AbstractInternalService;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.dpro.service.ServiceResultsImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import java.util.zip.CRC32;

/**
 * Service that copies files between a local location and a provider location, optionally moving,
 * filtering file contents, and renaming through mappers. Copies between two remote locations are
 * rejected.
 */
public class Copy extends AbstractInternalService
{
   static final public String SERVICE_NAME = "Copy";
   static final public String PARAM_FAIL_IF_NO_EXIST = "failIfFilesDontExist";
   static final public String PARAM_FILTER_SET = "filterSet";
   static final public String PARAM_FROM_FILE = "fromFile";
   static final public String PARAM_FROM_FILELIST = "fromFileList";
   static final public String PARAM_FROM_FILESET = "fromFileSet";
   static final public String PARAM_FROM_RESULTS = "fromResults";
   static final public String PARAM_FROM_CONTAINER = "fromContainer";
   static final public String PARAM_IGNORE_PATHS = "ignorePaths";
   static final public String PARAM_MAPPERS = "mappers";
   static final public String PARAM_MOVE = "move";
   static final public String PARAM_TO_DIR = "toDir";
   static final public String PARAM_TO_FILE = "toFile";
   static final public String PARAM_TO_CONTAINER = "toContainer";

   private static final String BUNDLE = "com.ralnoro.dpro.service.standard.Copy";

   /** The bundle with localized text */
   private static final ResourceBundle msg = ResourceBundle.getBundle(BUNDLE);

   public Copy( ) 
   {
      super( "Copy" );
   }

   /**
    * Applies the mappers to the specified name.
    *
    * @param name fully qualified filename
    * @param mappers array of Mapper objects, could be null
    * @return modified name
    * @throws ServiceFailedException if applying the mappers fails
    */
   protected String applyMappers(String name, Mapper[] mappers) throws ServiceFailedException
   {
      try 
      {
         return MapperUtil.applyMappers(name, mappers);
      }
      catch(Exception e)
      {
         String desc = msg.getString("Error.ErrorApplyingMappers.fmt.txt");
         String text = e.getMessage();
         if (text == null)
            text = e.toString();
         
         // The arguments are the service name, the name being mapped, and the failure text. The
         // text falls back to toString() when the exception has no message.
         desc = MessageFormat.format(desc, new Object[] { getName(), name, text });
         throw new ServiceFailedException(desc, e);
      }
   }

   /**
    * Checks to see if the specified file exists.  If the file doesn't exist and the failIfNoExist
    * parameter is set then this method throws a ServiceFailedException.  If failIfNoExist is false then
    * it won't throw.
    * 
    * @param failIfNoExist true to throw if the file doesn't exist
    * @param fromFile the file to check
    * @return true if file exists, else false
    * @throws ServiceFailedException if failIfNoExist is true and the file doesn't exist
    */
   private boolean checkExistence(boolean failIfNoExist, File fromFile) throws ServiceFailedException
   {
      // isFile() is false for a directory as well as for a missing path, so a directory is treated
      // as nonexistent.
      boolean doCopy = fromFile.isFile();
      
      if (!doCopy && failIfNoExist)
      {
         String desc = msg.getString("Error.FileDoesNotExist2.fmt.txt");
         desc = MessageFormat.format(desc, new Object[] { getName(), fromFile.getAbsolutePath() });
         throw new ServiceFailedException(desc);
      }
      
      return doCopy;
   }

   /**
    * Copy the File specified by the provider and remote filepath to the local File.
    * 
    * @param toFile The local file to copy the remote file to
    * @param provider The provider of the remote file
    * @param fromFile The remote file to copy
    * @param move true to move the file instead of copy
    * @throws IOException if an error occurs in the copy
    * @throws RemoteException if an error occurs 
    */
   public static void copyFromRemote(File toFile, Provider provider, String fromFile, boolean move) 
      throws IOException, RemoteException
   {
      copyFromRemote(toFile, provider, fromFile, move, null);
   }
   
   /**
    * Copy the File specified by the provider and remote filepath to the local File.
    * 
    * @param toFile The local file to copy the remote file to
    * @param provider The provider of the remote file
    * @param fromFile The remote file to copy
    * @param move true to move the file instead of copy
    * @throws IOException if an error occurs in the copy
    * @throws RemoteException if an error occurs 
    */
   public static void copyFromRemote(File toFile, Provider provider, String fromFile, boolean move,
                                                 FilterSet[] filterSets) 
      throws IOException, RemoteException
   {
      // Missing files always fail on this path, because failIfFilesDontExist is passed as true.
      byte[] fileBytes = getRemoteFileContents(provider, fromFile, move, true);
      _writeLocalFileImpl(fileBytes, toFile,  filterSets);
   }

   /**
    * Copy the local fromFile to the local toFile, optionally deleting the fromFile.
    * 
    * @param toFile The local file to copy to
    * @param fromFile The local file to copy
    * @param delete true to delete the local file
    * @throws IOException if an error occurs in the copy
    */
   public static void copyLocal(File toFile, File fromFile, boolean delete) throws IOException 
   {
      copyLocal(toFile, fromFile, delete, null);
   }

   /**
    * Copy the local fromFile to the local toFile, optionally deleting the fromFile.
    * 
    * @param toFile The local file to copy to
    * @param fromFile The local file to copy
    * @param move true to delete the local file
    * @throws IOException if an error occurs in the copy
    */
   public static void copyLocal(File toFile, File fromFile, boolean move, FilterSet[] filters) throws IOException 
   {
      // Comparing canonical paths catches the same file reached by different spellings, such as
      // "a/../b.txt" and "b.txt". Copying a file onto itself would open the FileOutputStream
      // first, truncate the source to zero bytes, and leave nothing to read.
      if (!toFile.getCanonicalPath().equals(fromFile.getCanonicalPath()))
      {
         FileInputStream srcStream = null;
         FileOutputStream destStream = null;
         int filterCount = (filters == null ? 0 : filters.length);
         
         try
         {
            if (filterCount == 0)
            {
               // try to do a quick rename first
               if (!move || !fromFile.renameTo(toFile))
               {
                  // These streams are only opened when this is a plain copy or the rename failed.
                  // If the rename succeeds, both streams stay null, and the delete below targets a
                  // path that no longer exists, so it has no effect.
                  srcStream = new FileInputStream(fromFile);
                  destStream = new FileOutputStream(toFile);
                  FileChannel fromChannel = srcStream.getChannel();
                  FileChannel toChannel = destStream.getChannel();
                  long size = fromChannel.size();
                  long pos = 0;
                  // transferTo may move fewer bytes than asked for, so the loop repeats from the
                  // new position until the whole size is copied. A zero-length source skips the
                  // loop and leaves an empty destination.
                  while (pos < size)
                     pos += fromChannel.transferTo(pos, size - pos, toChannel);
               }
            }
            else
            {
               srcStream = new FileInputStream(fromFile);
               destStream = new FileOutputStream(toFile);
               // Filtered copies go through a character reader and writer, so the bytes are
               // decoded and re-encoded with the platform default charset. The unfiltered branch
               // copies raw bytes.
               BufferedReader reader = new BufferedReader(new InputStreamReader(srcStream));
               PrintWriter writer = new PrintWriter(new OutputStreamWriter(destStream));
               try
               {
                  FilterSetUtil.applyFilters(reader, writer, filters);
               }
               finally 
               {
                  // Closing the writer first flushes any buffered text into destStream before it
                  // is closed. The outer finally closes the same streams again, which has no
                  // effect on a stream that is already closed.
                  writer.close();
                  reader.close();
               }
            }
         }
         finally
         {
            if (destStream != null)
               destStream.close();
            if (srcStream != null)
               srcStream.close();
         }

         // The source is only deleted after both streams are closed and the copy finished without
         // throwing. A failed copy leaves the source in place. The result of delete() is ignored.
         if (move)
         {
            fromFile.delete();
         }
      }
      else
      {
         // When source and destination are the same file, nothing is copied or deleted, even with
         // move set. The only check is that the source exists.
         if (!fromFile.isFile())
         {
            String desc = msg.getString("Error.FileDoesNotExist.fmt.txt");
            desc = MessageFormat.format(desc, new Object[] { fromFile.getAbsolutePath() });
            throw new IOException(desc);
         }
      }
   }

   /**
    * Copies the contents of the local directory to the toDir directory, recursively
    * descending into subdirectories.  After recursion the toDir will contain
    * the same filetree from fromDir, all the fromDir filenames will be relative to directory
    * fromDir.
    * 
    * @param toDir to directory to copy contents to
    * @param fromDir from directory to copy contents from
    * @param delete optionally delete the fromDir contents
    * @return the number of files copied
    * @throws IOException
    */
   public static int copyLocalDir(File toDir, File fromDir, boolean delete, FilterSet[] filters) throws IOException
   {
      FileSetImpl fs = new FileSetImpl(fromDir.getAbsolutePath(), null);
      // "**" selects every file below fromDir, so the whole tree is copied.
      fs.addIncludePattern("**");
      
      return copyLocalDir(toDir, fs, delete, filters);
   }

   /**
    * Copies the contents specified in the FileSet to the toDir directory, optionally
    * recursively descending into subdirectories.  After recursion the toDir will contain
    * the same filetree from fromDir, all the fromDir filenames will be relative to fromDir.
    * 
    * @param toDir to directory to copy contents to
    * @param fromFiles FileSet object which describes the files to copy
    * @param delete optionally delete the fromDir contents
    * @return the number of files copied
    * @throws IOException
    */
   public static int copyLocalDir(File toDir, FileSet fromFiles, boolean delete, FilterSet[] filterSets) throws IOException
   {
      // Only FileSets on the local provider are accepted, because each file is copied through
      // java.io.File.
      if (!ProviderFactory.isLocalProvider(fromFiles.getProvider()))
      {
         String desc = msg.getString("Error.FilesNotLocal.fmt.txt");
         desc = MessageFormat.format(desc, new Object[] { ProviderFactory.getLocalProviderName(), fromFiles.getProvider() });
         throw new IOException(desc);
      }
      
      // get the list of files and loop through the files and call copyLocal for each one
      FileList fl = null;
      try
      {
         fl = fromFiles.getMatchingFiles();
      }
      catch(Exception e)
      {
         throw new IOException(e.getMessage());
      }
      
      // toDir is made absolute, so every toFile below has a non-null parent directory.
      toDir = toDir.getAbsoluteFile();
      
      for(int i = 0; i < fl.getSize(); i++)
      {
         // fl.get(i) is the path relative to the FileSet root, so the source tree layout is
         // recreated under toDir.
         File toFile = new File(toDir, fl.get(i));
         
         File toParentDir = toFile.getParentFile();
         if (!toParentDir.isDirectory())
         {
            if (!toParentDir.mkdirs())
            {
               String desc = msg.getString("Error.CreatingDir.fmt.txt");
               desc = MessageFormat.format(desc, new Object[] { toParentDir.getAbsolutePath() });
               throw new IOException(desc);
            }
         }
         
         File fromFile = new File(fl.getAbsolute(i));
         copyLocal(toFile, fromFile, delete, filterSets);
      }
      
      // The count includes files skipped because source and destination were the same path.
      return fl.getSize();
   }

   /**
    * Copy the local fromFile to the File specified by the provider and remote filepath.
    * 
    * @param provider The provider of the remote file
    * @param toFile The remote file to copy to
    * @param fromFile The local file to copy
    * @param move true to move the file instead of copy
    * @throws IOException if an error occurs in the copy
    * @throws RemoteException if an error occurs 
    */
   public static void copyToRemote(Provider provider, String toFile, File fromFile, boolean move) 
      throws IOException, RemoteException
   {
      copyToRemote(provider, toFile, fromFile, move, null);
   }

   /**
    * Copy the local fromFile to the File specified by the provider and remote filepath.
    * 
    * @param provider The provider of the remote file
    * @param toFile The remote file to copy to
    * @param fromFile The local file to copy
    * @param move true to move the file instead of copy
    * @throws IOException if an error occurs in the copy
    * @throws RemoteException if an error occurs 
    */
   public static void copyToRemote(Provider provider, String toFile, File fromFile, boolean move,
                                                 FilterSet[] filterSets) 
      throws IOException, RemoteException
   {
      byte[] fileBytes = getLocalFileContents(fromFile);
      // isDirLocation is false, so toFile names the exact remote file, and the local name is
      // passed only as extra information. With move, the local file is deleted only after the put
      // succeeds.
      _writeRemoteFileImpl(provider, toFile, false, fromFile.getName(), fileBytes, filterSets);
      if (move)
         fromFile.delete();
   }

   /**
    * Copies a single local file to a local location.
    * 
    * @param toFile the target location of the file copy
    * @param fromFile the filepath with bytes to copy
    * @param delete true to delete the fromFile
    * @throws ServiceFailedException if an error occurs
    */
   protected void _copySingleLocalFileImpl(File toFile, File fromFile, boolean delete, FilterSet[] filterSets) 
      throws ServiceFailedException
   {
      try
      {
         copyLocal(toFile, fromFile, delete, filterSets);
      }
      catch(IOException ioe)
      {
         String text = ioe.getMessage();
         if (text == null)
            text = ioe.toString();
         
         String key = "Error.ErrorWritingFile.fmt.txt";
         String desc = DProUtil.formatString(msg, key, getName(), toFile.getAbsolutePath(), text);
         throw new ServiceFailedException(desc, ioe);
      }
   }

   /**
    * Copies a single remote file to a local location, returning true if the copy was performed.
    * 
    * @param toFile the target location of the file copy
    * @param provider the provider which holds the fromFile
    * @param fromFile the filepath with bytes to copy
    * @param delete true to delete the fromFile
    * @param failIfNoExist fail if the fromFile doesn't exist 
    * @return true if a copy was actually done, else false
    * @throws ServiceFailedException if an error occurs
    */
   protected boolean _copySingleRemoteFileImpl(File toFile, Provider provider, String fromFile, boolean delete, FilterSet[] filterSets,
                                               boolean failIfNoExist) throws ServiceFailedException
   {
      byte[] fileBytes = null;
      try
      {
         fileBytes = getRemoteFileContents(provider, fromFile, delete, failIfNoExist);
      }
      catch(RemoteException re)
      {
         String desc = msg.getString("Error.ErrorReadingRemoteFile.fmt.txt");
         // The underlying cause usually holds the useful text, so its message is used when one is
         // present.
         String mess = re.getCause() != null ? re.getCause().getMessage() : re.getMessage();
         
         desc = MessageFormat.format(desc, new Object[] { getName(), fromFile, mess });
         throw new ServiceFailedException(desc, re.getCause());
      }
      catch(IOException ioe)
      {
         String desc = msg.getString("Error.ErrorReadingRemoteFile.fmt.txt");
         desc = MessageFormat.format(desc, new Object[] { getName(), fromFile, ioe.getMessage() });
         throw new ServiceFailedException(desc, ioe);
      }
      
      // A null content array means nothing was copied. The destination file is not created and the
      // caller does not record it.
      if (fileBytes == null)
         return false;
      
      try
      {
         _writeLocalFileImpl(fileBytes, toFile, filterSets);
         return true;
      }
      catch(IOException ioe)
      {
         String text = ioe.getMessage();
         if (text == null)
            text = ioe.toString();
         
         String key = "Error.ErrorWritingFile.fmt.txt";
         String desc = DProUtil.formatString(msg, key, getName(), toFile.getAbsolutePath(), text);
         throw new ServiceFailedException(desc, ioe);
      }
   }

   /**
    * Creates a FileList object which represents a single file at the specified location.
    * 
    * @param container
    * @param local
    * @param fromFile
    * @return      the file list
    * @throws Exception
    */
   protected static FileList _createFileList(ContainerContext container, boolean local, String fromFile) throws Exception
   {
      FileListImpl files = null;
      
      // create a file list from the specified file (in either a local or remote provider)
      if (!local)
      {
         String root = null;
         fromFile = container.getAbsoluteFilePath(fromFile);
         // Using the larger of both separator indexes handles '/' and '\\' paths alike. Example:
         // "a/b\\c.txt" gives root "a/b" and name "c.txt". With no separator, root stays null and
         // the whole string is the name.
         int temp = Math.max(fromFile.lastIndexOf('/'), fromFile.lastIndexOf('\\'));
         
         if (temp > -1)
         {
            root = fromFile.substring(0, temp);
            fromFile = fromFile.substring(temp + 1);
         }
         
         files = new FileListImpl(root, container.getProviderName(), null);
         files.add(fromFile);
      }
      else
      {
         File file = getAbsoluteFile(container, fromFile);
         String root = file.getParent();
         files = new FileListImpl(root, container.getProviderName(), null);
         files.add(file.getName());
      }
      
      return files;      
   }

   /**
    * Writes the supplied file bytes to the specified location.
    * 
    * @param fileBytes the bytes to write to the file
    * @param toFile the target location of the file 
    * @throws IOException if an error occurs
    */
   private static void _writeLocalFileImpl(byte[] fileBytes, File toFile, FilterSet[] filters) 
      throws IOException
   {
      int filterCount = (filters == null ? 0 : filters.length);
      if (filterCount > 0)
      {
         ByteArrayInputStream byteStream = new ByteArrayInputStream(fileBytes);
         InputStreamReader streamReader = new InputStreamReader(byteStream);
         BufferedReader reader = new BufferedReader(streamReader);
         try
         {
            // FileWriter and InputStreamReader use the platform default charset, so filtered
            // content is decoded and re-encoded as text, unlike the unfiltered branch, which
            // writes the raw bytes.
            PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(toFile)));
            try
            {
               FilterSetUtil.applyFilters(reader, writer, filters);
            }
            finally
            {
               writer.close();
            }
         }
         finally
         {
            reader.close();
         }
      }
      else
      {
         BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(toFile));
         try
         {
            outStream.write(fileBytes);
         }
         finally
         {
            outStream.close();
         }
      }
   }

   /**
    * Write the file bytes to the remote location.
    * 
    * @param provider
    * @param toRemoteFile
    * @param isDirLocation
    * @param fromLocalFileName
    * @param fileBytes
    * @return
    * @throws IOException
    * @throws RemoteException
    */
   private static String _writeRemoteFileImpl(Provider provider, String toRemoteFile, boolean isDirLocation, 
                                              String fromLocalFileName, byte[] fileBytes, FilterSet[] filterSets)
      throws IOException, RemoteException
   {
      // process the filter sets
      int filterCount = (filterSets == null ? 0 : filterSets.length);
      if (filterCount > 0)
      {
         ByteArrayInputStream byteStream = new ByteArrayInputStream(fileBytes);
         InputStreamReader streamReader = new InputStreamReader(byteStream);
         BufferedReader reader = new BufferedReader(streamReader);
         
         try
         {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(outStream)));
            try
            {
               FilterSetUtil.applyFilters(reader, writer, filterSets);
               // The flush must come before toByteArray(). Otherwise text still held in the
               // BufferedWriter and OutputStreamWriter would be missing from the bytes. Closing
               // afterwards does not change the array already taken.
               writer.flush();
               fileBytes = outStream.toByteArray();
            }
            finally
            {
               writer.close();
            }
         }
         finally
         {
            reader.close();
         }
      }
      
      // check to see if we should zip the file before sending it to the remote provider
      boolean zipFile = DProUtil.getShouldCompressFileOnTransfer(null, fileBytes.length);
      FileContents fc = FileContentsFactory.createFileContents(fileBytes, zipFile);
      
      // now push the file to the provider
      String name = provider.putFile(toRemoteFile, isDirLocation, fromLocalFileName, fc);
      return name;
   }

   /**
    * Does a local to local file copy.
    * 
    * @param container
    * @param toLoc
    * @param isDirLocation
    * @param fromFiles
    * @param delete
    * @param ignorePaths
    * @param filterSets
    * @param mappers
    * @return
    * @throws ServiceFailedException
    */
   private FileList doLocalToLocalCopy(ContainerContext container, File toLoc, boolean isDirLocation,
                                                FileList fromFiles, boolean delete, boolean ignorePaths, FilterSet[] filterSets,
                                                Mapper[] mappers, boolean failIfNoExist)
      throws ServiceFailedException
   {
      // save the created filenames
      FileListImpl createdFiles = null;
      
      // copy the local location to another local location
      int fromFileCount = fromFiles.getSize();
      if (!isDirLocation)
      {
         // assume that we are copying 1 and only 1 file
         createdFiles = new FileListImpl(toLoc.getParentFile().getAbsolutePath(), getHost(), null);
         
         File fromFile = new File(fromFiles.getAbsolute(0));
         if (checkExistence(failIfNoExist, fromFile))
         {
            _copySingleLocalFileImpl(toLoc, fromFile, delete, filterSets);
            createdFiles.add(toLoc.getName());
         }
      }
      else
      {
         // assume that we are copying to a local directory
         toLoc.mkdirs();
         createdFiles = new FileListImpl(toLoc.getAbsolutePath(), getHost(), null);
         
         // copy all the files in the fromLocs fileList to the toLoc directory
         boolean absolutePaths = fromFiles.getRoot() == null || ignorePaths;
         for(int i = 0; i < fromFileCount; i++)
         {
            File fromFileFile = new File(fromFiles.getAbsolute(i));
            
            // if the file doesn't exist and we're not throwing, then jump out
            if (!checkExistence(failIfNoExist, fromFileFile))
               continue;
            
            String fileName = (absolutePaths ? fromFiles.getName(i) : fromFiles.get(i));
            
            // apply the mappers to the filepath
            fileName = applyMappers(fileName, mappers);
            
            // convert fromLoc filename to toLoc filename
            File toFile = new File(toLoc, fileName);
            
            // create any directories needed
            File parent = toFile.getParentFile();
            if (parent != null)
               parent.mkdirs();
            
            // copy the actual file
            _copySingleLocalFileImpl(toFile, fromFileFile, delete, filterSets);
            // The recorded name is the mapped path relative to toLoc, matching the root of
            // createdFiles.
            createdFiles.add(fileName);
         }
      }
      
      return createdFiles;
   }

   /**
    * Copies local files to a remote location.  The remote location could be to a specific file
    * or to a remote directory.
    * 
    * @param toContainer
    * @param toLoc
    * @param isDirLocation
    * @param fromFiles
    * @param delete
    * @param ignorePaths
    * @param filterSets
    * @param mappers
    * @return
    * @throws ServiceFailedException
    */
   private FileList doLocalToRemoteCopy(ContainerContext toContainer, String toLoc, boolean isDirLocation, 
                                        FileList fromFiles, boolean delete, boolean ignorePaths, FilterSet[] filterSets,
                                        Mapper[] mappers, boolean failIfNoExist)
      throws ServiceFailedException
   {
      // get the provider and connection
      String remoteProviderName = toContainer.getProviderName();
      Provider remoteProvider = getProvider(remoteProviderName);

      // get the absolute path for the toLoc location
      String root = null;
      FileListImpl createdFiles = null;
      try
      {
         toLoc = remoteProvider.getAbsoluteFilePath(toContainer, toLoc);
         
         // The root is the part of the absolute path before the last separator. Example:
         // "/data/out/f.txt" gives root "/data/out".
         int temp = Math.max(toLoc.lastIndexOf('/'), toLoc.lastIndexOf('\\'));
         root = toLoc.substring(0, temp);

         createdFiles = new FileListImpl(root, remoteProviderName, null);
      }
      catch(RemoteException re)
      {
         throw new ServiceFailedException(re);
      }

      // copy all the files in the fromLocs fileList to the toLoc directory
      boolean absolutePaths = fromFiles.getRoot() == null || ignorePaths;
      int fromFileCount = fromFiles.getSize();
      for(int i = 0; i < fromFileCount; i++)
      {
         // Mappers run before the existence check, so a mapper failure aborts the copy even for a
         // source that would have been skipped as missing.
         String oldFileName = (absolutePaths ? fromFiles.getName(i) : fromFiles.get(i));
         
         // apply the mappers to the filepath
         oldFileName = applyMappers(oldFileName, mappers); 

         File fromFile = new File(fromFiles.getAbsolute(i));
         
         // if the file doesn't exist and we're not throwing, then jump out
         if (!checkExistence(failIfNoExist, fromFile))
            continue;
         
         byte[] fileBytes = null;
         try
         {
            fileBytes = getLocalFileContents(fromFile);
         }
         catch(IOException ioe)
         {
            String desc = msg.getString("Error.ErrorReadingFile.fmt.txt");
            desc = MessageFormat.format(desc, new Object[] { getName(), fromFile.getAbsolutePath(), ioe.getMessage() });
            throw new ServiceFailedException(desc, ioe);
         }
         
         // now write the bytes to the correct location
         try
         {
            String fileName = _writeRemoteFileImpl(remoteProvider, toLoc, isDirLocation, oldFileName, fileBytes, filterSets);
            // The name returned by the provider is recorded, not the local name, because the
            // provider decides the final remote name.
            createdFiles.add(fileName);
         }
         catch(Exception e)
         {
            throw new ServiceFailedException(e.getMessage(), e);
         }
         
         // The local source is only deleted after putFile returned without throwing.
         if (delete)
            fromFile.delete();
      }
      
      return createdFiles;
   }

   /**
    * Do the copy for a remote to local file copy.  The local location could be a specific file
    * or a local directory.
    * 
    * @param container The context which holds the destination container's information
    * @param toLoc Where to copy files to, could be a file on the local disk
    * @param isDirLocation true if the toLoc is to be interpreted as a directory
    * @param fromFiles FileList of files describing which files to copy from a remote location
    * @param delete true to delete the files once copied
    * @param ignorePaths always copy just the filename and not the relative/absolute paths
    * @param filterSets set of filter conversions to apply to copied files
    * @param mappers Array of filename mappers
    * @return FileList describing the files created as a result of this copy
    */
   private FileList doRemoteToLocalCopy(ContainerContext container, File toLoc, boolean isDirLocation, 
                                                FileList fromFiles, boolean delete, boolean ignorePaths, FilterSet[] filterSets, 
                                                Mapper[] mappers, boolean failIfNoExist)
      throws ServiceFailedException
   {
      // need a FileList to store which files got created on this copy
      FileListImpl createdFiles = null;
      
      // cache some information about the copy to help in cases with lots of files
      int fromFileCount = fromFiles.getSize();
      String fromHost = fromFiles.getProvider();
      Provider provider = getProvider(fromHost);

      if (!isDirLocation)
      {
         // assume that we are copying 1 and only 1 file
         createdFiles = new FileListImpl(toLoc.getParentFile().getAbsolutePath(), getHost(), null);

         // Only the first entry is copied. runServiceImpl rejects a toFile with more than one
         // source.
         boolean copied = _copySingleRemoteFileImpl(toLoc, provider, fromFiles.getAbsolute(0), delete, filterSets, failIfNoExist);
         if (copied)
            createdFiles.add(toLoc.getName());
      }
      else
      {
         // assume that we are copying to a local directory
         toLoc.mkdirs();
         createdFiles = new FileListImpl(toLoc.getAbsolutePath(), getHost(), null);

         // copy all the files in the fromFiles fileList to the toLoc directory
         // with proper path processing
         boolean absolutePaths = fromFiles.getRoot() == null || ignorePaths;
         for(int i = 0; i < fromFileCount; i++)
         {
            String fileName = (absolutePaths ? fromFiles.getName(i) : fromFiles.get(i));  
            // apply the mappers to the filepath
            fileName = applyMappers(fileName, mappers);

            // convert fromLoc filename to toLoc filename
            File toFile = new File(toLoc, fileName);
            File parent = toFile.getParentFile();
            
            // only try to create parents if there is one
            if (parent != null)
               parent.mkdirs();
            
            boolean copied = _copySingleRemoteFileImpl(toFile, provider, fromFiles.getAbsolute(i), delete, filterSets, failIfNoExist);
            if (copied)
               createdFiles.add(fileName);
         }
      }
      
      return createdFiles;
   }

   /**
    * Returns all the bytes saved in the local file.
    * 
    * @param file local file to fetch
    * @return contents of the file
    * @throws IOException
    */
   private static final byte[] getLocalFileContents(File file) throws IOException
   {
      // The length is read before the file is opened. If the file shrinks in between, readFully
      // throws EOFException. If it grows, the extra bytes are not read.
      int length = (int)file.length();
      
      BufferedInputStream bin = new BufferedInputStream(new FileInputStream(file));
      DataInputStream in = new DataInputStream(bin);
      
      byte[] bytes = new byte[length];
      in.readFully(bytes);
      in.close();
      
      return bytes;
   }

   /**
    * Gets the correct provider for the specified info.
    * 
    * @param hostPort the provider name needed to talk to the remote provider
    * @return the provider necessary to talk to the remote provider
    * @throws ServiceFailedException
    */
   private final Provider getProvider(String hostPort) throws ServiceFailedException
   {
      Provider provider = null;
      try
      {
         provider = ProviderFactory.getProvider(hostPort);
      }
      catch(InvalidProviderNameException ipne)
      {
         String desc = msg.getString("Error.Internal.InvalidProvider.fmt.txt");
         desc = MessageFormat.format(desc, new Object[] { getName(), ipne.toString() });
         throw new ServiceFailedException(desc, ipne);
      }
      
      return provider;
   }

   /**
    * Returns all the bytes saved in the remote provider file.
    * 
    * @param provider remote provider who'll do the real work
    * @param file file on the remote provider to fetch
    * @param delete true to delete the remote file once fetched
    * @param failIfFilesDontExist if false then don't throw if the file doesn't exist
    * @return contents of the remote provider specified file
    * @throws RemoteException
    * @throws IOException
    */
   private static final byte[] getRemoteFileContents(Provider provider, String file, boolean delete, boolean failIfFilesDontExist) 
      throws RemoteException, IOException
   {
      // The provider receives the delete and failIfFilesDontExist flags, so it handles the
      // remote-side delete and the missing-file case.
      FileContents fc = provider.getFile(file, delete, failIfFilesDontExist);
      byte[] contents = fc.getContents();
      
      if (fc.isCompressed())
      {
         // The CRC is computed over the uncompressed bytes and compared with the CRC the provider
         // recorded. A mismatch fails the copy instead of writing corrupt data.
         CRC32 crc32 = new CRC32();
         contents = FileContentsFactory.uncompressContents(contents, crc32);
         
         if (crc32.getValue() != fc.getUncompressedCRC32())
         {
            String key = "Error.IncorrectCRC32.fmt.txt";
            String providerName = null;
            try
            {
               providerName = provider.getProviderName();
            }
            catch (RemoteException nre)
            {
               // If the provider cannot report its name, a placeholder is used so that the CRC
               // error is still reported instead of being replaced by a second remote failure.
               providerName = "Unknown";
            }
            
            String desc = DProUtil.formatString(msg, key, new Object[] { "Copy", file, providerName, "" + crc32.getValue(), "" + fc.getUncompressedCRC32() });                  
            throw new IOException(desc);
         }
      }
      
      return contents;
   }

   protected ServiceResults runServiceImpl( ContainerContext container, Logger log ) throws ServiceFailedException
   {
      SerializableMap params = getParameters();
      String toDir = (String)params.get(PARAM_TO_DIR);
      String toFile = (String)params.get(PARAM_TO_FILE);
      ContainerContext toContainer = (ContainerContext)params.get(PARAM_TO_CONTAINER);
      String fromFile = (String)params.get(PARAM_FROM_FILE);
      FileList fromFileList = (FileList)params.get(PARAM_FROM_FILELIST);
      FileSet fromFileSet = (FileSet)params.get(PARAM_FROM_FILESET);
      ContainerContext fromContainer = (ContainerContext)params.get(PARAM_FROM_CONTAINER);
      // Defaults: copy rather than move, keep only base names, and fail when a source file is
      // missing.
      boolean delete = getBooleanParameter(PARAM_MOVE, false);
      boolean ignorePaths = getBooleanParameter(PARAM_IGNORE_PATHS, true);
      FilterSet[] filterSets = (FilterSet[])params.get(PARAM_FILTER_SET);
      Mapper[] mappers = (Mapper[])params.get(PARAM_MAPPERS);
      boolean failIfFilesDontExist = getBooleanParameter(PARAM_FAIL_IF_NO_EXIST, true);
      
      // determine if the copy is only to a local location
      boolean toLocal = (toContainer == null || ProviderFactory.isLocalProvider(toContainer.getProviderName())); 
      boolean fromLocal = false;

      // calculate the filelist from which to copy from
      if (fromFile != null)
      {
         try
         {
            // A single fromFile counts as local only when no fromContainer is given. The provider
            // of the default container is not consulted.
            fromLocal = (fromContainer == null);
            fromFileList = _createFileList((fromLocal ? container : fromContainer), fromLocal, fromFile);
         }
         catch(Exception e)
         {
            throw new ServiceFailedException(e);
         }
      }
      else if (fromFileSet != null) // determine whether or not the fromFileSet is local or not
      {
         fromLocal = ProviderFactory.isLocalProvider(fromFileSet.getProvider());
         try
         {
            fromFileList = fromFileSet.getMatchingFiles();
         }
         catch(Exception e)
         {
            throw new ServiceFailedException(e);
         }
      }
      else // if the fromFileList was specified then figure out the provider name
      {
         fromLocal = ProviderFactory.isLocalProvider(fromFileList.getProvider());
      }

      // validate that if the toFile is specified the there is only one file in the fromFiles
      int fromFileCount = fromFileList.getSize();
      // A single destination file cannot receive several sources. Exactly one source, or none, is
      // allowed with toFile.
      if (toFile != null && fromFileCount > 1)
      {
         String desc = msg.getString("Error.ToLocationNotDirectory.fmt.txt");
         desc = MessageFormat.format(desc, new Object[] { getName(), toFile });
         throw new ServiceFailedException(desc);
      }

      // setup the results object and fill in the toFiles
      ServiceResultsImpl results = new ServiceResultsImpl(createServiceInfo(), container, 0);
      FileList outFiles = null;
      
      // determine the correct toLocation/toDir, then determine if this should be interpreted as a file or directory
      boolean isDirLocation = (toDir != null);
      String toLocation = (isDirLocation ? toDir : toFile);

      // perform the copy
      if (toLocal)
      {
         // The destination is resolved against toContainer when one is given, otherwise against
         // the running container.
         File toLocationFile = getAbsoluteFile(toContainer != null ? toContainer : container, toLocation);
         if (fromLocal)
            outFiles = doLocalToLocalCopy(container, toLocationFile, isDirLocation, fromFileList, delete, ignorePaths, filterSets, mappers, failIfFilesDontExist);
         else
            outFiles = doRemoteToLocalCopy(container, toLocationFile, isDirLocation, fromFileList, delete, ignorePaths, filterSets, mappers, failIfFilesDontExist);
      }
      else
      {
         // remote to remote is not supported
         if (!fromLocal)
         {
            String desc = msg.getString("Error.RemoteToRemote.fmt.txt");
            desc = MessageFormat.format(desc, new Object[] { getName() });
            throw new ServiceFailedException(desc);
         }
         
         outFiles = doLocalToRemoteCopy(toContainer, toLocation, isDirLocation, fromFileList, delete, ignorePaths, filterSets, mappers, failIfFilesDontExist);
      }
      
      results.setOutputFiles(outFiles);
      return results;
   }
}
