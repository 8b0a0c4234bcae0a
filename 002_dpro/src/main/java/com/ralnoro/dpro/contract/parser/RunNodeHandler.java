package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.ErrorInfo;
import com.ralnoro.dpro.common.ErrorInfoImpl;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.common.Macro;
import com.ralnoro.dpro.common.NodeHandlerException;
import com.ralnoro.dpro.common.RunActionFailedException;
import com.ralnoro.dpro.contract.messages.ContractCompletedMessage;
import com.ralnoro.dpro.contract.messages.ContractCompletedMessageImpl;
import com.ralnoro.dpro.contract.messages.Message;
import com.ralnoro.dpro.contract.messages.ResultsMessage;
import com.ralnoro.dpro.contract.messages.RunActionCompletedMessageImpl;
import com.ralnoro.dpro.contract.messages.RunActionStartedMessageImpl;
import com.ralnoro.dpro.contract.messages.RunContractCompletedMessageImpl;
import com.ralnoro.dpro.contract.messages.RunContractMessageImpl;
import com.ralnoro.dpro.contract.messages.ServiceCompletedMessage;
import com.ralnoro.dpro.controller.ContractSession;
import com.ralnoro.dpro.controller.HonorContractContext;
import com.ralnoro.dpro.controller.HonorContractParms;
import com.ralnoro.dpro.controller.HonorContractParmsImpl;
import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jdom.Element;

/**
 * <p>
 * This class handles contract nodes of type "run". These nodes run one or more
 * contracts.
 * </p>
 *
 */
public class RunNodeHandler extends AbstractActionNodeHandler {
	/**
	 * The type of nodes handled by this handler.
	 */
	public static final String HANDLED_NODE_TYPE = "run";
	
	/**
	 * Import type for file lists.
	 */
	public static final String TYPE_FILE_LIST = "fileList";
	
	/**
	 * Import type for file lists.
	 */
	public static final String TYPE_FILE_LISTS = "fileLists";
	
	/**
	 * Import type for file sets.
	 */
	public static final String TYPE_FILE_SET = "fileSet";
	
	/**
	 * Import type for file sets.
	 */
	public static final String TYPE_FILE_SETS = "fileSets";
	
	/**
	 * Import type for macros.
	 */
	public static final String TYPE_MACRO = "macro";
	
	/**
	 * Import type for macros.
	 */
	public static final String TYPE_MACROS = "macros";
	
	/**
	 * Import type for variables.
	 */
	public static final String TYPE_VAR = "var";
	
	/**
	 * Import type for variables.
	 */
	public static final String TYPE_VARS = "vars";
	
	private static final String ATTR_CONTRACT_CONTAINER = "contractContainer";
	private static final String ATTR_CONTRACT_INDEX_VAR = "contractIndexVar";
	private static final String ATTR_CONTRACT_TOTAL_VAR = "contractTotalVar";
	private static final String ATTR_FAIL_IF_NO_CONTRACTS = "failIfNothingToRun";
	private static final String ATTR_MAX_ERROR_COUNT = "maxErrorCount";
	private static final String ATTR_PARALLEL_COUNT = "parallelCount";	
	private static final String ATTR_PREFIX = "prefix";
	private static final String ATTR_THREAD_PRIORITY = "threadPriority";
	private static final String ATTR_TIMEOUT = "timeOut";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_VAR_APPEND = "append";
	
	
	private static final String PARAM_CONTRACT = "contract";
	private static final String PARAM_CONTRACTS = "contracts";
	
	private static final String PARAM_CONTRACT_LIST_FILE = "contractListFile";
	
	private static final String PARAM_EXPORTED_FILE_LIST = "fileList";
	private static final String PARAM_EXPORTED_FILE_LISTS = "fileLists";
	private static final String PARAM_EXPORTED_FILE_SET = "fileSet";
	private static final String PARAM_EXPORTED_FILE_SETS = "fileSets";
	private static final String PARAM_EXPORTED_MACRO = "macro";
	private static final String PARAM_EXPORTED_MACROS = "macros";
	
	private static final String PARAM_EXPORTS = "exports";
	
	private static final String PARAM_IMPORT = "import";
	private static final String PARAM_IMPORTS = "imports";
	
	private static final String PARAM_INITIAL_CONTRACT_VARS = "initialContractVars";

	private static final String ERROR_MSG = "com.ralnoro.dpro.contract.parser.RunNodeHandler";
	
	
	private static final boolean DEFAULT_IMPORT = false;
	private static final int DEFAULT_MAX_ERROR_COUNT = 0;
	private static final int DEFAULT_PARALLEL_COUNT = 3;
	private static final int DEFAULT_THREAD_PRIORITY = 1;
	
	
	// Debug properties
	private static final String PROPERTY_DEBUG =
		"com.ralnoro.dpro.contract.parser.RunNodeHandler.debug";
	
	
	public RunNodeHandler() {
		super(HANDLED_NODE_TYPE);
	}
	
	
	/**
	 * Returns null for a null or empty array. An element stays null if its clone is not supported.
	 */
	private FileList[] createDeepCopy(FileList[] orig) {
		FileList[] array = null;
		if (orig != null && orig.length > 0) {
			array = new FileList[orig.length];
			for (int i = 0; i < orig.length; i++) {
				try {
					array[i] = (FileList)orig[i].clone();
				} catch (CloneNotSupportedException cnse) {
					cnse.printStackTrace();
				}
			}
		}
		return array;
	}
	
	
	private FileSet[] createDeepCopy(FileSet[] orig) {
		FileSet[] array = null;
		if (orig != null && orig.length > 0) {
			array = new FileSet[orig.length];
			for (int i = 0; i < orig.length; i++) {
				try {
					array[i] = (FileSet)orig[i].clone();
				} catch (CloneNotSupportedException cnse) {
					cnse.printStackTrace();
				}
			}
		}
		return array;
	}
	
	
	private Macro[] createDeepCopy(Macro[] orig) {
		Macro[] array = null;
		if (orig != null && orig.length > 0) {
			array = new Macro[orig.length];
			for (int i = 0; i < orig.length; i++) {
				try {
					array[i] = (Macro)orig[i].clone();
				} catch (CloneNotSupportedException cnse) {
					cnse.printStackTrace();
				}
			}
		}
		return array;
	}
	
	
	/**
	 * Enabled by setting the system property to "true" when the JVM starts, for example with -D.
	 */
	private void debugMsg(String msg) {
		if (Boolean.getBoolean(PROPERTY_DEBUG)) {
			System.err.println("[RunNodeHandler DEBUG]: " + msg);
		}
	}
	
	
	
