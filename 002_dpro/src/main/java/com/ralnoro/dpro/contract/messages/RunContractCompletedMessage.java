package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;

/**
 * Pairs one contract's completion message with the context used for the run. That context is
 * separate from getHonorContractContext.
 */
public interface RunContractCompletedMessage extends Message
	{
	/**
	 * returns the message for a contract.
	 *
	 * @return the message for a contract.
	 */
	public ContractCompletedMessage getContractCompletedMessage ();

	/**
	 * returns the HCC used for the run
	 *
	 * @return HCC used for the run
	 */
	public HonorContractContext getRunHonorContractContext ();
	}
