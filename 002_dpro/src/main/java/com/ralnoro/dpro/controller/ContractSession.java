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
 * Per-run state of one contract. It holds the named directory, file, pattern and filter
 * specifications, the macros, variables, container contexts and service results, and the stack of
 * open work units. Lookups by an unknown ID return null rather than throwing.
 */
public interface ContractSession {

  /**
   * Registers the context under its contract ID, so a later context with the same contract ID
   * replaces the earlier one. In ContractSessionThread, contexts still registered when the run
   * ends are either closed or handed back as left-open containers.
   */
  public void addContainerContext(ContainerContext cc);

  /**
   * Adds a directory specification to this contract context. They may later be
   * retrieved via getDirList(String)
   *
   * @param dirList
   *          The directory specification to add to this contract context.
   */
  public void addDirList(DirList dirList);

  /**
   * Adds a named set of directory specifications to this contract context. They
   * may later be retrieved via getDirSet(String)
   *
   * @param dirSet
   *          The set of directory specifications to add to this container
   *          context.
   */
  public void addDirSet(DirSet dirSet);

  /**
   * Adds a list of file specifications to this contract context. They may
   * later be retrieved via getFileList(String)
   *
   * @param fileList
   *          The list of file specifications to add to this container context.
   */
  public void addFileList(FileList fileList);

  /**
   * Adds a named set of file specifications to this contract context. They may
   * later be retrieved via getFileSet(String)
   *
   * @param fileSet
   *          The set of file specifications to add to this contract context.
   */
  public void addFileSet(FileSet fileSet);

  /**
   * Adds a named filter specification to this contract context. It may later be
   * retrieved via getFilterSet(String)
   *
   * @param name
   *          The name of the filter
   * @param filterSet
   *          The filter specification to add to this container context.
   */
  public void addFilterSet(String name, FilterSet filterSet);

  /**
   * Adds a macro to this contract context. It may later be retrieved via
   * getMacro(String)
   *
   * @param macro
   *          The macro to add to this contract context.
   */
  public void addMacro(Macro macro);

  /**
   * Adds a named set of pattern specifications to this contract context. They
   * may later be retrieved via getPatternSet(String)
   *
   * @param patternSet
   *          The set of pattern specifications to add to this container
   *          context.
   */
  public void addPatternSet(PatternSet patternSet);

  /**
   * Adds a service results object to this contract context. This should be
   * called after each service is executed.
   *
   * @param results
   *          The service-results to add to this contract context.
   */
  public void addServiceResults(ServiceResults results);

  /**
   * Variant fed by a service's completion message. ContractSessionThread records the results and
   * updates the last return code the same way the other overload does. It also enqueues a results
   * message when the results carry a formatted-results ID. It forwards the completion message
   * itself only at MSG_GRAN_ALL_SERVICES granularity. A message without results sets the last
   * return code to -1, meaning unknown.
   */
  public void addServiceResults(ServiceCompletedMessage message);

  /**
   * Adds a variable to this contract context. Adding a variable with a name
   * that is the same (case sensitive) as an existing variable replaces that
   * variable.
   *
   * @param name
   *          The name of the variable to add.
   * @param value
   *          The value of the variable to add.
   * @param readOnly
   *          If true, the variable cannot be replaced with another call to
   *          addVariables(). If false, the variable is replaceable.
   * @throws UnsupportedOperationException
   *           Thrown when name already exists and already has a value and is
   *           read-only.
   */
  public void addVariable(String name, String value, boolean readOnly)
      throws UnsupportedOperationException;

  /**
   * Waits until endWait() is called.
   *
   * @throws InterruptedException
   */
  public void beginWait() throws InterruptedException;

  /**
   * Closes the container represented by the given container ID. The container
   * context corresponding to the given id is removed from this contract
   * context, and the container represented by that context is closed.
   *
   * @param id
   *          The contract ID of the container to be closed.
   * @throws IllegalArgumentException
   *           If id is somehow invalid.
   */
  public void closeContainer(String id)
      throws IllegalArgumentException, RemoteException;

  /**
   * Creates a <code>java.util.Map</code> containing the variables and their
   * values for use with the <code>java.text.MessageFormat</code> constructors
   * that take a map for its formatting variables.
   *
   * @return A non-null map.
   */
  public Map createVariableMap();

  /**
   * Ends a wait associated with a call to beginWait().
   */
  public void endWait();

