/*
 * Read view of a request to mail a report: addressees, sender, subject, a summary-only flag and
 * optional zipping under a file name.
 */
package com.ralnoro.dpro.contract.messages;

public interface MailReportMessage extends ReportMessage
	{
	public String getBCC ();
	public String getCC ();
	public String getFrom ();
	public String getSubject ();
	public boolean getSummaryOnly ();
	public String getTo ();
	public String getZipName ();
	public boolean getZipReport ();
	}
