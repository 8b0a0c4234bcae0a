package com.ralnoro.dpro.controller;

import com.ralnoro.dpro.client.AbstractClient;
import com.ralnoro.dpro.common.DProEnvironment;
import com.ralnoro.dpro.common.HostInfo;
import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;

import java.io.File;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Maintains a list of all variables available to a contract session.
 * This list will be used during variable substitution phase of contract execution.
 * It holds the pre-defined read-only variables as well as user-defined variables.
 */
class VariableManager implements Cloneable {		
/** Variable that contains the contract name */
	public static final String VAR_CONTRACT = "_contract";
/** Variable that contains the current time in milliseconds */
	public static final String VAR_CURRENT_TIME_MILLIS = "_currentTimeInMilliseconds";
/** Variable that contains the directory portion of the contract */		
	public static final String VAR_CONTRACT_DIR = "_contractDir";
/** Variable that contains the filename portion of the contract */		
	public static final String VAR_CONTRACT_FILE = "_contractFile";
/** Variable that contains the dpro server */
	public static final String VAR_DPRO_SERVER = "_dproServer";
/** Variable that contains the java file separator for the platform */
	public static final String VAR_FILE_SEP = "_fs";
/** Variable that contains the host IP address */
	public static final String VAR_HOST_IP = "_hostIPAddress";
/** Variable that contains the host name */
	public static final String VAR_HOST_NAME = "_hostName";
/** Variable that contains the DPRO install directory */
	public static final String VAR_INSTALL_DIR = "_installDir";	
/** Variable that contains the java version */
	public static final String VAR_JAVA_VERSION = "_javaVersion";
/** Variable that contains the last return code */
	public static final String VAR_LAST_RC = "_lastRC";
/** Variable that contains the locale string */
	public static final String VAR_LOCALE = "_locale";
/** Variable that contains the locale language string*/
	public static final String VAR_LOCALE_LANGUAGE = "_language";
/** Variable that contains the locale country string*/
	public static final String VAR_LOCALE_COUNTRY = "_country";

	/** Variable that contains the parallel contract limit (-1 if it cannot be determined) */
	public static final String VAR_MAX_PARALLEL_CONTRACT_COUNT = "_parallelContractCount";
	
/** Variable that contains the operating system architecture (for example,i386) */
	public static final String VAR_OS_ARCH = "_osArchitecture";
/** Variable that contains the operating system name (for example, Windows XP) */
	public static final String VAR_OS_NAME = "_osName";
/** Variable that contains the operating system version */
	public static final String VAR_OS_VERSION = "_osVersion";
/** Variable that contains the java path separator for the platform */
	public static final String VAR_PATH_SEP = "_ps";
/** Variable that contains the reports directory */
	public static final String VAR_REPORTS_DIR = "_reportsDir";
/** Variable that contains the results directory */
	public static final String VAR_RESULTS_DIR = "_resultsDir";
/** Variable that contains the temporary directory */
	public static final String VAR_TEMPDIR = "_tempDir";
/** Variable that contains the current timestamp */
	public static final String VAR_TIMESTAMP = "_timeStamp";
/** Variable that contains the userid */
	public static final String VAR_USERID = "_userid";
	
	/**
	 * Maps each name to a VariableInfo. Pre-defined names all start with '_' and are read-only;
	 * setVariableValue creates writable entries, while addVariable lets the caller choose.
	 */
	private Map varMap;
	private HostInfo hostInfo;
	private Controller controller;
	private ContractSession contractSession;
	private boolean isClient;
	private ResourceBundle msg;
	
	private static final String BUNDLE = "com.ralnoro.dpro.controller.VariableManager";

	/**
	 * Create a new instance as specified by isClient.
	 * 
	 * @param controller The Controller associated with this variable instance
	 * @param hostInfo The HostInfo object for the associated controller so we can get host specific information
	 * @param isClient Indicates if this instance is on the client (true). Otherwise, this is for the server process (false).
	 */
	public VariableManager(Controller controller, HostInfo hostInfo, boolean isClient) {
		this.controller = controller;
		this.hostInfo = hostInfo;
		this.isClient = isClient;
		initVarMap(isClient);
	}	

	/**
	 * Add the variables and associated values. This will over-write previously
	 * entered values for the same variable. Attempting to set a read-only
	 * variable results in an UnsupportedOperationException.
	 * 
	 * @param variables name, value pairs, null is ok
	 */
	void addAll(String[] variables) throws UnsupportedOperationException {
		String name;
		String value;
		
		if (variables != null) {
			for (int i=0; i<variables.length; i++) {
				// Entries are read in pairs, name then value, so {"a","1","b","2"} sets a=1 and
				// b=2. A read-only name stops the loop with the exception, leaving earlier pairs
				// already set.
				name = variables[i++];   // parse off the name and value
				value = variables[i];
				setVariableValue(name, value);
			}
		}
	}
	
