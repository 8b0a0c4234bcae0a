/*
 * Common root of every message type: each message is Serializable and exposes its
 * HonorContractContext.
 */
package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.Serializable;

public interface Message extends Serializable
	{
	public HonorContractContext getHonorContractContext ();
	}
