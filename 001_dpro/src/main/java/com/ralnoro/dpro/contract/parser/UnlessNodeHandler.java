package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.controller.ContractSession;

/**
 * Node handler that conditionally runs child nodes if, and only if, the condition
 * attribute DOES NOT evaluate as <code>true</code>.
 */
public class UnlessNodeHandler extends IfNodeHandler {
    
    /**
     * The node type handled by this class, {@value}.
     */
    public static final String HANDLED_NODE_TYPE = "unless";
    
    public UnlessNodeHandler() {
        super(HANDLED_NODE_TYPE);
    }
    
    /**
     * Creates the node handler results used to determine whether the child
     * actions should be run when processing contract file data.
     * @param test the test condition
     * @return the results
     */
    protected NodeHandlerResults createNodeHandlerResults(String test) {
        // Overriding the factory makes the inherited If handling produce negated results.
        return new UnlessNodeHandlerResults(test);
    }
    
    /**
     * Used to determine whether to run the child nodes based on the test condition.
     */
    protected class UnlessNodeHandlerResults extends IfNodeHandlerResults {
        
        /**
         * Constructor.
         * @param test the test condition
         */
        public UnlessNodeHandlerResults(String test) {
            super(test);
        }
        
        /**
         * This always reports true, so the decision is left to getShouldParseChildren.
         */
        public boolean getCouldParseChildren(ContractSession session) {
            // Could parse the children if not true
            return true;
        }
        
        public boolean getShouldParseChildren(ContractSession s, int iter) 
                throws InvalidContractException {
            // Only the first iteration can run the children, so the body runs at most once. The
            // condition is evaluated at that point and then negated.
            boolean shouldParse = (iter == 1);
            if ( shouldParse ) {
                // Should parse the children if not true
                shouldParse = ! ExpressionParser.getInstance().parseBooleanExpression(test, 
                        UnlessNodeHandler.this.getHandledNodeType(), s);
            }
            return shouldParse;
        }
    }

}
