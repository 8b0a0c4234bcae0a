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
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Manages DPRO variables.
 */
class VariableManager implements Cloneable {
  // built-in variables
  public static final String VAR_CONTRACT = "_contract";
  public static final String VAR_CONTRACT_DIR = "_contractDir";
  public static final String VAR_CONTRACT_FILE = "_contractFile";
  public static final String VAR_DPRO_SERVER = "_dproServer";
  public static final String VAR_FILE_SEP = "_fs";
  public static final String VAR_HOST_IP = "_hostIPAddress";
  public static final String VAR_HOST_NAME = "_hostName";
  public static final String VAR_INSTALL_DIR = "_installDir";
  public static final String VAR_JAVA_VERSION = "_javaVersion";
  public static final String VAR_LAST_RC = "_lastRC";
  public static final String VAR_MAX_PARALLEL_CONTRACT_COUNT = "_parallelContractCount";
  public static final String VAR_OS_ARCH = "_osArchitecture";
  public static final String VAR_OS_NAME = "_osName";
  public static final String VAR_OS_VERSION = "_osVersion";
  public static final String VAR_PATH_SEP = "_ps";
  public static final String VAR_REPORTS_DIR = "_reportsDir";
  public static final String VAR_RESULTS_DIR = "_resultsDir";
  public static final String VAR_TEMPDIR = "_tempDir";
  public static final String VAR_TIMESTAMP = "_timeStamp";
  public static final String VAR_USERID = "_userid";

  // variables mapped to their info objects
  private Map varMap;

  // the host info
  private HostInfo hostInfo;

  // the controller
  private Controller controller;
  
  //the current contract session
  private ContractSession contractSession;

  // indicates whether this is running in a client (true) or in a server (false)
  private boolean isClient;

  // the message bundle, loaded on first use
  private ResourceBundle msg;

  // message bundle for this class
  private static final String BUNDLE = "com.ralnoro.dpro.controller.VariableManager";

  /**
   * Create a new instance to manage variables.
   * 
   * @param controller the controller using this variable manager
   * @param hostInfo the host info
   * @param isClient whether the variable manager will be used in a client (true)
   *          or a server (false)
   */
  public VariableManager(Controller controller, HostInfo hostInfo,
      boolean isClient) {
    this.controller = controller;
    this.hostInfo = hostInfo;
    this.isClient = isClient;
    initVarMap(isClient);
  }
  
  /**
   * The array holds name/value pairs in turn, so its length must be even. A null array adds
   * nothing.
   */
  void addAll(String[] variables) throws UnsupportedOperationException {
    if (variables != null) {
      for (int i=0; i<variables.length; ) {
        String name = variables[i++];
        String value = variables[i++];
        setVariableValue(name, value);
      }
    }
  }
  
  /**
   * Add a variable with the specified name, value and flag for read-only or not.
   * 
   * @param name the variable's name
   * @param value the variable's value
   * @param readOnly indictes whether the variable's value can be changed
   * @throws UnsupportedOperationException if the variable already exists
   */
  public void addVariable(String name, String value, boolean readOnly) throws UnsupportedOperationException {
    // Built-in names are already in the map, so they can never be added again this way either.
    VariableInfo info = getVarInfo(name);
    if (info != null) {
      String desc = getBundle().getString("Exception.VariableAlreadyExists.fmt.txt");
      desc = MessageFormat.format(desc, name);
      throw new UnsupportedOperationException(desc);
    }
    info = new VariableInfo(value, readOnly);
    varMap.put(name, info);
  }
  
  /*
   * Creates a copy with its own variable map, holding the built-in variables
   * and the current values of all other variables.
   */
  public Object clone() throws CloneNotSupportedException {
    // super.clone() leaves the copy sharing this map, so initVarMap gives it a new one. Its
    // built-ins are inner objects of the copy and read the copy's contract session.
    VariableManager man2 = (VariableManager) super.clone();
    man2.setContractSession(contractSession);
    man2.controller = controller;
    man2.isClient = isClient;
    man2.initVarMap(isClient);
    Set keySet = varMap.keySet();
    for (Iterator i=keySet.iterator(); i.hasNext(); ) {
      String name = (String) i.next();
      // Built-ins were just recreated and are skipped; the other variables are copied with their
      // current value and read-only flag.
      if (man2.getVarInfo(name) == null) {
        VariableInfo info = getVarInfo(name);
        if (info != null) {
          man2.addVariable(name, info.getValue(name), info.isReadOnly());
        }
      }
    }
    return man2;
  }
  
