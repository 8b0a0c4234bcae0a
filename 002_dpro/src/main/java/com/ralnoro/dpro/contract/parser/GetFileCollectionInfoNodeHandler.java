/*
 * Exposes the items and attributes of a named file list or dir list as contract variables.
 * handleNode resolves collectionType to choose between getFileListChecked and getDirListChecked,
 * and fails with a syntax error for any other type. For each <property/> child it then validates
 * the target variable, derives a value from the collection and stores it. Indexed properties are a
 * prefix plus a decimal index, which getIndex parses and range-checks against the collection size.
 * Error texts come from a resource bundle named after this class, which is loaded on first use and
 * shared by all instances.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContractSyntaxException;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FileCollection;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.controller.ContractSession;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.jdom.Element;

public class GetFileCollectionInfoNodeHandler extends AbstractActionNodeHandler {

    public static final String HANDLED_NODE_TYPE = "getFileCollectionInfo";

    // supported collection type string values.
    public static final String TYPE_DIR_LIST = "dirList";
    public static final String TYPE_FILE_LIST = "fileList";
    
    // supported property prefixes
    public static final String PROPERTY_ABS_NAME_AT_PREFIX = "absolutePathAt_";
    /**
     * Indexed prefixes: "itemAt_2" reads element 2 of the collection as stored. nameAt_ and
     * absolutePathAt_ read the name or absolute path of the same element.
     */
    public static final String PROPERTY_ITEM_AT_PREFIX = "itemAt_";
    public static final String PROPERTY_NAME_AT_PREFIX = "nameAt_";
    
    public static final String PROPERTY_ROOT = "root";
    public static final String PROPERTY_SERVER = "server";
    public static final String PROPERTY_SIZE = "size";

    public static final String UNKNOWN_PROPERTY = "UnknownProperty";

    // attribute names and constants
    private static final String ATTR_COLLECTION_ID = "id"; 
    private static final String ATTR_COLLECTION_TYPE = "collectionType"; 
    private static final String ATTR_NAME = "name"; 
    private static final String ATTR_VARIABLE = "variable"; 

    // child node names
	private static final String PARAM_PROPERTY = "property";
    
	/**
	 * Base name of the resource bundle that holds this handler's own error texts, as opposed to
	 * the runner's bundle.
	 */
	private static final String MSG = "com.ralnoro.dpro.contract.parser.GetFileCollectionInfoNodeHandler";
	
	/**
	 * Static cache for the bundle. It stays null until getErrorBundle first runs.
	 */
	private static ResourceBundle errorMsg;


    /**
     * Constructor lets super know which type of node this handles.
     */
    public GetFileCollectionInfoNodeHandler() {
        super(HANDLED_NODE_TYPE);
    }

    /**
     * static synchronized locks on the class, so the null check and the load happen together and
     * concurrent first calls all get the same bundle.
     */
    private synchronized static ResourceBundle getErrorBundle() {
		if (errorMsg == null) {
			errorMsg =  ResourceBundle.getBundle(MSG);
		}
		return errorMsg;
	}
    /**
     * Parses intStr as a decimal int and accepts it only in the range 0 to size-1. For example,
     * with size 3, "2" returns 2, while "3", "-1" or "x" all throw InvalidContractException with
     * the same message key. The message shows both the resolved index text and the original
     * property name.
     */
    private int getIndex(FileCollection fc, String intStr, String origIntStr, File contract) throws InvalidContractException {
    	int index = 0;
		try {
			index = Integer.parseInt(intStr);
		} catch (NumberFormatException nfe) {
                ResourceBundle msg = getErrorBundle();
                String key = "Error.InvalidItemIndex.fmt.txt";
                String desc = DProUtil.formatString(msg, key, getHandledNodeType(), intStr, origIntStr);
                throw new InvalidContractException(desc, contract);
 		}
        // This range check also means an empty collection (size 0) rejects every index.
        if ( index < 0 || index >= fc.getSize()) {
            ResourceBundle msg = getErrorBundle();
            String key = "Error.InvalidItemIndex.fmt.txt";
            String desc = DProUtil.formatString(msg, key, getHandledNodeType(), intStr, origIntStr);
            throw new InvalidContractException(desc, contract);
        }
        return index;
    }


    /**
     * Handle the <getFileCollectionInfo/> node.
     *       
     * @param node -
     *            <getFileCollectionInfo/>
     * @param session -
     *            the contract session holding the file collections.
     * @param contract -
     *            the contract file we are reading from, used in error messages.
     * @exception InvalidContractException -
     *                if the contract has a problem
     */
    @Override
    public NodeHandlerResults handleNode(Element node,
                                         ContractRunner runner,
                                         ContractSession session,
                                         File contract)
        throws IOException,
               RemoteException,
               InvalidContractException, NodeHandlerException {

    	FileCollection fc = null;
        // 1. get collection type and id attributes
    	String origType = node.getAttributeValue(ATTR_COLLECTION_TYPE);
        String type = session.replaceVariables(origType);
        String orig = node.getAttributeValue(ATTR_COLLECTION_ID);
        // Only the two listed type strings are accepted. The comparison is case-sensitive and is
        // made after substitution.
        if (TYPE_FILE_LIST.equals(type)) {
            fc = getFileListChecked(orig, session, runner, contract, true);
        } else if (TYPE_DIR_LIST.equals(type)) {
            fc = getDirListChecked(orig, session, runner, contract, true);
        } else {
            ResourceBundle msg = getErrorBundle();
            String key = "Error.InvalidFCType.fmt.txt";
            String desc = DProUtil.formatString(msg, key, getHandledNodeType(), type, origType);
            // Thrown before any child is processed, so an unknown type leaves no variable set.
            throw new ContractSyntaxException(desc, contract);
        }

        List children = node.getChildren();
        Iterator i = children.iterator();
        while (i.hasNext()) {
            Element child = (Element) i.next();
            String name = child.getName();

            // Only <property/> child nodes are handled;
            // we ignore anything else.
            if (PARAM_PROPERTY.equals(name)) {
                // The unresolved name is kept for error messages, while propName is later cut down
                // to just the index text.
                String origPropName = child.getAttributeValue(ATTR_NAME);
                String propName = session.replaceVariables(origPropName);
                String origVar = child.getAttributeValue(ATTR_VARIABLE);
                String var = session.replaceVariables(origVar);
                // The variable name is checked before the property is evaluated, so a bad name
                // fails even when the property is valid.
                if (!DProUtil.isValidVariableName(var)) {
                    ResourceBundle msg = runner.getErrorBundle();
                    String key = "Error.InvalidVarName.fmt.txt";
                    String desc = DProUtil.formatString(msg, key, getHandledNodeType(), origVar, var);
                    throw new InvalidContractException(desc, contract);
                }
                String propValue = UNKNOWN_PROPERTY;

                // Example: "absolutePathAt_0" has a 15-character prefix, so substring(15) leaves
                // "0". getIndex accepts 0 if the collection is non-empty, and getAbsolute(0)
                // supplies the value.
                if (propName.startsWith(PROPERTY_ABS_NAME_AT_PREFIX)) {
                    propName = propName.substring(PROPERTY_ABS_NAME_AT_PREFIX.length());
                    int index = getIndex(fc, propName, origPropName, contract);
                    propValue = fc.getAbsolute(index);
                } else if (propName.startsWith(PROPERTY_ITEM_AT_PREFIX)) {
                    propName = propName.substring(PROPERTY_ITEM_AT_PREFIX.length());
                    int index = getIndex(fc, propName, origPropName, contract);
                    propValue = fc.get(index);
                } else if (propName.startsWith(PROPERTY_NAME_AT_PREFIX)) {
                    propName = propName.substring(PROPERTY_NAME_AT_PREFIX.length());
                    int index = getIndex(fc, propName, origPropName, contract);
                    propValue = fc.getName(index);
                } else if (PROPERTY_SERVER.equals(propName)) {
                    // server, root and size describe the collection as a whole and take no index.
                    propValue = fc.getProvider();
                } else if (PROPERTY_ROOT.equals(propName)) {
                    propValue = fc.getRoot();
                } else if (PROPERTY_SIZE.equals(propName)) {
                    // Size as a decimal string. For an empty collection this gives "0", which can
                    // be tested before using any indexed property.
                    propValue = "" + fc.getSize();
                }
                // Unknown property names still set the variable, to UnknownProperty.
                session.setVariableValue(var, propValue);
            }
        }
        // Default results, since all effects are stored in session variables.
        NodeHandlerResults results = new DefaultNodeHandlerResults();
        return results;
    }
}
