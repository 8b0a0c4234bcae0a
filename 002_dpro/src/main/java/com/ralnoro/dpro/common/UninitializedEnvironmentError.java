/*
 * Unchecked InternalError with only the default no-argument constructor, so it carries no message.
 */
package com.ralnoro.dpro.common;

public class UninitializedEnvironmentError extends InternalError
{
   private static final long serialVersionUID = 1L;
}
