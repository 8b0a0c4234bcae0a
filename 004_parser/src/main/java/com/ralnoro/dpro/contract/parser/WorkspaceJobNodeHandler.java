package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

/**
 * The <code>WorkspaceJobNodeHandler</code> class is responsible for handling
 * WorkspaceJob nodes within a DPRO contract.
 *
 * <p><b>node parameters</b></p>
 *
 * <p>The following parameters can be specified for a WorkspaceJob node.</p>
 *
 * <blockquote>
 * <table border='1'>
 *  <tr>
 *      <td><b>node</b></td>
 *      <td><b>description</b></td>
 *  </tr>
 *  <tr>
 *      <td><code>&lt;sasFile&gt;</code></td>
 *      <td>This node specifies the relative path of a SAS
 *  program file to submit to the SAS workspace to run.</td>
 *  </tr>
 *  <tr>
 *      <td><code>&lt;sasCode&gt;</code></td>
 *      <td>This node specifies the SAS macro and/or data step
 *  statements to submit to the SAS workspace server to execute.</td>
 *  </tr>
 * </table>
 * </blockquote>
 *
 * <p><b>parameters added to the Map</b></p>
 *
 * <blockquote>
 * <table border='1'>
 *  <tr>
 *    <td><b>parameter</b></td>
 *    <td><b>description</b></td>
 *  </tr>
 *  <tr>
 *    <td><code>sasFile</code></td>
 *    <td>The relative path of a SAS program file to submit to the SAS
 *    workspace to run.  This parameter is added only if a
 *    <code>&lt;sasFile&gt;</code> element is specified.</td>
 *  </tr>
 *  <tr>
 *      <td><code>sasFileContainer</code></td>
 *      <td>This overrides the parent container for the
 *      <code>sasFile</code>.  This parameter is added only if the
 *	<code>container</code> attribute is specified in the
 *	<code>&lt;sasFile&gt;</code> element.</td>
 *  </tr>
 *  <tr>
 *    <td><code>sasFileCharset</code></td>
 *    <td>The character encoding (such as <code>UTF-8</code>) used for the
 *    sasFile.  This parameter is added only if <code>characterSet</code>
 *    attribute is specified in the <code>&lt;sasFile&gt;</code> element.
 *    </td>
 *  </tr>
 *  <tr>
 *    <td><code>sasCode</code></td>
 *    <td>The SAS macro and/or data step statements to submit to the SAS
 *    workspace to run.  This parameter is added only if a
 *    <code>&lt;sasCode&gt;</code> element is specified.</td>
 *  </tr>
 * </table>
 * </blockquote>
 */

public class WorkspaceJobNodeHandler extends DefaultInternalServiceNodeHandler
{
    public WorkspaceJobNodeHandler()
    {
        super("WorkspaceJob");
    }


    /**
     * Each child element is handled by its name and other names are ignored. A repeated sasCode or
     * sasFile element overwrites the earlier value, because params.put reuses the same key.
     */
    @Override
    protected void handleChildNodes(List childNodeList, ContractRunner runner,
	    ContractSession session, File contract, SerializableMap params)
	    throws IOException, InvalidContractException
    {
	Iterator i = childNodeList.iterator();
	while (i.hasNext())
	{
	    Element elem = (Element) i.next();
	    String elemName = elem.getName();
	    if (elemName.equals("sasCode"))
	    {
		// Variables are replaced before storing, so the map holds the final SAS statements.
		String code = session.replaceVariables(elem.getText());
		params.put(elemName, code);
	    }
	    else if (elemName.equals("sasFile"))
	    {
		String orig = elem.getText();
		String file = session.replaceVariables(orig);
		params.put(elemName, file);

		// orig is reused for the attribute values. The container name is passed as written, with
		// no variable replacement here. sasFileContainer holds the resolved ContainerContext, not
		// the name.
		orig = elem.getAttributeValue("container");
		if (orig != null)
		{
		    ContainerContext cc = getContainerContextChecked(orig,
			    session, runner, contract);
		    params.put("sasFileContainer", cc);
		}
		// The characterSet value is variable-replaced and stored as a plain string. It is not
		// checked here as a charset name.
		orig = elem.getAttributeValue("characterSet");
		if (orig != null)
		{
		    String charset = session.replaceVariables(orig);
		    params.put("sasFileCharset", charset);
		}
	    }
	}
    }
}
