package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.ContractSyntaxException;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.DirList;
import com.ralnoro.dpro.common.DirSet;
import com.ralnoro.dpro.common.FileCollection;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.Macro;
import com.ralnoro.dpro.common.Mapper;
import com.ralnoro.dpro.common.MapperImpl;
import com.ralnoro.dpro.common.MapperUtil;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.common.RCRules;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import org.jdom.Element;

/**
 *
 * This class is the abstract superclass for our contract node handler classes.
 * It holds the attribute parsing, validation and session lookup helpers that
 * the concrete handlers share.
 *
 */
abstract class AbstractContractNodeHandler implements ContractNodeHandler {

    protected static final String ATTR_COMMON_CHARSET = "characterSet";
    protected static final String ATTR_COMMON_CONTAINER = "container";
    /**
     * This is private, so subclasses read the if attribute only through checkIfAttribute.
     */
    private static final String ATTR_IF = "if";
    protected static final String ATTR_COMMON_REFID = "refId";
    protected static final String ATTR_COMMON_SUBDIR = "subDir";
    protected static final String ATTR_COMMON_TIMEOUT = "timeOut";
    private static final String ATTR_FAIL_IF_EMPTY = "failIfEmpty";
    private static final String ATTR_FROM = "from";
    private static final String ATTR_TO = "to";
    private static final String ATTR_TYPE = "type";
    private static final String ATTR_FULL_PATHS = "fullPaths";

    protected static final String PARAM_COMMON_FILE_LIST = "fileList";
    protected static final String PARAM_COMMON_FILE_LIST_REF = "fileListRef";
    protected static final String PARAM_COMMON_FILE_SET_REF = "fileSetRef";

    private static final String PARAM_MAPPER = "mapper";

    private String handledNodeType;


    /**
     * The stored node type is what every error message raised by these helpers names as the
     * offending node.
     */
    public AbstractContractNodeHandler(String handledNodeType) {
	this.handledNodeType = handledNodeType;
    }


    /**
     * This private method implements the addition of a FileCollection
     * for the parseAdd*ContentsNode methods.
     *
     * @param node      contract node to process
     * @param fc FileCollection to process
     * @param session contract execution session information
     * @param runner                    live contract runner object
     * @param argList list of argument strings to add to 
     * @param contract      contract file
     * @param keyPart the part of the message key to format
     *
     * @return int the number of files added to the list
     * @throws InvalidContractException if the collection is empty and
     *                  failIfEmpty is in effect.
     */
    private int addFileCollectionImpl(Element node, FileCollection fc, 
	    ContractSession session, ContractRunner runner, File contract,
	    List argList, String keyPart) throws InvalidContractException {
	// This might look backwards but it isn't -- callers first check the
	// if attribute to see if we should process this collection; and only
	// if that returns true do we test the failIfEmpty attribute.
	boolean doFail = true;
	// failIfEmpty defaults to true. An empty collection is therefore an error unless the contract
	// explicitly turns the check off with a value that ensureBoolean accepts as false.
	String orig = node.getAttributeValue(ATTR_FAIL_IF_EMPTY);
	if (orig != null) {
	    String failIfEmpty = session.replaceVariables(orig);
	    doFail = runner.ensureBoolean(failIfEmpty, getHandledNodeType(),
		node.getName(), orig);
	}

	if (doFail && fc.isEmpty()) {
            ResourceBundle msg = runner.getErrorBundle();
	    // keyPart picks the message, for example "FileSet" gives "Error.EmptyFileSet.fmt.txt". The
	    // message arguments are {0} node name, {1} replaced refId and {2} raw refId.
	    String filesInFC = msg.getString("Error.Empty" + keyPart +
		".fmt.txt");
	    String refIdOrig = node.getAttributeValue(ATTR_COMMON_REFID);
	    String refId = session.replaceVariables(refIdOrig);
	    filesInFC = MessageFormat.format(filesInFC, node.getName(), refId,
		refIdOrig);
	    throw new InvalidContractException(filesInFC, contract);
	}

	// fullPaths defaults to true, so absolute paths are added unless the attribute evaluates to
	// false. It is only read after the empty check has passed.
	boolean fullPaths = true;
	String fullPathStr = node.getAttributeValue(ATTR_FULL_PATHS);
	if (fullPathStr != null) {
	    String val = session.replaceVariables(fullPathStr);
	    fullPaths = runner.ensureBoolean(val, node.getName(),
		ATTR_FULL_PATHS, fullPathStr);
	}

	for (int i = 0; i < fc.getSize(); i++) {
	    argList.add(fullPaths ? fc.getAbsolute(i) : fc.get(i));
	}
	// This is the number of entries appended. With failIfEmpty false and an empty collection it is
	// 0 and argList is left unchanged.
	return fc.getSize();
    }


    /**
     * Returns a string with the passed-in subdirectory appended to the
     * passed-in directory (will be at  next level down from current level). 
     * Calls the DProUtil method isParentDir to be sure the directory you're 
     * creating will be below the current directory.  This
     * method wraps a call to the static version by passing in the subclass'
     * handled node type.
     *
     * @param dir       parent directory to add a subdirectory to.
     * @param subdir    subdirectory to add to the parent directory.
     * @param runner    current contract runner.
     * @param contract  current contract file.
     *
     * @return String with the singular subdirectory added to the parent 
     *                  directory.
     * @throws InvalidContractException if the subdirectory is not below the
     *                  parent directory.
     */
    protected String addSubDir(String dir, String subdir,
	    ContractRunner runner, File contract) 
	    	   throws InvalidContractException, IOException {
	return addSubDir(getHandledNodeType(), dir, subdir, runner, contract);
    }


