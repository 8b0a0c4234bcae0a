/*
 * Mutable request to mail a report identified by its report ID, which must be non-null at
 * construction. The address, sender and subject fields start null and are set by plain setters
 * with no format checks. summaryOnly starts true and zipping starts off.
 */
package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.Serializable;

public class MailReportMessageImpl extends AbstractReportMessage implements MailReportMessage, Serializable
	{
	private String bcc;
	private String cc;
	private String from;
	private String subject;
	private String to;
	private boolean summaryOnly;
	private boolean doZip;
	private String zipName;

	private static final long serialVersionUID = 1L;

	public MailReportMessageImpl(HonorContractContext hcc, String reportID)
		{
		super (hcc);

		setReportID (reportID);

		// set defaults
		setSummaryOnly (true);
		}

	public String getBCC ()
		{
		return bcc;
		}

	public String getCC ()
		{
		return cc;
		}

	public String getFrom ()
		{
		return from;
		}

	public String getSubject ()
		{
		return subject;
		}

	public boolean getSummaryOnly ()
		{
		return summaryOnly;
		}

	public String getTo ()
		{
		return to;
		}

	public String getZipName ()
		{
		return zipName;
		}

	public boolean getZipReport ()
		{
		return doZip;
		}

	public void setBCC (String bcc)
		{
		this.bcc = bcc;
		}

	public void setCC (String cc)
		{
		this.cc = cc;
		}

	public void setFrom (String from)
		{
		this.from = from;
		}

	public void setSubject (String subject)
		{
		this.subject = subject;
		}

	public void setSummaryOnly (boolean summaryOnly)
		{
		this.summaryOnly = summaryOnly;
		}

	public void setTo (String to)
		{
		this.to = to;
		}

	/**
	 * Both values are set together, so setZipReport(false, null) turns zipping off and also clears
	 * any earlier suggested name.
	 */
	public void setZipReport (boolean doZip, String suggestedName)
		{
		this.doZip = doZip;
		this.zipName = suggestedName;
		}

	@Override
	public String toString ()
		{
		// Shows only the addresses, subject and report ID; the zip settings, the summary flag and
		// the context are left out.
		return "[MailReportMessageImpl: from=" + getFrom() +
			"; to=" + getTo() +
			"; cc=" + getCC() +
			"; bcc=" + getBCC() +
			"; subject=" + getSubject() +
			"; reportID=" + getReportID() +
			"]";
		}
	}
