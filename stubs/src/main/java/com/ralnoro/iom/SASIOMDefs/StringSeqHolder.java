// Stand-in for the vendor IOM definitions' com.ralnoro.iom.SASIOMDefs.StringSeqHolder,
// the out-parameter holder of a sequence of strings.
package com.ralnoro.iom.SASIOMDefs;

/**
 * Holds a String[] that a call fills in.
 */
public final class StringSeqHolder
{
   public String[] value;

   public StringSeqHolder()
   {
   }
}
