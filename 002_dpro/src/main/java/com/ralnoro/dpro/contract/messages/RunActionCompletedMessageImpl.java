/*
 * Summary counts for a run action: submitted, ran, errored and timed out. All four are zero until
 * setContractInfo sets them together. The clean count is not stored; it is derived from the
 * others.
 */
package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;

public class RunActionCompletedMessageImpl extends AbstractMessage implements RunActionCompletedMessage
	{
	private int submittedCount;
	private int ranCount;
	private int errorCount;
	private int timeoutCount;

	private static final long serialVersionUID = 1L;

	public RunActionCompletedMessageImpl(HonorContractContext hcc)
		{
		super (hcc);
		}

	public int getContractCleanCount ()
		{
		// For example, 10 ran with 2 errors and 1 timeout gives 7 clean. The counts are taken as
		// given with no check, so errors plus timeouts above ran give a negative value.
		return ranCount - errorCount - timeoutCount;
		}

	public int getContractErrorCount ()
		{
		return errorCount;
		}

	public int getContractRunCount ()
		{
		return ranCount;
		}

	public int getContractSubmittedCount ()
		{
		return submittedCount;
		}

	public int getContractTimeoutCount ()
		{
		return timeoutCount;
		}

	public void setContractInfo (int submitted, int ran, int errors, int timeouts)
		{
		this.submittedCount = submitted;
		this.ranCount = ran;
		this.errorCount = errors;
		this.timeoutCount = timeouts;
		}

	@Override
	public String toString ()
		{
		return "[RunActionCompletedMessageImpl: " +
		"context=" + getHonorContractContext () +
		"; submitted=" + getContractSubmittedCount () +
		"; ran=" + getContractRunCount () +
		"; errored=" + getContractErrorCount () +
		"; timedout=" + getContractTimeoutCount () +
		"]";
		}
	}
