/*
 * Runs one contract, read from a file or given as code, on its own thread and holds that run's
 * state. Per-session registries keyed by ID (container contexts, dir and file lists and sets,
 * filters, macros, pattern sets), a variable manager, collected service results and a pair of
 * work-unit stacks are built in init, which the constructors call. startSession starts the thread;
 * run builds a ContractRunner that is given this session, runs the contract, then closes
 * containers or hands them back, and reports to the controller. Waiting goes through a latch
 * created by initWait, and timeouts reach the thread via setContractTimedOut and interrupt.
 */
package com.ralnoro.dpro.controller;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.DirList;
import com.ralnoro.dpro.common.DirSet;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.FilterSet;
import com.ralnoro.dpro.common.InputPromptInfo;
import com.ralnoro.dpro.common.InvalidProviderNameException;
import com.ralnoro.dpro.common.Macro;
import com.ralnoro.dpro.common.PatternSet;
import com.ralnoro.dpro.common.WorkUnit;
import com.ralnoro.dpro.common.WorkUnitImpl;
import com.ralnoro.dpro.contract.messages.ContractCompletedMessage;
import com.ralnoro.dpro.contract.messages.MessageQueue;
import com.ralnoro.dpro.contract.messages.ResultsMessageImpl;
import com.ralnoro.dpro.contract.messages.ServiceCompletedMessage;
import com.ralnoro.dpro.contract.parser.ContractRunner;
import com.ralnoro.dpro.contract.parser.ContractRunnerFactory;
import com.ralnoro.dpro.provider.CreateContainerContextParmsImpl;
import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.service.ServiceResults;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

public class ContractSessionThread extends Thread implements ContractSession {

  /**
   * Supplies the resource bundle, logger and client, and receives pause, unpause, timeout and
   * session-completed calls.
   */
  private ControllerImpl controller;
  private MessageQueue queue;
  private long sessionID;
  /**
   * Exactly one of contract and contractCode is non-null, as each constructor sets one and nulls
   * the other; run uses the file when it is set.
   */
  private File contract;
  private String contractCode;
  /**
   * Set to true by setContractTimedOut and never cleared in this class.
   */
  private boolean contractTimedOut;
  private VariableManager variableManager;
  /**
   * The container chosen by setDefaultContainer; when null, getDefaultContainer falls back to
   * defaultDefaultContainer, which init creates and run closes.
   */
  private ContainerContext defaultContainer;
  private ContainerContext defaultDefaultContainer;

  /**
   * Container contexts keyed by their contract ID; run empties it, closing each entry or returning
   * it as left open.
   */
  private Map containerContexts;
  private ServiceResultsManager contractResults;
  private Map dirLists;
  private Map dirSets;
  private Map fileLists;
  private Map fileSets;
  private Map filterSets;
  private Map macros;
  private Map patternSets;
  /**
   * Each startWorkUnit pushes one entry on both stacks and each endWorkUnit pops both, so the two
   * must stay the same depth.
   */
  private Stack workUnitStack;
  private Stack workUnitStartStack;
  /**
   * Copied from the controller in init; only MSG_GRAN_ALL_SERVICES makes addServiceResults enqueue
   * each ServiceCompletedMessage.
   */
  private int messageGranularity;

  private HonorContractContext hcc;

  /**
   * Integer.MAX_VALUE until the first results arrive, LAST_RC_UNKNOWN after a service with nonzero
   * status, otherwise that service's return code.
   */
  private int lastRC;

  /**
   * Null until initWait, so initWait must come before beginWait or endWait.
   */
  private CountDownLatch latch;
  private boolean started, paused;

  // -1 represents the value of the last RC when the last service done is
  // considered unknown (i.e. the service did not complete normally).
  private static final int LAST_RC_UNKNOWN = -1;

  /**
   * A null contractFile is rejected before init runs, so no state is built for it.
   */
  public ContractSessionThread(ControllerImpl contr, long sessionID,
      String[] variables, FileList[] fileLists, FileSet[] fileSets,
      Macro[] macros, File contractFile, MessageQueue queue) {
    if (contractFile == null) {
      throw new NullPointerException("contractFile cannot be null");
    }
    this.contract = contractFile;
    this.contractCode = null;
    init(contr, sessionID, variables, fileLists, fileSets, macros, queue);
  }

  public ContractSessionThread(ControllerImpl contr, long sessionID,
      String[] variables, FileList[] fileLists, FileSet[] fileSets,
      Macro[] macros, String contractCode, MessageQueue queue) {
    if (contractCode == null) {
      throw new NullPointerException("contractCode cannot be null");
    }
    this.contract = null;
    this.contractCode = contractCode;
    init(contr, sessionID, variables, fileLists, fileSets, macros, queue);
  }

