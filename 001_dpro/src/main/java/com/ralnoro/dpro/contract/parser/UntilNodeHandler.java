package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.controller.ContractSession;

/**
 * Node handler that iteratively runs child nodes if and only if a condition
 * evaluates as <code>FALSE</code>.  Processing ceases once the condition evaluates
 * as <code>TRUE</code>.
 */
public class UntilNodeHandler extends WhileNodeHandler {
    
    /**
     * The node type handled by this class, {@value}.
     */
    public static final String HANDLED_NODE_TYPE = "until";
    
    /**
     * Creates the node handler results that should be used to evaluate the
     * test condition when running.
     * @param test the test condition
     * @return the node handler results
     */
    protected NodeHandlerResults createNodeHandlerResults(String test) {
        // Overriding the factory gives the inherited While handling results whose decision is
        // inverted.
        return new UntilNodeHandlerResults(test);
    }
    
    /**
     * A node handler results that continues to execute while the test is not
     * <code>TRUE</code>.
     */
    protected class UntilNodeHandlerResults extends WhileNodeHandlerResults {
        
        /**
         * Constructor.
         * @param test the test condition to evaluate
         */
        public UntilNodeHandlerResults(String test) {
            super(test);
        }
        
        /**
         * This always reports true, so each iteration is decided by getShouldParseChildren.
         */
        public boolean getCouldParseChildren(ContractSession session) {
            // Could parse the children if not true
            return true;
        }
        
        /**
         * This inverts the While decision for every iteration. The children keep running while
         * that decision is false and stop at the first iteration where it is true.
         */
        public boolean getShouldParseChildren(ContractSession s, int iter) 
                throws InvalidContractException {
            // Should parse the children if not true
            return ! super.getShouldParseChildren(s, iter);
        }
    }

}
