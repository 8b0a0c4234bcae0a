package com.ralnoro.dpro.formatter;

import com.ralnoro.dpro.common.ExternalProcessInfo;
import com.ralnoro.dpro.formatter.standard.ExternalProcessBasedResultsFormatter;
import com.ralnoro.dpro.results.testing.TestSuiteResult;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;

/**
 * This class implements the singleton pattern for factory access
 * to instances of the ResultsFormatter subclasses. The one global instance
 * of this class is obtained by calling the getInstance() class method.
 * In the case of updates to the formatType-formatter mappings, the instance provides
 * methods for adding a class name and JAR file pair to the maps or for parsing
 * a metadata file containing mappings information.
 * 
 */
public class ResultsFormatterFactory {
    /**
     * Values are ClassJarPair, ExternalProcessInfo or ResultsFormatter objects;
     * getResultsFormatter dispatches on which of these it finds.
     */
    private HashMap formatTypeToFormatterMap = new HashMap();
    /**
     * Caches one formatter per Class or ExternalProcessInfo key, so formatTypes that resolve to
     * the same key share one instance.
     */
    private HashMap formatterMap = new HashMap();

    private static final ResultsFormatterFactory INSTANCE =
        new ResultsFormatterFactory();

    /**
     * Constructor.
     */
    private ResultsFormatterFactory() {
    }

    /**
     * Add a class and class loading URL pair for the specified formatType.
     * When creating a formatter, it may be from a JAR file not on the system classpath.
     * In this case the pair can specify which JAR file to look in.
     * @param formatType The data type of output to be formatted.
     *   By convention the first part is the namespace.
     * @param pair the class name and JAR (if any) for creating the formatter
     *   for the given data type.
     */
    void addFormatTypeToFormatterMap(String formatType, ClassJarPair pair) {
        // A second registration for the same formatType replaces the first.
        formatTypeToFormatterMap.put(formatType, pair);
        String formatterClass = pair.getClassName();
            
        // Just put the formatterClass in a formatterMap, so that each
        // Class may be shared by multiple formatType entries          
        formatterMap.put(formatterClass, null);
    }

    /**
     * Associates the specified formatType to the given {@link ExternalProcessInfo}
     * for creation of a {@link ExternalProcessBasedResultsFormatter}.
     * @param formatType  (not null) the formatType being supported by this formatter
     * @param epi the ExternalProcessInfo for that formatter
     */
    void addFormatTypeToFormatterMap(String formatType, ExternalProcessInfo epi) {
        // No formatter is built here; one is created on the first getResultsFormatter call for
        // this epi and then cached.
        formatTypeToFormatterMap.put(formatType, epi);
    }

    /**
     * Associate the specified formatType to the given ResultsFormatter.
     * @param formatType The data type of output to be formatted.
     *   By convention the first part is the namespace.
     * @param rf a formatter implementation for the given data type
     */
    void addFormatTypeToFormatterMap(String formatType, ResultsFormatter rf) {
        // The instance is stored as is and returned unchanged on every lookup. It never goes
        // through formatterMap.
        formatTypeToFormatterMap.put(formatType, rf);
    }

    /**
     * Add records to the FormatTypeToFormatterMap based on the information
     * in the supplied formatter metadata file.
     * Data read from the file is added to the ResultsFormatterFactory data
     * by calling the other addFormatTypeToFormatterMap(String, ...) methods.
     * @param fileName the formatter metadata file from which
     *   formatType-formatter mappings are read. The file must be in
     *   the current working directory or be a fully-qualified path.
     * @throws IOException if errors occur parsing the file
     */
    public void addFormatTypeToFormatterMaps(String fileName)
    throws IOException {
        // The parser calls back into the addFormatTypeToFormatterMap overloads on this instance.
        FormatterFileParser.parse(this, fileName);
    }

    /**
     * Returns a FormatterWritable for the supplied element.
     * This implementation always returns a new TestSuiteResult.
     * @param element the top-level element identifier
     * @return the FormatterWritable
     * @see FormatterWritable#getRootElementName()
     */
    public FormatterWritable getFormatterWritableForElement(String element) {
        // The element argument is ignored.
        return new TestSuiteResult();
    }