  @Override
  public void addContainerContext(ContainerContext context) {
    // Keyed by context.getContractID(), so a context with the same ID replaces the stored one.
    containerContexts.put(context.getContractID(), context);
  }

  @Override
  public void addDirList(DirList dirList) {
    // Lists with a null ID are skipped, so they can neither be looked up nor iterated; the other
    // ID-keyed add methods behave the same way.
    String id = dirList.getID();
    if (id != null) {
      dirLists.put(id, dirList);
    }
  }

  @Override
  public void addDirSet(DirSet dirSet) {
    String id = dirSet.getID();
    if (id != null) {
      dirSets.put(id, dirSet);
    }
  }

  @Override
  public void addFileList(FileList fileList) {
    String id = fileList.getID();
    if (id != null) {
      fileLists.put(id, fileList);
    }
  }

  @Override
  public void addFileSet(FileSet fileSet) {
    String id = fileSet.getID();
    if (id != null) {
      fileSets.put(id, fileSet);
    }
  }

  @Override
  public void addFilterSet(String id, FilterSet fs) {
    // Stored under the caller's name rather than an ID taken from the filter set, with no null
    // check.
    filterSets.put(id, fs);
  }

  @Override
  public void addMacro(Macro macro) {
    String name = macro.getID();
    // Unlike the list and set adders, a null ID is not skipped; HashMap accepts it as a key.
    macros.put(name, macro);
  }

  public void addPatternSet(PatternSet patternSet) {
    String id = patternSet.getID();
    if (id != null) {
      patternSets.put(id, patternSet);
    }
  }

  @Override
  public void addServiceResults(ServiceResults results) {
    // Null results are ignored and leave lastRC unchanged. Example: return code 4 with status 0
    // gives lastRC 4; the same with status 1 gives -1.
    if (results != null) {
      contractResults.addServiceResults(results);
      lastRC = results.getReturnCode();
      if (results.getStatus() != 0) {
        // The service did not complete normally, so its return code is
        // treated as unknown.
        lastRC = LAST_RC_UNKNOWN;
      }
    }
  }

  /**
   * Unlike the other overload, null results here set lastRC to LAST_RC_UNKNOWN, and the message
   * itself may still be enqueued below.
   */
  public void addServiceResults(ServiceCompletedMessage scm) {
    ServiceResults results = scm.getServiceResults();
    if (results != null) {
      contractResults.addServiceResults(results);

      lastRC = results.getReturnCode();
      if (results.getStatus() != 0) {
        // The service did not complete normally, so its return code is
        // treated as unknown.
        lastRC = LAST_RC_UNKNOWN;
      }
      String formattedResultsID = results.getFormattedResultsID();
      // When the results carry a formatted-results ID, a results message built from the completed
      // message's own HonorContractContext and the formatted output is enqueued before the
      // completed message.
      if (formattedResultsID != null) {
        HonorContractContext hcc = scm.getHonorContractContext();
        ResultsMessageImpl rm = new ResultsMessageImpl(hcc, 2);
        rm.setResultID(formattedResultsID);
        String formattedOutput = results.getFormattedOutput();
        rm.setResultXML(formattedOutput);
        getMessageQueue().enqueue(rm);
      }
    } else {
      lastRC = LAST_RC_UNKNOWN;
    }

    // With MSG_GRAN_DEFAULT or MSG_GRAN_UNSPECIFIED the completed message is not enqueued at all.
    if (messageGranularity == Controller.MSG_GRAN_ALL_SERVICES) {
      // Enqueue the message only if a remote caller is interested in it.
      getMessageQueue().enqueue(scm);
    }
  }

  @Override
  public void addVariable(String name, String value, boolean readOnly)
      throws UnsupportedOperationException {
    variableManager.addVariable(name, value, readOnly);
  }

  @Override
  public void beginWait() throws InterruptedException {
    // The latch from initWait has a count of one, so a single endWait releases it; if endWait ran
    // first, this returns at once.
    latch.await();
  }

