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

import org.jdom2.Element;

/**
 * The <code>XsltNodeHandler</code> class is responsible for handling
 * Xslt nodes within a DPRO contract.
 *
 * <p><b>node parameters</b></p>
 *
 * <blockquote>
 * <table border='1'>
 *  <tr>
 *		<td><b>node</b></td>
 *		<td><b>description</b></td>
 *  </tr>
 *  <tr>
 *		<td><code>&lt;fromDir&gt;</code></td>
 *		<td>This node specifies the relative path of a directory that contains
 *		files to be transformed by the XSLT filter.</td>
 *  </tr>
 *  <tr>
 *		<td><code>&lt;fromFile&gt;</code></td>
 *		<td>This node specifies the relative path of a file to be transformed
 *		by the XSLT filter.</td>
 *  </tr>
 *  <tr>
 *		<td><code>&lt;fromFileList&gt;</code></td>
 *		<td>This node specifies the id of a file list
 *      defined in the contract. The files contained
 *		in the referenced file list will be transformed by the XSLT filter.</td>
 *  </tr>
 *   <tr>
 *		<td><code>&lt;fromFileSet&gt;</code></td>
 *		<td>This node specifies the id of a file set
 *      defined in the contract. The files contained
 *		in the file set will be transformed by the XSLT filter.</td>
 *  </tr>
 *  <tr>
 *		<td><code>&lt;toFile&gt;</code></td>
 *		<td>This node specifies the path to use for writing the output
 *		XML. The file name can contain variables.</td>
 *  </tr>
 *  <tr>
 *		<td><code>&lt;toDir&gt;</code></td>
 *		<td>This node specifies the path to use for writing the output
 *		XML files. This path can contain variables.</td>
 *  </tr>
 *  <tr>
 *		<td><code>&lt;xslt&gt;</code></td>
 *		<td>This node specifies the XSLT stylesheet (can include variables).
 *		</td>
 *  </tr>
 *  <tr>
 *		<td><code>&lt;param&gt;</code></td>
 *		<td>This node specifies the name and either a value or a location
 *		for parameters that need to be passed to the XSLT stylesheet.
 *		</td>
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
 *  <tr>
 *		<td><code>toDir</code></td>
 *		<td>The output directory.</td>
 *  </tr>
 *  <tr>
 *		<td><code>toFile</code></td>
 *		<td>The output XML file to create during the XSLT transform.</td>
 *  </tr>
 *  <tr>
 *		<td><code>xslt</code></td>
 *		<td>The XSLT stylesheet for transforming the input file(s).</td>
 *  </tr>
 *  <tr>
 *		<td><code>paramList</code></td>
 *		<td>The list of name-value pairs for parameters that need to be
 *		passed to the XSLT stylesheet. For a <code>location</code> the value
 *		is the absolute file path. This parameter is set only
 *		if at least one <code>&lt;param&gt;</code> node was
 *		specified.</td>
 *  </tr>
 *  <tr>
 *		<td><code>_inputOrderArray</code></td>
 *		<td>This parameter is an array specifying the order in which the input
 *		from directories (<code>&lt;fromDir&gt;</code>),
 *		input files (<code>&lt;fromFile&gt;</code>),
 *		input file lists (<code>&lt;fromFileList&gt;</code>), and
 *		input file sets (<code>&lt;fromFileSet&gt;</code>) is gathered.</td>
 *  </tr>
 *  <tr>
 *		<td><code>_inputFromDirs</code></td>
 *		<td>This parameter, which will be set only if at least one
 *		<code>&lt;fromDir&gt;</code> node was specified, is an array that
 *		contains the names of directories identified by the
 *		<code>&lt;fromDir&gt;</code> nodes in the contract.</td>
 *  </tr>
 *  <tr>
 *		<td><code>_inputFromFiles</code></td>
 *		<td>This parameter, which will be set only if at least one
 *		<code>&lt;fromFile&gt;</code> node was specified, is an array that
 *		contains the names of files identified by the <code>&lt;fromFile&gt;
 *		</code> nodes in the contract.</td>
 *  </tr>
 *  <tr>
 *		<td><code>_inputFromFileLists</code></td>
 *		<td>This parameter, which will be set only if at least one
 *		<code>&lt;fromFileList&gt;</code> node was specified, is an array of
 *		the file lists identified by the
 *		<code>&lt;fromFileList&gt;</code> nodes in the contract.</td>
 *  </tr>
 *  <tr>
 *		<td><code>_inputFromFileSets</code></td>
 *		<td>This parameter, which will be set only if at least one
 *		<code>&lt;fromFileSet&gt;</code> node was specified, is an array of
 *		the file sets identified by the <code>&lt;fromFileSet&gt;
 *		</code> nodes in the contract.</td>
 *  </tr>
 *  </table>
 * </blockquote>
 */