    /**
     * Get the singleton instance of this class.
     * @return The singleton instance of this class
     */
    public static ResultsFormatterFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Using the current mappings of formatType to formatter classes,
     * create a ResultsFormatter for the given formatType.
     * @param formatType The data type for which a formatter is requested.
     *   Data types are just strings with an arbitrary format. By convention,
     *   the first part defines a namespace.
     * @return the ResultsFormatter to format output of the given data type
     * @throws Exception if anything goes wrong trying to load the formatter
     *   class for the specified formatType
     */
    public ResultsFormatter getResultsFormatter(String formatType) throws Exception {
        ResultsFormatter formatter = null;
        // An unregistered formatType gives null here, and null is returned without an exception.
        Object obj = formatTypeToFormatterMap.get(formatType);
        if (obj instanceof ClassJarPair) {
            ClassJarPair pair = (ClassJarPair)obj;
            Class formatterClass = pair.getClazz();
            // The cache key is the resolved Class object.
            formatter = (ResultsFormatter)formatterMap.get(formatterClass);
            // If the value is null, this is the first time this Class has been
            // encountered and the newInstance() method will be called to
            // create a formatter.
            if (formatter == null) {
                // Needs an accessible no-arg constructor. If the class does not implement
                // ResultsFormatter, the cast throws ClassCastException.
                formatter = (ResultsFormatter)formatterClass.newInstance();
                formatterMap.put(formatterClass, formatter);
            }
        } else if (obj instanceof ExternalProcessInfo) {
            ExternalProcessInfo epi = (ExternalProcessInfo)obj;
            // Keyed by the ExternalProcessInfo itself, so formatTypes registered with an equal epi
            // share one formatter.
            formatter = (ResultsFormatter)formatterMap.get(epi);
            if (formatter == null) {
                formatter = new ExternalProcessBasedResultsFormatter(epi);
                formatterMap.put(epi, formatter);
            }
        } else if (obj instanceof ResultsFormatter) {
            formatter = (ResultsFormatter)obj;
        } else {
            // A null entry (unknown formatType) falls through and returns null; only an unexpected
            // type is an error.
            if (obj != null) {
                // This should never happen!!
                throw new Exception("Internal error: Unknown formatter data for " +
                                    "formatType: " + formatType +
                                    " in formatTypeToFormatterMap: " +
                                    obj.getClass());
            }
        }
        return formatter;
    }

    /**
     * Inner class used to create a pair consisting of a class and a
     * JAR (URL) in order to make use of a class loader that may locate
     * a class more easily. For example, for a class not already on the
     * classpath.
     */
    static class ClassJarPair {
        private String className;
        private String jar;
        private Class clazz;
        private ClassLoader cl;

        /**
         * Constructor
         * @param formatterClass The name of the class to be loaded
         * @param jar The name of the JAR file to be used for loading
         *   the class (may be null). If the jar is null, the system
         *   class loader (which uses the classpath) will be used to
         *   load the class.
         * @throws Exception if creating a URL from the path name fails, or
         *   creating a URLClassLoader using the jar URL fails
         */
        public ClassJarPair(String formatterClass, String jar) throws Exception {
                this.className = formatterClass;
                this.jar = jar;
                
                // The system loader is the parent, so with parent-first delegation a class on the
                // classpath wins over the same name in the JAR.
                cl = ClassLoader.getSystemClassLoader();
                if (this.jar != null) {
                    URL[] urls = new URL[1];
                    // A relative JAR path is resolved against the current working directory.
                    urls[0] = new File(this.jar).toURI().toURL();
                    // Each pair gets its own loader. Two pairs naming the same class and JAR
                    // therefore produce distinct Class objects and separate cached formatters.
                    cl = new URLClassLoader(urls, cl);
                }
        }
        public String getClassName() { 
            return className;
        }
        
        /**
         * Synchronized so the class is resolved at most once. Passing true runs static
         * initializers on first lookup. A failed lookup is not cached and is retried on the next
         * call.
         */
        public synchronized Class getClazz() throws ClassNotFoundException {
            if (clazz == null) {
                clazz = Class.forName(className, true, cl);
            }
                        
            return clazz;
        }

        public String getJar() {
            return jar;
        }
    }
}
