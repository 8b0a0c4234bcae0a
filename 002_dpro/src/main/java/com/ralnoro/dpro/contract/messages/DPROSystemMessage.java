/*
 * Read view of a system notice: its text and whether the server is shutting down.
 */
package com.ralnoro.dpro.contract.messages;

public interface DPROSystemMessage extends Message
	{
	public String getMessage ();
	public boolean isServerShuttingDown ();
	}
