package com.ralnoro.dpro.common;

import java.util.regex.Pattern;

/**
 * Class that provides utilities to work with pattern sets.
 * @see PatternSet
 */
public class PatternSetUtil
{
   /**
    * The path element that matches zero or more path elements.
    */
   public static final String MATCH_ALL_KEY = "**";
   
   protected PatternSetUtil() {}

   /**
    * Constructs a Pattern from a file specification.<br>
    * '*' matches any run of characters, '?' matches any single character;
    * all other characters are treated literally.
    * @param filenameSpec filename specification to construct Pattern upon
    * @return Pattern for the instance associated with the file specification.
    */
   private static Pattern createPattern( String filenameSpec )
   {
      // Example: "*.tx?" becomes ".*\.tx.". Letters and digits are left bare because a backslash
      // before them would form a regex escape such as \d.
      char[] specChars = filenameSpec.toCharArray();
      int count = specChars.length;
      StringBuilder buf = new StringBuilder();

      for ( int i = 0; i < count; i++ )
         switch ( specChars[i] )
         {
            case '*':
               buf.append(".*");
               break;
             case '?':
                buf.append('.');
                break;
            default:
               if ( !Character.isLetterOrDigit(specChars[i]) )
                  buf.append('\\');
   
               buf.append(specChars[i]);
               break;
         }

      // File names match case-insensitively only on Windows.
      int flags = DProUtil.osIsWindows() ? Pattern.CASE_INSENSITIVE |
                                           Pattern.UNICODE_CASE :
                                           0x0;
      return Pattern.compile(buf.toString(), flags);
   }

   /**
    * Get a Pattern[] that represents a file/directory structure.
    * @param filePath The file path to build the patterns on.  Both "/" and "\"
    * separate directory tokens.
    * @return An array of patterns that represent the directory/file structure that is
    * represented by the specified path.
    */
   protected static Pattern[] getPatternsForFilePath(String filePath)
   {
      // Backslashes are turned into '/' so both separators split the same way.
      char[] chars = filePath.toCharArray();
      for ( int i = 0; i < chars.length; i++ )
         if ( chars[i] == '\\' )
            chars[i] = '/';
      // Example: "src\**\*.java" gives [src, null, .*\.java]. Trailing separators leave no empty
      // piece, but a leading one gives an empty first pattern.
      String[] pieces = new String(chars).split("/");

      int pieceCount = pieces.length;
      Pattern[] patterns = new Pattern[pieceCount];
      for ( int i = 0; i < pieceCount; i++ )
         patterns[i] = pieces[i].equals(MATCH_ALL_KEY)
                              ? null
                              : createPattern(pieces[i]);

      return patterns;
   }
   
   protected static boolean possiblyRemove(String[] fileElems, int e, Pattern[] patterns, int p)
   {
      // fileElems holds a path split into its elements, patterns the matching
      // pattern path (a null entry stands for **).  Walks both arrays from
      // e and p; a ** may consume any number of path elements, so the
      // alternatives are tried recursively.
      
      int elemCount = fileElems.length;
      int patternCount = patterns.length;
      
      // Returns true only when the patterns account for every element from e on. Starting with e
      // at or beyond the element count returns false.
      for ( int j = e; j < elemCount; j++ )
      {
         if ( patterns[p] == null)  // it's **
         {
            if ( p == patternCount-1 )
            {
               // A trailing ** matches everything that remains.
               if ( j == elemCount-1 )
               {
                  return true;
               }
            }
            else if ( j >= ( elemCount - 1 ) )
            {
               // At the last element, a non-trailing ** matches only if exactly one pattern
               // follows and that pattern is ** or matches this element.
               return (
                     (p+1 == patternCount-1) &&
                     ( (patterns[p+1] == null) ||
                        patterns[p+1].matcher(fileElems[j]).matches()
                     )
                  );
            }
            else
            {
               // Let ** consume this element and keep matching.
               if ( possiblyRemove(fileElems, j+1, patterns, p) )
                  return true;
               // Example: [a, b, c] against [a, **, c] succeeds through the recursive call at j=2,
               // where ** stands just before the final pattern c.
               if ( patterns[p+1] != null ) {
                  // next pattern matches this element, continue with the next ones
                  if ( possiblyRemove(fileElems, j+1, patterns, p+1) )
                     return true;
                  // ** matches nothing: try the next pattern on this element
                  if ( possiblyRemove(fileElems, j, patterns, p+1) )
                     return true;
                  return false;
               }
            }
         }
         else if ( patterns[p].matcher(fileElems[j]).matches() )
         {
            // The last pattern matches only on the last element; extra elements give false.
            if ( p == patternCount-1 )
               return j == elemCount-1;
            
            ++p;
            continue;
         }
         else
            return false;
      }
      // Reached when the elements run out before the patterns do.
      return false;
   }
}
