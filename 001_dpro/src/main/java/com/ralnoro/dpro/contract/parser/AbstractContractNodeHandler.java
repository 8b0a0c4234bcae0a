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
 * Superclass for contract node handlers such as
 * <code>AbstractServiceNodeHandler</code>.
 */

abstract class AbstractContractNodeHandler implements ContractNodeHandler {

	protected static final String ATTR_COMMON_CHARSET = "characterSet";

	protected static final String ATTR_COMMON_CONTAINER = "container";

	protected static final String ATTR_COMMON_REFID = "refId";

	protected static final String ATTR_COMMON_SUBDIR = "subDir";

	protected static final String ATTR_COMMON_TIMEOUT = "timeOut";

	private static final String ATTR_IF = "if";
	
	private static final String ATTR_FAIL_IF_EMPTY = "failIfEmpty";
	
	private static final String ATTR_FROM = "from";
	
	private static final String ATTR_TO = "to";
	
	private static final String ATTR_TYPE = "type";
	
	private static final String ATTR_FULL_PATHS = "fullPaths";

	protected static final String PARAM_COMMON_FILE_LIST_REF = "fileListRef";
	
	protected static final String PARAM_COMMON_FILE_SET_REF = "fileSetRef";
	
	private static final String PARAM_MAPPER = "mapper";
	
	/**
	 * The name of the contract node type this handler is designed to handle.
	 */
	private String handledNodeType;

	/**
	 * Creates an AbstractContractNodeHandler instance.
	 * 
	 * @param handledNodeType The name of the contract node type this handler is
	 *            designed to handle.
	 */
	public AbstractContractNodeHandler(String handledNodeType) {
		this.handledNodeType = handledNodeType;
	}

	/**
	 * Adds the contents of a FileCollection into a List as command-line
	 * arguments.
	 * 
	 * @param node The contract XML node describing the collection and how the
	 *            contents are to be added.
	 * @param fc The collection whose contents are being added.
	 * @param session The contract's <code>ContractSession</code> object.
	 * @param runner The contract's <code>ContractRunner</code> object.
	 * @param contract A file object pointing to the contract.
	 * @param argList The list to which the contents should be appended.
	 * @param keyPart Part of the error message resource-file key used to report
	 *            an empty <code>FileCollection</code>.
	 * @return The number of additional items appended to the list.
	 * @throws InvalidContractException If the collection is invalid (e.g., it
	 *             is empty and the <code>failIfEmpty</code> attribute is absent
	 *             or set to <code>true</code>).
	 */
	private int addFileCollectionImpl(Element node, FileCollection fc,
			ContractSession session, ContractRunner runner, File contract,
			List argList, String keyPart) throws InvalidContractException {

		// failIfEmpty defaults to true. An absent attribute therefore makes an empty collection an
		// error, and only an explicit false-valued attribute lets an empty collection through.
		boolean doFail = true;
		String orig = node.getAttributeValue(ATTR_FAIL_IF_EMPTY);
		if (orig != null) {
			String failIfEmpty = session.replaceVariables(orig);
			// The attribute is substituted before it is parsed as a boolean. The raw text is
			// passed along so the error can show both forms.
			doFail = runner.ensureBoolean(failIfEmpty, getHandledNodeType(),
					node.getName(), orig);
		}

		if (doFail && fc.isEmpty()) {
			ResourceBundle msg = runner.getErrorBundle();
			// The key is built from the caller's keyPart. For example, "FileSet" gives
			// "Error.EmptyFileSet.fmt.txt", so every keyPart used needs a matching entry in the
			// error bundle.
			String key = "Error.Empty" + keyPart + ".fmt.txt";
			String desc = msg.getString(key);
			String refId = session.replaceVariables(orig);
			desc = MessageFormat.format(desc, node.getName(), refId, orig);
			throw new InvalidContractException(desc, contract);
		}

		// fullPaths defaults to true, so entries are added as absolute paths unless the attribute
		// evaluates to false.
		boolean fullPaths = true; // Yes, it's true by default
		String fullPathStr = node.getAttributeValue(ATTR_FULL_PATHS);
		if (fullPathStr != null) {
			String val = session.replaceVariables(fullPathStr);
			fullPaths = runner.ensureBoolean(val, node.getName(), ATTR_FULL_PATHS,
					fullPathStr);
		}

		// Each collection entry is appended in index order after whatever argList already holds.
		// The list is never cleared or reordered here.
		for (int i = 0; i < fc.getSize(); i++) {
			argList.add(fullPaths ? fc.getAbsolute(i) : fc.get(i));
		}

		// The return value equals the number of entries just appended, which is zero for an empty
		// collection when failIfEmpty is false.
		return fc.getSize();
	}

