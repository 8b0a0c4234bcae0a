package com.ralnoro.dpro.service.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileListImpl;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.service.AbstractInternalService;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.dpro.service.ServiceResultsImpl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Internal service that reads in files, converts the bytes to a different
 * character set, and writes out new files. All files remain in the same
 * location.
 * 
 * <p>
 * It is legal to use the same encoding for input and output files; this is a
 * no-op.
 * </p>
 */
@SuppressWarnings("unchecked")
public class ChangeEncoding extends AbstractInternalService {
    /** Service identifier. */
    public static final String SERVICE_NAME = "ChangeEncoding";

    /* Service-specific parameters; generic ones in AbstractService. */
    /**
     * Optional boolean parameter for failing the service if there are no input
     * files.
     * 
     * <p>
     * Sometimes a service is not intrinsically dependent on file-based inputs;
     * this sort of thing cannot be automatically enforced by the service. But
     * a user may wish the condition to be treated as an error, like a missing
     * required parameter. This allows the service to fail with an exception.
     * </p>
     * 
     * <p>
     * The default is <code>true</code>. If set to <code>false</code>, the
     * service takes no action when no files were converted.
     * </p>
     */
    public static final String PARAM_FAIL_IF_NO_INPUT = "failIfNoInput";
    /** Parameter name for array of input <code>&lt;file&gt;</code> items. */
    public static final String PARAM_FILES = "_files";
    /**
     * Parameter name for array of input <code>&lt;fileList&gt;</code> items.
     */
    public static final String PARAM_FILE_LISTS = "_fileLists";
    /**
     * Parameter name for array of input <code>&lt;fileSet&gt;</code> items.
     */
    public static final String PARAM_FILE_SETS = "_fileSets";

    /**
     * Parameter for specifying the character set of input files.
     */
    public static final String PARAM_INPUT_CHARSET = "from";
    /**
     * Parameter for specifying the character set of output files.
     */
    public static final String PARAM_OUTPUT_CHARSET = "to";

    /** Number of chars to set as the buffer size by default. */
    private static final int DEFAULT_BUFFER_SIZE = 8192;
    /**
     * Prefix used when creating temporary files during the encoding process.
     */
    private static final String TEMP_FILE_PREFIX = "dproTemp_ChangeEncoding_";

    /**
     * Path of message bundle holding localized messages, in case they have to
     * be printed out.
     */
    private static final String MSG = "com.ralnoro.dpro.service.standard.ChangeEncoding";

    /**
     * Constructor. Passes identifying information up to the parent.
     */
    public ChangeEncoding() {
        super(SERVICE_NAME);
    }

    /**
     * Convert a single file from one encoding to another, without writing a
     * UTF-8 BOM.
     * 
     * @param fileName
     *            Name of file to convert.
     * @param inCS
     *            Charset of the input data; if null, use platform default.
     * @param outCS
     *            Charset to convert to; if null, use platform default.
     * @param root
     *            Parent directory to create temp file in. This value may be
     *            null in order to use Java default temp directory.
     * @param buf
     *            Reading/writing buffer to use; if null, one is created.
     * @return True if the file was processed, false if it was not processed
     *         (i.e., inCS and outCS are the same, so no processing is needed).
     * @throws IOException
     *             File I/O trouble opening the input/output files, etc.
     */
    public static boolean convertFile(String fileName, Charset inCS,
            Charset outCS, File root, char[] buf) throws IOException {
        return convertFile(fileName, inCS, outCS, false, root, buf);
    }

