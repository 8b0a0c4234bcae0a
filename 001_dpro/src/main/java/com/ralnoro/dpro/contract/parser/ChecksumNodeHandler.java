/*
 * Prepares and finishes a Checksum service call. handleChildNodes gathers file, fileListRef and
 * fileSetRef children into arrays in the params map. For plain files it also builds two arrays
 * kept in the same order as the files: one holding whether to make a checksum file and one holding
 * an optional result variable. postProcessing then reads the service's stdout as name=value lines
 * and stores each pair as a session variable. Together they let a contract name a variable per
 * file and read the checksum back after the service runs.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.FileList;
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

public class ChecksumNodeHandler extends DefaultInternalServiceNodeHandler {

    /*********************************************
     *  Node and attribute names
     *********************************************/
    private static final String ATTR_FILE = "file";

    /** Name of the optional attribute flagging whether to create a .checksum file.  True by default */
    private static final String ATTR_MAKE_CHECKSUM_FILE = "makeChecksumFile";

    /** Name of the attribute that allows to store results into a variable */
    private static final String ATTR_VARIABLE = "variable";

    /** Constant indicating which type of contract node this handler will handle */
    public static final String HANDLED_NODE_TYPE = "Checksum";

    /*********************************************
     * Methods
     *********************************************/
    public ChecksumNodeHandler() {
        super(HANDLED_NODE_TYPE);
    }

    @Override
    protected void handleChildNodes(List childNodeList, ContractRunner runner,
	    ContractSession session, File contract, SerializableMap params)
	    throws IOException, InvalidContractException {

    	String orig;
        // fileList, fileMakeFileList and fileVarList are created together and get exactly one
        // entry per accepted file child, so index i in each refers to the same file.
        List fileList = null, fileMakeFileList = null, fileVarList = null, fileListList = null, fileSetList = null;
        
        // file list to be passed to service
        for (Iterator i = childNodeList.iterator(); i.hasNext();) {
            Element child = (Element) i.next();
            String name = child.getName();
            if (ATTR_FILE.equals(name)) {
                // A skipped child adds nothing to any of the three parallel lists, which keeps
                // them the same length.
                if (!checkIfAttribute(child, session, contract)) {
                    continue;
                }
                // get the filename
                orig = child.getText();
                String file = session.replaceVariables(orig);
                if (fileList == null) {
                    fileList = new ArrayList(1);
                    fileMakeFileList = new ArrayList(1);
                    fileVarList = new ArrayList(1);
                }
                fileList.add(file);

                // When the attribute is absent the flag stays true; when present, ensureBoolean
                // accepts only a boolean string and otherwise throws InvalidContractException.
                boolean makeChecksumFile = true; // default
                orig = child.getAttributeValue(ATTR_MAKE_CHECKSUM_FILE);

                if (orig != null) {
                    String value = session.replaceVariables(orig);

                    // if specified, value must be true or false; throws
                    // InvalidContractException if something else
                    makeChecksumFile = runner.ensureBoolean(value, ATTR_FILE, ATTR_MAKE_CHECKSUM_FILE, orig);
                }
                // The flag is stored as the string "true" or "false", because the whole array is
                // sent as a String[].
                fileMakeFileList.add(makeChecksumFile + "");

                // Variable name to retrieve result from
                orig = child.getAttributeValue(ATTR_VARIABLE);
                if (orig != null) {
                    // The variable name is checked but not required to exist yet (false), since
                    // the service result will create it.
                    String varName = getVariableNameChecked(orig, false, session, runner, contract);
                    fileVarList.add(varName);
                }
                else {
                    // keep the variable names aligned with the files
                    fileVarList.add(null);
                }
            }
            else if ("fileListRef".equals(name)) {
                if (!checkIfAttribute(child, session, contract)) {
                    continue;
                }
                orig = child.getAttributeValue("refId");
                FileList fl = getFileListChecked(orig, session, runner, contract, true);

                if (fileListList == null) {
                    fileListList = new ArrayList(1);
                }
                fileListList.add(fl);
            }
            else if ("fileSetRef".equals(name)) {
                if (!checkIfAttribute(child, session, contract)) {
                    continue;
                }
                orig = child.getAttributeValue("refId");
                FileSet fs = getFileSetChecked(orig, session, runner, contract, true);

                if (fileSetList == null) {
                    fileSetList = new ArrayList(1);
                }
                fileSetList.add(fs);
            }
        }

        // Adjust the arrays to be sent to the service
        if (fileList != null) {
        	// Files and their properties
            int count = fileList.size();
            String[] array = new String[count];

            // files to process
            array = (String[]) fileList.toArray(array);
            // Example: children file "a.txt" and file "b.txt" with variable="sum" give _files
            // ["a.txt","b.txt"], _filesMakeChecksumFiles ["true","true"] and _filesVarNames
            // [null,"sum"].
            params.put("_files", array);

            // CLOB makeChecksumFiles to same array size (order matches fileList)
            array = new String[count];
            array = (String[]) fileMakeFileList.toArray(array);
            params.put("_filesMakeChecksumFiles", array);

            // CLOB variable names to same array size
            array = new String[count];
            array = (String[]) fileVarList.toArray(array);
            params.put("_filesVarNames", array);

        }

        // Unlike the plain-file branch there is no size check, but the list only exists once an
        // element was added, so it is never empty here.
        if (fileListList != null) {
            int count = fileListList.size();
            FileList[] array = new FileList[count];
            array = (FileList[]) fileListList.toArray(array);
            params.put("_fileLists", array);
        }

        if (fileSetList != null) {
            int count = fileSetList.size();
            FileSet[] array = new FileSet[count];
            array = (FileSet[]) fileSetList.toArray(array);
            params.put("_fileSets", array);
        }

    }

	@Override
	protected void postProcessing(ContractRunner runner,
			ContractSession session, File contract, SerializableMap params,
			DefaultNodeHandlerResults results)
			throws ServiceFailedException, InvalidContractException {

        // Runs after the service has executed; only the stdout of its results is used.
        ServiceResults sr = results.getServiceResults();        
        String stdout = sr.getStdout();
        // Empty or missing stdout sets no variables.
        if (stdout != null && stdout.length() > 0) {
            BufferedReader r = new BufferedReader(new StringReader(stdout));
            String line = null;
            try {
				while ((line = r.readLine()) != null) {
				    
				    // Split happens at the first '=', so "sum=ab=cd" sets variable "sum" to
				    // "ab=cd"; lines with no '=' are ignored.
				    int eq = line.indexOf('=');
				    if (eq > -1) {
				        String varName = line.substring(0, eq);
				        String value = line.substring(eq + 1);
				        session.setVariableValue(varName, value);
				    }
				}
				r.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
        }
	}

}