    /**
     * Returns a string with the passed-in subdirectory appended to the
     * passed-in directory (will be at next level down from current level). 
     * Calls the DProUtil method isParentDir to be sure the directory you're 
     * creating will be below the current directory.
     *
     * The main difference between this method and the non-static version is
     * that that one grabs the subclass handled node type.
     *
     * @param handledNodeType   the contract node type that calls this
     *                  contract element. This is used in error messages.
     * @param dir       parent directory to add a subdirectory to.
     * @param subdir    subdirectory to add to the parent directory.
     * @param runner    current contract runner.
     * @param contract  current contract file.
     *
     * @return String with the singular subdirectory added to the parent 
     *                  directory.
     * @throws InvalidContractException if the subdirectory is not below the
     *                  parent directory.
     */
    protected static String addSubDir(String handledNodeType, String dir, 
	    String subdir, ContractRunner runner, File contract) 
	    	   throws InvalidContractException, IOException {
	// The containment check runs before the path is built, so a rejected subdir throws and no
	// joined path is returned.
	ensureSubdirIsBelowParent(handledNodeType, dir, subdir, runner, contract);

	// If the dir ends w/ a slash, then we don't want to add another.
	if (dir.endsWith("/") || dir.endsWith("\\")) {
	    dir = dir + subdir;
	} else {
	    dir = dir + '/' + subdir;
	}
	return dir;
    }


    /**
     * Returns true if we should process this element based on its if
     * attribute value; false otherwise.
     *
     * @param elem contract Element to check.
     * @param session contract session in process.
     * @param contract contract file we're currently processing.
     *
     * @return true if we should process this element based on its if 
     *              attribute value; false otherwise.
     */
    protected boolean checkIfAttribute(Element elem, ContractSession session,
	    File contract) throws ContractSyntaxException {

	return checkIfAttribute(elem, getHandledNodeType(), session, contract);
    }

    /**
    * Returns true if we should process the given node based on the value
    * of the if attribute.
    *
    * @param elem an element that has the if attribute.
    * @param handledNodeType the node type of action handler that handles the
    *                        contract action that calls checkIfAttribute,
    *                        for use in error reporting.
    * @param session current session object with values
    *                of current variables and such.
    * @param contract file object representing contract xml file we're
    *                currently processing.
    *
    * @return true to process the given node further, false otherwise.
    * @throws ContractSyntaxException if the if attribute is invalid somehow.
    */
    public static boolean checkIfAttribute(Element elem, 
	    String handledNodeType, ContractSession session, File contract) 
					throws ContractSyntaxException {
	boolean value = true;
	String orig = elem.getAttributeValue(ATTR_IF);
	// A missing if attribute means the element is processed. Only an expression present in the
	// contract can suppress it.
	if (orig != null) {
	    value = ExpressionParser.getInstance().parseBooleanExpression(
		orig, handledNodeType, session);
	}
	return value;
    }

    
    /**
     * Creates an RCRules object representing the return code options.
     *
     * @param rcStr return code rules string.
     * @param contract current contract file.
     * @throws InvalidContractException 
     */
    protected RCRules createRCRules(String rcStr, File contract) 
	    			throws InvalidContractException {
	return RCRules.create(rcStr, contract);
    }


    /**
     * Throws a ContractSyntaxException if the attribute value is null.
     *
     * @param value value of a pre-retrieved attribute.
     * @param runner the current live ContractRunner object.
     * @param contract the current contract file we're processing.
     * @param attrName name of attribute to check.
     */
    protected void ensureNonNullAttr(String value, ContractRunner runner,
	    File contract, String attrName) throws ContractSyntaxException {

	ensureNonNullAttr(value, runner, contract, attrName, getHandledNodeType());
    }


    /**
     * Throws a ContractSyntaxException if the attribute value is null.
     *
     * @param value value of a pre-retrieved attribute.
     * @param runner the current live ContractRunner object.
     * @param contract the current contract file we're processing.
     * @param attrName name of attribute to check.
     * @param handledNodeType the handled node type of the subclass to pass
     *			this call in from.
     */
    protected static void ensureNonNullAttr(String value, ContractRunner runner,
	    File contract, String attrName, String handledNodeType) 
	    	throws ContractSyntaxException {
	// Only null is rejected. An empty string is an attribute that is present and passes.
	if (value == null) {
	    ResourceBundle msg = runner.getErrorBundle();
	    String key = "Error.AttributeMissing.fmt.txt";
	    String desc = DProUtil.formatString(msg, key, attrName, 
		handledNodeType);
	    throw new ContractSyntaxException(desc, contract);
	}
    }



    /**
     * Checks to make sure the subdirectory passed into this method actually
     * resides below the current directory.  This wraps the static version call 
     * to use the current class' handled node type.
     * 
     * @param dir       parent directory to add a subdirectory to.
     * @param subdir    subdirectory to add to the parent directory.
     * @param runner    current contract runner.
     * @param contract  current contract file.
     *
     * @throws InvalidContractException if the subdirectory is not below the
     *                  parent directory.
     */
    protected void ensureSubdirIsBelowParent(String dir, String subdir, 
	    ContractRunner runner, File contract) 
	    	throws InvalidContractException, IOException {

	ensureSubdirIsBelowParent(getHandledNodeType(), dir, subdir, runner, contract);
    }


