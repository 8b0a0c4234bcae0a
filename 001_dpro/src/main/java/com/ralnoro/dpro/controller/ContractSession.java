package com.ralnoro.dpro.controller;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DirList;
import com.ralnoro.dpro.common.DirSet;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.FilterSet;
import com.ralnoro.dpro.common.InputPromptInfo;
import com.ralnoro.dpro.common.Macro;
import com.ralnoro.dpro.common.PatternSet;
import com.ralnoro.dpro.common.WorkUnit;
import com.ralnoro.dpro.contract.messages.MessageQueue;
import com.ralnoro.dpro.contract.messages.ServiceCompletedMessage;
import com.ralnoro.dpro.service.ServiceResults;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Tracks variables (including timeout), input files, and outputs for a single
 * contract run.
 */
public interface ContractSession {
    /**
     * Returns <code>true</code> if this <code>ContractSession</code> has been
     * started.  A contract session is "started" when its
     * <code>startSession()</code> is called.  A session that has been started
     * via a call to <code>startSession()</code> cannot be re-started.
     *
     * @return <code>true</code> if this session has been started
     */
    public boolean isStarted();


//***********************************************************************
// Input Lists
//***********************************************************************
    /**
     * Adds a variable with the given name and value.  If there is already a
     * variable with the given name, the variable should be changed.  Note
     * that variable names are case sensitive, but implementations may require
     * that they be of a particular format.  There is no format requirement for
     * variables values.
     *
     * @param name the name of the variable to add.
     * @param value the value of the variable to add.
     * @param readOnly if <code>true</code>, do not allow the variable's value
     * to be changed once added.
     * @exception UnsupportedOperationException if the variable name cannot be
     * used for reasons other than syntax (for example, some protected keyword).
     */
    public void addVariable(String name, String value, boolean readOnly) throws UnsupportedOperationException;

    /**
     * This method is called if the contract wants to add a <fileList> node.
     * If this file list has the same ID as an existing file list, the new
     * list overwrites the old list.
     *
     * @param fileList the fileList to add.
     */
    public void addFileList(FileList fileList);

    /**
     * Returns the fileList with the given ID.
     *
     * @param id the ID of the fileList to return.
     * @return the fileList with the given ID, or <code>null</code> if no such fileList
     * exists.
     */
    public FileList getFileList(String id);

    /**
     * This method is called if the contract wants to add a <fileSet> node.
     * If this file set has the same ID as an existing file set, the new
     * set overwrites the old set.
     *
     * @param fileSet the fileSet to add.
     */
    public void addFileSet(FileSet fileSet);

    /**
     * Returns the fileSet with the given ID.
     *
     * @param id the ID of the fileSet to return.
     * @return the fileSet with the given ID, or <code>null</code> if no such fileSet
     * exists.
     */
    public FileSet getFileSet(String id);

    /**
     * This method is called if the contract wants to add a <patternSet> node.
     * If this pattern set has the same ID as an existing pattern set, the new
     * list overwrites the old list.
     *
     * @param patternSet the pattternSet to add.
     */
    public void addPatternSet(PatternSet patternSet);

    /**
     * Returns the patternSet with the given ID, or <code>null</code> if no such patternSet
     * exists.
     *
     * @param id the ID of the patternSet to return.
     * @return the patternSet with the given ID.
     */
    public PatternSet getPatternSet(String id);

    /**
     * This method is called if the contract wants to add a <dirSet> node.
     * If this dirSet has the same ID as an existing dirSet, the new
     * set overwrites the old set.
     *
     * @param dirSet the dirSet to add.
     */
    public void addDirSet(DirSet dirSet);

    /**
     * Returns the dirSet with the given name, or <code>null</code> if no such
     * dirSet exists.
     *
     * @param id the ID of the dirSet to return.
     * @return the dirSet with the given ID.
     */
    public DirSet getDirSet(String id);

    /**
     * This method is called if the contract wants to add a <dirList> node.
     * If this directory list has the same ID as an existing directory list,
     * the new list overwrites the old list.
     *
     * @param dirList the dirList to add.
     */
    public void addDirList(DirList dirList);

    /**
     * Returns the dirList with the given ID.
     *
     * @param id the ID of the dirList to return.
     * @return the dirList with the given ID, or <code>null</code> if no such dirList
     * exists.
     */
    public DirList getDirList(String id);

    /**
     * This method is called if the contract wants to add a <containerContext> node.
     * If this container context has the same ID as an existing one, the new
     * context overwrites the old one.
     *
     * @param containerContext the containerContext to add.
     */
    public void addContainerContext(ContainerContext containerContext);

