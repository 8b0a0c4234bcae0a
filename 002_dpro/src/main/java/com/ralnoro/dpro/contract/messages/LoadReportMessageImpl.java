/*
 * Request to load a report, holding a directory and a report type plus the report ID from the base
 * class. The constructor passes all three through setters, so a null report ID throws a
 * NullPointerException, while a null directory or type is stored as given. toString leaves out the
 * context.
 */
package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.Serializable;

public class LoadReportMessageImpl extends AbstractReportMessage implements LoadReportMessage, Serializable
	{
	private String dir;
	private String reportType;

	private static final long serialVersionUID = 1L;

	public LoadReportMessageImpl(HonorContractContext hcc, String dir, String reportID, String reportType)
		{
		super (hcc);

		setDirectory (dir);
		setReportID (reportID);
		setReportType (reportType);
		}

	public String getDirectory ()
		{
		return dir;
		}

	public String getReportType ()
		{
		return reportType;
		}

	public void setDirectory (String dir)
		{
		this.dir = dir;
		}

	public void setReportType (String reportType)
		{
		this.reportType = reportType;
		}

	@Override
	public String toString ()
		{
		return "[LoadReportMessageImpl: dir=" + getDirectory() +
			"; reportID=" + getReportID() +
			"; reportType=" + getReportType() +
			"]";
		}
	}
