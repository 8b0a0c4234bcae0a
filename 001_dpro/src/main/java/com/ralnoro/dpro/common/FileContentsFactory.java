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
 * Convenience factory to create {@link FileContents} instances.
 */
public class FileContentsFactory {

    /**
     * Read on every debugPrint call, so debug output can be switched at runtime.
     */
    public static final String PROPERTY_DEBUG_CREATE_FILE_CONTENTS = "com.ralnoro.dpro.common.FileContentsFactory.debug";

    /**
     * Chunk size used both when compressing and when uncompressing.
     */
    private static final int READ_BUF_SIZE = 8192;

    // Private constructor - prevents client code from instantiating this class
    private FileContentsFactory() {
        super();
    }

    /**
     * Creates a new {@link FileContents} instance holding the specified bytes.
     * 
     * @param bytes
     *            the actual bytes in the file.
     * @param compress
     *            whether the FileContents instance should hold compressed data.
     * 
     * @return a newly created {@link FileContents} instance.
     * 
     * @throws IOException
     *             if there was a problem compressing the data or if <code>bytes</code> is null
     */
    public static FileContents createFileContents(byte[] bytes, boolean compress) throws IOException {
        // When compress is false, the caller's array is stored without copying and the CRC stays
        // 0. When compress is true, the result is a zip archive with a single entry named
        // "FileContents", and the CRC-32 of the original bytes is stored.
        debugPrint("Starting createFileContents(byte[], boolean)");
        long start = System.nanoTime();

        FileContentsImpl fc = null;

        if (bytes == null) {
            throw new IOException("bytes parameter cannot be null");
        }

        debugPrint("... Compress: " + compress);

        if (compress) {
            debugPrint("... ... Actual byte count:     " + bytes.length);
            BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(bytes));

            try {
                // Compress data and generate CRC32 checksum as we go
                CRC32 crc32 = new CRC32();
                // Reassigning the parameter leaves the caller's array untouched.
                bytes = doCompress(in, "FileContents", crc32);
                debugPrint("... ... Compressed byte count: " + bytes.length);
                debugPrint("... ... CRC-32:                " + crc32.getValue());
                fc = new FileContentsImpl(bytes, true);
                fc.setUncompressedCRC32(crc32.getValue());
            } finally {
                in.close();
            }
        } else {
            // Just build a FileContentsImpl instance directly - no need for transformations with
            // compression.
            fc = new FileContentsImpl(bytes, false);
        }

        // Subtract to get the number of nanoseconds it took to do our work
        long time = System.nanoTime() - start;
        float secs = DProUtil.nanosToSeconds(time);
        debugPrint("Exiting createFileContents (" + secs + ") seconds");

