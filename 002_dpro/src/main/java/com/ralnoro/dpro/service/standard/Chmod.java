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

/**
 * Runs the external chmod command on the matched files and directories. Returns immediately on
 * Windows.
 */
public class Chmod extends AbstractExternalProcessService
                   implements StandardServiceNames
{
    /** The unique name for each service instance. */
    public static final String SERVICE_NAME = "Chmod";
    
    /** Value for the failIfNoInput parameter. */
    public static final String PARAM_FAIL_IF_NO_INPUT = "failIfNoInput";
    
    /** For internal use. */
    public static final String PARAM_INPUT_FILE_SETS = "_inputFileSets";
    
    /** For internal use. Directory version of
        _inputFileSets. */
    public static final String PARAM_INPUT_DIR_SETS = "_inputDirSets";

    /** For internal use. Specifies the relative
        order of file sets and directory sets. */
    public static final String PARAM_INPUT_ORDER = "_inputOrder";

    /** Value for the command's $mode parameter. */
    public static final String PARAM_MODE = "mode";
    
    /** Value for the optional $preserveACLs parameter.. */
    public static final String PARAM_PRESERVE_OPTIONAL_ACL = "preserveACLs";
    
    /** Value for the optional $recursive parameter. */
    public static final String PARAM_RECURSIVE = "recursive";
    
    /** Value for the PARAM_INPUT_ORDER parameter. */
    public static final int INPUT_ORDER_FILE_SET = 0;

    /** Value for the PARAM_INPUT_ORDER parameter. */
    public static final int INPUT_ORDER_DIR_SET = 1;

    /** Name of the property that may contain an alternate location 
        of the command to execute. */
    public static final String PROPERTY_EXE_LOCATION =
            "com.ralnoro.dpro.service.standard.Chmod.command";
            
    /** Name of ResourceBundle containing messages. */
    private static final String MSG = "com.ralnoro.dpro.service.standard.Chmod";

    
    /**
     * Create a new instance of the Chmod class.
     */
    public Chmod()
    {
        // The command name "chmod" is passed as given to the external process service.
        this("chmod");
    }
    
    
    /**
     * Create a new instance of the Chmod class.
     * 
     * @param command The command to execute.
     */
    public Chmod(String command)
    {
        super(SERVICE_NAME, command);
    }
    
    
    /**
     * Returns the ResourceBundle containing this service's messages.
     */
    protected ResourceBundle getErrorBundle()
    {
        // Not cached here; ResourceBundle.getBundle keeps its own cache.
        return ResourceBundle.getBundle(MSG);
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInternalService()
    {
        // Returns true even though this service launches an external process.
        return true;
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected ServiceResults runServiceImpl(ContainerContext container, 
                                            Logger logger) 
        throws ServiceFailedException
    {
        ServiceResultsImpl results =
            new ServiceResultsImpl(createServiceInfo(), container, 0);
        // Returns return code 0 without reading any parameters, so failIfNoInput and the input
        // order checks never apply on Windows.
        if (DProUtil.osIsWindows()) {
            // Nothing to do on Windows.
            return results;
        }

        // Argument order matters to chmod: options first (-A, -R), then the mode, then the paths.
        List extraArgList = new ArrayList();
        
        // The preserveACLs parameter is mapped to the -A option.
        boolean preserveACLs = 
                getBooleanParameter(PARAM_PRESERVE_OPTIONAL_ACL, false);
        if (preserveACLs) {
            extraArgList.add("-A");
        }
        
        boolean recursive = getBooleanParameter(PARAM_RECURSIVE, false);
        if (recursive) {
            // The recursive option is mapped to the -R option.
            extraArgList.add("-R");
        }
        
        // The next parameter is mandatory and should never be null.
        extraArgList.add((String) getParameter(PARAM_MODE));

        // When this is null, only file sets are processed and directory sets are ignored entirely.
        int[] inputOrder = (int[]) getParameter(PARAM_INPUT_ORDER);
        
        FileSet[] fileSets = (FileSet[]) getParameter(PARAM_INPUT_FILE_SETS);
        DirSet[] dirSets = (DirSet[]) getParameter(PARAM_INPUT_DIR_SETS);
        int fileSetCount = fileSets == null ? 0 : fileSets.length;
        int dirSetCount = dirSets == null ? 0 : dirSets.length;

        List fileArgList = new ArrayList(1);
        
        // Every exception raised here, including the order checks below, is rewrapped with the
        // GettingInputFileList message.
        try {
            // Will throw if the input file set is invalid.
            if (inputOrder == null) {
                // There is no interleaving of file specs and directory specs. 
                // Just process the file sets.
                for (int i=0; i<fileSetCount; i++) {
                    FileList fl = fileSets[i].getMatchingFiles();
                    for (int j=0; j<fl.getSize(); j++) {
                        fileArgList.add(fl.getAbsolute(j));
                    }
                }
            }
            else {
                // Handle the situation where the inputOrder array dictates that
                // we process specific file sets with specific directory sets.
                // Everything needs to be preserved in the order determined by
                // the contents of the inputOrder array which actually 
                // determines the order that the $_file_sets and $_dir_sets 
                // arrays should be accessed and processed as groups.
                
                // Check to make sure the inputOrder array is valid.
                int totalInputsCount = fileSetCount + dirSetCount;
                // Each entry consumes the next set of its kind. Combined with this length check
                // and the per-kind bounds checks, every set is used exactly once. For example, 2
                // file sets and 1 directory set with order {0,1,0} yield fileSets[0], dirSets[0],
                // fileSets[1].
                if (inputOrder.length != totalInputsCount) {
                    ResourceBundle msg = getErrorBundle();
                    String desc = msg.getString(
                            "Error.InvalidOrderArray.fmt.txt");
                    desc = MessageFormat.format(desc, getName(), 
                            "" + inputOrder.length, "" + totalInputsCount);
                    throw new ServiceFailedException(desc);
                }
                
                int order, fileSetPos = 0, dirSetPos = 0;
                FileSet fs;
                FileList fl;
                DirSet ds;
                DirList dl;
                for (int i=0; i<totalInputsCount; i++) {
                    order = inputOrder[i];
                    
                    switch(order) {
                        case INPUT_ORDER_FILE_SET:
                            // Process this file set into the file argument list.
                            if (fileSetPos == fileSetCount) {
                                ResourceBundle msg = getErrorBundle();
                                String desc = msg.getString(
                                        "Error.InvalidOrderItem.fmt.txt");
                                desc = MessageFormat.format(desc, getName(), 
                                        "" + order, "" + i);
                                throw new ServiceFailedException(desc);
                            }
                            fs = fileSets[fileSetPos++];
                            fl = fs.getMatchingFiles();
                            for (int j=0; j<fl.getSize(); j++) {
                                fileArgList.add(fl.getAbsolute(j));
                            }
                            break;
                            
                        case INPUT_ORDER_DIR_SET:
                            // Process this dir set into the file argument list.
                            if (dirSetPos == dirSetCount) {
                                ResourceBundle msg = getErrorBundle();
                                String desc = msg.getString(
                                        "Error.InvalidOrderItem.fmt.txt");
                                desc = MessageFormat.format(desc, getName(), 
                                        "" + order, "" + i);
                                throw new ServiceFailedException(desc);
                            }
                            ds = dirSets[dirSetPos++];
                            dl = ds.getMatchingDirs();
                            for (int j=0; j<dl.getSize(); j++) {
                                fileArgList.add(dl.getAbsolute(j));
                            }
                            break;
                            
                        // Any value other than 0 or 1 is rejected.
                        default: // Should never happen with valid plans.
                            ResourceBundle msg = getErrorBundle();
                            String desc = msg.getString(
                                    "Error.InvalidOrderItem.fmt.txt");
                            desc = MessageFormat.format(desc, getName(), 
                                    "" + order, "" + i);
                            throw new ServiceFailedException(desc);
                    }
                }
            }
        }
        catch (Exception e) {
            ResourceBundle msg = getErrorBundle();
            String desc = msg.getString("Error.GettingInputFileList.fmt.txt");
            String text = e.getMessage();
            if (text == null) {
                text = e.toString();
            }
            desc = MessageFormat.format(desc, text);
            throw new ServiceFailedException(desc, e);
        }
        
        // Add all input file set file names as command line args to chmod.
        int count = fileArgList.size();
        // With no paths, chmod is never started.
        if (count == 0) {
            // There were no input files. This might be okay. On the other
            // hand it might be problematic. It depends on the value of the
            // optional failIfNoInput parameter.
            
            boolean failIfNoInput = true; // Default is true.
            
            // The parameter is a string. Any value other than "true", in any case, turns the
            // failure off; for example "yes" counts as false.
            String failStr = (String) getParameter(PARAM_FAIL_IF_NO_INPUT);
            if (failStr != null) {
                failIfNoInput = Boolean.parseBoolean(failStr);
            }
            if (failIfNoInput) {
                // The default and most common response is to fail the service.
                ResourceBundle msg = getErrorBundle();
                String desc = msg.getString("Error.NoInputFiles.txt");
                throw new ServiceFailedException(desc);
            }
            
            // Otherwise there were zero input files and we were asked to
            // not fail the service because of that condition.
            return results;
        }
        // Paths follow the mode, in the order they were collected.
        for (int i=0; i<count; i++) {
            extraArgList.add(fileArgList.get(i));
        }
        count = extraArgList.size();
        String[] extraArgArray = new String[count];
        extraArgArray = (String[]) extraArgList.toArray(extraArgArray);
        
        // Assemble the command line array starting with the command.
        String[] commandArray = createCommandLineArray(extraArgArray);
        
        // The command runs with the container directory as its working directory.
        File dir = new File(container.getDirectory());
        Map envVars = null;
        Process process = startProcess(commandArray, envVars, true, dir, false);
        
        // Wait for the process to complete.
        int rc = 0;
        try {
            rc = ExternalProcessUtil.waitFor(process, null, null, null, null);
        }
        catch (Exception ie) {
            // The process is destroyed so it is not left running after a failed wait.
            if (process != null) {
                process.destroy();
            }
            String desc = getErrorBundle().getString(
                    "Error.ServiceFailedGeneric.fmt.txt");
            String message = ie.getMessage();
            if (message == null) {
                message = ie.toString();
            }
            desc = MessageFormat.format(desc, message);
            ServiceFailedException sfe = new ServiceFailedException(desc, ie);
            String commandExecuted = 
                    ExternalProcessUtil.createCommandString(commandArray);
            sfe.setCommandExecuted(commandExecuted);
            throw sfe;
        }
        
        // A non-zero exit code is recorded in the results, not thrown here.
        results.setReturnCode(rc);
        // Only the arguments are recorded here, while the failure path records the full command
        // array.
        results.setCommandExecuted(
                ExternalProcessUtil.createCommandString(extraArgArray));
        return results;
    }

}