	/**
	 * Checks whether a directory name and subdirectory can be combined to refer
	 * to a subdirectory of the directory. If the directory is valid, returns a
	 * path to the subdirectory within that directory.
	 * 
	 * @param dir The directory.
	 * @param subdir A subdirectory below <code>dir</code>.
	 * @param runner The relevant <code>ContractRunner</code>.
	 * @param contract A file object pointing to the relevant contract file.
	 * @return A filename referencing <code>subdir</code> below
	 *         <code>dir</code>. The return value should NOT be subjected to
	 *         additional variable substitution on <code>subdir</code>. If
	 *         <code>dir</code> does not end in a separator, a forward slash is
	 *         inserted, even on a Windows system.
	 * @throws InvalidContractException If the subdirectory is not below the
	 *             directory. For example, the arguments may be
	 *             <code>dir='../parent'; subdir='../what'</code>.
	 * @throws IOException If reading files fails.
	 */
	protected String addSubDir(String dir, String subdir, ContractRunner runner,
			File contract) throws InvalidContractException, IOException {

		// The check runs on the unjoined dir and subdir, before the separator is inserted. An
		// escaping subdir such as "../x" therefore fails before any path is built.
		ensureSubdirIsBelowParent(dir, subdir, runner, contract); // May throw
																															// exception

		// If dir already ends in a slash, then just concatenate;
		// otherwise insert one.
		if (dir.endsWith("/") || dir.endsWith("\\"))
			dir = dir + subdir;
		else
			dir = dir + '/' + subdir;

		// For example, dir "out" and subdir "logs" give "out/logs", while dir "out/" gives
		// "out/logs" with no doubled separator.
		return dir;
	}

	/**
	 * Returns the evaluation of an "if" attribute in a contract XML node. If the
	 * attribute is absent, returns <code>true</code>. If the attribute is
	 * present, evaluates it and returns the result.
	 * <p>
	 * 
	 * This method is to be used only when checking an optional "if" attribute
	 * that is independent of the element. For example, it might NOT be used to
	 * check an "if" attribute in the select step.
	 * 
	 * @param elem The contract XML node whose "if" attribute is to be checked.
	 * @param session The contract's <code>ContractSession</code>.
	 * @param contract A file object pointing to the contract.
	 * @return The evaluation of the contract node's "if" attribute, or
	 *         <code>true</code> if the attribute is absent.
	 * @throws ContractSyntaxException If the "if" attribute was present but
	 *             contains invalid syntax.
	 */
	protected boolean checkIfAttribute(Element elem, ContractSession session,
			File contract) throws ContractSyntaxException {

		// The handler's own node type is the name shown in any syntax error from the expression.
		return checkIfAttribute(elem, getHandledNodeType(), session, contract);
	}

	/**
	 * Returns the evaluation of an "if" attribute in a contract XML node. If the
	 * attribute is absent, returns <code>true</code>. If the attribute is
	 * present, evaluates it and returns the result.
	 * <p>
	 * 
	 * This method is to be used only when checking an optional "if" attribute
	 * that is independent of the element. For example, it might NOT be used to
	 * check an "if" attribute in the select step.
	 * 
	 * @param elem The contract XML node whose "if" attribute is to be checked.
	 * @param handledNodeType The name to use in messages regarding errors in the
	 *            "if" attribute - e.g., "ddl" or "rdp/connect".
	 * @param session The contract's <code>ContractSession</code>.
	 * @param contract A file object pointing to the contract.
	 * @return The evaluation of the contract node's "if" attribute, or
	 *         <code>true</code> if the attribute is absent.
	 * @throws ContractSyntaxException If the "if" attribute was present but
	 *             contains invalid syntax.
	 * @see com.ralnoro.dpro.contract.parser.ExpressionParser
	 */
	public static boolean checkIfAttribute(Element elem, String handledNodeType,
			ContractSession session, File contract) throws ContractSyntaxException {
		// An absent "if" attribute means the node is active. Only a present attribute is parsed,
		// and its syntax errors propagate as ContractSyntaxException.
		boolean value = true;

		String orig = elem.getAttributeValue(ATTR_IF);
		if (orig != null) {
			value = ExpressionParser.getInstance().parseBooleanExpression(orig,
					handledNodeType, session);
		}

		return value;
	}

