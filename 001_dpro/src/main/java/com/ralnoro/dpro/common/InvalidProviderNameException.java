package com.ralnoro.dpro.common;

import java.io.File;

/**
 * Thrown when a provider name is invalid (the provider cannot be found).
 */
public class InvalidProviderNameException extends InvalidContractException
{
  /**
   * Constructs a new exception with useful values.
   * @param providerName
   * the provider name
   */
  public InvalidProviderNameException(String providerName)
  {
    // Has no message, no contract file and no cause.
    this(providerName,null);
  }

  /**
   * Constructs a new exception with useful values.
   * @param providerName
   * the provider name
   * @param message
   * the error message; this can be <code>null</code>
   */
  public InvalidProviderNameException(String providerName,String message)
  {
    this(providerName,message,null);
  }

  /**
   * Constructs a new exception with useful values.
   * @param providerName
   * the provider name
   * @param message
   * the error message; this can be <code>null</code>
   * @param contractFile
   * the contract file that contains the bogus provider name
   */
  public InvalidProviderNameException(String providerName,String message,
    File contractFile)
  {
    // No cause is ever passed, so super.getMessage() returns exactly this message, possibly null.
    super(message,contractFile);
    this.providerName = providerName;
  }

  /**
   * Returns this exception's message.
   * @return the message; this is never <code>null</code>
   */
  public String getMessage()
  {
    // Prefix the provider name to our exception message.
    return (new StringBuffer())
      .append(getProviderName())
      .append(" - ")
      .append(super.getMessage())
      .toString();
  }

  /**
   * Returns the provider name that caused this exception.
   * @return the provider name
   */
  public String getProviderName()
  {
    return providerName;
  }

  /**
   * getMessage() puts this name before the message; a null name or message shows as "null", so the
   * result is never null.
   */
  private String providerName;
  private static final long serialVersionUID = 1L;
}
