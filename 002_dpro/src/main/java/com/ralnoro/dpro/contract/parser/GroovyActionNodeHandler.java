/*
 * Runs a Groovy script given in a contract node and can save the script's return value in a
 * session variable. handleNode refuses to run unless Groovy.isGroovyEnabled() is true, then
 * resolves the optional outputVar name. It takes exactly one script, either from a script child
 * (inline text with variables replaced) or from a scriptFile child (a reader over a container
 * file, decoded with the given character set). The script runs in a new GroovyShell whose binding
 * exposes runner, session and contract, and a file reader is closed afterwards whatever the
 * outcome. Failures use messages from this class's own bundle.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.InvalidProviderNameException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.service.standard.Groovy;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.jdom.Element;

/** A node handler for &lt;groovy&gt;...&lt;/groovy&gt; elements.
 */
public class GroovyActionNodeHandler extends AbstractActionNodeHandler
{
    /*------------------------------------------------------------------------
     *    static final objects
     *------------------------------------------------------------------------*/
    /** The tag name handled by this class. */
    public static final String HANDLED_NODE_TYPE = "groovy";

    /*------------------------------------------------------------------------
     *    private static final objects
     *------------------------------------------------------------------------*/
    private static final String ATTR_NAME = "name";

    private static final String MSG = "com.ralnoro.dpro.contract.parser.GroovyActionNodeHandler";

    /**
     * Loaded lazily by getErrorBundle and shared by all instances of this handler.
     */
    private static ResourceBundle msg;

    /*------------------------------------------------------------------------
     *    static methods
     *------------------------------------------------------------------------*/
    private static synchronized ResourceBundle getErrorBundle()
    {
        // The method is synchronized so that concurrent first calls load the bundle once; later
        // calls return the cached bundle.
        if (msg == null)
            msg = ResourceBundle.getBundle(MSG);
        return msg;
    }

    /*------------------------------------------------------------------------
     *    constructors
     *------------------------------------------------------------------------*/
    /** Constructor for GroovyActionNodeHandler.
     */
    public GroovyActionNodeHandler()
    {
        super(HANDLED_NODE_TYPE);
    }

    /*------------------------------------------------------------------------
     *    private methods
     *------------------------------------------------------------------------*/
    private String getScriptNameForFile(String file)
    {
        // Takes the text after the last separator of either kind, so mixed separators work. For
        // 'a/b\\c.groovy' the indexes are 1 and 3, the larger wins and 'c.groovy' is returned.
        // With no separator the whole string is the name.
        int slash = file.lastIndexOf('/');
        slash = Math.max(slash, file.lastIndexOf('\\'));
        if (slash == -1)
            return file;
        else
            return file.substring(slash + 1);
    }

    private BufferedReader getScriptObjectFromFile(ContainerContext cc,
        String file, Charset cs)
        throws NodeHandlerException
    {
        BufferedReader r = null;

        try
        {
            // The caller owns the returned reader and must close it; handleNode does this in its
            // finally block.
            InputStream in = DProUtil.getFileContents(cc, file);
            in = DProUtil.possiblyReadBOM(in, cs);
            r = new BufferedReader(new InputStreamReader(in, cs));
        }
        catch (InvalidProviderNameException ipne)
        {
            // Provider-name failures and I/O failures share one message key, which names the node
            // type, the file and the cause's message, and the cause stays attached.
            ResourceBundle msg = getErrorBundle();
            String key = "Error.ReadingScriptFile.fmt.txt";
            String desc = DProUtil.formatString(msg, key,
                getHandledNodeType(), file, ipne.getMessage());
            throw new NodeHandlerException(desc, ipne);
        }
        catch (IOException ioe)
        {
            ResourceBundle msg = getErrorBundle();
            String key = "Error.ReadingScriptFile.fmt.txt";
            String desc = DProUtil.formatString(msg, key,
                getHandledNodeType(), file, ioe.getMessage());
            throw new NodeHandlerException(desc, ioe);
        }

        return r;
    }

    /**
     * Always throws; callers rely on this so that a second script or scriptFile child never
     * replaces the first.
     */
    private void handleMultipleScriptsSpecified(File contract)
        throws InvalidContractException
    {
        //Multiple scripts were specified.
        ResourceBundle msg = getErrorBundle();
        String key = "Error.MultipleScripts.fmt.txt";
        String desc = DProUtil.formatString(msg, key, getHandledNodeType());
        throw new InvalidContractException(desc, contract);
    }

