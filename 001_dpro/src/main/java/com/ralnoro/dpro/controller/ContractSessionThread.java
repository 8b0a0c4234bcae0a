package com.ralnoro.dpro.controller;

import com.ralnoro.dpro.common.ContainerContext;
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
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

/**
 * This class manages a single contract session.
 * <p>DPRO contract sessions cannot be restarted and are by default not
 * started.  Sessions can be started when the user of this class
 * calls startSession().
 */
public class ContractSessionThread extends Thread implements ContractSession {

    // The controller that created this session
    private ControllerImpl controller;

    // The queue to which in-service messages are sent
    private MessageQueue queue;

    // Identifies this session.
    private long sessionID;

    // Manages the variables of this session.
    private VariableManager variableManager;

    // Identifies if this session is started remotely or locally.
    private HonorContractContext hcc;

    // A Map<String/ContractID, ContainerContext>
    private Map containerContexts;

    // Sets the defaul container; initially null... this means that the
    // default is the defaultDefaultContainer
    private ContainerContext defaultContainer;

    // Created for this session by the local provider; closed when the
    // session finishes
    private ContainerContext defaultDefaultContainer;

    // This contract has been timed out
    private boolean contractTimedOut;

    // The results of the services run in this session.
    private ServiceResultsManager contractResults;

    // The managed inputs of this session, keyed by ID.
    private Map dirLists;
    /**
     * Each map is keyed by the ID the object reports. The add methods for these types drop objects
     * whose ID is null, except for macros and filter sets.
     */
    private Map dirSets;
    private Map fileLists;
    private Map fileSets;
    private Map filterSets;
    private Map macros;
    private Map patternSets;

    // Active WorkUnit; add to start, peek for active, pop, fill when pop
    // There can be multiple items on an active WorkUnit stack.  For instance,
    // you could have a WorkUnit in processing procedures and then one for a
    // procedure step, and then one for a procedure step.
    private Stack workUnitStack;
    // Stack of start times from System.nanoTime(), parallel to workUnitStack
    private Stack workUnitStartStack;

    // The level of detail with which messages are sent.
    private int messageGranularity;

    /**
     * Assigned when results are missing or their status is nonzero.
     */
    private static final int LAST_RC_UNKNOWN = -1;
    /**
     * Starts at Integer.MAX_VALUE, set in init, until the first service results arrive.
     */
    private int lastRC;
    /**
     * Created by initWait. beginWait and endWait dereference it, so initWait must run first.
     */
    private CountDownLatch latch;
    /**
     * Set only by startSession, and it makes interrupt a no-op until then.
     */
    private boolean started;
    /**
     * Read and written under LOCK_PAUSE in pause and unpause.
     */
    private boolean paused;
    /**
     * Exactly one of contract and contractCode is non-null; the constructor that was used decides
     * which.
     */
    private File contract;
    private String contractCode;

    /**
     * This is a separate monitor from the one held by the synchronized default-container methods,
     * so pausing does not wait on them.
     */
    private Object LOCK_PAUSE = new Object();

    /**
     * Creates a new ContractSession object with the given contract file.
     *
     * @param controller the controller that created this session and ultimately
     * runs this contract or procedrue.
     * @param variables the variables of this session; use <code>null</code>
     * if there is none.
     * @param fileLists an array of <code>FileList</code> objects; use <code>
     * null</code> if there are none.
     * @param fileSets an array of <code>FileSet</code> objects; use <code>
     * null</code> if there are none.
     * @param macros an array of <code>Macro</code> objects; use <code>
     * null</code> if there are none.
     * @param contractFile the contract to be run in the context of this
     * contract session.
     * @param queue the queue to which messages from services run within
     * this contract are queued.
     * @throws NullPointerException if <code>contractFile</code> is <code>
     * null</code>.
     */
    public ContractSessionThread(ControllerImpl controller,
                                 long sessionID,
                                 String[] variables,
                                 FileList[] fileLists,
                                 com.ralnoro.dpro.common.FileSet[] fileSets,
                                 Macro[] macros,
                                 File contractFile,
                                 MessageQueue queue) {
        // Checked before init, so a rejected call never asks the provider for a default container.
        if (contractFile == null)
            throw new NullPointerException("contractFile cannot be null");
        this.contract = contractFile;
        this.contractCode = null;
        init(controller,
             sessionID,
             variables,
             fileLists,
             fileSets,
             macros,
             queue);
    }

