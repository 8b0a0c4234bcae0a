/*
 * Formats the results of other services by looking up a ResultsFormatter for the formatType
 * parameter and handing it the container to format, file names, file collections, a
 * FormatterWriter and a rebuilt parameter map. runServiceImpl resolves the formatter first, then
 * builds the formatter parameters, gathers FileLists and FileSets through getFileCollectionList,
 * creates the writer and delegates to doFormat. Every failure along the way becomes a
 * ServiceFailedException whose text comes from a resource bundle that is loaded once and shared
 * across all instances.
 */
package com.ralnoro.dpro.service.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.formatter.FormatterWriter;
import com.ralnoro.dpro.formatter.FormatterWriterImpl;
import com.ralnoro.dpro.formatter.ResultsFormatter;
import com.ralnoro.dpro.formatter.ResultsFormatterFactory;
import com.ralnoro.dpro.service.AbstractInternalService;
import com.ralnoro.dpro.service.ServiceResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

/**
 Service that formats the results of other services.
*/
public class Format extends AbstractInternalService {

	public static final String SERVICE_NAME = "Format";
	
	/*================================Translated messages================================*/
	private static final String MSG = "com.ralnoro.dpro.service.standard.Format";
	/**
	 * Loaded lazily by getErrorBundle and shared across instances, so it is read only through that
	 * synchronized method.
	 */
	private static ResourceBundle errorMsg;
        
        /*================================Parameters=========================================*/
	/** Parameter specifying the format type. */
	public static final String PARAM_FORMAT_TYPE = "formatType";
	
        public static final String PARAM_RESULTS_COLLECTION = "resultsCollection";

        public static final String PARAM_CONTAINER_TO_FORMAT = "_ContainerToFormat";

        public static final String PARAM_FILES_TO_FORMAT = "_filesToFormat";
        public static final String PARAM_FILE_LISTS_TO_FORMAT = "_fileListsToFormat";
        public static final String PARAM_FILE_SETS_TO_FORMAT = "_fileSetsToFormat";

        /**
         * Parameters whose names begin with this prefix are meant for the formatter;
         * runServiceImpl strips the prefix, so "_PARAM_title" reaches the formatter as "title".
         */
        public static final String PARAM_PARAM_START = "_PARAM_";
	
	/*==================================Constructors=====================================*/
	/**
	 Constructs this Format instance with the name
	 of {@link Format#SERVICE_NAME}.
	*/
	public Format() {
		super(SERVICE_NAME);
	}
	
	/**
	 * Synchronized so that concurrent first calls do not race on the static field; later calls
	 * return the cached bundle.
	 */
	private static synchronized ResourceBundle getErrorBundle() {
		if(errorMsg == null) {
			errorMsg = ResourceBundle.getBundle(MSG);
		}
		return errorMsg;
	}

         /**
          * Merges the FileList array and then the FileSet array into one list, each in array
          * order; for example, two lists and one set give a three-element list. The result is
          * null, not empty, when both arrays are absent or empty, and the formatter receives that
          * null.
          */
         private List getFileCollectionList(SerializableMap params) {
             List fcList = null;
             
             FileList[] flsToFormat = (FileList[])params.get(PARAM_FILE_LISTS_TO_FORMAT);
             if(flsToFormat != null && flsToFormat.length > 0) {
                 if(fcList == null) {
                     fcList = new ArrayList(1);
                 }
                 
                 for(int i = 0; i < flsToFormat.length; i++) {
                     fcList.add(flsToFormat[i]);
                 }
             }
             
             FileSet[] fssToFormat = (FileSet[])params.get(PARAM_FILE_SETS_TO_FORMAT);
             if(fssToFormat != null && fssToFormat.length > 0) {
                 // The list is created here only when no FileLists were added above.
                 if(fcList == null) {
                     fcList = new ArrayList(1);
                 }
                 
                 for(int i = 0; i < fssToFormat.length; i++) {
                     fcList.add(fssToFormat[i]);
                 }
             }              
             
             return fcList; 
         }
         
