package com.ralnoro.dpro.common;

import java.io.File;

/**
 * A subclass of InvalidProviderNameException, so handlers for that class or for
 * InvalidContractException also catch this one. getMessage carries the same provider-name prefix.
 */
public class ProviderNotAvailableException extends InvalidProviderNameException
{
   private static final long serialVersionUID = 1L;

   /**
    * Construct a new exception with the specified provider name.
    * @param providerName The name of the deployment provider that caused the exception.
    */
   public ProviderNotAvailableException(String providerName)
   {
      super(providerName);
   }
 
   /**
    * Construct a new exception with the specified provider name and detail message.
    * @param providerName The name of the deployment provider that caused the exception.
    * @param message The detail message for this exception.
    */
   public ProviderNotAvailableException(String providerName, String message)
   {
      super(providerName, message);
   }
  
   /**
    * Construct a new exception with the specified provider name, detail message, and contract.
    * @param providerName The name of the deployment provider that caused the exception.
    * @param message The detail message for this exception.
    * @param contractFile The contract that caused the exception.
    */
   public ProviderNotAvailableException(String providerName, String message, File contractFile)
   {
      super(providerName, message, contractFile);
   }
}
