package com.ralnoro.dpro.formatter.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FileListImpl;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.formatter.FormatterWriter;
import com.ralnoro.dpro.service.Service;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * The GroovyScriptResultsFormatter runs a results formatter
 * implemented as a Groovy script file.
 */
public class GroovyScriptResultsFormatter extends DefaultResultsFormatter {
    private File scriptFile;
    private Charset cs;
    // Resource bundle for error messages from this class
    private static final String MSG = "com.ralnoro.dpro.formatter.standard.GroovyScriptResultsFormatter";
    // NOTE: The bundle is Lazy-initialized
    private static ResourceBundle errorMsg;

    
    /**
     * Constructor.
     * 
     * @param scriptFile  (not null) the script file with a complete Groovy script
     * @param cs  (not null) the Charset of the file
     */
    public GroovyScriptResultsFormatter(File scriptFile, Charset cs) {
        // Fails at construction, not at format time, so a misconfigured formatter is never
        // registered.
        if (scriptFile == null) {
            throw new NullPointerException("scriptFile cannot be null");
        }
        if (cs == null) {
            throw new NullPointerException("cs cannot be null");
        }
        this.scriptFile = scriptFile;
        this.cs = cs;
    }

    /**
     * Compile the Groovy script and run it with a set of bindings.
     * These bindings are the arguments passed into this method.
     * 
     * @param service  the service being formatted
     * @param container  the container being formatted
     * @param toFormat  the ServiceResults to format
     * @param filesToFormat  the array of files to format
     * @param fcsToFormat  the list of FileContainers to format
     * @param writer  the FormatterWriter for the XML-based report
     * @param parameters  the parameters for this request
     * @return the (empty) list of files for the container
     * @throws ServiceFailedException if the script file is missing or running it fails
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

        // Checked on every run because the file may be removed after construction. A directory
        // counts as missing.
        if (scriptFile.isFile() == false) {
            ResourceBundle msg = getErrorBundle();
            String key = "Error.ScriptFileNotFound.fmt.txt";
            String text = DProUtil.formatString(msg, key,
                                                service.getName(),
                                                scriptFile.getAbsolutePath());
            throw new ServiceFailedException(text);
        }

        FileListImpl fileList = new FileListImpl(container.getDirectory(), container.getProviderName(), null);

        // These names are the variables the script sees. Renaming one breaks existing scripts.
        Binding binding = new Binding();
        try {
            binding.setVariable("service", service);
            binding.setVariable("container", container);
            binding.setVariable("toFormat", toFormat);
            binding.setVariable("filesToFormat", filesToFormat);
            binding.setVariable("fcsToFormat", fcsToFormat);
            binding.setVariable("writer", writer);
            binding.setVariable("parameters", parameters);
        } catch (Exception e) {
            ResourceBundle msg = getErrorBundle();
            String key = "Error.SettingVars.fmt.txt";

            String text = e.getMessage();
            if (text == null) {
                text = e.toString();
            }
            text = DProUtil.formatString(msg, key,
                                         service.getName(),
                                         text);
            throw new ServiceFailedException(text, e);
        }

        // A new shell per call: no state carries over between runs, and the script is recompiled
        // each time.
        GroovyShell shell = new GroovyShell(binding);
        try {
            // Decoded with the configured charset, not the platform default.
            String scriptText = DProUtil.getLocalFileContents(scriptFile, cs);
            // The file name labels the script in Groovy error messages and stack traces. The
            // script's return value is ignored, so output reaches the report only through writer.
            shell.evaluate(scriptText, scriptFile.getName());
        } catch (Exception e) {
            ResourceBundle msg = getErrorBundle();
            String key = "Error.EvaluatingGroovyCode.fmt.txt";

            String text = e.getMessage();
            if (text == null) {
                text = e.toString();
            }
            text = DProUtil.formatString(msg, key,
                                         service.getName(),
                                         text);
            // The cause is not attached, so only the message text survives.
            throw new ServiceFailedException(text);
        }
        // The script cannot add files to this list, so it is always returned empty.
        return fileList;
    }

    /**
     * Thread-safe lazy initializer for the error message bundle.
     * @return ResourceBundle
     */
    private static synchronized ResourceBundle getErrorBundle() {
        if (errorMsg == null) {
            errorMsg = ResourceBundle.getBundle(MSG);
        }
        return errorMsg;
    }
}
