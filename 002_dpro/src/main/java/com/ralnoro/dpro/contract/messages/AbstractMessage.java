/*
 * Base for the message classes: it keeps the HonorContractContext passed to the constructor and
 * returns it unchanged from getHonorContractContext.
 */
package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.Serializable;

public abstract class AbstractMessage implements Message, Serializable
	{
	private HonorContractContext hcc;

	public AbstractMessage(HonorContractContext hcc)
		{
		super ();

		this.hcc = hcc;
		}

	public HonorContractContext getHonorContractContext ()
		{
		return hcc;
		}
	}
