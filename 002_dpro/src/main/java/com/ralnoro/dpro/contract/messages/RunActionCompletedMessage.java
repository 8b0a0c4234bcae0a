package com.ralnoro.dpro.contract.messages;

/**
 * Counts for one run action. In RunActionCompletedMessageImpl the clean count is not stored but
 * derived as ran minus errors minus timeouts.
 */
public interface RunActionCompletedMessage extends Message
	{
	/**
	 * returns the number of contracts that ran cleanly
	 *
	 * @return number of contracts that ran cleanly
	 */
	public int getContractCleanCount ();

	/**
	 * returns the number of contracts that errored out
	 *
	 * @return number of contracts that errored out
	 */
	public int getContractErrorCount ();

	/**
	 * returns the number of contracts that actually ran
	 *
	 * @return number of contracts that actually ran
	 */
	public int getContractRunCount ();

	/**
	 * returns the number of contracts that were submitted
	 *
	 * @return number of contracts that were submitted
	 */
	public int getContractSubmittedCount ();

	/**
	 * returns the number of contracts that timed out
	 *
	 * @return number of contracts that timed out
	 */
	public int getContractTimeoutCount ();
	}
