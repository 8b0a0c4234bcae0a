package com.ralnoro.dpro.formatter;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.service.Service;
import com.ralnoro.dpro.service.ServiceResults;

import java.util.List;
import java.util.Map;

/**
 * Interface for results formatters. 
 * 
 * ResultsFormatters are used to take the information in the results of services, containers,
 * and files and format those results for reporting (for example as an HTML or txt report).
 * 
 * ResultsFormatter are obtained through the ResultsFormatterFactory.
 */
public interface ResultsFormatter {

    /**
     * Property for enabling debug output for results formatters.
     * To enable, set the system property named
     * com.ralnoro.dpro.formatter.ResultsFormatter.debug  to true.
     * For example, start java instances with:
     *   -Dcom.sas.dpro.formatter.ResultsFormatter.debug=true
     */
    public static final String PROPERTY_DEBUG_FORMATTERS = "com.ralnoro.dpro.formatter.ResultsFormatter.debug";

    /**
     * Formats the output of the completed service.
     * This method may generate multiple output files, as needed. Each output file name should
     * be returned in the ServiceResults returned from this method. Information about the service /
     * container may be retrieved from the service and container parameters. Information about the
     * files provided on the command line for the container may be obtained from the container and
     * the filesToFormat parameter. Information about child FileContainers that were processed by
     * the service should be in fcsToFormat. FileContainers that should be formatted by this formatter
     * instance may either be in fcsToFormat, in the toFormat container, or in the filesToFormat array.
     * The corresponding ServiceResults themselves for the containers in fcsToFormat and in the
     * toFormat container will be provided in the ServiceResults of the input container.
     * These should be accessible by calling getRootServiceResults() on the ServiceResults
     * passed as the input container.
     * All inputs will be non-null, however, the filesToFormat array and fcsToFormat list
     * may be empty. Also, the parameters collection may be empty.
     * 
     * Note: Formatters should assume the working directory is set correctly prior to invoking
     * this method.
     * 
     * @param service  (not null) the service that is being formatted
     * @param container  (not null) the container that is being formatted
     * @param toFormat  (not null) the ServiceResults that is the root of the container to format.
     * This will be the container the method was called on.
     * @param filesToFormat  (not null, but may be empty) the array of files for the root container
     *    of this stage to format in this formatter
     * @param fcsToFormat  (not null, but may be empty) a list of child containers to format
     *    in this stage of formatting. All of these containers *may* be formatted by this formatter.
     *    Use fcsToFormat.iterator() to iterate over the list.
     * @param writer  (not null) the FormatterWriter that will collect all of the XML data for
     *    the results being formatted.
     * @param parameters  (not null, but may be empty) the parameters passed to the formatter.
     *    The parameter names are keys in the map.
     * @return if any files are created in the output directory for the container, a
     *    ServiceResults pointing to that file must be returned, and it must be in the
     *    same directory as the container.
     * @throws ServiceFailedException if formatting the output fails 
     */
    public ServiceResults doFormat(Service service, ContainerContext container, ContainerContext toFormat,
                                   String[] filesToFormat, List fcsToFormat,
                                   FormatterWriter writer, Map parameters)
    throws ServiceFailedException;
}