	/**
	 * Add a new variable with a new value to the variable manager.
	 * If the variable already exists, then an exception is thrown.
	 * 
	 * @param name The new variable to add
	 * @param value The initial value for the variable	
	 * @throws UnsupportedOperationException Cannot re-define a variable that already exists
	 */
	public void addVariable(String name, String value, boolean readOnly) throws UnsupportedOperationException {
		// Unlike setVariableValue, this refuses any existing name, writable or not.
		VariableInfo info = getVarInfo(name);
				
		if (info != null) {
			String desc = getBundle().getString("Exception.VariableAlreadyExists.fmt.txt");
			desc = MessageFormat.format(desc, new Object[]{name}); 
			throw new UnsupportedOperationException(desc);
		}
		
		info = new VariableInfo(value, readOnly);
		varMap.put(name, info);
	}

	/**
	 * Clones this instance. The pre-defined variables are re-created and all
	 * other variables are copied over such that the new instance has the same
	 * variable set as the original.
	 * 
	 * @return Copy of this instance; the hostInfo object is shared with the original.
	 * @throws CloneNotSupportedException if an internal error should occur
	 */
	public Object clone() throws CloneNotSupportedException {		
		// super.clone leaves the copy sharing varMap with this instance. initVarMap below gives it
		// a fresh map whose computed entries are inner-class instances of the copy, so they read
		// the copy's contract session.
		VariableManager man2 = (VariableManager) super.clone();

		man2.setContractSession(contractSession);
		man2.controller = controller; 
		man2.isClient = isClient;
		man2.initVarMap(isClient);
		
		// compute the difference between the current variable set and the new one
		Set keySet = varMap.keySet();
		String name;
		VariableInfo info;
		for (Iterator i = keySet.iterator(); i.hasNext();) {
			name = (String) i.next();
			
			// Only names the fresh map lacks are copied, keeping their current value and read-only
			// flag. Values are copied rather than VariableInfo objects, so later changes on either
			// side stay separate.
			if (man2.getVarInfo(name) == null) {
				// new var, so add it to the var list
				info = getVarInfo(name);
				if (info != null) {
					man2.addVariable(name, info.getValue(name), info.isReadOnly());
				}
			}
		}
		
		return man2;
	}
	
	/**
	 * Create a new java Map of all name/value pairs as a snapshot in time.
	 * Values for read-only variables are not included!
	 * 
	 * @return non-null map instance mapping variable names to values.  
	 */
	public Map createVariableMap() {
		return createVariableMap(new HashMap());
	}	
	
	/**
	 * Add/Merge the known variables/values/info to the requested map (if desired).
	 * All discovered name/values pairs are placed in the map
	 * unless they existed previously in the map. Values for read-only
	 * variables are not included!
	 * 
	 * @param map Map object to fill with all of the variable name/value pairs.
	 * @return The passed in map which has been filled with name/values. 
	 */
	private Map createVariableMap(Map map) {
		Set keySet = varMap.keySet();
		String name;
		String value;
		VariableInfo info;
		
		for (Iterator i=keySet.iterator(); i.hasNext();) {
			name = (String) i.next();
			
			// Names already in the map are left untouched, so a caller-filled map keeps its own
			// values.
			if (map.get(name) == null) {
				info = getVarInfo(name);
				
				// Read-only entries, including every pre-defined one, are left out of the
				// snapshot.
				if (!info.isReadOnly()) {
					value = info.getValue(name);
					map.put(name, value);		
				}
			}
		}
		return map;
	}

	protected synchronized ResourceBundle getBundle() {
		// Loaded on first use; synchronized so concurrent callers load it only once.
		if (msg == null) {
			msg = ResourceBundle.getBundle(BUNDLE);
		}
		return msg;
	}
	
