/*
 * Runs the system chmod command on files and directories chosen by file sets and dir sets,
 * starting in the container directory. runServiceImpl builds the arguments in this order: optional
 * -A and -R flags, the mode parameter, then absolute paths expanded from the sets. The paths are
 * optionally interleaved by an order array. It then starts the process, waits for it and records
 * its exit code. On Windows it returns empty results without running anything. If no paths result,
 * it fails unless failIfNoInput parses as something other than true.
 */
package com.ralnoro.dpro.service.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.DirList;
import com.ralnoro.dpro.common.DirSet;
import com.ralnoro.dpro.common.ExternalProcessUtil;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.dpro.service.ServiceResultsImpl;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Logger;

public class Chmod extends AbstractExternalProcessService
    implements StandardServiceNames
{
public static final String SERVICE_NAME = "Chmod" ;

/**
 * Read as a String; when the parameter is absent, the service fails on empty input.
 */
public static final String PARAM_FAIL_IF_NO_INPUT = "failIfNoInput" ;
public static final String PARAM_INPUT_FILE_SETS = "_inputFileSets" ;
public static final String PARAM_INPUT_DIR_SETS = "_inputDirSets" ;
/**
 * Each entry is 0 (take the next file set) or 1 (take the next dir set), consumed left to right.
 */
public static final String PARAM_INPUT_ORDER = "_inputOrder" ;
public static final String PARAM_MODE = "mode" ;
public static final String PARAM_PRESERVE_OPTIONAL_ACL = "preserveACLs" ;
public static final String PARAM_RECURSIVE = "recursive" ;

public static final int INPUT_ORDER_FILE_SET = 0 ;
public static final int INPUT_ORDER_DIR_SET = 1 ;

public static final String PROPERTY_EXE_LOCATION = 
    "com.ralnoro.dpro.service.standard.Chmod.command" ;
    
private static final String MSG = "com.ralnoro.dpro.service.standard.Chmod" ;


public
Chmod()
{
    // Uses the bare command name "chmod".
    this( "chmod" ) ;
}

public
Chmod( String command )
{
    super( SERVICE_NAME, command ) ;
}

@Override
protected ResourceBundle
getErrorBundle()
{
    // Looked up on each call; ResourceBundle.getBundle keeps its own cache.
    return ResourceBundle.getBundle( MSG ) ;
}

@Override
public boolean
isInternalService()
{
    return true ;    // service is implemented in native Java code
}

/**
 * Performs the core of the service operation.  Should be implemented 
 * by internal services.
 */
@Override
protected ServiceResults
runServiceImpl( ContainerContext container, Logger logger )
    throws ServiceFailedException
{
    ServiceResultsImpl results = 
        new ServiceResultsImpl( createServiceInfo(), container, 0 ) ;

    // Returns results with return code 0 and no command recorded.
    if ( DProUtil.osIsWindows() )
    {
        // Can't run on Windows, just return, no code should be running here
        // if the service is running on Windows.
        return results ;
    }

    // The order matters: the flags come first, then the mode, then the paths appended later.
    List extraArgList = new ArrayList() ;
    
    if ( getBooleanParameter( PARAM_PRESERVE_OPTIONAL_ACL, false ) )
    {
        extraArgList.add( "-A" ) ;
    }
    
    if ( getBooleanParameter( PARAM_RECURSIVE, false ) )
    {
        extraArgList.add( "-R" ) ;
    }
    
    // The mode string is passed verbatim and is not validated here.
    extraArgList.add( (String)getParameter( PARAM_MODE ) ) ;

    /* File or directory sets - both __forms__ of the input file/dir specifications.
     * Since the files are directly sent as input to the chmod command, the logic
     * to figure what the parent dir is, etc. is not needed - if the inputs
     * are not directories or files, the chmod command will fail anyway.
     */
    int[] inputOrder = (int[])getParameter( PARAM_INPUT_ORDER ) ;
    FileSet[] fileSets = (FileSet[])getParameter( PARAM_INPUT_FILE_SETS ) ;
    DirSet[] dirSets = (DirSet[])getParameter( PARAM_INPUT_DIR_SETS ) ;
    int fileSetCount = ( fileSets == null ? 0 : fileSets.length ) ;
    int dirSetCount = ( dirSets == null ? 0 : dirSets.length ) ;

    List fileArgList = new ArrayList( 1 ) ;
    
    // Expand the file and directory sets into a list of filenames for 
    // the chmod program
    try
    {
        // Without an order array only the file sets are expanded, and any dir sets are ignored.
        if ( inputOrder == null )
        {
            // Add all the files from each FileSet
            for ( int i = 0 ; i < fileSetCount ; i++ )
            {
                FileList fl = fileSets[i].getMatchingFiles() ;
                for ( int j = 0 ; j < fl.getSize() ; j++ )
                {
                    fileArgList.add( fl.getAbsolute( j ) ) ;
                }
            }
        }
        else
        {
            int             totalInputsCount = fileSetCount + dirSetCount ;
            String          desc ;
            ResourceBundle  msg ;
            // For example, 2 file sets and 1 dir set need exactly 3 order entries.
            if ( inputOrder.length != totalInputsCount )
            {
                msg = getErrorBundle() ;
                desc = msg.getString( "Error.InvalidOrderArray.fmt.txt" ) ;
                desc = MessageFormat.format( desc, 
                                             getName(), 
                                             "" + inputOrder.length, 
                                             "" + totalInputsCount ) ;
                throw new ServiceFailedException( desc ) ;
            }
            // Separate cursors into each array, so file sets and dir sets are each used in their
            // own array order.
            int fileSetPos = 0 ;
            int dirSetPos = 0 ;
            for ( int i = 0 ; i < totalInputsCount ; i++ )
            {
                // For example, order {1,0,0} with one dir set and two file sets lists the
                // directory paths first, then the paths from both file sets.
                int temp = inputOrder[i] ;
                switch ( temp )
                {
                    case INPUT_ORDER_FILE_SET:
                        // There are more 0 entries than file sets.
                        if ( fileSetPos == fileSetCount )
                        {
                            msg = getErrorBundle() ;
                            desc = msg.getString( 
                                "Error.InvalidOrderItem.fmt.txt" ) ;
                            desc = MessageFormat.format( desc, 
                                        getName(), "" + temp, "" + i ) ;
                            throw new ServiceFailedException( desc ) ;
                        }
                        FileSet fs = fileSets[fileSetPos++] ;
                        FileList fl = fs.getMatchingFiles() ;
                        for ( int j = 0 ; j < fl.getSize() ; j++ )
                        {
                            fileArgList.add( fl.getAbsolute( j ) ) ;
                        }
                        break ;
                    case INPUT_ORDER_DIR_SET:
                        if ( dirSetPos == dirSetCount )
                        {
                            msg = getErrorBundle() ;
                            desc = msg.getString( 
                                "Error.InvalidOrderItem.fmt.txt" ) ;
                            desc = MessageFormat.format( desc, 
                                        getName(), "" + temp, "" + i ) ;
                            throw new ServiceFailedException( desc ) ;
                        }
                        DirSet ds = dirSets[dirSetPos++] ;
                        DirList dl = ds.getMatchingDirs() ;
                        for ( int j = 0 ; j < dl.getSize() ; j++ )
                        {
                            fileArgList.add( dl.getAbsolute( j ) ) ;
                        }
                        break ;
                    default:
                        msg = getErrorBundle() ;
                        desc = msg.getString( 
                                "Error.InvalidOrderItem.fmt.txt" ) ;
                        desc = MessageFormat.format( desc, 
                                    getName(), "" + temp, "" + i ) ;
                        throw new ServiceFailedException( desc ) ;
                }
            }
        }
    }
    catch ( Exception e )
    {
        ResourceBundle msg = getErrorBundle() ;
        String desc = msg.getString( "Error.GettingInputFileList.fmt.txt" ) ;
        String text = e.getMessage() ;
        if ( text == null ) text = e.toString() ;
        desc = MessageFormat.format( desc, text ) ;
        throw new ServiceFailedException( desc, e ) ;
    }

    int count = fileArgList.size() ;
    if ( count == 0 )
    {
        String desc ;
        ResourceBundle msg ;
        boolean failIfNoInput = true ;
        String failStr = (String)getParameter( PARAM_FAIL_IF_NO_INPUT ) ;
        if ( failStr != null )
        {
            // Any value other than "true" (ignoring case) turns the empty-input failure off; the
            // empty results are then returned.
            failIfNoInput = Boolean.parseBoolean( failStr ) ;
        }
        if ( failIfNoInput )
        {
            msg = getErrorBundle() ;
            desc = msg.getString( "Error.NoInputFiles.txt" ) ;
            throw new ServiceFailedException( desc ) ;
        }
        return results ;
    }

    // Add to the end of the 'main' list
    for ( int i = 0 ; i < count ; i++ )
    {
        extraArgList.add( fileArgList.get( i ) ) ;
    }
    
    count = extraArgList.size() ;
    String[] extraArgArray = new String[ count ] ;
    extraArgArray = (String[])extraArgList.toArray( extraArgArray ) ;
    
    // The inherited createCommandLineArray combines the configured command with the argument
    // array.
    String[] commandArray = createCommandLineArray( extraArgArray ) ;
    File dir = new File( container.getDirectory() ) ; // service's home dir
    Map envVars = null ;
    
    Process p = startProcess( commandArray, envVars, 
                              true,
                              dir, 
                              false
                               ) ;

    int rc = 0 ;
    try
    {
        rc = ExternalProcessUtil.waitFor( p, null, null,
                                          null, null  ) ;
    }
    catch ( Exception ie )
    {
        // The process is destroyed so it does not keep running after the wait fails.
        if ( p != null )
        {
            p.destroy() ;
        }
        String desc = getErrorBundle().getString( "Error.ServiceFailedGeneric.fmt.txt" ) ;
        String text = ie.getMessage() ;
        if ( text == null )
        {
            text = ie.toString() ;
        }
        desc = MessageFormat.format( desc, text ) ;
        // Carries the full command string so the failure can be traced to the exact invocation.
        ServiceFailedException sfe = new ServiceFailedException( desc, ie ) ;
        String commandExecuted = ExternalProcessUtil.createCommandString( commandArray ) ;
        sfe.setCommandExecuted( commandExecuted ) ;
        throw sfe ;
    }

    // A non-zero chmod exit code is not raised as an exception; callers read it from the results.
    results.setReturnCode( rc ) ;
    // Records only the argument array (flags, mode and paths), whereas the failure path records
    // the full commandArray.
    results.setCommandExecuted( ExternalProcessUtil.createCommandString( extraArgArray ) ) ;
    return results ;
}
}