	/**
	 * Creates a return-code rule based on an attribute in a contract XML node.
	 * 
	 * @param rcStr The return code. This can be a number or a hyphen-delimited
	 *            range (e.g., "0-3"). It may reference a variable.
	 * @param contract A file object pointing to the contract.
	 * @return The RCRules instance.
	 * @throws InvalidContractException If <code>rcStr</code> is invalid.
	 */
	protected RCRules createRCRules(String rcStr, File contract)
			throws InvalidContractException {

		// Parsing and validation happen entirely in RCRules.create, so a rule string such as "0-3"
		// is re-parsed on every call.
		return RCRules.create(rcStr, contract);
	}
	/**
	 * Ensures that an attribute is provided and that it is not <code>null</code>.
	 * 
	 * @param attr The value to check.
	 * @param runner The current <code>ContractRunner</code>.
	 * @param contract A file object pointing to the contract.
	 * @param attrName The name of the attribute being checked.
	 * @throws ContractSyntaxException If <code>attr</code> is <code>null</code>.
	 */
	protected void ensureNonNullAttr(String attr, ContractRunner runner, File contract, String attrName)
	  throws ContractSyntaxException
	{
		// A null element name makes the error message fall back to the handled node type.
		ensureNonNullAttr(attr, runner, contract, attrName, null);
	}
	/**
	 * Ensures that an attribute is provided and that it is not <code>null</code>.
	 * 
	 * @param attr The value to check.
	 * @param runner The current <code>ContractRunner</code>.
	 * @param contract A file object pointing to the contract.
	 * @param attrName The name of the attribute being checked.
	 * @param elemName The name of the relevant contract node. If this is <code>null</code>,
	 *   then the handled node type is used.
	 * @throws ContractSyntaxException If <code>attr</code> is <code>null</code>.
	 */
	protected void ensureNonNullAttr(String attr, ContractRunner runner, File contract, 
	  String attrName, String elemName) throws ContractSyntaxException
	{
		// Only null fails. An empty attribute value passes this check.
		if (attr == null) {
			if (elemName == null)
				elemName = getHandledNodeType();
			ResourceBundle msg = runner.getErrorBundle();
			String desc = msg.getString("Error.AttributeMissing.fmt.txt");
			desc = MessageFormat.format(desc, attrName, elemName);
			throw new ContractSyntaxException(desc, contract);
		}
	}
	
	/**
	 * Checks whether a directory name and subdirectory can be combined to refer
	 * to a subdirectory of the directory. If not, throws an exception.
	 * 
	 * @param dir The directory.
	 * @param subdir A subdirectory below <code>dir</code>.
	 * @param runner The relevant <code>ContractRunner</code>.
	 * @param contract A file object pointing to the relevant contract file.
	 * @throws InvalidContractException If the subdirectory is not below the
	 *             directory. For example, the arguments may be
	 *             <code>dir='../parent'; subdir='../what'</code>.
	 * @throws IOException If reading files fails.
	 */
	protected void ensureSubdirIsBelowParent(String dir, String subdir,
			ContractRunner runner, File contract) throws InvalidContractException,
			IOException {

		// If either part is null, nothing is checked and no exception is thrown.
		if (dir == null || subdir == null)
			return;

		// A relative dir is resolved against the process working directory before the child is
		// compared with it.
		File dirFile = new File(dir).getAbsoluteFile();
		File childFile = new File(dirFile, subdir);

		if (!DProUtil.isParentDir(dirFile, childFile)) {
			ResourceBundle msg = runner.getErrorBundle();
			String desc = msg.getString("Error.SubdirAboveParent.fmt.txt");
			desc = MessageFormat.format(desc, getHandledNodeType(), dir, subdir);
			throw new InvalidContractException(desc, contract);
		}
	}

	/**
	 * Parses an attribute value as a character set, checks its validity, and
	 * returns the corresponding <code>Charset</code>.
	 * 
	 * @param orig The attribute value, which may need to be evaluated for
	 *            variables.
	 * @param session The current contract session.
	 * @param runner The relevant contract runner.
	 * @param contract A file object pointing to the current contract.
	 * @return The character set. If the attribute value is "default" or
	 *         <code>null</code>, then the system default character set is
	 *         returned.
	 * @throws InvalidContractException If the character set is invalid.
	 */
	protected Charset getCharsetChecked(String orig, ContractSession session,
			ContractRunner runner, File contract) throws InvalidContractException {

		Charset cs = null;
		// Substitution happens before the "default" test. A variable that expands to exactly
		// "default" (case-sensitive) therefore also selects the platform default charset.
		String charset = session.replaceVariables(orig);
		if (charset == null || charset.equals("default"))
			cs = Charset.defaultCharset();
		else {
			try {
				cs = Charset.forName(charset);
			} catch (IllegalCharsetNameException e) {
				ResourceBundle msg = runner.getErrorBundle();
				String key = "Error.IllegalCharsetName.fmt.txt";
				String desc = DProUtil.formatString(msg, key, getHandledNodeType(),
						charset, orig);
				throw new InvalidContractException(desc, contract, e);
			} catch (UnsupportedCharsetException uce) {
				ResourceBundle msg = runner.getErrorBundle();
				String key = "Error.UnsupportedCharset.fmt.txt";
				String desc = DProUtil.formatString(msg, key, getHandledNodeType(),
						charset, orig);
				throw new InvalidContractException(desc, contract, uce);
			}
		}

		return cs;
	}

	/**
	 * Parses an attribute value as an ID of a container context, checks its
	 * validity, and returns the corresponding <code>ContainerContext</code>
	 * instance. If the container context specified is invalid, throws
	 * <code>InvalidContractException</code>.
	 * 
	 * @param orig The attribute value, which may need to be evaluated for
	 *            variables.
	 * @param session The current contract session.
	 * @param runner The relevant contract runner.
	 * @param contract A file object pointing to the current contract.
	 * @return The <code>ContainerContext</code> instance.
	 * @throws InvalidContractException If no such container context exists.
	 */
	protected ContainerContext getContainerContextChecked(String orig,
			ContractSession session, ContractRunner runner, File contract)
			throws InvalidContractException {

		// The ID is always substituted before lookup. The error reports the substituted ID only.
		String container = session.replaceVariables(orig);
		ContainerContext cc = session.getContainerContext(container);
		if (cc == null) {
			ResourceBundle msg = runner.getErrorBundle();
			String desc = msg.getString("Error.NoSuchContainerContext.fmt.txt");
			desc = MessageFormat.format(desc, getHandledNodeType(), container);
			throw new InvalidContractException(desc, contract);
		}

		return cc;
	}

