package com.ralnoro.dpro.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Useful methods relating to filter sets.
 */
public class FilterSetUtil
{
  /**
   * Constructor - this class cannot be instantiated, and this constructor
   * is private.
   */
  private FilterSetUtil()
  {
    // do nothing
  }

  /**
   * Reads the lines from a character stream, applies the filtersets, and
   * writes the updated lines to an output stream.
   * @param in
   * the stream from which to read data
   * @param out
   * the output stream
   * @param filterSets
   * the filtersets to be applied
   * @throws IOException
   * if there is an I/O error
   */
  public static void applyFilters(BufferedReader in,PrintWriter out,
    FilterSet[] filterSets)
    throws IOException
  {
    // A null filterSets array copies every line through unchanged.
    int fsCount = (filterSets == null? 0 : filterSets.length);
    String line = null;
    while ((line = in.readLine()) != null)
    {
      for (int i=0; i<fsCount; i++)
      {
        // Note: We assume that the end token will not appear within the
        // token name itself. Otherwise, there could be some parsing issues.
        FilterSet fs = filterSets[i];
        int filterCount = fs.getFilterCount();
        String beg = fs.getBeginToken();
        int begLen = beg.length();
        String end = fs.getEndToken();
        int index = 0;
        int endPos;
        // Each filter set scans the line after the previous set has changed it, so a later set can
        // replace tokens produced by an earlier one.
        while ((index = line.indexOf(beg,index)) > -1)
        {
          // Look for the end token. If not found, then there cannot be any
          // other valid replacements, so we can exit the loop.
          endPos = line.indexOf(end,index+begLen);
          if (endPos == -1)
          {
            break;
          }

          // Find the matching token and replace it with the correct value.
          String temp = line.substring(index+begLen,endPos);
          boolean replaced = false;
          for (int j=0; j<filterCount; j++)
          {
            FilterSet.Filter f = fs.getFilter(j);
            if (f.getToken().equals(temp))
            {
              line = (new StringBuffer())
                .append(line.substring(0,index))
                .append(f.getValue())
                .append(line.substring(endPos+end.length()))
                .toString();
              // Move past the inserted value so it is not rescanned by this set. For example,
              // "x@A@y" with A mapped to "1" becomes "x1y", and index goes from 1 to 2.
              index += f.getValue().length();
              replaced = true;
              break;
            } // if
          } // for each filter

          if (!replaced)
          {
            // Skip only the begin delimiter, so the end delimiter can start the next token. With
            // "@", "@X@A@" (X unknown) still gets A replaced.
            index += begLen;
          }
        } // while
      } // for each filterset

      // readLine() drops the original terminator; println writes the platform line separator
      // instead.
      out.println(line);
    }
  } // applyFilters(BufferedReader, PrintWriter, FilterSet[])
}
