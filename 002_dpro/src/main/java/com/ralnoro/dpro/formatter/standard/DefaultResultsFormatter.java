package com.ralnoro.dpro.formatter.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.FileListImpl;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.formatter.FormatterWriter;
import com.ralnoro.dpro.formatter.ResultsFormatter;
import com.ralnoro.dpro.results.testing.TestResultsReportInfo;
import com.ralnoro.dpro.results.testing.TestSuiteResult;
import com.ralnoro.dpro.service.Service;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.dpro.service.ServiceResultsImpl;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Default implementation of the ResultsFormatter interface.
 * This class writes a placeholder TestSuiteResult to the writer.
 * Subclasses should override the doFormatImpl
 * method rather than the doFormat method in ResultsFormatter.
 * This provides a mechanism for debug printing that may be enabled
 * for debugging DPro issues.
 */
public class DefaultResultsFormatter implements ResultsFormatter {
    private static final String MSG = "com.ralnoro.dpro.formatter.standard.DefaultResultsFormatter";

    /**
     * Loaded when the class is initialized. A missing bundle makes the class fail to load.
     */
    private static final ResourceBundle msg = ResourceBundle.getBundle(MSG);

    /**
     * Helper method only used for debugging purposes by DPro
     * developers. 
     * @param text  (not null) the text to print as a debug message
     */
    protected void debugPrint(String text) {
        // The property is read on every call, so it can be switched at runtime. Any value other
        // than "true" (any case) keeps output off.
        if ("true".equalsIgnoreCase(System.getProperty(PROPERTY_DEBUG_FORMATTERS))) {
            text = "[DEBUG ResultsFormatter]: " + text;
            System.out.println(text);
        }
    }

    /**
     * Formats the output using an instance of the DefaultResultsFormatter class.
     * This implementation calls the protected doFormatImpl() method to do
     * the actual formatting and then adds some logging about each step.
     *
     * @param service     (not null) the service that created the files
     * @param container   (not null) the container for which output will be formatted
     * @param toFormat    (not null) the ServiceResults object associated with the container that is being formatted.
     * @param filesToFormat
     *                    (not null, but may be empty) the list of files that may need to be formatted
     *                    This may be empty if no files were found for this container.
     * @param fcsToFormat (not null, but may be empty) the FileContainers that may need to be formatted. This may
     *                    be empty if no containers were found for this container.
     * @param writer      (not null) the FormatterWriter class to write the XML-formatted data to
     * @param parameters  (not null) the parameter Map specified when this DS was created by a game plan.
     *                    It may be an empty map.
     * @return (not null) the results from this formatting.
     * @throws ServiceFailedException
     *          if doFormatImpl() or finishing the writer fails.
     */
    public final ServiceResults doFormat(Service service,
                                         ContainerContext container,
                                         ContainerContext toFormat,
                                         String[] filesToFormat,
                                         List fcsToFormat,
                                         FormatterWriter writer,
                                         Map parameters)
            throws ServiceFailedException {
        debugPrint("Calling doFormatImpl()...");
        FileListImpl fileList = doFormatImpl(service, container, toFormat, filesToFormat, fcsToFormat,
                writer, parameters);
        debugPrint("Completed doFormatImpl()");
        ServiceResultsImpl sr = new ServiceResultsImpl(service.createServiceInfo(), container, fileList, 0);

        debugPrint("Calling writer.finish()...");
        try {
            writer.finish();
        } catch (Exception e) {
            // The description is null, so only the cause explains the failure.
            throw new ServiceFailedException(null, e);
        }
        // Read after finish(). In the default doFormatImpl, finish() already ran once, so writers
        // must tolerate a repeated call; FormatterWriterImpl's finish does nothing.
        String xml = writer.getXML();
        sr.setFormattedOutput(xml);

        // now we need to identify where in the resultsCollection we are. We should
        // be the node that has ID matching our resultsCollection parameter
        String id = (String) parameters.get("resultsCollection");
        sr.setFormattedResultsID(id);

        debugPrint("Completed calling writer.finish()");
        return sr;
    }

    /**
     * Perform the formatting. Implementations should override this method.
     *
     * @param service     (not null) the service that created the files
     * @param container   (not null) the container for which output will be formatted
     * @param toFormat    (not null) the ServiceResults object associated with the container that is being formatted.
     * @param filesToFormat
     *                    (not null, but may be empty) the list of files that may need to be formatted
     *                    This may be empty if no files were found for this container.
     * @param fcsToFormat (not null, but may be empty) the FileContainers that may need to be formatted. This may
     *                    be empty if no containers were found for this container.
     * @param writer      (not null) the FormatterWriter class to write the XML-formatted data to
     * @param parameters  (not null) the parameter Map specified when this DS was created by a game plan.
     *                    It may be an empty map.
     * @return (not null) the directory being formatted, and the files being written, which
     *         may be empty if no files are being written.
     * @throws ServiceFailedException if any fatal errors occur (e.g. invalid parameters)
     */
    protected FileListImpl doFormatImpl(Service service,
                                        ContainerContext container,
                                        ContainerContext toFormat,
                                        String[] filesToFormat,
                                        List fcsToFormat,
                                        FormatterWriter writer,
                                        Map parameters)
            throws ServiceFailedException {
        FileListImpl fileList = new FileListImpl(container.getDirectory(), container.getProviderName(), null);
        try {
            String name = msg.getString("TestSuiteResult.Name.txt");
            String command = null;
            String server = msg.getString("TestSuiteResult.Server.txt");
            TestSuiteResult result = new TestSuiteResult(name, command, server);
            // Subclasses label the placeholder result by overriding getType().
            result.setType(getType());
            result.setReportInfo(new TestResultsReportInfo());

            writer.write(result);
            writer.finish();
        } catch (Exception e) {
            String text = e.getMessage();
            if (text == null) {
                text = e.toString();
            }
            String desc = msg.getString("Error.WritingOutput.fmt.txt");
            // {0} is the service name and {1} the exception message, or toString() when the
            // message is null.
            desc = MessageFormat.format(desc, service.getName(), text);
            throw new ServiceFailedException(desc, e);
        }
        return fileList;
    }

    /**
     * Get a parameter value and ensure that it meets type constraints.
     * This methods specifically checks that the parameter is a String
     * and may be used when String type parameters are required.
     *
     * @param params    (not null) the parameters Map
     * @param paramName (not null) the name of the parameter to get
     * @return the parameter value (not null)
     * @throws ServiceFailedException if there was a problem getting the parameter
     */
    protected String getStringParam(Map params, String paramName)
            throws ServiceFailedException {
        Object value = params.get(paramName);
        // An absent key and a key mapped to null are reported the same way.
        if (value == null) {
            String desc = msg.getString("Error.ParamMissing.fmt.txt");
            desc = MessageFormat.format(desc, paramName);
            throw new ServiceFailedException(desc);
        } else if (!(value instanceof String)) {
            String desc = msg.getString("Error.ParamWrongType.fmt.txt");
            // {0} is the parameter name, {1} the expected type, and {2} the actual class name.
            desc = MessageFormat.format(desc, paramName, "String", value.getClass().getName());
            throw new ServiceFailedException(desc);
        }
        return (String) value;
    }


    /**
     * @return the type name for this formatter, or "Unknown" (not null)
     *         if this formatter doesn't have one
     */
    protected String getType() {
        return "Unknown";
    }
}
