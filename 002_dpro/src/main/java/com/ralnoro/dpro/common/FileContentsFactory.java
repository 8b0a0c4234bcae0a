package com.ralnoro.dpro.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A factory class to construct instances of the {@link FileContents}
 * interface.  Uses zip to do compression/uncompression.
 */
public class FileContentsFactory
{
   /**
    * Java system property name to get at the debug flag for the factory.
    */
   public static final String PROPERTY_DEBUG_CREATE_FILE_CONTENTS =
      "com.ralnoro.dpro.common.FileContentsFactory.debug";

   /**
    * The chunk size used by both the compress and the uncompress read loops.
    */
   private static final int READ_BUF_SIZE = 8192; // how many bytes to read at once.

   /**
    * Private constructor since this is never instantiated.
    * 
    */
   private FileContentsFactory()
   {
      // do nothing
   }

   /**
    * Create a {@link FileContents} object with the specified contents.
    * 
    * @param bytes
    * A valid byte buffer with data for the {@link FileContents}
    * object constructed (this cannot be null).
    * @param compress
    * {@code true} to compress the contents, {@code false} otherwise.
    * @return {@link FileContents} object constructed.
    * 
    * @throws IOException Thrown if {@code bytes} is null or on an I/O error.
    */
   public static FileContents createFileContents(byte[] bytes, boolean compress)
      throws IOException
   {
      debugPrint("Starting createFileContents(byte[], boolean)");
      // The timing feeds only the debug output.
      long start = System.nanoTime();

      FileContentsImpl fc = null;
      if (bytes == null)
      {
         throw(new IOException("bytes parameter cannot be null"));
      }

      debugPrint("... Compress: "+compress);
      if (compress)
      {
         debugPrint("... ... Actual byte count:     "+bytes.length);
         BufferedInputStream in =
            new BufferedInputStream(new ByteArrayInputStream(bytes));
         try
         {
            CRC32 crc32 = new CRC32();
            // This rebinds the local variable to the compressed bytes. The caller's array is read
            // but not modified.
            bytes = doCompress(in, "FileContents", crc32);
            debugPrint("... ... Compressed byte count: "+bytes.length);
            debugPrint("... ... CRC-32:                "+crc32.getValue());

            fc = new FileContentsImpl(bytes, true);
            // The CRC covers the uncompressed data. Uncompressed contents keep the default 0,
            // which means no CRC was supplied.
            fc.setUncompressedCRC32(crc32.getValue());
         }
         finally
         {
            in.close();
         }
      }
      else
      {
         // The caller's array is stored without a copy, so later changes to it show through.
         fc = new FileContentsImpl(bytes, false);
      }

      long time = System.nanoTime() - start; 
      float secs = DProUtil.nanosToSeconds(time);
      debugPrint("Exiting createFileContents ("+secs+") seconds");

      return(fc);
   }

   /** Create a {@link FileContents} object with the specified
    * contents from the given file.
    * 
    * @param file
    * A valid file object, cannot be null.
    * @param compress
    * {@code true} to compress the contents, {@code false} otherwise.
    * @return {@link FileContents} object constructed.
    * 
    * @throws IOException
    * Thrown if any I/O problem or if {@code file} is null or does not represent
    * a regular file on the file system.
    */
   public static FileContents createFileContents(java.io.File file, boolean compress)
      throws IOException
   {
      debugPrint("Starting createFileContents(File, boolean)");
      long start = System.nanoTime();

      FileContentsImpl fc = null;
      if (file == null)
      {
         throw(new IOException("file parameter cannot be null"));
      }

      // isFile() is false for directories and for paths that do not exist.
      if (!file.isFile())
      {
         throw(new IOException("File "+file.getAbsolutePath()+" is not a regular file"));
      }

      debugPrint("... File: "+file.getAbsolutePath());
      debugPrint("... Compress: "+compress);
      if (compress)
      {
         debugPrint("... ... Actual file size: "+file.length());
         BufferedInputStream in =
            new BufferedInputStream(new FileInputStream(file));
         try
         {
            CRC32 crc32 = new CRC32();
            byte[] bytes = doCompress(in, file.getName(), crc32);
            debugPrint("... ... Compressed size:  "+bytes.length);
            debugPrint("... ... CRC-32:           "+crc32.getValue());

            fc = new FileContentsImpl(bytes, true);
            fc.setUncompressedCRC32(crc32.getValue());
         }
         finally
         {
            in.close();
         }
      }
      else
      {
         // The length is taken once here. readFully then needs exactly that many bytes and throws
         // EOFException if the file is shorter by the time it is read.
         int length = (int)file.length();
         byte[] bytes = new byte[length];

         BufferedInputStream bin =
            new BufferedInputStream(new FileInputStream(file));
         try
         {
            DataInputStream in = new DataInputStream(bin);
            try
            {
               in.readFully(bytes);
            }
            finally
            {
               // Closing the DataInputStream also closes bin, so the outer close that follows
               // repeats it.
               in.close();
            }
         }
         finally
         {
            bin.close();
         }

         fc = new FileContentsImpl(bytes, false);
      }

      long time = System.nanoTime() - start; 
      float secs = DProUtil.nanosToSeconds(time);
      debugPrint("Exiting createFileContents ("+secs+") seconds");

      return(fc);
   }

