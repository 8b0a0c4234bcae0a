/*
 * Announces the start of a run action with the number of contracts to run. That number is fixed at
 * construction because there is no setter. toString prints it along with the context.
 */
package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;

public class RunActionStartedMessageImpl extends AbstractMessage implements RunActionStartedMessage
	{
	private int contractsToRunCount;

	private static final long serialVersionUID = 1L;

	public RunActionStartedMessageImpl(HonorContractContext hcc, int contractsToRunCount)
		{
		super (hcc);
		
		this.contractsToRunCount = contractsToRunCount;
		}

	public int getContractsToRunCount ()
		{
		return contractsToRunCount;
		}

	@Override
	public String toString ()
		{
		return "[RunActionStartedMessageImpl: " +
		"context=" + getHonorContractContext () +
		"; contractsToRunCount=" + getContractsToRunCount () +
		"]";
		}
	}
