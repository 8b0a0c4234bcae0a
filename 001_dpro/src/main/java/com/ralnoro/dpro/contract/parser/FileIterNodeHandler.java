package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.DirSet;
import com.ralnoro.dpro.common.FileCollection;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.jdom.Element;

/**
 * <p><code>FileIterNodeHandler</code> is a class that handles 
 * fileIter nodes.
 * </p>
 * 
 */
public class FileIterNodeHandler extends AbstractActionNodeHandler {
    
    public final static String HANDLED_NODE_TYPE = "fileIter";
    /*
     * Names of attributes 
     */
    private final static String ATTR_DIR_LIST  = "dirList";
    private final static String ATTR_DIR_SET   = "dirSet";
    private final static String ATTR_FILE_LIST = "fileList";
    private final static String ATTR_FILE_SET  = "fileSet";
    private final static String ATTR_FULL_PATHS = "fullPaths";
    private final static String ATTR_VARIABLE   = "variable";
        
    /**
     * Creates a new <code>FileIterNodeHandler</code> instance.
     *
     */
    public FileIterNodeHandler() {
        super(HANDLED_NODE_TYPE);
    }

    /**
     * Overridable so a subclass can supply its own results type for the same parsing.
     */
    protected NodeHandlerResults 
        createNodeHandlerResults(String variable, 
                                 FileCollection fc, 
                                 boolean fullPaths) {

        return new FileIterNodeHandlerResults(variable, fc, fullPaths);
    }

    /**
     * Fails if id, the second source attribute, is present, naming both attributes in the error.
     */
    private void ensureUnspecified(String id, String type1, 
                                   String type2, ContractRunner runner,
                                   File contract)
        throws InvalidContractException {           
        if (id != null) {
            ResourceBundle msg = runner.getErrorBundle();
            String desc        = msg.getString("Error.CannotSpecifyBoth.fmt.txt");
            desc               = MessageFormat.format(desc, type1, 
                                                      type2, 
                                                      getHandledNodeType());
            throw new InvalidContractException(desc, contract);
        }
    }
    