	/**
	 Executes the Format service.

	 @param container The Container this service runs in
     @param logger The Logger to log information
     @return {@link ServiceResults Results} corresponding to the execution of this service.
     @exception ServiceFailedException Thrown if the service fails.
	*/
	protected ServiceResults runServiceImpl(ContainerContext container, Logger logger)
		throws ServiceFailedException {
	      
		String formatType = (String)getParameter(PARAM_FORMAT_TYPE);
                String resCol = (String)getParameter(PARAM_RESULTS_COLLECTION);

                ContainerContext toFormat = (ContainerContext)getParameter(PARAM_CONTAINER_TO_FORMAT);

                ResultsFormatterFactory factory = ResultsFormatterFactory.getInstance();

                ResultsFormatter formatter = null;
                
                // Any exception from the factory is wrapped, and the message names this service
                // and the requested format type.
                try {
                    formatter = factory.getResultsFormatter(formatType);
                } catch(Exception e) {
                    ResourceBundle msg = getErrorBundle();
                    String key = "Error.GettingFormatter.fmt.txt";
                    String desc = DProUtil.formatString(msg, key, getName(), formatType);
                    throw new ServiceFailedException(desc, e);
                }

                // A null formatter is reported with a separate message, so an unknown type fails
                // before any parameters are processed.
                if(formatter == null) {
                    ResourceBundle msg = getErrorBundle();
                    String key = "Error.NoFormatter.fmt.txt";
                    String desc = DProUtil.formatString(msg, key, getName(), formatType);
                    throw new ServiceFailedException(desc);
                }

                Map params2 = new HashMap();

                SerializableMap params = this.getParameters();

                //If a parameter starts with _PARAM_ then it is for the formatter so tranform accordingly.
                Iterator i = params.entrySet().iterator();

                // Unprefixed entries are copied unchanged, so the formatter sees the service's own
                // parameters too. If both "_PARAM_x" and "x" exist, whichever the HashMap
                // iteration reaches later overwrites the other.
                while(i.hasNext()) {
                    Map.Entry entry = (Map.Entry)i.next();

                    if(((String)entry.getKey()).startsWith(PARAM_PARAM_START)) {

                        //Add key without _PARAM_ and remove it from other list.
                        i.remove();
                        String key = (String)entry.getKey();

                        // The prefix is seven characters long, so the substring starting at index
                        // 7 keeps only the formatter's name.
                        key = key.substring(PARAM_PARAM_START.length());

                        // The prefixed entry is removed through the iterator of the map returned
                        // by getParameters. The results collection is put into params2 after this
                        // loop, so it replaces any "_PARAM_resultsCollection" value.
                        params2.put(key, entry.getValue());
                    } else {
                        //Add it and a chance to be picked up
                        params2.put(entry.getKey(), entry.getValue());
                    }
                }

                //Set results collection
                params2.put(PARAM_RESULTS_COLLECTION, resCol);

                // This key does not start with the prefix, so the loop above leaves it in params.
                String[] filesToFormat = (String[])params.get(PARAM_FILES_TO_FORMAT);

                List fcList = this.getFileCollectionList(params);
                
                FormatterWriter w = null;
                
                // The writer's constructor can throw ParserConfigurationException. When that
                // exception has no message, its toString text is used so the formatted error still
                // has detail.
                try {
                    w = new FormatterWriterImpl();
                } catch(ParserConfigurationException pce) {
                    String text = pce.getMessage();
                    if(text == null) {
                        text = pce.toString();
                    }
                    ResourceBundle msg = getErrorBundle();
                    String key = "Error.ParserConfig.fmt.txt";
                    String desc = DProUtil.formatString(msg, key, getName(), text);
                    throw new ServiceFailedException(desc, pce);
                }

                // This service is passed to the formatter along with the gathered inputs, and the
                // formatter's results are returned without change.
                ServiceResults res = formatter.doFormat(this, container, toFormat, filesToFormat, fcList,
                                                        w, params2);
                return res;
	}
}
