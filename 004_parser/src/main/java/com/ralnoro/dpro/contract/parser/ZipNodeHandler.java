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

import org.jdom2.Element;

/**
 * The <code>ZipNodeHandler</code> class is responsible for handling Zip
 * nodes within a DPRO contract.
 *
 * <p><b>node parameters</b></p>
 *
 * <p>All of the parameters are optional.</p>
 *
 * <blockquote>
 * <table border='1'>
 *  <tr>
 *		<td><b>node</b></td>
 *		<td><b>description</b></td>
 *  </tr>
 *  <tr>
 *		<td><code>&lt;dir&gt;</code></td>
 *		<td>The node specifies the relative directory pathname for files that
 *		will be archived into the target archive file. The
 *		<code>dirInEntries</code> attribute controls whether to create
 *		directories in the entry names and the <code>prefix</code>
 *		attribute supplies an entry name prefix.</td>
 *  </tr>
 *  <tr>
 *		<td><code>&lt;fileListRef&gt;</code></td>
 *		<td>This node can reference a previously identified list of
 *      filenames. The id of the file list is specified by the
 *      <code>refId</code> attribute.</td>
 *  </tr>
 *  <tr>
 *		<td><code>&lt;fileSetRef&gt;</code></td>
 *		<td>This node can reference a previously identified file set.
 *      The id of the file set is specified by the <code>refId</code>
 *      attribute.</td>
 *  </tr>
 *  <tr>
 *		<td><code>&lt;fileList&gt;</code></td>
 *		<td>This node can be used to define a list of filenames
 *      to be archived.
 *   </td>
 *  </tr>
 *  <tr>
 *		<td><code>&lt;mappers&gt;</code></td>
 *		<td>This optional node can use mappers to map
 *		file pathnames in the input directories to entry names in the
 *		resulting archive file.</td>
 *  </tr>
 * </table>
 * </blockquote>
 *
 * <p><b>parameters added to the Map</b></p>
 *
 * <blockquote>
 * <table border='1'>
 *  <tr>
 *		<td><b>parameter</b></td>
 *		<td><b>description</b></td>
 *  </tr>
 *   <tr>
 *      <td><code>_dirs</code></td>
 *      <td>An array of directory pathnames containing files to be archived.
 * 			This parameter, which will be set only if at least one
 *		<code>&lt;dir&gt;</code> node was specified, is an array that
 *		contains the names of dir identified by the  <code>&lt;dir&gt;</code> nodes
 *		in the contract.</td>
 *  </tr>
 *  <tr>
 *      <td><code>_dirsDirInEntries</code></td>
 *      <td>An array of Boolean values, stored as strings, to control
 *		inclusion of directories in entry names. The array is specified
 *		with one entry for each <code>&lt;dir&gt;</code> specified in the
 *		contract. This parameter will be set only if at least one
 *		<code>&lt;dir&gt;</code> node was specified.</td>
 *  </tr>
 *  <tr>
 *      <td><code>_dirsPrefixes</code></td>
 *      <td>An array of prefixes to be prepended to the entry names, one for
 *		each <code>&lt;dir&gt;</code> node. This parameter will be
 * 		set only if at least one <code>&lt;dir&gt;</code> node was
 *		specified.</td>
 *   </tr>
 *  <tr>
 *      <td><code>_fileLists</code></td>
 *      <td>This parameter, which will be set only if at least one
 *		<code>&lt;fileList&gt;</code>, <code>&lt;fileListRef&gt;</code> or
 *		<code>&lt;fileSetRef&gt;</code> node was specified, is an array of
 *		the file lists identified by those nodes in the contract.</td>
 *  </tr>
 *  <tr>
 *      <td><code>_fileListPrefixes</code></td>
 *      <td>An array of prefixes to be prepended to the entry names, one for
 *		each <code>&lt;fileListRef&gt;</code> or
 *		<code>&lt;fileSetRef&gt;</code> node.</td>
 *   </tr>
 *   <tr>
 *      <td><code>mappers</code></td>
 *      <td>This parameter is an array comprising objects of
 *		<code>Mapper</code> class.</td>
 *   </tr>
 * </table>
 * </blockquote>
 */

public class ZipNodeHandler extends DefaultInternalServiceNodeHandler
{
	private static final String ATTR_DIR_IN_ENTRIES = "dirInEntries";
	private static final String ATTR_PREFIX = "prefix";

    public ZipNodeHandler()
    {
        super("Zip");
    }

    
    
