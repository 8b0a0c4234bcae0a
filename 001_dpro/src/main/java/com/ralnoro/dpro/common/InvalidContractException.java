package com.ralnoro.dpro.common;

import java.io.File;
import java.util.ResourceBundle;

/**
 * Thrown when a contract file has invalid content.
 */
public class InvalidContractException extends Exception
{
  /**
   * Creates a new instance.
   * @param message
   * a description of the invalid file contents; the
   * {@link #getMessage()} method will return this message
   */
  public InvalidContractException(String message)
  {
    super(message);
  }

  /**
   * Creates a new instance with a reason.
   * @param cause
   * the explanation of why the contract is invalid
   */
  public InvalidContractException(Throwable cause)
  {
    // Throwable(Throwable) already stores cause.toString() as the message when cause is non-null,
    // so getMessage() does not fall back here.
    super(cause);
  }

  /**
   * Creates a new instance with a contract file and a reason.
   * @param contractFile
   * information about the invalid contract file
   * @param cause
   * the explanation of why the contract is invalid
   * @see #getMessage()
   */
  public InvalidContractException(File contractFile,Throwable cause)
  {
    // As with the cause-only constructor, the message comes from cause.toString(), not from
    // cause.getMessage().
    super(cause);
    this.contractFile = contractFile;
  }

  /**
   * Creates a new instance.
   * @param message
   * a description of the invalid file contents; the
   * {@link #getMessage()} method will return this message
   * @param contractFile
   * information about the invalid contract file
   */
  public InvalidContractException(String message,File contractFile)
  {
    super(message);
    this.contractFile = contractFile;
  }

  /**
   * Creates a new instance with a contract file and a reason.
   * @param contractFile
   * information about the invalid contract file
   * @param cause
   * the exception that occured while processing the contract file
   * @param message
   * a description of the invalid file contents; this may be
   * <code>null</code> if the exception should use <code>cause</code>'s
   * message
   */
  public InvalidContractException(String message,File contractFile,
    Throwable cause)
  {
    super(message,cause);
    this.contractFile = contractFile;
  }

  /**
   * Returns the information about the invalid contract file.
   * @return
   * information about invalid file
   */
  public File getContractFile()
  {
    return contractFile;
  }

  /**
   * Returns the path to the contract file for which the exception was
   * thrown. If {@link #getContractFile()} returns <code>null</code>,
   * then this method will return a message saying that the contract
   * could not be determined.
   * @return
   * the contract file's path
   */
  public String getContractFilePath()
  {
    String path = null;
    if (contractFile != null)
    {
      path = contractFile.getAbsolutePath();
    }
    else
    {
      // The bundle is looked up on every call. A missing bundle or key throws
      // MissingResourceException.
      ResourceBundle msg = ResourceBundle.getBundle(MSG);
      path = msg.getString("UnknownContract.txt");
    }
    return path;
  }

  /**
   * Returns the localized message describing this exception.
   * If the message given at construction time is <code>null</code>,
   * then the <code>cause</code>'s message is returned. If that is
   * also <code>null</code>, then <code>null</code> is returned.
   * @return
   * the error message; no information about the contract file is
   * returned by this method
   */
  public String getMessage()
  {
    String message = super.getMessage();
    if (message == null)
    {
      // The fallback applies only when the stored message is null, for example from the
      // three-argument constructor with a null message.
      Throwable cause = getCause();
      if (cause != null)
      {
        message = cause.getMessage();
      }
    }
    return message;
  }

  /**
   * null when built by the message-only or cause-only constructors.
   */
  private File contractFile;    // can be null for this class

  private static final String MSG =
    "com.ralnoro.dpro.common.InvalidContractException";

  private static final long serialVersionUID = 1L;
}