	/**
	 * Returns a directory-list, as defined in the contract, given an attribute
	 * value in an XML node. If the directory-list does not exist, throws an
	 * exception.
	 * 
	 * @param orig The reference ID of the directory-list specified by an
	 *            attribute in a XML node of the contract.
	 * @param session The current session object.
	 * @param runner The <code>ContractRunner</code> for the contract.
	 * @param contract A file object pointing to the contract.
	 * @param replaceVars Whether to replace variables in <code>orig</code>
	 *            before checking for the directory-list.
	 * @return The <code>DirList</code> object.
	 * @throws InvalidContractException If no such directory-list exists.
	 */
	protected DirList getDirListChecked(String orig, ContractSession session,
			ContractRunner runner, File contract, boolean replaceVars)
			throws InvalidContractException {

		DirList dl = null;

		// With substitution, the error message gets both the resolved ID and the raw attribute.
		// Without it, a separate "2" key takes only the raw ID, so each pair of bundle entries
		// must expect different arguments.
		if (replaceVars) {
			String refid = session.replaceVariables(orig);
			dl = session.getDirList(refid);
			if (dl == null) {
				ResourceBundle msg = runner.getErrorBundle();
				String desc = msg.getString("Error.NoSuchDirList.fmt.txt");
				desc = MessageFormat.format(desc, getHandledNodeType(), refid, orig);
				throw new InvalidContractException(desc, contract);
			}
		} else {
			dl = session.getDirList(orig);
			if (dl == null) {
				ResourceBundle msg = runner.getErrorBundle();
				String desc = msg.getString("Error.NoSuchDirList2.fmt.txt");
				desc = MessageFormat.format(desc, getHandledNodeType(), orig);
				throw new InvalidContractException(desc, contract);
			}
		}

		return dl;
	}

	/**
	 * Returns a directory-set, as defined in the contract, given an attribute
	 * value in an XML node. If the directory-set does not exist, throws an
	 * exception.
	 * 
	 * @param orig The reference ID of the directory-set specified by an attribute
	 *            in a XML node of the contract.
	 * @param session The current session object.
	 * @param runner The <code>ContractRunner</code> for the contract.
	 * @param contract A file object pointing to the contract.
	 * @param replaceVars Whether to replace variables in <code>orig</code>
	 *            before checking for the directory-set.
	 * @return The <code>DirSet</code> object.
	 * @throws InvalidContractException If no such directory-set exists.
	 */
	protected DirSet getDirSetChecked(String orig, ContractSession session,
			ContractRunner runner, File contract, boolean replaceVars)
			throws InvalidContractException {

		DirSet ds = null;

		// Same two-key scheme as getDirListChecked: the substituted branch passes refid and orig,
		// and the literal branch passes orig only.
		if (replaceVars) {
			String refid = session.replaceVariables(orig);
			ds = session.getDirSet(refid);
			if (ds == null) {
				ResourceBundle msg = runner.getErrorBundle();
				String desc = msg.getString("Error.NoSuchDirSet.fmt.txt");
				desc = MessageFormat.format(desc, getHandledNodeType(), refid, orig);
				throw new InvalidContractException(desc, contract);
			}
		} else {
			ds = session.getDirSet(orig);
			if (ds == null) {
				ResourceBundle msg = runner.getErrorBundle();
				String desc = msg.getString("Error.NoSuchDirSet2.fmt.txt");
				desc = MessageFormat.format(desc, getHandledNodeType(), orig);
				throw new InvalidContractException(desc, contract);
			}
		}

		return ds;
	}

	/**
	 * Returns a file-list, as defined in the contract, given an attribute value
	 * in an XML node. If the file-list does not exist, throws an exception.
	 * 
	 * @param orig The reference ID of the file-list specified by an attribute in
	 *            a XML node of the contract.
	 * @param session The current session object.
	 * @param runner The <code>ContractRunner</code> for the contract.
	 * @param contract A file object pointing to the contract.
	 * @param replaceVars Whether to replace variables in <code>orig</code>
	 *            before checking for the file-list.
	 * @return The <code>FileList</code> object.
	 * @throws InvalidContractException If no such file-list exists.
	 */
	protected FileList getFileListChecked(String orig, ContractSession session,
			ContractRunner runner, File contract, boolean replaceVars)
			throws InvalidContractException {

		FileList fl = null;

		// Same two-key scheme: "Error.NoSuchFileList" takes the resolved and raw IDs, and
		// "Error.NoSuchFileList2" takes the raw ID only.
		if (replaceVars) {
			String refid = session.replaceVariables(orig);
			fl = session.getFileList(refid);
			if (fl == null) {
				ResourceBundle msg = runner.getErrorBundle();
				String desc = msg.getString("Error.NoSuchFileList.fmt.txt");
				desc = MessageFormat.format(desc, getHandledNodeType(), refid, orig);
				throw new InvalidContractException(desc, contract);
			}
		} else {
			fl = session.getFileList(orig);
			if (fl == null) {
				ResourceBundle msg = runner.getErrorBundle();
				String desc = msg.getString("Error.NoSuchFileList2.fmt.txt");
				desc = MessageFormat.format(desc, getHandledNodeType(), orig);
				throw new InvalidContractException(desc, contract);
			}
		}

		return fl;
	}

