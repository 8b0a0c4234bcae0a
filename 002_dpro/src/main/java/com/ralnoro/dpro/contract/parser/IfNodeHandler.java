package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import org.jdom.Element;

/** A node handler for &lt;if&gt; elements.
 */
public class IfNodeHandler extends AbstractActionNodeHandler
{
    /*------------------------------------------------------------------------
     *    static final objects
     *------------------------------------------------------------------------*/
    /** The tag name handled by this class. */
    public static final String HANDLED_NODE_TYPE = "if";

    /*------------------------------------------------------------------------
     *    private static final objects
     *------------------------------------------------------------------------*/
    private static final String ATTR_TEST = "test";

    /**
     * Package-visible attribute name under which the test result is written onto the if element as
     * "true" or "false".
     */
    static final String EVALUATED_VALUE = "_evaluatedValue";

    /*------------------------------------------------------------------------
     *    constructors
     *------------------------------------------------------------------------*/
    /** Constructor for IfNodeHandler.
     */
    public IfNodeHandler()
    {
        this(HANDLED_NODE_TYPE);
    }

    /** Constructor for IfNodeHandler.
     */
    protected IfNodeHandler(String handledNodeType)
    {
        super(handledNodeType);
    }

    /*------------------------------------------------------------------------
     *    protected methods
     *------------------------------------------------------------------------*/
    protected NodeHandlerResults createNodeHandlerResults(Element node,
        boolean evaluatedValue)
    {
        // Without "then" or "else" children, the children are parsed
        // once, and only if the test evaluated to true.
        NodeHandlerResults results = null;

        if (node.getChild("then") == null && node.getChild("else") == null)
        {
            results = new IfNodeHandlerResults_15(evaluatedValue);
        }
        else
        {
            // Both then and else have to sync up, even if "then"
            // was the only node present in the contract file.
            // This allows the "test" itself to be parsed once and only once.
            String valString = Boolean.toString(evaluatedValue);
            // This changes the element in the parsed document, so the stored result stays on it
            // for later reads.
            node.setAttribute(EVALUATED_VALUE, valString);
            results = new IfNodeHandlerResults_16();
        }

        return results;
    }

    //-------------------------------------------------------//
    // com.ralnoro.dpro.contract.parser.NodeHandler interface implementation //
    //-------------------------------------------------------//
    @Override
    public NodeHandlerResults handleNode(Element node, ContractRunner runner,
        ContractSession session, File contract)
    	throws IOException, RemoteException, InvalidContractException,
            NodeHandlerException
    {
        // Parse the test attribute
        String test = node.getAttributeValue(ATTR_TEST);
        boolean value = ExpressionParser.getInstance().parseBooleanExpression(
            test, getHandledNodeType(), session);
        NodeHandlerResults res = createNodeHandlerResults(node, value);

        return res;
    }

    /*------------------------------------------------------------------------
     *    member classes
     *------------------------------------------------------------------------*/
    static class IfNodeHandlerResults_15 extends DefaultNodeHandlerResults
    {
        protected boolean evaluatedValue;


        public IfNodeHandlerResults_15(boolean evaluatedValue)
        {
            this.evaluatedValue = evaluatedValue;
        }

        @Override
        public boolean getCouldParseChildren(ContractSession session)
        {
            return true;
        }

        @Override
        public boolean getShouldParseChildren(ContractSession s, int iter)
            throws InvalidContractException
        {
            return (iter == 1 && evaluatedValue);
        }
    }

    /**
     * Results for an if with then or else: the children are parsed exactly once whatever the test
     * gave; the outcome is carried only by the attribute.
     */
    static class IfNodeHandlerResults_16 extends DefaultNodeHandlerResults
    {
        @Override
        public boolean getCouldParseChildren(ContractSession session)
        {
            return true;
        }

        @Override
        public boolean getShouldParseChildren(ContractSession s, int iter)
            throws InvalidContractException
        {
            return (iter == 1);
        }
    }
}