    /**
     * Returns the container context with the given ID, or <code>null</code> if no such
     * containerContext exists.
     * <p>An implementation must always provide a container context with the ID
     * <code>_default</code> that may not be closed, but whose
     * location may be changed.
     *
     * @param id the ID of the containerContext to return.
     * @return the conatinerContext with the given ID.
     */
    public ContainerContext getContainerContext(String id);

    /**
     * Returns the contract container context.  Produres and services will use
     * this on contract starts.
     *
     * @return the container context to use on contract starts.
     */
    public ContainerContext getDefaultContainer();

    /**
     * Sets the default container.  This is the <code>ContainerContext</code> that
     * procedures and services should (unless otherwise specified) run
     * against.
     *
     * @param contractID the contractID must correspond to an open <code>ContainerContext</code>.
     * @throws IllegalArgumentException if no container context with the given
     * contractID exists.
     */
     public void setDefaultContainer(String contractID) throws IllegalArgumentException;

    /**
     * This method is called if the contract wants to add a macro
     * <em>or</em> an anonymous procedure.  If this macro has the same name as
     * an existing macro, the new macro overwrites the old macro.
     *
     * @param macro the macro to add.
     */
    public void addMacro(Macro macro);

    /**
     * Returns the <code>Macro</code> with the given name.  If no such macro
     * exists, <code>null</code> is returned.
     *
     * @param name the unqualified name of the macro, or its ID for anonymous
     * methods.
     * @return the <code>Macro</code> with the given name.
     */
    public Macro getMacro(String name);

    /**
     * Will return an Iterator of the fileSet stored with this session.
     * Remove is not supported.
     *
     * @return an <code>Iterator</code> of the <code>FileSet</code>s stored with
     * this session.
     */
    public Iterator getFileSetIterator();

    /**
     * Will return an Iterator of the fileList stored with this session.
     * Remove is not supported.
     *
     * @return an <code>Iterator</code> of <code>FileList</code>s stored with this
     * session.
     */
    public Iterator getFileListIterator();

    /**
     * Will return an Iterator of the dirSet stored with this session.
     * Remove is not supported.
     *
     * @return an <code>Iterator</code> of <code>DirSet</code>s stored with this
     * session.
     */
    public Iterator getDirSetIterator();

    /**
     * Will return an Iterator of the dirList stored with this session.
     * Remove is not supported.
     *
     * @return an <code>Iterator</code> of <code>DirList</code>s stored with this
     * session.
     */
    public Iterator getDirListIterator();

    /**
     * Will return an Iterator of the macros stored with this session.
     * Remove is not supported.
     *
     * @return an <code>Iterator</code> of <code>Macro</code>s stored with this
     * session.
     */
    public Iterator getMacroIterator();

    /**
     * Returns the last return code returned by the last-run service or procedure.
     *
     * @return the last return code returned by the last-run service or procedure.
     */
    public int getLastRC();

    /**
     * Adds a filter set with the given ID to this session.  Overwrites
     * any filter set with the same ID.
     *
     * @param id the ID to assign ot the filterSet.
     * @param filterSet the filter set to associate with the given id.
     */
    public void addFilterSet(String id, FilterSet filterSet);

    /**
     * Returns the <code>FilterSet</code> with the given ID, or
     * <code>null</code> if no such FilterSet exists.
     *
     * @param id the id associated with the desired filter set.
     * @return the <code>FilterSet</code> with the given ID.
     */
    public FilterSet getFilterSet(String id);


//***********************************************************************
// Work Units
//***********************************************************************
    /**
     * Signals that the current contract session has started work on a
     * workUnit.  The return value should be partially filled in for that
     * workUnist.  If no more such calls will be made for that workUnit,
     * <code>endWorkUnit</code> should be called.
     */
    public WorkUnit startWorkUnit();

    /**
     * Signals that the current contract session has completed work.  Must be
     * called at least once for every call to <code>startWorkUnit</code>.
     *
     * @return the <code>WorkUnit</code> that is no longer active.  Allows
     * verification of workUnit nesting.
     */
    public WorkUnit endWorkUnit();

    /**
     * Returns an iterator over all workUnits.
     *
     * @return an iterator over all workUnits.
     */
    public Iterator getWorkUnitIterator();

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
    public void setMessageGranularity(int level);

    /**
     * Returns the <code>MessageQueue</code> to which any ``in service''
     * messages are sent.
     *
     * @return the <code>MessageQueue</code> objects should write to.
     */
    public MessageQueue getMessageQueue();