  @Override
  public void closeContainer(String id)
      throws IllegalArgumentException, RemoteException {

    // The default ID is refused before anything is removed, so the map is left untouched.
    if (Controller.DEFAULT_CONTAINER_ID.equals(id)) {
      String desc = controller.getBundle().getString("Error.CannotCloseDefaultContainer.txt");
      throw new IllegalArgumentException(desc);
    }

    // Removed first, so an unknown provider below only logs a warning and the context stays out of
    // the map.
    ContainerContext context = (ContainerContext) containerContexts.remove(id);
    if (context == null) {
      String desc = controller.getBundle().getString("Error.NoSuchContainerContext.fmt.txt");
      desc = MessageFormat.format(desc, new Object[] { id });
      throw new IllegalArgumentException(desc);
    }

    String provider = context.getProviderName();
    try {
      Provider p = ProviderFactory.getProvider(provider);
      p.closeContainer(context);
    } catch (InvalidProviderNameException ipne) {
      String desc = controller.getBundle().getString("Error.BadContainerContext.fmt.txt");
      desc = MessageFormat.format(desc, new Object[] { provider });
      controller.getLogger().warning(desc);
    }
  }

  @Override
  public Map createVariableMap() {
    return variableManager.createVariableMap();
  }

  @Override
  public void endWait() {
    latch.countDown();
  }

  @Override
  public WorkUnit endWorkUnit() {
    // Captured before popping so the time covers the scope itself. Example: start 1,000 ns and end
    // 1,500 ns give an execution time of 500 ns.
    long endNanos = System.nanoTime();

    WorkUnit wu = null;
    try {
      wu = (WorkUnit) workUnitStack.pop();
    } catch (EmptyStackException ese) {
      // An endWorkUnit without a matching startWorkUnit becomes an InternalError rather than an
      // EmptyStackException.
      throw new InternalError("ContractSessionThread.endWorkUnit: No active workUnits!");
    }

    long startNanos = ((Long) workUnitStartStack.pop()).longValue();
    long diff = endNanos - startNanos;
    wu.setExecutionTime(diff);

    return wu;
  }

  @Override
  public ContainerContext getContainerContext(String id) {
    ContainerContext container = null;
    // A left-out container attribute names the default container, as the
    // contract schema's default "_default" did.
    if ((id == null) || id.equals(Controller.DEFAULT_CONTAINER_ID)) {
      container = getDefaultContainer();
    } else {
      container = (ContainerContext) containerContexts.get(id);
    }
    return container;
  }

  @Override
  public String getContractName() {
    // The contract's absolute path serves as its name; sessions built from code have none.
    return contract == null ? null : contract.getAbsolutePath();
  }

  @Override
  public boolean getContractTimedOut() {
    return contractTimedOut;
  }

  public Controller getController() {
    return controller;
  }

  @Override
  public synchronized ContainerContext getDefaultContainer() {
    // Synchronized with setDefaultContainer so callers see a whole switch; the fallback is null if
    // init could not create the server container.
    return (defaultContainer == null ? (ContainerContext) defaultDefaultContainer
        : (ContainerContext) defaultContainer);
  }

  @Override
  public DirList getDirList(String id) {
    return (DirList) dirLists.get(id);
  }

  @Override
  public Iterator getDirListIterator() {
    // Like the other iterator getters, this returns a live view of a HashMap, so adding entries
    // while iterating raises ConcurrentModificationException.
    return dirLists.values().iterator();
  }

  @Override
  public DirSet getDirSet(String id) {
    return (DirSet) dirSets.get(id);
  }

  @Override
  public Iterator getDirSetIterator() {
    return dirSets.values().iterator();
  }

  @Override
  public FileList getFileList(String id) {
    return (FileList) fileLists.get(id);
  }

  @Override
  public Iterator getFileListIterator() {
    return fileLists.values().iterator();
  }

  @Override
  public FileSet getFileSet(String id) {
    return (FileSet) fileSets.get(id);
  }

  @Override
  public Iterator getFileSetIterator() {
    return fileSets.values().iterator();
  }

  @Override
  public FilterSet getFilterSet(String id) {
    return (FilterSet) filterSets.get(id);
  }

  @Override
  public HonorContractContext getHonorContractContext() {
    return hcc;
  }

  @Override
  public int getLastRC() {
    return lastRC;
  }

  @Override
  public Macro getMacro(String name) {
    return (Macro) macros.get(name);
  }

  @Override
  public Iterator getMacroIterator() {
    return macros.values().iterator();
  }

  @Override
  public int getMessageGranularity() {
    return messageGranularity;
  }

  @Override
  public MessageQueue getMessageQueue() {
    return queue;
  }

  @Override
  public PatternSet getPatternSet(String id) {
    return (PatternSet) patternSets.get(id);
  }

  @Override
  public ServiceResults getServiceResultsByID(String resultsID) {
    return contractResults.getServiceResultsByID(resultsID);
  }

  @Override
  public long getSessionID() {
    return sessionID;
  }

