package com.ralnoro.dpro.formatter.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.ExternalProcessInfo;
import com.ralnoro.dpro.common.ExternalProcessUtil;
import com.ralnoro.dpro.common.FileListImpl;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.formatter.FormatterWriter;
import com.ralnoro.dpro.formatter.XmlFormatterWritable;
import com.ralnoro.dpro.service.Service;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The {@link ExternalProcessBasedResultsFormatter} class gets the
 * testing reports from an external process.
 * It is configured by an {@link ExternalProcessInfo}
 * object that specifies the process to run. 
 * 
 * This class uses the ProcessBuilder class to run
 * the external process and reads the XML report from its stdout.
 */
public class ExternalProcessBasedResultsFormatter extends DefaultResultsFormatter {
    /**
     * Parameter name for one or more additional command-line arguments to be added
     * to the command line being constructed for the formatter.
     * This parameter is of type String and may be one or more arguments. If there
     * are more than one argument they should be separated by newlines ("\n").
     */
    public static final String PARAM_COMMAND_LINE_ARGS = "commandLineArgs";

    // The ExternalProcessInfo object holding the details of how to run the process.
    private ExternalProcessInfo epi;

    /**
     * Errors from this class come from a separate bundle, loaded only when the first error occurs.
     */
    private static final String MSG = "com.ralnoro.dpro.formatter.standard.ExternalProcessBasedResultsFormatter";
    // Resource bundle for error messages from this class
    // NOTE: The bundle is Lazy-initialized
    private static ResourceBundle errorMsg;

    /**
     * Constructor.
     * 
     * @param epi  (not null) the ExternalProcessInfo holding the details of how to run the external process
     */
    public ExternalProcessBasedResultsFormatter(ExternalProcessInfo epi) {
        this.epi = epi;
    }