	/**
	 * Get the available variable names. The returned list of names does not 
	 * include the names beginning with '_' unless specifically requested.
	 * The list is in alphabetical order.
	 * 
	 * @param includeReadOnly Indicates whether or not the pre-defined variables should also be included.
	 * @param p Pattern that will be used to filter the list (may be null)
	 * @return Never a null array of names which can also be of length zero. 
	 */
	public String[] getVariableNames(boolean includeReadOnly, Pattern p) {
		List varNames = new ArrayList();
		String name;
		for (Iterator i=varMap.keySet().iterator(); i.hasNext();) {
			name = (String) i.next();
			
			// don't include vars that begin with '_' unless we are including "read-only" variables
			if (includeReadOnly == false && name.startsWith("_")) {
				continue;
			}
			
			// skip the names that don't match the pattern
			if (p != null && !p.matcher(name).matches()) {
				continue;
			}
			
			varNames.add(name);
		}
		
		int count = varNames.size();
		String[] array = new String[count];
		
		// No matches yield a zero-length array, never null.
		if (count > 0) {
			array = (String[]) varNames.toArray(array);
			Arrays.sort(array);
		}
		return array;
	}

	/**
	 * @param name Variable to query
	 * @return Information about a specific variable name/value
	 */
	private VariableInfo getVarInfo(String name) {
		return (VariableInfo) varMap.get(name);
	}
	
	/**
	 * @param name Variable to query
	 * @return The value associated with name, or null if the variable is unknown.
	 */
	public String getVariableValue(String name) {
		String value = null;
				
		VariableInfo info = getVarInfo(name);
		if (info != null) {
			value = info.getValue(name);
		}
		return value;
	}
	
	/**
	 * Create the initial variable mapping for this session.
	 */
	private void initVarMap(boolean isClient) {
		String dproServer = null;
		AbstractClient client = controller.getClient();
		
		// retrieve the client or provider name
		if (client instanceof Provider) {
			try {
				dproServer = ((Provider) client).getProviderName();
			} catch (RemoteException re) {
				// A failed remote lookup still yields a value, so the map is always fully built.
				dproServer = "Error";
			}
		} else {
			// the Client has a fake port of -99999
			dproServer = hostInfo.getHostName() + ":-99999";
		}
		
		// create the start mappings
		varMap = new HashMap();
		// The three contract variables share one instance; its getValue picks the result from the
		// name it is asked for.
		varMap.put(VAR_CONTRACT, new ContractInfoVariableInfo());
		varMap.put(VAR_CONTRACT_DIR, varMap.get(VAR_CONTRACT));
		varMap.put(VAR_CONTRACT_FILE, varMap.get(VAR_CONTRACT));
		// Subclass entries compute their value on every read; plain VariableInfo entries keep the
		// value captured here.
		varMap.put(VAR_CURRENT_TIME_MILLIS, new CurrentTimeMillisVariableInfo());
		varMap.put(VAR_DPRO_SERVER, new VariableInfo(dproServer, true));
		varMap.put(VAR_FILE_SEP, new FileSeparatorVariableInfo());		
		varMap.put(VAR_HOST_IP, new VariableInfo(hostInfo.getHostIPAddress(), true));
		varMap.put(VAR_HOST_NAME, new VariableInfo(hostInfo.getHostName(), true));
		varMap.put(VAR_INSTALL_DIR, new InstallDirVariableInfo());		
		varMap.put(VAR_JAVA_VERSION, new VariableInfo(System.getProperty("java.version"), true));
		varMap.put(VAR_LAST_RC, new LastRCVariableInfo());
		// Captured once from the default locale; later changes to the default are not reflected.
		varMap.put(VAR_LOCALE, new VariableInfo(Locale.getDefault().toString(), true));
		varMap.put(VAR_LOCALE_COUNTRY, new VariableInfo(Locale.getDefault().getCountry(), true));
		varMap.put(VAR_LOCALE_LANGUAGE, new VariableInfo(Locale.getDefault().getLanguage(), true));		
		varMap.put(VAR_MAX_PARALLEL_CONTRACT_COUNT, new ParallelCountVariableInfo());
		varMap.put(VAR_OS_ARCH, new VariableInfo(hostInfo.getOSArchitecture(), true));
		varMap.put(VAR_OS_NAME, new VariableInfo(hostInfo.getOSName(), true));
		varMap.put(VAR_OS_VERSION, new VariableInfo(hostInfo.getOSVersion(), true));
		varMap.put(VAR_PATH_SEP, new PathSeparatorVariableInfo());		
		varMap.put(VAR_REPORTS_DIR, new ReportsDirVariableInfo());
		varMap.put(VAR_RESULTS_DIR, new ResultsDirVariableInfo());
		varMap.put(VAR_TEMPDIR, new TempDirVariableInfo());
		varMap.put(VAR_TIMESTAMP, new TimestampVariableInfo());
		// _userid exists only on the client; elsewhere it is undefined and substitutes as "null".
		if (isClient) {
			varMap.put(VAR_USERID, new VariableInfo(System.getProperty("user.name"), true)); 
		}
	}
	
