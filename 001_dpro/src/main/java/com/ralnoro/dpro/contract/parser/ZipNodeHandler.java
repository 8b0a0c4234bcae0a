/*
 * Gathers the child nodes of a zip contract node into the node's parameter map. handleChildNodes
 * walks the children once. For each accepted dir, fileListRef or fileSetRef element it resolves
 * session variables and appends the values to parallel lists, and mappers elements are parsed into
 * a shared mapper list. After the loop each non-empty list is copied into an array under a fixed
 * key in params. Element order is kept, so index i of _dirs, _dirsDirInEntries and _dirsPrefixes
 * all describe the same dir element.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.Mapper;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Handles <zip>...</zip> contract nodes.  This node serves as a container for
 * zero or more dir, fileListRef, fileSetRef and mappers nodes.
 */
public class ZipNodeHandler extends DefaultInternalServiceNodeHandler {
    private static final String ATTR_DIR_IN_ENTRIES = "dirInEntries";
    private static final String ATTR_PREFIX = "prefix";

    public ZipNodeHandler() {
        super("Zip");
    }

    /**
     * Elements with any other name fall through the if-chain and add nothing. A kind with no
     * accepted children writes no key into params at all, so readers of params must treat a
     * missing key as empty.
     */
    protected void handleChildNodes(List childNodeList,
                                    ContractRunner runner,
                                    ContractSession session,
                                    File contract,
                                    SerializableMap params)
            throws IOException, InvalidContractException {
        // Manage <dir> nodes..
        List dirList = new ArrayList(1);
        // Grows in step with dirList, holding one "true" or "false" string per accepted dir.
        List dirInEntryList = new ArrayList(1);
        // Holds whatever replaceVariables returns for each dir's prefix attribute, one entry per
        // accepted dir, so it always has the same length as dirList.
        List dirPrefixList = new ArrayList(1);

        // Manage <fileListRef> and <fileSetRef> nodes...
        List fileListList = new ArrayList(1);
        // Holds one prefix per entry in fileListList, covering both fileListRef and fileSetRef
        // elements, so the two lists stay aligned by index.
        List fileListPrefixList = new ArrayList(1);

        // Manage <mappers> nodes...
        List<Mapper> mapperList = null;
        // mapperList stays null unless a <mappers> node is found.

        // Now put all of the child nodes into the node's parameters...
        Iterator iterator = childNodeList.iterator();
        while (iterator.hasNext()) {
            Element elem = (Element) iterator.next();
            String elemName = elem.getName();
            if ("dir".equals(elemName)) {
                // An element rejected here is skipped before any list is touched, which keeps the
                // three dir lists the same length.
                if (!checkIfAttribute(elem, session, contract))
                    continue;

                String value = session.replaceVariables(elem.getText());
                dirList.add(value);

                String orig = elem.getAttributeValue(ATTR_DIR_IN_ENTRIES);
                String contentsOnlyStr = session.replaceVariables(orig);
                // The attribute text goes through variable substitution first. The raw value, the
                // node type and the attribute name are passed in alongside it.
                boolean dirInEntry = runner.ensureBoolean(contentsOnlyStr,
                                                          getHandledNodeType(),
                                                          ATTR_DIR_IN_ENTRIES,
                                                          orig);
                // The boolean is stored as text because the dir parameters are saved as String
                // arrays.
                dirInEntryList.add("" + dirInEntry);

                orig = elem.getAttributeValue(ATTR_PREFIX);
                String prefix = session.replaceVariables(orig);
                dirPrefixList.add(prefix);
            } else if ("fileListRef".equals(elemName)) {
                if (!checkIfAttribute(elem, session, contract))
                    continue;

                String orig = elem.getAttributeValue("refId");
                FileList fl = getFileListChecked(orig,
                                                 session,
                                                 runner,
                                                 contract,
                                                 true);
                fileListList.add(fl);
                orig = elem.getAttributeValue(ATTR_PREFIX);
                String prefix = session.replaceVariables(orig);
                fileListPrefixList.add(prefix);
            } else if ("fileSetRef".equals(elemName)) {
                if (!checkIfAttribute(elem, session, contract))
                    continue;

                String orig = elem.getAttributeValue("refId");
                FileSet fs = getFileSetChecked(orig,
                                               session,
                                               runner,
                                               contract,
                                               true);
                // A fileSetRef is turned into its matching files at parse time and stored as a
                // FileList. It therefore shares one array and one prefix list with fileListRef
                // entries. For example, a fileListRef A followed by a fileSetRef B yields
                // _fileLists [A, files matched by B].
                FileList fl = fs.getMatchingFiles();
                fileListList.add(fl);
                orig = elem.getAttributeValue(ATTR_PREFIX);
                String prefix = session.replaceVariables(orig);
                fileListPrefixList.add(prefix);
            } else if ("mappers".equals(elemName)) {
                // Allocate the mapperList object if necessary..
                if (mapperList == null)
                    mapperList = new ArrayList<Mapper>(1);
                // Each mappers node appends into the same list, so mappers from several nodes are
                // merged in document order.
                parseMappersNode(elem, runner, session, contract, mapperList);
            }
        }

        // Save the <dir> nodes' parameters...
        if (!dirList.isEmpty()) {
            String[] dirs = new String[dirList.size()];
            dirs = (String[]) dirList.toArray(dirs);
            params.put("_dirs", dirs);

            // Sized from dirList, which works because dirInEntryList received exactly one entry
            // per dir.
            String[] dirInEntrys = new String[dirList.size()];
            dirInEntrys = (String[]) dirInEntryList.toArray(dirInEntrys);
            params.put("_dirsDirInEntries", dirInEntrys);

            if (dirPrefixList.size() > 0) {
                String[] dirPrefixes = new String[dirPrefixList.size()];
                dirPrefixes = (String[]) dirPrefixList.toArray(dirPrefixes);
                params.put("_dirsPrefixes", dirPrefixes);
            }
        }

        // Save the <fileListRef> and <fileSetRef> nodes' parameters...
        if (!fileListList.isEmpty()) {
            FileList[] fileLists = new FileList[fileListList.size()];
            fileLists = (FileList[]) fileListList.toArray(fileLists);
            params.put("_fileLists", fileLists);

            if (fileListPrefixList.size() > 0) {
                String[] flPrefixes =
                        new String[fileListPrefixList.size()];
                flPrefixes = (String[]) fileListPrefixList.toArray(flPrefixes);
                params.put("_fileListPrefixes", flPrefixes);
            }
        }

        // Save the <mappers> nodes' parameters...
        if (mapperList != null && mapperList.size() > 0) {
            // Mappers are only written when at least one mappers node added an entry. The key has
            // no leading underscore, unlike the other keys.
            Mapper[] array = new Mapper[mapperList.size()];
            array = (Mapper[]) mapperList.toArray(array);
            params.put("mappers", array);
        }
    }
}
