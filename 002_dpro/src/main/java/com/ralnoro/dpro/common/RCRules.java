/*
 * Parses a comma-separated return-code specification into inclusive ranges and checks codes
 * against them. create is the only way to build an instance: each trimmed piece must be a single
 * number, a low-high pair, or "any" (the full long range). Any other piece throws
 * InvalidContractException naming that contract file. isUnexpectedRC then calls a code unexpected
 * when no range contains it.
 */
package com.ralnoro.dpro.common;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

public class RCRules
{
   private List ranges = new ArrayList(1);
   private String origRules;
   private static final String MSG = "com.ralnoro.dpro.common.RCRules";

   private RCRules()
   {
   }

   protected void addRange(RCRange range) { ranges.add(range); }

   public static RCRules create(String rules, File contract)
      throws InvalidContractException
   {
      RCRules rcRules = new RCRules();
      // A null specification records "0" as the rule string, and the empty range list then gets
      // the single range 0 below.
      if ( rules != null ) {
         rcRules.origRules = rules;
         rules = rules.trim();
         String[] ruleRanges = rules.split(",");

         for ( int i = 0; i < ruleRanges.length; i++ )
         {
            String ruleRange = ruleRanges[i].trim();
            // Only plain digits are accepted, so "-1" or "5-" fall through to the error branch;
            // digits too large for an int make parseInt throw NumberFormatException instead.
            if ( ruleRange.matches("\\d+") )
               rcRules.addRange(new RCRange(Integer.parseInt(ruleRange)));
            else if ( ruleRange.matches("\\d+-\\d+") )
            {
               int hyphen = ruleRange.indexOf("-");
               int min = Integer.parseInt(ruleRange.substring(0, hyphen));
               int max = Integer.parseInt(ruleRange.substring(hyphen + 1));
               // Reversed bounds are allowed: "9-3" becomes the range 3-9, because RCRange orders
               // its bounds.
               rcRules.addRange(new RCRange(min, max));
            }
            else if ( ruleRange.equalsIgnoreCase("any") )
            {
               long min = Long.MIN_VALUE;
               long max = Long.MAX_VALUE;
               rcRules.addRange(new RCRange(min, max));
            }
            else
            {
               ResourceBundle msg = ResourceBundle.getBundle(MSG);
               String desc = msg.getString("Exception.BadRCSpec.fmt.txt");
               desc = MessageFormat.format(desc, new Object[] {ruleRange, rcRules.origRules});
               throw new InvalidContractException(desc, contract);
            }
         }
      } else
        rcRules.origRules = "0";
      // The list is empty here for a null specification or one made only of commas (",".split(",")
      // yields no pieces), so only 0 counts as success.
      if ( rcRules.ranges.size() == 0 )
         rcRules.addRange(new RCRange(0));
      return rcRules;
   }

   public String getRuleString() { return origRules; }

   /**
    * The int code is widened to long and checked against each range until one contains it; with
    * rules "0,4-8", 6 is expected and 9 is unexpected.
    */
   public boolean isUnexpectedRC(int rc)
   {
      boolean unexpected = true;
      int count = ranges.size();
      for ( int i = 0; i < count; i++ )
      {
         RCRange range = (RCRange)ranges.get(i);
         if ( range.contains(rc) )
         {
            unexpected = false;
            break;
         }
      }
      return unexpected;
   }

   @Override
   public String toString()
   {
      StringBuilder temp = new StringBuilder("[RCRules: ranges=");
      Iterator i = ranges.iterator();
      while ( i.hasNext() )
      {
         RCRange range = (RCRange)i.next();
         temp.append(range.toString());
         if ( i.hasNext() )
            temp.append(',');
      }
      temp.append(']');
      return temp.toString();
   }

   private static class RCRange
   {
      public long min,
                  max;

      public RCRange(long value)
      {
         this(value, value);
      }

      public RCRange(long min, long max)
      {
         this.min = Math.min(min, max);
         this.max = Math.max(min, max);
      }

      public boolean contains(long rc)
      {
         return rc >= min && rc <= max;
      }

      @Override
      public String toString()
      {
         // A single-value range prints as one number; "any" prints as the long minimum and maximum
         // joined by a hyphen.
         return min == max ? "" + min : min + "-" + max;
      }
   }
}
