package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.common.ProviderNotAvailableException;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.jdom.Element;

/**
 * Handles <getFileInfo>: asks the container's provider for properties of one file and stores each
 * answer in a session variable.
 */
public class GetFileInfoNodeHandler extends AbstractActionNodeHandler {

    public static final String HANDLED_NODE_TYPE = "getFileInfo";

    public static final String FILE_DOES_NOT_EXIST = "FileDoesNotExist";

    public static final String UNAVAILABLE = "ServerUnavailable";

    public static final String UNKNOWN_PROPERTY = "UnknownProperty";

    // supported property names
    public static final String PROPERTY_ADLER32 = "ADLER-32";

    public static final String PROPERTY_CAN_READ = "canRead";

    public static final String PROPERTY_CAN_WRITE = "canWrite";

    public static final String PROPERTY_CHILD_COUNT = "childCount";

    public static final String PROPERTY_CRC32 = "CRC-32";

    public static final String PROPERTY_EXISTS = "exists";

    public static final String PROPERTY_FULL_PATH = "fullPath";

    public static final String PROPERTY_IS_DIRECTORY = "isDirectory";

    public static final String PROPERTY_IS_FILE = "isFile";

    public static final String PROPERTY_IS_HIDDEN = "isHidden";

    public static final String PROPERTY_LAST_MODIFIED = "lastModified";

    public static final String PROPERTY_MD5 = "MD5";

    public static final String PROPERTY_SHA1 = "SHA-1";

    public static final String PROPERTY_SIZE = "size";

    // child node names
    private static final String PARAM_PROPERTY = "property";

    private static final String ATTR_FAIL_IF_UNAVAILABLE = "failIfServerUnavailable";

    private static final String ATTR_FILE_NAME = "file";

    private static final String ATTR_NAME = "name";

    private static final String ATTR_VARIABLE = "variable";

    /**
     * Constructor lets super know which type of node this handles.
     */
    public GetFileInfoNodeHandler() {
        super(HANDLED_NODE_TYPE);
    }

    /**
     * Handle the <getFileInfo/> node.
     * 
     * @param node -
     *            <getFileInfo/>
     * @param session -
     *            the contract session whose variables receive the values.
     * @param contract -
     *            the contract file we are reading from, used in error messages.
     * @exception InvalidContractException -
     *                if the contract has a problem
     */
    @Override
    public NodeHandlerResults handleNode(Element node, ContractRunner runner,
            ContractSession session, File contract) throws IOException,
            RemoteException, InvalidContractException, NodeHandlerException {

        // 1. check that it is ok to use the container specified by container.
        //    Get the container context object if it is ok.
        String orig = node.getAttributeValue("container");
        ContainerContext cc = getContainerContextChecked(orig, session, runner, contract);

        // 2. Get the filename attribute
        orig = node.getAttributeValue(ATTR_FILE_NAME);
        String fileName = session.replaceVariables(orig);

        // 3. get value of attribute failIfServerUnavailable, if any.
        boolean failIfServerUnavailable = false; // default for this is false.
        orig = node.getAttributeValue(ATTR_FAIL_IF_UNAVAILABLE);
        if (orig != null) {
            String failStr = session.replaceVariables(orig);
            failIfServerUnavailable = runner.ensureBoolean(failStr,
                    getHandledNodeType(), ATTR_FAIL_IF_UNAVAILABLE, orig);
        }

        // 4. check ensure that the server is available, if it isn't, then
        //    either fail or note that fact.
        String server = cc.getProviderName();
        // The provider is looked up before the children are read. When failIfServerUnavailable is
        // true, an unreachable server fails the node before any <property> child is validated.
        Provider p = null;
        try {
            p = ProviderFactory.getProvider(server);
        } catch (ProviderNotAvailableException pnae) {
            if (failIfServerUnavailable) {
                ResourceBundle msg = runner.getErrorBundle();
                String key = "Error.ServerNotAvailable.fmt.txt";
                String desc = DProUtil.formatString(msg, key, getHandledNodeType(), server);
                throw new InvalidContractException(desc, contract);
            }
            // otherwise p stays null and the variables are set to UNAVAILABLE
        }

        // The two lists are parallel: entry n of each comes from the same <property> child.
        List propertyList = new ArrayList(1); // we almost always have at least 1 entry in these lists
        List varList = new ArrayList(1); // so preallocate sizes.
        List children = node.getChildren();
        Iterator i = children.iterator();
        while (i.hasNext()) {
            Element child = (Element) i.next();
            String name = child.getName();

            // Only <property/> child nodes are handled;
            // we ignore anything else.
            if (PARAM_PROPERTY.equals(name)) {
                String propName = child.getAttributeValue(ATTR_NAME);
                propName = session.replaceVariables(propName);
                String origVar = child.getAttributeValue(ATTR_VARIABLE);
                String var = session.replaceVariables(origVar);
                if (!DProUtil.isValidVariableName(var)) {
                    ResourceBundle msg = runner.getErrorBundle();
                    String key = "Error.InvalidVarName.fmt.txt";
                    String desc = DProUtil.formatString(msg, key, getHandledNodeType(), origVar, var);
                    throw new InvalidContractException(desc, contract);
                }

                propertyList.add(propName);
                varList.add(var);
            }
        }
        // With no <property> children, the provider is never queried.
        if (propertyList.size() > 0) {

            // fill properties with requested property names, and then invoke the provider on the given
            // fileName.
            String[] properties = new String[propertyList.size()];
            properties = (String[]) propertyList.toArray(properties);
            String[] values = null;
            if (p != null) {
                // A single call covers all requested properties. values[n] is read as the answer
                // for properties[n], so the order must match varList.
                values = p.getFileInfo(cc, fileName, properties);
            }

            // finally store the values into the requested variables.
            for (int i1 = 0; i1 < varList.size(); i1++) {
                String var = (String) varList.get(i1);
                // When no provider was obtained, every requested variable gets ServerUnavailable.
                String value = (values != null) ? values[i1] : UNAVAILABLE;
                session.setVariableValue(var, value);
            }
        }

        NodeHandlerResults results = new DefaultNodeHandlerResults();
        return results;
    }
}