    /**
     * Checks to make sure the passed-in subdirectory is below a parent
     * directory.
     *
     * @param handledNodeType   the contract node type that calls this
     *                  contract element. This is used in error messages.
     * @param dir       parent directory to add a subdirectory to.
     * @param subdir    subdirectory to add to the parent directory.
     * @param runner    current contract runner.
     * @param contract  current contract file.
     *
     * @throws InvalidContractException if the subdirectory is not below the
     *                  parent directory.
     */
    protected static void ensureSubdirIsBelowParent(String handledNodeType, String dir, 
	    String subdir, ContractRunner runner, File contract) 
	    	throws InvalidContractException, IOException {
	// When either argument is null, no check is made and the method returns normally.
	if (dir == null || subdir == null) {
	    return;
	}

	// The parent is made absolute first, so a relative dir is resolved against the current working
	// directory before the subdir is resolved beneath it and compared.
	File dirFile = new File(dir).getAbsoluteFile();
	File childFile = new File(dirFile, subdir);
	if (!DProUtil.isParentDir(dirFile, childFile)) {
	    ResourceBundle msg = runner.getErrorBundle();
	    String key = "Error.SubdirAboveParent.fmt.txt";
	    String desc = DProUtil.formatString(msg, key, handledNodeType, dir,
		subdir);
	    throw new InvalidContractException(desc, contract);
	}
    }


    /**
    * Returns a boolean value based on the passed-in value after replacing
    * session vars.  If orig is null the passed default will be returned.
    *
    * @param orig raw attribute value.
    * @param session current contract session.
    * @param defaultValue value returned when orig is null.
    *
    * @return boolean value corresponding to the replaced-variables value
    * of orig, or the default value if orig is null.
    */
    protected boolean getBoolean(String orig, ContractSession session,
	    boolean defaultValue) {
	boolean val = defaultValue;

	if (orig != null) {
	    String temp = session.replaceVariables(orig);
	    // Boolean.parseBoolean yields true only for "true" in any letter case. Anything else,
	    // including "yes" or an empty string, silently gives false rather than raising an error.
	    val = Boolean.parseBoolean(temp);
	}
	return val;
    }


    /**
     * Retrieves and returns a Charset object represented by the passed-in
     * original charset attribute string value. A null (or "default") charset
     * will cause the system default to be returned.
     *
     * @param orig The raw unsubstituted charset as a string.
     * @param session Current contract session state object.
     * @param runner model object of running contract.
     * @param contract File object of current contract.
     * @return Charset object represented by the passed-in attribute value, or 
     * the default if nothing was specified.
     * @throws InvalidContractException
     */
    protected Charset getCharsetChecked(String orig, ContractSession session,
	    ContractRunner runner, File contract) throws InvalidContractException {
	return getCharsetChecked(getHandledNodeType(), orig, session, runner, 
	    contract);
    }

    /**
     * Retrieves and returns a Charset object represented by the passed-in
     * original charset attribute string value. A null (or "default") charset
     * will cause the system default to be returned.
     *
     * @param handledNodeType the handled node type string from the calling
     * 			subclass.
     * @param orig The raw unsubstituted charset as a string.
     * @param session Current contract session state object.
     * @param runner model object of running contract.
     * @param contract File object of current contract.
     *
     * @return Charset object represented by the passed-in attribute value, or 
     * the default if nothing was specified.
     * 
     * @throws InvalidContractException if the charset name is illegal or
     * unsupported.
     */
    protected static Charset getCharsetChecked(String handledNodeType,  
	    String orig, ContractSession session, ContractRunner runner, 
	    File contract) throws InvalidContractException {
	Charset cs = null;

	String charset = session.replaceVariables(orig);

	// The "UTF8BOM" style names are accepted and mapped to UTF-8.
	if (charset != null && (
	        "UTF-8BOM".equalsIgnoreCase(charset) ||
	        "UTF8BOM".equalsIgnoreCase(charset)) ) {
	    charset = "UTF-8";
	}

	// "default" is matched case-sensitively, so "Default" goes to Charset.forName. A null after
	// replacement also selects the platform default.
	if (charset != null && !charset.equals("default")) {
	    try {
		// Charset.forName throws IllegalCharsetNameException for malformed names and
		// UnsupportedCharsetException for well-formed names this JVM lacks. Each case gets its own
		// message key.
		cs = Charset.forName(charset);
	    } catch (IllegalCharsetNameException e) {
		ResourceBundle msg = runner.getErrorBundle();
		String key = "Error.IllegalCharsetName.fmt.txt";
		String desc = DProUtil.formatString(msg, key, handledNodeType,
		    charset, orig);
		throw new InvalidContractException(desc, contract, e);
	    } catch (UnsupportedCharsetException uce) {
		ResourceBundle msg = runner.getErrorBundle();
		String key = "Error.UnsupportedCharset.fmt.txt";
		String desc = DProUtil.formatString(msg, key, handledNodeType,
		    charset, orig);
		throw new InvalidContractException(desc, contract, uce);
	    }
	} else {
	    cs = Charset.defaultCharset();
	}
	return cs;
    }


    /**
     * Retrieves and returns a ContainerContext.
     *
     * @param orig The raw unsubstituted container id.
     * @param session Current contract session state object.
     * @param runner model object of running contract.
     * @param contract File object of current contract.
     * @return ContainerContext represented by the passed-in attribute value.
     * @throws InvalidContractException if no such container exists.
     */
    protected ContainerContext getContainerContextChecked(String orig, 
	    ContractSession session, ContractRunner runner, File contract) 
	    throws InvalidContractException {
	return getContainerContextChecked(getHandledNodeType(), orig,
	    session, runner, contract);
    }