    /**
     * Convert a single file from one encoding to another.
     * 
     * <p>
     * The converted data is written to a temp file, which then replaces the
     * original file.
     * </p>
     * 
     * @param fileName
     *            Name of file to convert.
     * @param inCS
     *            Charset of the input data; if null, use platform default.
     * @param outCS
     *            Charset to convert to; if null, use platform default.
     * @param outUTF8BOM
     *            Flag for whether to write the BOM marker when writing out UTF
     *            data.
     * @param root
     *            Parent directory to create temp file in. This value may be
     *            null in order to use Java default temp directory.
     * @param buf
     *            Reading/writing buffer to use; if null, one is created.
     * @return True if the file was processed, false if it was not processed
     *         (i.e., inCS and outCS are the same, so no processing is needed).
     * @throws IOException
     *             File I/O trouble opening the input/output files, etc.
     */
    public static boolean convertFile(String fileName, Charset inCS,
            Charset outCS, boolean outUTF8BOM, File root, char[] buf)
            throws IOException {
        // check inputs
        File file = new File(fileName);
        // A missing path or a directory is rejected before anything is opened or any temp file is
        // created.
        if (!file.isFile()) {
            ResourceBundle msg = ResourceBundle.getBundle(MSG);
            String key = "Error.FileDoesNotExist.fmt.txt";
            String text = DProUtil.formatString(msg, key, file.getAbsolutePath());
            throw new IOException(text);
        }
        if (inCS == null) {
            // Nulls are resolved before the comparison below, so a null and an explicit platform
            // default still count as the same charset.
            inCS = Charset.defaultCharset();
        }
        if (outCS == null) {
            outCS = Charset.defaultCharset();
        }

        // if the input charset for a file is the same as the output charset for
        // it, then in general, the conversion is a no-op.
        if (inCS.equals(outCS)) {
            // Equal charsets leave the file untouched even when a BOM was requested. A UTF-8 file
            // therefore never gains a BOM this way.
            return false;
        }

        // if no buffer was supplied, supply your own
        if (buf == null) {
            buf = new char[DEFAULT_BUFFER_SIZE];
        }

        // write to temp parent directory if asked to, else write to Java
        // default temp directory
        if (root == null) {
            // With the JVM temp directory the temp file may sit on another file system, making the
            // rename below more likely to fail and fall back to a copy.
            String tempDir = System.getProperty("java.io.tmpdir");
            root = new File(tempDir);
        }

		// input file is read w/ BOM sniff to match up.
        InputStream rin = new FileInputStream(file);
        // The returned stream replaces the original one, and the reader must be built on it.
        rin = DProUtil.possiblyReadBOM(rin, inCS);
        BufferedReader r = new BufferedReader(new InputStreamReader(rin, inCS));

        File temp = null;
        // The reader is closed in the outer finally even when temp-file creation or writing fails.
        // The original file is not touched until the whole input has been copied.
        try {
            // create a unique temp filename in the parent directory root
            temp = File.createTempFile(TEMP_FILE_PREFIX, null, root);

            // should the output file contain embedded UTF BOM sequences?
            OutputStream rout = new FileOutputStream(temp);
            // Any BOM is written to the raw stream before the encoding writer wraps it, so it
            // comes ahead of all encoded text.
            DProUtil.possiblyWriteBOM(rout, outCS, outUTF8BOM);
            PrintWriter w = new PrintWriter(new BufferedWriter(
                    new OutputStreamWriter(rout, outCS)));

            // pump the data through the writer
            try {
                int count = 0;
                // read returns -1 at end of input. Only the first count chars of the reused buffer
                // are valid on each pass.
                while ((count = r.read(buf)) != -1) {
                    w.write(buf, 0, count);
                }
            } finally {
                // Closing the PrintWriter flushes the buffered writer and closes the temp file
                // before it is renamed.
                w.close();
            }
        } finally {
            r.close();
        }

        // replace the original file with the temp file
        file.delete();

        // if the rename fails, physically copy the file instead
        if (!temp.renameTo(file)) {
            // renameTo reports failure by returning false, not by throwing, so the copy is the
            // fallback.
            Copy.copyLocal(file, temp, true);
        }

        // finally, the temp file should be gone.
        if (temp.exists()) {
            // A leftover temp file is an error even though the original has already been replaced
            // by this point.
            ResourceBundle msg = ResourceBundle.getBundle(MSG);
            String key = "Error.DeletingTempFile.fmt.txt";
            String text = DProUtil.formatString(msg, key, temp.getAbsolutePath());
            throw new IOException(text);
        }
        return true;
    }

