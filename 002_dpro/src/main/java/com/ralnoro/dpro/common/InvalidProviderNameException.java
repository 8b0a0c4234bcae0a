package com.ralnoro.dpro.common;

import java.io.File;

/**
 * Carries the provider name along with the contract details. All constructors end in the
 * three-argument one, so the contract file stays null unless it is passed in.
 */
public class InvalidProviderNameException extends InvalidContractException
{
   private String providerName;
   private static final long serialVersionUID = 1L;

   /**
    * Construct a new exception with the specified provider name.
    * @param providerName The name of the deployment provider that caused the exception.
    */
   public InvalidProviderNameException(String providerName)
   {
      this(providerName, null);
   }

   /**
    * Construct a new exception with the specified provider name and detail message.
    * @param providerName The name of the deployment provider that caused the exception.
    * @param message The detail message for this exception.
    */
   public InvalidProviderNameException(String providerName, String message)
   {
      this(providerName, message, null);
   }

   /**
    * Construct a new exception with the specified provider name, detail message, and contract.
    * @param providerName The name of the deployment provider that caused the exception.
    * @param message The detail message for this exception.
    * @param contractFile The contract that caused the exception.
    */
   public InvalidProviderNameException(String providerName, String message, File contractFile)
   {
      super(message, contractFile);
      this.providerName = providerName;
   }

   /**
    * Always prefixes the provider name. A null name or message prints as "null", e.g. "p1 - null".
    */
   @Override
   public String getMessage()
   {
      return getProviderName() + " - " + super.getMessage();
   }

   /**
    * Get the provider name.
    */
   public String getProviderName()
   {
      return providerName;
   }
}
