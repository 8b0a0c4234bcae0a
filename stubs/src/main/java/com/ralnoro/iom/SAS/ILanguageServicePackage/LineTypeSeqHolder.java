// Stand-in for the vendor IOM's com.ralnoro.iom.SAS.ILanguageServicePackage.LineTypeSeqHolder,
// the out-parameter holder of the line types of flushed lines.
package com.ralnoro.iom.SAS.ILanguageServicePackage;

/**
 * Holds one line type per flushed line.
 */
public final class LineTypeSeqHolder
{
   public int[] value;

   public LineTypeSeqHolder()
   {
   }
}