    @Override
    protected void handleChildNodes(List childNodeList, ContractRunner runner,
            ContractSession session, File contract, SerializableMap params)
            throws IOException, InvalidContractException
	    {
		// The three dir lists gain exactly one entry per accepted dir element, and the two
		// file-list lists one entry per accepted list. The stored arrays therefore line up by
		// index.
		List dirList = new ArrayList(1);
 		List dirInEntryList = new ArrayList(1);
		List dirPrefixList = new ArrayList(1);
		List fileListList = new ArrayList(1);
		List fileListPrefixList = new ArrayList(1);
		List mapperList = null;

		Iterator i = childNodeList.iterator();
		while (i.hasNext())
		{
			Element elem = (Element) i.next();
			String elemName = elem.getName();
			if ("dir".equals(elemName))
			{
		   		// When checkIfAttribute returns false, the element is skipped before anything is
		   		// added. None of the parallel lists grows, so they stay aligned.
		   		if (!checkIfAttribute(elem, session, contract))
					continue;

				String value = session.replaceVariables(elem.getText());
				dirList.add(value);

		   		// The variable-replaced text is checked as a boolean. The raw attribute text is
		   		// passed as well. The result is stored as "true" or "false".
		   		String orig = elem.getAttributeValue(ATTR_DIR_IN_ENTRIES);
		   		String contentsOnlyStr = session.replaceVariables(orig);
		   		boolean dirInEntry = runner.ensureBoolean(contentsOnlyStr,
		   				getHandledNodeType(), ATTR_DIR_IN_ENTRIES, orig);
		   		dirInEntryList.add(dirInEntry+"");

		   		// A prefix entry is added for every dir even when the attribute is absent, so
		   		// _dirsPrefixes matches _dirs by index.
		   		orig = elem.getAttributeValue(ATTR_PREFIX);
		   		String prefix = session.replaceVariables(orig);
				dirPrefixList.add(prefix);
			}
			else if ("fileList".equals(elemName))
			{
				if (!checkIfAttribute(elem, session, contract))
					continue;

				// An inline file list is rooted at this node's container directory and provider.
				ContainerContext c = getContainer(session, getHandledNodeType(),
        				params);
				String root = c.getDirectory();
				String provider = c.getProviderName();
   			 	FileListImpl fl = new FileListImpl(root, provider, null);
				FileListNodeHandler.parseFileListNodes(getHandledNodeType(),
						fl, c, elem, runner, session, contract);
				fileListList.add(fl);
				// An inline fileList has no prefix, so null is stored as a placeholder to keep
				// prefix indexes aligned with _fileLists.
				fileListPrefixList.add(null);
			}
			else if ("fileListRef".equals(elemName))
			{
				if (!checkIfAttribute(elem, session, contract))
				    continue;

				// The refId is passed as written, without variable replacement here.
				String orig = elem.getAttributeValue("refId");
				FileList fl = getFileListChecked(orig, session, runner,
						contract, true);
				fileListList.add(fl);
		   		orig = elem.getAttributeValue(ATTR_PREFIX);
		   		String prefix = session.replaceVariables(orig);
				fileListPrefixList.add(prefix);
			}
			else if ("fileSetRef".equals(elemName))
			{
				if (!checkIfAttribute(elem, session, contract))
				    continue;

				String orig = elem.getAttributeValue("refId");
				FileSet fs = getFileSetChecked(orig, session, runner,
						contract, true);
				// The file set is turned into its matching-files list here, so _fileLists carries
				// only FileList objects and a reader cannot tell a set from a list.
				FileList fl = fs.getMatchingFiles();

				fileListList.add(fl);
		   		orig = elem.getAttributeValue(ATTR_PREFIX);
		   		String prefix = session.replaceVariables(orig);
				fileListPrefixList.add(prefix);
			}
			else if ("mappers".equals(elemName))
			{
				// Several mappers elements all add to one shared list, in document order.
				if (mapperList == null)
					mapperList = new ArrayList(1);
				parseMappersNode(elem, runner, session, contract, mapperList);
            }
        }

		if (!dirList.isEmpty())
		{
			String[] dirs = new String[dirList.size()];
			dirs = (String[]) dirList.toArray(dirs);
			params.put("_dirs", dirs);

			// The array is sized from dirList, which is safe because dirInEntryList always has the
			// same length.
			String[] dirInEntrys = new String[dirList.size()];
			dirInEntrys = (String[]) dirInEntryList.toArray(dirInEntrys);
			params.put("_dirsDirInEntries", dirInEntrys);

			// This check always passes once dirList is non-empty, because each dir adds one prefix
			// entry.
			if (dirPrefixList.size() > 0)
			{
			    String[] dirPrefixes = new String[dirPrefixList.size()];
			    dirPrefixes = (String[])dirPrefixList.toArray(dirPrefixes);
			    params.put("_dirsPrefixes", dirPrefixes);
			}
		}

		if (!fileListList.isEmpty())
		{
			FileList[] fileLists = new FileList[fileListList.size()];
			fileLists = (FileList[]) fileListList.toArray(fileLists);
			params.put("_fileLists", fileLists);

			// This check always passes once fileListList is non-empty, because each entry has a
			// matching prefix or a null placeholder.
			if (fileListPrefixList.size() > 0)
			{
				String[] flPrefixes = new String[fileListPrefixList.size()];
				flPrefixes = (String[])fileListPrefixList.toArray(flPrefixes);
				params.put("_fileListPrefixes", flPrefixes);
			}
		}

		if (mapperList != null && mapperList.size() > 0)
		{
			Mapper[] array = new Mapper[mapperList.size()];
			array = (Mapper[]) mapperList.toArray(array);
			params.put("mappers", array);
		}
	    }
}
