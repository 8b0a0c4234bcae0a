package com.ralnoro.dpro.service.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.service.AbstractInternalService;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.dpro.service.ServiceResultsImpl;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

/**
 * Internal service that generates checksum files for individual files, file 
 * lists and file sets using a variety of algorithms.
 */
public class Checksum extends AbstractInternalService 
                      implements StandardServiceNames
{
    
    // Constants ----------------------------------------------------------------

    /** The unique name for each service instance. */
    public static final String SERVICE_NAME = "Checksum";
    
    /** A supported algorithm for the algrithm parameter. */
    public static final String ALGORITHM_ADLER32 = "ADLER-32";
    
    /** A supported algorithm for the algrithm parameter. */
    public static final String ALGORITHM_CRC32 = "CRC-32";
    
    /** A supported algorithm for the algrithm parameter. */
    public static final String ALGORITHM_MD2 = "MD2";
    
    /** A supported algorithm for the algrithm parameter. */
    public static final String ALGORITHM_MD5 = "MD5";
    
    /** A supported algorithm for the algrithm parameter. */
    public static final String ALGORITHM_SHA1 = "SHA-1";
    
    /** A supported algorithm for the algrithm parameter. */
    public static final String ALGORITHM_SHA256 = "SHA-256";
    
    /** A supported algorithm for the algrithm parameter. */
    public static final String ALGORITHM_SHA512 = "SHA-512";
    
    /** The parameter naming the checksum algorithm. */
    public static final String PARAM_ALGORITHM = "algorithm";
    
    /** For internal use. */
    public static final String PARAM_FILES = "_files";

    /** For internal use. */
    public static final String PARAM_FILES_MAKE_CHECKSUM_FILES = "_filesMakeChecksumFiles";

    /** For internal use. */
    public static final String PARAM_FILES_VAR_NAMES = "_filesVarNames";

    /** For internal use. Array per file list. */
    public static final String PARAM_FILE_LISTS = "_fileLists";
    
    /** For internal use. */
    public static final String PARAM_FILE_SETS = "_fileSets";

    /** Set to true to enable debug printing to stderr. */
    public static final String PROPERTY_DEBUG_CHECKSUM = 
            "com.ralnoro.dpro.service.standard.Checksum.debug";

    
    // Private Constants --------------------------------------------------------
    
    /**
     * The default buffer size for reading files, if one is not specified for 
     * the associated container for this service.
     */
    private static final int DEFAULT_BUF_SIZE = 8192;

    /** Name of ResourceBundle containing messages. */
    private static final String MSG = "com.ralnoro.dpro.service.standard.Checksum";

    
    // Static Members -----------------------------------------------------------
    
    /**
     * The ResourceBundle that contains all the text and error messages used by 
     * this class. This variable is static because all instances of this class 
     * use the same messages.
     */
    private static ResourceBundle errorMsg;

    
    // Instance Methods ---------------------------------------------------------
    
    /**
     * Create a new instance of the Checksum class.
     */
    public Checksum()
    {
        super(SERVICE_NAME);
    }

    
    /**
     * Writes the digest as a single line, replacing any existing file. A failure to open the file
     * becomes a ServiceFailedException. The writer is closed even if println throws.
     */
    private void createDigestFile(File file, Charset charset, String digest)
            throws ServiceFailedException
    {
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(file), charset)));
        }
        catch (IOException ioe) {
            ResourceBundle msg = getErrorBundle();
            String key = "ErrorWritingFile.fmt.txt";
            String desc = DProUtil.formatString(msg, key, getName(),
                    ioe.getMessage());
            throw new ServiceFailedException(desc);
        }
        try {
            pw.println(digest);
        }
        finally {
            pw.close();
        }
    }
    
    
    private static final void debugPrint(String text)
    {
        // The system property is read on every call, so debug output can be switched on or off
        // while running. Only the value "true", in any case, enables it.
        boolean debug = Boolean.getBoolean(PROPERTY_DEBUG_CHECKSUM);
        if (debug) {
            text = "[DEBUG Checksum]: " + text;
            System.err.println(text);
        }
    }
    
    
    /**
     * Loads the bundle on first use and shares it across all instances. Synchronization keeps
     * concurrent first callers from racing on the static field.
     */
    private static synchronized ResourceBundle getErrorBundle()
    {
        if (errorMsg == null) {
            errorMsg = ResourceBundle.getBundle(MSG);
        }
        return errorMsg;
    }
        
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected ServiceResults runServiceImpl(ContainerContext container, 
                                            Logger logger) 
        throws ServiceFailedException
    {
        debugPrint("Entering runServiceImpl");
        ServiceResultsImpl results =
            new ServiceResultsImpl(createServiceInfo(), container, 0);
                
        // Determine the algorithm.
        String alg = (String) getParameter(PARAM_ALGORITHM);
        // The algorithm is required and has no default.
        if (alg == null) {
            ResourceBundle msg = getErrorBundle();
            String key = "NoAlgorithmSpecified.fmt.txt";
            String desc = DProUtil.formatString(msg, key, getName());
            throw new ServiceFailedException(desc);
        }
        
        // Create the appropriate digest object.
        MessageDigest   md     = null;
        java.util.zip.Checksum cksum = null;
        
        // Adler-32 and CRC-32 are java.util.zip checksums, not MessageDigest algorithms. After
        // this block exactly one of cksum and md is non-null, which is how computeDigestString
        // picks its path. These two names are matched case-sensitively. Any other name is passed
        // to MessageDigest.getInstance, so it is accepted whenever the runtime provides it.
        if (ALGORITHM_ADLER32.equals(alg)) {
            cksum = new Adler32();
        }
        else if (ALGORITHM_CRC32.equals(alg)) {
            cksum = new CRC32();
        }
        else {
            try {
                md = MessageDigest.getInstance(alg);
            }
            catch (NoSuchAlgorithmException nsae) {
                ResourceBundle msg = getErrorBundle();
                String key = "NoSuchAlgorithm.fmt.txt";
                String desc = DProUtil.formatString(msg, key, getName(), alg);
                throw new ServiceFailedException(desc);
            }
        }
        
        debugPrint("Algorithm: " + alg);
        // The extension is the algorithm name exactly as given. For example, "data.bin" with
        // SHA-256 produces "data.bin.SHA-256".
        String outExt = '.' + alg;
        
        // Initialize our file read buffer. If necessary, use the default size.
        int bufSize = getFileIOBufferSize();
        // -1 means the container sets no buffer size.
        if (bufSize == -1) {
            bufSize = DEFAULT_BUF_SIZE;
        }
        // One buffer is reused for every file in all three input groups.
        byte[] buf = new byte[bufSize];
        
        // Determine the output file encoding.
        Charset charset = Charset.defaultCharset();
        
        // Collects one "varName=digest" line per individual file that has a variable name. It
        // becomes the service's stdout only if the whole run succeeds.
        StringBuilder stdout = new StringBuilder();
        
        // These three arrays are parallel and indexed by the same i. The second and third may be
        // null or shorter than files. A missing entry means no digest file or no variable for that
        // file.
        String[] files = (String[]) getParameter(PARAM_FILES);
        String[] filesMakeChecksumFiles = (String[]) 
                getParameter(PARAM_FILES_MAKE_CHECKSUM_FILES);
        String[] filesVarNames = (String[]) getParameter(PARAM_FILES_VAR_NAMES);
        int count = files == null ? 0 : files.length;
        String fileName;
        String digestStr;
        File f;
        long start, time;
        debugPrint("Individual file count: " + count);
        for (int i=0; i<count; i++) {
            // Compute the digest string for the individual files list.
            f = getFileChecked(container, files[i]);
            debugPrint("... " + (i+1) + ". File: " + files[i]);
            start = System.nanoTime();
            // A read failure throws and aborts the whole run. Digest files already written stay on
            // disk.
            digestStr = computeDigestString(f, cksum, md, buf); // May not return
            debugPrint("... ... " + alg + " checksum: " + digestStr);
            time = System.nanoTime() - start;
            debugPrint("... ... ... time: " + DProUtil.nanosToSeconds(time));
            
            // Only the string "true", in any case, requests a digest file.
            if (filesMakeChecksumFiles != null && 
                filesMakeChecksumFiles.length > i &&
                Boolean.parseBoolean(filesMakeChecksumFiles[i])) {
                
                // Create a file containing the digest string.
                fileName = files[i] + outExt;
                // The digest file sits beside the input, relative to the container directory. A
                // name containing subdirectories keeps them.
                File outFile = new File(container.getDirectory(), fileName);
                debugPrint("... ... ... Creating digest file: " + fileName);
                createDigestFile(outFile, charset, digestStr);
                results.addOutputFile(fileName);
            }
            
            if (filesVarNames != null && filesVarNames.length > i) {
                // The user specified a variable name to contain the checksum
                // value. Add a line in the form <varName>=<digest string> to
                // stdout.
                stdout.append(filesVarNames[i]).append('=').
                    append(digestStr).append('\n');
            }
        }
        
        // Every file in a file list always gets a digest file. Variables are never produced for
        // file lists.
        FileList[] fileLists = (FileList[]) getParameter(PARAM_FILE_LISTS);
        int fileCount;
        count = fileLists == null ? 0 : fileLists.length;
        debugPrint("fileList count: " + count);
        for (int i=0; i<count; i++) {
            FileList fl = fileLists[i];
            fileCount = fl.getSize();
            for (int j=0; j<fileCount; j++) {
                // Compute the digest string for each file in the file list.
                f = getFileChecked(container, fl.get(j));
                debugPrint("... " + (j+1) + ". File: " + fl.get(j));
                start = System.nanoTime();
                digestStr = computeDigestString(f, cksum, md, buf); // May not return
                debugPrint("... ... " + alg + " checksum: " + digestStr);
                time = System.nanoTime() - start;
                debugPrint("... ... ... time: " + DProUtil.nanosToSeconds(time));

                // Create a file containing the digest string.
                fileName = fl.get(j) + outExt;
                File outFile = new File(container.getDirectory(), fileName);
                debugPrint("... ... ... Creating digest file: " + fileName);
                createDigestFile(outFile, charset, digestStr);
                results.addOutputFile(fileName);
            }
        }
        
        FileSet[] fileSets = (FileSet[]) getParameter(PARAM_FILE_SETS);
        count = fileSets == null ? 0 : fileSets.length;
        debugPrint("fileSet count: " + count);
        for (int i=0; i<count; i++) {
            // Compute the digest string for each file in the file set and
            // create a file containing that digest.
            FileSet fs = fileSets[i];
            // Evaluating the file set can throw; getMatchingFilesChecked turns that into a
            // ServiceFailedException naming the set's ID.
            FileList fl = getMatchingFilesChecked(fs);
            fileCount = fl.getSize();
            for (int j=0; j<fileCount; j++) {
                f = getFileChecked(container, fl.get(j));
                debugPrint("... " + (j+1) + ". File: " + fl.get(j));
                start = System.nanoTime();
                digestStr = computeDigestString(f, cksum, md, buf); // May not return
                debugPrint("... ... " + alg + " checksum: " + digestStr);
                time = System.nanoTime() - start;
                debugPrint("... ... ... time: " + DProUtil.nanosToSeconds(time));
                
                // Create a file containing the digest string.
                fileName = fl.get(j) + outExt;
                File outFile = new File(container.getDirectory(), fileName);
                debugPrint("... ... ... Creating digest file: " + fileName);
                createDigestFile(outFile, charset, digestStr);
                results.addOutputFile(fileName);
            }
        }
        
        debugPrint("Exiting runServiceImpl");
        // Results are set and returned only when every file succeeded.
        results.setStdout(stdout.toString());
        return results; 
    }

    
    /**
     * Compute the checksum for a file using a supplied Checksum object.
     * 
     * @param f
     * @param checksum
     * @throws IOException
     */
    public static void computeChecksum(File f, java.util.zip.Checksum checksum)
            throws IOException
    {
        computeChecksum(f, checksum, null);
    }
    
    
    /**
     * Compute the checksum for a file using a supplied Checksum object.
     * 
     * @param f
     * @param checksum
     * @param buf
     * @throws IOException
     */
    public static void computeChecksum(File f, java.util.zip.Checksum checksum,
            byte[] buf)
            throws IOException
    {
        // The stream is closed in finally. Open and read errors propagate unchanged, unlike the
        // MessageDigest variant, which reformats them.
        BufferedInputStream in = 
            new BufferedInputStream(new FileInputStream(f));
        if (buf == null) {
            buf = new byte[DEFAULT_BUF_SIZE];
        }
        try {
            int count = 0;
            // read may return fewer bytes than buf holds, so only count bytes are fed in. For an
            // empty file the loop never runs and the checksum keeps its reset value.
            while ((count = in.read(buf)) != -1) {
                checksum.update(buf, 0, count);
            }
        }
        finally {
            in.close();
        }
    }

    
    /**
     * Compute the checksum for a file using a supplied MessageDigest object.
     * 
     * @param f
     * @param md
     * @return
     * @throws IOException
     */
    public static String computeChecksum(File f, MessageDigest md)
            throws IOException
    {
        return computeChecksum(f, md, null);
    }
        
    
    /**
     * Compute the checksum for a file using a supplied MessageDigest object.
     * 
     * @param f
     * @param md
     * @param buf
     * @return
     * @throws IOException
     */
    public static String computeChecksum(File f, MessageDigest md, byte[] buf)
            throws IOException
    {
        // Open and read failures are rethrown as IOException carrying the formatted message in
        // place of the original.
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(f));
        }
        catch (IOException ioe) {
            ResourceBundle msg = getErrorBundle();
            String key = "ErrorReadingFile.fmt.txt";
            String desc = DProUtil.formatString(msg, key, 
                    SERVICE_NAME, ioe.getMessage());
            throw new IOException(desc);
        }
        
        if (buf == null) {
            buf = new byte[DEFAULT_BUF_SIZE];
        }
        
        try {
            int bytesRead = 0;
            while ( (bytesRead = in.read(buf)) != -1) {
                md.update(buf, 0, bytesRead);
            }
        }
        catch (IOException ioe) {
            ResourceBundle msg = getErrorBundle();
            String key = "ErrorReadingFile.fmt.txt";
            String desc = DProUtil.formatString(msg, key, 
                    SERVICE_NAME, ioe.getMessage());
            throw new IOException(desc);
        }
        finally {
            try {
                in.close();
            }
            catch (IOException ioe) {
                // A failed close is only printed, because every byte has already been read and the
                // digest is complete.
                ioe.printStackTrace();
            }
        }
        
        // Compute the digest.
        byte[] digest = md.digest();
        
        // Convert the digest to a hexadecimal string.
        StringBuilder hexString = new StringBuilder();
        // Masking with 0xFF turns each signed byte into 0..255. Values below 0x10 are padded
        // because toHexString drops leading zeros: byte 0x0A becomes "0a" and byte -1 becomes
        // "ff". The result is always twice the digest length, for example 64 characters for
        // SHA-256.
        for (int j=0; j<digest.length; j++) {
            int unsigned = 0xFF & digest[j];
            if (unsigned < 0x10) {
                hexString.append('0');
            }
            hexString.append(Integer.toHexString(unsigned));
        }
        return hexString.toString();
    }
    
    
    /**
     * The same checksum or digest object is reused for every file, and java.util.zip checksums
     * accumulate across update calls. The reset therefore keeps each file's value independent of
     * earlier files.
     */
    private String computeDigestString(File f, java.util.zip.Checksum checksum, 
            MessageDigest md, byte[] buf)
                throws ServiceFailedException
    {
        String digestStr = null;
        try {
            if (checksum != null) {
                checksum.reset();
                computeChecksum(f, checksum, buf);
                // Unlike the hex digests, the checksum is written as an unsigned decimal. For an
                // empty file CRC-32 gives "0" and Adler-32 gives "1".
                digestStr = "" + checksum.getValue();
            }
            else {
                // MessageDigest.digest() also resets, so this only matters if an earlier digest
                // was left unfinished.
                md.reset();
                digestStr = computeChecksum(f, md, buf);
            }
            return digestStr;
        }
        catch (IOException ioe) {
            throw new ServiceFailedException(ioe.getMessage());
        }
    }
    
    
    /**
     * Resolves the name against the container directory. isFile is false for both missing paths
     * and directories, so both are rejected.
     */
    private File getFileChecked(ContainerContext cc, String fileName)
            throws ServiceFailedException
    {
        File f = new File(cc.getDirectory(), fileName);
        if (!f.isFile()) {
            ResourceBundle msg = getErrorBundle();
            String key = "FileDoesNotExist.fmt.txt";
            String desc = DProUtil.formatString(msg, key, getName(),
                    f.getAbsolutePath());
            throw new ServiceFailedException(desc);
        }
        return f;
    }
    
    
    private FileList getMatchingFilesChecked(FileSet fs)
            throws ServiceFailedException
    {
        try {
            return fs.getMatchingFiles();
        }
        catch (Exception e) {
            // Some exceptions have a null message; toString keeps the error text from being empty.
            String text = e.getMessage();
            if (text == null) {
                text = e.toString();
            }
            ResourceBundle msg = getErrorBundle();
            String key = "ErrorEvaluatingFileSet.fmt.txt";
            String desc = DProUtil.formatString(msg, key, getName(),
                    fs.getID(), text);
            throw new ServiceFailedException(desc);
        }
    }
    
    
    /**
     * Uses the same decision rule as runServiceImpl. null is never supported.
     */
    public static boolean isSupportedAlgorithm(String algorithm)
    {
        boolean supported = false;
        if (algorithm != null) {
            if (ALGORITHM_ADLER32.equals(algorithm)) {
                supported = true;
            }
            else if (ALGORITHM_CRC32.equals(algorithm)) {
                supported = true;
            }
            else {
                try {
                    MessageDigest.getInstance(algorithm);
                    supported = true;
                }
                catch (NoSuchAlgorithmException nsae) {
                    supported = false;
                }
            }
        }
        return supported;
    }
    
}
