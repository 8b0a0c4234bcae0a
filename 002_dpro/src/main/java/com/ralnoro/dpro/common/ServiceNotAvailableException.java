package com.ralnoro.dpro.common;

/**
 * Thrown when the requested service is not registered with the provider.
 */
public class ServiceNotAvailableException extends ServiceFailedException
{
   private static final long serialVersionUID = 1L;

   public ServiceNotAvailableException( String message )
   {
      super(message);
   }
}