	/**
	 * Substitute the variables in this string with their associated definitions.
	 * Specifically, $$ will be replaced with "$", and ${variableName} will be
	 * replaced with the value of variableName. If an undefined
	 * variable is specified, then it is replaced with the text "null".
	 * A "${" without a closing brace is left as is. For
	 * information about pre-defined variable names, see the doclet for the static field. 
	 * 
	 * @param text The text to parse and substitute values
	 * @return The processed text. If the text was previously processed, then this method will still process the text (ie. partial variable substitution).
	 */
	protected String replaceVariables(String text) {		
		if (text == null) {
			return null;
		}
		
		// Examples: "a$$b" gives "a$b"; "$${x}" gives "${x}", since the escape consumes the second
		// '$'; "x${y}z" with y undefined gives "xnullz"; "${y" stays unchanged; '$' before any
		// other character is kept. Substituted values are not scanned again.
		char[] chars = text.toCharArray();
		int charCount = chars.length;
		StringBuilder buffer = new StringBuilder();
		int pos = 0;
		
		// The loop stops one short of the end, so a trailing '$' is never examined and is copied
		// by the final append.
		for (int i=0; i<charCount-1; i++) {
			if (chars[i] == '$') {
				// i now points at the character after '$'; pos marks the start of input not yet
				// copied to buffer.
				switch (chars[++i]) {
				case '$':
					// append stuff from 'pos' to 'i' (minus the leading '$')
					buffer.append(chars, pos, i-pos-1);
					buffer.append('$');
					pos = i+1;
					
					break;
					
				case '{':
					// append stuff from 'pos' to 'i' (minus the '$')
					buffer.append(chars, pos, i-pos-1);
					// pos points at the '$', so when no brace follows, the final append copies
					// "${" and the rest verbatim.
					pos = i-1;  // setup for the append
					
					// find the closing brace
					while (++i < charCount) {
						if (chars[i] == '}') {
							break;
						}
					}
					
					// no closing brace: the rest is appended unchanged
					if (i >= charCount) {
						break;
					}
					
					// substitute the value
					String var = new String(chars, pos+2, i-(pos+2));
					String replacement = getVariableValue(var);
					// An undefined name yields null, which StringBuilder appends as the text
					// "null".
					buffer.append(replacement);
					
					pos = i+1;

					break;
					
				default:
					break;
				}
			}
		}
		
		// Copies whatever follows the last escape or substitution.
		if (pos < charCount) {
			buffer.append(chars, pos, charCount-pos);
		}
		
		return buffer.toString();
	}

	/**
	 * Set the contract session used for the contract related variables.
	 * 
	 * @param session ContractSession in use (may be null, which results in the default values being generated)
	 */
	public void setContractSession(ContractSession session) {
		contractSession = session;
	}

	/**
	 * Update an existing variable or add a new one. Throws an exception if a read-only variable name is provided.
	 * 
	 * @param name The name of the variable
	 * @param value The value for the variable
	 * @throws UnsupportedOperationException Thrown if an attempt is made to modify a read-only variable.
	 */
	public void setVariableValue(String name, String value) throws UnsupportedOperationException {
		VariableInfo info = getVarInfo(name);
				
		if (info == null) {
			// Unknown names are created writable; existing ones go through setValue, which throws
			// for read-only entries.
			info = new VariableInfo(value, false);
			varMap.put(name, info);
		} else {
			try {
				info.setValue(value);
			} catch(UnsupportedOperationException uoe) {
				// Rethrown with a localized message naming the variable.
				String desc = getBundle().getString("Exception.VariableIsReadOnly.fmt.txt");
				desc = MessageFormat.format(desc, new Object[]{name}); 
				throw new UnsupportedOperationException(desc);
			}
		}
	}

	// ****************** INNER CLASSES ***********************************

	/**
	 * The basic info for each variable name/value pair
	 */
	static class VariableInfo {
		/**
		 * For computed subclasses this stays null; they ignore it and derive their own value.
		 */
		private String value;
		private boolean readOnly;
		
		public VariableInfo(String value, boolean readOnly) {
			this.value = value;
			this.readOnly = readOnly;
		}
		
		/**
		 * name is ignored here; it matters only to subclasses that serve several names.
		 */
		public String getValue(String name) {
			return value;
		}

		public boolean isReadOnly() {
			return readOnly;
		}

		/**
		 * @throws UnsupportedOperationException Thrown if attempting to update a read-only value
		 */
		public void setValue(String value) throws UnsupportedOperationException {
			if (isReadOnly()) {
				throw new UnsupportedOperationException();
			}
			this.value = value;
		}
	}
	
