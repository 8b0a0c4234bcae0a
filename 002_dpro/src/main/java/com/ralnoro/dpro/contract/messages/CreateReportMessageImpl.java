/*
 * Mutable request to build a report, constructed with the context, a results ID and a report ID,
 * then adjusted through setters. The constructor turns on all four boolean flags and leaves the
 * directory, encoding and type null. The custom readObject presets three of the flags before the
 * default field read, because deserialization does not run this constructor.
 */
package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class CreateReportMessageImpl extends AbstractReportMessage implements CreateReportMessage, Serializable
	{
	private boolean cleanReportDir;
	private String reportDir;
	private String reportFileEncoding;
	private String reportType;
	private String resultsID;
	private boolean deleteResults;
	private boolean includeResults;
	private boolean includeResultsXML;

	private static final long serialVersionUID = 1L;

	public CreateReportMessageImpl(HonorContractContext hcc, String resultsID, String reportID)
		{
		super (hcc);

		// Both IDs are checked before any default is set, so a null results ID or report ID throws
		// a NullPointerException and no object is produced.
		setResultsID (resultsID);
		setReportID (reportID);

		// set the defaults
		setReportDirectory (null);
		// The constructor enables cleaning, deleting and both include flags; the report type and
		// file encoding stay null until they are set.
		setCleanReportDirectory (true);
		setDeleteResults (true);
		setIncludeResults (true);
		setIncludeResultsXML (true);
		}

	public boolean getCleanReportDirectory ()
		{
		return cleanReportDir;
		}

	public boolean getDeleteResults ()
		{
		return deleteResults;
		}

	public boolean getIncludeResults ()
		{
		return includeResults;
		}

	public boolean getIncludeResultsXML ()
		{
		return includeResultsXML;
		}

	public String getReportDirectory ()
		{
		return reportDir;
		}

	public String getReportFileEncoding ()
		{
		return reportFileEncoding;
		}

	public String getReportType ()
		{
		return reportType;
		}

	public String getResultsID ()
		{
		return resultsID;
		}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
		{
		// defaults kept when the stream does not carry these fields
		includeResults = true;
		includeResultsXML = true;

		// these default to delete the results
		deleteResults = true;

		// Runs after the presets above, so any value the stream carries for these fields replaces
		// them; unlike in the constructor, cleanReportDir gets no preset here.
		in.defaultReadObject();
		}

	public void setCleanReportDirectory (boolean clean)
		{
		this.cleanReportDir = clean;
		}

	public void setDeleteResults (boolean delete)
		{
		this.deleteResults = delete;
		}

	public void setIncludeResults (boolean include)
		{
		this.includeResults = include;
		}

	public void setIncludeResultsXML (boolean include)
		{
		this.includeResultsXML = include;
		}

	public void setReportDirectory (String reportDir)
		{
		this.reportDir = reportDir;
		}

	public void setReportFileEncoding (String reportFileEncoding)
		{
		this.reportFileEncoding = reportFileEncoding;
		}

	public void setReportType (String reportType)
		{
		this.reportType = reportType;
		}

	public void setResultsID (String resultsID)
		{
		// Unlike most setters here, this one rejects null, which keeps getResultsID non-null for
		// every constructed instance.
		if (resultsID == null) throw new NullPointerException ();
		
		this.resultsID = resultsID;
		}

	@Override
	public String toString ()
		{
		// The report file encoding is not included in this text.
		return "[CreateReportMessageImpl: context=" + getHonorContractContext() +
			"; resultsID=" + getResultsID() +
			"; reportID=" + getReportID() +
			"; reportType=" + getReportType() +
			"; reportDir=" + getReportDirectory() +
			"; cleanReportDir=" + getCleanReportDirectory() +
			"; deleteResults=" + getDeleteResults() +
			"; includeResults=" + getIncludeResults() +
			"; includeResultsXML=" + getIncludeResultsXML() +
			"]";
		}

	private void writeObject(ObjectOutputStream out) throws IOException
		{
		// Writes only the default serialized form, which readObject above reads back.
		out.defaultWriteObject();
		}
	}