	/**
	 * Returns a file-set, as defined in the contract, given an attribute value
	 * in an XML node. If the file-set does not exist, throws an exception.
	 * 
	 * @param orig The reference ID of the file-set specified by an attribute in
	 *            a XML node of the contract.
	 * @param session The current session object.
	 * @param runner The <code>ContractRunner</code> for the contract.
	 * @param contract A file object pointing to the contract.
	 * @param replaceVars Whether to replace variables in <code>orig</code>
	 *            before checking for the file-set.
	 * @return The <code>FileSet</code> object.
	 * @throws InvalidContractException If no such file-set exists.
	 */
	protected FileSet getFileSetChecked(String orig, ContractSession session,
			ContractRunner runner, File contract, boolean replaceVars)
			throws InvalidContractException {

		FileSet fs = null;

		// Same two-key scheme: "Error.NoSuchFileSet" takes the resolved and raw IDs, and
		// "Error.NoSuchFileSet2" takes the raw ID only.
		if (replaceVars) {
			String refid = session.replaceVariables(orig);
			fs = session.getFileSet(refid);
			if (fs == null) {
				ResourceBundle msg = runner.getErrorBundle();
				String desc = msg.getString("Error.NoSuchFileSet.fmt.txt");
				desc = MessageFormat.format(desc, getHandledNodeType(), refid, orig);
				throw new InvalidContractException(desc, contract);
			}
		} else {
			fs = session.getFileSet(orig);
			if (fs == null) {
				ResourceBundle msg = runner.getErrorBundle();
				String desc = msg.getString("Error.NoSuchFileSet2.fmt.txt");
				desc = MessageFormat.format(desc, getHandledNodeType(), orig);
				throw new InvalidContractException(desc, contract);
			}
		}

		return fs;
	}

	/**
	 * This name is the first argument of most error messages built in this class and its
	 * subclasses.
	 */
	public String getHandledNodeType() {
		return handledNodeType;
	}

	/**
	 * Returns the value of a macro whose ID is specified in the attribute value
	 * of an XML node. If the specified macro does not exist, throws an
	 * <code>InvalidContractException</code>.
	 * 
	 * @param orig The ID of the macro, as specified in an attribute value of an
	 *            XML node of a contract.
	 * @param session The current contract session.
	 * @param runner The <code>ContractRunner</code> for the contract.
	 * @param contract A file object pointing to the contract.
	 * @param replaceVars Whether to replace variables in <code>orig</code>
	 *            before looking up the macro.
	 * @return The macro object; never <code>null</code>.
	 * @throws InvalidContractException If no such macro exists.
	 */
	protected Macro getMacroChecked(String orig, ContractSession session,
			ContractRunner runner, File contract, boolean replaceVars)
			throws InvalidContractException {
		Macro m = null;

		// Same two-key scheme: "Error.NoSuchMacro" takes the resolved and raw IDs, and
		// "Error.NoSuchMacro2" takes the raw ID only. The result is never null on return.
		if (replaceVars) {
			String refid = session.replaceVariables(orig);
			m = session.getMacro(refid);
			if (m == null) {
				ResourceBundle msg = runner.getErrorBundle();
				String desc = msg.getString("Error.NoSuchMacro.fmt.txt");
				desc = MessageFormat.format(desc, getHandledNodeType(), refid, orig);
				throw new InvalidContractException(desc, contract);
			}
		} else {
			m = session.getMacro(orig);
			if (m == null) {
				ResourceBundle msg = runner.getErrorBundle();
				String desc = msg.getString("Error.NoSuchMacro2.fmt.txt");
				desc = MessageFormat.format(desc, getHandledNodeType(), orig);
				throw new InvalidContractException(desc, contract);
			}
		}

		return m;
	}

	/**
	 * Returns a ServiceResults object, as defined in the contract, given an
	 * attribute value in an XML node. If such an object does not exist, throws
	 * an exception.
	 * 
	 * @param orig A reference ID as specified by an attribute in an XML node in
	 *            the contract.
	 * @param session The current session.
	 * @param runner The <code>ContractRunner</code> for the contract.
	 * @param contract A file object pointing to the contract.
	 * @return The ServiceResults object.
	 * @throws InvalidContractException If the object does not exist.
	 */
	protected ServiceResults getServiceResultsChecked(String orig,
			ContractSession session, ContractRunner runner, File contract)
			throws InvalidContractException {

		// Unlike the list and set lookups, there is no option to skip substitution here.
		String id = session.replaceVariables(orig);
		ServiceResults sr = session.getServiceResultsByID(id);
		if (sr == null) {
			ResourceBundle msg = runner.getErrorBundle();
			String desc = msg.getString("Error.NoSuchServiceResults.fmt.txt");
			desc = MessageFormat.format(desc, getHandledNodeType(), id, orig);
			throw new InvalidContractException(desc, contract);
		}

		return sr;
	}