    /**
     * Handles conversion of all files in the specified FileList.
     * 
     * @param fl
     *            List of files to convert. This may be null; if null, just
     *            return that nothing was done.
     * @param inCS
     *            Input charset of the files.
     * @param outCS
     *            Charset to convert files to.
     * @param outUtf8BOM
     *            Flag for whether to write the BOM marker when writing out UTF
     *            data.
     * @param root
     *            Parent directory for temp files.
     * @param completedList
     *            List of files already processed. Add new items to this.
     * @param buf
     *            Buffer to use to read/write data.
     * @return Number of files actually converted (won't count skipped files or
     *         files converted previously).
     */
    private int convertFileList(FileList fl, Charset inCS, Charset outCS,
            boolean outUtf8BOM, File root, List completedList, char[] buf)
            throws IOException {
        if (fl == null) {
            return 0;
        }
        int converted = 0;
        // Absolute names keep these entries comparable with the absolute paths recorded in
        // completedList.
        for (int j = 0; j < fl.getSize(); j++) {
            String file = fl.getAbsolute(j);
            if (handleConvertFile(file, inCS, outCS, outUtf8BOM, root,
                    completedList, buf)) {
                converted++;
            }
        }
        return converted;
    }

    /**
     * Calls convertFile, passing it the appropriate information, but first
     * checks the list of files already processed to make sure this particular
     * file hasn't been processed before. If it was previously processed, the
     * method returns.
     * 
     * @param file
     *            Absolute name of file to process.
     * @param inCS
     *            Input charset of the file.
     * @param outCS
     *            Charset to convert file to.
     * @param outUtf8BOM
     *            Flag for whether to write the BOM marker when writing out UTF
     *            data.
     * @param root
     *            Parent directory for temp files.
     * @param completedList
     *            List of files already processed. Add new items to this.
     * @param buf
     *            Buffer to use to read/write data.
     * @return True if the file was converted.
     */
    private boolean handleConvertFile(String file, Charset inCS, Charset outCS,
            boolean outUtf8BOM, File root, List completedList, char[] buf)
            throws IOException {
        boolean success = false;
        // binarySearch needs a sorted list, and the sort after each add keeps that true. A file is
        // recorded even when convertFile returns false. It is not recorded when convertFile
        // throws.
        if (Collections.binarySearch(completedList, file) < 0) {
            // not converted before, run the conversion
            success = convertFile(file, inCS, outCS, outUtf8BOM, root, buf);
            completedList.add(file);
            Collections.sort(completedList);
        }
        return success;
    }

