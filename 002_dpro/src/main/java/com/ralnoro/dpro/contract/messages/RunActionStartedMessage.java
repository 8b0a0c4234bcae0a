package com.ralnoro.dpro.contract.messages;

/**
 * Start of a run action; it carries only how many contracts run right away.
 */
public interface RunActionStartedMessage extends Message
	{
	/**
	 * returns the number of contracts that will be run right away
	 *
	 * @return number of contracts that will be run right away
	 */
	public int getContractsToRunCount ();
	}