  /**
   * Create a new variable map that contains 
   * copies of all of the modifiable variables.  This new map can then be modified without affecting 
   * the source variables.
   * @return the variable map
   */
  public Map createVariableMap() {
    return createVariableMap(new HashMap());
  }
  
  /**
   * Create a new map containing the current modifiable variable names/values,
   * including any variables that do not already have values in the
   * specified map.  Read-only variables are left out.
   * 
   * @param map the map to use as a starting point
   * @return a map containing the current variable names/values
   */
  private Map createVariableMap(Map map) {
    Set keySet = varMap.keySet();
    for (Iterator i = keySet.iterator(); i.hasNext();) {
      String name = (String) i.next();
      // Entries already present with a non-null value in the map are kept. Since every built-in is
      // read-only, only variables added later are copied.
      if (map.get(name) == null) {
        VariableInfo info = getVarInfo(name);
        // info is never null here because the name comes from the map's own keys.
        if (!info.isReadOnly()) {
          String value = info.getValue(name);
          map.put(name, value);
        }
      }
    }
    return map;
  }

  /**
   * Convenience method to get a resource from the resource bundle.
   */
  protected synchronized ResourceBundle getBundle() {
    if (msg == null) {
      msg = ResourceBundle.getBundle(BUNDLE);
    }
    return msg;
  }

  /**
   * Get the list of variable names.
   * 
   * @param includeReadOnly whether names starting with "_" are included
   * @param p a pattern the names must match, or null for all names
   * @return the variable names, in alphabetical order
   */
  public String[] getVariableNames(boolean includeReadOnly, Pattern p) {
    List varNames = new ArrayList();
    for (Iterator i = varMap.keySet().iterator(); i.hasNext();) {
      String name = (String) i.next();
      // Filters by the "_" prefix, not by each variable's read-only flag.
      if (!includeReadOnly && name.startsWith("_"))
        ;
      else if (p != null && !p.matcher(name).matches())
        ;
      else
        varNames.add(name);
    }
    int count = varNames.size();
    // With no matching names this is an empty array, never null.
    String[] array = new String[count];
    if (count > 0) {
      array = (String[]) varNames.toArray(array);
      Arrays.sort(array);
    }
    return array;
  }

  /**
   * Get a variable's info.
   * 
   * @param name the variable's name
   * @return the VariableInfo object
   */
  private VariableInfo getVarInfo(String name) {
    return (VariableInfo) varMap.get(name);
  }