    /**
     * Retrieves and returns a ContainerContext.
     *
     * @param handledNodeType the node type of the action handler
     *		that is calling this method.
     * @param orig The raw unsubstituted container id.
     * @param session Current contract session state object.
     * @param runner model object of running contract.
     * @param contract File object of current contract.
     *
     * @return ContainerContext represented by the passed-in attribute value.
     * @throws InvalidContractException if no such container exists.
     */
    protected static ContainerContext getContainerContextChecked(String handledNodeType,
	    String orig, ContractSession session, ContractRunner runner, 
	    File contract) throws InvalidContractException {
	String container = session.replaceVariables(orig);
	// The lookup uses the replaced container id. The error message names that replaced id, not the
	// raw attribute value.
	ContainerContext cc = session.getContainerContext(container);
	if (cc == null) {
	    ResourceBundle msg = runner.getErrorBundle();
	    String key = "Error.NoSuchContainerContext.fmt.txt";
	    String desc = DProUtil.formatString(msg, key, handledNodeType,
		container);
	    throw new InvalidContractException(desc, contract);
	}
	return cc;
    }


    /**
     * Retrieves and returns a DirList.
     *
     * @param refIdOrig refId attribute value.
     * @param session Current contract session state object.
     * @param runner model object of running contract.
     * @param contract File object of current contract.
     * @param replaceVars whether to replace variables in the refId before
     *                    lookup.  If this is false, then
     *                    the refid used for the lookup to find the DirList
     *                    is just the refIdOrig value as passed-in.  If this
     *                    value is true, then we replace variables in the
     *                    refid to get the effective refId for lookup.
     *
     * @return a DirList object represented by refIdOrig.
     * @throws InvalidContractException
     */
    protected DirList getDirListChecked(String refIdOrig, 
	    ContractSession session, ContractRunner runner, File contract, 
	    boolean replaceVars) throws InvalidContractException {

	DirList dl = null;
	// With replaceVars true, the error key takes both the replaced and the raw refId. The "2" key
	// used when replaceVars is false takes only the raw refId, so each key must keep its matching
	// argument count.
	if (replaceVars) {
	    String refid = session.replaceVariables(refIdOrig);
	    dl = session.getDirList(refid);
	    if (dl == null) {
		ResourceBundle msg = runner.getErrorBundle();
		String desc = msg.getString("Error.NoSuchDirList.fmt.txt");
		desc = MessageFormat.format(desc, getHandledNodeType(),
		    refid, refIdOrig);
		throw new InvalidContractException(desc, contract);
	    }
	} else {
	    dl = session.getDirList(refIdOrig);
	    if (dl == null) {
		ResourceBundle msg = runner.getErrorBundle();
		String desc = msg.getString("Error.NoSuchDirList2.fmt.txt");
		desc = MessageFormat.format(desc, getHandledNodeType(),
		    refIdOrig);
		throw new InvalidContractException(desc, contract);
	    }
	}
	return dl;
    }


    /**
     * Retrieves and returns a DirSet.
     *
     * @param refIdOrig The raw unsubstituted directory set refId attribute.
     * @param session Current contract session state object.
     * @param runner model object of running contract.
     * @param contract File object of current contract.
     * @param replaceVars whether to replace variables in the refId before
     *                    lookup.  If this is false, then
     *                    the refid used for the lookup to find the DirSet
     *                    is just the refIdOrig value as passed-in.  If this
     *                    value is true, then we replace variables in the
     *                    refid to get the effective refId for lookup.
     * @return DirSet object representing the passed-in attribute value.
     * @throws InvalidContractException
     */
    protected DirSet getDirSetChecked(String refIdOrig,
	    ContractSession session, ContractRunner runner, File contract,
	    boolean replaceVars) throws InvalidContractException {
	DirSet ds = null;
	// The two branches use different message keys, NoSuchDirSet with three arguments and
	// NoSuchDirSet2 with two, and the bundle entries must match those counts.
	if (replaceVars) {
	    String refid = session.replaceVariables(refIdOrig);
	    ds = session.getDirSet(refid);
	    if (ds == null) {
        	ResourceBundle msg = runner.getErrorBundle();
        	String desc = msg.getString("Error.NoSuchDirSet.fmt.txt");
        	desc = MessageFormat.format(desc, getHandledNodeType(),
	    	    refid, refIdOrig);
        	throw new InvalidContractException(desc, contract);
	    }
	} else {
	    ds = session.getDirSet(refIdOrig);
	    if (ds == null) {
        	ResourceBundle msg = runner.getErrorBundle();
        	String desc = msg.getString("Error.NoSuchDirSet2.fmt.txt");
        	desc = MessageFormat.format(desc, getHandledNodeType(),
	    	    refIdOrig);
        	throw new InvalidContractException(desc, contract);
	    }
	}
	return ds;
    }


