// Stand-in for the vendor IOM's com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControlSeqHolder,
// the out-parameter holder of the carriage controls of flushed lines.
package com.ralnoro.iom.SAS.ILanguageServicePackage;

/**
 * Holds one carriage control per flushed line.
 */
public final class CarriageControlSeqHolder
{
   public int[] value;

   public CarriageControlSeqHolder()
   {
   }
}
