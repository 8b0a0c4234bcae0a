package com.ralnoro.dpro.common;

import java.io.Serializable;

/**
 * A class for sending file contents back from DPRO.
 */
public class FileContentsImpl
   implements FileContents, Serializable
{
   private byte[] contents;
   private boolean compressed;
   private long uncompressedCRC32;

   private static final long serialVersionUID = 1L;

   /** Create an instance of FileContents
    * 
    * @param contents
    * The actual byte information of the contents
    * @param compressed true if the content is compressed.
    */
   public FileContentsImpl(byte[] contents, boolean compressed)
   {
      super();

      // The array reference is stored without a copy.
      setContents(contents, compressed);
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dpro.common.FileContents#getContents()
    */
   public byte[] getContents()
   {
      // This returns the internal array, so changes to it affect this object.
      return contents;
   }

   public long getUncompressedCRC32()
   {
      return uncompressedCRC32;
   }

   public boolean isCompressed()
   {
      return compressed;
   }

   /**
    * Sets the content.
    * 
    * @param contents
    * The file contents to be set.
    * @param compressed
    * Compression flag to indicate whether this content
    * is compressed.
    */
   public void setContents(byte[] contents, boolean compressed)
   {
      this.contents = contents;
      this.compressed = compressed;
   }

   public void setUncompressedCRC32(long crc32)
   {
      this.uncompressedCRC32 = crc32;
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#toString()
    */
   public String toString()
   {
      // This fails with NullPointerException if the contents were set to null.
      return("[FileContentsImpl: " +
             "content size="+this.contents.length+"; "+
             "compressed="+this.isCompressed()+"; "+
             "uncompressedCrc32="+this.getUncompressedCRC32()+"]");
   }
}
