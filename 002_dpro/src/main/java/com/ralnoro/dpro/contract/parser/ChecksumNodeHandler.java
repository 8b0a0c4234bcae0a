package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileListImpl;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.service.ServiceResults;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Class to handle the Checksum service.
 */
public class ChecksumNodeHandler extends DefaultInternalServiceNodeHandler {

    public static final String HANDLED_NODE_TYPE = "Checksum";

    /** The name of the file for which to calculate the checksum. */
    private static final String ATTR_FILE = "file";

    /**
     * Boolean indicating whether or not to create a file with the checksum within the same directory containing
     * the file. If this optional attribute isn't included, the creation of such a file defaults to true.
     */
    private static final String ATTR_MAKE_CHECKSUM_FILE = "makeChecksumFile";

    /** The variable that will contain the checksum, no DPRO variables. */
    private static final String ATTR_VARIABLE = "variable";


    /**
     * Constructor
     */
    public ChecksumNodeHandler() {
        super(HANDLED_NODE_TYPE);
    }

    /**
     * @see com.ralnoro.dpro.contract.parser.DefaultInternalServiceNodeHandler#handleChildNodes(java.util.List,
     *      com.ralnoro.dpro.contract.parser.ContractRunner, com.ralnoro.dpro.controller.ContractSession, java.io.File,
     *      com.ralnoro.dpro.common.SerializableMap)
     */
    @Override
    protected void handleChildNodes(List childNodeList, ContractRunner runner, ContractSession session, File contract, SerializableMap params)
            throws IOException, InvalidContractException {
        // fileList, fileMakeFileList and fileVarList are parallel. They are created together and
        // grow together, so index i describes the same file in all three.
        List fileList = null, fileMakeFileList = null, fileVarList = null, fileListList = null, fileSetList = null;

        for (Iterator i = childNodeList.iterator(); i.hasNext();) {
            Element child = (Element)i.next();
            String name = child.getName();
            if (ATTR_FILE.equals(name)) {
                if (checkIfAttribute(child, session, contract) == false)
                    continue;

                // create the list of Strings to be added later as the _files param to the service. Create two more
                // lists that correspond to the _file list: one with a boolean on whether that file should get a
                // checksum file created, and one with the variables in which to save the checksums.
                String orig = child.getText();
                String file = session.replaceVariables(orig);
                if (fileList == null) {
                    fileList = new ArrayList(1);
                    fileMakeFileList = new ArrayList(1);
                    fileVarList = new ArrayList(1);
                }
                fileList.add(file);

                // whether or not to create a file with the checksum in the same directory as the file
                boolean makeChecksumFile = true;
                // When the attribute is absent, a checksum file is made.
                orig = child.getAttributeValue(ATTR_MAKE_CHECKSUM_FILE);
                if (orig != null) {
                    String value = session.replaceVariables(orig);
                    makeChecksumFile = runner.ensureBoolean(value, ATTR_FILE, ATTR_MAKE_CHECKSUM_FILE, orig);
                }
                // The flag is stored as the text "true" or "false" because it is sent as a
                // String[] param.
                fileMakeFileList.add("" + makeChecksumFile);

                // the variable into which to save the checksum info
                orig = child.getAttributeValue(ATTR_VARIABLE);
                if (orig != null) {
                    String varName = getVariableNameChecked(orig, false, session, runner, contract);
                    fileVarList.add(varName);
                } else {
                    // A null entry keeps the variable list aligned with _files when no variable is
                    // named.
                    fileVarList.add(null);
                }
            } else if ("fileList".equals(name)) {
                if (checkIfAttribute(child, session, contract) == false)
                    continue;

                // get all the information related to the fileList, where the user described the root and all
                // include/excludes rather than listing each file individually
                ContainerContext c = getContainer(session, getHandledNodeType(), params);
                String root = c.getDirectory();
                String provider = c.getProviderName();
                FileListImpl fl = new FileListImpl(root, provider, null);
                FileListNodeHandler.parseFileListNodes(getHandledNodeType(), fl, c, child, runner, session, contract);

                // add to the list of FileLists to be added later as the _fileLists param to the service
                if (fileListList == null)
                    fileListList = new ArrayList(1);
                fileListList.add(fl);
            } else if ("fileListRef".equals(name)) {
                if (checkIfAttribute(child, session, contract) == false)
                    continue;

                // add to the list of FileLists to be added later as the _fileLists param to the service
                String orig = child.getAttributeValue("refId");
                FileList fl = getFileListChecked(orig, session, runner, contract, true);
                if (fileListList == null)
                    fileListList = new ArrayList(1);
                fileListList.add(fl);
            } else if ("fileSetRef".equals(name)) {
                if (checkIfAttribute(child, session, contract) == false)
                    continue;

                // add to the list of FileSets to be added later as the _fileSets param to the service
                String orig = child.getAttributeValue("refId");
                FileSet fs = getFileSetChecked(orig, session, runner, contract, true);
                if (fileSetList == null)
                    fileSetList = new ArrayList(1);
                fileSetList.add(fs);
            }
        }

        // at this point we've gathered all the files and/or file lists that the user specified; add them all
        // as params to the service.

        // add all the Strings to be added as the _files param to the service. Lets
        // also add the two lists that correspond exactly to the _file list but which
        // that allow a boolean to set indicating whether or not a checksum file gets
        // created and whether or not there's a variable to catch the checksum
        if (fileList != null) {
            // No size check is needed here, since these lists exist only after a file has been
            // added.
            int count = fileList.size();
            String[] array = new String[count];
            array = (String[])fileList.toArray(array);
            params.put("_files", array);
            // Each param gets its own array. Reusing one would let toArray overwrite contents
            // already put into params.
            array = new String[count];
            array = (String[])fileMakeFileList.toArray(array);
            params.put("_filesMakeChecksumFiles", array);
            array = new String[count];
            array = (String[])fileVarList.toArray(array);
            params.put("_filesVarNames", array);
        }

        // add all the file lists
        if (fileListList != null) {
            // As with the files, this list is non-null only after an entry was added.
            int count = fileListList.size();
            FileList[] array = new FileList[count];
            array = (FileList[])fileListList.toArray(array);
            params.put("_fileLists", array);
        }

        // add all the file sets
        if (fileSetList != null) {
            int count = fileSetList.size();
            FileSet[] array = new FileSet[count];
            array = (FileSet[])fileSetList.toArray(array);
            params.put("_fileSets", array);
        }
    }