    /*------------------------------------------------------------------------
     *    abstract methods implementations
     *------------------------------------------------------------------------*/
    @Override
    public NodeHandlerResults handleNode(Element node, ContractRunner runner,
            ContractSession session, File contract)
            throws IOException, RemoteException, InvalidContractException,
            NodeHandlerException
    {
        boolean groovyEnabled = Groovy.isGroovyEnabled();

        // Checked before anything else, so a disabled setup fails without reading the node's
        // children; the message includes the local provider name.
        if (!groovyEnabled)
        {
            ResourceBundle msg = getErrorBundle();
            String key = "Error.GroovyNotEnabled.fmt.txt";
            String localP = ProviderFactory.getLocalProviderName();
            String desc = DProUtil.formatString(msg, key, getHandledNodeType(),
                localP);
            throw new NodeHandlerException(desc);
        }

        // Holds a String for inline code or a BufferedReader for a file. The type decides which
        // GroovyShell.evaluate overload is used and whether the finally block must close the
        // reader.
        Object script = null;
        String scriptName = null;
        String saveOutputVar = null;

        // The output variable name is resolved before any script is read or run, so an invalid
        // name fails early.
        String orig = node.getAttributeValue("outputVar");
        if (orig != null)
            saveOutputVar = getVariableNameChecked(orig, false, session, runner,
                contract);

        //Extract the script
        for (Iterator i = node.getChildren().iterator(); i.hasNext();)
        {
            Element child = (Element) i.next();
            String childName = child.getName();

            // Children other than script and scriptFile are skipped without error.
            if ("script".equals(childName))
            {
                if (script != null)
                    handleMultipleScriptsSpecified(contract);

                script = child.getText();
                script = session.replaceVariables((String) script);

                // Inline scripts take their name from the name attribute after variable
                // replacement; without one, the fixed name inlineGroovyScript is passed to the
                // shell.
                scriptName = child.getAttributeValue("name");
                if (scriptName != null)
                    scriptName = session.replaceVariables(scriptName);
                if (scriptName == null)
                    scriptName = "inlineGroovyScript";
            }
            else if ("scriptFile".equals(childName))
            {
                if (script != null)
                    handleMultipleScriptsSpecified(contract);

                // The session's default container is used unless a container attribute names
                // another, which getContainerContextChecked validates.
                ContainerContext cc = session.getDefaultContainer();
                orig = child.getAttributeValue("container");
                if (orig != null)
                {
                    cc = getContainerContextChecked(orig, session, runner,
                        contract);
                }

                String scriptFile = child.getText();
                scriptFile = session.replaceVariables(scriptFile);
                String csName = child.getAttributeValue("characterSet");
                Charset cs = getCharsetChecked(csName, session, runner,
                    contract);

                script = getScriptObjectFromFile(cc, scriptFile, cs);

                // A file script is named after the last element of its path.
                scriptName = getScriptNameForFile(scriptFile);
            }
        }
        if (script == null)
        {
            ResourceBundle msg = getErrorBundle();
            String key = "Error.NoScript.fmt.txt";
            String desc = DProUtil.formatString(msg, key, getHandledNodeType());
            throw new InvalidContractException(desc, contract);
        }

        Object output = null;
        try
        {
            // A new binding and shell are built for each evaluation, so script variables do not
            // carry over between nodes, and a script sees only runner, session and contract.
            Binding binding = new Binding();
            binding.setVariable("runner", runner);
            binding.setVariable("session", session);
            binding.setVariable("contract", contract);

            GroovyShell shell = new GroovyShell(binding);
            try
            {
                if (script instanceof String)
                    output = shell.evaluate((String) script, scriptName);
                else
                    output = shell.evaluate((BufferedReader) script, scriptName);
            }
            catch (Exception e)
            {
                ResourceBundle msg = getErrorBundle();
                String key = "Error.EvaluatingGroovyCode.fmt.txt";
                // Some exceptions carry no message; toString then gives at least the exception's
                // class name.
                String text = e.getMessage();
                if (text == null)
                    text = e.toString();
                text = DProUtil.formatString(msg, key, getHandledNodeType(),
                    text);
                throw new NodeHandlerException(text, e);
            }
        }
        finally
        {
            // Runs whether evaluation succeeded or failed. If closing fails, the exception thrown
            // here replaces any evaluation error already propagating.
            if (script instanceof BufferedReader)
            {
                try
                {
                    ((BufferedReader) script).close();
                }
                catch (IOException ioe)
                {
                    ResourceBundle msg = getErrorBundle();
                    String key = "Error.ClosingInputStream.fmt.txt";
                    String desc = DProUtil.formatString(msg, key,
                        getHandledNodeType());
                    throw new NodeHandlerException(desc, ioe);
                }
            }
        }

        if (saveOutputVar != null)
        {
            // A null script result is stored as null; any other result is stored as its toString
            // text.
            String value = (output == null) ? null : output.toString();
            session.setVariableValue(saveOutputVar, value);
        }

        return new DefaultNodeHandlerResults();
    }
}
