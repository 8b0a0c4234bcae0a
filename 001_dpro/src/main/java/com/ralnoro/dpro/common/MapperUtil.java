package com.ralnoro.dpro.common;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Useful methods relating to mappers.
 * @see com.ralnoro.dpro.common.Mapper
 * @see java.util.regex.Pattern
 */
public class MapperUtil
{
  // Constructor - this class cannot be instantiated by other classes. This
  // is a utility class.
  private MapperUtil()
  {
    // do nothing
  }

  /**
   * Applies the given set of mappers to a string, and returns the updated
   * version.
   * @param str
   * the string to be modified
   * @param mappers
   * the set of mappers to apply; this can be <code>null</code>
   * @return
   * the updated string
   * @throws Exception
   * with information about the invalid glob pattern
   * @see com.ralnoro.dpro.common.Mapper
   */
  public static String applyMappers(String str,Mapper[] mappers)
    throws Exception
  {
    // Boolean.getBoolean is true only if the system property equals "true" (ignoring case). It is
    // read on every call, so debugging can be switched on at runtime.
    boolean debugMappers = Boolean.getBoolean(PROPERTY_DEBUG_MAPPERS);
    debugMsg(debugMappers,"MapperUtil.applyMappers(): entering, str==" + str);
    if (mappers == null)
    {
      debugMsg(debugMappers,"MapperUtil.applyMappers(): exiting (no mappers)");
      return str;
    }

    // For each mapper we call find(). If there is a match, then the first
    // match is replaced and the rest of the string is appended unchanged.
    Pattern pattern;
    int patternFlags;
    Matcher m;
    StringBuffer sb;
    Mapper mapper;
    String fromPattern;
    String toPattern;
    int fromStarPos;
    int toStarPos;
    // Mappers run in array order, each on the output of the previous one.
    for (int i=0; i<mappers.length; i++)
    {
      mapper = mappers[i];
      // Type numbers are indexes into TYPE_STRINGS: 0 is glob and 1 is regex. Any other type
      // leaves str unchanged.
      switch (mapper.getType())
      {
      case 0: // glob
        debugMsg(debugMappers,"... type glob");
        fromPattern = mapper.getFrom();

        // Handle the "from" pattern. At most one star is allowed.
        debugMsg(debugMappers,"... ... from == " + fromPattern);
        fromStarPos = fromPattern.indexOf('*');
        if (fromStarPos > -1)
        {
          debugMsg(debugMappers,"... ... fromStar==" + fromStarPos);

          // Make sure we have only one star.
          if (fromPattern.indexOf('*',fromStarPos+1) > -1)
          {
            ResourceBundle msg = getErrorBundle();
            String desc = msg.getString("Error.GlobPattern.StarCount.fmt.txt");
            desc = MessageFormat.format(desc,"from");
            throw new Exception(desc);
          } // more than one star

          fromPattern = new StringBuffer()
            .append(Pattern.quote(fromPattern.substring(0,fromStarPos)))
            .append("(.*)")
            .append(Pattern.quote(fromPattern.substring(fromStarPos+1)))
            .toString();
          debugMsg(debugMappers,"... ... ... new from == " + fromPattern);
        } // there is a star in the 'from' part

        // Compile the "from" pattern.
        patternFlags = (fromStarPos > -1) ? 0 : Pattern.LITERAL;
        // Without a star the whole "from" text is matched literally, so regex metacharacters in it
        // have no effect.
        pattern = Pattern.compile(fromPattern,patternFlags);

        // Now look at the "to" pattern. If we have a star, then the
        // replacement text must be prepared.
        toPattern = mapper.getTo();
        debugMsg(debugMappers,"... ... to== " + toPattern);
        toStarPos = toPattern.indexOf('*');
        if (toStarPos > -1)
        {
          debugMsg(debugMappers,"... ... toStar==" + toStarPos);
          // "$1" in the replacement needs the group that only a star in "from" creates.
          if (fromStarPos == -1)
          {
            // There is a star in the "to" part of the pattern, but not in
            // the "from" part -- this is An Error.
            ResourceBundle msg = getErrorBundle();
            String desc = msg.getString("Error.GlobPattern.StarInToButNotFrom.fmt.txt");
            desc = MessageFormat.format(desc,toPattern,fromPattern);
            throw new Exception(desc);
          }

          // Make sure there is only one star in the "to" part.
          if (toPattern.indexOf('*',toStarPos+1) > -1)
          {
            ResourceBundle msg = getErrorBundle();
            String desc = msg.getString("Error.GlobPattern.StarCount.fmt.txt");
            desc = MessageFormat.format(desc,"to");
            throw new Exception(desc);
          } // more than one star

          toPattern = (new StringBuffer())
            .append(Matcher.quoteReplacement(toPattern.substring(0,toStarPos)))
            .append("$1")
            .append(Matcher.quoteReplacement(toPattern.substring(toStarPos+1)))
            .toString();
          debugMsg(debugMappers,"... ... ... new to == " + toPattern);
        }
        else
        {
          toPattern = Matcher.quoteReplacement(toPattern);
        }

        // Apply matches. A StringBuffer is used for the destination, so that
        // we still have access to the contents of the original string.
        m = pattern.matcher(str);
        // Only the first match is replaced; appendTail copies the rest unchanged.
        if (m.find())
        {
          sb = new StringBuffer();
          m.appendReplacement(sb,toPattern);
          m.appendTail(sb);
          str = sb.toString();
          debugMsg(debugMappers,"*** match - new str == " + str);
        } // a match
        else
        {
          debugMsg(debugMappers,"*** no match");
        }
        break;

      case 1: // regex
        debugMsg(debugMappers,"... type regex");
        patternFlags = 0;
        // For regex mappers, "to" is used directly as the replacement, so '$' and '\' in it keep
        // their special meaning.
        pattern = Pattern.compile(mapper.getFrom(),patternFlags);
        m = pattern.matcher(str);
        if (m.find())
        {
          sb = new StringBuffer();
          m.appendReplacement(sb,mapper.getTo());
          m.appendTail(sb);
          str = sb.toString();
          debugMsg(debugMappers,"*** match - new str == " + str);
        } // a match
        else
        {
          debugMsg(debugMappers,"*** no match");
        }
        break;

      default:
        break;
      } // switch
    } // for each Mapper

    debugMsg(debugMappers,"MapperUtil.applyMappers(): exiting; str == " + str);
    return str;
  } // applyMappers(String,Mapper[])

