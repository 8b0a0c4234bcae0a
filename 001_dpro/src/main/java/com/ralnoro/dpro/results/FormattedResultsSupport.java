package com.ralnoro.dpro.results;

import com.ralnoro.dpro.common.DProEnvironment;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FileContents;
import com.ralnoro.dpro.common.FileContentsFactory;
import com.ralnoro.dpro.contract.messages.ResultsMessage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.zip.CRC32;

/**
 * Keeps one FormattedResults per original session ID and results ID pair. Every public method
 * locks this instance, so starting, appending and ending never interleave.
 */
public class FormattedResultsSupport
{
  private Map       formattedResults;
  /**
   * SimpleDateFormat is not thread-safe. Here it is reached from startFormattedResults, which
   * holds the instance lock.
   */
  private final DateFormat format    = new SimpleDateFormat("yyyyMMdd");

  private static final String MSG = "com.ralnoro.dpro.results.FormattedResultsSupport";
  private static ResourceBundle errorMsg;

  private static final String PROPERTY_DEBUG_RESULTS = MSG + ".debug";

  public static final String OUTPUT_FILE_DIR_NAME = "outputFiles";


  public FormattedResultsSupport()
  {
    formattedResults = new HashMap();
  }



  /** Adds another segment to the results represented by the given results message.
   * This can either be a partial message or the complete message, in the first
   * case additional ResultsMessages with the same resultsID must be
   * sent to this method to finish the message. In the second, no more
   * ResultsMessages need be sent.
   * @param rm
   */
  public synchronized void addToFormattedResults(ResultsMessage rm)
    throws IllegalArgumentException
  {
    // Entries are keyed by the original contract session ID, so start, add and end must all carry
    // the same context to reach one entry.
    long sessionID = rm.getHonorContractContext()
      .getOriginalContractSessionID();
    String resultsID = rm.getResultID();

    debugResultsMessage("addToFormattedResults: Adding to session "
      + sessionID + "'s results with ID " + resultsID);

    // Throws IllegalArgumentException if these results were never started.
    FormattedResults fr = getFormattedResultsByID(sessionID, resultsID);

    debugResultsMessage("... Have results already ended? - "
      + fr.getHasCompleted());

    ensureNotEnded(fr);

    String xml = rm.getResultXML();
    if (xml != null)
    {
      debugResultsMessage("... xml!=null, so appending it...");
      // Only the content inside any DProFormatterOutput wrapper is appended, not the wrapper
      // itself.
      xml = getXMLContent( rm.getResultXML() );
      fr.append(xml);
    }

    ResultsMessage.OutputFile[] outputFiles = rm.getOutputFiles();
    int outputFileCount = (outputFiles == null) ? 0 : outputFiles.length;
    debugResultsMessage("... output file count: " + outputFileCount);
    // With no output files, the output directory is not touched.
    if (outputFileCount > 0)
    {
      File rootdir = getOutputFilesDirectory(fr);

      debugResultsMessage("... output file dir: " + rootdir.getAbsolutePath() );

      for (int i = 0; i < outputFileCount; i++)
      {
        ResultsMessage.OutputFile of = outputFiles[i];
        FileContents fc = of.getContents();

        File toFile = new File(rootdir, of.getName() );
        String path = toFile.getAbsolutePath();
        debugResultsMessage("... ... saving output file "
          + (i+1) + ": " + path);
        try
        {
          // Canonical paths resolve names like "../x" before the check. The trailing separator
          // keeps a sibling such as "outputFilesX" from passing the prefix test.
          if (!toFile.getCanonicalPath().startsWith(
            rootdir.getCanonicalPath() + File.separator))
          {
            throw new IOException("Output file is outside the output directory: " + path);
          }
          putFileLocal(toFile, fc);
        }
        catch (IOException ioe)
        {
          // A failure on one file is printed and the loop goes on with the next. The XML already
          // appended stays in the results.
          ioe.printStackTrace();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }



  /** Creates a directory name based on the current date. This will generally
   * be used to store a results file in a subdirectory of the entire results directory
   * for a particular day.
   */
  private String createDateBasedDirName(String id)
  {
    // The id is ignored. The name is the current date as eight digits: year, month, day.
    return format.format(new Date());
  }



  /** Gets the formatted results map key for a combined session ID and results
   * ID.
   * @param sessionID
   * @param resultsID
   */
  private final static String createFRMapKey(long sessionID, String resultsID)
  {
    // Session 42 and results ID "abc" give the key "42_abc".
    return new StringBuffer()
      .append("")
      .append(sessionID)
      .append('_')
      .append(resultsID)
      .toString();
  }



  /** Creates a file for storage of formatted results of a particular type and with
   * a certain ID.
   * @param id
   * @param resultsType
   */
  protected File createResultsFile(String id, String resultsType)
  {
    String rootDir = DProEnvironment.getResultsDirectory();
    // An ID holding a path separator could name a location outside the date directory, so it is
    // refused.
    if (id.indexOf('/') >= 0 || id.indexOf(File.separatorChar) >= 0)
    {
      throw new IllegalArgumentException("Invalid results ID: " + id);
    }
    String dirName = createDateBasedDirName(id);
    File dir = new File(rootDir, dirName);

    int count = 0;
    String subDirName = id + "_" + "results";
    File tempDir = new File(dir, subDirName);

    // For ID "run" the first choice is run_results. If that directory exists, run_results_1 is
    // tried, then run_results_2, and so on. The file inside takes the directory's name plus
    // ".xml".
    while ( tempDir.isDirectory() )
    {
      subDirName = id + "_" + "results" + "_" + (++count);
      tempDir = new File(dir, subDirName);
    }

    File file = new File(tempDir, subDirName + ".xml");
    return file;
  }



  /** Sends an error message to the standard error stream only if the system
   * property named {@value
   * #PROPERTY_DEBUG_RESULTS} is "true".
   * @param msg
   */
  protected void debugResultsMessage(String msg)
  {
    // The property is read on every call, so debugging can be switched on while running.
    boolean debugResults = Boolean.getBoolean(PROPERTY_DEBUG_RESULTS);
    if (debugResults)
    {
      msg = new StringBuffer()
        .append("[DEBUG RESULTS]: ")
        .append(msg)
        .toString();

      System.err.println(msg);
    }
  }



  /** Marks a set of formatted results as completed.
   * @param rm
   */
  public synchronized FormattedResults endFormattedResults(ResultsMessage rm)
    throws IllegalArgumentException
  {
    long sessionID = rm.getHonorContractContext()
      .getOriginalContractSessionID();
    String resultsID = rm.getResultID();

    debugResultsMessage("endFormattedResults: Ending session "
      + sessionID + "'s results with ID " + resultsID);

    FormattedResults fr = getFormattedResultsByID(sessionID, resultsID);

    debugResultsMessage("... Have results already ended? - "
      + fr.getHasCompleted());

    ensureNotEnded(fr);

    StringBuilder sb = new StringBuilder();
    sb.append("<params>\n");
    sb.append("\t<param name=\"endTime\">")
      .append( System.currentTimeMillis() )
      .append("</param>");
    sb.append("</params>\n");
    fr.append( sb.toString() );

    String xml = rm.getResultXML();


    debugResultsMessage("... Extra XML to add: " + xml);
    if (xml != null)
    {
      fr.append(xml);
    }

    // Closes the root element opened in startFormattedResults. After end(), ensureNotEnded refuses
    // any further add or end for this entry.
    fr.append("</DProResults>");
    fr.end();
    return fr;
  }



  /** Ensures that a FormattedResults object is not already completed.
   * @param results
   * @throws IllegalArgumentException if it is.
   */
  private void ensureNotEnded(FormattedResults results)
    throws IllegalArgumentException
  {
    if (results.getHasCompleted() )
    {
      ResourceBundle msg = getErrorBundle();
      String key = "ResultsAlreadyCompleted.fmt.txt";
      String desc = DProUtil.formatString(msg, key,
        results.getResultsID());
      throw new IllegalArgumentException(desc);
    }
  }



  /** Gets the error bundle used for simple localization.
   */
  private static synchronized ResourceBundle getErrorBundle()
  {
    // Loaded once and shared. The method is static and synchronized, so concurrent first calls
    // load the bundle only once.
    if (errorMsg == null)
    {
      errorMsg = ResourceBundle.getBundle(MSG);
    }

    return errorMsg;
  }



  /** Gets the FormattedResults object that holds XML for reports.
   * @throws IllegalArgumentException if no FormattedResults object exists
   * with the given resultsID
   */
  public synchronized FormattedResults getFormattedResultsByID(long sessionID,
    String resultsID)
    throws IllegalArgumentException
  {
    String key = createFRMapKey(sessionID, resultsID);

    FormattedResults res = (FormattedResults) formattedResults.get(key);

    debugResultsMessage("getFormattedResultsByID: Getting results for key: " + key);
    debugResultsMessage("... Found: " + res);

    if (res == null)
    {
      ResourceBundle msg = getErrorBundle();
      key = "NoSuchResults.fmt.txt";
      String desc = DProUtil.formatString(msg, key,
        resultsID);
      throw new IllegalArgumentException(desc);
    }

    return res;
  }



  /** Gets an iterator over a sorted copy of the keys of all currently stored
   * FormattedResults objects.
   */
  public synchronized Iterator getFormattedResultsIDIterator()
  {
    // Iterates a copy, so later map changes do not affect it. Keys sort as strings, so "10_a"
    // comes before "9_a".
    TreeSet ts = new TreeSet( formattedResults.keySet() );
    return ts.iterator();
  }



  /** Gets the directory where non-XML output should go.
   * @param fr
   */
  private File getOutputFilesDirectory(FormattedResults fr)
  {
    return new File(fr.getDirectory(), OUTPUT_FILE_DIR_NAME);
  }



  /** Gets the XML content, if any, in the XML passed in (usually a complete
   * set of tags with whitespace before or after them).
   * @param xml
   */
  private String getXMLContent(String xml)
  {
    // For input `<DProFormatterOutput a="1">body</DProFormatterOutput>` this returns "body". Input
    // without the opening tag is returned unchanged. An opening tag with no closing tag throws
    // IllegalArgumentException.
    int pos = xml.indexOf("<DProFormatterOutput");
    if (pos > -1)
    {
      int start = xml.indexOf('>', pos + 1) + 1;
      int end = xml.indexOf("</DProFormatterOutput>", start);
      if (end == -1)
      {
        throw new IllegalArgumentException("No closing formatter output tag: " + xml);
      }

      return xml.substring(start, end);
    }
    else
    {
      return xml;
    }
  }



  /** Writes the given file contents to a local file, uncompressing them and
   * checking their CRC32 if they are compressed.
   * @param toFile
   * @param contents
   */
  private void putFileLocal(File toFile, FileContents contents)
    throws RemoteException, IOException
  {
    File parentDir = toFile.getParentFile();
    // Output file names may contain subdirectories, and they are created here.
    if (parentDir != null)
    {
      parentDir.mkdirs();
    }

    BufferedOutputStream out = new BufferedOutputStream
      (new FileOutputStream(toFile) );
    try
    {
      if (contents.isCompressed())
      {
        CRC32 crc32 = new CRC32();
        FileContentsFactory.uncompressContents
          (contents.getContents(), out, crc32);

        // The CRC is computed over the uncompressed bytes as they are written. On a mismatch the
        // file keeps what was already written.
        if (crc32.getValue() != contents.getUncompressedCRC32() )
        {
          String error = "Error: CRC32 mismatch";
          throw new IOException(error);
        }
      }
      else
      {
        out.write( contents.getContents() );
      }
    }
    finally
    {
      // Closed on every path, including a CRC mismatch.
      out.close();
    }
  }



  /** Starts a set of formatted results. If the results have already been started,
   * this is not acceptable. If the results have ended, this should be acceptable.
   * It is the responsibility of the calling code to ensure that the results
   * ID of the FormattedResults object is unique during a session.
   * @param rm
   * @throws IOException if the results file for this results type cannot be created.
   */
  public synchronized void startFormattedResults(ResultsMessage rm)
    throws IOException
  {
    long origSessionID = rm.getHonorContractContext()
      .getOriginalContractSessionID();
    String resultsID = rm.getResultID();

    String type = rm.getResultsType();
    String key = createFRMapKey(origSessionID, resultsID);

    debugResultsMessage("startFormattedResults: Starting results with ID " + resultsID + " for session " + origSessionID);
    debugResultsMessage("... key==" + key);
    debugResultsMessage("... type==" + type);

    // Check whether a FormattedResults object already exists for this key.
    // If it does, it must already have completed.
    FormattedResults old = (FormattedResults) formattedResults.get(key);
    debugResultsMessage("... old: " + old);

    // An ended entry under the same key is replaced below. A running one is refused.
    if (old != null)
    {
      if (!old.getHasCompleted() )
      {
        debugResultsMessage("... ... Old results have not yet completed!");

        // If the results haven't yet completed, you cannot start them.
        ResourceBundle msg = getErrorBundle();
        key = "ResultsAlreadyStarted.fmt.txt";
        String desc = DProUtil.formatString(msg, key,
          resultsID);
        throw new IOException(desc);
      }
    }

    // Each start gets a directory that does not exist yet, so restarting an ended results ID never
    // overwrites the earlier file.
    File resultsFile = createResultsFile(resultsID, type);
    debugResultsMessage("... Creating results file: " + resultsFile.getAbsolutePath() );

    File dir = resultsFile.getParentFile();
    if (!dir.exists() )
    {
      boolean created = dir.mkdirs();
      if (!created)
      {
        ResourceBundle msg = getErrorBundle();
        key = "CannotCreateDir.fmt.txt";
        String desc = DProUtil.formatString(msg, key,
          dir.getAbsolutePath() );
        throw new IOException(desc);
      }
    }
    else if ( !dir.isDirectory() )
    {
      ResourceBundle msg = getErrorBundle();
      key = "NotDirectory.fmt.txt";
      String desc = DProUtil.formatString(msg, key,
        dir.getAbsolutePath() );
      throw new IOException(desc);
    }

    File outputFileDir = new File(dir, OUTPUT_FILE_DIR_NAME);

    // The directory was just chosen as new, so outputFiles normally does not exist yet. A false
    // return means it could not be created.
    if (! outputFileDir.mkdir() )
    {
      ResourceBundle msg = getErrorBundle();
      key = "CannotCreateDir.fmt.txt";
      String desc = DProUtil.formatString(msg, key,
        outputFileDir.getAbsolutePath() );
      throw new IOException(desc);
    }


    FormattedResults fr = new FormattedResultsImpl(resultsID, resultsFile);
    // The entry is registered before the header is written, so the XML declaration and root
    // element are the first lines of the file.
    formattedResults.put(key, fr);

    // This line needs to be fixed if the character encoding is anything other
    // than UTF-8.
    fr.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
    fr.append(new StringBuffer().append("<DProResults version=\"1.0\" type=\"")
      .append(type)
      .append("\">")
      .toString()
    );

    StringBuilder sb = new StringBuilder();
    sb.append("<params>\n");
    sb.append("\t<param name=\"startTime\">")
      .append( System.currentTimeMillis() )
      .append("</param>\n");
    sb.append("</params>\n");
    fr.append( sb.toString() );

    // The initial XML is appended as given. Unlike addToFormattedResults, no wrapper is stripped.
    String xml = rm.getResultXML();
    if (xml != null)
    {
      fr.append(xml);
    }
  }
}