	class CurrentTimeMillisVariableInfo extends VariableInfo {
		public CurrentTimeMillisVariableInfo() {
			super(null, true);
		}
		
		/**
		 * A new value on every read, so two references in one string can differ.
		 */
		public String getValue(String name) {
			return Long.toString(System.currentTimeMillis());
		}
	}
	
	/**
	 * Serves _contract, _contractDir and _contractFile. Being an inner class, it reads the
	 * enclosing manager's session on each call; with no session all three are null.
	 */
	class ContractInfoVariableInfo extends VariableInfo {
		public ContractInfoVariableInfo() {
			super(null, true);
		}
		
		public String getValue(String name) {
			int end;
			String value = null;
			String contract;
			
			if (contractSession != null) {
				if (VAR_CONTRACT_DIR.equals(name)) {
					contract = contractSession.getContractName();
					if (contract != null) {
						// Whichever of '/' and '\\' comes last splits the name: "a/b\\c.xml" gives
						// directory "a/b" and file "c.xml". Without either, the directory is ""
						// and the file is the whole name.
						end = Math.max(contract.lastIndexOf('/'), contract.lastIndexOf('\\'));
						if (end > -1) {
							value = contract.substring(0, end);
						} else {
							value = "";
						}
					}
				} else if (VAR_CONTRACT.equals(name)) {
					value = contractSession.getContractName();
				} else if (VAR_CONTRACT_FILE.equals(name)) {
					contract = contractSession.getContractName();
					if (contract != null) {
						end = Math.max(contract.lastIndexOf('/'), contract.lastIndexOf('\\'));
						if (end > -1) {
							value = contract.substring(end+1);
						} else {
							value = contract;
						}
					}					
				}
			}
			
			return value;
		}
	}
	
	class FileSeparatorVariableInfo extends VariableInfo {
		public FileSeparatorVariableInfo() {
			super(null, true);
		}
		
		public String getValue(String name) {
			return File.separator;
		}
	}
	
	class InstallDirVariableInfo extends VariableInfo {
		public InstallDirVariableInfo() {
			super(null, true);
		}
		
		public String getValue(String name) {
			return DProEnvironment.getInstallDirectory();
		}
	}
	
	class LastRCVariableInfo extends VariableInfo {
		public LastRCVariableInfo() {
			super(null, true);
		}
		
		public String getValue(String name) {
			// With no session the value is Integer.MAX_VALUE as text, "2147483647".
			return "" + (contractSession == null ? Integer.MAX_VALUE : contractSession.getLastRC());
		}
	}
	
	class ParallelCountVariableInfo extends VariableInfo {
		public ParallelCountVariableInfo() {
			super(null, true);
		}
		
		public String getValue(String name) {
			int parallel=0;
			try {    				
				Provider p = ProviderFactory.getProvider("server-local");
				parallel = p.getMaxParallelContractCount();
			}
			catch (Exception e) {
				e.printStackTrace();
				// Any failure to reach the local provider gives "-1", the documented value when
				// the limit cannot be determined.
				parallel = -1;}

			return ""+parallel ;
		}
	}
	
	class PathSeparatorVariableInfo extends VariableInfo {
		public PathSeparatorVariableInfo() {
			super(null, true);
		}
		
		public String getValue(String name) {
			return File.pathSeparator;
		}
	}
	
	class ReportsDirVariableInfo extends VariableInfo {
		public ReportsDirVariableInfo() {
			super(null, true);
		}
		
		public String getValue(String name) {
			return DProEnvironment.getReportsDirectory();
		}
	}
	
	class ResultsDirVariableInfo extends VariableInfo {
		public ResultsDirVariableInfo() {
			super(null, true);
		}
		
		public String getValue(String name) {
			return DProEnvironment.getResultsDirectory();
		}
	}
	
	class TempDirVariableInfo extends VariableInfo {
		private String tempDir = System.getProperty("java.io.tmpdir");
		
		public TempDirVariableInfo() {
			super(null, true);
			
			// first let's normalize the temporary directory so that we don't end in a '/' or '\\'
			if (tempDir.endsWith("/") || tempDir.endsWith("\\")) {
				// Strips one trailing separator, so "/tmp/" becomes "/tmp" and a separator plus
				// name can be appended.
				tempDir = tempDir.substring(0, tempDir.length()-1);
			}
		}
		
		public String getValue(String name) {
			return tempDir;
		}
	}
	
	class TimestampVariableInfo extends VariableInfo {
		public TimestampVariableInfo() {
			super(null, true);
		}
		
		public String getValue(String name) {
			// Formatted anew on each read, with FULL date and time styles in the default locale.
			return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(new Date());
		}
	}
	
}
