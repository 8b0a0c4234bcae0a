package com.ralnoro.dpro.common;

import java.io.Serializable;

/**
 * Basic implementation of {@link FileContents}.
 */
public class FileContentsImpl implements FileContents, Serializable {

    /**
     * The array is held by reference as given. When compressed is false, it is the raw file data.
     */
    private byte[] contents;

    private boolean compressed;

    /**
     * Stays 0 unless set. FileContentsFactory sets it only for compressed contents.
     */
    private long uncompressedCRC32;

    /**
     * Serialized forms stay compatible only while this value and the field layout match.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create a new FileContentsImpl for the specified byte array.
     * 
     * @param contents
     *            the contents to use for this instance.
     * @param compressed
     *            whether the <code>contents</code> parameter is compressed.
     */
    public FileContentsImpl(byte[] contents, boolean compressed) {
        setContents(contents, compressed);
    }

    public byte[] getContents() {
        return contents;
    }

    public long getUncompressedCRC32() {
        return uncompressedCRC32;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setContents(byte[] contents, boolean compressed) {
        this.contents = contents;
        this.compressed = compressed;
    }

    public void setUncompressedCRC32(long crc32) {
        this.uncompressedCRC32 = crc32;
    }

    public String toString() {
        return "[FileContentsImpl: " + "content size=" + contents.length + "; " + "compressed="
               + isCompressed() + "; " + "uncompressedCrc32=" + getUncompressedCRC32() + "]";
    }
}
