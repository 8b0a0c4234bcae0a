/*
 * Message about a report, identified by a report ID string.
 */
package com.ralnoro.dpro.contract.messages;

public interface ReportMessage extends Message
	{
	public String getReportID ();
	}