    /**
     * Retrieves and returns a FileList.
     *
     * @param refIdOrig The raw unsubstituted refId attribute value.
     * @param session Current contract session state object.
     * @param runner model object of running contract.
     * @param contract File object of current contract.
     * @param replaceVars whether to replace variables in the refId before
     *                    lookup.  If this is false, then
     *                    the refid used for the lookup to find the FileList
     *                    is just the refIdOrig value as passed-in.  If this
     *                    value is true, then we replace variables in the
     *                    refid to get the effective refId for lookup.
     * @return a FileList object represented by the passed-in attribute value.
     * @throws InvalidContractException
     */
    protected FileList getFileListChecked(String refIdOrig,
	    ContractSession session, ContractRunner runner, File contract,
	    boolean replaceVars) throws InvalidContractException {

	FileList fl = null;
	// The message argument layout is the same as for the other lookups: node type, replaced refId,
	// raw refId. The "2" variant has no replaced refId.
	if (replaceVars) {
	    String refid = session.replaceVariables(refIdOrig);
	    fl = session.getFileList(refid);
	    if (fl == null) {
        	ResourceBundle msg = runner.getErrorBundle();
        	String desc = msg.getString("Error.NoSuchFileList.fmt.txt");
        	desc = MessageFormat.format(desc, getHandledNodeType(),
	    	    refid, refIdOrig);
        	throw new InvalidContractException(desc, contract);
	    }
	} else {
	    fl = session.getFileList(refIdOrig);
	    if (fl == null) {
        	ResourceBundle msg = runner.getErrorBundle();
        	String desc = msg.getString("Error.NoSuchFileList2.fmt.txt");
        	desc = MessageFormat.format(desc, getHandledNodeType(),
	    	    refIdOrig);
        	throw new InvalidContractException(desc, contract);
	    }
	}
	return fl;
    }


    /**
     * Retrieves and returns a FileSet.
     *
     * @param refIdOrig The raw unsubstituted fileset refId attribute.
     * @param session Current contract session state object.
     * @param runner model object of running contract.
     * @param contract File object of current contract.
     * @param replaceVars whether to replace variables in the refId before
     *                    lookup.  If this is false, then
     *                    the refid used for the lookup to find the FileSet
     *                    is just the refIdOrig value as passed-in.  If this
     *                    value is true, then we replace variables in the
     *                    refid to get the effective refId for lookup.
     * @return a FileSet object represented by the passed-in attribute value.
     * @throws InvalidContractException
     */
    protected FileSet getFileSetChecked(String refIdOrig,
	    ContractSession session, ContractRunner runner, File contract,
	    boolean replaceVars) throws InvalidContractException {

	FileSet fs = null;
	// When replaceVars is false, refIdOrig is used verbatim as the session key, so any variable
	// references stay literal.
	if (replaceVars) {
	    String refid = session.replaceVariables(refIdOrig);
	    fs = session.getFileSet(refid);
	    if (fs == null) {
        	ResourceBundle msg = runner.getErrorBundle();
        	String desc = msg.getString("Error.NoSuchFileSet.fmt.txt");
        	desc = MessageFormat.format(desc, getHandledNodeType(),
	    	    refid, refIdOrig);
        	throw new InvalidContractException(desc, contract);
	    }
	} else {
	    fs = session.getFileSet(refIdOrig);
	    if (fs == null) {
        	ResourceBundle msg = runner.getErrorBundle();
        	String desc = msg.getString("Error.NoSuchFileSet2.fmt.txt");
        	desc = MessageFormat.format(desc, getHandledNodeType(),
	    	    refIdOrig);
        	throw new InvalidContractException(desc, contract);
	    }
	}
	return fs;
    }


    /**
     * @return the handled node type for error reporting.
     */
    public String getHandledNodeType() {
	return handledNodeType;
    }


    /**
     * Retrieves and returns a Macro object from session storage, replacing
     * variables in the refid if requested.
     *
     * @param refIdOrig original attribute refid to do look-up in the session.
     * @param session Current contract session state object.
     * @param runner model object of running contract.
     * @param contract File object of current contract.
     * @param replaceVars whether to replace variables in the refId before
     *                    lookup.  If this is false, then
     *                    the refid used for the lookup to find the Macro
     *                    is just the refIdOrig value as passed-in.  If this
     *                    value is true, then we replace variables in the
     *                    refid to get the effective refId for lookup.
     *
     * @return the Macro object stored in the session under the refid.
     * @throws InvalidContractException
     */
    protected Macro getMacroChecked(String refIdOrig, 
	    ContractSession session, ContractRunner runner, File contract,
	    boolean replaceVars) throws InvalidContractException {
	Macro m = null;

	// Unlike the other lookups, this formats through DProUtil.formatString, but the argument order
	// is unchanged: node type, replaced refId, raw refId.
	if (replaceVars) {
	    String refid = session.replaceVariables(refIdOrig);
	    m = session.getMacro(refid);
	    if (m == null) {
		ResourceBundle msg = runner.getErrorBundle();
		String key = "Error.NoSuchMacro.fmt.txt";
		String desc = DProUtil.formatString(msg, key, 
		    getHandledNodeType(), refid, refIdOrig);
		throw new InvalidContractException(desc, contract);
	    }
	} else {
	    m = session.getMacro(refIdOrig);
	    if (m == null) {
		ResourceBundle msg = runner.getErrorBundle();
		String key = "Error.NoSuchMacro2.fmt.txt";
		String desc = DProUtil.formatString(msg, key, 
		    getHandledNodeType(), refIdOrig);
		throw new InvalidContractException(desc, contract);
	    }
	}

	return m;
    }