	protected ResourceBundle getErrorBundle() {
		return ResourceBundle.getBundle(ERROR_MSG);
	}
	
	
	/**
	 * Returns the contracts in document order. Contract and contractListFile entries become
	 * ContainerContractPair with a container-relative path. fileListRef and fileSetRef entries
	 * become ProviderContractPair with a path that is already absolute.
	 */
	protected List handleContractsNode(Element node, ContractRunner runner,
			ContractSession session, File contract)
			throws InvalidContractException, IOException {

		List contractsToRun = new ArrayList();
		
		Iterator i = node.getChildren().iterator();
		while (i.hasNext()) {
			Element child = (Element)i.next();
			String childName = child.getName();
			
			// Single contract to run
			if (PARAM_CONTRACT.equals(childName)) {
				// Check if node should be handled
				if (!checkIfAttribute(child, session, contract)) continue;
				
				// Find container
				ContainerContext cc = session.getDefaultContainer();
				String orig = child.getAttributeValue("container");
				if (orig != null) {
					cc = getContainerContextChecked(orig, session, runner,
						contract);
				}

				// Add contract to list
				String contractToRun = child.getText();
				contractToRun = session.replaceVariables(contractToRun);
				contractsToRun.add(new ContainerContractPair(cc, contractToRun));
			}
			
			// File list of contracts to run
			else if (PARAM_CONTRACT_LIST_FILE.equals(childName)) {
				// Check if node should be handled
				if (!checkIfAttribute(child, session, contract)) continue;
				
				// Find list file container
				ContainerContext cc = session.getDefaultContainer();
				String orig = child.getAttributeValue("container");
				if (orig != null) {
					cc = getContainerContextChecked(orig, session, runner,
						contract);
				}

				// Find container for contracts to run
				ContainerContext contractCC = session.getDefaultContainer();
				orig = child.getAttributeValue(ATTR_CONTRACT_CONTAINER);
				if (orig != null) {
					contractCC = getContainerContextChecked(orig, session,
						runner, contract);
				}

				// Find contract list file
				String listFile = child.getText();
				listFile = session.replaceVariables(listFile);
				InputStream in = DProUtil.getFileContents(cc, listFile);

				// Find the character set for the contract list file
				String charset = child.getAttributeValue("characterSet");
				charset = session.replaceVariables(charset);
				// A null charset name selects the platform default. An unknown name makes
				// Charset.forName throw an unchecked exception.
				Charset cs = (charset == null ? Charset.defaultCharset() :
					Charset.forName(charset));

				// Open the reader for the list file
				BufferedReader r = new BufferedReader(new InputStreamReader(
					in, cs));

				// Parse the list file; empty lines and lines starting with
				// '#' are skipped
				try {
					String line = null;
					while ((line = r.readLine()) != null) {
						// Lines are not trimmed, so only a truly empty line, or one with '#' in
						// the first column, is skipped. Each remaining line is used as the
						// contract path exactly as written.
						if (line.length() > 0 && !line.startsWith("#")) {
							contractsToRun.add(new ContainerContractPair(
								contractCC, line));
						}
					}
				} finally {
					r.close();
				}
			}
			
			// Reference to a file list containing list of contracts to run
			else if ("fileListRef".equals(childName)) {
				// Check if node should be handled
				if (!checkIfAttribute(child, session, contract)) continue;
				
				// Find the referenced file list
				String orig = child.getAttributeValue("refId");
				FileList fl = getFileListChecked(orig, session, runner,
					contract, true);

				// Add files in file list to contracts to run
				for (int j = 0; j < fl.getSize(); j++) {
					contractsToRun.add(new ProviderContractPair(
						fl.getProvider(), fl.getAbsolute(j)));
				}
			}
			
			// Reference to a file set containing list of contracts to run
			else if ("fileSetRef".equals(childName)) {
				// Check if node should be handled
				if (!checkIfAttribute(child, session, contract)) continue;
				
				// Find the referenced file set
				String orig = child.getAttributeValue("refId");
				FileSet fs = getFileSetChecked(orig, session, runner, contract,
					true);

				// Find files in file set that match set's filter
				FileList fl = fs.getMatchingFiles();

				// Add files in file set to contracts to run
				for (int j = 0; j < fl.getSize(); j++) {
					contractsToRun.add(new ProviderContractPair(
						fl.getProvider(), fl.getAbsolute(j)));
				}
			}
		}
		
		return contractsToRun;
	}
	
	
	/**
	 * Returns a flat name/value list, or null when the node is skipped or yields no variables.
	 * With append, the session's variables come first and the parsed ones follow.
	 */
	protected List handleContractVarsNode(Element node, ContractRunner runner,
			ContractSession session, File contract)
			throws InvalidContractException, IOException {

		// Check if node should be handled
		if (!checkIfAttribute(node, session, contract)) return null;
		
		// Find any values to append (defaults to none)
		boolean doAppend = false;
		String orig = node.getAttributeValue(ATTR_VAR_APPEND);
		if (orig != null) {
			String append = session.replaceVariables(orig);
			doAppend = runner.ensureBoolean(append, getHandledNodeType(),
					ATTR_VAR_APPEND, orig);
		}
		
		// Make a list for holding the var(s)
		List contractVarList = new ArrayList();
		
		// If appending, add session's variables to list
		if (doAppend) {
			Map toAppend = session.createVariableMap();
			Iterator i = toAppend.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry entry = (Map.Entry)i.next();
				String name  = (String)entry.getKey();
				String value = (String)entry.getValue();
				
				contractVarList.add(name);
				contractVarList.add(value);
			}
		}
		
		// Parse list
		parseVarList(node, runner, session, contract, contractVarList);
		