  /**
   * Ends the current scope, and returns the current work unit. This method
   * should be called at the end of every contract scope ('}' statement).
   *
   * @return The last work unit.
   */
  public WorkUnit endWorkUnit();

  /**
   * Gets the container context associated with the given ID.
   *
   * @param id
   *          The ID associated with the container context to obtain.
   * @return If the named container exists, its associated container context;
   *         otherwise null.
   */
  public ContainerContext getContainerContext(String id);

  /**
   * Returns the name of the contract being run in this contract context.
   *
   * @return Will be null if this contract context was not created from a
   *         contract.
   */
  public String getContractName();

  /**
   * Returns a boolean indicating whether this contract has timed out.
   *
   * @return True if this contract has timed out; otherwise false.
   */
  public boolean getContractTimedOut();

  /**
   * Gets the default container context for this contract context.
   *
   * @return The current default container context; always non-null.
   */
  public ContainerContext getDefaultContainer();

  /**
   * Gets the named directory specification.
   *
   * @param id
   *          The ID associated with the DirList object to obtain.
   * @return If the named DirList exists, its associated directory specification
   *         object; otherwise null.
   */
  public DirList getDirList(String id);

  /**
   * Returns an iterator over the directory specifications in this contract
   * context.
   *
   * @return An iterator over all the DirLists in this contract context.
   */
  public Iterator getDirListIterator();

  /**
   * Gets the named set of directory specifications.
   *
   * @param id
   *          The ID associated with the DirSet object to obtain.
   * @return If the named DirSet exists, its associated directory specification
   *         set; otherwise null.
   */
  public DirSet getDirSet(String id);

  /**
   * Returns an iterator over the set of directory specifications in this
   * contract context.
   *
   * @return An iterator over all the DirSets in this contract context.
   */
  public Iterator getDirSetIterator();

  /**
   * Gets the named file specifications.
   *
   * @param id
   *          The ID associated with the FileList object to obtain.
   * @return If the named FileList exists, its associated file specifications
   *         object; otherwise null.
   */
  public FileList getFileList(String id);

  /**
   * Returns an iterator over the file specifications defined for this contract
   * context.
   *
   * @return An iterator over all the FileLists in this contract context
   */
  public Iterator getFileListIterator();

  /**
   * Gets the named set of file specifications.
   *
   * @param id
   *          The ID associated with the FileSet object to obtain.
   * @return If the named FileSet exists, its associated file specification set;
   *         otherwise null.
   */
  public FileSet getFileSet(String id);

  /**
   * Returns an iterator over the set of file specifications defined for this
   * contract context.
   *
   * @return An iterator over all the FileSets in this contract context.
   */
  public Iterator getFileSetIterator();

  /**
   * Gets the named filter specification.
   *
   * @param id
   *          The ID associated with the FilterSet object to obtain.
   * @return If the named FilterSet exists, its associated filter specification;
   *         otherwise null.
   */
  public FilterSet getFilterSet(String id);

  /**
   * Context of the honorContract call that created this session. getStartedRemotely() reads from
   * it, so it must be set before that method is called.
   */
  public HonorContractContext getHonorContractContext();

  /**
   * Returns the return code of the last service-results to be added via a call
   * to addServiceResults().
   *
   * @return On entry, return code from last add of service-results. If no
   *         results have yet been added, this returns Integer.MAX_VALUE.
   */
  public int getLastRC();

  /**
   * Gets the named macro.
   *
   * @param name
   *          The name of the macro to obtain
   * @return If the named macro exists, its associated macro; otherwise null.
   */
  public Macro getMacro(String name);

  /**
   * Returns an iterator over the macros defined for this contract context.
   *
   * @return An iterator over all the macros defined for this contract context.
   */
  public Iterator getMacroIterator();

  /**
   * Returns the message granularity for this contract session. The value will
   * be one of Controller.MSG_GRAN_UNSPECIFIED, Controller.MSG_GRAN_DEFAULT, or
   * Controller.MSG_GRAN_ALL_SERVICES.
   *
   * @return The message granularity level for this contract session.
   */
  public int getMessageGranularity();

  /**
   * Gets the MessageQueue currently associated with this ContractSession.
   *
   * @return The MessageQueue associated with this ContractSession.
   */
  public MessageQueue getMessageQueue();

  /**
   * Gets the named set of pattern specifications.
   *
   * @param id
   *          The ID associated with the PatternSet object to obtain.
   * @return If the named PatternSet exists, its associated set of pattern
   *         specifications; otherwise null.
   */
  public PatternSet getPatternSet(String id);

