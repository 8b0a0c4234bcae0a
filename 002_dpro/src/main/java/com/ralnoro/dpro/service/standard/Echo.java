package com.ralnoro.dpro.service.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.DirList;
import com.ralnoro.dpro.common.DirSet;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileListImpl;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.service.AbstractInternalService;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.dpro.service.ServiceResultsImpl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
* Echo service
*
* Parameters:
*    message - a message
*    extraNewline - boolean indicating whether a newline is added after the message.
*                   (Default: true)
*    dest - one of:
*             stdout         (default)
*             stderr
*             file:///myFile.txt
*             variable:///stdout
*    fileEncoding - Charset name for reading message from file
*    destEncoding - Charset name for writing message to dest
*              UTF-8BOM is UTF-8 while including the Byte Order Mark (BOM)
*    append - boolean value indicating whether message should be appended to file
*              (only applies to dest="file:///someFile.txt")
*/
public class Echo extends AbstractInternalService
{
    public static final String SERVICE_NAME = "Echo";

    //DESTINATION_ values are for the dest parameter

    /** The value for dest to send message to stdout (System.out) **/
    public static final String DESTINATION_STDOUT = "stdout";
    /** The value for dest to send message to stderr (System.err) **/
    public static final String DESTINATION_STDERR = "stderr";
    /** The value for dest to send message to a file **/
    public static final String DESTINATION_FILE_PREFIX = "file:///";
    /** The value for dest to store the message in a variable (currently, only stdout is supported) **/
    public static final String DESTINATION_VARIABLE_PREFIX = "variable:///";

    //Parameter names

    /** Parameter name - add ending newline to message? **/
    public static final String PARAM_ADD_ENDING_NEWLINE = "extraNewline";
    /** Parameter name - append message to file? **/
    public static final String PARAM_APPEND = "append";
    /** Parameter name - destination for message (stdout, stderr or file:///filename.txt) **/
    public static final String PARAM_DESTINATION = "dest";
    /** Parameter name - message **/
    public static final String PARAM_MESSAGE = "message";
    /** Parameter name - file whose contents are message **/
    public static final String PARAM_FILE = "file";
    /** Parameter name - fileList **/
    public static final String PARAM_FILE_LIST = "fileList";
    /** Parameter name - fileSet **/
    public static final String PARAM_FILE_SET = "fileSet";
    /** Parameter name - input file encoding **/
    public static final String PARAM_INPUT_FILE_ENCODING = "fileEncoding";
    /** Parameter name - output file encoding
     * (encoding values UTF-8BOM/UTF8BOM are treated like UTF-8,
     *  but when writing to files, the byte order mark is added) **/
    public static final String PARAM_OUTPUT_FILE_ENCODING = "destEncoding";
    /** Parameter name - dirList **/
    public static final String PARAM_DIR_LIST = "dirList";
    /** Parameter name - dirSet **/
    public static final String PARAM_DIR_SET = "dirSet";

    private static final String BUNDLE = "com.ralnoro.dpro.service.standard.Echo";
    private static final ResourceBundle msg = ResourceBundle.getBundle(BUNDLE);

    public Echo()
    {
        super(SERVICE_NAME);
    }

    private String getMessage(ContainerContext container) throws ServiceFailedException
    {
        SerializableMap params = getParameters();
        String message = (String) params.get(PARAM_MESSAGE);

        // if no message parameter is specified, try dealing with included files, etc.
        if (message == null) {
            // use file contents instead
            String fileName = (String) params.get(PARAM_FILE);
            if (fileName != null) {
                message = getMessageFromFile(container, fileName);
            }
            else {
                // use fileList instead
                FileList fl = (FileList) params.get(PARAM_FILE_LIST);
                if (fl != null) {
                    message = getMessageFromFileList(container, fl);
                }
                else {
                    // use fileSet instead
                    FileSet fs = (FileSet) params.get(PARAM_FILE_SET);
                    if (fs != null) {
                        message = getMessageFromFileSet(container, fs);
                    }
                    else {
                        // use dirList instead
                        DirList dl = (DirList) params.get(PARAM_DIR_LIST);
                        if (dl != null) {
                            message = getMessageFromDirList(container, dl);
                        }
                        else {
                            // use dirSet instead
                            DirSet ds = (DirSet) params.get(PARAM_DIR_SET);
                            if (ds != null) {
                                message = getMessageFromDirSet(container, ds);
                            }
                        }
                    }
                }
            }
        }
        return message;
    }