    /**
     * <code>handleNode</code> performs processing associated with the node
     * this class handles.
     * @param node an <code>Element</code> that contains the node being handled
     * @param runner a <code>ContractRunner</code> that is running the contract
     * @param session a <code>ContractSession</code> associated with the running
     * contract
     * @param contract a <code>File</code> that is the contract being executed.
     * @return a <code>NodeHandlerResults</code> containing the results of the
     * processing for this node
     * @exception IOException if an error occurs
     * @exception InvalidContractException if an error occurs
     */
    public NodeHandlerResults handleNode(Element node, 
                                         ContractRunner runner,
                                         ContractSession session,
                                         File contract) 
        throws IOException, RemoteException, InvalidContractException, 
        NodeHandlerException {

        /*
         * Get the stuff that is common for all of the options
         */
        String variable = node.getAttributeValue(ATTR_VARIABLE);
        // Not checked for null here.
        variable = session.replaceVariables(variable);
        
        FileCollection fc = null;

        String fileListID = node.getAttributeValue(ATTR_FILE_LIST);
        String fileSetID = node.getAttributeValue(ATTR_FILE_SET);
        String dirListID = node.getAttributeValue(ATTR_DIR_LIST);
        String dirSetID = node.getAttributeValue(ATTR_DIR_SET);
        // Exactly one of fileList, fileSet, dirList and dirSet is allowed. Each branch tests only
        // the attributes after its own, so every pair is checked once. Having none is an
        // AttributeMissing error listing all four.
        if (fileListID != null) {
            ensureUnspecified(fileSetID, ATTR_FILE_LIST, ATTR_FILE_SET, 
                              runner, contract);
            ensureUnspecified(dirListID, ATTR_FILE_LIST, ATTR_DIR_LIST, 
                              runner, contract);
            ensureUnspecified(dirSetID, ATTR_FILE_LIST, ATTR_DIR_SET, 
                              runner, contract);
            // Source ids are passed unsubstituted; the checked getters receive the session.
            fc = getFileListChecked(fileListID, session, runner, contract, true);
        } else if (fileSetID != null) {
            ensureUnspecified(dirListID, ATTR_FILE_SET, ATTR_DIR_LIST, 
                              runner, contract);
            ensureUnspecified(dirSetID, ATTR_FILE_SET, ATTR_DIR_SET, 
                              runner, contract);
            FileSet fs = getFileSetChecked(fileSetID, session, runner, contract, true);
            // For sets, the matches are taken now, and iteration walks this collection.
            fc = fs.getMatchingFiles();
        } else if (dirListID != null) {
            ensureUnspecified(dirSetID, ATTR_DIR_LIST, ATTR_DIR_SET, 
                              runner, contract);
            fc = getDirListChecked(dirListID, session, runner, contract, true);
        } else if (dirSetID != null) {
            DirSet ds = getDirSetChecked(dirSetID, session, runner, contract, true);
            fc = ds.getMatchingDirs();
        } else {
            ResourceBundle msg = runner.getErrorBundle();
            String desc        = msg.getString("Error.AttributeMissing.fmt.txt");
            String attr = ATTR_FILE_LIST + "/" + 
                ATTR_FILE_SET + "/" + ATTR_DIR_LIST + "/" +
                ATTR_DIR_SET;

            desc               = MessageFormat.format(desc, attr, 
                                                      getHandledNodeType());
            throw new InvalidContractException(desc, contract);
        }       
                                                        
        //
        // Now, get fullPaths, if present
        //
        boolean fullPaths = false;
        // Defaults to false, which yields collection.get values instead of getAbsolute.
        String fullPathsStr = node.getAttributeValue(ATTR_FULL_PATHS);
        if (fullPathsStr != null) {
            String temp = session.replaceVariables(fullPathsStr);
            fullPaths = runner.ensureBoolean(temp, getHandledNodeType(), 
                                             ATTR_FULL_PATHS, fullPathsStr);
        }

        NodeHandlerResults res = createNodeHandlerResults(variable, fc, fullPaths);
        return res;
    }

    /**
     * <p>Name:        FileIterNodeHandlerResults</p>
     * <p>Description: This class implements node handler results for
     *                 for a fileIter node.</p>
     * 
     * 
     */
    static class FileIterNodeHandlerResults extends DefaultNodeHandlerResults {
        /**
         * Fixed at construction; each iteration reads from the same collection.
         */
        private String variable;
        private FileCollection collection;
        private boolean fullPaths;

        /**
         * Creates a new <code>FileIterNodeHandlerResults</code> instance.
         *
         * @param variable a <code>String</code> naming the iteration variable
         * @param fc a <code>FileCollection</code> that will be used to generate values
         * for the variable
         */
        public FileIterNodeHandlerResults(String variable, FileCollection fc,
        		boolean fullPaths) {
            this.variable = variable;
            this.collection = fc;
            this.fullPaths = fullPaths;
        }
    
        /**
         * <code>getShouldParseChilren</code> is called by the contract
         * file executor to determine the control flow.  This class's
         * version decides if it should continue by doing the following:
         * <ol>
         * <li>The iteration number is used to get a get a file name from the
         * file collection
         * <li>That name is used to set the named value
         * <li>Returns a true if there are any more values to process
         *
         * @param iter an <code>int</code> which is the iteration number
         * @param s a <code>ContractSession</code> which is the current contract session
         * @return a <code>boolean</code> which is true if processing should 
         * continue
         * @exception InvalidContractException if an error occurs
         */
        public boolean getShouldParseChildren(ContractSession s, 
                                              int iter) 
            throws InvalidContractException {
            // iter counts from 1. With a collection of size 3, calls 1 to 3 set the variable to
            // entries 0 to 2 and return true. Call 4 returns false and leaves the variable at the
            // last value.
            iter--;
            boolean shouldParse = false;
            if (iter < collection.getSize()) {
            	String    value        = fullPaths?collection.getAbsolute(iter):collection.get(iter);
                s.setVariableValue(variable, value);
                shouldParse = true;
            }
            return shouldParse;

        }
    }

}
