/*
 * Gathers the settings for a Groovy service call from a contract node into the params map, and
 * afterwards copies the service's standard output into a session variable. handleChildNodes
 * accepts exactly one script child (inline text with an optional scriptName) or one scriptFile
 * child (container, file path and charset name), plus an optional initialVars list. handleExtra
 * marks that output should be saved when params holds an outputVar entry, and postProcessing
 * writes the service's stdout to that variable. Errors use messages from this class's own lazily
 * loaded bundle.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.SerializableMap;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.service.ServiceResults;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.jdom.Element;

/** A node handler for &lt;Groovy&gt; elements.
 */
public class GroovyNodeHandler extends DefaultInternalServiceNodeHandler
{
    /*------------------------------------------------------------------------
     *    static final objects
     *------------------------------------------------------------------------*/
    public static final String ATTR_OUTPUT_VAR = "outputVar";

    /*------------------------------------------------------------------------
     *    private static final objects
     *------------------------------------------------------------------------*/
    private static final String MSG = "com.ralnoro.dpro.contract.parser.GroovyNodeHandler";

    /**
     * Cached by getGNHMessageBundle, which loads it on first use under the class lock.
     */
    private static ResourceBundle msg;

    /*------------------------------------------------------------------------
     *    static methods
     *------------------------------------------------------------------------*/
    private static synchronized ResourceBundle getGNHMessageBundle()
    {
        if (msg == null)
            msg = ResourceBundle.getBundle(MSG);
        return msg;
    }

    /*------------------------------------------------------------------------
     *    constructors
     *------------------------------------------------------------------------*/
    /** Constructor for GroovyNodeHandler.
     */
    public GroovyNodeHandler()
    {
        super("Groovy");
    }

    /*------------------------------------------------------------------------
     *    protected methods
     *------------------------------------------------------------------------*/
    @Override
    protected void handleChildNodes(List childNodeList, ContractRunner runner,
            ContractSession session, File contract, SerializableMap params)
            throws IOException, InvalidContractException
    {
        // Inline and file scripts share one flag, so a second child of either kind is an error.
        boolean scriptFound = false;
        for (Iterator i = childNodeList.iterator(); i.hasNext();)
        {
            Element child = (Element) i.next();
            String childName = child.getName();

            if ("script".equals(childName))
            {
                if (scriptFound)
                    handleMultipleScriptsSpecified(contract);

                scriptFound = true;

                String script = child.getText();
                script = session.replaceVariables(script);
                params.put("script", script);
                // The name comes from the scriptName attribute. An empty result after variable
                // replacement is not stored, so the service then gets no scriptName entry.
                String name = child.getAttributeValue("scriptName");
                if (name != null)
                {
                    name = session.replaceVariables(name);
                    if (name != null && name.length() > 0)
                        params.put("scriptName", name);
                }
            }
            else if ("scriptFile".equals(childName))
            {
                if (scriptFound)
                    handleMultipleScriptsSpecified(contract);

                scriptFound = true;

                // Starts as the session's default container; a container attribute overrides it
                // after validation.
                ContainerContext cc = session.getDefaultContainer();
                String orig = child.getAttributeValue("container");
                if (orig != null)
                {
                    cc = getContainerContextChecked(orig, session, runner,
                        contract);
                }

                String scriptFile = child.getText();
                scriptFile = session.replaceVariables(scriptFile);
                String charset = child.getAttributeValue("characterSet");
                charset = session.replaceVariables(charset);

                // The file is not opened here. The container, path and charset name are passed on
                // through params, and the charset is kept as text without being checked at this
                // point.
                params.put("_scriptFileContainer", cc);
                params.put("scriptFile", scriptFile);
                params.put("_scriptFileCharset", charset);
            }
            else if ("initialVars".equals(childName))
            {
                String [] vars = handleInitialVarsNode(child, runner, session,
                    contract);
                // Only a non-empty list is stored, because handleInitialVarsNode returns null when
                // no variables were parsed.
                if (vars != null)
                    params.put("initialVars", vars);
            }
        }
        if (!scriptFound)
        {
            //No script was specified.
            ResourceBundle msg = getGNHMessageBundle();
            String key = "Error.NoScript.fmt.txt";
            String desc = DProUtil.formatString(msg, key, getHandledNodeType());
            throw new InvalidContractException(desc, contract);
        }
    }

    @Override
    protected void handleExtra(Element node, ContractRunner runner,
            ContractSession session, File contract, SerializableMap params)
            throws IOException, InvalidContractException
    {
        // Only whether outputVar is present in params matters here; the _saveOutput flag is set to
        // the string true.
        String var = (String) params.get(ATTR_OUTPUT_VAR);
        if (var != null)
            params.put("_saveOutput", "true");
    }

    protected String [] handleInitialVarsNode(Element node,
            ContractRunner runner, ContractSession session, File contract)
            throws InvalidContractException, IOException
    {
        List list = new ArrayList();
        // parseVarList fills the list from the node. For an empty result null is returned so that
        // callers can skip the entry; otherwise the elements are cast to String while being copied
        // into the array.
        parseVarList(node, runner, session, contract, list);
        if (list.size() == 0)
            return null;
        String [] vars = new String [list.size()];
        vars = (String []) list.toArray(vars);
        return vars;
    }

    /*------------------------------------------------------------------------
     *    private methods
     *------------------------------------------------------------------------*/
    private void handleMultipleScriptsSpecified(File contract)
            throws InvalidContractException
    {
        //Multiple scripts were specified.
        ResourceBundle msg = getGNHMessageBundle();
        // Always throws, so handleChildNodes stops at the second script child.
        String key = "Error.MultipleScripts.fmt.txt";
        String desc = DProUtil.formatString(msg, key, getHandledNodeType());
        throw new InvalidContractException(desc, contract);
    }

    /*------------------------------------------------------------------------
     *    abstract methods implementations
     *------------------------------------------------------------------------*/
    @Override
    protected void postProcessing(ContractRunner runner,
            ContractSession session, File contract, SerializableMap params,
            DefaultNodeHandlerResults results)
    {
        // With no service results the variable is still set, but to null; otherwise it gets the
        // service's captured stdout.
        String var = (String) params.get(ATTR_OUTPUT_VAR);
        if (var != null)
        {
            String value = null;
            ServiceResults sr = results.getServiceResults();
            if (sr != null)
                value = sr.getStdout();
            session.setVariableValue(var, value);
        }
    }
}
