/*
 * Writes XML fragments, one per line, into a single UTF-8 file that is created or truncated at
 * construction. The open writer doubles as state: end() closes it and sets it to null, after which
 * getHasCompleted() reports true, so append() must only be called before end().
 */
package com.ralnoro.dpro.results;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class FormattedResultsImpl
  implements FormattedResults
{
  private String resultsID;
  private File file;
  private PrintWriter w;



  public FormattedResultsImpl(String id, File file)
    throws IOException
  {
    this.resultsID = id;
    this.file = file;

    // The stream is opened before the try so that, if wrapping it in the UTF-8 writer throws, the
    // catch can close the file handle before rethrowing.
    FileOutputStream out = new FileOutputStream(file);
    try
    {
      BufferedWriter bw = new BufferedWriter
        (new OutputStreamWriter(out, "UTF-8") );
      // The true flag makes each println flush through the buffer, so the file on disk stays
      // current after every append.
      w = new PrintWriter(bw, true);
    }
    catch (IOException ioe)
    {
      out.close();
      throw ioe;
    }
  }



  public void append(String xml)
  {
    w.println(xml);
  }


  public void end()
  {
    w.close();
    w = null;
  }


  public File getDirectory()
  {
    return file.getParentFile();
  }


  public File getFile()
  {
    return file;
  }


  public boolean getHasCompleted()
  {
    return w == null;
  }


  public String getResultsID()
  {
    return resultsID;
  }


  /** Returns a string representation of this object, for debugging purposes.
   * @return The String
   */
  public String toString()
  {
    return new StringBuffer()
      .append("[FormattedResultsImpl: file=")
      .append(getFile().getAbsolutePath())
      .append("; resultsID=")
      .append(getResultsID())
      .append("; hasCompleted=")
      .append(getHasCompleted())
      .append("]")
      .toString();
  }

}
