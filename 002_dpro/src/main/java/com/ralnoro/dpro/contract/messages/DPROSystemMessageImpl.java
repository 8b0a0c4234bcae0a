/*
 * A system-wide notice that carries a text message and a shutdown flag on top of the context. The
 * message is fixed at construction; the flag starts false and can be set afterwards. toString
 * prints the context, the text and the flag.
 */
package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.Serializable;

public class DPROSystemMessageImpl extends AbstractMessage implements DPROSystemMessage, Serializable
	{
	private String message;
	private boolean serverShuttingDown;

	private static final long serialVersionUID = 1L;

	public DPROSystemMessageImpl(HonorContractContext hcc, String message)
		{
		super (hcc);
		this.message = message;
		}

	public String getMessage ()
		{
		return message;
		}

	public boolean isServerShuttingDown ()
		{
		return serverShuttingDown;
		}

	public void setServerShuttingDown (boolean serverShuttingDown)
		{
		this.serverShuttingDown = serverShuttingDown;
		}

	@Override
	public String toString ()
		{
		return "[DPROSystemMessageImpl: context=" + getHonorContractContext () + ", message=" + getMessage () +
			", serverShuttingDown=" + isServerShuttingDown () + "]";
		}
	}
