package com.ralnoro.dpro.common;

import java.io.Serializable;

/**
 * FileContents -- A class for sending file contents back from DPRO.
 * The file contents may be uncompressed or zip compressed.
 */
public interface FileContents extends Serializable
{
   /** Get the actual file contents.
    * 
    * @return the bytes that are the file contents. If 
    * {@link #isCompressed()} is true, the file contents is the uncompressed
    * form of the return value.
    */
   public byte[] getContents();
   
   /** Get an optional, non-zero CRC-32 of the file's contents.
    * 
    * @return
    * 0 if no CRC-32 was supplied.
    */
   public long getUncompressedCRC32();

   /**
    * Checks whether or not the content is (zip) compressed.
    * @return true if the content is in a (zip) compressed format.
    */
   public boolean isCompressed();
}