    /**
     * Creates a new ContractSessionThread object with the given contract code.
     *
     * @param controller the controller that created this session and ultimately
     * runs this contract or procedure.
     * @param variables the variables of this session; use <code>null</code>
     * if there is none.
     * @param fileLists an array of <code>FileList</code>s; use <code>null</code>
     * if there are none.
     * @param fileSets an array of <code>FileSet</code>s; use <code>null</code>
     * if there are none.
     * @param macros an array of <code>Macro</code>s; use <code>null</code>
     * if there are not macros.
     * @param contractCode the contract to be run in the context of this
     * contract session.
     * @param queue the queue to which messages from services run within
     * this contract are queued.
     * @throws NullPointerException if <code>contractCode</code> is <code>
     * null</code>.
     */
    public ContractSessionThread(ControllerImpl controller,
                                 long sessionID,
                                 String[] variables,
                                 FileList[] fileLists,
                                 com.ralnoro.dpro.common.FileSet[] fileSets,
                                 Macro[] macros,
                                 String contractCode,
                                 MessageQueue queue) {
        if (contractCode == null)
            throw new NullPointerException("contractCode cannot be null");
        this.contract = null;
        this.contractCode = contractCode;
        init(controller,
             sessionID,
             variables,
             fileLists,
             fileSets,
             macros,
             queue);
    }

    /**
     * Adds a variable with the given name and value.  If there is already a
     * variable with the given name, the variable is changed.  Note
     * that variable names are case sensitive.
     *
     * @param name the name of the variable to add.
     * @param value the value of the variable to add.
     * @param readOnly if <code>true</code>, do not allow the variable's value
     * to be changed once added.
     * @exception UnsupportedOperationException if the variable name cannot be
     * used for reasons other than syntax (for example, some protected keyword).
     */
    public void addVariable(String name,
                            String value,
                            boolean readOnly)
            throws UnsupportedOperationException {
        variableManager.addVariable(name, value, readOnly);
    }

    /**
     * This method is called if the contract wants to add a <fileList> node.
     * If this file list has the same ID as an existing file list, the new list
     * overwrites the old list.
     *
     * @param fileList the FileList to add.
     */
    public void addFileList(FileList fileList) {
        // A file list with a null ID is dropped silently and cannot be looked up later.
        String id = fileList.getID();
        if (id != null) {
            fileLists.put(id, fileList);
        }
    }

    /**
     * Returns the fileList with the given ID, or <code>null</code> if no such
     * fileList exists.
     *
     * @param id the ID of the fileList to return.
     * @return the fileList with the given ID.
     */
    public FileList getFileList(String id) {
        return (FileList) fileLists.get(id);
    }

    /**
     * This method is called if the contract wants to add a <fileSet> node.
     * If this file set has the same ID as an existing file set, the the new
     * set overwrites the old set.
     *
     * @param fileSet the fileSet to add.
     */
    public void addFileSet(com.ralnoro.dpro.common.FileSet fileSet) {
        String id = fileSet.getID();
        if (id != null)
            fileSets.put(id, fileSet);
    }

    /**
     * Returns the FileSet with the given ID, or <code>null</code> if no such
     * fileSet exists.
     *
     * @param id the ID of the fileSet to return.
     * @return the fileSet with the given ID.
     */
    public com.ralnoro.dpro.common.FileSet getFileSet(String id) {
        return (com.ralnoro.dpro.common.FileSet) fileSets.get(id);
    }

    /**
     * This method is called if the contract wants to add a <patternSet> node.
     * If this pattern set has the same ID as an existing pattern set, the new
     * list overwrites the old list.
     *
     * @param patternSet the pattternSet to add.
     */
    public void addPatternSet(PatternSet patternSet) {
        String id = patternSet.getID();
        if (id != null) {
            patternSets.put(id, patternSet);
        }
    }

    /**
     * Returns the PatternSet with the given name, or <code>null</code> if
     * no such patternSet
     * exists.
     *
     * @param id the ID of the patternSet to return.
     * @return the patternSet with the given ID.
     */
    public PatternSet getPatternSet(String id) {
        return (PatternSet) patternSets.get(id);
    }

