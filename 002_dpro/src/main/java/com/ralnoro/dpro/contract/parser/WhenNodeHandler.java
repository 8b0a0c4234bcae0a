package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.controller.ContractSession;

import org.jdom.Element;

/**
 * Extends the logical equivalent of the "If" node.
 * Implements a "when" block whose children are processed once when its
 * test evaluates to true.
 */
public class WhenNodeHandler extends IfNodeHandler {
    public static final String HANDLED_NODE_TYPE = "when";

    public WhenNodeHandler() {
        super(HANDLED_NODE_TYPE);
    }

    /**
     * Creates the node handler results for the node.
     *
     * @param node The node being processed.  The xml child nodes may not have been
     * processed yet.
     *
     * @param value The value that the node "if" criteria evaluated to.
     */
    @Override
    protected NodeHandlerResults createNodeHandlerResults(Element node, boolean value) {
        // The test value is captured here once and is not re-evaluated on later iterations.
        return new WhenNodeHandlerResults(value);
    }


    /**
     * This class returns true as an indicator to process child nodes of the
     * when block only if the value of the "test" expression parsed to true
     */
    static class WhenNodeHandlerResults extends DefaultNodeHandlerResults {
        /**
         * This value is fixed when the node is handled, so a false test means the block's children
         * never run.
         */
        protected boolean evaluatedValue;

        public WhenNodeHandlerResults(boolean evaluatedValue) {
            this.evaluatedValue = evaluatedValue;
        }

        @Override
        public boolean getCouldParseChildren(ContractSession session) {
            // Children could always be parsed; whether they actually run is decided by
            // getShouldParseChildren.
            return true;
        }

        /**
         * An iteration value of 1 returns the evaluated test value, so children are
         * parsed and run only if the test was true.
         * Any iteration value other than 1 returns false.
         */
        @Override
        public boolean getShouldParseChildren(ContractSession s, int iter) throws InvalidContractException {
            // Now obtain the evaluated boolean value from the constructor
            boolean value = (iter == 1) ? evaluatedValue : false;
            return value;
        }
    }
}