    /**
     * Returns a services ServiceResults object represented by the 
     * passed-in id attribute.
     *
     * @param orig raw unsubstituted serviceResults id attribute value.
     * @param session Current contract session state object.
     * @param runner model object of running contract.
     * @param contract File object of current contract.
     * @return the ServiceResults stored in the session under the id.
     * @throws InvalidContractException if no such results exist.
     */
    protected ServiceResults getServiceResultsChecked(String orig, 
	    ContractSession session, ContractRunner runner, File contract) 
	    throws InvalidContractException {

	// The id is always variable-replaced; this lookup has no raw-id option.
	String id = session.replaceVariables(orig);
	ServiceResults sr = session.getServiceResultsByID(id);
        if (sr == null) {
            ResourceBundle msg = runner.getErrorBundle();
            String desc = msg.getString("Error.NoSuchServiceResults.fmt.txt");
            desc = MessageFormat.format(desc, getHandledNodeType(),
                    id, orig);
            throw new InvalidContractException(desc, contract);
        }
        return sr;
    }


    /**
     * Retrieves and returns a timeout attribute value.
     *
     * @param timeoutStr original timeout attribute string.
     * @param runner model object of running contract.
     * @param contract File object of current contract.
     * @return timeout number, or -1 if none was given.
     * @throws InvalidContractException
     */
    protected long getTimeoutChecked(String timeoutStr,
	    ContractRunner runner, File contract) 
	    		throws InvalidContractException { 
	long timeout = -1L;
	if (timeoutStr != null) {
	    try {
		// The string is parsed as given, with no session variable replacement, so a variable
		// reference here fails as an invalid timeout.
		timeout = Long.parseLong(timeoutStr);
		// -1 is accepted as an explicit "no timeout", the same value returned when the attribute
		// is absent. 0 is also accepted, while -2 or any lower value is rejected as if it were
		// unparseable.
		if (timeout != -1 && timeout < 0) {
		    throw new NumberFormatException();
		}
	    } catch (NumberFormatException nfe) {
		String desc = runner.getErrorBundle().getString
		    ("Error.InvalidTimeout.fmt.txt");
		desc = MessageFormat.format(desc, getHandledNodeType(),
		    timeoutStr);
		throw new InvalidContractException(desc, contract, nfe);
	    }
	}
	return timeout;
    }

    /**
     * Checks passed-in variable attribute val for validity; outputs some
     * error text if validation fails.
     * @param orig The variable-name attribute value, straight-up.
     * @param mustBeDefined flag indicating whether the variable we're looking
     * 		at is expected to be already defined.
     * @param session current session object with values
     *                of current variables and such.
     * @param runner Model object of running contract
     * @param contract File object representing contract xml file we're
     *                currently processing.
     * @return the variable name after variable replacement.
     * @throws InvalidContractException if the variable name is invalid.
     */
    protected String getVariableNameChecked(String orig, 
	    boolean mustBeDefined, ContractSession session,
            ContractRunner runner, File contract) 
            throws InvalidContractException {

	String varName = session.replaceVariables(orig);
	// The checks run in this order: syntax, then read-only, then definedness. A read-only name is
	// rejected even when mustBeDefined is false.
	if (!DProUtil.isValidVariableName(varName)) {
	    ResourceBundle msg = runner.getErrorBundle();
            String desc = msg.getString("Error.InvalidVarName.fmt.txt");
	    desc = MessageFormat.format(desc, getHandledNodeType(), orig,
		varName);

	    throw new InvalidContractException(desc, contract);
	} else if (DProUtil.isReadOnlyVariable(varName)) {
	    ResourceBundle msg = runner.getErrorBundle();
            String desc = msg.getString("Error.ReadOnlyVariable.fmt.txt");
	    desc = MessageFormat.format(desc, getHandledNodeType(), varName, 
		orig);
	    throw new InvalidContractException(desc, contract);
	} else if (mustBeDefined) {
	    // Definedness means a non-null value, so a variable set to an empty string passes.
	    if (null == session.getVariableValue(varName)) {
		ResourceBundle msg = runner.getErrorBundle();
        	String desc = msg.getString("Error.UndefinedVariable.fmt.txt");
		desc = MessageFormat.format(desc, getHandledNodeType(), varName,
		    orig);

		throw new InvalidContractException(desc, contract);
	    }
	}
	return varName;
    }


    /**
     * Creates an appropriate (depending on type) Mapper object based on
     * the passed-in XML element.
     *
     * @param mapperElem XML element to process into a Mapper object.
     * @param runner current live ContractRunner object.
     * @param session current session object for variable replacement.
     * @param contract the contract file we're parsing.
     *
     * @return a Mapper object representing the passed-in XML element, or
     *                                  null if its if attribute is false.
     *
     * @throws InvalidContractException if there is any sort of syntax error
     *                                  with the passed-in element.
     */
    private Mapper handleMapperElem(Element mapperElem, 
	    ContractRunner runner, ContractSession session, File contract) 
	    		throws InvalidContractException {
	// A mapper whose if attribute is false yields null. parseMappersNode then skips it and does
	// not count it.
	if (!checkIfAttribute(mapperElem, session, contract)) {
	    return null;
	}
	
	String orig = mapperElem.getAttributeValue(ATTR_TYPE);
	String type = session.replaceVariables(orig);
	int typeInt = MapperUtil.getMapperType(type);

	// MapperUtil.getMapperType returns -1 for an unrecognized type, and that is the only rejection
	// made here. from and to are stored without validation.
	if (typeInt == -1) {
	    ResourceBundle msg = runner.getErrorBundle();
	    String err = msg.getString("Error.InvalidMapperType.fmt.txt");
	    err = MessageFormat.format(err, getHandledNodeType(), type,
		orig);
	    throw new InvalidContractException(err, contract);
	}


	Mapper mapper = new MapperImpl(typeInt);

	orig = mapperElem.getAttributeValue(ATTR_FROM);
	String from = session.replaceVariables(orig);
	mapper.setFrom(from);

	orig = mapperElem.getAttributeValue(ATTR_TO);
	String to = session.replaceVariables(orig);
	mapper.setTo(to);

	return mapper;
    }


