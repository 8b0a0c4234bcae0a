/*
 * Extracts a zip archive into an existing directory as a DPRO service, optionally renaming each
 * entry through filename mappers. runServiceImpl reads and checks the src, dest, overwrite and
 * mappers parameters, then calls handleUnzip, which subclasses may override and which by default
 * calls the static unzip. unzip walks the entries, maps each name, rejects any that resolve
 * outside the destination, creates directories, and streams files through writeFile with one
 * shared buffer. Every IOException on that path is turned into a ServiceFailedException, and the
 * mapped names of the files written come back as the service's output files.
 */
package com.ralnoro.dpro.service.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileListImpl;
import com.ralnoro.dpro.common.Mapper;
import com.ralnoro.dpro.common.MapperUtil;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.service.AbstractInternalService;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.dpro.service.ServiceResultsImpl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Unzip extends AbstractInternalService {
  /**
   * Name of parameter for the 'src' of the unzipping operation. Its value
   * is a String representing an absolute or relative path to a zip file.
   */
  static public final String PARAM_SRC = "src";
  
  /**
   * Name of parameter for the 'dest' of the unzipping operation. Its value
   * is a String representing an absolute or relative path to a directory.
   */
  static public final String PARAM_DEST = "dest";
  
  /**
   * Parameter to specify filename Mapper's. Its value is a Mapper array.
   */
  static public final String PARAM_MAPPERS = "mappers";
  
  /**
   * Name of parameter to tell the Unzip service to overwrite existing files
   * (if true). The value is a 'boolean'.
   */
  static public final String PARAM_OVERWRITE = "overwrite";

  static public final String SERVICE_NAME = "Unzip";
  /**
   * One buffer of this size is allocated per unzip call and reused for every entry that call
   * writes.
   */
  private static final int DEFAULT_BUF_SIZE = 8192;             // 8k

  private static final String MSG =
                           "com.ralnoro.dpro.service.standard.Unzip";
  private static final ResourceBundle msg = ResourceBundle.getBundle(MSG);


  public Unzip() {
    super(SERVICE_NAME);

  }

  /**
   * Lets only IOException escape: any other mapper failure is rewrapped with the service name, the
   * entry name and the cause text, using toString when the cause has no message.
   */
  private static String applyMappers(String fileName, Mapper[] mappers)
      throws IOException
  {
    try {
      return MapperUtil.applyMappers(fileName, mappers);
    }
    catch (IOException ioe) {
      // Rethrown unchanged so the generic catch below does not wrap it a second time.
      throw ioe;
    }
    catch (Exception e) {
      String desc = msg.getString("Error.ErrorApplyingMappers.fmt.txt");
      String text = e.getMessage();
      if (text == null) {
        text = e.toString();
      }
      desc = MessageFormat.format(desc, SERVICE_NAME, fileName, text);
      throw new IOException(desc);
    }
  }

  /**
   * Our real work is here so subclasses can override and execute extra code
   * (such as more error catching) so their code is simpler to write.
   */
  protected FileList handleUnzip(File file, File dir, Mapper[] mappers,
                                 boolean overwrite)
      throws IOException
  {
    return unzip(file, dir, mappers, overwrite);
  }

  protected ServiceResults runServiceImpl(ContainerContext container,
                                          Logger logger)
      throws ServiceFailedException
  {
    String zipName = (String)getParameter(PARAM_SRC);
    String dest = (String)getParameter(PARAM_DEST);
    boolean overwrite = getBooleanParameter(PARAM_OVERWRITE,false);
    // May be null; it is passed through to MapperUtil unchanged.
    Mapper mappers[] = (Mapper[])getParameter(PARAM_MAPPERS);

    // Checks run in order: src present, src is an existing file, dest present, dest is an existing
    // directory. The destination is never created here.
    if (zipName == null) {
      String desc = msg.getString("Error.NoZipSpecified.fmt.txt");
      desc = MessageFormat.format(desc, getName());
      throw new ServiceFailedException(desc);
    }
    File zipFile = getAbsoluteFile(container, zipName);
    if (!zipFile.isFile()) {
      String desc = msg.getString("Error.InvalidZipFile.fmt.txt");
      desc = MessageFormat.format(desc, getName(), zipFile.getAbsolutePath());
      throw new ServiceFailedException(desc);
    }

    if (dest == null) {
      String desc = msg.getString("Error.NoDestDirSpecified.fmt.txt");
      desc = MessageFormat.format(desc, getName());
      throw new ServiceFailedException(desc);
    }
    File destDir = getAbsoluteFile(container, dest);
    if (!destDir.isDirectory()) {
      String desc = msg.getString("Error.InvalidDestDir.fmt.txt");
      desc = MessageFormat.format(desc, getName(), destDir.getAbsolutePath());
      throw new ServiceFailedException(desc);
    }

    FileList outputFiles = null;
    // Mapping errors, the outside-destination check and write failures all arrive as IOException
    // and are reported with the zip path and the cause attached.
    try {
      outputFiles = handleUnzip(zipFile, destDir, mappers, overwrite);
    }
    catch (IOException ioe) {
      String temp = ioe.getMessage();
      if (temp == null) {
        temp = ioe.toString();
      }
      String desc = msg.getString("Error.UnzippingFile.fmt.txt");
      desc = MessageFormat.format(desc, getName(), zipFile, temp);
      throw new ServiceFailedException(desc, ioe);
    }

    ServiceResultsImpl results =
      new ServiceResultsImpl(createServiceInfo(), container, 0);
    results.setOutputFiles(outputFiles);

    return results;
  }


  /**
   * Entries are handled in the order the zip file lists them, and the first error stops the run,
   * so files written before it stay on disk. Only files actually written are returned; directories
   * and skipped files are not.
   */
  public static FileList unzip(File file, File toDir, Mapper mappers[],
                               boolean overwrite)
      throws IOException
  {
    String hostPort = ProviderFactory.getLocalProviderName();
    FileListImpl outputFiles =
      new FileListImpl(toDir.getAbsolutePath(), hostPort, null);
    ZipFile zipFile = new ZipFile(file);
    int bufSize = DEFAULT_BUF_SIZE;
    byte[] buf = new byte[ bufSize ];

    try {
      // Canonical paths resolve "..", so the prefix test below compares real locations.
      String destPath = toDir.getCanonicalPath();
      Enumeration entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = (ZipEntry)entries.nextElement();
        String entryName = entry.getName();
        String outputFileName = applyMappers(entryName, mappers);
        File outFile = new File(toDir, outputFileName);

        // Refuse entries that would be extracted outside of the destination
        String outPath = outFile.getCanonicalPath();
        // Example: with destPath /data/out, entry "../x" resolves to /data/x, which is neither
        // equal nor prefixed by "/data/out/", so it is rejected. The appended separator stops
        // /data/outside from passing. The equals case admits an entry that maps to the destination
        // itself.
        if (!outPath.equals(destPath)
            && !outPath.startsWith(destPath + File.separator)) {
          throw new IOException(SERVICE_NAME
                                + ": entry is outside of the destination directory: "
                                + entryName);
        }

        // A directory entry must not collide with an existing file. It is created together with
        // any missing parents and is never added to the output list.
        if (entry.isDirectory()) {
          if (outFile.isFile()) {
            String desc = msg.getString("Error.OutputLocationFile.fmt.txt");
            desc = MessageFormat.format(desc, SERVICE_NAME,
                                        outFile.getAbsolutePath());
            throw new IOException(desc);
          }
          if (!outFile.isDirectory()) {
            if (!outFile.mkdirs()) {
              String desc =
                msg.getString("Error.CantCreateDirectory.fmt.txt");
              desc = MessageFormat.format(desc, SERVICE_NAME,
                                          outFile.getAbsolutePath());
              throw new IOException(desc);
            }
          }
          continue;
        }

        // A file entry fails if its target is an existing directory, whether or not overwrite is
        // set.
        if (outFile.isDirectory()) {
          String desc = msg.getString("Error.OutputLocationDirectory.fmt.txt");
          desc = MessageFormat.format(desc, SERVICE_NAME,
                                      outFile.getAbsolutePath());
          throw new IOException(desc);
        }
        // With overwrite false an existing file is left untouched and left out of the result.
        if (outFile.exists() && !overwrite) {
          continue;
        }
        File parentDir = outFile.getParentFile();
        if (!parentDir.isDirectory()) {
          if (!parentDir.mkdirs()) {
            String desc = msg.getString("Error.CantCreateDirectory.fmt.txt");
            desc = MessageFormat.format(desc, SERVICE_NAME,
                                        parentDir.getAbsolutePath());
            throw new IOException(desc);
          }
        }
        // writeFile closes the entry's stream as well as the output file.
        writeFile(zipFile.getInputStream(entry), outFile, buf);
        outputFiles.add(outputFileName);
      }
    }
    finally {
      // The zip is closed on success and on every exception path.
      zipFile.close();
    }
    return outputFiles;
  }

  /**
   * Truncates or creates outFile and copies the stream into it. The output is closed before the
   * input in the finally block, even if the copy fails.
   */
  private static final void writeFile(InputStream in, File outFile, byte[] buf)
      throws IOException
  {
    BufferedOutputStream out =
      new BufferedOutputStream(new FileOutputStream(outFile));
    int count = -1;
    try {
      // Only the first count bytes are written, because the shared buffer still holds data from
      // earlier reads.
      while ((count = in.read(buf)) != -1) {
        out.write(buf, 0, count);
      }
    }
    finally {
      if (out != null) {
        out.close();
      }
      if (in != null) {
        in.close();
      }
    }
  }
}
