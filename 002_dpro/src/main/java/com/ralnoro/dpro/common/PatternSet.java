package com.ralnoro.dpro.common;

import java.io.Serializable;

/**
 * Includes a set of file patterns and exclude patterns.
 */
public interface PatternSet extends Cloneable, Serializable
{
   /**
    * Returns a copy of the instance.
    */
   public Object clone() throws CloneNotSupportedException;
   
   /**
    * Constructs a new copy of the patterns in this instance.<br>
    * <br>The intent is so that the new copy is a different type of pattern set from the
    * type of that is the source of the copy.  In that case, this method should be
    * overriden by the source class to produce the desired results.<br>
    * <br>It is also acceptable to return a clone of the source (a, possibly,
    * inappropriate thing to do when the usage is not well known).
    * @param id The ID that the copy will get.
    * @return A copy of the instance, with the specified ID but with patterns of the
    * specified type.
    * @see PatternSetImpl
   */
   public PatternSet createCopy(String id);
   
   /**
    * Gets an exclude pattern.
    * @param i index of the pattern to get.
    * @return The pattern at the specified index; or <code>null</code> if the index is invalid.
    */
   public String getExcludePattern(int i);
   
   /**
    * The number of exclude patterns that have been added to the instance.
    */
   public int getExcludePatternCount();
   
   /**
    * Returns the ID of the instance.
    */
   public String getID();
   
   /**
    * Gets an include pattern.
    * @param i index of the pattern to get.
    * @return The pattern at the specified index; or <code>null</code> if the index is invalid.
    */
   public String getIncludePattern(int i);
   
   /**
    * The number of include patterns that have been added to the instance.
    */
   public int getIncludePatternCount();
}
