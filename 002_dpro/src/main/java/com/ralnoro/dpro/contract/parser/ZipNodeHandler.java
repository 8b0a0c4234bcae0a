/*
 * Converts the Zip node's children into the parameter map for the Zip internal service. Each dir,
 * fileList, fileListRef or fileSetRef child is skipped when its if attribute check fails.
 * Directories fill three parallel lists: path, whether the directory itself is in the entries, and
 * prefix. All three file-list forms become FileList objects stored in one list, with a parallel
 * prefix list. Mappers children are parsed into a shared mapper list. After the loop, non-empty
 * lists are stored as arrays whose indexes line up across the parallel arrays.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileListImpl;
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
 * Handles the process of converting a contract node set to a parameter map to be
 * serviced by the Zip internal service
 */
public class ZipNodeHandler extends DefaultInternalServiceNodeHandler {
	private static final String ATTR_DIR_IN_ENTRIES = "dirInEntries";
	private static final String ATTR_PREFIX = "prefix";

	public ZipNodeHandler() {
		super("Zip");
	}

	/**
	 * Process the child nodes in the Zip contract node.
	 */
	@Override
	protected void handleChildNodes(List childNodeList, ContractRunner runner,
			ContractSession session, File contract, SerializableMap params)
			throws IOException, InvalidContractException {
		// One entry is added to each related list per kept child, so index i means the same
		// directory or file list in every array.
		List dirList = new ArrayList(1);
		List dirInEntryList = new ArrayList(1);
		List dirPrefixList = new ArrayList(1);
		List fileListList = new ArrayList(1);
		List fileListPrefixList = new ArrayList(1);
                // Created lazily; the mappers key is stored only when at least one mapper was
                // parsed.
                List mapperList = null;

		for (Iterator i = childNodeList.iterator(); i.hasNext();) {
			Element elem = (Element) i.next();
			String elemName = elem.getName();
			if ("dir".equals(elemName)) {
				if (!checkIfAttribute(elem, session, contract)) {
					continue;
				}

				String value = session.replaceVariables(elem.getText());
				dirList.add(value);				
				String orig = elem.getAttributeValue(ATTR_DIR_IN_ENTRIES);
				String contentsOnlyStr = session.replaceVariables(orig);
								
				// Left out, the directory is in the entries (Zip's default)
				boolean dirInEntry = (orig == null) || runner.ensureBoolean(contentsOnlyStr,
						getHandledNodeType(), ATTR_DIR_IN_ENTRIES, orig);
				
                                dirInEntryList.add("" + dirInEntry);
                                
                                orig = elem.getAttributeValue(ATTR_PREFIX);
                                String prefix = session.replaceVariables(orig);
                                // A prefix entry is added for every kept dir, whether or not the
                                // attribute is set, so the prefix array stays aligned with _dirs.
                                dirPrefixList.add(prefix);
			} else if ("fileList".equals(elemName)) {
				if (!checkIfAttribute(elem, session, contract)) {
					continue;
				}

				// The inline list is rooted at the container's directory and provider, then filled
				// from this element's children by parseFileListNodes.
				ContainerContext c = getContainer(session,
						getHandledNodeType(), params);
				String root = c.getDirectory();
				String provider = c.getProviderName();

				FileListImpl fl = new FileListImpl(root, provider, null);
				FileListNodeHandler.parseFileListNodes(getHandledNodeType(), fl,
						c, elem, runner, session, contract);
				fileListList.add(fl);
				String orig = elem.getAttributeValue(ATTR_PREFIX);
				// The prefix is recorded right after the list is added, keeping _fileListPrefixes
				// aligned with _fileLists across all three file-list forms.
				fileListPrefixList.add(session.replaceVariables(orig));
			} else if ("fileListRef".equals(elemName)) {
				if (!checkIfAttribute(elem, session, contract)) {
					continue;
				}

				String orig = elem.getAttributeValue("refId");
				FileList fl = getFileListChecked(orig, session, runner,
						contract, true);
				fileListList.add(fl);				
                                orig = elem.getAttributeValue(ATTR_PREFIX);
                                String prefix = session.replaceVariables(orig);
                                fileListPrefixList.add(prefix);
			} else if ("fileSetRef".equals(elemName)) {
				if (!checkIfAttribute(elem, session, contract)) {
					continue;
				}

				String orig = elem.getAttributeValue("refId");
				FileSet fs = getFileSetChecked(orig, session, runner, contract,
						true);
				// A file set is reduced to its matching files, so the service sees every source as
				// a plain FileList.
				FileList fl = fs.getMatchingFiles();
				fileListList.add(fl);				
                                orig = elem.getAttributeValue(ATTR_PREFIX);
                                String prefix = session.replaceVariables(orig);
                                fileListPrefixList.add(prefix);
			} else if ("mappers".equals(elemName)) {
                            // Mappers children are not subject to the if attribute check; every
                            // one is parsed into the same list.
                            if (mapperList == null) {
                                mapperList = new ArrayList(1);
                            }
                            
                            parseMappersNode(elem, runner, session,
                                            contract, mapperList);
			}
		}

                if (!dirList.isEmpty()) {
                        String[] dirs = new String[dirList.size()];
                        dirs = (String[]) (String[]) dirList.toArray(dirs);
                        params.put("_dirs", dirs);

                        // The in-entries flags are stored as strings in an array sized to dirList,
                        // matching one-to-one by index.
                        String[] dirInEntries = new String[dirList.size()];
                        dirInEntries = (String[]) (String[]) dirInEntryList
                                        .toArray(dirInEntries);
                        params.put("_dirsDirInEntries", dirInEntries);

                        if (dirPrefixList.size() > 0) {
                            String[] dirPrefixes = new String[dirPrefixList.size()];
                            dirPrefixes = (String[]) (String[]) dirPrefixList.toArray(dirPrefixes);                            
                            params.put("_dirsPrefixes", dirPrefixes);
                        }
                }

                if (!fileListList.isEmpty()) {
                    FileList[] fileLists = new FileList[fileListList.size()];
                    fileLists = (FileList[]) (FileList[]) fileListList.toArray(fileLists);
                    params.put("_fileLists", fileLists);

                    if (fileListPrefixList.size() > 0) {
                        String[] flPrefixes = new String[fileListPrefixList.size()];
                        flPrefixes = (String[]) (String[]) fileListPrefixList.toArray(flPrefixes);                            
                        params.put("_fileListPrefixes", flPrefixes);
                    }
                }
                
                if (mapperList != null && mapperList.size() > 0) {
                    Mapper[] mappers = new Mapper[mapperList.size()];
                    mappers = (Mapper[]) (Mapper[]) mapperList.toArray(mappers);
                    params.put("mappers", mappers);
                }
	}
}