    /**
     * This method is called if the contract wants to add a <dirSet> node.
     * If this dirSet has the same ID as an existing dirSet, the new
     * set overwrites the old set.
     *
     * @param dirSet the dirSet to add.
     */
    public void addDirSet(DirSet dirSet) {
        String id = dirSet.getID();
        if (id != null) {
            dirSets.put(id, dirSet);
        }
    }

    /**
     * Returns the DirSet with the given name, or <code>null</code> if no such
     * dirSet exists.
     *
     * @param id the ID of the dirSet to return.
     * @return the dirSet with the given ID.
     */
    public DirSet getDirSet(String id) {
        return (DirSet) dirSets.get(id);
    }

    /**
     * This method is called if the contract wants to add a <dirList> node.
     * If this directory list has the same ID as an existing directory list,
     * the new list overwrites the old list.
     *
     * @param dirList the dirList to add.
     */
    public void addDirList(DirList dirList) {
        String id = dirList.getID();
        if (id != null) {
            dirLists.put(id, dirList);
        }
    }

    /**
     * Returns the DirList with the given ID, or <code>null</code> if no
     * such dirList exists.
     *
     * @param id the ID of the dirList to return.
     * @return the dirList with the given ID.
     */
    public DirList getDirList(String id) {
        return (DirList) dirLists.get(id);
    }

    /**
     * This method is called if the contract wants to add a <containerContext> node.
     * If this container context has the same ID as an existing one, the new
     * context overwrites the old one.
     *
     * @param containerContext the containerContext to add.
     */
    public void addContainerContext(ContainerContext containerContext) {
        // Keyed by getContractID(). An entry stored under "_default" is never returned by
        // getContainerContext, which answers that ID with the default container.
        containerContexts.put(containerContext.getContractID(),
                              containerContext);
    }

    /**
     * Returns the container context with the given ID, or <code>null</code> if no such
     * containerContext exists.
     * <p>The ID <code>_default</code> will always return the default
     * container context... the one where procedures and services
     * files will go to by default.
     *
     * @param id the ID of the containerContext to return.
     * @return the conatinerContext with the given ID.
     */
    public ContainerContext getContainerContext(String id) {
        ContainerContext container = null;
        if (id != null) {
            // "_default" resolves to the current default, which is either the one set by
            // setDefaultContainer or the session's own.
            if (id.equals("_default")) {
                container = getDefaultContainer();
            } else {
                container = (ContainerContext) containerContexts.get(id);
            }

        }
        return container;
    }

    /**
     * Returns the contract container context.  Procedures and services will use
     * this on contract starts.
     *
     * @return the container context to use on contract starts.
     * @see ContainerContext
     */
    public synchronized ContainerContext getDefaultContainer() {
        // May return null when creating the container in init failed and no default was set.
        return defaultContainer == null ? defaultDefaultContainer
                                        : defaultContainer;
    }


    /**
     * This method is called if the contract wants to add a macro
     * <em>or</em> an anonymous procedure.  If this macro has the same name
     * as an existing macro, the new macro overwrites the old macro.
     *
     * @param macro the macro to add.
     */
    public void addMacro(Macro macro) {
        // No null check on the ID; a HashMap accepts a null key, and a later macro with the same
        // ID replaces the earlier one.
        String name = macro.getID();
        macros.put(name, macro);
    }

    /**
     * Returns the <code>Macro</code> with the given name.  If no such macro
     * exists, <code>null</code> is returned.
     *
     * @param name the unqualified name of the macro.
     * @return the <code>Macro</code> with the given name.
     */
    public Macro getMacro(String name) {
        return (Macro) macros.get(name);
    }

    /**
     * Will return an Iterator of the fileSet stored with this session.
     * Remove is not supported.
     *
     * @return an <code>Iterator</code> of the <code>FileSet</code>s stored
     * with this session.
     */
    public Iterator getFileSetIterator() {
        return fileSets.values().iterator();
    }

    /**
     * Will return an Iterator of the fileList stored with this session.
     * Remove is not supported.
     *
     * @return an <code>Iterator</code> of the <code>FileList</code>s stored
     * with this session.
     */
    public Iterator getFileListIterator() {
        return fileLists.values().iterator();
    }

