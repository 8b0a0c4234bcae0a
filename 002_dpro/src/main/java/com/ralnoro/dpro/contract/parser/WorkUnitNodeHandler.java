package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.common.WorkUnit;
import com.ralnoro.dpro.contract.messages.WorkUnitStartedMessageImpl;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import org.jdom.Element;

/**
 * Starts a work unit in the session, announces it, and marks its child
 * nodes as belonging to that work unit.
 */
public class WorkUnitNodeHandler extends AbstractActionNodeHandler {
    public static final String HANDLED_NODE_TYPE = "workUnit";

    private static final String ATTR_NAME = "name";
    private static final String ATTR_DESCRIPTION = "description";
    private static final String ATTR_TYPE = "type";

    public WorkUnitNodeHandler() {
        super(HANDLED_NODE_TYPE);
    }

    /**
     * Takes the node element and processes it for the current session.
     * The resulting NodeHandlerResults indicate the node is a Work Unit.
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
        /* check attributes */
        if (!checkIfAttribute(node, session, contract)) {
            // When the if attribute is false, no work unit is started and no message is sent. The
            // node yields plain default results.
            return new DefaultNodeHandlerResults();
        }

        /* create and record the work unit info */
        WorkUnit wu = session.startWorkUnit();

        // Name, description and type are each set only when their attribute is present. An absent
        // attribute leaves the work unit's own value in place.
        String orig = node.getAttributeValue(ATTR_NAME);
        if (orig != null) {
            String name = session.replaceVariables(orig);
            wu.setName(name);
        }

        orig = node.getAttributeValue(ATTR_DESCRIPTION);
        if (orig != null) {
            String desc = session.replaceVariables(orig);
            wu.setDescription(desc);
        }

        orig = node.getAttributeValue(ATTR_TYPE);
        if (orig != null) {
            String type = session.replaceVariables(orig);
            wu.setType(type);
        }

        /* send work unit message */
        HonorContractContext hcc = session.getHonorContractContext();
        WorkUnitStartedMessageImpl wusm = new WorkUnitStartedMessageImpl(hcc, wu);
        session.getMessageQueue().enqueue(wusm);

        /* return the results */
        DefaultNodeHandlerResults nhr = new WorkUnitNodeHandlerResults();
        return nhr;
    }

    /**
     * This class simply returns true to parse children, and a flag indicating the node
     * is a work unit.
     */
    private static class WorkUnitNodeHandlerResults
            extends DefaultNodeHandlerResults {
        @Override
        public boolean getCouldParseChildren(ContractSession session) {
            return true;
        }

        @Override
        public boolean getShouldParseChildren(ContractSession session, int iter) {
            // Children are parsed exactly once, on the first iteration.
            return iter == 1;
        }

        @Override
        public boolean isWorkUnit() {
            // Flags these results as a work unit. The if=false path returns plain default results
            // instead.
            return true;
        }
    }
}