	/**
	 * Returns the value of a timeout attribute, in ms, specified with syntax in
	 * a contract; if the timeout is negative, other than -1, throws an
	 * exception.
	 * 
	 * @param timeoutStr The timeout string, as derived from the value of an
	 *            attribute in the contract.
	 * @param runner The contract's <code>ContractRunner</code> runner.
	 * @param contract A File instance pointing to the contract.
	 * @return The timeout, in ms, or -1 if the timeout is null.
	 * @throws InvalidContractException If the value cannot be parsed, or the
	 *             value is negative and other than -1.
	 */
	protected long getTimeoutChecked(String timeoutStr, ContractRunner runner,
			File contract) throws InvalidContractException {

		// -1 is the only allowed negative value and is also the result for a null string. For
		// example, "500" gives 500, "-1" gives -1, "-2" throws, and "5s" throws.
		long timeout = -1;

		if (timeoutStr != null) {
			try {
				// The string is parsed as given, without variable substitution here.
				timeout = Long.parseLong(timeoutStr);
				// Throwing NumberFormatException on purpose routes out-of-range values through the
				// same error message as unparsable text.
				if (timeout != -1 && timeout < 0)
					throw new NumberFormatException();
			} catch (NumberFormatException nfe) {
				String desc = runner.getErrorBundle().getString(
						"Error.InvalidTimeout.fmt.txt");
				desc = MessageFormat.format(desc, getHandledNodeType(), timeoutStr);
				throw new InvalidContractException(desc, contract, nfe);
			}
		}

		return timeout;
	}

	/**
	 * Returns the value of a variable-name attribute specified in a contract
	 * XML node. If no variable with that name exists, throws an exception.
	 * 
	 * @param orig The variable-name attribute, which may need to be evaluated
	 *            for variables.
	 * @param mustBeDefined Whether an exception should be thrown if the
	 *            variable specified does not exist in the record iterator.
	 * @param session The current session.
	 * @param runner The <code>ContractRunner</code> for the contract.
	 * @param contract A file object pointing to the contract.
	 * @return The variable name, a non-empty <code>String</code> whose format is
	 *         valid (as specified by <code>DProUtil.isValidVariableName</code>)
	 *         and which represents a variable in the record iterator.
	 * @throws InvalidContractException If the variable name's format is invalid,
	 *             or the variable's name is reserved for read-only variables, or
	 *             the variable does not exist in the record iterator (provided
	 *             <code>mustBeDefined</code> is <code>true</code>).
	 * @see com.ralnoro.dpro.common.DProUtil#isValidVariableName
	 * @see com.ralnoro.dpro.common.DProUtil#isReadOnlyVariable
	 */
	protected String getVariableNameChecked(String orig, boolean mustBeDefined,
			ContractSession session, ContractRunner runner, File contract)
			throws InvalidContractException {

		String varName = session.replaceVariables(orig);

		// The checks run in a fixed order: format, then read-only, then defined. A name failing
		// several checks reports only the first.
		if (!DProUtil.isValidVariableName(varName)) {
			ResourceBundle msg = runner.getErrorBundle();
			String desc = msg.getString("Error.InvalidVarName.fmt.txt");
			desc = MessageFormat.format(desc, getHandledNodeType(), orig, varName);
			throw new InvalidContractException(desc, contract);
		}

		if (DProUtil.isReadOnlyVariable(varName)) {
			ResourceBundle msg = runner.getErrorBundle();
			String desc = msg.getString("Error.ReadOnlyVariable.fmt.txt");
			desc = MessageFormat.format(desc, getHandledNodeType(), varName, orig);
			throw new InvalidContractException(desc, contract);
		}

		// The defined check applies only when mustBeDefined is true. A variable whose value is
		// null counts as undefined.
		if (mustBeDefined && null == session.getVariableValue(varName)) {
			ResourceBundle msg = runner.getErrorBundle();
			String desc = msg.getString("Error.UndefinedVariable.fmt.txt");
			desc = MessageFormat.format(desc, getHandledNodeType(), varName, orig);
			throw new InvalidContractException(desc, contract);
		}

		return varName;
	}