    /**
     * Will return an Iterator of the dirSet stored with this session.
     * Remove is not supported.
     *
     * @return an <code>Iterator</code> of the <code>DirSet</code>s stored
     * with this session.
     */
    public Iterator getDirSetIterator() {
        return dirSets.values().iterator();
    }

    /**
     * Will return an Iterator of the dirList stored with this session.
     * Remove is not supported.
     *
     * @return an <code>Iterator</code> of the <code>DirList</code>s stored
     * with this session.
     */
    public Iterator getDirListIterator() {
        return dirLists.values().iterator();
    }

    /**
     * Adds a filter set with the given ID to this session.  Overwrites
     * any filter set with the same ID.
     *
     * @param id the ID to assign ot the filterSet.
     * @param filterSet the filter set to associate with the given id.
     */
    public void addFilterSet(String id, FilterSet filterSet) {
        // Any ID, null included, is accepted and overwrites an earlier filter set.
        filterSets.put(id, filterSet);
    }

    /**
     * Returns the <code>FilterSet</code> with the given ID, or
     * <code>null</code> if no such FilterSet exists.
     *
     * @param id the id associated with the desired filter set.
     * @return the <code>FilterSet</code> with the given ID.
     */
    public FilterSet getFilterSet(String id) {
        return (FilterSet) filterSets.get(id);
    }

    /**
     * Will return an Iterator of the macros stored with this session.
     * Remove is not supported.
     *
     * @return an <code>Iterator</code> of the <code>Macro</code>s stored with
     * this session.
     */
    public Iterator getMacroIterator() {
        return macros.values().iterator();
    }

    /**
     * Returns the last return code returned by the last-run service or procedure.
     * <code>Integer.MAX_VALUE</code> before any results were added, and -1 if
     * the last results were missing or did not complete normally.
     *
     * @return the last return code returned by the last-run service or procedure.
     */
    public int getLastRC() {
        return lastRC;
    }

    /**
     * Signals that the current contract session has started work on a
     * workUnit.  The return value should be partially filled in for that
     * workUnist.  If no more such calls will be made for that workUnit,
     * <code>endWorkUnit</code> should be called.
     */
    public WorkUnit startWorkUnit() {
        WorkUnitImpl wu = new WorkUnitImpl();

        // The two stacks are pushed together and popped together, so the nth start time belongs to
        // the nth work unit.
        workUnitStack.add(wu);
        workUnitStartStack.add(new Long(System.nanoTime()));
        return wu;
    }

    /**
     * Signals that the current contract session has completed work.  Must be
     * called at least once for every call to <code>startWorkUnit</code>.
     *
     * @return the <code>WorkUnit</code> that is no longer active.  Allows
     * verification of workUnit nesting.
     */
    public WorkUnit endWorkUnit() {
        long endNanos = System.nanoTime();

        WorkUnit wu = null;
        try {
            wu = (WorkUnit) workUnitStack.pop();
        } catch (EmptyStackException e) {
            // An empty stack becomes an InternalError before the start-time stack is touched, so
            // the two stacks stay aligned.
            throw new InternalError("ContractSessionThread.endWorkUnit: No active workUnits!");
        }

        long startNanos = ((Long) workUnitStartStack.pop()).longValue();

        // Elapsed nanoseconds. For example, a start of 1,000,000 and an end of 3,500,000 give
        // 2,500,000 ns.
        wu.setExecutionTime(endNanos - startNanos);
        return wu;
    }

    /**
     * Returns an iterator over all workUnits.
     *
     * @return an iterator over all workUnits.
     */
    public Iterator getWorkUnitIterator() {
        // Covers only work units still open, from the oldest to the newest, because endWorkUnit
        // pops finished ones.
        return workUnitStack.iterator();
    }

