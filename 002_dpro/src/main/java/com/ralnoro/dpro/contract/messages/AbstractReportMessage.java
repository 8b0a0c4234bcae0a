/*
 * Adds a report ID to the base message. The ID starts as null, and setReportID rejects null with a
 * NullPointerException, so once the ID is set it stays non-null.
 */
package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;

abstract class AbstractReportMessage extends AbstractMessage implements ReportMessage
	{
	private String reportID;

	protected AbstractReportMessage(HonorContractContext hcc)
		{
		super (hcc);
		}

	public String getReportID ()
		{
		return reportID;
		}

	public void setReportID (String reportID)
		{
		if (reportID == null) throw new NullPointerException("reportID cannot be null");
		this.reportID = reportID;
		}
	}