    private String getMessageFromDirList(ContainerContext cc, DirList dl)
                throws ServiceFailedException
    {
        int count = dl.getSize();
        StringBuilder sb = new StringBuilder();
        // The text is a fixed header followed by 1-based entries. A list of two dirs gives
        // "dirList dirs (2):", then "1. a" and "2. b".
        sb.append("dirList ID:     ").append(dl.getID()).append('\n');
        sb.append("dirList server: ").append(dl.getProvider()).append('\n');
        sb.append("dirList root:   ").append(dl.getRoot()).append('\n');
        sb.append("dirList dirs (").append(count).append("):").append('\n');
        for (int i=0; i<count; i++) {
            sb.append(i+1).append(". ");
            sb.append(dl.get(i)).append('\n');
        }

        return sb.toString();
    }

    private String getMessageFromDirSet(ContainerContext cc, DirSet ds)
                throws ServiceFailedException
    {
        DirList dl = null;
        try {
            dl = ds.getMatchingDirs();
        }
        catch (RemoteException re) {
            // A RemoteException is replaced by its cause; any other exception is wrapped whole.
            throw new ServiceFailedException(re.getCause());
        }
        catch (Exception e) {
            throw new ServiceFailedException(e);
        }

        int count = dl.getSize();
        StringBuilder sb = new StringBuilder();
        sb.append("dirSet ID:     ").append(ds.getID()).append('\n');
        sb.append("dirSet server: ").append(ds.getProvider()).append('\n');
        sb.append("dirSet root:   ").append(ds.getRoot()).append('\n');
        sb.append("dirSet matched dirs (").append(count).append("):").append('\n');
        for (int i=0; i<count; i++) {
            sb.append(i+1).append(". ");
            sb.append(dl.get(i)).append('\n');
        }

        return sb.toString();
    }

    private String getMessageFromFile(ContainerContext cc, String fileName)
                throws ServiceFailedException
    {
        String message = null;
        File file = getAbsoluteFile(cc, fileName);
        // Directories and missing paths are both refused, with the same message.
        if (!file.isFile()) {
            String desc = msg.getString("Error.FileDoesntExist.fmt.txt");
            desc = MessageFormat.format(desc, getName(),
                                        file.getAbsolutePath());
            throw new ServiceFailedException(desc);
        }
        Charset cs = getCharsetSpecified(PARAM_INPUT_FILE_ENCODING);
        try {
            message = DProUtil.getLocalFileContents(file, cs);
        }
        catch (IOException ioe) {
            String desc = msg.getString("Error.ReadingFile.fmt.txt");
            desc = MessageFormat.format(desc, getName(),
                                        ioe.getMessage());
            throw new ServiceFailedException(desc, ioe);
        }
        return message;
    }

    private String getMessageFromFileList(ContainerContext cc, FileList fl)
                throws ServiceFailedException
    {
        int count = fl.getSize();
        StringBuilder sb = new StringBuilder();
        sb.append("fileList ID:     ").append(fl.getID()).append('\n');
        sb.append("fileList server: ").append(fl.getProvider()).append('\n');
        sb.append("fileList root:   ").append(fl.getRoot()).append('\n');
        sb.append("fileList files (").append(count).append("):").append('\n');
        for (int i=0; i<count; i++) {
            sb.append(i+1).append(". ");
            sb.append(fl.get(i)).append('\n');
        }

        return sb.toString();
    }

    private String getMessageFromFileSet(ContainerContext cc, FileSet fs)
                throws ServiceFailedException
    {
        FileList fl = null;
        try {
            fl = fs.getMatchingFiles();
        }
        catch (RemoteException re) {
            // A RemoteException is replaced by its cause; any other exception is wrapped whole.
            throw new ServiceFailedException(re.getCause());
        }
        catch (Exception e) {
            throw new ServiceFailedException(e);
        }

        int count = fl.getSize();
        StringBuilder sb = new StringBuilder();
        sb.append("fileSet ID:     ").append(fs.getID()).append('\n');
        sb.append("fileSet server: ").append(fs.getProvider()).append('\n');
        sb.append("fileSet root:   ").append(fs.getRoot()).append('\n');
        sb.append("fileSet matched files (").append(count).append("):").append('\n');
        for (int i=0; i<count; i++) {
            sb.append(i+1).append(". ");
            sb.append(fl.get(i)).append('\n');
        }

        return sb.toString();
    }

