/*
 * Computes a checksum or message digest for each input file in the container directory and writes
 * each result as text. runServiceImpl picks an Adler-32 or CRC-32 checksum, or a MessageDigest,
 * from the algorithm parameter. It then walks individual files, file lists and file sets in that
 * order, sharing one buffer and one algorithm object that is reset before each file. Individual
 * files get a digest file only when their flag says so, and can add name=value lines to stdout.
 * Every file from a list or set gets a "<name>.<algorithm>" digest file. The static
 * computeChecksum overloads also work on their own, and isSupportedAlgorithm uses the same name
 * matching as runServiceImpl.
 */
package com.ralnoro.dpro.service.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.service.AbstractInternalService;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.dpro.service.ServiceResultsImpl;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

public class Checksum extends AbstractInternalService
    implements StandardServiceNames
{
public static final String          SERVICE_NAME        = "Checksum" ;

    
/**
 * These two names are matched exactly and case-sensitively before any MessageDigest lookup. The
 * chosen name also becomes the output file extension.
 */
public static final String          ALGORITHM_ADLER32   = "ADLER-32" ;
public static final String          ALGORITHM_CRC32     = "CRC-32" ;

/**
 * Any string other than the two checksum names is passed to MessageDigest.getInstance, so these
 * constants are not the only accepted values.
 */
public static final String          ALGORITHM_MD2       = "MD2" ;
public static final String          ALGORITHM_MD5       = "MD5" ;
public static final String          ALGORITHM_SHA1      = "SHA-1" ;
public static final String          ALGORITHM_SHA256    = "SHA-256" ;
public static final String          ALGORITHM_SHA512    = "SHA-512" ;


public static final String          PARAM_ALGORITHM     = "algorithm" ;

/**
 * These three String arrays are parallel and are read with the same index i. The flag and
 * variable-name arrays may be shorter than _files or absent.
 */
public static final String          PARAM_FILES           = "_files" ;
public static final String          PARAM_FILES_MAKE_CHECKSUM_FILES =
    "_filesMakeChecksumFiles" ;
public static final String          PARAM_FILES_VAR_NAMES   = "_filesVarNames" ;
public static final String          PARAM_FILE_LISTS        = "_fileLists" ;
public static final String          PARAM_FILE_SETS         = "_fileSets" ;

public static final String PROPERTY_DEBUG_CHECKSUM =
    "com.ralnoro.dpro.service.standard.Checksum.debug" ;

/**
 * Used when getFileIOBufferSize returns -1, and by the static computeChecksum methods when they
 * are given a null buffer.
 */
private static final int            DEFAULT_BUF_SIZE    = 8192 ;

private static final String         MSG =
    "com.ralnoro.dpro.service.standard.Checksum" ;

/**
 * Loaded on first use by getErrorBundle and shared by all instances.
 */
private static ResourceBundle       errorMsg = null ;  // lazy instantiation


public Checksum()
{
    super( SERVICE_NAME ) ;
}

/**
 * Creates or overwrites digestFile with the digest followed by the platform line separator,
 * encoded in cs. Only a failure to open the file is turned into a ServiceFailedException.
 */
private void
createDigestFile( File digestFile, Charset cs, String digest )
    throws ServiceFailedException
{
    PrintWriter w = null ;
    try
    {
        w = new PrintWriter( 
                new BufferedWriter(
                    new OutputStreamWriter( new FileOutputStream( digestFile ),
                                             cs ) ) );
    }
    catch ( IOException ioe )
    {
        ResourceBundle msg = getErrorBundle() ;
        String key = "ErrorWritingFile.fmt.txt" ;
        String desc = DProUtil.formatString( msg, key, 
                                             getName(), ioe.getMessage() ) ;
        throw new ServiceFailedException( desc ) ;
    }
    try
    {
        w.println( digest ) ;
    }
    finally
    {
        w.close() ;
    }
}

private static final void
debugPrint( String text )
{
    // Boolean.getBoolean re-reads the system property on every call and is true only when the
    // property is "true", ignoring case.
    if ( Boolean.getBoolean( PROPERTY_DEBUG_CHECKSUM ) )
    {
        text = "[DEBUG Checksum]: " + text ;
        System.err.println( text ) ;
    }
}

/**
 * Synchronized so that concurrent first calls never race on the null check and the assignment.
 */
private static synchronized ResourceBundle
getErrorBundle()
{
    if ( errorMsg == null )
    {
        errorMsg = ResourceBundle.getBundle( MSG ) ;
    }
    return errorMsg ;
}

protected ServiceResults
runServiceImpl( ContainerContext container, Logger logger ) 
    throws ServiceFailedException
{
    debugPrint( "Entering runServiceImpl" ) ;
    ServiceResultsImpl results = 
        new ServiceResultsImpl( createServiceInfo(), container, 0 ) ;

    String alg = (String)getParameter( PARAM_ALGORITHM ) ;
    // The algorithm is the one required parameter; without it nothing is processed.
    if ( alg == null )
    {
        ResourceBundle msg = getErrorBundle() ;
        String key = "NoAlgorithmSpecified.fmt.txt" ;
        String desc = DProUtil.formatString( msg, key, getName() ) ;
        throw new ServiceFailedException( desc ) ;
    }

    MessageDigest md = null ;
    java.util.zip.Checksum checksum = null ;
    // After this if-chain exactly one of checksum and md is non-null, and computeDigestString
    // relies on that to choose its branch.
    if ( ALGORITHM_ADLER32.equals( alg ) )
    {
        checksum = new Adler32() ;
    }
    else if ( ALGORITHM_CRC32.equals( alg ) )
    {
        checksum = new CRC32() ;
    }
    else
    {
        try
        {
            md = MessageDigest.getInstance( alg ) ;
        }
        catch ( NoSuchAlgorithmException nsae )
        {
            ResourceBundle msg = getErrorBundle() ;
            String key = "NoSuchAlgorithm.fmt.txt" ;
            String desc = DProUtil.formatString( msg, key, getName(), alg ) ;
            throw new ServiceFailedException( desc ) ;
        }
    }
    debugPrint( "Algorithm: " + alg ) ;
    
    // For example, "SHA-256" gives ".SHA-256", so input "a.txt" produces "a.txt.SHA-256" next to
    // it.
    String outExt = '.' + alg ;
    int bufSize = getFileIOBufferSize() ;
    // -1 means no configured buffer size.
    if ( bufSize == -1 )
    {
        bufSize = DEFAULT_BUF_SIZE ;
    }
    byte[] buf = new byte[ bufSize ] ;
    Charset cs = Charset.defaultCharset() ;

    // Only individual files add lines here; lists and sets never write to stdout.
    StringBuilder stdout = new StringBuilder() ;

    /* individual input files */
    String[] files = (String[])getParameter( PARAM_FILES ) ;
    String[] filesMakeChecksumFiles = 
        (String[])getParameter( PARAM_FILES_MAKE_CHECKSUM_FILES ) ;
    String[] filesVarNames = (String[])getParameter( PARAM_FILES_VAR_NAMES ) ;
    int count = ( files == null ? 0 : files.length ) ;
    debugPrint( "Individual file count: " + count ) ;
    for ( int i = 0 ; i < count ; i++ )
    {
        // Throws if the path is not a regular file, which aborts the whole run. Digest files
        // already written by earlier iterations are left in place.
        File f = getFileChecked( container, files[i] ) ;
        debugPrint( "... " + (i+1) + ". File: " + files[i] ) ;
        long start = System.nanoTime() ;
        String digestStr = computeDigestString( f, checksum, md, buf ) ;
        debugPrint( "... ... " + alg + " checksum: " + digestStr ) ;
        long time = System.nanoTime() - start ;
        debugPrint( "... ... ... time: " + 
                    DProUtil.nanosToSeconds( time ) ) ;
        // create output checksum file if necessary
        if ( filesMakeChecksumFiles != null && 
             filesMakeChecksumFiles.length > i &&
             Boolean.parseBoolean( filesMakeChecksumFiles[i] ) )
        {
            String outputFileName = files[i] + outExt ;
            // The output name keeps any subdirectory in the input name, so the digest file is
            // written next to its input file.
            File outFile = new File( container.getDirectory(), outputFileName ) ;
            debugPrint( "... ... ... Creating digest file: " + outputFileName ) ;
            createDigestFile( outFile, cs, digestStr ) ;
            results.addOutputFile( outputFileName ) ;
        }
        // add to std output if necessary
        if ( filesVarNames != null && filesVarNames.length > i )
        {
            stdout.append( filesVarNames[i] ).
                   append( '=' ).
                   append( digestStr ).
                   append( '\n' ) ;
        }
    }
    
    /* file lists */
    FileList[] fileLists = (FileList[])getParameter( PARAM_FILE_LISTS ) ;
    count = ( fileLists == null ? 0 : fileLists.length ) ;
    debugPrint( "fileList count: " + count ) ;
    for ( int i = 0 ; i < count ; i++ )
    {
        FileList fl = fileLists[i] ;
        int fileCount = fl.getSize() ;
        for ( int j = 0 ; j < fileCount ; j++ )
        {
            // Unlike individual files, each listed file always produces a digest file and never
            // adds a stdout entry.
            File f = getFileChecked( container, fl.get( j ) ) ;
            debugPrint( "... " + (j+1) + ". File: " + fl.get(j) ) ;
            long start = System.nanoTime() ;
            String digestStr = computeDigestString( f, checksum, md, buf ) ;
            debugPrint( "... ... " + alg + " checksum: " + digestStr ) ;
            long time = System.nanoTime() - start ;
            debugPrint( "... ... ... time: " + 
                        DProUtil.nanosToSeconds( time ) ) ;
            String outputFileName = fl.get( j ) + outExt ;
            File outFile = new File( container.getDirectory(), outputFileName ) ;
            debugPrint( "... ... ... Creating digest file: " + outputFileName ) ;
            createDigestFile( outFile, cs, digestStr ) ;
            results.addOutputFile( outputFileName ) ;
        }
    }

    /* file sets */
    FileSet[] fileSets = (FileSet[])getParameter( PARAM_FILE_SETS ) ;
    count = ( fileSets == null ? 0 : fileSets.length ) ;
    debugPrint( "fileSet count: " + count ) ;
    for ( int i = 0 ; i < count ; i++ )
    {
        FileSet fs = fileSets[i] ;
        // Wraps any evaluation error in a ServiceFailedException that carries the set's ID.
        FileList fl = getMatchingFilesChecked( fs ) ;
        int fileCount = fl.getSize() ;
        for ( int j = 0 ; j < fileCount ; j++ )
        {
            // Names returned by the set are resolved against the container directory, just like
            // the other inputs.
            File f = getFileChecked( container, fl.get( j ) ) ;
            debugPrint( "... " + (j+1) + ". File: " + fl.get(j) ) ;
            long start = System.nanoTime() ;
            String digestStr = computeDigestString( f, checksum, md, buf ) ;
            debugPrint( "... ... " + alg + " checksum: " + digestStr ) ;
            long time = System.nanoTime() - start ;
            debugPrint( "... ... ... time: " + 
                        DProUtil.nanosToSeconds( time ) ) ;
            String outputFileName = fl.get( j ) + outExt ;
            File outFile = new File( container.getDirectory(), outputFileName ) ;
            debugPrint( "... ... ... Creating digest file: " + outputFileName ) ;
            createDigestFile( outFile, cs, digestStr ) ;
            results.addOutputFile( outputFileName ) ;
        }
    }

    debugPrint( "Exiting runServiceImpl" ) ;
    results.setStdout( stdout.toString() ) ;
    return results ;
}

/**
 * Feeds the whole file into the caller's checksum without resetting it first, so the bytes add to
 * any earlier state. Read the result with getValue.
 */
public static void
computeChecksum( File f, java.util.zip.Checksum checksum )
    throws IOException
{
    computeChecksum( f, checksum, null ) ;
}

public static void
computeChecksum( File f, java.util.zip.Checksum checksum, byte[] buf )
    throws IOException
{
    // The stream is opened before the buffer check. Open and read errors propagate as raw
    // IOExceptions here, unlike the MessageDigest overload, which wraps them with a formatted
    // message.
    BufferedInputStream in = new BufferedInputStream( 
                                 new FileInputStream( f ) ) ;

    if ( buf == null )
    {
        buf = new byte[ DEFAULT_BUF_SIZE ] ;
    }

    try
    {
        int count = 0 ;
        while ( ( count = in.read( buf ) ) != -1 )
        {
            checksum.update( buf, 0, count ) ;
        }
    }
    finally
    {
        in.close() ;
    }
}

public static String
computeChecksum( File f, MessageDigest md ) 
    throws IOException
{
    return computeChecksum( f, md, null ) ;
}

/**
 * Feeds the file into md, then calls digest(), which also resets md. It returns lowercase hex with
 * two characters per byte, for example 32 characters for MD5.
 */
public static String
computeChecksum( File f, MessageDigest md, byte[] buf ) 
    throws IOException
{
    BufferedInputStream in = null ;
    try
    {
        in = new BufferedInputStream( new FileInputStream( f ) ) ;
    }
    catch ( IOException ioe )
    {
        ResourceBundle msg = getErrorBundle() ;
        String key = "ErrorReadingFile.fmt.txt" ;
        String desc = DProUtil.formatString( msg, key, SERVICE_NAME, 
                                             ioe.getMessage() ) ;
        throw new IOException( desc ) ;
    }

    if ( buf == null )
    {
        buf = new byte[ DEFAULT_BUF_SIZE ] ;
    }
    try
    {
        int b = 0 ;
        while ( ( b = in.read( buf ) ) != -1 )
        {
            md.update( buf, 0, b ) ;
        }
    }
    catch ( IOException ioe )
    {
        ResourceBundle msg = getErrorBundle() ;
        String key = "ErrorReadingFile.fmt.txt" ;
        String desc = DProUtil.formatString( msg, key, SERVICE_NAME, 
                                             ioe.getMessage() ) ;
        throw new IOException( desc ) ;
    }
    finally
    {
        // Close failures are only printed, so a digest whose bytes were all read is still
        // returned.
        try
        {
            in.close() ;
        }
        catch ( IOException ioe )
        {
            ioe.printStackTrace() ;
        }
    }
    byte[] digest = md.digest() ;
    StringBuilder hexString = new StringBuilder() ;
    for ( int j = 0 ; j < digest.length ; j++ )
    {
        // mask with 0xff to get the unsigned byte value
        int unsigned = 0xff & digest[j] ;
        // Integer.toHexString drops leading zeros, so 0x05 would become "5"; padding it to "05"
        // keeps every byte two characters wide.
        if ( unsigned < 0x10 )
        {
            hexString.append( '0' ) ;
        }
        hexString.append( Integer.toHexString( unsigned ) ) ;
    }
    return hexString.toString() ;
}

/**
 * Dispatches on whichever algorithm object is non-null. A checksum value becomes a decimal string,
 * so getValue 255 gives "255", while a digest becomes hex.
 */
private String
computeDigestString( File f, java.util.zip.Checksum checksum, 
                     MessageDigest md, byte[] buf )
    throws ServiceFailedException 
{
    String digestStr = null ;
    try
    {
        if ( checksum != null )
        {
            // The checksum is shared across all files, so without this reset each value would
            // include the bytes of the files before it.
            checksum.reset() ;
            computeChecksum( f, checksum, buf ) ;
            digestStr = "" + checksum.getValue() ;
        }
        else
        {
            md.reset() ;
            digestStr = computeChecksum( f, md, buf ) ;
        }
    }
    catch ( IOException ioe )
    {
        // Only the message is kept; the IOException cause is not attached.
        throw new ServiceFailedException( ioe.getMessage() ) ;
    }
    return digestStr ;
}

private File
getFileChecked( ContainerContext cc, String fileName )
    throws ServiceFailedException
{
    // Relative names resolve against the container directory. Both directories and missing paths
    // fail the isFile test.
    File f = new File( cc.getDirectory(), fileName ) ; 
    if ( f.isFile() == false )
    {
        ResourceBundle msg = getErrorBundle() ;
        String key = "FileDoesNotExist.fmt.txt" ;
        String desc = DProUtil.formatString( msg, key, 
                                             getName(), f.getAbsolutePath() ) ;
        throw new ServiceFailedException( desc ) ;
    }
    return f ;
}

private FileList
getMatchingFilesChecked( FileSet fs )
    throws ServiceFailedException
{
    try
    {
        return fs.getMatchingFiles() ;
    }
    catch ( Exception e )
    {
        // Some exceptions have a null message, so toString supplies the class name instead.
        String text = e.getMessage() ;
        if ( text == null )
        {
            text = e.toString() ;
        }
        ResourceBundle msg = getErrorBundle() ;
        String key = "ErrorEvaluatingFileSet.fmt.txt" ;
        String desc = DProUtil.formatString( msg, key, 
                                             getName(), fs.getID(), text ) ;
        throw new ServiceFailedException( desc ) ;
    }
}

/**
 * Returns whether the given algorithm is supported.
 */
public static boolean
isSupportedAlgorithm( String algorithm )
{
    // A null name gives false. Otherwise a true result means runServiceImpl will not fail with
    // NoSuchAlgorithm for that name.
    boolean supported = false ;
    if ( algorithm != null )
    {
        if ( ALGORITHM_ADLER32.equals( algorithm ) )
        {
            supported = true ;
        }
        else if ( ALGORITHM_CRC32.equals( algorithm ) )
        {
            supported = true ;
        }
        else
        {
            try
            {
                MessageDigest.getInstance( algorithm ) ;
                supported = true ;
            }
            catch ( NoSuchAlgorithmException nsae )
            {
                supported = false ;
            }
        }
    }
    return supported ;
}
}