    /**
     * Returns the current message granularity for the session.
     *
     * @return the current message granularity.
     * @see com.ralnoro.dpro.common.Messages#MESSAGE_TYPE_NORMAL
     * @see com.ralnoro.dpro.common.Messages#MESSAGE_TYPE_DETAILED
     * @see com.ralnoro.dpro.common.Messages#MESSAGE_TYPE_DEBUG
     */
    public int getMessageGranularity();

//***********************************************************************
//  Doracle methods
//***********************************************************************
    /**
     * Sets the contract timeout for this contract session.  When this
     * timeout expires, the contract session is stopped by calling
     * setContractTimedOut().
     *
     * @param seconds the number of seconds to wait before timing out the
     * contract session.  An implementation may choose any resolution that is
     * is at least as precise as seconds.
     */
    public void setTimeout(int seconds);


    /**
     * Returns <code>true</code> if this contract has timed out.
     * @return <code>true</code> if this contract has timed out
     */
    public boolean getContractTimedOut();

    /**
     * Signals that the contract has timed out.  The interruptable layer
     * should call <code>interrupt()</code> as soon as this method is called.
     */
    public void setContractTimedOut();

    /**
     * This pauses the current active service or procedure, releasing all
     * resources associated with the current service or procedure.  When the
     * service is later resumed, you must obtain new references to any previously
     * held resources.
     */
    public void pause();

    /**
     * This allows a paused service / procedure to resume running.  If the
     * service / procedure was not paused, then this call is ignored.
     */
    public void unpause();

    /**
     * Gets the name of the contract from which the session's services
     * have been derived.
     * 
     * @return the name of the contract or null if not known.
     */
    public String getContractName();

    /**
     * Returns <code>true</code> if this session was started remotely.
     * 
     * @return true if this session was started remotely
     */
    public boolean getStartedRemotely();

    /**
     * Returns the HonorContractContext in which the contract session completes.
     * 
     * @return the <code>HonorContractContext</code> in which the session completes
     */
    public HonorContractContext getHonorContractContext();

    /**
     * Returns the ID associated with this session.
     * @return the ID associated with this session.
     */
    public long getSessionID();

    /**
     * Stop the session thread.
     */
    public void interrupt();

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
    public String[] getVariableNames(boolean includeReadOnly, Pattern pattern);

    /**
     * Sets the value of the given variable.
     *
     * @param name the variable name of the variable to set the value of.
     * @param value the new value of the variable.
     */
    public void setVariableValue(String name, String value)
            throws UnsupportedOperationException;

    /**
     * Gets the value of the given variable.
     *
     * @param name the variable name of the variable to get the value of.
     * @return value the value of the variable, or <code>null</code> if
     * no such variable exists in the current contract session.
     */
    public String getVariableValue(String name);

    /**
     * Returns the current set of variables and values for this contract
     * session.
     *
     * @return a <code>Map</code> of name / value pairs.
     */
    public Map createVariableMap();

    /**
     * Replaces anything that looks like a variable name with its value.
     *
     * @param text a String possibly containing variables.
     * @return the text with all variables replaced with their values.
     */
    public String replaceVariables(String text);

    /**
     * Initializes this session's wait mechanism.  Must be called from the
     * thread that will invoke <code>endWait()</code> or, to work with
     * non-thread models, an alternative mechanism for signalling completion
     * of <code>beginWait()</code> must be provided.
     */
    public void initWait();

    /**
     * Invoke this method to signal that a contract has reached a critical
     * point in its execution and should be described by <code>
     * InteractiveContractSession</code>.  Will block until <code>endWait()
     * </code> is called.
     *
     * @throws InterruptedException if the process running the contract session
     * is interrupted while it is waiting.
     */
    public void beginWait() throws InterruptedException;

    /**
     * Signal that the thread from which <code>beginWait()</code> was called
     * should continue execution.
     */
    public void endWait();

    /**
     * Prompt for input.
     *
     * @param info details the requested input.
     * @return the input string that will be returned to the prompting routine.
     */
    public String promptForInput(InputPromptInfo info) throws IOException;

    /**
     * This client calls this method when it has completed either a service or
     * a procedure.
     *
     * @param message the ServiceResults that represent the completed service.
     */
    public void addServiceResults(ServiceCompletedMessage message);

    /**
     * Use this method to get the ServiceResults for a service by id.
     * 
     * @param id the id of the service.
     * @return ServiceResults - if the id doesn't exist, returns null.
     */
    public ServiceResults getServiceResultsByID(String id);

    /**
     * Closes the container context with the given ID.
     *
     * @param id a valid ID of a container context.
     */
    public void closeContainer(String id) throws IllegalArgumentException,
            RemoteException;

}
