/*
 * Turns the Xslt node's children into the parameter map for the Xslt internal service. There are
 * four input kinds: fromDir, fromFile, fromFileList and fromFileSet. Each kind is collected in its
 * own list, while inputOrderList records a code from 0 to 3 for every input, keeping the order in
 * which inputs of different kinds appeared. The output and stylesheet children toDir, toFile and
 * xslt go straight into params. Each param child adds a name and either a value or a location
 * resolved to an absolute path. After the loop the lists become arrays stored under fixed keys.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.jdom.Element;

/**
 * Handles the process of converting a contract node set to a 
 * parameter map to be serviced by the Xslt internal
 * service
 */
public class XsltNodeHandler extends DefaultInternalServiceNodeHandler {
    private static final String PARAM_FROM_DIR = "fromDir";
    private static final String PARAM_FROM_FILE = "fromFile";
    private static final String PARAM_FROM_FILE_LIST = "fromFileList";
    private static final String PARAM_FROM_FILE_SET = "fromFileSet";

    public XsltNodeHandler() {
        super("Xslt");
    }

    /**
     * Process the child nodes in the Xslt contract node.
     */
    @Override
    protected void handleChildNodes(List childNodeList, ContractRunner runner,
            ContractSession session, File contract, SerializableMap params)
            throws IOException, InvalidContractException {

        // Per-kind lists are created lazily, so a missing kind produces no params entry; the order
        // list is always created because its array is always stored.
        List paramList = null;
        List fromDirList = null;
        List fromFileList = null;
        List fromFileListList = null;
        List fromFileSetList = null;
        // Example: children fromFile a, fromDir d, fromFile b give _inputFromFiles [a, b],
        // _inputFromDirs [d] and _inputOrderArray [1, 0, 1].
        List inputOrderList = new ArrayList(1);        

        for (Iterator i = childNodeList.iterator(); i.hasNext();) {
            Element elem = (Element) i.next();
            String elemName = elem.getName();
            if (elemName.equals(PARAM_FROM_DIR)) {
                String value = session.replaceVariables(elem.getText());
                
                if (fromDirList == null) {
                    fromDirList = new ArrayList(1);
                }
                
                fromDirList.add(value);
                inputOrderList.add(new Integer(0));
            } else if (elemName.equals(PARAM_FROM_FILE)) {
                String value = session.replaceVariables(elem.getText());                                
                                
                if (fromFileList == null) {
                    fromFileList = new ArrayList(1);
                }
                
                fromFileList.add(value);
                inputOrderList.add(new Integer(1));                
            } else if (elemName.equals(PARAM_FROM_FILE_LIST)) {
                // The text is not substituted here; the raw reference goes to getFileListChecked,
                // which resolves it.
                String orig = elem.getText();
                
                if (fromFileListList == null) {
                    fromFileListList = new ArrayList(1);
                }
                
                FileList fl = getFileListChecked(orig, session, runner, contract, true);
                fromFileListList.add(fl);
                inputOrderList.add(new Integer(2));
            } else if (elemName.equals(PARAM_FROM_FILE_SET)) {
                String orig = elem.getText();
                
                if (fromFileSetList == null) {
                    fromFileSetList = new ArrayList(1);
                }
		
		FileSet fs = getFileSetChecked(orig, session, runner, contract, true);
		fromFileSetList.add(fs);
                inputOrderList.add(new Integer(3));                
            } else if (elemName.equals("toDir")) {
                String value = session.replaceVariables(elem.getText());
                params.put(elemName, value);
            } else if (elemName.equals("toFile")) {
                String value = session.replaceVariables(elem.getText());
                params.put(elemName, value);
            } else if (elemName.equals("xslt")) {
                String value = session.replaceVariables(elem.getText());
                params.put(elemName, value);
            } else if (elemName.equals("param")) {
                String name = elem.getAttributeValue("name");
                name = session.replaceVariables(name);
                String value = elem.getAttributeValue("value");
                
                // A value attribute takes precedence; location is consulted only when value is
                // absent, and having neither is a contract error.
                if (value != null) {
                    value = session.replaceVariables(value);
                    
                    if (paramList == null) {
                        paramList = new ArrayList(2);
                    }
                    
                    paramList.add(name);
                    paramList.add(value);
                } else {
                    String loc = elem.getAttributeValue("location");
                    
                    if (loc == null) {
                        ResourceBundle msg = runner.getErrorBundle();
                        String desc = msg.getString("Error.ValueOrLocation.fmt.txt");
                        desc = MessageFormat.format(desc, getHandledNodeType());
                        
                        throw new InvalidContractException(desc);
                    }

                    loc = session.replaceVariables(loc);
                    
                    /* try to parse the absolute file path */
                    ContainerContext cont =
                        getContainer(session, getHandledNodeType(), params);
                    
                    try {
                        loc = cont.getAbsoluteFilePath(loc);
                    } catch (Exception e) {
                        throw new InvalidContractException(contract, e);
                    }
                    
                    if (paramList == null) {
                        paramList = new ArrayList(2);
                    }
                    
                    // paramList is flat, alternating name and value, so entry 2k is a name and
                    // entry 2k+1 its value or absolute path.
                    paramList.add(name);
                    paramList.add(loc);    
                }                
            }
        }
        
        /* convert our various lists to arrays if necessary */
        
        if (fromDirList != null) {
            String[] dirs = new String[fromDirList.size()];
            dirs = (String[])(String[])fromDirList.toArray(dirs);
            params.put("_inputFromDirs", dirs);
        }
        
        if (fromFileList != null) {
            String[] files = new String[fromFileList.size()];
            files = (String[])(String[])fromFileList.toArray(files);
            params.put("_inputFromFiles", files);            
        }
        
        if (fromFileListList != null) {
            FileList[] fl = new FileList[fromFileListList.size()];
            fl = (FileList[])(FileList[])fromFileListList.toArray(fl);
            params.put("_inputFromFileLists", fl);
        }        
	
	if (fromFileSetList != null) {
            FileSet[] fs = new FileSet[fromFileSetList.size()];
            fs = (FileSet[])(FileSet[])fromFileSetList.toArray(fs);
            params.put("_inputFromFileSets", fs);
        }        
        
        // The Integer codes are unboxed into a primitive int array, which is stored even when it
        // is empty.
        int intCount = inputOrderList.size();
        int[] ints = new int[intCount];
        
        for (int idx = 0; idx < intCount; idx++) {
            ints[idx] = ((Integer) inputOrderList.get(idx)).intValue();
        }
        
        params.put("_inputOrderArray", ints);                
        
        // paramList is only created when a pair is added, so once non-null it always holds at
        // least one name and value.
        if (paramList != null && paramList.size() > 0) {
            String[] paramArray = new String[paramList.size()];
            paramArray = (String[]) (String[])paramList.toArray(paramArray);
            params.put("paramList", paramArray);
        }
    }
}
