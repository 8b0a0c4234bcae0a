package com.ralnoro.dpro.reporting.testing;

import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.reporting.AbstractReportMaker;
import com.ralnoro.dpro.results.testing.TestSuiteResult;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Utility/helper methods used by various testing report makers
 *
 */
abstract class AbstractTestingReportMaker extends AbstractReportMaker
{
    /**
     * The name of the resource bundle that contains the externalized constants.
     */
    private static final String MSG =
        AbstractTestingReportMaker.class.getPackage().getName() +"."+
        AbstractTestingReportMaker.class.getSimpleName( );

    /**
     * The resource bundle for this class.
     */
    private static final ResourceBundle msg =
        ResourceBundle.getBundle( MSG );

    /**
     * Converts the test name into a name that is safe for creating a file.
     * Replaces all invalid chars with underscores.
     */
    protected String createFileName( String testName )
    {
        // A null testName throws NullPointerException. Length is kept, with one underscore per
        // rejected char; for example "my test/1" becomes "my_test_1".
        char[] chars = testName.toCharArray();
        StringBuilder buf = new StringBuilder( chars.length );

        int pos = 0;
        for ( int i = 0; i < chars.length; i++ )
        {
            char ch = chars[i];
            if ( !isValidFilenameChar( ch ) )
            {
                // This copies the run of valid chars since the previous replacement.
                buf.append( chars, pos, i - pos );      // Copy all previous valid chars
                buf.append( '_' );                      // Replace the invalid char
                pos = i + 1;                            // Continue after the invalid char
            }
        }
        // This flushes the run after the last invalid char. When the name ends with an invalid
        // char, pos equals the length and nothing remains.
        if ( pos < chars.length )
        {
            buf.append( chars, pos, chars.length - pos );   // Copy the trailing valid chars
        }
        return buf.toString();
    }

    protected String getPrettyCommand( String command )
    {
        // Unlike getString, a missing bundle key here throws MissingResourceException.
        return( (command != null ? command : msg.getString( "NotAvailable.txt" ) ));
    }

    protected String getRunTime( TestSuiteResult tsr )
    {
        String runTime = msg.getString( "Unknown.txt" );

        // -1 means "not recorded". getTime is in nanoseconds, while the start and end times are in
        // milliseconds; for example start 1000 and end 3500 gives 2.5. If neither is available,
        // the localized Unknown text is returned.
        if ( tsr.getTime( ) != -1 )
        {
            runTime = "" + DProUtil.nanosToSeconds( tsr.getTime( ) );
        }
        else if ( ( tsr.getStartTime ( ) > -1 ) && ( tsr.getEndTime( ) > -1 ) )
        {
            long time = tsr.getEndTime( )-tsr.getStartTime( );
            runTime = "" + millisToSeconds( time );
        }

        return runTime;
    }

    protected String getString( String key )
    {
        String value = null;
        try
        {
            value = msg.getString( key );
        }
        catch (MissingResourceException mre)
        {
            value = "!missing-localized-value!";
        }

        return value;
    }

    /**
     * Only ASCII letters, digits, underscore and dot pass; spaces, slashes and non-ASCII letters
     * are replaced.
     */
    private static final boolean isValidFilenameChar( char ch )
    {
        return ( (ch >= 'A' && ch <= 'Z') ||
                 (ch >= 'a' && ch <= 'z') ||
                 (ch >= '0' && ch <= '9') ||
                 (ch == '_')              ||
                 (ch == '.')
               );
    }

}