  /**
   * Gets the named service-results.
   *
   * @param id
   *          The id of the service-results to obtain.
   * @return If the named service-results exists, the service-results; otherwise
   *         null.
   */
  public ServiceResults getServiceResultsByID(String id);

  /**
   * Gets the contract session identifier.
   *
   * @return The contract session ID.
   */
  public long getSessionID();

  /**
   * Whether the session runs for a remote caller, as reported by the honor-contract context. When
   * true and the contract produced a completion message, containers still open at the end are kept
   * and reported rather than closed.
   */
  public boolean getStartedRemotely();

  /**
   * Gets the array of variable names that are contained in this
   * VariableContext.
   *
   * @param includeReadOnly
   *          If true, indicates the returned array is to contain the names of
   *          both read-only and replaceable variables ; otherwise only the
   *          names of replaceable variables are returned.
   * @param namePattern
   *          The pattern that the returned variable names must match.
   * @return An array of variables names consisting of all the variable names
   *         that match the given pattern. If there are currently no variables,
   *         or none that match the given pattern, the returned array will be of
   *         zero length.
   */
  public String[] getVariableNames(boolean includeReadOnly, Pattern namePattern);

  /**
   * Gets the value of the given variable
   *
   * @param varName
   *          The name of the variable whose value is desired.
   * @return If the given variable exists, its value; otherwise null.
   */
  public String getVariableValue(String varName);

  /**
   * Walks the work units currently open, from the outermost to the innermost scope. Units already
   * closed by endWorkUnit() are not included.
   */
  public Iterator getWorkUnitIterator();

  /**
   * Initializes the wait latch for this contract session.
   */
  public void initWait();

  /**
   * Interrupts this contract session if it has been started.
   */
  public void interrupt();

  /**
   * Returns an indication of whether this contract session has been started
   * (via startSession()).
   *
   * @return True if this contract session has been started, otherwise false.
   */
  public boolean isStarted();

  /**
   * Pauses the session through the controller. While the session is already paused, further calls
   * do nothing until unpause().
   */
  public void pause();

  /**
   * The answer comes from the controller. An I/O failure there reaches the caller as IOException.
   */
  public String promptForInput(InputPromptInfo pi) throws IOException;

  /**
   * Does variable replacement of the form {name} for the given text
   *
   * @param text
   *          The text in which the variables are to be expanded.
   * @return If text contained no variables, the returned value will be the same
   *         object as text. If it did contain one or more variables, the
   *         returned value will be a new String object with all applicable
   *         variables replaced with their values.
   */
  public String replaceVariables(String text);

  /**
   * Marks the session as timed out and interrupts its thread. The timer armed by setTimeout(int)
   * calls this. The interrupt has no effect before the session is started, but the timed-out flag
   * is set regardless.
   */
  public void setContractTimedOut();

  /**
   * Sets the default container context for this contract context.
   *
   * @param id
   *          The contract-id of the container to make the default container; may
   *          be null.
   * @throws IllegalArgumentException
   *           If id is the name of an unknown container context.
   */
  public void setDefaultContainer(String id) throws IllegalArgumentException;

  /**
   * Sets the message granularity for this contract session.
   *
   * @param level
   *          The level to set it to. Must be one of Controller.MSG_GRAN_DEFAULT
   *          or Controller .MSG_GRAN_ALL_SERVICES.
   */
  public void setMessageGranularity(int level);

  /**
   * Sets a timeout for this contract session.
   *
   * @param seconds
   *          The amount of time, in seconds, to allow this CS to run before
   *          being interrupted.
   */
  public void setTimeout(int seconds);

  /**
   * Sets the value of an existing variable.
   *
   * @param name
   *          Name of existing variable.
   * @param value
   *          New value of the variable.
   * @throws UnsupportedOperationException
   *           Thrown when the variable is read-only.
   */
  public void setVariableValue(String name, String value)
      throws UnsupportedOperationException;

  /**
   * Allows this contract session to be run by its own thread.
   */
  public void startSession();

  /**
   * Starts a new scope which will allow the corresponding work unit to be
   * stored on the stack. This method should be called at the start of every
   * contract scope, just prior to the '{' statement.
   *
   * @return The current work unit that was just started.
   */
  public WorkUnit startWorkUnit();

  /**
   * Reverses pause(). Does nothing if the session is not paused.
   */
  public void unpause();

}
