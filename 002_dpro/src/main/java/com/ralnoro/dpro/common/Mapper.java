package com.ralnoro.dpro.common;

import java.io.Serializable;

/**
 * One from/to rewrite rule applied by MapperUtil.applyMappers. For globs each pattern holds at
 * most one '*', and a '*' in to needs one in from. TYPE_GLOB and TYPE_REGEX equal the positions of
 * "glob" and "regex" in MapperUtil's name table.
 */
public interface Mapper extends Serializable
{
   /**
    * Mapper type representing globs.
    */
   public final static int TYPE_GLOB = 0;

   /**
    * Invalid mapper type.
    */
   public final static int TYPE_INVALID = -1;

   /**
    * Mapper type representing java.util.regex.
    */
   public final static int TYPE_REGEX = 1;

   /**
    * Get the pattern that determines what this mapper will match.
    * @return The expression to match, specified as a regular or glob pattern.
    */
   public String getFrom();

   /**
    * Get the pattern that will substitute for the value matched by the pattern returned by getFrom().
    * @return a regular expression or glob pattern.
    */
   public String getTo();

   /**
    * Get the mapper type.
    * @return a value representing the mapper type.
    * @see TYPE_GLOB
    * @see TYPE_REGEX
    * @see TYPE_INVALID
    */
   public int getType();

   /**
    * Set the pattern that determines what this mapper will match.
    * @param from A regular or glob pattern that will be used as the expression to match.
    */
   public void setFrom(String from);

   /**
    * Set the pattern that will substitute for the found value.
    * @param to A regular or glob pattern that will be substituted.
    */
   public void setTo(String to);

   /**
    * Set the mapper type.
    * @param type a supported type value, defined in this interface.
    */
   public void setType(int type);
}
