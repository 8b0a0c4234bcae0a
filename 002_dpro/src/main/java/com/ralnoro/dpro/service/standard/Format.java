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
 * An internal service that formats the results of a container by means of a
 * {@link ResultsFormatter} obtained from the {@link ResultsFormatterFactory}.
 * <p>
 * When calling this service, the following parameters may be specified to
 * control the behavior of the service:
 * <ul>
 * <li><b>_ContainerToFormat</b>:<br>
 * If present, should have as its value a 
 * {@link com.ralnoro.dpro.common.ContainerContext ContainerContext} object
 * that represents a different execution container that contains the data to be
 * formatted.
 * <li><b>_filesToFormat</b>:<br>
 * If present, an array of the names of the files to be formatted.
 * <li><b>_fileListsToFormat</b>:<br>
 * If present, an array of {@link FileList} objects to be formatted.
 * <li><b>_fileSetsToFormat</b>:<br>
 * If present, an array of {@link FileSet} objects to be formatted.
 * <li><b>_PARAM_*</b>:<br>
 * Parameters whose names are prefixed by the string "_PARAM_" are removed from
 * the service parameters and passed to the selected formatter under the name
 * that follows the prefix.
 * <li><b>formatType</b>:<br>
 * The type of formatting to be used; it selects the formatter.
 * <li><b>resultsCollection</b>:<br>
 * The results collection to be generated; it is passed to the formatter.
 * </ul>
 * <p>
 * All other service parameters are passed to the formatter unchanged.
 */
public class Format extends AbstractInternalService
{
   /** The short name for this service */
   public static final String SERVICE_NAME = "Format";
   
   /** Prefix for messages files for the Format service */
   private static final String MSG  =  "com.ralnoro.dpro.service.standard.Format";

   /** Resource bundle for Error messages */
   private static ResourceBundle errorMsg;

   /** The request parameter name for the container context to be formatted */
   public static final String PARAM_CONTAINER_TO_FORMAT = "_ContainerToFormat";
   
   /** The request parameter name for the optional files to be formatted */
   public static final String PARAM_FILES_TO_FORMAT = "_filesToFormat";

   /** The request parameter name for the optional FileLists to be formatted */
   public static final String PARAM_FILE_LISTS_TO_FORMAT = "_fileListsToFormat";
   
   /** The request parameter name for the optional FileSets to be formatted */
   public static final String PARAM_FILE_SETS_TO_FORMAT = "_fileSetsToFormat";
   
   /** The request parameter name for the format type to be used */
   public static final String PARAM_FORMAT_TYPE = "formatType";

   /** Parameters that begin with this string are passed to the formatter as
    *  parameters, where the parameter name is the part that follows the prefix */
   public static final String PARAM_PARAM_START = "_PARAM_";

   /** The request parameter name for the results collection to be generated */
   public static final String PARAM_RESULTS_COLLECTION = "resultsCollection";

   
   /**
    * Creates a new Format instance.
    */
   public Format()
   {
      super(SERVICE_NAME);
   }

   
   /**
    * Returns the resource bundle for Error messages.
    * 
    * @return the resource bundle for Error messages
    */
   private static synchronized ResourceBundle getErrorBundle()
   {
      if (errorMsg == null) {
         errorMsg = ResourceBundle.getBundle(MSG);
      }
      return errorMsg;
   }

   
   /**
    * Builds and returns a List of FileList and/or FileSet objects based on the
    * contents of the specified parameters.
    * 
    * @param  params  the service parameters being used when formatting
    * @return a List of FileList and/or FileSet objects, or null if there are none
    */
   private List getFileCollectionList(SerializableMap params)
   {
      List fcList = null;

      // Get the optional FileLists
      FileList[] flsToFormat = (FileList[])params.get(PARAM_FILE_LISTS_TO_FORMAT);
      if (flsToFormat != null && flsToFormat.length > 0)
      {
         if (fcList == null)
         {
            fcList = new ArrayList(1);
         }
         for (int i=0; i<flsToFormat.length; i++)
         {
            fcList.add(flsToFormat[i]);
         }
      }

      // Get the optional FileSets
      FileSet[] fssToFormat = (FileSet[])params.get(PARAM_FILE_SETS_TO_FORMAT);
      if (fssToFormat != null && fssToFormat.length > 0)
      {
         if (fcList == null)
         {
            fcList = new ArrayList(1);
         }
         for (int i=0; i<fssToFormat.length; i++)
         {
            fcList.add(fssToFormat[i]);
         }
      }
      return fcList;
   }
   
   
   @Override
   protected ServiceResults runServiceImpl(ContainerContext container, Logger logger)
                  throws ServiceFailedException
   {
      String formatType = (String)getParameter(PARAM_FORMAT_TYPE);
      String resCol = (String)getParameter(PARAM_RESULTS_COLLECTION);
      ContainerContext toFormat = (ContainerContext)getParameter(PARAM_CONTAINER_TO_FORMAT);
      
      ResultsFormatterFactory factory = ResultsFormatterFactory.getInstance();
      ResultsFormatter formatter = null;

      // Try to get a formatter of the specified type; catch any exceptions and
      // report them using a ServiceFailedException
      try {
         formatter = factory.getResultsFormatter(formatType);
      }
      catch (Exception e) {
         ResourceBundle msg = getErrorBundle();
         String key = "Error.GettingFormatter.fmt.txt"; //$NON-NLS-1$
         String desc = DProUtil.formatString(msg, key, getName(), formatType);
         throw new ServiceFailedException(desc, e);
      }

      // If the formatter is null, report that using a ServiceFailedException
      if (formatter == null) {
         ResourceBundle msg = getErrorBundle();
         String key = "Error.NoFormatter.fmt.txt"; //$NON-NLS-1$
         String desc = DProUtil.formatString(msg, key, getName(), formatType);
         throw new ServiceFailedException(desc);
      }
      
      // Gather up the parameters. Parameters that begin with PARAM_PARAM_START
      // are removed from the service parameters and passed to the formatter
      // without the prefix
      Map formatParams = new HashMap();
      SerializableMap params = getParameters();
      Iterator i = params.entrySet().iterator();
      while (i.hasNext())
      {
         Map.Entry entry = (Map.Entry)i.next();
         if (((String)entry.getKey()).startsWith(PARAM_PARAM_START))
         {
            i.remove();
            String key = (String)entry.getKey();
            key = key.substring(PARAM_PARAM_START.length());
            formatParams.put(key, entry.getValue());
         }
         else
         {
            formatParams.put(entry.getKey(), entry.getValue());
         }
      }

      // Pass the resultsCollection to the formatter
      formatParams.put(PARAM_RESULTS_COLLECTION, resCol);
      
      // Optional choice 1: Explicit list of file names
      String[] filesToFormat = (String[])params.get(PARAM_FILES_TO_FORMAT);

      // Optional choice 2: FileList or FileSet objects
      List fcList = getFileCollectionList(params);
      
      // Create the writer used by the formatter
      FormatterWriter writer = null;
      try {
         writer = new FormatterWriterImpl();
      }
      catch (ParserConfigurationException pce) {
         String text = pce.getMessage();
         if (text == null) {
            text = pce.toString();
         }
         ResourceBundle msg = getErrorBundle();
         String key = "Error.ParserConfig.fmt.txt"; //$NON-NLS-1$
         String desc = DProUtil.formatString(msg, key, getName(), text);
         throw new ServiceFailedException(desc, pce);
      }

      // Publish (format and write the results)
      ServiceResults res = formatter.doFormat(this, container, toFormat, filesToFormat, fcList, writer, formatParams);
      
      return res;
   }

}
