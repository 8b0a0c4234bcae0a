package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import org.jdom.Element;

/**
 * Contains child work unit nodes.  The body of the While node executes
 * while the while test expression returns true.
 */
public class WhileNodeHandler extends AbstractActionNodeHandler {
    public static final String HANDLED_NODE_TYPE = "while";

    private static final String ATTR_TEST = "test";

    public WhileNodeHandler() {
        super(HANDLED_NODE_TYPE);
    }

    /**
     * Takes the node element and processes it for the current session.
     *
     * @param node The node being processed
     * @param runner The ContractRunner controlling the contract being parsed
     * @param session The session being used for the ContractRunner
     * @param contract The contract file containing the session
     *
     * @throws IOException In case of problems accessing contract files
     * @throws RemoteException In case of problems accessing the master controller
     * @throws InvalidContractException In case of invalid attributes or invalid contract instructions
     * @throws NodeHandlerException In case of a specific exception executing the node handler
     */
    @Override
    public NodeHandlerResults handleNode(Element node, ContractRunner runner,
            ContractSession session, File contract) throws IOException,
            RemoteException, InvalidContractException, NodeHandlerException {
        // Just return the while node results holding the test expression
        String test = node.getAttributeValue(ATTR_TEST);
        // The test is stored unexpanded, so its variable references are resolved anew on every
        // check. Changes made by the loop body therefore affect the next check.
        NodeHandlerResults res = createNodeHandlerResults(test);
        return res;
    }

    /**
     * Protected so a subclass can supply different results for the same test string.
     */
    protected NodeHandlerResults createNodeHandlerResults(String test) {
        return new WhileNodeHandlerResults(test);
    }

    /**
     * This class returns true as an indicator to process child nodes of the
     * "while" block repeatedly as long as the while test expression parses to true.
     * Every time the children may be parsed, the test condition is checked and the
     * result value returned to the ContractRunner.
     */
    protected class WhileNodeHandlerResults extends DefaultNodeHandlerResults {
        // As long as the test expression parses to true, the while action continues processing.
        private String test;

        /**
         * This is a non-static inner class because it passes the enclosing handler's node type to
         * the expression parser.
         */
        public WhileNodeHandlerResults(String test) {
            this.test = test;
        }

        @Override
        public boolean getCouldParseChildren(ContractSession session) {
            return true;
        }

        /**
         * Evaluates the test expression on every iteration; children are parsed and
         * run as long as it evaluates to true.
         */
        @Override
        public boolean getShouldParseChildren(ContractSession s, int iter) throws InvalidContractException {
            // Evaluate the test expression
            boolean value = ExpressionParser.getInstance().parseBooleanExpression(
                    test, WhileNodeHandler.this.getHandledNodeType(), s);
            // The loop ends only when this returns false. The iteration count is not consulted, so
            // nothing here caps the number of passes, and a body that never makes the test false
            // repeats indefinitely.
            return value;
        }
    }
}