  /**
   * Prints an error message to <code>stderr</code>, if <code>debug</code>
   * is <code>true</code>.
   * @param debug
   * whether to print
   * @param msg
   * the message to print
   */
  private static final void debugMsg(boolean debug,String msg)
  {
    if (debug)
    {
      // Written to stderr, so debug output never mixes with data written to stdout.
      System.err.println(new StringBuffer("[MapperUtil DEBUG]: ")
        .append(msg)
        .toString());
    }
  } // debugMsg(boolean, String)

  /**
   * Returns a {@link ResourceBundle} for reporting errors.
   * @return the bundle
   */
  private static synchronized ResourceBundle getErrorBundle()
  {
    // Loaded lazily, once; synchronized so concurrent callers share one bundle.
    if (errorMsg == null)
    {
      errorMsg = ResourceBundle.getBundle(ERROR_MSG);
    }
    return errorMsg;
  }

  /**
   * Returns the type of mapper for a given type string. The values for
   * the mapper types are listed in {@link com.ralnoro.dpro.common.Mapper}.
   * @param typeStr
   * the type string; this can be <code>null</code>
   * @return
   * the mapper type; <code>-1</code> is returned if the type string is invalid
   */
  public static int getMapperType(String typeStr)
  {
    // Matching is case-sensitive: "glob" gives 0, "regex" gives 1, and anything else, including
    // null, gives -1.
    int type = -1;
    if (typeStr != null)
    {
      for (int i=0; i<TYPE_STRINGS.length; i++)
      {
        if (typeStr.equals(TYPE_STRINGS[i]))
        {
          type = i;
          break;
        }
      }
    }
    return type;
  }

  private static ResourceBundle errorMsg;
  private static final String PROPERTY_DEBUG_MAPPERS =
    "com.ralnoro.dpro.common.Mapper.debug";
  private static final String ERROR_MSG = "com.ralnoro.dpro.common.MapperUtil";
  private static final String[] TYPE_STRINGS = new String[]{ "glob","regex" };
}
