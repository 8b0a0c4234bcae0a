/*
 * Handles a choose element without reading the element, runner, session or contract, and returns a
 * results object that marks the node as a choose statement. Children are parsed only when the
 * iteration number passed in is 1.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import org.jdom.Element;

/**
 * Handler for &lt;choose&gt; nodes.
 */
public class ChooseNodeHandler implements ContractNodeHandler {
    /** Node type handled by this class. */
    public static final String HANDLED_NODE_TYPE = "choose";

    /** A NodeHandlerResults class for the ChooseNodeHandler. */
    private static class ChooseNodeHandlerResults
        extends DefaultNodeHandlerResults {
        public boolean getShouldParseChildren(ContractSession s, int iter)
            throws InvalidContractException {
            // True only for iteration 1. For example, 1 gives true, while 0 and 2 give false, so
            // children are parsed at most on that single pass.
            return (iter == 1);
        }

        //see super type
        public final boolean isChooseStatement() {
            // Final, so subclasses cannot stop this result being flagged as a choose.
            return true;
        }
    } // eof ChooseNodeHandlerResults

    // implements
    public NodeHandlerResults handleNode(Element node,
                                         ContractRunner runner,
                                         ContractSession session,
                                         File contract)
        throws IOException, RemoteException, InvalidContractException,
               NodeHandlerException {
        // A fresh results object is built on every call, so no state is shared between choose
        // nodes.
        ChooseNodeHandlerResults res = new  ChooseNodeHandlerResults();
        return res;
    }

} // eof
