/*
 * Read view of a request to load a report of a given type from a directory.
 */
package com.ralnoro.dpro.contract.messages;

public interface LoadReportMessage extends ReportMessage
	{
	public String getDirectory ();
	public String getReportType ();
	}
