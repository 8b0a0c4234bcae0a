package com.ralnoro.dpro.common;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class that helps to apply mappers to a string and apply those mappings to a string.<br>
 * Valid mappers are specified by instances of classes that implement the {@link Mapper} interface.<br>
 * To help in debugging, if the system property <code>com.ralnoro.dpro.common.Mapper.debug</code> is set to "true",
 * informative text will be output.
 * @see Mapper
 * @see MapperImpl
 * @see TYPE_GLOB
 * @see TYPE_REGEX
 * @see TYPE_INVALID
 */
public class MapperUtil
{
   private static final String PROPERTY_DEBUG_MAPPERS = "com.ralnoro.dpro.common.Mapper.debug";
   
   private static ResourceBundle errorMsg;
   private static final String ERROR_MSG = "com.ralnoro.dpro.common.MapperUtil";
   /**
    * Order must match the TYPE_ constants in Mapper, because getMapperType returns the index of
    * the matched name.
    */
   private static final String[] TYPE_STRINGS = { "glob", "regex" };
   
   private MapperUtil() {}
   
   /**
    * Apply each mapper specified on the specified <code>String</code>.
    * @param str the <code>String</code> to be processed.
    * @param mappers the Mapper objects to be applied.
    * @return  A String that holds the results of applying all of the specified mappers.
    * @throws NullPointerException if str is null.
    * @throws Exception if there is an error processing the string.
    */
   public static String applyMappers( String str, Mapper[] mappers ) throws Exception
   {
      // Read on every call, so setting the property at run time affects the next call.
      final boolean debugMappers = Boolean.getBoolean(PROPERTY_DEBUG_MAPPERS);
      
      debugMsg(debugMappers, "MapperUtil.applyMappers(): entering, str==" + str);
      
      // A null mappers array returns str unchanged, and an empty array does too.
      if ( mappers == null )
      {
         debugMsg(debugMappers, "MapperUtil.applyMappers(): exiting (no mappers)");
         return str;
      }
      
      // Mappers run in array order, each on the result of the one before. A type other than glob
      // or regex leaves str unchanged.
      for ( int i = 0; i < mappers.length; i++ )
      {
         Pattern p;
         Matcher m;
         String from, to;
         
         switch( mappers[i].getType() )
         {
            case Mapper.TYPE_GLOB:
            {
               debugMsg(debugMappers, "... type glob");
               
               // A glob may hold at most one '*'.  The text around it is quoted
               // literally and the star becomes the capture group '(.*)'.
               
               from = mappers[i].getFrom();
               
               debugMsg(debugMappers, "... ... from == " + from);
               
               int fromStar = from.indexOf('*');
               
               if ( fromStar > -1 )
               {
                  debugMsg(debugMappers, "... ... fromStar==" + fromStar);
                  
                  if ( from.indexOf('*', fromStar + 1) > -1 )
                  {
                     ResourceBundle msg = getErrorBundle();
                     String desc = msg.getString("Error.GlobPattern.StarCount.fmt.txt");
                     desc = MessageFormat.format(desc, "from");
                     throw new Exception(desc);
                  }
                  
                  from = Pattern.quote(from.substring(0, fromStar)) +
                          "(.*)" +
                          Pattern.quote(from.substring(fromStar + 1));
                  
                  debugMsg(debugMappers, "... ... ... new from == " + from);
               }
               
               int flags = 0x0;
               // Without a star the whole from text is quoted and matched literally.
               p = Pattern.compile(fromStar > -1 ? from : Pattern.quote(from), flags);

               to = mappers[i].getTo();
               
               debugMsg(debugMappers, "... ... to== " + to);
               
               int toStar = to.indexOf('*');
               
               if ( toStar > -1 )
               {
                  debugMsg(debugMappers, "... ... toStar==" + toStar);

                  // A '*' in to refers to group 1, which exists only when from had a star.
                  if ( fromStar == -1 )
                  {
                     ResourceBundle msg = getErrorBundle();
                     String desc =  msg.getString("Error.GlobPattern.StarInToButNotFrom.fmt.txt");
                     desc = MessageFormat.format(desc, to, from);
                     throw new Exception(desc);
                  }

                  if ( to.indexOf('*', toStar + 1) > -1 )
                  {
                     ResourceBundle msg = getErrorBundle();
                     String desc =  msg.getString("Error.GlobPattern.StarCount.fmt.txt");
                     desc = MessageFormat.format(desc, "to");
                     throw new Exception(desc);
                  }

                  to = Matcher.quoteReplacement(to.substring(0, toStar)) + "$1" +
                       Matcher.quoteReplacement(to.substring(toStar + 1));

                  debugMsg(debugMappers, "... ... ... new to == " + to);
               }
               
               m = p.matcher(str);

               // Only the first match is replaced: "lib/a.jar" with the patterns above yields
               // "out/a.zip". The greedy group takes the longest text it can.
               if ( m.find() ) {
                  StringBuffer sb = new StringBuffer();
                  // A star-free to is quoted so it is inserted exactly as written.
                  m.appendReplacement(sb, toStar > -1 ? to : Matcher.quoteReplacement(to));
                  m.appendTail(sb);
                  str = sb.toString();
                  debugMsg(debugMappers, "*** match - new str == " + str);
               }
               else
                  debugMsg(debugMappers, "*** no match");
               break;
            }
            case Mapper.TYPE_REGEX:
               
               debugMsg(debugMappers, "... type regex");

               int flags = 0x0;
               // Regex from and to are used as given, so to may hold group references like $1 and
               // must escape '$' and '\'. Only the first match is replaced.
               p = Pattern.compile(mappers[i].getFrom(), flags);
               m = p.matcher(str);
               if ( m.find() ) {
                  StringBuffer sb = new StringBuffer();
                  m.appendReplacement(sb, mappers[i].getTo());
                  m.appendTail(sb);
                  str = sb.toString();
                  debugMsg(debugMappers, "*** match - new str == " + str);
               }
               else
                  debugMsg(debugMappers, "*** no match");
               break;
         }
      }
      
      debugMsg(debugMappers, "MapperUtil.applyMappers(): exiting; str == " + str);
      
      return str;
   }
   
   private static final void debugMsg( final boolean debug, final String msg )
   {
      if ( debug )
         System.err.println("[MapperUtil DEBUG]: " + msg);
   }

   /**
    * Loaded once and cached; synchronized so concurrent first calls do not race on the static
    * field.
    */
   private static synchronized ResourceBundle getErrorBundle()
   {
      if ( errorMsg == null )
         errorMsg = ResourceBundle.getBundle(ERROR_MSG);
      
      return errorMsg;
   }

   /**
    * Maps "glob" or "regex" (case-sensitive) to its type constant. Null or any other text gives
    * TYPE_INVALID.
    */
   public static int getMapperType ( String type )
   {
      int stype = Mapper.TYPE_INVALID;

      if ( type != null )
         for (int i = 0; i<TYPE_STRINGS.length; i++)
         {
            if ( type.equals(TYPE_STRINGS[i]) )
            {
               stype = (int)i;
               break;
            }
         }
      return stype;
   }
}