    /**
     * Creates the specified variables with the values returned in stdout. The format should be varName=value
     *
     * @see
     * com.ralnoro.dpro.contract.parser.DefaultInternalServiceNodeHandler#postProcessing(com.ralnoro.dpro.contract.parser.ContractRunner
     * , com.ralnoro.dpro.controller.ContractSession, java.io.File,
     * com.ralnoro.dpro.common.SerializableMap,
     * com.ralnoro.dpro.contract.parser.DefaultNodeHandlerResults)
     */
    @Override
    protected void postProcessing(ContractRunner runner, ContractSession session, File contract, SerializableMap params, DefaultNodeHandlerResults results)
            throws ServiceFailedException, InvalidContractException {
        ServiceResults sr = results.getServiceResults();
        String stdout = sr.getStdout();

        // if the service output contains any var names/values, put those in the session
        if (stdout != null && stdout.length() > 0) {
            BufferedReader r = new BufferedReader(new StringReader(stdout));
            String line = null;
            try {
                // readLine accepts \n, \r or \r\n line ends, so a trailing carriage return never
                // ends up in a value.
                while ((line = r.readLine()) != null) {
                    // Only the first '=' splits the line: "sum=a=b" sets variable "sum" to "a=b".
                    // Lines without '=' are skipped, and "=x" yields an empty variable name.
                    int eq = line.indexOf('=');
                    if (eq > -1) {
                        String varName = line.substring(0, eq);
                        String value = line.substring(eq + 1);
                        // The variable names are taken as the service printed them, not from the
                        // contract's attributes.
                        session.setVariableValue(varName, value);
                    }
                }
                r.close();
            } catch (IOException ioe) {
                // we should never get an exception when reading from a String
                ioe.printStackTrace();
            }
        }
    }

}