public class XsltNodeHandler extends DefaultInternalServiceNodeHandler
{
    /**
     * Element names for the four input kinds. Each kind also has a fixed code in _inputOrderArray:
     * fromDir 0, fromFile 1, fromFileList 2, fromFileSet 3.
     */
    private static final String PARAM_FROM_DIR = "fromDir";
    private static final String PARAM_FROM_FILE = "fromFile";
    private static final String PARAM_FROM_FILE_LIST = "fromFileList";
    private static final String PARAM_FROM_FILE_SET = "fromFileSet";

    public XsltNodeHandler()
    {
	super("Xslt");
    }

    
    /**
     * Inputs are gathered into one list per kind, and inputOrderList records each input's kind
     * code in document order. A reader walks the order array and takes the next entry from the
     * matching per-kind array. For example, fromFile, fromDir, fromFile gives order [1, 0, 1], two
     * _inputFromFiles entries and one _inputFromDirs entry. toDir, toFile and xslt keep only their
     * last occurrence.
     */
    @Override
    protected void handleChildNodes(List childNodeList, ContractRunner runner,
	    ContractSession session, File contract, SerializableMap params)
	    throws IOException, InvalidContractException
    {
	// name-value pairs for the stylesheet
	List paramList = null;

	// input specifications
	List fromDirList = null;
	List fromFileList = null;
	List fromFileListList = null;
	List fromFileSetList = null;

	// allocate space to hold the order indicators supplied in the contract
	List inputOrderList = new ArrayList(1);

	Iterator i = childNodeList.iterator();
	while (i.hasNext())
	{
	    Element elem = (Element) i.next();
	    String elemName = elem.getName();

	    if (elemName.equals(PARAM_FROM_DIR))	// input directory
	    {
		String value = session.replaceVariables(elem.getText());
		if (fromDirList == null)
		    fromDirList = new ArrayList(1);
		fromDirList.add(value);
		// The code is appended in the same step as the list entry. Adding to one without the other
		// would misalign the order array with the per-kind arrays.
		inputOrderList.add(new Integer(0));
	    }
	    else if (elemName.equals(PARAM_FROM_FILE))	// input file
	    {
		String value = session.replaceVariables(elem.getText());
		if (fromFileList == null)
		    fromFileList = new ArrayList(1);
		fromFileList.add(value);
		inputOrderList.add(new Integer(1));
	    }
	    else if (elemName.equals(PARAM_FROM_FILE_LIST))	// input file list
	    {
		// The file list id is passed as written, while fromDir and fromFile text is
		// variable-replaced first.
		String orig = elem.getText();
		if (fromFileListList == null)
		    fromFileListList = new ArrayList(1);
 		FileList fl = getFileListChecked(orig, session, runner,
			contract, true);
		fromFileListList.add(fl);
		inputOrderList.add(new Integer(2));
	    }	    
	    else if (elemName.equals(PARAM_FROM_FILE_SET))	// input file set
	    {
		String orig = elem.getText();
		if (fromFileSetList == null)
		    fromFileSetList = new ArrayList(1);
 		FileSet fs = getFileSetChecked(orig, session, runner,
			contract, true);
		fromFileSetList.add(fs);
		inputOrderList.add(new Integer(3));
	    }	    
	    else if (elemName.equals("toDir"))		// output directory
	    {
		String value = session.replaceVariables(elem.getText());
		params.put(elemName, value);	
	    }
	    else if (elemName.equals("toFile"))		// output file name
	    {
		String value = session.replaceVariables(elem.getText());
		params.put(elemName, value);	
	    }
	    else if (elemName.equals("xslt"))		// XSLT file
	    {
		String value = session.replaceVariables(elem.getText());
		params.put(elemName, value);
	    }	    
	    else if (elemName.equals("param"))		// name-value pair (param)
	    {
		String name = elem.getAttributeValue("name");
		name = session.replaceVariables(name);

		String value = elem.getAttributeValue("value");
		// When both value and location are given, value is used and location is ignored.
		if (value != null)		// value attribute specified for param
		{
		    value = session.replaceVariables(value);
		
		    // paramList is flat, with the name at even indexes and its value at the following odd
		    // index. For example, a=1 followed by b given by location yields [a, 1, b, <absolute
		    // path of b>].
		    if (paramList == null)
			paramList = new ArrayList(2);  
		    paramList.add(name);
		    paramList.add(value);
		}
		else			// value attribute not specified, check location
		{
		    String loc = elem.getAttributeValue("location");
		    // A param with neither a value nor a location attribute is rejected, with the message
		    // formatted using the node type.
		    if (loc == null)
		    {
			ResourceBundle msg = runner.getErrorBundle();
			String desc = msg.getString("Error.ValueOrLocation.fmt.txt");
			desc = MessageFormat.format(desc,getHandledNodeType());
			throw new InvalidContractException(desc);
		    }
		    loc = session.replaceVariables(loc);
		    // The location is made absolute against this node's container. Any failure while
		    // resolving it is rethrown as InvalidContractException tied to the contract.
		    ContainerContext cont = getContainer(session,getHandledNodeType(),params);
		    try
		    {
		    	loc = cont.getAbsoluteFilePath(loc);
		    }
		    catch (Exception e)
		    {
		        throw new InvalidContractException(contract,e);
		    }
		    if (paramList == null)
			paramList = new ArrayList(2);
			// Both adds run whether or not the list was just created; only the allocation is under
			// the null check. Adding them as a pair keeps names and values alternating.
			paramList.add(name);		                
		    paramList.add(loc);
		}
	    }	    
	}

	// input from directory parameter
	if (fromDirList != null)
	{
	    // Each per-kind array is stored only when at least one element of that kind appeared. A
	    // reader must treat a missing key as an empty input.
	    String[] dirs = new String[fromDirList.size()];
	    dirs = (String[]) fromDirList.toArray(dirs);
	    params.put("_inputFromDirs", dirs);
	}

	// input from file parameter
	if (fromFileList != null)
	{
	    String[] files = new String[fromFileList.size()];
	    files = (String[]) fromFileList.toArray(files);
	    params.put("_inputFromFiles", files);
	}

	// input from file list parameter
	if (fromFileListList != null)
	{
	    FileList[] fl = new FileList[fromFileListList.size()];
	    fl = (FileList[]) fromFileListList.toArray(fl);
	    params.put("_inputFromFileLists", fl);
	}
	
	// input from file set parameter
	if (fromFileSetList != null)
	{
	    FileSet[] fs = new FileSet[fromFileSetList.size()];
	    fs = (FileSet[]) fromFileSetList.toArray(fs);
	    params.put("_inputFromFileSets", fs);
	}
    
	// create an input order array
	int intCount = inputOrderList.size();
	int[] ints = new int[intCount];
	for (int index=0; index<intCount; index++)
	    ints[index] = ((Integer) inputOrderList.get(index)).intValue();
	// save the order array
	params.put("_inputOrderArray", ints);

	// name-value pair list parameter
	if (paramList != null && paramList.size() > 0)
	{
	    String[] paramArray = new String[paramList.size()];
	    paramArray = (String[]) paramList.toArray(paramArray);
	    params.put("paramList", paramArray);
	}
    }
}
