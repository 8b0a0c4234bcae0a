package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DirSet;
import com.ralnoro.dpro.common.DirSetImpl;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.FileSetImpl;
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
 * Handler for &lt;Chmod&gt; nodes.
 */
public class ChmodNodeHandler extends DefaultInternalServiceNodeHandler {
    /** Node type handled by this class. */
    public static final String HANDLED_NODE_TYPE = "Chmod";
    private static final String ATTR_DIR_SET = "dirSet";
    private static final String ATTR_DIR_SET_REF = "dirSetRef";
    private static final String ATTR_FILE_SET = "fileSet";
    private static final String ATTR_FILE_SET_REF = "fileSetRef";
    private static final String MSG =
        "com.ralnoro.dpro.contract.parser.ChmodNodeHandler";

    /** ctor */
    public ChmodNodeHandler() {
        super(HANDLED_NODE_TYPE);
    }

    /*
     * Process child nodes- children of the <Chmod> default element
     */
    protected void handleChildNodes(List childNodeList,
                                    ContractRunner runner,
                                    ContractSession session,
                                    File contract,
                                    SerializableMap params)
            throws IOException, InvalidContractException {
        // init variables to be put into params
        List fsList = null;
        List dsList = null;
        // orderList gets one entry per accepted child, 0 for a file set and 1 for a dir set, so a
        // consumer can interleave the two arrays in document order. For example, fileSet, dirSet,
        // fileSetRef gives {0, 1, 0}.
        List orderList = new ArrayList(1);
        // examine each of the child nodes
        for (Iterator i = childNodeList.iterator(); i.hasNext();) {
            Element child = (Element) i.next();
            // get it's name
            String name = child.getName();
            FileSetImpl fileSet = null;
            if (ATTR_FILE_SET.equals(name)) {
                // A child that checkIfAttribute rejects is skipped with no entry in any list,
                // which keeps orderList aligned with the set lists.
                if (!checkIfAttribute(child, session, contract)) continue;
                // Check the container, if not is default, try to get from
                // ContainerContext
                ContainerContext cc = getContainer(session,
                                                   HANDLED_NODE_TYPE, params);
                // The container found for this node supplies both the provider name and the base
                // directory of the new set.
                String providerName = cc.getProviderName();
                String root = cc.getDirectory();
                // alter root if "subdir" is present
                String orig = child.getAttributeValue("subDir");
                if (orig != null) {
                    // replace variables to get subdir
                    String subdir = session.replaceVariables(orig);
                    // Variables in subDir are replaced before it is joined onto the container
                    // directory. Without the attribute, the set is rooted at the container
                    // directory itself.
                    root = this.addSubDir(root, subdir, runner, contract);
                }
                String id = null; // has no ID
                // An inline set has a null id because it is built here rather than looked up by
                // reference.
                fileSet = new FileSetImpl(root, providerName, id);
                // parse all include/exclude childNodes
                FileSetNodeHandler.parseIncludeExcludes(child, runner, session,
                                     contract, getHandledNodeType(), fileSet);
                // add the fileSet to the external list
                if (fsList == null) {
                    fsList = new ArrayList(1);
                }
                // place the object in the list
                fsList.add(fileSet);
                // add a designation of if used a file or dir set from current
                orderList.add(new Integer(0));
            } else if (ATTR_FILE_SET_REF.equals(name)) {
                // check if in choose and not qualified
                if (!checkIfAttribute(child, session, contract)) continue;
                String orig = child.getAttributeValue("refId");
                // A referenced set is added as the lookup returns it, and no subDir or container
                // root is applied to it.
                FileSet fs = this.getFileSetChecked(orig, session, runner, contract, true);
                if (fsList == null) {
                    fsList = new ArrayList(1);
                }
                // place the object in the list
                fsList.add(fs);
                // add a designation of if used a file or dir set from current
                orderList.add(new Integer(0));
            } else if (ATTR_DIR_SET.equals(name)) {
                // check if in choose and not qualified
                if (!checkIfAttribute(child, session, contract)) continue;
                // Check the container, if not is default, try to get from
                // ContainerContext
                ContainerContext cc = getContainer(session,
                                                   getHandledNodeType(), params);
                String providerName = cc.getProviderName();
                String root = cc.getDirectory();
                // alter root if "subdir" is present
                String orig = child.getAttributeValue("subDir");
                if (orig != null) {
                    // replace variables to get subdir
                    String subdir = session.replaceVariables(orig);
                    root = this.addSubDir(root, subdir, runner, contract);
                }
                String id = null; // has no ID
                DirSetImpl dirSet = new DirSetImpl(root, providerName, id);
                // parse all include/exclude childNodes
                FileSetNodeHandler.parseIncludeExcludes(child, runner, session,
                                     contract, getHandledNodeType(), dirSet);
                // add the dirSet to the external list
                if (dsList == null) {
                    dsList = new ArrayList(1);
                }
                // place the object in the list
                dsList.add(dirSet);
                // add a designation of if used a file or dir set from current
                orderList.add(new Integer(1));
            } else if (ATTR_DIR_SET_REF.equals(name)) {
                // check if in choose and not qualified
                if (!checkIfAttribute(child, session, contract)) continue;
                String orig = child.getAttributeValue("refId");
                DirSet ds = this.getDirSetChecked(orig, session, runner,
                                                  contract, true);
                if (dsList == null) {
                    dsList = new ArrayList(1);
                }
                // place the object in the list
                dsList.add(ds);
                // add a designation of if used a file or dir set from current
                orderList.add(new Integer(1));
            }
        }
        // must convert lists into array for param- if not null
        if (fsList != null) {
            int count = fsList.size();
            FileSet[] fsArray = new FileSet[count];
            // toArray fills the presized array and returns it, which is what makes the FileSet[]
            // cast valid.
            fsArray = (FileSet[]) fsList.toArray(fsArray);
            params.put("_inputFileSets", fsArray);
        }
        // set dirSet to param and order array
        if (dsList != null) {
            int count = dsList.size();
            DirSet[] dsArray = new DirSet[count];
            dsArray = (DirSet[]) dsList.toArray(dsArray);
            params.put("_inputDirSets", dsArray);
            // get the order array
            count = orderList.size();
            int[] orderArray = new int[count];
            for (int i = 0; i < count; i++) {
                orderArray[i] = ((Integer) orderList.get(i)).intValue();
            }
            params.put("_inputOrder", orderArray);
        }
    } // end handleChildNodes(..)