    private void init(ControllerImpl controller,
                      long sessionID,
                      String[] variables,
                      FileList[] fileLists,
                      com.ralnoro.dpro.common.FileSet[] fileSets,
                      Macro[] macros,
                      MessageQueue queue) {
        this.controller = controller;
        this.queue = queue;
        this.sessionID = sessionID;

        // Linked back to this session before anything else in init uses it.
        variableManager = controller.createVariableManager(variables);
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

        messageGranularity = controller.getMessageGranularity();
        lastRC = Integer.MAX_VALUE;
        started = false;

        try {
            // Asks the "server-local" provider for a "_default" container with lifespan 1 and no
            // directory. If the provider name or the remote call fails, defaultDefaultContainer
            // stays null. Other exceptions propagate out of the constructor.
            Provider p = ProviderFactory.getProvider("server-local");
            String clientVersion = controller.getClient().getClientDPROVersion();
            String contractID = "_default";
            int lifespan = 1;
            CreateContainerContextParmsImpl parms =
                    new CreateContainerContextParmsImpl(clientVersion);
            parms.setContractID(contractID);
            parms.setContractSessionID(sessionID);
            parms.setDirectory(null);
            parms.setLifespan(lifespan);
            defaultDefaultContainer = p.createContainerContext(parms);
        } catch (InvalidProviderNameException ipne) {
            // Ignored; the default container stays null.
        } catch (RemoteException re) {
            // Ignored; the default container stays null.
        }

        // place copies of the given inputs in this session...
        int count = fileLists == null ? 0 : fileLists.length;
        // The session stores clones, not the caller's objects. A null array counts as empty; a
        // null element throws.
        for (int i = 0; i < count; i++) {
            try {
                addFileList((FileList) fileLists[i].clone());
            } catch (CloneNotSupportedException cnse) {
                // An element that cannot be cloned is printed and left out of the session.
                cnse.printStackTrace();
                // Should never happen!
            }
        }

        count = fileSets == null ? 0 : fileSets.length;
        for (int i = 0; i < count; i++) {
            try {
                addFileSet((com.ralnoro.dpro.common.FileSet) fileSets[i].clone());
            } catch (CloneNotSupportedException cnse) {
                cnse.printStackTrace();
                // Should never happen!
            }
        }

        count = macros == null ? 0 : macros.length;
        for (int i = 0; i < count; i++) {
            try {
                addMacro((Macro) macros[i].clone());
            } catch (CloneNotSupportedException cnse) {
                cnse.printStackTrace();
                // Should never happen!
            }
        }
    }

    /**
     * Returns the ID associated with this session.
     * @return the ID associated with this session.
     */
    public long getSessionID() {
        return sessionID;
    }

    /**
     * Returns an array of variable names matching the given include
     * flag and/or pattern.
     *
     * @param includeReadOnly if <code>true</code>, then read-only
     * variable names are included.
     * @param pattern optional <code>Pattern</code> used to filter
     * which variable names to return.
     * @return variable names that match the given constraints.
     */
    public String[] getVariableNames(boolean includeReadOnly,
                                     Pattern pattern) {
        return variableManager.getVariableNames(includeReadOnly, pattern);
    }

    /**
     * Sets the value of the given variable.
     *
     * @param name the variable name of the variable to set the value of.
     * @param value the new value of the variable.
     */
    public void setVariableValue(String name, String value)
            throws UnsupportedOperationException {
        variableManager.setVariableValue(name, value);
    }

    /**
     * Gets the value of the given variable.
     *
     * @param name the variable name of the variable to get the value of.
     * @return value the value of the variable, or <code>null</code> if
     * no such variable exists in the current contract session.
     */
    public String getVariableValue(String name) {
        return variableManager.getVariableValue(name);
    }

    /**
     * Returns the current set of variables and values for this contract
     * session.
     *
     * @return a <code>Map</code> of name / value pairs.
     */
    public Map createVariableMap() {
        return variableManager.createVariableMap();
    }

    /**
     * Replaces anything that looks like a variable name with its value.
     *
     * @param text a String possibly containing variables.
     * @return the text with all variables replaced with their values.
     */
    public String replaceVariables(String text) {
        return variableManager.replaceVariables(text);
    }


    /**
     *  Sets the variable Manaager.  Generally, this method is only
     * called once.  DO NOT call this method multiple times.
     *
     * @param manager the VariableManager to use with this session.
     */
    public void setVariableManager(VariableManager manager) {
        // Unlike init, this does not call setContractSession on the new manager.
        variableManager = manager;
    }

    /**
     * Returns the controller associated with this contract.
     *
     * @return the controller associated with this contract.
     */
    public Controller getController() {
        return controller;
    }