  @Override
  public boolean getStartedRemotely() {
    // Requires setHonorContractContext to have been called, since hcc is only set there.
    return hcc.isRunningRemotely();
  }

  public VariableManager getVariableManager() {
    return variableManager;
  }

  @Override
  public String[] getVariableNames(boolean includeReadOnly, Pattern namePattern) {
    return variableManager.getVariableNames(includeReadOnly, namePattern);
  }

  @Override
  public String getVariableValue(String varName) {
    return variableManager.getVariableValue(varName);
  }

  @Override
  public Iterator getWorkUnitIterator() {
    // A Stack iterates from bottom to top, so the outermost open work unit comes first.
    return workUnitStack.iterator();
  }

  private void init(ControllerImpl contr, long sessionID, String[] variables,
      FileList[] fileLists, FileSet[] fileSets, Macro[] macros,
      MessageQueue mQueue) {
    this.controller = contr;
    this.queue = mQueue;
    this.sessionID = sessionID;

    // Create this CS's variable manager.
    variableManager = contr.createVariableManager(variables);
    // Links the manager back to this session.
    variableManager.setContractSession(this);

    containerContexts = new HashMap();
    contractResults = new ServiceResultsManager();
    dirLists = new HashMap();
    dirSets = new HashMap();
    this.fileLists = new HashMap();
    this.fileSets = new HashMap();
    filterSets = new HashMap();
    this.macros = new HashMap();
    patternSets = new HashMap();
    workUnitStack = new Stack();
    workUnitStartStack = new Stack();
    messageGranularity = contr.getMessageGranularity();
    // Integer.MAX_VALUE marks that no service has yet returned a code.
    lastRC = Integer.MAX_VALUE; // Default: no RCs yet resulting from services.
    started = false;

    try {
      // The server container is created through the "server-local" provider under the default ID
      // with this session's ID, no directory and a lifespan of 1; on provider or remote failure it
      // stays null.
      Provider p = ProviderFactory.getProvider("server-local");
      String clientVersion = contr.getClient().getClientDPROVersion();
      String contractID = Controller.DEFAULT_CONTAINER_ID;
      int lifespan = 1;
      CreateContainerContextParmsImpl parms = new CreateContainerContextParmsImpl(clientVersion);
      parms.setContractID(contractID);
      parms.setContractSessionID(sessionID);
      parms.setDirectory(null);
      parms.setLifespan(lifespan);
      defaultDefaultContainer = p.createContainerContext(parms);
    } catch (InvalidProviderNameException ipne) {
      // Ignored; no default container is created.
    } catch (RemoteException re) {
      // Ignored; no default container is created.
    }

    // A null array counts as empty; each element is cloned before it is stored, and one that
    // cannot be cloned is printed and skipped.
    int count = fileLists == null ? 0 : fileLists.length;
    for (int i = 0; i < count; ++i) {
      try {
        addFileList((FileList) fileLists[i].clone());
      } catch (CloneNotSupportedException cnse) {
        cnse.printStackTrace();
      }
    }

    count = fileSets == null ? 0 : fileSets.length;
    for (int i = 0; i < count; ++i) {
      try {
        addFileSet((FileSet) fileSets[i].clone());
      } catch (CloneNotSupportedException cnse) {
        cnse.printStackTrace();
      }
    }

    count = macros == null ? 0 : macros.length;
    for (int i = 0; i < count; ++i) {
      try {
        addMacro((Macro) macros[i].clone());
      } catch (CloneNotSupportedException cnse) {
        cnse.printStackTrace();
      }
    }
  }

  @Override
  public void initWait() {
    // Each call replaces the latch with a fresh count of one, so any earlier waiter stays on the
    // old latch.
    latch = new CountDownLatch(1);
  }

  @Override
  public void interrupt() {
    // Before startSession this does nothing, so a timeout firing early only sets the flag.
    if (isStarted()) {
      super.interrupt();
    }
  }

  @Override
  public boolean isStarted() {
    return started;
  }

  @Override
  public void pause() {
    // The check and the controller call happen under the same lock, so two racing pause calls tell
    // the controller only once.
    synchronized (LOCK_PAUSE) {
      if (!paused) {
        controller.pause(this);
        paused = true;
      }
    }
  }

  @Override
  public String promptForInput(InputPromptInfo info) throws IOException {
    return controller.promptForInput(info);
  }

  @Override
  public String replaceVariables(String text) {
    return variableManager.replaceVariables(text);
  }

