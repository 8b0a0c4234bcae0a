package com.ralnoro.dpro.common;

import java.io.Serializable;

/**
 * A concrete implementation of AbstractPatternSet.
 * @see AbstractPatternSet
 */
public class PatternSetImpl extends AbstractPatternSet  implements Cloneable, Serializable
{
   private static final long serialVersionUID = 1L;
   
   /**
    * Construct a new instance.
    * @param id The id to associate with the pattern set.
    */
   public PatternSetImpl(String id)
   {
      // ID handling and pattern storage live in the superclass; this class adds only the toString
      // below.
      super(id);
   }

   /**
    * Get a string representation of the instance.
    */
   @Override
   public String toString()
   {
      return "[PatternSetImpl: includePatternCount=" + getIncludePatternCount() +
                     "; excludePatternCount=" + getExcludePatternCount() +
                     "; id=" + getID() + "]";
   }
}
