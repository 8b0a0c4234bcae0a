/*
 * Text message with an optional logging level, where -1 means no level was given.
 */
package com.ralnoro.dpro.contract.messages;

public interface InfoMessage extends Message
	{
	public static final int LOGGING_LEVEL_NONE_SPECIFIED = -1;

	public int getLoggingLevel ();
	public String getMessage ();
	}