    /**
     * Main method, runs the service. In this case, each time this method is
     * reentered, a new buffer is created and mutable data is kept in a local
     * variable.
     */
    @Override
    protected ServiceResults runServiceImpl(ContainerContext container,
            Logger logger) throws ServiceFailedException {
        // create basic outputs structure
        ServiceResultsImpl results = new ServiceResultsImpl(createServiceInfo(),
                container, 0);

        // prepare encodings
        Charset inCS = getCharsetSpecified(PARAM_INPUT_CHARSET);
        Charset outCS = getCharsetSpecified(PARAM_OUTPUT_CHARSET);

        // should the output file contain embedded UTF BOM sequences?
        boolean outUtf8BOM = false;
        String csName = (String) getParameter(PARAM_OUTPUT_CHARSET);
        // The BOM flag comes from the raw "to" parameter and is matched case-insensitively.
        if ("UTF-8BOM".equalsIgnoreCase(csName) || "UTF8BOM".equalsIgnoreCase(csName)) {
            outUtf8BOM = true;
        }

        // Returning here skips reading the inputs and the failIfNoInput check, so equal charsets
        // never fail.
        if (inCS.equals(outCS)) {
            // this is a no-op
            return results;
        }

        // gather inputs specified as <file>, <fileList> and <fileSet> elements
        String[] files = (String[]) getParameter(PARAM_FILES);

        FileList[] fileLists = (FileList[]) getParameter(PARAM_FILE_LISTS);

        FileSet[] fileSets = (FileSet[]) getParameter(PARAM_FILE_SETS);

        // prepare output file lists.
        String rootDir = container.getDirectory();
        String provider = container.getProviderName();
        FileListImpl outputFiles = new FileListImpl(rootDir, provider, null);

        // create temp files in the container directory so they are on the
        // same file system as the files being converted, which lets the final
        // step be a rename rather than a copy.
        File root = new File(rootDir);

        // prepare IO buffers.
        int bufSize = getFileIOBufferSize();
        // -1 means no buffer size was configured.
        if (bufSize == -1) {
            bufSize = DEFAULT_BUFFER_SIZE;
        }
        // One buffer serves every conversion in this call. It is local, so concurrent runs do not
        // share it.
        char[] buf = new char[bufSize];

        // Maintain a list of files already converted, so as to avoid
        // duplicating work
        List completedList = new ArrayList();

        // convert the specified individual files
        int changeCount = 0;
        int count = (files == null ? 0 : files.length);
        for (int i = 0; i < count; i++) {
            String file = files[i];
            // Relative names are resolved against the container, so the same file reached through
            // a fileList or fileSet is found in completedList.
            file = getAbsoluteFile(container, file).getAbsolutePath();
            try {
                if (handleConvertFile(file, inCS, outCS, outUtf8BOM, root,
                        completedList, buf)) {
                    changeCount++;
                }
            } catch (IOException ioe) {
                ResourceBundle msg = ResourceBundle.getBundle(MSG);
                String key = "Error.ConvertingFile.fmt.txt";
                String text = DProUtil.formatString(msg, key, getName(), file,
                        ioe.getMessage());
                throw new ServiceFailedException(text, ioe);
            }
        }

        // convert the files specified via fileList elements
        count = (fileLists == null ? 0 : fileLists.length);
        for (int i = 0; i < count; i++) {
            FileList fl = fileLists[i];
            try {
                changeCount += convertFileList(fl, inCS, outCS, outUtf8BOM,
                        root, completedList, buf);
            } catch (IOException ioe) {
                ResourceBundle msg = ResourceBundle.getBundle(MSG);
                String key = "Error.ConvertingFileList.fmt.txt";
                String text = DProUtil.formatString(msg, key, getName(),
                        ioe.getMessage());
                throw new ServiceFailedException(text, ioe);
            }
        }

        // convert the files specified via fileSet elements
        count = (fileSets == null ? 0 : fileSets.length);
        for (int i = 0; i < count; i++) {
            FileSet fs = fileSets[i];

            // turn the fileset into a FileList
            FileList fl = null;
            try {
                // Evaluating a fileset can fail before any file is seen. It gets its own message,
                // which names the fileset by ID.
                fl = fs.getMatchingFiles();
            } catch (Exception e) {
                ResourceBundle msg = ResourceBundle.getBundle(MSG);
                String key = "Error.EvaluatingFileSet.fmt.txt";
                String text = DProUtil.formatString(msg, key, getName(),
                        fs.getID(), e.getMessage());
                throw new ServiceFailedException(text, e);
            }

            try {
                changeCount += convertFileList(fl, inCS, outCS, outUtf8BOM,
                        root, completedList, buf);
            } catch (IOException ioe) {
                ResourceBundle msg = ResourceBundle.getBundle(MSG);
                String key = "Error.ConvertingFileList.fmt.txt";
                String text = DProUtil.formatString(msg, key, getName(),
                        ioe.getMessage());
                throw new ServiceFailedException(text, ioe);
            }
        }

        /* Check for no inputs. */
        boolean doFail = true;

        // check if this "no-input" situation should be considered an error
        String failIfNoInputStr = (String) getParameter(PARAM_FAIL_IF_NO_INPUT);
        if (failIfNoInputStr != null) {
            // parseBoolean treats anything other than a case-insensitive "true" as false, so only
            // "true" keeps the failure check on.
            doFail = Boolean.parseBoolean(failIfNoInputStr);
        }

        // fail, if requested, when no files were converted
        if (doFail && changeCount == 0) {
            ResourceBundle msg = ResourceBundle.getBundle(MSG);
            String key = "Error.NoInput.fmt.txt";
            String text = DProUtil.formatString(msg, key, getName());
            throw new ServiceFailedException(text);
        }

        // record the output file list
        results.setOutputFiles(outputFiles);
        return results;
    }
}
