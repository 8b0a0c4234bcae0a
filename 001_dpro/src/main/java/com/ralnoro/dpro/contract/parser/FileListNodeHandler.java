/*
 * Builds a named list of file names from a fileList element and registers it with the running
 * session. getFileList resolves the container, takes its provider and directory (optionally
 * extended by subDir), and requires an id. It then reads children in document order: a file child
 * adds its substituted text, and an addFromFile child reads a file through a container and adds
 * its lines. Child names other than these two are ignored. Error messages come from a resource
 * bundle named after this class instead of the runner's bundle.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.ContractSyntaxException;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileListImpl;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.jdom.Element;

/**
 * <code>FileListNodeHandler</code> is a class that handles
 * fileList nodes.
 *
 * 
 */
public class FileListNodeHandler extends AbstractActionNodeHandler {

    /**
     * <code>HANDLED_NODE_TYPE</code> is the type of node that this
     * class validates
     */
    public static final String HANDLED_NODE_TYPE = "fileList";
    
    /*
     * Various constant strings for this node and its descendants
     */
    protected static final String ATTR_ID = "id";

    private static final String CHILD_NODE_ADD_FROM_FILE = "addFromFile";
    private static final String CHILD_NODE_FILE = "file";
    
    private static final String ERROR_MSG = 
      "com.ralnoro.dpro.contract.parser.FileListNodeHandler";

    public FileListNodeHandler() {
    	super(HANDLED_NODE_TYPE);
    }
    
    /**
     * Lets a subclass reuse the list-building logic under a different node type.
     */
    protected FileListNodeHandler(String handledNodeType) {
        super(handledNodeType);
    }

    /**
     * A conditional child that fails checkIfAttribute adds nothing. The emptiness check runs on
     * the raw text before substitution, so text that substitutes to an empty string is not caught
     * here.
     */
    protected void doAddFromFile(Element elem, ContractSession session, 
                                 ContractRunner runner, File contract, 
                                 ContainerContext cc, FileListImpl fileList) 
        throws IOException, InvalidContractException {
        if (!checkIfAttribute(elem, session, contract)) {
            return;
        }
        String fileListFile = elem.getText();
        if ((fileListFile == null) || (fileListFile.length() == 0)) {
            ResourceBundle msg = getErrorBundle();
            String desc        = msg.getString("Error.EmptyFromFileSpecified.fmt.txt");
            desc               = MessageFormat.format(desc, getHandledNodeType());
            throw new InvalidContractException(desc, contract);
        }
        fileListFile = session.replaceVariables(fileListFile);

        // The list file is read through the fileList's own container unless this child names
        // another one.
        ContainerContext fileListCont = cc;
        String orig = elem.getAttributeValue("container");
        if (orig != null) {
            fileListCont = getContainerContextChecked(orig, session, runner, 
                                                      contract);
        }
        String charset = null;
        orig = elem.getAttributeValue("characterSet");
        if (orig != null) {
            charset = session.replaceVariables(orig);
        } else {
            // Without a characterSet attribute, the platform default charset decodes the file.
            charset = Charset.defaultCharset().name();
        }
        InputStream in = DProUtil.getFileContents(fileListCont, fileListFile);
        BufferedReader r = new BufferedReader(new InputStreamReader(in, charset));
        try {
            String line = null;
            while ((line = r.readLine()) != null) {
                // Lines are added exactly as read, with no trimming or variable substitution; only
                // empty lines and lines whose first character is "#" are skipped, so " #x" with a
                // leading space is kept.
                if ((line.length() > 0) && !line.startsWith("#")) {
                    fileList.add(line);
                }
            }
        } finally {
            // Closing the BufferedReader also closes the underlying stream returned by
            // getFileContents.
            r.close();
        }
    }

    private ResourceBundle getErrorBundle() {
        return ResourceBundle.getBundle(ERROR_MSG);
    }

    protected FileList getFileList(Element node,
                                   ContractRunner runner,
                                   ContractSession session,
                                   File contract)
        throws RemoteException, ContractSyntaxException, InvalidContractException, IOException {
        String orig = node.getAttributeValue("container");
        ContainerContext cc = getContainerContextChecked(orig, session, runner,
                                                         contract);
            
        String provider = cc.getProviderName();
        String dir = cc.getDirectory();
        orig = node.getAttributeValue("subDir");
        if (orig != null) {
            String subdir = session.replaceVariables(orig);
            dir = addSubDir(dir, subdir, runner, contract);
        }
        String id = node.getAttributeValue(ATTR_ID);
        id = session.replaceVariables(id);
        // The id is checked after substitution, and the list is registered in the session under
        // this id.
        ensureNonNullAttr(id, runner, contract, ATTR_ID);
        
            
        FileListImpl fileList = new FileListImpl(dir, provider, id);
            
        //
        // Now, process any child nodes
        //
        List    childNodes = node.getChildren();
        Iterator childIter = childNodes.iterator();
        while(childIter.hasNext()) {
            Element elem = (Element)childIter.next();
            String  name = elem.getName();
            if (CHILD_NODE_FILE.equals(name)) {
                if (checkIfAttribute(elem, session, contract)) {
                    String file = elem.getText();
                    // As in addFromFile, emptiness is checked before substitution, so only
                    // literally empty text fails.
                    if ((file == null) || (file.length() == 0)){
                        ResourceBundle msg = getErrorBundle();
                        String desc        = msg.getString("Error.EmptyFileSpecified.fmt.txt");
                        desc               = MessageFormat.format(desc, getHandledNodeType());
                        throw new InvalidContractException(desc, contract);
                    }
                    file = session.replaceVariables(file);
                    fileList.add(file);
                }
            } else if (CHILD_NODE_ADD_FROM_FILE.equals(name)){
                doAddFromFile(elem, session, runner, contract, cc, fileList);
            }
        }
        return fileList;
    }
    
    public NodeHandlerResults handleNode(Element node, 
                                         ContractRunner runner,
                                         ContractSession session,
                                         File contract) 
        throws IOException, RemoteException, InvalidContractException,
        NodeHandlerException {
        FileList fileList = getFileList(node, runner, session, contract);
        // The built list is stored in the session, where later nodes find it by id; the returned
        // results carry no data.
        session.addFileList(fileList);
        return new DefaultNodeHandlerResults();
    }
}