  /**
   * Get a variable's value.
   * 
   * @param name the variable's name
   * @return the variable's value, or null if it is not defined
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
   * Initializes the variable map, including defining the read-only variables.
   * 
   * @param isClient indicates whether the variable map is being used by a client
   *          (true) or a server (false)
   */
  private void initVarMap(boolean isClient) {
    String dproServer = null;
    // controller must already be set, so the constructor assigns it before calling this.
    AbstractClient client = controller.getClient();
    if (client instanceof Provider) {
      try {
        dproServer = ((Provider) client).getProviderName();
      } catch (RemoteException re) {
        dproServer = "Error";
      }
    } else {
    	// A client that is not a Provider gets its host name with ":-99999" appended.
    	dproServer = new StringBuffer().append(hostInfo.getHostName()).append(":-99999").toString();
    }
    varMap = new HashMap();
    // _contract, _contractDir and _contractFile share one object, which tells them apart by the
    // name passed to getValue.
    varMap.put(VAR_CONTRACT, new ContractInfoVariableInfo());
    varMap.put(VAR_CONTRACT_DIR, varMap.get(VAR_CONTRACT));
    varMap.put(VAR_CONTRACT_FILE, varMap.get(VAR_CONTRACT));
    varMap.put(VAR_DPRO_SERVER, new VariableInfo(dproServer, true));
    varMap.put(VAR_FILE_SEP, new FileSeparatorVariableInfo());
    varMap.put(VAR_HOST_IP, new VariableInfo(hostInfo.getHostIPAddress(), true));
    varMap.put(VAR_HOST_NAME, new VariableInfo(hostInfo.getHostName(), true));
    varMap.put(VAR_INSTALL_DIR, new InstallDirVariableInfo());
    varMap.put(VAR_JAVA_VERSION, new VariableInfo(System.getProperty("java.version"), true));
    varMap.put(VAR_LAST_RC, new LastRCVariableInfo());
    varMap.put(VAR_MAX_PARALLEL_CONTRACT_COUNT, new ParallelCountVariableInfo());
    varMap.put(VAR_OS_ARCH, new VariableInfo(hostInfo.getOSArchitecture(), true));
    varMap.put(VAR_OS_NAME, new VariableInfo(hostInfo.getOSName(), true));
    varMap.put(VAR_OS_VERSION, new VariableInfo(hostInfo.getOSVersion(), true));
    varMap.put(VAR_PATH_SEP, new PathSeparatorVariableInfo());
    varMap.put(VAR_REPORTS_DIR, new ReportsDirVariableInfo());
    varMap.put(VAR_RESULTS_DIR, new ResultsDirVariableInfo());
    varMap.put(VAR_TEMPDIR, new TempDirVariableInfo());
    varMap.put(VAR_TIMESTAMP, new TimestampVariableInfo());
    // _userid exists only in a client; a server has no such variable.
    if (isClient) {
      varMap.put(VAR_USERID, new VariableInfo(System.getProperty("user.name"), true));
    }
  }

  /**
   * Replace all variable references in the specified text with the
   * current variable values.
   * 
   * @param text the text to scan
   * @return the updated text
   */
  protected String replaceVariables(String text) {
    if (text == null) {
      return null;
    }
    char[] chars = text.toCharArray();
    int charCount = chars.length;
    StringBuilder buffer = new StringBuilder();
    int pos = 0;
    // Stops one short of the end because the character after a '$' is read at once; a '$' in the
    // last position is copied as plain text.
    for (int i=0; i<charCount-1; i++) {
      if (chars[i] == '$') {
        i++;
        // Text like "a${x}b" with x = 1 becomes "a1b", and "$$" becomes "$". A "$" followed by any
        // other character is left in place. An undefined variable is written as the text "null".
        scan: switch (chars[i]) {
          case '{':
            buffer.append(chars, pos, i-pos-1);
            // pos points at the '$', so if no '}' follows, the whole "${..." tail is copied
            // unchanged by the final append.
            pos = i-1;
            do {
              i++;
              if (i >= charCount) {
                // unterminated reference: the rest is copied unchanged
                break scan;
              }
            } while (chars[i] != '}');
            // The name lies between "${" (pos+2) and the closing '}' at i.
            String var = new String(chars, pos+2, i-(pos+2));
            String replacement = getVariableValue(var);
            buffer.append(replacement);
            pos = i+1;
            break;
          case '$':
            buffer.append(chars, pos, i-pos-1);
            buffer.append('$');
            pos = i+1;
            break;
        }
      }
    }
    if (pos < charCount) {
      buffer.append(chars, pos, charCount - pos);
    }
    return buffer.toString();
  }

  /**
   * Sets the contract session with which this manager will be associated.
   * 
   * @param session the contract session
   */
  public void setContractSession(ContractSession session) {
    contractSession = session;
  }
  