        return fc;
    }

    /**
     * Creates a new {@link FileContents} instance holding the contents of the specified file.
     * 
     * @param file
     *            a File object representing the file whose contents will be stored in the
     *            FileContents instance.
     * @param compress
     *            whether the FileContents instance should hold compressed data.
     * 
     * @return a newly created {@link FileContents} instance.
     * 
     * @throws IOException
     *             if there was a problem reading the file or if <code>file</code> isn't a regular
     *             file, or if the <code>file</code> parameter is null
     */
    public static FileContents createFileContents(File file, boolean compress) throws IOException {
        // When compressing, the zip entry is named after the file. When not compressing, the CRC
        // stays 0.
        debugPrint("Starting createFileContents(File, boolean)");
        long start = System.nanoTime();

        FileContentsImpl fc = null;

        if (file == null) {
            throw new IOException("file parameter cannot be null");
        }

        // This is false for missing paths and for directories.
        if (!file.isFile()) {
            throw new IOException("File " + file.getAbsolutePath() + " is not a regular file");
        }

        debugPrint("... File: " + file.getAbsolutePath());
        debugPrint("... Compress: " + compress);

        if (compress) {
            debugPrint("... ... Actual file size: " + file.length());
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));

            try {
                // Compress data and generate CRC32 checksum as we go
                CRC32 crc32 = new CRC32();
                byte[] bytes = doCompress(in, file.getName(), crc32);
                debugPrint("... ... Compressed size:  " + bytes.length);
                debugPrint("... ... CRC-32:           " + crc32.getValue());
                fc = new FileContentsImpl(bytes, true);
                fc.setUncompressedCRC32(crc32.getValue());
            } finally {
                in.close();
            }
        } else {
            // Read in the file data and create a FileContentsImpl instance.

            // This code will fail if the contents of the file is >= 2GB in size
            int length = (int)file.length();
            byte[] bytes = new byte[length];

            BufferedInputStream bin = new BufferedInputStream(new FileInputStream(file));
            try {
                DataInputStream in = new DataInputStream(bin);
                try {
                    // Read entire file into byte array
                    in.readFully(bytes);
                } finally {
                    in.close();
                }
            } finally {
                bin.close();
            }
            fc = new FileContentsImpl(bytes, false);
        }

        // Subtract to get the number of nanoseconds it took to do our work
        long time = System.nanoTime() - start;
        float secs = DProUtil.nanosToSeconds(time);
        debugPrint("Exiting createFileContents (" + secs + ") seconds");

        return fc;
    }

    private static void debugPrint(String msg) {
        if (Boolean.getBoolean(PROPERTY_DEBUG_CREATE_FILE_CONTENTS)) {
            System.err.println("[DEBUG FileContentsFactory]: " + msg);
        }
    }

    /**
     * Compresses byte data from an {@link InputStream} and returns the compressed data in a byte
     * array. A CRC32 checksum is calculated on the uncompressed data as it is compressed.
     * 
     * @param in
     *            the {@link InputStream} containing the data to compress.
     * @param entryName
     *            the name of the entry to assign to the compressed file.
     * @param crc32
     *            (output) a {@link CRC32} instance to populate with the CRC-32 checksum calculated
     *            on the uncompressed input.
     * 
     * @return an array of the compressed bytes
     * 
     * @throws IOException
     *             if there was a problem compressing the data.
     */
    private static byte[] doCompress(InputStream in, String entryName, CRC32 crc32) throws IOException {
        // The checked stream sits above the zip stream, so the CRC is computed on the uncompressed
        // bytes before deflation.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(bos));
        CheckedOutputStream cos = new CheckedOutputStream(out, crc32);

        byte[] buf = new byte[READ_BUF_SIZE];
        try {
            // The single entry is closed in finally even if a read fails.
            out.putNextEntry(new ZipEntry(entryName));
            int count = 0;
            try {
                while ((count = in.read(buf)) != -1) {
                    cos.write(buf, 0, count);
                }
            } finally {
                out.closeEntry();
            }
        } finally {
            // Closing finishes the zip data and flushes the BufferedOutputStream into bos, so
            // toByteArray must come after this. Empty input still gives a valid archive with one
            // empty entry and a CRC of 0.
            out.close();
        }

        return bos.toByteArray();
    }

    /**
     * Uncompresses the contents of a byte array, storing the CRC-32 checksum calculated on the
     * uncompressed data in the <code>crc32</code> parameter.
     * 
     * @param compressed
     *            an array of compressed bytes.
     * @param crc32
     *            (output) a CRC32 instance to populate with the uncompressed CRC-32 checksum value.
     * 
     * @return an array of the uncompressed data
     * 
     * @throws IOException
     *             if there was a problem uncompressing the data.
     */
    public static byte[] uncompressContents(byte[] compressed, CRC32 crc32) throws IOException {
        // The CRC accumulates into the given instance, so pass a fresh CRC32 to compare against
        // getUncompressedCRC32.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        uncompressContents(compressed, baos, crc32);
        byte[] uncompressed = baos.toByteArray();
        baos.close();
        return uncompressed;
    }

    /**
     * Uncompresses the contents of a byte array, storing the CRC-32 checksum calculated on the
     * uncompressed data in the <code>crc32</code> parameter.
     * 
     * @param compressed
     *            an array of compressed bytes.
     * @param out
     *            the OutputStream to write uncompressed data to.
     * @param crc32
     *            (output) a CRC32 instance to populate with the uncompressed CRC-32 checksum value.
     * 
     * @throws IOException
     *             if there was a problem uncompressing the data.
     */
    public static void uncompressContents(byte[] compressed, OutputStream out, CRC32 crc32) throws IOException {
        // Only the first entry is read and any later entries are ignored. If there is no entry,
        // nothing is written and crc32 is left unchanged.
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new ByteArrayInputStream(compressed)));

        try {
            // Assume one entry
            zin.getNextEntry();

            byte[] buf = new byte[READ_BUF_SIZE];
            int count = 0;
            while ((count = zin.read(buf)) != -1) {
                // The checksum is updated from the inflated bytes, which matches how doCompress
                // computes it.
                crc32.update(buf, 0, count);
                out.write(buf, 0, count);
            }
        } finally {
            zin.close();
        }
    }
}