    @Override
    protected ServiceResults runServiceImpl(ContainerContext container, Logger logger)
            throws ServiceFailedException
    {
        ServiceResultsImpl results = new ServiceResultsImpl(createServiceInfo(), container, 0);
        FileListImpl fileList = null;
        SerializableMap params = getParameters();
        String message = getMessage(container);

        boolean addNewline = true;
        String temp = (String) params.get(PARAM_ADD_ENDING_NEWLINE);
        if (temp != null) {
            // Only "true", in any case, keeps the newline; any other value such as "yes" turns it
            // off.
            addNewline = Boolean.parseBoolean(temp);
        }
        String destination = (String) params.get(PARAM_DESTINATION);

        // stdout is the default destination
        if (destination == null || DESTINATION_STDOUT.equals(destination)) {
            if (addNewline) {
                System.out.println(message);
            }
            else {
                System.out.print(message);
                // print does not flush by itself, so output without a trailing newline is flushed
                // here to appear at once.
                System.out.flush();
            }
            // The results hold the message without the added newline.
            results.setStdout(message);
        }
        else if (DESTINATION_STDERR.equals(destination)) {
            if (addNewline) {
                System.err.println(message);
            }
            else {
                System.err.print(message);
                System.err.flush();
            }
            results.setStderr(message);
        }
        else if (destination.startsWith(DESTINATION_FILE_PREFIX)) {
            String fileName = destination.substring(DESTINATION_FILE_PREFIX.length());
            // allow relative paths to be taken relative to the container
            File file = getAbsoluteFile(container, fileName);
            // append defaults to false, so an existing file is overwritten.
            boolean append = getBooleanParameter(PARAM_APPEND, false);

            boolean utf8BOM = false;
            String csName = (String) getParameter(PARAM_OUTPUT_FILE_ENCODING);
            // Either spelling, in any case, turns on the byte order mark.
            if ("UTF-8BOM".equalsIgnoreCase(csName) || "UTF8BOM".equalsIgnoreCase(csName)) {
                utf8BOM = true;
                csName = "UTF-8";
            }
            Charset cs = getCharsetSpecified(PARAM_OUTPUT_FILE_ENCODING);
            try {
                writeLocalTextFile(file, append, cs, utf8BOM, message);
            }
            catch (IOException ioe) {
                String desc = msg.getString("Error.WritingToFile.fmt.txt");
                desc = MessageFormat.format(desc, getName(),
                                            ioe.getMessage());
                throw new ServiceFailedException(desc, ioe);
            }
            // The output list is rooted at the file's parent and holds only the bare file name.
            fileList = new FileListImpl(file.getParent(), getHost(), null);
            fileList.add(file.getName());
        }
        else if (destination.startsWith(DESTINATION_VARIABLE_PREFIX)) {
            // Whatever follows the prefix, the message is only stored as the results' stdout;
            // nothing is printed.
            results.setStdout(message);
        }
        else {
            // Any other dest fails the service before anything is written.
            String desc = msg.getString("Error.InvalidDest.fmt.txt");
            desc = MessageFormat.format(desc, getName(),
                                        destination);
            throw new ServiceFailedException(desc);
        }

        // Output files are set only for a file destination.
        if (fileList != null) {
            results.setOutputFiles(fileList);
        }
        return results;
    }

    /** Just delegates to {@link Echo#writeLocalTextFile(File, boolean, Charset, boolean, String)}
     * with utf8BOM forced to false. **/
    public static void writeLocalTextFile(File file, boolean append, Charset charset,
                    String content)
            throws IOException
    {
        writeLocalTextFile(file, append, charset, false, content);
    }

    /** Write all of the content to the specified file. **/
    public static void writeLocalTextFile(File file, boolean append, Charset charset,
                    boolean utf8BOM, String content)
            throws IOException
    {
        // A null charset falls back to the platform default.
        if (charset == null) {
            charset = Charset.defaultCharset();
        }
        FileOutputStream fos = new FileOutputStream(file, append);
        // The BOM goes onto the raw stream before the writer wraps it, so it comes ahead of the
        // encoded text.
        DProUtil.possiblyWriteBOM(fos, charset, utf8BOM);
        PrintWriter w = new PrintWriter(new BufferedWriter(new OutputStreamWriter(fos, charset)));

        w.print(content);
        // use close, not flush
        w.close();
    }
}