	/**
	 * Builds a mapper from a <code>mapper</code> element, or returns
	 * <code>null</code> if the element's "if" attribute evaluates to false.
	 */
	private Mapper handleMapperElem(Element mapperElem, ContractRunner runner,
			ContractSession session, File contract) throws InvalidContractException {

		// A false "if" yields null, and callers must skip null rather than add it.
		if (!checkIfAttribute(mapperElem, session, contract))
			return null;

		String orig = mapperElem.getAttributeValue(ATTR_TYPE);
		String type = session.replaceVariables(orig);
		// MapperUtil signals an unknown type with -1. The mapper is only built once a valid type
		// is known.
		int typeInt = MapperUtil.getMapperType(type);

		if (typeInt == -1) {
			ResourceBundle msg = runner.getErrorBundle();
			String desc = msg.getString("Error.InvalidMapperType.fmt.txt");
			desc = MessageFormat.format(desc, getHandledNodeType(), type, orig);
			throw new InvalidContractException(desc, contract);
		}
		
		Mapper mapper = new MapperImpl(typeInt);

		// from and to are substituted and set without validation, and either may be null if its
		// attribute is absent.
		orig = mapperElem.getAttributeValue(ATTR_FROM);
		String from = session.replaceVariables(orig);
		mapper.setFrom(from);

		orig = mapperElem.getAttributeValue(ATTR_TO);
		String to = session.replaceVariables(orig);
		mapper.setTo(to);

		return mapper;
	}

	/**
	 * Parses a node that appends the contents of a directory-list to a list
	 * passed in.
	 * 
	 * @param node The XML element describing the adding of the contents to the
	 *            list.
	 * @param argList The list to which the contents will be added.
	 * @param session The current contract execution session.
	 * @param runner The relevant <code>ContractRunner</code>.
	 * @param contract A <code>File</code> object pointing to the contract.
	 * @return The number of additional entries in the command-line list.
	 * @throws IOException If an underlying I/O operation failed.
	 * @throws InvalidContractException If the contract is otherwise invalid.
	 * @throws NodeHandlerException If an error occurred parsing the node or a
	 *             child node.
	 */
	protected int parseAddDirListContentsNode(Element node, List argList,
			ContractSession session, ContractRunner runner, File contract)
			throws IOException, InvalidContractException, NodeHandlerException {

		// A false "if" adds nothing and returns 0 before the refId is looked up. An inactive node
		// therefore never fails on a missing list.
		if (!checkIfAttribute(node, session, contract))
			return 0;

		String orig = node.getAttributeValue(ATTR_COMMON_REFID);
		DirList dl = getDirListChecked(orig, session, runner, contract, true);

		return addFileCollectionImpl(node, dl, session, runner, contract, argList,
				"DirList");
	}

	/**
	 * Parses a node that appends the contents of a directory-set to a list passed
	 * in.
	 * 
	 * @param node The XML element describing the adding of the contents to the
	 *            list.
	 * @param argList The list to which the contents will be added.
	 * @param session The current contract execution session.
	 * @param runner The relevant <code>ContractRunner</code>.
	 * @param contract A <code>File</code> object pointing to the contract.
	 * @return The number of additional entries in the command-line list.
	 * @throws IOException If an underlying I/O operation failed.
	 * @throws InvalidContractException If the contract is otherwise invalid.
	 * @throws NodeHandlerException If an error occurred parsing the node or a
	 *             child node.
	 */
	protected int parseAddDirSetContentsNode(Element node, List argList,
			ContractSession session, ContractRunner runner, File contract)
			throws IOException, InvalidContractException, NodeHandlerException {

		if (!checkIfAttribute(node, session, contract))
			return 0;

		String orig = node.getAttributeValue(ATTR_COMMON_REFID);
		DirSet ds = getDirSetChecked(orig, session, runner, contract, true);
		// The directory-set is resolved to its matching directories at this point. Emptiness is
		// judged on the match result, and the error key still uses "DirSet".
		DirList dl = ds.getMatchingDirs();

		return addFileCollectionImpl(node, dl, session, runner, contract, argList,
				"DirSet");
	}

	/**
	 * Parses a node that appends the contents of a file-list to a list passed
	 * in.
	 * 
	 * @param node The XML element describing the adding of the contents to the
	 *            list.
	 * @param argList The list to which the contents will be added.
	 * @param session The current contract execution session.
	 * @param runner The relevant <code>ContractRunner</code>.
	 * @param contract A <code>File</code> object pointing to the contract.
	 * @return The number of additional entries in the command-line list.
	 * @throws IOException If an underlying I/O operation failed.
	 * @throws InvalidContractException If the contract is otherwise invalid.
	 * @throws NodeHandlerException If an error occurred parsing the node or a
	 *             child node.
	 */
	protected int parseAddFileListContentsNode(Element node, List argList,
			ContractSession session, ContractRunner runner, File contract)
			throws IOException, InvalidContractException, NodeHandlerException {

		if (!checkIfAttribute(node, session, contract))
			return 0;

		String orig = node.getAttributeValue(ATTR_COMMON_REFID);
		FileList fl = getFileListChecked(orig, session, runner, contract, true);

		return addFileCollectionImpl(node, fl, session, runner, contract, argList,
				"FileList");
	}

