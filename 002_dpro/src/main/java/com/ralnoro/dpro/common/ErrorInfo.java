package com.ralnoro.dpro.common;

import com.ralnoro.dpro.contract.messages.ContractCompletedMessage;
import com.ralnoro.dpro.service.ServiceResults;

import java.io.Serializable;

/**
 * Error information appropriate for serialization, for including in response
 * messages.
 *
 * @see ErrorInfoImpl
 */
public interface ErrorInfo extends Serializable
{
   /**
    * Gets the command line executed by the service that failed.
    *
    * @return the command executed, or null if the error was not a service
    *         failure or no command was recorded.
    */
   public String getCommandExecuted();

   /**
    * Gets the completed messages of the contracts whose run action failed.
    *
    * @return a copy of the contract completed messages, or null if the error
    *         was not a run action failure.
    */
   public ContractCompletedMessage[] getContractCompletedMessages();

   /**
    * Gets the name of the DPRO server reporting the error.
    *
    * @return the server name.
    */
   public String getErrorDPROServer();

   /**
    * Gets the message of the exception that was thrown.
    *
    * @return the error message.
    */
   public String getErrorMessage();

   /**
    * Gets the stack trace of the exception that was thrown.
    *
    * @return the stack trace as text.
    */
   public String getErrorStackTrace();

   /**
    * Gets the class name of the exception that was thrown.
    *
    * @return the fully qualified exception class name.
    */
   public String getErrorType();

   /**
    * Gets the results of the service that failed.
    *
    * @return the service results, or null if the error was not a service
    *         failure or no results were recorded.
    */
   public ServiceResults getServiceResults();
}
