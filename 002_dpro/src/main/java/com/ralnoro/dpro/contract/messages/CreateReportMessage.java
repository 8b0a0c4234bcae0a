/*
 * Read-only view of a request to build a report from stored results, with a directory, an
 * encoding, a type, and clean, delete and include flags.
 */
package com.ralnoro.dpro.contract.messages;

public interface CreateReportMessage extends ReportMessage
	{
	public boolean getCleanReportDirectory ();
	public boolean getDeleteResults ();
	public boolean getIncludeResults ();
	public boolean getIncludeResultsXML ();
	public String getReportDirectory ();
	public String getReportFileEncoding ();
	public String getReportType ();
	public String getResultsID ();
	}