  /**
   * Set a variable's value.  If it is not already defined, it will be 
   * added as a modifiable variable.
   * 
   * @param name the variable's name
   * @param value the variable's value
   * @throws UnsupportedOperationException if the variable is read only
   */
  public void setVariableValue(String name, String value)
  throws UnsupportedOperationException {
    // An unknown name becomes a new modifiable variable; a known read-only one is rejected with a
    // message naming it.
    VariableInfo info = getVarInfo(name);
    if (info == null) {
      info = new VariableInfo(value, false);
      varMap.put(name, info);
    } else {
      try {
        info.setValue(value);
      } catch (UnsupportedOperationException uoe) {
        String desc = getBundle().getString("Exception.VariableIsReadOnly.fmt.txt");
        desc = MessageFormat.format(desc, name);
        throw new UnsupportedOperationException(desc);
      }
    }
  }
  
  /**
   * This class represents the value of a DPRO(R) variable.
   */
  static class VariableInfo {
    // the value
    private String value;
    // indicates whether the value can be modified (true) or not (false)
    private boolean readOnly;
    
    public VariableInfo(String value, boolean readOnly) {
      this.value = value;
      this.readOnly = readOnly;
    }
    
    /**
     * The name is ignored here; subclasses that serve several variables use it.
     */
    public String getValue(String name) {
      return value;
    }
    
    public boolean isReadOnly() {
      return readOnly;
    }
    
    public void setValue(String value) throws UnsupportedOperationException {
      if (isReadOnly()) {
        throw new UnsupportedOperationException();
      }
      this.value = value;
    }
  }
  
  /**
   * The following classes are for variables whose values change or are handled in a special way:
   * 
   *      _contract
   *      _contractDir
   *      _contractFile
   *      _fs
   *      _installDir
   *      _lastRC
   *      _parallelContractCount
   *      _ps
   *      _reportsDir
   *      _resultsDir
   *      _tempDir
   *      _timeStamp
   */
  class ContractInfoVariableInfo extends VariableInfo {
    /**
     * Read-only with no stored value; the result is worked out from the contract session on every
     * read, and is null without a session or contract name.
     */
    public ContractInfoVariableInfo() {
      super(null, true);
    }
    public String getValue(String name) {
      String value = null;
      if (contractSession != null) {
        if (VariableManager.VAR_CONTRACT_DIR.equals(name)) {
          String contract = contractSession.getContractName();
          if (contract != null) {
            // Either separator counts, whichever is last. For "a/b\c.xml", _contractDir is "a/b"
            // and _contractFile is "c.xml"; with no separator they are "" and the whole name.
            int end = Math.max(contract.lastIndexOf('/'), contract.lastIndexOf('\\'));
            if (end > -1) {
              value = contract.substring(0, end);
            } else {
              value = "";
            }
          }
        } else if (VariableManager.VAR_CONTRACT.equals(name)) {
          value = contractSession.getContractName();
        } else if (VariableManager.VAR_CONTRACT_FILE.equals(name)) {
          String contract = contractSession.getContractName();
          if (contract != null) {
            int end = Math.max(contract.lastIndexOf('/'), contract.lastIndexOf('\\'));
            if (end > -1) {
              value = contract.substring(end + 1);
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
      // Without a session this is "2147483647".
      return "" + ((contractSession == null) ? Integer.MAX_VALUE : contractSession.getLastRC());
    }
  }

  class ParallelCountVariableInfo extends VariableInfo {
    public ParallelCountVariableInfo() {
      super(null, true);
    }

    /**
     * Asked of the provider on every read; any failure gives "-1".
     */
    public String getValue(String name) {
      int parallel = 0;
      try {
        Provider p = ProviderFactory.getProvider("server-local");
        parallel = p.getMaxParallelContractCount();
      } catch (Exception e) {
        e.printStackTrace();
        parallel = -1;
      }
      return "" + parallel;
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
    // value of java.io.tmpdir, without a trailing / or \ character
    private String tempDir;
    public TempDirVariableInfo() {
      super(null, true);
      // Worked out once, when the map is built: "/tmp/" is kept as "/tmp". Only one trailing
      // separator is removed.
      tempDir = System.getProperty("java.io.tmpdir");
      if (tempDir.endsWith("/") || tempDir.endsWith("\\")) {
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
      // A new full date and time on every read, in the default locale.
      return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(new Date());
    }
  }

}