    /**
     * Run the process described by the ExternalProcessInfo and use
     * the XML output on stdout from the process to write formatted output for the
     * xml report to the writer. The XML output of the process must be well-formed
     * or this method will throw an exception. 
     * 
     * @param service  (not null) the service being formatted
     * @param container  (not null) the container being formatted
     * @param toFormat  (not null) the ServiceResults to format
     * @param filesToFormat  (not null) the array of files to format
     * @param fcsToFormat  (not null) the list of FileContainers whose test reports should
     *    be put into the final report/summary for this container.
     * @param writer  (not null) the FormatterWriter to use for generating the XML-based
     *    report
     * @param parameters  (not null) the parameter collection containing parameters for
     *    this request; its commandLineArgs entry adds extra arguments to the command line.
     * @return (not null) the list of test results files (in this case there are no test
     *    results files, so it is an empty list).
     * @throws ServiceFailedException if something goes wrong. The description will detail
     *    what went wrong and where.
     */
    @Override
    protected FileListImpl doFormatImpl(Service service,
                                        ContainerContext container,
                                        ContainerContext toFormat,
                                        String[] filesToFormat,
                                        List fcsToFormat,
                                        FormatterWriter writer,
                                        Map parameters)
            throws ServiceFailedException {

        debugPrint("External process-based formatter starting...");
        FileListImpl fileList = new FileListImpl(container.getDirectory(), container.getProviderName(), null);

        // Build the command and add any additional args
        List cmdLine = new ArrayList();
        // Argument order is the command, then the configured epi arguments, then the
        // commandLineArgs parameter.
        cmdLine.add(epi.getCommand());

        Iterator argIterator = epi.getArgIterator();
        while (argIterator.hasNext()) {
            String arg = (String)argIterator.next();
            cmdLine.add(arg);
        }

        Object temp = parameters.get(PARAM_COMMAND_LINE_ARGS);
        if (temp != null) {
            if (temp instanceof String) {
                // Empty pieces are skipped. For example, "-a\n\n-b\n" adds "-a" and "-b". A "\r"
                // is kept, so "-a\r\n-b" adds "-a\r".
                String[] args = ((String)temp).split("\n");
                for (int index = 0; index < args.length; index++) {
                    if (args[index].length() > 0) {
                        debugPrint("... Adding extra command line arg: " + args[index]);
                        cmdLine.add(args[index]);
                    }
                }
            } else {
                ResourceBundle msg = getErrorBundle();
                String key = "Error.WrongType.fmt.txt";
                String desc = DProUtil.formatString(msg, key,
                                                    service.getName(),
                                                    PARAM_COMMAND_LINE_ARGS,
                                                    "String",
                                                    temp.getClass());
                throw new ServiceFailedException(desc);
            }
        }

        
        // Build the ProcessBuilder instance that we'll use
        ProcessBuilder pb = new ProcessBuilder(cmdLine);
        Map env = pb.environment();
        // When appending is off, the child sees only the variables configured below. The clear
        // must happen before they are applied, or they would be wiped.
        if (epi.getAppendEnvVars() == false) {
            env.clear();
        }

        // set up any environment variables
        Iterator envVarIterator = epi.getEnvVarIterator();
        while (envVarIterator.hasNext()) {
            Map.Entry entry = (Map.Entry)envVarIterator.next();
            String name = (String)entry.getKey();
            String value = (String)entry.getValue();
            // Removes the variable even if it was inherited from this JVM's environment.
            if (value == null) {
                // Setting the value to null means we want the variable
                // *not* set in the environment, so remove it from the
                // ProcessBuilder's environment.
                env.remove(name);
            } else {
                env.put(name, value);
            }
        }

        String dir = container.getDirectory();
        // The process runs in the container's directory, not in this JVM's working directory.
        pb.directory(new File(dir));

        String command = ExternalProcessUtil.createCommandString(cmdLine);
        debugPrint("... External process to execute: " + command);
        debugPrint("... Running in directory: " + dir);
        debugPrint("... Process starting...");

        // We always capture the stdout, but we only capture the stderr
        // if the epi was configured to use it in error messages.
        StringBuilder stdoutBuf = new StringBuilder();
        // Left null when stderr is not wanted. It is dereferenced only under the same flag, below.
        StringBuilder stderrBuf = null;
        if (epi.getUseStderrInErrorMessages()) {
            stderrBuf = new StringBuilder();
        }

        int rc = 0;
        Process p = null;
        try {
            p = pb.start();
        } catch (Exception e) {
            String text = e.getMessage();
            if (text == null) {
                text = e.toString();
            }

            ResourceBundle msg = getErrorBundle();
            String key = "Error.LaunchingProcess.fmt.txt";
            String desc = DProUtil.formatString(msg, key, service.getName(), text);
            throw new ServiceFailedException(desc, e);
        }

        try {
            rc = ExternalProcessUtil.waitFor(p, null, null, stdoutBuf, stderrBuf);
        } catch (Exception e) {
            if (p != null) {
                // Stops the child so a failed or interrupted wait does not leave it running.
                p.destroy();
            }

            String text = e.getMessage();
            if (text == null) {
                text = e.toString();
            }

            ResourceBundle msg = getErrorBundle();
            String key = "Error.RunningProcess.fmt.txt";
            String desc = DProUtil.formatString(msg, key, service.getName(), text);
            throw new ServiceFailedException(desc, e);
        }

        debugPrint("... Process completed!");
        debugPrint("... Checking return code (" + rc + ")...");

        // Any nonzero return code fails the service, even if stdout holds valid XML.
        if (rc != 0) {
            ResourceBundle msg = getErrorBundle();
            String desc = null;
            if (epi.getUseStderrInErrorMessages()) {
                String key = "Error.BadRCWithDesc.fmt.txt";
                desc = DProUtil.formatString(msg, key, service.getName(), "" + rc, stderrBuf.toString());
            } else {
                String key = "Error.BadRC.fmt.txt";
                desc = DProUtil.formatString(msg, key, service.getName(), "" + rc);
            }

            throw new ServiceFailedException(desc);
        }

        String stdout = stdoutBuf.toString();
        debugPrint("... Return code ok!");
        debugPrint("... stdout: " + stdout);
        debugPrint("... Converting stdout to DOM structure...");
        Document doc = null;
        // Only truly empty output is caught here. Whitespace-only output goes to the parser and
        // fails there.
        if (stdout.length() == 0) {
            ResourceBundle msg = getErrorBundle();
            String key = "Error.EmptyStdout.fmt.txt";
            String desc = DProUtil.formatString(msg, key, service.getName());
            throw new ServiceFailedException(desc);
        }

        try {
            doc = DProUtil.stringToXMLDoc(stdout);
        } catch (Exception e) {
            String text = e.getMessage();
            if (text == null) {
                text = e.toString();
            }

            ResourceBundle msg = getErrorBundle();
            String key = "Error.ParsingXML.fmt.txt";
            String desc = DProUtil.formatString(msg, key, service.getName(), text);
            throw new ServiceFailedException(desc);
        }

        debugPrint("... Success!");
        debugPrint("... Writing formatted output from DOM to writer...");
        Element root = doc.getDocumentElement();
        XmlFormatterWritable sfw = null;
        try {
            // The process's root element name becomes the writable's name. With writeRootNode
            // defaulting to true, the whole element is appended under the writer's root.
            sfw = new XmlFormatterWritable(root.getNodeName(), root);
        } catch (ParserConfigurationException pce) {
            String text = pce.getMessage();
            if (text == null) {
                text = pce.toString();
            }

            ResourceBundle msg = getErrorBundle();
            String key = "Error.CreatingWritable.fmt.txt";
            String desc = DProUtil.formatString(msg, key, service.getName(), text);
            throw new ServiceFailedException(desc);
        }
        writer.write(sfw);
        debugPrint("... Success!");
        debugPrint("External process-based formatter completed");

        return fileList;
    }

    /**
     * Thread-safe lazy initializer for the error message bundle.
     * @return the resource bundle
     */
    private static synchronized ResourceBundle getErrorBundle() {
        if (errorMsg == null) {
            errorMsg = ResourceBundle.getBundle(MSG);
        }
        return errorMsg;
    }
}