	/**
	 * Parses a node that appends the contents of a file-set to a list passed
	 * in.
	 * 
	 * @param node The XML element describing the adding of the contents to the
	 *            list.
	 * @param argList The list to which the contents will be added.
	 * @param session The current contract execution session.
	 * @param runner The relevant <code>ContractRunner</code>.
	 * @param contract A <code>File</code> object pointing to the contract.
	 * @return The number of additional entries in the command-line list.
	 * @throws IOException If an underlying I/O operation failed.
	 * @throws InvalidContractException If the contract is otherwise invalid.
	 * @throws NodeHandlerException If an error occurred parsing the node or a
	 *             child node.
	 */
	protected int parseAddFileSetContentsNode(Element node, List argList,
			ContractSession session, ContractRunner runner, File contract)
			throws IOException, InvalidContractException, NodeHandlerException {

		if (!checkIfAttribute(node, session, contract))
			return 0;

		String orig = node.getAttributeValue(ATTR_COMMON_REFID);
		FileSet fs = getFileSetChecked(orig, session, runner, contract, true);
		// The file-set is resolved to its matching files at this point, so emptiness and the added
		// paths reflect the file system when this node runs.
		FileCollection fl = fs.getMatchingFiles();

		return addFileCollectionImpl(node, fl, session, runner, contract, argList,
				"FileSet");
	}
	/**
	 * Parses a <code>mappers</code> node, which contains <code>mapper</code> 
	 * elements. Other child elements are ignored.
	 * 
	 * @param node The node to parse.
	 * @param runner The relevant <code>ContractRunner</code>. 
	 * @param session The current <code>ContractSession</code>. 
	 * @param contract The location of the contract in the file system. 
	 * @param mapperList The list to which mappers should be added.
	 * @return The number of mappers added to the list.
	 * @throws InvalidContractException If a mapper element is invalid.
	 */
	@SuppressWarnings("unchecked")
	protected int parseMappersNode(Element node, ContractRunner runner, 
			ContractSession session, File contract, List mapperList)
	throws InvalidContractException
	{
		if (!checkIfAttribute(node, session, contract))
			return 0;

		int added = 0;
		// Check the node's children, if any.
		for (Iterator i = node.getChildren().iterator(); i.hasNext(); ) {
			Element child = (Element) i.next();
			String name = child.getName();

			if (PARAM_MAPPER.equals(name)) {
				Mapper m = handleMapperElem(child, runner, session, contract);
				// Mappers whose own "if" is false are skipped and not counted.
				if (m != null) {
					mapperList.add(m);
					added++;
				}
			}
		}
		return added;
	}

	/**
	 * Parses a node that appends a set of name/value pairs to a list. Such a node
	 * may be a direct descendant of many other nodes. The node may contain zero
	 * or more "var" and/or "file" elements; a "file" element names a properties
	 * file whose entries are added.
	 * 
	 * @param node The node to parse.
	 * @param runner The running <code>ContractRunner</code>.
	 * @param session Provides access to variable values, which may need to be
	 *            substituted.
	 * @param contract A <code>File</code> object pointing to the contract.
	 * @param varList The list to which variable names/values should be added, as
	 *            consecutive array items.
	 * @return The number of name/value pairs added to the list.
	 * @throws InvalidContractException If the XML element has invalid attributes.
	 * @throws IOException If a "file" element produces a file-read error.
	 */
	@SuppressWarnings("unchecked")
	protected int parseVarList(Element node, ContractRunner runner,
			ContractSession session, File contract, List varList)
			throws InvalidContractException, IOException {

		if (!checkIfAttribute(node, session, contract))
			return 0;

		int added = 0;
		// Check the node's children, if any.
		for (Iterator j = node.getChildren().iterator(); j.hasNext();) {
			Element child = (Element) j.next();
			String childName = child.getName();

			// Each pair adds two list entries, name then value, but increments the count by one.
			// The list therefore grows by twice the returned count.
			if ("var".equals(childName)) {
				if (checkIfAttribute(child, session, contract)) {
					String name = child.getAttributeValue("name");
					// Both the name attribute and the element text are substituted.
					varList.add(session.replaceVariables(name));
					String value = child.getText();
					varList.add(session.replaceVariables(value));
					added++;
				}
			} else if ("file".equals(childName)) {
				if (checkIfAttribute(child, session, contract)) {
					// Read values from the file.
					ContainerContext cc = session.getDefaultContainer();
					// The default container is used unless a container attribute names another
					// one, which must exist.
					String contID = child.getAttributeValue(ATTR_COMMON_CONTAINER);
					if (contID != null)
						cc = getContainerContextChecked(contID, session, runner, contract);

					// The file name is substituted, but the names and values read from the file
					// are added as-is without substitution.
					String fileName = session.replaceVariables(child.getText());
					InputStream in = DProUtil.getFileContents(cc, fileName);

					Properties props = new Properties();
					// A load failure propagates as IOException and skips the close call.
					props.load(in);
					in.close();
					// Pairs are added in the order Properties enumerates its keys, which is hash
					// order, not line order in the file.
					for (Enumeration e = props.keys(); e.hasMoreElements();) {
						String name = (String) e.nextElement();
						String value = props.getProperty(name);
						varList.add(name);
						varList.add(value);
						added++;
					}
				}
			}
		}

		return added;
	}
}