   private static void debugPrint(String msg)
   {
      // This property is read on every message, so debug output can be switched at runtime.
      if (Boolean.getBoolean(PROPERTY_DEBUG_CREATE_FILE_CONTENTS))
      {
         System.err.println("[DEBUG FileContentsFactory]: "+msg);
      }
   }

   /**
    * @param in
    * The input stream that will provide source bytes.
    * @param entryName
    * String object to represent a zip entry name (used by decompression routines).
    * @param crc32
    * This value will have the CRC-32 of the <U>original</U> data
    * added/updated as a side-effect of compression.
    * @return The compressed buffer represented by the input stream
    * @throws IOException If io issues occur - this includes issues related to compression.
    */
   private static byte[] doCompress(InputStream in, String entryName, CRC32 crc32)
      throws IOException
   {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(bos));
      // The checked stream sits above the zip stream, so the CRC sees the original bytes before
      // deflation.
      CheckedOutputStream cos = new CheckedOutputStream(out, crc32);

      byte[] buf = new byte[READ_BUF_SIZE];
      try 
      {  
         // There is exactly one entry. Uncompression reads only the first entry.
         out.putNextEntry(new ZipEntry(entryName));

         int count=0;
         try
         {
            while ((count = in.read(buf)) != -1)
            {
               cos.write(buf, 0, count);
            }
         }
         finally
         {
            // The entry is closed in a finally block before the stream is closed.
            out.closeEntry();
         }
      } 
      finally 
      {  
         out.close();
      }
      
      // The bytes are taken only after close, which pushes the buffered data and the zip directory
      // into bos.
      return(bos.toByteArray());
   }  

   /** Extract the compressed contents and return a byte buffer representing them.
    * 
    * @param compressed
    * The compressed contents.
    * @param crc32
    * A CRC-32 object that will be updated with the uncompressed data.
    * @return
    * All contents.
    * @throws IOException
    * Thrown on an I/O error with the buffers.
    */
   public static byte[] uncompressContents(byte[] compressed, CRC32 crc32)
      throws IOException
   {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // The whole result is held in memory.
      uncompressContents(compressed, baos, crc32);

      byte[] uncompressed = baos.toByteArray();
      baos.close();

      return(uncompressed);
   }

   /** Same as {@link #uncompressContents(byte[], CRC32)} but the user can specify the output
    * stream to receive the uncompressed contents.  This method does not handle
    * closing the output stream.
    * 
    * @param compressed
    * input byte buffer to uncompress
    * @param out
    * Output stream for all uncompressed data.
    * @param crc32
    * A CRC-32 object that will be updated with the uncompressed data.
    * @throws IOException
    * If and when an uncompression error occurs, an IOException is thrown.
    * @see #uncompressContents(byte[], CRC32)
    */
   public static void uncompressContents(byte[] compressed, OutputStream out, CRC32 crc32)
      throws IOException
   {
      ZipInputStream zin =
         new ZipInputStream(new BufferedInputStream(new ByteArrayInputStream(compressed)));
      try
      {
         /*
          * We set up only one entry when this was created.
          */
         zin.getNextEntry();

         byte[] buf = new byte[READ_BUF_SIZE];
         int count=0;
         // read returns -1 at the end of the first entry, so later entries are ignored. If
         // getNextEntry found no entry, the loop reads nothing and no bytes are produced.
         while ((count = zin.read(buf)) != -1)
         {
            // This method only updates the CRC. Comparing it with getUncompressedCRC32 is left to
            // the caller.
            crc32.update(buf, 0, count);
            out.write(buf, 0, count);
         }
      }
      finally
      {
         zin.close();
      }
   }
}
