package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Handles <getContainerInfo>: copies properties of a container context into session variables, one
 * variable per <property name="..." variable="..."/> child.
 */
public class GetContainerInfoNodeHandler extends AbstractActionNodeHandler {

    public static final String HANDLED_NODE_TYPE = "getContainerInfo";

    public static final String NOT_AVAILABLE = "NotAvailable";

    public static final String UNKNOWN_PROPERTY = "UnknownProperty";

    // supported property names
    public static final String PROPERTY_AVAILABLE = "available";

    public static final String PROPERTY_CLIENT_DPRO_VERSION = "clientDPROVersion";

    public static final String PROPERTY_CONTRACT_ID = "contractID";

    public static final String PROPERTY_CONTRACT_SESSION_ID = "contractSessionID";

    public static final String PROPERTY_LIFESPAN = "lifeSpan";

    public static final String PROPERTY_LIFESPAN_STR = "lifeSpanString";

    public static final String PROPERTY_SERVER = "server";

    public static final String PROPERTY_SERVER_DPRO_VERSION = "serverDPROVersion";

    public static final String PROPERTY_TEMPORARY = "temporary";

    public static final String PROPERTY_TIME_CREATED = "creationTime";

    public static final String PROPERTY_WAS_NEWLY_CREATED = "wasNewlyCreated";

    public static final String PROPERTY_WORKING_DIR = "workingDir";

    // lifeSpan string values
    public static final String LIFESPAN_PERMANENT_STR = "permanent";

    public static final String LIFESPAN_TEMPORARY_CONTRACT_STR = "temporary_contract";

    public static final String LIFESPAN_TEMPORARY_CONTROLLER_STR = "temporary_controller";

    public static final String LIFESPAN_UNKNOWN = "Unknown";

    // child node names
    static final String PARAM_PROPERTY = "property";

    // attribute names and constants
    private static final String ATTR_FAIL_IF_NOT_AVAILABLE = "failIfNotAvailable";

    static final String ATTR_NAME = "name";

    static final String ATTR_VARIABLE = "variable";

    /**
     * Constructor lets super know which type of node this handles.
     */
    public GetContainerInfoNodeHandler() {
        super(HANDLED_NODE_TYPE);
    }

    /**
     * Returns the string value of the named container property.
     *     
     * @param propName -
     *            the property name
     * @param cc -
     *            the container context, may be null
     * @exception InvalidContractException -
     *                if the contract has a problem
     */
    public static String getPropValue(String propName, ContainerContext cc)
            throws InvalidContractException {
        // This default survives only when cc is non-null and the name matches none of the branches
        // below.
        String propValue = UNKNOWN_PROPERTY;
        // Tested before the null check, so "available" yields "false" instead of NotAvailable when
        // there is no context.
        if (PROPERTY_AVAILABLE.equals(propName)) {
            propValue = Boolean.toString(cc != null);
        } else if (cc == null) {
            propValue = NOT_AVAILABLE;
        } else if (PROPERTY_CLIENT_DPRO_VERSION.equals(propName)) {
            propValue = cc.getClientDPROVersion();
        } else if (PROPERTY_CONTRACT_ID.equals(propName)) { // contractID;
            propValue = cc.getContractID();
        } else if (PROPERTY_CONTRACT_SESSION_ID.equals(propName)) { // contractSessionID;
            propValue = Long.toString(cc.getContractSessionID());
        } else if (PROPERTY_LIFESPAN.equals(propName)) {
            propValue = Integer.toString(cc.getLifespan());
        } else if (PROPERTY_LIFESPAN_STR.equals(propName)) {
            // Maps the numeric lifespan to a label: 0 is permanent, 1 is temporary_contract and 2
            // is temporary_controller. Any other number gives Unknown. The lifeSpan property
            // returns the raw number instead.
            switch (cc.getLifespan()) {
            case 0:
                propValue = LIFESPAN_PERMANENT_STR;
                break;
            case 1:
                propValue = LIFESPAN_TEMPORARY_CONTRACT_STR;
                break;
            case 2:
                propValue = LIFESPAN_TEMPORARY_CONTROLLER_STR;
                break;
            default:
                propValue = LIFESPAN_UNKNOWN;
            }
        } else if (PROPERTY_SERVER.equals(propName)) { // server;
            propValue = cc.getProviderName();
        } else if (PROPERTY_SERVER_DPRO_VERSION.equals(propName)) {
            propValue = cc.getProviderDPROVersion();
        } else if (PROPERTY_TEMPORARY.equals(propName)) {
            propValue = Boolean.toString(cc.isTemporary());
        } else if (PROPERTY_TIME_CREATED.equals(propName)) { // timeCreated;
            propValue = Long.toString(cc.getTimeCreated());
        } else if (PROPERTY_WAS_NEWLY_CREATED.equals(propName)) {
            propValue = Boolean.toString(cc.getWasNewlyCreated());
        } else if (PROPERTY_WORKING_DIR.equals(propName)) { // workingDir;
            propValue = cc.getDirectory();
        }

        return propValue;
    }

    // [optional] A boolean indicating that the command should
    // fail if the container Context indicated in the <getContainerInfo>
    // element has not been created yet.
    // If present, must be "true" or "false".
    // The default is "true", meaning that it will fail due to
    // an invalid <getContainerInfo> node if the indicated
    // container hasn't been created yet.
    // If "false", then this section is conditioned on the
    // container existing.
    @Override
    public NodeHandlerResults handleNode(Element node, ContractRunner runner,
            ContractSession session, File contract) throws IOException,
            RemoteException, InvalidContractException, NodeHandlerException {

        // 1. Get potential value of optional failIfNotAvailable.
        boolean failIfNotAvailable = true;
        // If the attribute is absent, the default of true stands. The value is
        // variable-substituted before the boolean check, and the raw text is passed along for the
        // error message.
        String orig = node.getAttributeValue(ATTR_FAIL_IF_NOT_AVAILABLE);
        if (orig != null) {
            String value = session.replaceVariables(orig);
            failIfNotAvailable = runner.ensureBoolean(value,
                    getHandledNodeType(), ATTR_FAIL_IF_NOT_AVAILABLE, orig);
        }

        // 2. get container attribute.
        orig = node.getAttributeValue("container");
        ContainerContext cc = null;
        // A missing container is tolerated only when failIfNotAvailable is false. cc then stays
        // null, and getPropValue answers NotAvailable for every property except "available".
        if (failIfNotAvailable) {
            cc = getContainerContextChecked(orig, session, runner, contract);
        } else {
            String id = session.replaceVariables(orig);
            cc = session.getContainerContext(id); // this may be null
        } // didn't fail if it didn't exist

        // Children are handled in document order, and each variable is set as soon as its child is
        // reached. An exception from a later child leaves the earlier variables already set.
        List children = node.getChildren();
        Iterator i = children.iterator();
        while (i.hasNext()) {
            Element child = (Element) i.next();
            String name = child.getName();

            // Only <property/> child nodes are handled;
            // anything else is ignored.
            if (PARAM_PROPERTY.equals(name)) {
                String propName = child.getAttributeValue(ATTR_NAME);
                propName = session.replaceVariables(propName);
                orig = child.getAttributeValue(ATTR_VARIABLE);
                String var = getVariableNameChecked(orig, false,
                        session, runner, contract);
                String propValue = GetContainerInfoNodeHandler.getPropValue(
                        propName, cc);
                session.setVariableValue(var, propValue);
            }
        }

        NodeHandlerResults results = new DefaultNodeHandlerResults();
        return results;
    }
}
