/*
 * Mutable informational message whose text and logging level can both be replaced after
 * construction. The level starts at LOGGING_LEVEL_NONE_SPECIFIED, so a reader sees -1 unless
 * setLoggingLevel was called. Any int is accepted as a level with no range check.
 */
package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.Serializable;

public class InfoMessageImpl extends AbstractMessage implements InfoMessage, Serializable
	{
	private String message;
	private int loggingLevel;

	private static final long serialVersionUID = 1L;

	public InfoMessageImpl(HonorContractContext hcc, String message)
		{
		super (hcc);
		this.message = message;
		this.loggingLevel = InfoMessage.LOGGING_LEVEL_NONE_SPECIFIED;
		}

	public int getLoggingLevel ()
		{
		return loggingLevel;
		}

	public String getMessage ()
		{
		return message;
		}

	public void setLoggingLevel (int loggingLevel)
		{
		this.loggingLevel = loggingLevel;
		}

	public void setMessage (String message)
		{
		this.message = message;
		}

	@Override
	public String toString ()
		{
		return "[InfoMessageImpl: context=" + getHonorContractContext () + ", message=" + message +
			", loggingLevel=" + loggingLevel + "]";
		}
	}