    /**
     * Initializes this session's wait mechanism.  Must be called from the
     * thread that will invoke <code>endWait()</code> or, to work with
     * non-thread models, an alternative mechanism for signalling completion
     * of <code>beginWait()</code> must be provided.
     */
    public void initWait() {
        // Count 1, so a single endWait releases the waiter. Each call replaces the previous latch.
        latch = new CountDownLatch(1);
    }

    /**
     * Invoke this method to signal that a contract has reached a critical
     * point in its execution and should be described by <code>
     * InteractiveContractSession</code>.  Will block until <code>endWait()
     * </code> is called.
     *
     * @throws InterruptedException if the process running the contract session
     * is interrupted while it is waiting.
     */
    public void beginWait() throws InterruptedException {
        // Returns at once if endWait already ran on the current latch.
        latch.await();
    }

    /**
     * Signal that the thread from which <code>beginWait()</code> was called
     * should continue execution.
     */
    public void endWait() {
        latch.countDown();
    }

    /**
     * Prompt for input.
     *
     * @param info details the requested input.
     * @return the input string that will be returned to the prompting routine.
     */
    public String promptForInput(InputPromptInfo info) throws IOException {
        return controller.promptForInput(info);
    }

    /**
     * Stop the session thread.
     */
    public void interrupt() {
        // Before startSession the thread has not been started, so the request is ignored.
        if (isStarted())
            super.interrupt();
    }

    /**
     * Returns <code>true</code> if this contract has timed out.
     * @return <code>true</code> if this contract has timed out
     */
    public boolean getContractTimedOut() {
        return contractTimedOut;
    }