    /*
     * Attempt to get the "failIfNoInput" attr set for the default node being handled
     */
    protected void handleExtra(Element node,
                               ContractRunner runner,
                               ContractSession session,
                               File contract, SerializableMap params)
            throws IOException, InvalidContractException {
        // init and get attr
        boolean failIfNoInput = true; // default
        // A missing attribute keeps the default true. The value may hold variables, and
        // ensureBoolean also gets the raw text to report when it is not a boolean.
        String orig = node.getAttributeValue("failIfNoInput");
        if (orig != null) {
            // repl variables and check if boolean
            String value = session.replaceVariables(orig);
            failIfNoInput = runner.ensureBoolean(value, getHandledNodeType(),
                                                 "failIfNoInput", orig);
        }
        // if we require input files and there were no child nodes specifying
        // file sets to chmod
        // - then throw exception if required
        if (failIfNoInput) {
            // Input counts as present if either key exists. Since each key is only put with a
            // non-empty array, this fails only when no file set or dir set child was accepted.
            if (params.get("_inputDirSets") == null) {
                if (params.get("_inputFileSets") == null) {
                    // no input files- error
                    ResourceBundle msg = ResourceBundle.getBundle(MSG);
                    String desc = msg.getString("Error.NoInputFiles.fmt.txt");
                    desc = MessageFormat.format(desc, getHandledNodeType());
                    throw new InvalidContractException(desc, contract);
                }
            }
        }
    } // handleExtra(..)

} // eof
