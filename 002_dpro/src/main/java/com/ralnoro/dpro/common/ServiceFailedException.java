package com.ralnoro.dpro.common;

import com.ralnoro.dpro.service.ServiceResults;

/**
 * Thrown when a service invocation fails. It carries the (possibly partial)
 * results of the service and the command line that was executed, so that they
 * can be reported with the error (see {@link ErrorInfoImpl}).
 */
public class ServiceFailedException extends NodeHandlerException
{
   private static final long serialVersionUID = 1L;

   private ServiceResults serviceResults;
   private String commandExecuted;

   public ServiceFailedException( String message )
   {
      super(message);
   }

   public ServiceFailedException( String message, Throwable cause )
   {
      super(message, cause);
   }

   public ServiceFailedException( Throwable cause )
   {
      super(cause);
   }

   /**
    * Gets the command line that was executed by the failed service.
    *
    * @return the command executed, or null if none was recorded.
    */
   public String getCommandExecuted()
   {
      return commandExecuted;
   }

   /**
    * Sets the command line that was executed by the failed service.
    *
    * @param command the command executed.
    */
   public void setCommandExecuted( String command )
   {
      this.commandExecuted = command;
   }

   /**
    * Gets the results of the failed service.
    *
    * @return the service results, or null if none were recorded.
    */
   public ServiceResults getServiceResults()
   {
      return serviceResults;
   }

   /**
    * Sets the results of the failed service.
    *
    * @param results the service results.
    */
   public void setServiceResults( ServiceResults results )
   {
      this.serviceResults = results;
   }
}