		if (contractVarList.size() == 0) return null;
		return contractVarList;

	}
	
	
	/**
	 * Resolves each refId into the given lists, adding to whatever they already hold. Only
	 * children named macro are taken from macros. The file list and file set branches process
	 * every child, and the if-attribute is checked only for children with the expected name.
	 */
	public void handleExportsNode(Element node, ContractRunner runner,
			ContractSession session, File contract, List exportedFileLists,
			List exportedFileSets, List exportedMacros) throws IOException,
			InvalidContractException {
		
		Iterator i = node.getChildren().iterator();
		while (i.hasNext()) {
			Element child = (Element)i.next();
			String childName = child.getName();
			
			// List of file lists to make available to other scripts
			if (PARAM_EXPORTED_FILE_LISTS.equals(childName)) {
				// Check if node should be handled
				if (!checkIfAttribute(child, session, contract)) continue;
				
				// Find and add the specified file list(s)
				Iterator j = child.getChildren().iterator();
				while (j.hasNext()) {
					Element e = (Element)j.next();
					String name = e.getName();
					
					// Check if child should be handled
					if (PARAM_EXPORTED_FILE_LIST.equals(name)
						&& !checkIfAttribute(e, session, contract)) continue;
					
					String orig = e.getAttributeValue("refId");
					FileList fl = getFileListChecked(orig, session, runner,
						contract, true);

					exportedFileLists.add(fl);
				}
			}

			// List of file sets to make available to other scripts
			if (PARAM_EXPORTED_FILE_SETS.equals(childName)) {
				// Check if node should be handled
				if (!checkIfAttribute(child, session, contract)) continue;
				
				// Find and add the specified file set(s)
				Iterator j = child.getChildren().iterator();
				while (j.hasNext()) {
					Element e = (Element)j.next();
					String name = e.getName();
					
					// Check if child should be handled
					if (PARAM_EXPORTED_FILE_SET.equals(name)
						&& !checkIfAttribute(e, session, contract)) continue;
					
					String orig = e.getAttributeValue("refId");
					FileSet fs = getFileSetChecked(orig, session, runner,
						contract, true);

					exportedFileSets.add(fs);
				}
			}

			// List of macros to make available to other scripts
			else if (PARAM_EXPORTED_MACROS.equals(childName)) {
				// Check if node should be handled
				if (!checkIfAttribute(child, session, contract)) continue;
				
				// Find and add the specified macro(s)
				Iterator j = child.getChildren().iterator();
				while (j.hasNext()) {
					Element e = (Element)j.next();
					String name = e.getName();
					
					if (PARAM_EXPORTED_MACRO.equals(name)) {
						// Check if child should be handled
						if (!checkIfAttribute(e, session, contract)) continue;
						
						String orig = e.getAttributeValue("refId");
						Macro m = getMacroChecked(orig, session, runner,
							contract, true);
						exportedMacros.add(m);
					}
				}
			}
		}
	}
	
	
	public NodeHandlerResults handleNode(Element node, ContractRunner runner,
			ContractSession session, File contract) throws IOException,
			RemoteException, InvalidContractException, NodeHandlerException {

		// Find the timeout
		long timeout = -1l;
		String orig = node.getAttributeValue(ATTR_TIMEOUT);
		if (orig != null) {
			String timeoutStr = session.replaceVariables(orig);
			try {
				timeout = Long.parseLong(timeoutStr);
				// -1 is the only negative value accepted, and it is also the value used when no
				// timeOut attribute is given.
				if ((timeout != -1l) && (timeout < 0l)) {
					throw new NumberFormatException();
				}
			} catch (NumberFormatException nfe) {
				ResourceBundle msg = getErrorBundle();
				String desc = msg.getString("Error.InvalidTimeout.fmt.txt");
				desc = MessageFormat.format(desc, new Object[] {
					getHandledNodeType(),
					orig,
					timeoutStr
				});
				throw new InvalidContractException(desc, contract, nfe);
			}
		}

		// Find the parallel execution count (0 means unlimited)
		int poolSize = DEFAULT_PARALLEL_COUNT;
		orig = node.getAttributeValue(ATTR_PARALLEL_COUNT);
		if (orig != null) {
			String poolSizeStr = session.replaceVariables(orig);
			try {
				poolSize = Integer.parseInt(poolSizeStr);
				// 0 means no limit. A negative count is reported as an invalid parallel count,
				// through the same handler as text that is not a number.
				if (poolSize == 0) {
					poolSize = Integer.MAX_VALUE;
				} else if (poolSize < 0) {
					throw new NumberFormatException();
				}
			} catch (NumberFormatException nfe) {
				ResourceBundle msg = getErrorBundle();
				String desc = msg.getString("Error.InvalidParallel.fmt.txt");
				desc = MessageFormat.format(desc, new Object[] {
					getHandledNodeType(),
					orig,
					poolSizeStr
				});
				throw new InvalidContractException(desc, contract, nfe);
			}
		}

		// Find the thread priority
		int threadPriority = DEFAULT_THREAD_PRIORITY;
		orig = node.getAttributeValue(ATTR_THREAD_PRIORITY);
		if (orig != null) {
			String priorityStr = session.replaceVariables(orig);
			// Default priority
			if ("default".equals(priorityStr)) {
				// do nothing; priority stays DEFAULT_THREAD_PRIORITY
			} else if ("min".equals(priorityStr)) {
				threadPriority = Thread.MIN_PRIORITY;
			} else if ("norm".equals(priorityStr)
				|| "normal".equals(priorityStr)) {
				threadPriority = Thread.NORM_PRIORITY;
			} else if ("max".equals(priorityStr)) {
				threadPriority = Thread.MAX_PRIORITY;
			} else {
				ResourceBundle msg = getErrorBundle();
				String desc = msg.getString(
					"Error.InvalidThreadPriority.fmt.txt");
				desc = MessageFormat.format(desc, new Object[] {
					getHandledNodeType(),
					orig,
					priorityStr
				});
				throw new InvalidContractException(desc, contract);
			}
		}

		// Find the maximum number of errors allowed before all remaining
		// threads are abandoned (negative means unlimited)
		int maxErrorCount = DEFAULT_MAX_ERROR_COUNT;
		orig = node.getAttributeValue(ATTR_MAX_ERROR_COUNT);
		if (orig != null) {
			String errorCountStr = session.replaceVariables(orig);
			try {
				maxErrorCount = Integer.parseInt(errorCountStr);
				// Any negative value lifts the limit. The default of 0 tolerates no failure at
				// all.
				if (maxErrorCount < 0) {
					maxErrorCount = Integer.MAX_VALUE;
				}
			} catch (NumberFormatException nfe) {
				ResourceBundle msg = getErrorBundle();
				String desc = msg.getString(
					"Error.InvalidMaxErrorCount.fmt.txt");
				desc = MessageFormat.format(desc, new Object[] {
					getHandledNodeType(),
					orig,
					errorCountStr
				});
				throw new InvalidContractException(desc, contract, nfe);
			}
		}

		// Find the variable name for the contract index number of the contract
		// in the series
		String indexVarName = null;
		orig = node.getAttributeValue(ATTR_CONTRACT_INDEX_VAR);
		if (orig != null) {
			indexVarName = getVariableNameChecked(orig, false, session, runner,
				contract);
		}

		// Find the variable name for the total contract count
		String totalVarName = null;
		orig = node.getAttributeValue(ATTR_CONTRACT_TOTAL_VAR);
		if (orig != null) {
			totalVarName = getVariableNameChecked(orig, false, session, runner,
				contract);
		}
		
		
		// Handle child elements to this node
		// The list of contracts to run
		List contractsToRun = null;
		
		// The list of variables from the original session to make available to
		// first-level contracts being run
		List contractVarList = null;
		
		// The lists of file lists, file sets, and macros to export to other
		// scripts
		List exportedFileLists = null;
		List exportedFileSets  = null;
		List exportedMacros    = null;
		
		// The lists of file lists, file sets, and macros to import from the
		// contracts that we are running
		boolean importFileLists     = DEFAULT_IMPORT;
		String importedFileListPrefix = null;
		boolean importFileSets      = DEFAULT_IMPORT;
		String importedFileSetPrefix  = null;
		boolean importMacros        = DEFAULT_IMPORT;
		String importedMacroPrefix    = null;
		
		// The list of variable(s) to import from the contracts that we are
		// running
		boolean importVars        = DEFAULT_IMPORT;
		String importedVarPrefix  = null;

		// Handle the child elements of this node
		Iterator i = node.getChildren().iterator();
		while (i.hasNext()) {
			Element child = (Element)i.next();
			String childName = child.getName();
			
			// All of the contracts to run in this node
			if (PARAM_CONTRACTS.equals(childName)) {
				// Check if node should be handled
				if (!checkIfAttribute(child, session, contract)) continue;
				
				contractsToRun = handleContractsNode(child, runner, session,
					contract);
			}
			
			// Objects that should be exported to the contracts being run
			else if (PARAM_EXPORTS.equals(childName)) {
				// Check if node should be handled
				if (!checkIfAttribute(child, session, contract)) continue;
			
				// Initialize the export lists if necessary
				if (exportedMacros == null) {
					exportedFileLists = new ArrayList(1);
					exportedFileSets  = new ArrayList(1);
					exportedMacros    = new ArrayList(1);
				}
				
				handleExportsNode(child, runner, session, contract,
					exportedFileLists, exportedFileSets, exportedMacros);
			}
			
			// Variables to pass to first-level contracts
			else if (PARAM_INITIAL_CONTRACT_VARS.equals(childName)) {
				// This child is not filtered here; handleContractVarsNode checks its if-attribute
				// itself and returns null when it is skipped.
				contractVarList = handleContractVarsNode(child, runner, session,
					contract);
			}
			
			// The objects (and their prefixes) to import from the contracts
			else if (PARAM_IMPORTS.equals(childName)) {
				// Check if node should be handled
				if (!checkIfAttribute(child, session, contract)) continue;
				
				Iterator j = child.getChildren().iterator();
				while (j.hasNext()) {
					Element e = (Element)j.next();
					String eName = e.getName();
					
					if (PARAM_IMPORT.equals(eName)) {
						// Check if child should be handled
						if (!checkIfAttribute(e, session, contract)) continue;
						
						String origType = e.getAttributeValue(ATTR_TYPE);
						String type = session.replaceVariables(origType);
						
						String prefix = null;
						orig = e.getAttributeValue(ATTR_PREFIX);
						if (orig != null) {
							prefix = session.replaceVariables(orig);
						}
						
						if (TYPE_FILE_LIST.equals(type)
							|| TYPE_FILE_LISTS.equals(type)) {
							importFileLists = true;
							importedFileListPrefix = prefix;
						} else if (TYPE_FILE_SET.equals(type)
							|| TYPE_FILE_SETS.equals(type)) {
							importFileSets = true;
							importedFileSetPrefix  = prefix;
						} else if (TYPE_MACRO.equals(type)
							|| TYPE_MACROS.equals(type)) {
							importMacros = true;
							importedMacroPrefix  = prefix;
						} else if (TYPE_VAR.equals(type)
							|| TYPE_VARS.equals(type)) {
							importVars = true;
							importedVarPrefix  = prefix;
						} else {
							ResourceBundle msg = getErrorBundle();
							String desc = msg.getString(
								"Error.InvalidImportType.fmt.txt");
							desc = MessageFormat.format(desc, new Object[] {
								getHandledNodeType(),
								type,
								origType
							});
							throw new InvalidContractException(desc,
								contract);
						}
					}
				}
			}
		}
		
		// Make sure that we actually have contracts to run
		int contractCount = (contractsToRun == null ? 0 : contractsToRun.size());
		// failIfNothingToRun is read only when there is nothing to run, and it defaults to true.
		// When it is false, runContracts still sends the start and completion messages and returns
		// empty results.
		if (contractCount == 0) {
			boolean failIfNoContracts = true;
			orig = node.getAttributeValue(ATTR_FAIL_IF_NO_CONTRACTS);
			if (orig != null) {
				String value = session.replaceVariables(orig);
				failIfNoContracts = runner.ensureBoolean(value,
					getHandledNodeType(), ATTR_FAIL_IF_NO_CONTRACTS, orig);
			}
			
			if (failIfNoContracts) {
				ResourceBundle msg = getErrorBundle();
				String desc = msg.getString("Error.NoContracts.fmt.txt");
				desc = MessageFormat.format(desc, new Object[] {
					getHandledNodeType()
				});
				throw new InvalidContractException(desc, contract);
			}
		}

		// The file lists to export to the other scripts
		FileList[] fileLists = null;
		if ((exportedFileLists != null) && (exportedFileLists.size() > 0)) {
			fileLists = new FileList[exportedFileLists.size()];
			fileLists = (FileList[])exportedFileLists.toArray(fileLists);
		}

		// The file sets to export to the other scripts
		FileSet[] fileSets = null;
		if ((exportedFileSets != null) && (exportedFileSets.size() > 0)) {
			fileSets = new FileSet[exportedFileSets.size()];
			fileSets = (FileSet[])exportedFileSets.toArray(fileSets);
		}

		// The macros to export to the other scripts
		Macro[] macros = null;
		if ((exportedMacros != null) && (exportedMacros.size() > 0)) {
			macros = new Macro[exportedMacros.size()];
			macros = (Macro[])exportedMacros.toArray(macros);
		}

		// Run the contracts
		return runContracts(runner, session, contractsToRun, timeout,
			poolSize, threadPriority, contractVarList, macros, fileLists,
			fileSets, maxErrorCount, importFileLists, importedFileListPrefix,
			importFileSets, importedFileSetPrefix, importMacros,
			importedMacroPrefix, importVars, importedVarPrefix, indexVarName,
			totalVarName);
	}


	/**
	 * Sends a RunActionStarted message first and a RunActionCompleted message at the end, even
	 * when there is nothing to run. The only exception is the interrupt path. The list may hold
	 * ContainerContractPair and ProviderContractPair entries in any mix, and its order is the
	 * submission order and the index order.
	 */
	protected NodeHandlerResults runContracts(ContractRunner runner,
			ContractSession session, List contractsToRun, long timeout,
			int poolSize, int threadPriority, List vars, Macro[] macros,
			FileList[] fileLists, FileSet[] fileSets, int maxErrorCount,
			boolean importFileLists, String importedFileListPrefix,
			boolean importFileSets, String importedFileSetPrefix,
			boolean importMacros, String importedMacroPrefix,
			boolean importVars, String importVarPrefix, String indexVarName,
			String totalVarName) throws IOException, NodeHandlerException,
			InvalidContractException {
		
		// Mark beginning of run(s)
		int contractCount = (contractsToRun == null ? 0 : contractsToRun.size());
		
		RunActionStartedMessageImpl rasmi =
			new RunActionStartedMessageImpl(session.getHonorContractContext(), contractCount);
		session.getMessageQueue().enqueue(rasmi);
		
		
		// The return data
		DefaultNodeHandlerResults nhr =
			new DefaultNodeHandlerResults();

		// Check if there are contracts to run
		if (contractCount == 0) {
			debugMsg("RunNodeHandler.runContract: No contracts to run! Exiting...");
			
			// Mark end of run(s)
			RunActionCompletedMessageImpl racmi =
				new RunActionCompletedMessageImpl(session.getHonorContractContext());
			racmi.setContractInfo(contractCount, 0, 0, 0);
			session.getMessageQueue().enqueue(racmi);

			return nhr;
		}


		// Prepare to run contracts
		debugMsg("RunNodeHandler.runContract: Creating Executor");
		BlockingQueue queue = new LinkedBlockingQueue();
		Executor executor = new Executor(queue, poolSize, threadPriority,
			session, maxErrorCount, importFileLists, importedFileListPrefix,
			importFileSets, importedFileSetPrefix,
			importMacros, importedMacroPrefix, importVars, importVarPrefix);
		

		// This appends to the list built by handleContractVarsNode, so the total is added once and
		// seen by every run. The list is flat: names at even positions, each value right after its
		// name.
		if (totalVarName != null) {
			if (vars == null) vars = new ArrayList(4);
			vars.add(totalVarName);
			vars.add("" + contractCount);
		}
		
		// Submit each contract execution to a thread
		String lastProvider = null;
		Provider p = null;
		for (int i = 0; i < contractCount; i++) {
			String contract = null;
			
			Object obj = contractsToRun.get(i);
			if (obj instanceof ProviderContractPair) {
				ProviderContractPair pcp = (ProviderContractPair)obj;
				String provider = pcp.provider;
				if (provider == null) provider = "server-local";

				// A provider is looked up only when it differs from the previous entry's, so
				// consecutive contracts on the same provider share one Provider object. A null
				// provider name means "server-local".
				if (!provider.equals(lastProvider)) {
					p = ProviderFactory.getProvider(provider);
				}
				lastProvider = provider;

				contract = pcp.contract;
			} else {
				ContainerContractPair ccp = (ContainerContractPair)obj;
				String provider = ccp.cont.getProviderName();
				if (provider == null) provider = "server-local";

				if (!provider.equals(lastProvider)) {
					p = ProviderFactory.getProvider(provider);
				}
				lastProvider = provider;

				// Container entries hold a path relative to their container. It is resolved here
				// through the provider just selected for that container.
				contract = p.getAbsoluteFilePath(ccp.cont, ccp.contract);
			}

			// If an index variable is specified, add it and its value to the
			// list of "vars" for this execution
			List temp = vars;
			// The shared vars list already carries the total variable. It is copied per contract
			// so that each run gets its own 1-based index. With three contracts, the runs see
			// index "1", "2" and "3", and each sees total "3".
			if (indexVarName != null) {
				temp = (vars == null ? new ArrayList() : new ArrayList(vars));
				temp.add(indexVarName);
				temp.add("" + (i + 1));
			}

			// Turn list of vars into an array
			String[] varArray = null;
			if (temp != null && temp.size() > 0) {
				varArray = new String[temp.size()];
				varArray = (String[])temp.toArray(varArray);
			}
			
			// Each thread gets its own deep copy and can therefore work
			// independently of all other threads
			FileList[] fl2 = createDeepCopy(fileLists);
			FileSet[] fs2 = createDeepCopy(fileSets);
			Macro[] macros2 = createDeepCopy(macros);
			
			// Each RunThread gets its own copies of the exported objects, but all of them share
			// the runner and the session.
			Runnable r = new RunThread(p, runner, session, contract, timeout,
				varArray, macros2, fl2, fs2);
			
			debugMsg("RunNodeHandler.runContract: Adding contract " + i + " to run queue: " + r);
			try {
				executor.execute(r);
			} catch (RejectedExecutionException ree) {
				// The executor has already shut down because of too many errors
				debugMsg("RunNodeHandler.runContract: Executor no longer accepting contracts; stopping at " + i);
				// The contracts not yet submitted are never run. They are left out of the counts
				// below.
				break;
			}
		}
		debugMsg("RunNodeHandler.runContract: All " + contractsToRun.size() +
			" contracts added to Executor");
		

		// Prepare for threads to run
		debugMsg("RunNodeHandler.runContract: Moving session to 'paused' queue");
		// The session must be paused before shutdown() at 886, because terminated() may run as
		// soon as the pool is shut down and idle, and its unpause() would otherwise come before
		// the pause. initWait() comes first so the session is ready to be woken before any
		// unpause() can reach it.
		session.initWait();
		// This lock is the same monitor terminated() holds. So terminated() cannot run between
		// pause() and the check of executor.terminated. The check covers the case where
		// shutdownNow() in afterExecute has already ended the pool, leaving nothing else to
		// unpause the session.
		synchronized (executor) {
			session.pause();
			// An executor that already ended could not unpause the session
			if (executor.terminated) session.unpause();
		}
		executor.shutdown();

		// Wait until the executor has terminated
		debugMsg("RunNodeHandler.runContract: Calling session.beginWait()");
		try {
			// On interrupt, the running contracts are cancelled and this contract is stopped with
			// the interruption as its error. No RunActionCompleted message is sent on this path.
			session.beginWait();
		} catch (InterruptedException ie) {
			ie.printStackTrace();
			executor.shutdownNow();

			nhr.setStopContract(true);
			HonorContractContext hcc = session.getHonorContractContext();
			ContractCompletedMessageImpl ccmi = new ContractCompletedMessageImpl(hcc);
			String pName = hcc.getProviderName();
			if (pName == null) pName = ProviderFactory.getLocalProviderName();
			ErrorInfo ei = new ErrorInfoImpl(pName, ie);
			ccmi.setErrorInfo(ei);
			nhr.setStoppedContractCompletedMessage(ccmi);
			
			debugMsg("RunNodeHandler.runContract: session.beginWait() interrupted! Terminating early");
			return nhr;
		}
		

		// All threads have finished
		debugMsg("RunNodeHandler.runContract: session.beginWait() completed");

		// Process the results
		int completedCount = executor.completedCount;
		int timeoutCount = executor.timeoutCount;
		int errorCount = executor.errorCount;

		// Process results as appropriate
		if (executor.getTooManyErrors()) {
			HonorContractContext hcc = session.getHonorContractContext();
			ContractCompletedMessageImpl ccmi = new ContractCompletedMessageImpl(hcc);
			
			// Construct error message to indicate properly why we stopped
			ResourceBundle msg = getErrorBundle();
			String desc = msg.getString("Error.TooManyErrors.fmt.txt");

			String contract = session.getContractName();
			if (contract == null) contract = msg.getString("NoContractFile.txt");

			desc = MessageFormat.format(desc, new Object[] {
				getHandledNodeType(),
				ProviderFactory.getLocalProviderName(),
				contract,
				new Long(executor.getTaskCount()),
				new Integer(completedCount),
				new Integer(errorCount + timeoutCount)
			});
			RunActionFailedException t = new RunActionFailedException(desc);
			t.setContractInfo(contractCount, completedCount, errorCount,
				timeoutCount);
			t.setContractCompletedMessages(executor.getCCMs());
			

			String server = hcc.getProviderName();
			if (server == null) server = "server-local";
			ErrorInfoImpl ei = new ErrorInfoImpl(server, t);
			ccmi.setErrorInfo(ei);

			// Save the component information for the main flow of the contract
			// to pick up as it continues
			nhr.setStopContract(true);
			nhr.setStoppedContractCompletedMessage(ccmi);
		}

		// Report what happened
		debugMsg("RunNodeHandler.runContract: submittedCount==" + executor.getTaskCount());
		debugMsg("RunNodeHandler.runContract: completedCount==" + completedCount);
		debugMsg("RunNodeHandler.runContract: timeoutCount==" + timeoutCount);
		debugMsg("RunNodeHandler.runContract: errorCount==" + errorCount);
		debugMsg("RunNodeHandler.runContract: tooManyErrors==" + executor.getTooManyErrors());

		// Mark end of run(s)
		RunActionCompletedMessageImpl racmi =
			new RunActionCompletedMessageImpl(session.getHonorContractContext());
		racmi.setContractInfo(contractCount, completedCount, errorCount, timeoutCount);
		session.getMessageQueue().enqueue(racmi);
		
		return nhr;
	}
	
	
	
	/**
	 * Holds a container-relative contract path. The absolute path is resolved only when the
	 * contract is submitted.
	 */
	private static class ContainerContractPair {
		public ContainerContext cont;
		public String contract;
		
		public ContainerContractPair(ContainerContext cc, String contract) {
			this.cont = cc;
			this.contract = contract;
		}
	}
	
	
	/**
	 * This class is a ThreadPoolExecutor used for executing the contracts that
	 * have to be run. After each run it:
	 * <ol>
	 * <li>Counts errors and timeouts, and shuts down once there are too many.
	 * <li>Adds any container contexts left open to the current session.
	 * <li>Imports any objects specified by the caller into the current
	 *     session so other scripts can use them.
	 * </ol>
	 * When terminated, it unpauses the waiting session.
	 */
	class Executor extends ThreadPoolExecutor {
		private List resultsList = new ArrayList(1);
		
		private int threadPriority;
		
		private ContractSession session;
		
		/**
		 * Written only in afterExecute under the lock, and read by runContracts after the session
		 * wait has ended.
		 */
		private int errorCount;
		private int timeoutCount;
		private int completedCount;
		
		private int maxErrorCount;
		
		private boolean importFileLists;
		private boolean importFileSets;
		private String importedFileListPrefix;
		private String importedFileSetPrefix;
		
		private boolean importMacros;
		private String importedMacroPrefix;
		
		private boolean importVars;
		private String importedVarPrefix;

		/**
		 * Set only inside terminated() and read at 884, both under the executor's lock.
		 */
		private boolean terminated;

		public Executor(BlockingQueue queue, int poolSize, int threadPriority,
				ContractSession session, int maxErrorCount, 
				boolean importFileLists, String importedFileListPrefix,
				boolean importFileSets, String importedFileSetPrefix,
				boolean importMacros, String importedMacroPrefix,
				boolean importVars, String importedVarPrefix) {
			
			// Core and maximum sizes are equal and the queue is unbounded, so at most poolSize
			// contracts run at once and the rest wait in the queue. Core threads do not time out
			// by default, so the 10 second keep-alive has no effect here. When parallelCount was
			// 0, poolSize is Integer.MAX_VALUE and every submitted contract starts a thread of its
			// own.
			super(poolSize, poolSize, 10l, TimeUnit.SECONDS, queue);
			this.threadPriority = threadPriority;
			this.session = session;
			
			timeoutCount = 0;
			errorCount = 0;
			completedCount = 0;
			
			this.maxErrorCount = maxErrorCount;
			
			this.importFileLists = importFileLists;
			this.importedFileListPrefix = importedFileListPrefix;
			
			this.importFileSets = importFileSets;
			this.importedFileSetPrefix = importedFileSetPrefix;
			
			this.importMacros = importMacros;
			this.importedMacroPrefix = importedMacroPrefix;

			this.importVars = importVars;
			this.importedVarPrefix = importedVarPrefix;
		}
		
		/**
		 * Worker threads call this concurrently. The lock keeps the counters, resultsList and the
		 * imports into the shared session from interleaving.
		 */
		protected synchronized void afterExecute(Runnable r, Throwable t) {
			super.afterExecute(r, t);

			RunThread rt = (RunThread)r;
			
			debugMsg("Executor.afterExecute: " + rt);
			
			RunThreadResults results = rt.getResults();

			resultsList.add(results);
			
			// Results are null when runImpl threw, because run() swallows the exception. Such a
			// run counts as an error but not as completed, and its slot in getCCMs() is null.
			if (results == null) {
				// The run failed without producing any results
				errorCount++;
				
				debugMsg("Executor.afterExecute: ... no results!");
				if (getTooManyErrors()) {
					debugMsg("Executor.afterExecute: Too many errors; shutting down");
					// shutdownNow() drops the queued contracts and interrupts the running ones.
					// Any later execute() in runContracts is rejected, which ends the submit loop.
					shutdownNow();
				}
				return;
			}
			
			completedCount++;

			ContractCompletedMessage ccm = results.ccm;
			if (ccm.isError()) {
				errorCount++;
				
				debugMsg("Executor.afterExecute: ... error!");
				
				ErrorInfo ei = ccm.getErrorInfo();
				// A failed run may carry no error info; only the stack trace, when present, is
				// logged.
				if (ei == null) {
					debugMsg("Executor.afterExecute: ... ... No error info");
				} else {
					String stackTrace = ei.getErrorStackTrace();
					debugMsg("Executor.afterExecute: ... ... Error stack trace:\n" +
						stackTrace);
				}
				
				if (getTooManyErrors()) {
					debugMsg("Executor.afterExecute: Too many errors; shutting down");
					shutdownNow();
				}
			}
			// This is not an else branch: a message that is both an error and a timeout raises
			// both counters, so it counts twice toward maxErrorCount.
			if (ccm.isTimeout()) {
				timeoutCount++;
				
				debugMsg("Executor.afterExecute: ... timeout!");

				if (getTooManyErrors()) {
					debugMsg("Executor.afterExecute: Too many errors; shutting down");
					shutdownNow();
				}
			}
			
			
			// Add any open container contexts to the current session so they
			// can be closed upon exiting the script
			ContainerContext[] leftOpen = ccm.getLeftOpenContainers();
			int count = (leftOpen == null ? 0 : leftOpen.length);
			for (int i = 0; i < count; i++) {
				session.addContainerContext(leftOpen[i]);
			}

			
			// Import any objects we were told to import
			if (importFileLists) {
				FileList[] importedFileLists = ccm.getImportableFileLists();
				
				count = (importedFileLists == null ? 0 : importedFileLists.length);
				for (int i = 0; i < count; i++) {
					if (importedFileLists[i] == null) continue;
					FileList fl = (FileList)importedFileLists[i].createCopy(importedFileListPrefix);
					session.addFileList(fl);
				}
			}

			if (importFileSets) {
				FileSet[] importedFileSets = ccm.getImportableFileSets();

				count = (importedFileSets == null ? 0 : importedFileSets.length);
				for (int i = 0; i < count; i++) {
					if (importedFileSets[i] == null) continue;
					FileSet fs = (FileSet)importedFileSets[i].createCopy(importedFileSetPrefix);
					session.addFileSet(fs);
				}
			}

			if (importMacros) {
				Macro[] importedMacros = ccm.getImportableMacros();
				
				count = (importedMacros == null ? 0 : importedMacros.length);
				for (int i = 0; i < count; i++) {
					if (importedMacros[i] == null) continue;
					
					Macro m = null;
					try {
						m = (Macro)importedMacros[i].clone();
					} catch (CloneNotSupportedException cnse) {
						cnse.printStackTrace();
					}
					if (importedMacroPrefix != null) {
						m.addIDPrefix(importedMacroPrefix);
					}
					session.addMacro(m);
				}
			}
			

			if (importVars) {
				String[] importedVars = ccm.getImportableVars();
				
				count = (importedVars == null ? 0 : importedVars.length);
				for (int i = 0; i < count; i++) {
					String name, value;
					
					// Entries are "name=value" or just "name"
					int equals = importedVars[i].indexOf('=');
					if (equals > -1) {
						name  = importedVars[i].substring(0, equals);
						value = importedVars[i].substring(equals + 1);
						
						if (importedVarPrefix != null) {
							name = importedVarPrefix + name;
						}
						session.setVariableValue(name, value);
					} else {
						name = importedVars[i];
						if (importedVarPrefix != null) {
							name = importedVarPrefix + name;
						}
						session.setVariableValue(name, null);
					}
				}
			}

		}

		protected void beforeExecute(Thread t, Runnable r) {
			debugMsg("Executor.beforeExecute: " + r);
			
			// A worker that runs several contracts gets the prefix added again for each one,
			// because it is prepended to the current name.
			t.setName("RunNodeHandler-runThread-" + t.getName());
			// DEFAULT_THREAD_PRIORITY is 1, the same value as Thread.MIN_PRIORITY, so "default"
			// and "min" give the same priority.
			t.setPriority(threadPriority);
			
			super.beforeExecute(t, r);
		}
		
		/**
		 * @return The contract completed messages of all runs finished so
		 * far; an entry is <code>null</code> where a run produced no results.
		 */
		public ContractCompletedMessage[] getCCMs() {

			// Entries are in the order the runs finished, not the order they were submitted.
			int count = resultsList.size();
			ContractCompletedMessage[] ccms =
				new ContractCompletedMessage[count];
			for (int i = 0; i < count; i++) {
				RunThreadResults rtr = (RunThreadResults)resultsList.get(i);
				ccms[i] = (rtr == null ? null : rtr.ccm);
			}
			
			return ccms;
		}

		public boolean getTooManyErrors() {
			// The sum of errors and timeouts must exceed the limit. With the default of 0, the
			// first failure stops everything. With maxErrorCount 2, the third failure does. A
			// negative configured limit was mapped to Integer.MAX_VALUE.
			return (errorCount + timeoutCount) > maxErrorCount;
		}
		
		/**
		 * This runs under the lock that runContracts takes around pause(). The flag makes the
		 * unpause happen once even if termination is reported again, and it is the value read at
		 * 884.
		 */
		protected synchronized void terminated() {
			// Skip processing if we have already terminated
			if (terminated) return;
			terminated = true;
			
			super.terminated();

			debugMsg("Executor.terminated");
			debugMsg("Executor.terminated: Notifying main thread");
			session.unpause();
			debugMsg("Executor.terminated: Done notifying main thread");
		}
	}

	
	/**
	 * Holds a contract path that is already absolute, taken from a file list. The provider name
	 * may be null.
	 */
	private static class ProviderContractPair {
		public String provider;
		public String contract;
		
		public ProviderContractPair(String provider, String contract) {
			this.provider = provider;
			this.contract = contract;
		}
	}
	
	
	/**
	 * <p>
	 * This class is <code>Runnable</code> and contains all of the logic for
	 * calling a <code>dpro</code> contract server and running a single
	 * contract.
	 * </p>
	 */
	static class RunThread implements Runnable {
		private ContractRunner runner;
		private ContractSession session;
		private String contract;
		private long timeout;
		private String[] vars;
		private FileList[] fileLists;
		private FileSet[] fileSets;
		private Macro[] macros;
		
		private Provider p;
		
		private RunThreadResults results;
		private boolean isError;


		/**
		 * Construct a worker thread.
		 *
		 * @param p The Provider that runs the contract.
		 * @param runner ContractRunner object that was used to prepare to
		 *        call this method
		 * @param session The current contract session
		 * @param contract The contract to run
		 * @param timeout The timeout passed to the contract run.
		 * @param vars The contract variables to supply to the contract. The
		 *        even elements contain the variable names and the subsequent
		 *        odd elements contain the variable values.
		 * @param macros The macros to expose to this contract. Each thread
		 *        should get its own copies.
		 * @param fileLists The file lists to expose to this contract. Each
		 *        thread should get its own copies.
		 * @param fileSets The file sets to expose to this contract. Each
		 *        thread should get its own copies.
		 */
		public RunThread(Provider p, ContractRunner runner,
				ContractSession session, String contract, long timeout,
				String[] vars, Macro[] macros, FileList[] fileLists,
				FileSet[] fileSets) {
			this.p = p;
			this.runner = runner;
			this.session = session;
			this.contract = contract;
			this.timeout = timeout;
			this.vars = vars;
			this.fileLists = fileLists;
			this.fileSets = fileSets;
			this.macros = macros;
		}
		
		public boolean getHadError() {
			return isError;
		}
		
		public RunThreadResults getResults() {
			return results;
		}
		
		/**
		 * Exceptions are caught so that the worker survives. They leave results null, which
		 * afterExecute counts as an error. isError records the same fact for callers of
		 * getHadError().
		 */
		public void run() {
			try {
				runImpl();
			} catch (Exception re) {
				isError = true;
				System.err.println("Unexpected error in RunThread#runImpl()! - ");
				re.printStackTrace();
			}
		}

		protected void runImpl() throws RemoteException {
			// Construct the run parms for the re-entrant contract execution
			long originalSessionID = session.getHonorContractContext().getOriginalContractSessionID();
			HonorContractParms parms = new HonorContractParmsImpl();
			parms.setClientDPROVersion(runner.getClientDPROVersion());
			parms.setContract(contract);
			parms.setFileLists(fileLists);
			parms.setFileSets(fileSets);
			parms.setLocale(Locale.getDefault().getLanguage()); // TODO: language and country
			parms.setMacros(macros);
			parms.setOriginalContractSessionID(originalSessionID);
			parms.setTimeout(timeout);
			parms.setVariables(vars);
			parms.setMessageGranularity(2);

			// Run the contract
			HonorContractContext runHcc = p.honorContract(parms);
			
			// Record the start of the run & save the context info
			RunContractMessageImpl rcm =
				new RunContractMessageImpl(session.getHonorContractContext(), runHcc);
			session.getMessageQueue().enqueue(rcm);
			
			// Handle messages from the contract's run
			Message message = null;
			// Polls until the contract's completion message arrives. Service results go into the
			// session rather than the queue. The completion message itself is not forwarded
			// directly but wrapped in the RunContractCompleted message below.
			do {
				message = p.poll(runHcc);

				if (message instanceof ResultsMessage) {
					ResultsMessage rm = (ResultsMessage)message;
					switch (rm.getType()) {
						// Results messages of type 2 are not forwarded
						case 2:
							break;
						
						default:
							session.getMessageQueue().enqueue(rm);
							break;
					}
				} else if (message instanceof ServiceCompletedMessage) {
					ServiceCompletedMessage scm = (ServiceCompletedMessage)message;
					session.addServiceResults(scm);
				} else if (!(message instanceof ContractCompletedMessage)) {
					session.getMessageQueue().enqueue(message);
				}
			} while (!(message instanceof ContractCompletedMessage));
			ContractCompletedMessage ccm = (ContractCompletedMessage)message;
			
			// Record the completion of the run (including details from the completion message)
			RunContractCompletedMessageImpl rccmi =
				new RunContractCompletedMessageImpl(session.getHonorContractContext(), runHcc);
			rccmi.setContractCompletedMessage(ccm);
			session.getMessageQueue().enqueue(rccmi);

			
			// Remember the results
			results = new RunThreadResults(ccm);
		}
		
		public String toString() {
			return "[RunThread: contract=" + contract +"]";
		}
	}
	
	
	/**
	 * Wraps the completion message of one run. Its absence is how afterExecute tells that the run
	 * threw.
	 */
	static class RunThreadResults {
		public ContractCompletedMessage ccm;

		public RunThreadResults(ContractCompletedMessage ccm) {
			this.ccm = ccm;
		}
	}
}