    /**
     * Adds the contents of the directory list specified in the passed-in
     * element to the passed-in argument list.  This just looks for a refid
     * and retrieves the matching directory list to add to the list.
     *
     * @param node XML element that may be a addDirListContents node.
     * @param argList list of arguments to add to.
     * @param session contract session information.
     * @param runner live contract runner instance.
     * @param contract contract file.
     *
     * @return number of files added for monitoring purposes.
     *
     * @throws IOException if there is any sort of I/O error.
     * @throws InvalidContractException if the contract has a syntax error.
     * @throws NodeHandlerException if this instance is not meant to process
     * 			the handled node types it's being asked to process.
     */
    protected int parseAddDirListContentsNode(Element node, List argList,
	    ContractSession session, ContractRunner runner, File contract)
    			throws IOException, InvalidContractException, 
    			       NodeHandlerException {

	// A false if attribute skips the whole node. The refId is never looked up and 0 is reported.
	if (!checkIfAttribute(node, session, contract)) {
	    return 0;
	}
	
	String orig = node.getAttributeValue(ATTR_COMMON_REFID);
	DirList dl = getDirListChecked(orig, session, runner, contract, true);
	return addFileCollectionImpl(node, dl, session, runner, contract, 
	    argList, "DirList");
    }


    /**
     * Adds zero or more directories as specifed in the passed-in element
     * to the passed-in argument list.  This just looks for a refid and such
     * and retrieves the matching directory set to add to the list.
     *
     * @param node XML element that may be a addDirSetContents node.
     * @param argList list of arguments to add to.
     * @param session contract session information.
     * @param runner live contract runner instance.
     * @param contract contract file.
     *
     * @return number of directories added for monitoring purposes.
     *
     * @throws IOException if there is any sort of I/O error.
     * @throws InvalidContractException if the contract has a syntax error.
     * @throws NodeHandlerException if this instance is not meant to process
     * 			the handled node types it's being asked to process.
     */
    protected int parseAddDirSetContentsNode(Element node, List argList,
	    ContractSession session, ContractRunner runner, File contract)
    			throws IOException, InvalidContractException, 
    			       NodeHandlerException {

	if (!checkIfAttribute(node, session, contract)) {
	    return 0;
	}
	
        String orig = node.getAttributeValue(ATTR_COMMON_REFID);
        DirSet fs = getDirSetChecked(orig, session, runner, contract, true);
        // A DirSet is resolved to its matching directories at the time of this call. The empty
        // check and the count apply to that result.
        DirList dl = fs.getMatchingDirs();
        return addFileCollectionImpl(node, dl, session, runner, contract, 
            argList, "DirSet");
    }


    /**
     * Adds the contents of the file list specified in the passed-in element
     * to the passed-in argument list.  This just looks for a refid and such
     * and retrieves the matching file list to add to the list.
     *
     * @param node XML element that may be a addFileListContents node.
     * @param argList list of arguments to add to.
     * @param session contract session information.
     * @param runner live contract runner instance.
     * @param contract contract file.
     *
     * @return number of files added for monitoring purposes.
     *
     * @throws IOException if there is any sort of I/O error.
     * @throws InvalidContractException if the contract has a syntax error.
     * @throws NodeHandlerException if this instance is not meant to process
     * 			the handled node types it's being asked to process.
     */
    protected int parseAddFileListContentsNode(Element node, List argList,
	    ContractSession session, ContractRunner runner, File contract)
    			throws IOException, InvalidContractException, 
    			       NodeHandlerException {
	if (!checkIfAttribute(node, session, contract)) {
	    return 0;
	}
	
        String orig = node.getAttributeValue(ATTR_COMMON_REFID);
        FileList fl = getFileListChecked(orig, session, runner, contract, true);
        return addFileCollectionImpl(node, fl, session, runner, contract, 
    	    argList, "FileList");
    }


    /**
     * Adds zero or more files as specifed in the passed-in element
     * to the passed-in argument list.  This just looks for a refid and such
     * and retrieves the matching file set to add to the list.
     *
     * @param node XML element that may be a addFileSetContents node.
     * @param argList list of arguments to add to.
     * @param session contract session information.
     * @param runner live contract runner instance.
     * @param contract contract file.
     *
     * @return number of files added for monitoring purposes.
     *
     * @throws IOException if there is any sort of I/O error.
     * @throws InvalidContractException if the contract has a syntax error.
     * @throws NodeHandlerException if this instance is not meant to process
     * 			the handled node types it's being asked to process.
     */
    protected int parseAddFileSetContentsNode(Element node, List argList,
	    ContractSession session, ContractRunner runner, File contract)
    			throws IOException, InvalidContractException, 
			       NodeHandlerException {
	if (!checkIfAttribute(node, session, contract)) {
	    return 0;
	}
	
	String orig = node.getAttributeValue(ATTR_COMMON_REFID);
	FileSet fs = getFileSetChecked(orig, session, runner, contract, true);
	// The FileSet is expanded to its current matching files. An empty match is subject to
	// failIfEmpty like any other collection.
	FileCollection fl = fs.getMatchingFiles();
	return addFileCollectionImpl(node, fl, session, runner, contract, 
	    argList, "FileSet");
    }


