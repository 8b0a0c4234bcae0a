package com.ralnoro.dpro.common;

import java.io.File;
import java.util.ResourceBundle;

/**
 * Signals a contract that cannot be used. The contract file is optional and lets handlers report
 * which file was involved.
 */
public class InvalidContractException extends Exception
{
   /**
    * Null when a constructor without a file was used.
    */
   private File contractFile;
   private static final String MSG = "com.ralnoro.dpro.common.InvalidContractException";
   private static final long serialVersionUID = 1L;

   /**
    * Construct a new exception with the specified detail message.<br>
    * <p>
    * @param message The detail message for this exception.
    */
   public InvalidContractException(String message)
   {
      super(message);
   }

   /**
    * Construct a new exception with the specified cause.<br>
    * The detail message is set to (cause==null ? null : cause.getMessage()).<br>
    * <p>
    * @param cause The cause of the exception; may be null.
    */
   public InvalidContractException(Throwable cause)
   {
      super(cause);
   }

   /**
    * Construct a new exception with the specified cause.<br>
    * The detail message is set to (cause==null ? null : cause.getMessage()).<br>
    * <p>
    * @param contractFile The contract that caused the exception.
    * @param cause The cause of the exception; may be null.
    */
   public InvalidContractException(File contractFile, Throwable cause)
   {
      super(cause);
      this.contractFile = contractFile;
   }

   /**
    * Construct a new exception with the specified detail message.<br>
    * <p>
    * @param contractFile The contract that caused the exception.
    * @param message The detail message for this exception.
    */
   public InvalidContractException(String message, File contractFile)
   {
      super(message);
      this.contractFile = contractFile;
   }

   /**
    * Construct a new exception with the specified detail message and cause.<br>
    * <p>
    * @param contractFile The contract that caused the exception.
    * @param message The detail message for this exception.
    * @param cause The cause of the exception; may be null.
    */
   public InvalidContractException(String message, File contractFile, Throwable cause)
   {
      super(message, cause);
      this.contractFile = contractFile;
   }

   /**
    * Returns the file associated with the exception, or
    * <code>null</code> if the contract is unknown.
    */
   public File getContractFile()
   {
      return contractFile;
   }

   /**
    * Returns the absolute path of the contract file, or the localized text under key
    * UnknownContract.txt when no file was given. A missing bundle or key raises
    * MissingResourceException.
    */
   public String getContractFilePath()
   {
      String path = null;
      if ( contractFile != null )
         path = contractFile.getAbsolutePath();
      else
      {
         ResourceBundle msg = ResourceBundle.getBundle(MSG);
         path = msg.getString("UnknownContract.txt");
      }

      return path;
   }

   /**
    * Falls back to the cause's message only when no detail message is set, so the result is null
    * only if both are missing.
    */
   @Override
   public String getMessage()
   {
      String message = super.getMessage();
      if ( message == null )
      {
         Throwable cause = getCause();
         if ( cause != null )
            message = cause.getMessage();
      }

      return message;
   }
}