    /**
     * This is the main workhorse method.  This main thread of the contract
     * session creates the services and runs them until the session
     * finishes.
     */
    public void run() {
        ContractCompletedMessage ccm = null;
        try {
            ContractRunnerFactory crf = ContractRunnerFactory.getInstance();
            String clientVersion =
                    this.controller.getClient().getClientDPROVersion();
            ContractRunner runner = crf.createContractRunner(this,
                                                             clientVersion);
            // A contract file takes precedence; contractCode is used only for sessions built from
            // code.
            ccm = (contract != null) ? runner.runContract(contract)
                                     : runner.runContract(contractCode);
        } finally {
            // Close the default container of this session
            try {
                // Runs even when the runner threw. A failed close, including one of a null
                // container, is logged and cleanup goes on.
                Provider p = ProviderFactory.getProvider("server-local");
                p.closeContainer(defaultDefaultContainer);
            } catch (Exception e) {
                controller.getLogger().warning(e.getMessage());
            }

            // Free up our non-default provider resources... if this contract ran
            // remotely and left open containers, then do NOT close them!!
            boolean doSave = (ccm != null) && this.getStartedRemotely();

            Set entrySet = containerContexts.entrySet();
            List contList = new ArrayList(1);
            Iterator iterator = entrySet.iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                // Every entry leaves the map, whether it is closed or handed back, so the session
                // holds no containers afterwards. Containers are kept only when runContract
                // returned a message and the session runs remotely. Because of short-circuiting,
                // hcc is consulted only in that case.
                iterator.remove();

                ContainerContext cc = (ContainerContext) entry.getValue();
                if (doSave)
                    contList.add(cc);
                else {
                    try {
                        String provider = cc.getProviderName();
                        Provider p = ProviderFactory.getProvider(provider);
                        p.closeContainer(cc);
                    } catch (Exception e) {
                        // Log and go on with the remaining containers
                        controller.getLogger().warning(e.getMessage());
                    }
                }
            }

            // Hand the containers left open by a remote contract back with
            // the completion message.
            if (doSave && (ccm != null) && !contList.isEmpty()) {
                // Attached only when there is a message to carry them.
                ContainerContext[] array =
                        new ContainerContext[contList.size()];
                array = (ContainerContext[]) contList.toArray(array);
                ccm.setLeftOpenContainers(array);
            }

            // Always called, with a null message when runContract threw. That exception still
            // propagates after this finally block.
            controller.sessionCompleted(this, ccm);
        }
    }

    /**
     * Returns <code>true</code> if this session was started remotely.
     * 
     * @return true if this session was started remotely
     */
    public boolean getStartedRemotely() {
        // setHonorContractContext must have been called first.
        return hcc.isRunningRemotely();
    }

    /**
     * Returns the HonorContractContext in which the contract session completes.
     * 
     * @return the <code>HonorContractContext</code> in which the session completes
     */
    public HonorContractContext getHonorContractContext() {
        return hcc;
    }
    
    /**
     * Sets the HonorContractContext in which the contract session completes.
     * 
     * @param hcc
     *            the <code>HonorContractContext</code> of this session.
     */
    public void setHonorContractContext(HonorContractContext hcc) {
        this.hcc = hcc;
    }

    /**
     * Returns the <code>MessageQueue</code> to which any ``in service''
     * messages are sent.
     *
     * @return the <code>MessageQueue</code> objects should write to.
     */
    public MessageQueue getMessageQueue() {
        return queue;
    }

    /**
     * Returns the current message granularity for the session.
     *
     * @return the current message granularity.
     * @see com.ralnoro.dpro.common.Messages#MESSAGE_TYPE_NORMAL
     * @see com.ralnoro.dpro.common.Messages#MESSAGE_TYPE_DETAILED
     * @see com.ralnoro.dpro.common.Messages#MESSAGE_TYPE_DEBUG
     */
    public int getMessageGranularity() {
        return messageGranularity;
    }

    /**
     * Sets the contract timeout for this contract session.  When this
     * timeout expires, the contract session is stopped by calling
     * setContractTimedOut().
     *
     * @param seconds the number of seconds to wait before timing out the
     * contract session.  An implementation may choose any resolution that is
     * is at least as precise as seconds.
     */
    public void setTimeout(int seconds) {
        // Every call registers another runnable with the controller. Nothing here cancels an
        // earlier one.
        Runnable r = new Runnable() {
            public void run() {
                setContractTimedOut();
            }
        };
        controller.addTimeoutRunnable(r, seconds);
    }

    /**
     * Signals that the contract has timed out.  The interruptable layer
     * should call <code>interrupt()</code> as soon as this method is called.
     */
    public void setContractTimedOut() {
        // The flag is set before the interrupt, so code woken by the interrupt can tell it came
        // from a timeout.
        this.contractTimedOut = true;
        interrupt();
    }

    /**
     * This pauses the current active service or procedure, releasing all
     * resources associated with the current service or procedure.  When the
     * service is later resumed, you must obtain new references to any previously
     * held resources.
     */
    public void pause() {
        synchronized (LOCK_PAUSE) {
            // The controller is told only on a state change, so repeated calls do nothing.
            if (!paused) {
                controller.pause(this);
                paused = true;
            }
        }
    }

    /**
     * This allows a paused service / procedure to resume running.  If the
     * service / procedure was not paused, then this call is ignored.
     */
    public void unpause() {
        synchronized (LOCK_PAUSE) {
            if (paused) {
                controller.unpause(this);
                paused = false;
            }
        }
    }

    /**
     * Sets the default container.  This is the <code>ContainerContext</code> that
     * procedures and services should (unless otherwise specified) run
     * against.
     *
     * @param contractID the contractID must correspond to an open <code>ContainerContext</code>.
     * @throws IllegalArgumentException if no container context with the given
     * contractID exists.
     */
    public synchronized void setDefaultContainer(String contractID) throws IllegalArgumentException {
        if (contractID == null) {
            // Clearing reverts to the session's own default container.
            defaultContainer = null;
        } else {
            // Be tolerant of "_default" as this is used interchangably as a constant
            // and a contractID.
            ContainerContext cc = getContainerContext(contractID);
            // Also null for "_default" when the session's own container was never created.
            if (cc == null) {
                String desc = controller.getBundle().getString("Error.NoSuchContainerContext.fmt.txt");
                desc = MessageFormat.format(desc, new Object[] {contractID});
                throw new IllegalArgumentException(desc);
            }
            defaultContainer = cc;
        }
    }

    /**
     * Closes the container context with the given ID.
     *
     * @param id a valid ID of a container context other than "_default".
     */
    public void closeContainer(String id) throws IllegalArgumentException,
            RemoteException {
        // "_default" is rejected before any lookup.
        if ("_default".equals(id)) {
            String desc = controller.getBundle().getString("Error.CannotCloseDefaultContainer.txt");
            throw new IllegalArgumentException(desc);
        }

        // Removed before closing, so a RemoteException from the close leaves the container out of
        // the map. An unknown provider name is only logged.
        ContainerContext context = (ContainerContext) containerContexts.remove(id);
        if (context == null) {
            String desc = controller.getBundle().getString("Error.NoSuchContainerContext.fmt.txt");
            desc = MessageFormat.format(desc, new Object[] {id});
            throw new IllegalArgumentException(desc);
        } else {
            String provider = context.getProviderName();
            try {
                Provider p = ProviderFactory.getProvider(provider);
                p.closeContainer(context);
            } catch (InvalidProviderNameException ipne) {
                String desc = controller.getBundle().getString("Error.BadContainerContext.fmt.txt");
                desc = MessageFormat.format(desc, new Object[] {provider});
                controller.getLogger().warning(desc);
            }
        }
    }

    public void startSession() {
        // Thread.start may run only once. The flag makes later calls no-ops.
        if (!started) {
            this.started = true;
            start();
        }
    }

    /**
     * Returns <code>true</code> if this <code>ContractSession</code> has been
     * started.  A contract session is "started" when its
     * <code>startSession()</code> is called.  A session that has been started
     * via a call to <code>startSession()</code> cannot be re-started.
     *
     * @return <code>true</code> if this session has been started
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * This client calls this method when it has completed either a service or
     * a procedure.
     *
     * @param message the ServiceResults that represent the completed service.
     */
    public void addServiceResults(ServiceCompletedMessage message) {
        ServiceResults sr = message.getServiceResults();
        if (sr != null) {
            contractResults.addServiceResults(sr);
            lastRC = sr.getReturnCode();
            // A nonzero status overrides the return code with LAST_RC_UNKNOWN.
            if (sr.getStatus() != 0) {
                lastRC = LAST_RC_UNKNOWN;
            }
            
            // Send a results message to the message queue if we have a resultID
            String formattedResultsID = sr.getFormattedResultsID();
            // A results message is queued only when the results carry a formatted ID.
            if (formattedResultsID != null) {
                HonorContractContext hcc = message.getHonorContractContext();
                ResultsMessageImpl rm = new ResultsMessageImpl(hcc,
                                                               2);
                rm.setResultID(formattedResultsID);
                String formattedOutput = sr.getFormattedOutput();
                rm.setResultXML(formattedOutput);
                getMessageQueue().enqueue(rm);
            }
        } else {
            lastRC = LAST_RC_UNKNOWN;
        }
        
        
        // The completion message is forwarded only when the granularity is exactly 2.
        if (messageGranularity == 2) {
            getMessageQueue().enqueue(message);
        }
    }

    /**
     * Use this method to get the ServiceResults for a service by id.
     * 
     * @param id the id of the service.
     * @return the services results for the service with the matching id, or null
     * if it doesn't exist.
     */
    public ServiceResults getServiceResultsByID(String id) {
        return contractResults.getServiceResultsByID(id);
    }

    /**
     * Sets the granularity with which messages should be saved.
     *
     * @param level one of the following values:<ul>
     *  <li><code>normal</code>   only those message types relevant for normal
     *  operation.</li>
     *  <li><code>detailed</code> messages relating to the actual workings of
     *  the software.</li>
     *  <li><code>debug</code> messages helpful in debugging the client /
     *  server install (but that are not terribly useful for regular users.).
     *  </li>
     */
    public void setMessageGranularity(int level) {
        messageGranularity = level;
    }

    /**
     * Returns a String description of this session.
     *
     * @return a String description of this session.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("[ContractSessionThread: sessionID=");
        buf.append(getSessionID());
        buf.append("; contract=");
        buf.append(getContractName());
        buf.append("; alive=");
        buf.append(isAlive());
        buf.append("; started=");
        buf.append(isStarted());
        buf.append("; paused=");
        buf.append(paused);
        buf.append("]");

        return buf.toString();
    }

    /**
     * Gets the name of the contract from which the session's services
     * have been derived.
     * 
     * @return the name of the contract or null if not known.
     */
    public String getContractName() {
        // Null for sessions created from contract code.
        return contract == null ? null : contract.getAbsolutePath();
    }
}
