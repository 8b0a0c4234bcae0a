package com.ralnoro.dpro.controller;

import com.ralnoro.dpro.client.AbstractClient;
import com.ralnoro.dpro.contract.messages.Message;
import com.ralnoro.dpro.formatter.FormatterReader;

import java.io.IOException;
import java.rmi.Remote;
import java.util.ResourceBundle;

/**
 * The "master controller" for the D-PRO system. It is responsible for honoring
 * contracts, handing out work units, and collecting results.
 */
public interface Controller extends Remote {

  /** The well-known contract ID used to refer to the server's container */
  public static final String DEFAULT_CONTAINER_ID = "_default";

  /**
   * Flag indicating the message queue should contain messages for important
   * events in contract execution.
   */
  public static final int MSG_GRAN_DEFAULT = 1;

  /**
   * Flag indicating the message queue should contain messages for important
   * events in contract execution as well as for each service executed.
   */
  public static final int MSG_GRAN_ALL_SERVICES = 2;

  /**
   * Flag indicating the caller has no preference for the granularity of the
   * messages to be returned.
   */
  public static final int MSG_GRAN_UNSPECIFIED = 0;

  /**
   * Returns the resource bundle appropriate for the locale.
   *
   * @return The locale-dependent resource bundle.
   */
  public ResourceBundle getBundle();

  /**
   * Returns the Client that was passed to the constructor.
   *
   * @return The Client passed to the constructor.
   */
  public AbstractClient getClient();

  /**
   * Gets how many contract sessions are currently active (i.e. neither paused
   * nor ended).
   *
   * @return The number of contract sessions currently active.
   */
  public int getContractSessionCount();

  /**
   * Gets the FormatterReader associated with this Controller.
   *
   * @return The FormatterReader associated with this Controller.
   */
  public abstract FormatterReader getFormatterReader();

  /**
   * Gets the value of a replaceable global variable.
   *
   * @param varName
   *          The name of the global variable to query.
   * @return The value of the desired global variable, or null if the variable
   *         does not exist.
   */
  public abstract String getGlobalVariableValue(String varName);

  /**
   * Returns the maximum number of contracts that can be active simultaneously.
   *
   * @return Number of contracts that can be active simultaneously.
   */
  public int getMaxParallelContractCount();

  /**
   * Returns the message granularity of this Controller.
   *
   * @return The message granularity of this Controller; will be one of
   *         MSG_GRAN_DEFAULT or MSG_GRAN_ALL_SERVICES.
   */
  public int getMessageGranularity();

  /**
   * Gets the next message from the next (oldest) available contract session.
   *
   * @return The next message in the message queue.
   */
  public Message getNextMessage();

  /**
   * Gets the next message from the next (oldest) available contract session.
   *
   * @param hcc
   *          The honor-contract-context associated with the contract-session
   *          for which a message is desired.
   * @return The next message in the message queue.
   */
  public Message getNextMessage(HonorContractContext hcc);

  /**
   * Gets the time the server will wait for pending tasks to complete.
   *
   * @return The time, in milliseconds, that the server will wait for currently
   *         running tasks to complete before initiating a forceful shutdown.
   */
  public long getShutdownWaitTime();

  /**
   * Honors a contract, then returns immediately.
   *
   * @param parms
   *          The parameters of the contract to honor.
   * @return The HonorContractContext for the newly honored contract.
   */
  public HonorContractContext honorContract(HonorContractParms parms);

  /**
   * Honors a contract, then optionally returns immediately.
   *
   * @param parms
   *          The parameters of the contract to honor.
   * @param waitUntilDone
   *          If true, this method waits until contract latch has started.
   * @return The honor contract context associated with the contract that has
   *         been honored.
   */
  public HonorContractContext honorContract(HonorContractParms parms,
      boolean waitUntilDone);

  /**
   * Loads variables located in the properties file named fileName. Each line in
   * the file must simply contain the name of the variable and its value
   * separated by the varOpDelimiter. The setGlobalVariableValue method is
   * subsequently called with each variable and its value. Moreover,
   * setGlobalVariableValue policies are applied as well.
   *
   * @param fileName
   *          The name of the properties file.
   * @throws FileNotFoundException
   *           If the Reader could not be opened
   * @throws IOException
   *           If an I/O error occurs
   */
  public void loadVariablesFromFile(String fileName) throws IOException;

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
  public String replaceGlobalVariables(String text);

  /**
   * Sets the value of a replaceable global variable.
   *
   * @param varName
   *          The name of the global variable to set.
   * @param value
   *          The new value of the global variable.
   * @throws UnsupportedOperationException
   *           If the variable named varName already exists and is a read-only
   *           variable.
   */
  public abstract void setGlobalVariableValue(String varName, String value)
      throws UnsupportedOperationException;

  /**
   * Sets the maximum number of contracts allowed to be active simultaneously.
   *
   * @param mpcc
   *          The maximum number of active contracts. The value of zero (0)
   *          means that there is no limit. A negative argument sets the value
   *          to the default value.
   */
  public void setMaxParallelContractCount(int mpcc);

  /**
   * Sets the message granularity of this Controller.
   *
   * @param level
   *          The level to set it to; may be either MSG_GRAN_DEFAULT or
   *          MSG_GRAN_ALL_SERVICES.
   */
  public void setMessageGranularity(int level);

  /**
   * Sets the amount of time allowed for the server to complete currently
   * in-flight messages, in milliseconds.
   *
   * @param time
   *          Time, in milliseconds, the server will wait for currently running
   *          tasks to complete before initiating a forceful shutdown
   */
  public void setShutdownWaitTime(long time);

  /**
   * Terminates all running tasks of the controller.
   */
  public void shutdown();

}