  @Override
  public void run() {
    ContractCompletedMessage ccm = null;
    try {
      // The runner is chosen by the client's DPRO version and gets this session as its context.
      ContractRunner runner = ContractRunnerFactory.getInstance()
          .createContractRunner(this, controller.getClient().getClientDPROVersion());
      ccm = (contract != null ? runner.runContract(contract) : runner.runContract(contractCode));
    } finally {
      // Runs even when the runner throws; ccm is then null and every container is closed.
      try {
        Provider p;
        p = ProviderFactory.getProvider("server-local");
        p.closeContainer(defaultDefaultContainer);
      } catch (Exception e) {
        controller.getLogger().warning(e.getMessage());
      }

      // Discard containers we should not leave open.
      boolean doSave = ccm != null && getStartedRemotely();

      Set entrySet = containerContexts.entrySet();
      List contList = new ArrayList(1);
      ContainerContext[] array;
      Iterator i = entrySet.iterator();
      while (i.hasNext()) {
        Map.Entry entry = (Map.Entry) i.next();
        // Each entry is removed through the iterator, so the map ends empty whether the container
        // is closed or kept.
        i.remove();

        ContainerContext cc = (ContainerContext) entry.getValue();
        if (doSave) {
          contList.add(cc);
        } else {
          try {
            String provider = cc.getProviderName();
            Provider p = ProviderFactory.getProvider(provider);
            p.closeContainer(cc);
          } catch (Exception e) {
            controller.getLogger().warning(e.getMessage());
          }
        }
      }
      // The kept containers travel back to the caller inside the completion message.
      if (doSave && ccm != null && !contList.isEmpty()) {
        array = new ContainerContext[contList.size()];
        array = (ContainerContext[]) contList.toArray(array);
        ccm.setLeftOpenContainers(array);
      }

      // Called last, after all container cleanup, with ccm possibly null.
      controller.sessionCompleted(this, ccm);
    }
  }

  @Override
  public void setContractTimedOut() {
    // The flag is set before interrupting, so code reacting to the interrupt can tell it came from
    // a timeout.
    contractTimedOut = true;
    interrupt();
  }

  @Override
  public synchronized void setDefaultContainer(String id) throws IllegalArgumentException {
    // Null clears the choice so getDefaultContainer falls back to the server container.
    if (id == null) {
      defaultContainer = null;
    } else {
      // Resolved through getContainerContext, so the default ID resolves to the current default
      // and leaves it unchanged.
      ContainerContext cc = getContainerContext(id);
      if (cc == null) {
        ResourceBundle msg = controller.getBundle();
        String key = "Error.NoSuchContainerContext.fmt.txt";
        String desc = DProUtil.formatString(msg, key, new Object[] { id });
        throw new IllegalArgumentException(desc);
      }
      this.defaultContainer = cc;
    }
  }

  public void setHonorContractContext(HonorContractContext hcc) {
    this.hcc = hcc;
  }

  @Override
  public void setMessageGranularity(int level) {
    messageGranularity = level;
  }

  @Override
  public void setTimeout(int seconds) {
    // The runnable and the seconds go to the controller, which decides when to call
    // setContractTimedOut.
    Runnable r = new Runnable() {

      @Override
      public void run() {
        setContractTimedOut();
      }
    };

    controller.addTimeoutRunnable(r, seconds);
  }

  public void setVariableManager(VariableManager varMgr) {
    variableManager = varMgr;
  }

  @Override
  public void setVariableValue(String name, String value)
      throws UnsupportedOperationException {
    variableManager.setVariableValue(name, value);
  }

  @Override
  public void startSession() {
    // Later calls do nothing, which also keeps Thread.start from being called twice.
    if (!started) {
      started = true;
      start(); // Start this contract session as a thread.
    }
  }

  @Override
  public WorkUnit startWorkUnit() {
    WorkUnitImpl wu = new WorkUnitImpl();
    // The start time is pushed alongside so endWorkUnit can compute elapsed nanoseconds.
    workUnitStack.add(wu);
    workUnitStartStack.add(new Long(System.nanoTime()));
    return wu;
  }

  @Override
  public String toString() {
    return "[ContractSessionThread: sessionID="
        + getSessionID() + "; contract=" + getContractName()
        + "; alive=" + isAlive() + "; started="
        + isStarted() + "; paused=" + paused + "]";
  }

  @Override
  public void unpause() {
    // Mirrors pause: the controller is told only when the flag actually changes.
    synchronized (LOCK_PAUSE) {
      if (paused) {
        controller.unpause(this);
        paused = false;
      }
    }
  }

  // Object used for synchronized access to paused flag.
  private Object LOCK_PAUSE = new Object();

}