    /**
     * Processes all applicable children of the passed-in mappers XML element,
     * building a collection of Mapper objects as returned via the passed-in
     * mapperList list.
     *
     * @param node XML mappers element that may or may not have useful
     * 			children.
     * @param runner current live ContractRunner instance.
     * @param session current contract session instance.
     * @param contract current contract file we're parsing.
     * @param mapperList a List object that will be filled with appropriate
     * 		(depending on types) Mapper implementation objects.
     *
     * @return the number of mappers added.
     *
     * @throws InvalidContractException at the first sign of a contract
     * 			syntax problem.
     */
    protected int parseMappersNode(Element node, ContractRunner runner, 
	    ContractSession session, File contract, List mapperList) 
	    		throws InvalidContractException {

	// A false if attribute on the mappers element skips all of its children, leaving mapperList
	// untouched.
	if (!checkIfAttribute(node, session, contract)) {
	    return 0;
	}

	int added = 0;
	Iterator i = node.getChildren().iterator();
	while (i.hasNext()) {
	    Element child = (Element) i.next();
	    String name = child.getName();

	    // Only children named "mapper" are processed. Any other child is ignored without an error.
	    if (AbstractContractNodeHandler.PARAM_MAPPER.equals(name)) {
		Mapper m = handleMapperElem(child, runner, session, contract);
		if (m != null) {
		    mapperList.add(m);
		    added++;
		}
	    }
	}
	return added;
    }


    /**
     * Parses a list of variables and their values and adds them to a List
     * object, one object for the name and one for the value for each
     * variable.
     *
     * @param node contract element which should be a varlist element.
     * @param runner current live ContractRunner instance.
     * @param session contract session with all variables and such.
     * @param contract current contract File instance.
     * @param varList the list to add variables and their values to.
     *
     * @return the number of variables added for monitoring purposes.
     *
     * @throws InvalidContractException at first sign of a contract 
     * 			syntax problem.
     * @throws IOException if a variable comes from a file and an I/O
     * 			error occurs retrieving that file from within the
     * 			file system or from a container.
     */
    protected int parseVarList(Element node, ContractRunner runner, 
	    ContractSession session, File contract, List varList) 
	    		 throws InvalidContractException, IOException {
	if (!checkIfAttribute(node, session, contract)) {
	    return 0;
	}

	int added = 0;
	Iterator j = node.getChildren().iterator();
	while (j.hasNext()) {
	    Element child = (Element) j.next();
	    String childName = child.getName();

	    if ("var".equals(childName)) {
		// Each "var" or "file" child is gated by its own if attribute, in addition to the varlist
		// element's own if attribute checked above.
		if (!checkIfAttribute(child, session, contract)) {
		    continue;
		}
		String name = child.getAttributeValue("name");
		// varList alternates name then value, so each counted variable adds two entries. For
		// example, three variables make six list entries while the method returns 3.
		varList.add(session.replaceVariables(name));
		String value = child.getText();
		varList.add(session.replaceVariables(value));

		added++;
	    } else if ("file".equals(childName)) {
		if (!checkIfAttribute(child, session, contract)) {
		    continue;
		}
		// Without a container attribute the file is read from the session's default container.
		ContainerContext cc = session.getDefaultContainer();
		String contID = child.getAttributeValue("container");
		if (contID != null) {
		    cc = getContainerContextChecked(contID, session, runner, contract);
		}

		String fileName = session.replaceVariables(child.getText());
		InputStream in = DProUtil.getFileContents(cc, fileName);
		Properties props = new Properties();
		// Properties.load(InputStream) reads the stream as ISO 8859-1. Property names and values
		// are added exactly as loaded, without the variable replacement that "var" children get.
		props.load(in);
		in.close();
		// Properties keeps no insertion order, so the name/value pairs from one file can land in
		// varList in any order relative to each other.
		Enumeration e = props.keys();
		while (e.hasMoreElements()) {
		    String name = (String) e.nextElement();
		    String value = props.getProperty(name);
		    varList.add(name);
		    varList.add(value);
		    added++;
		}
	    }
	}
	return added;
    }


    /**
     * Checks the passed-in text value of a contract Element to see if it
     * is already encoded; any text value that is not yet encoded will be
     * encoded.
     *
     * @param r Current live ContractRunner instance.
     * @param elem name of element being processed, for error reporting.
     * @param text the text to optionally encrypt.
     *
     * @return the original text if it was already encoded; otherwise,
     *			returns the passed-in text in encrypted form.
     *
     * @throws IOException if there was a problem encrypting data.
     */
    protected String possiblyEncrypt(ContractRunner r, String elem, String text) 
    			throws IOException {

	String encrypted = text;
	if (encrypted != null) {
	    if (!SasPasswordString.isEncoded(encrypted)) {
		try {
		    // Text that SasPasswordString.isEncoded already accepts is returned unchanged, so
		    // running a value through here twice does not encode it a second time. A null text is
		    // returned as null without any error.
		    encrypted = SasPasswordString.encode("sas002", encrypted);
		} catch (SasPasswordEncodingException spee) {
		    ResourceBundle msg = r.getErrorBundle();
		    String key = "Error.EncryptingText.fmt.txt";
		    // The exception message is preferred for the error text. toString() is the fallback so
		    // the formatted message never receives a null detail.
		    text = spee.getMessage();
		    if (text == null) {
			text = spee.toString();
		    }
		    String desc = DProUtil.formatString(msg, key, 
			getHandledNodeType(), elem, text);
		    throw new IOException(desc);
		}
	    }
	}

	return encrypted;
    }

}
