/*
 * Results message whose phase type is checked at construction and on every setType, so only the
 * four TYPE constants can be stored. Output files are built through createOutputFile or the nested
 * OutputFileImpl and attached as an array. The other fields are plain optional values that stay
 * null until set.
 */
package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.common.FileContents;
import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.Serializable;

public class ResultsMessageImpl extends AbstractMessage implements ResultsMessage
	{
	private String resultID;
	private String resultsType;
	private String resultXML;
	private OutputFile[] outputFiles;
	private int type;

	private static final long serialVersionUID = 1L;

	public ResultsMessageImpl(HonorContractContext hcc, int type)
		{
		super (hcc);

		setType (type);
		}

	public ResultsMessage.OutputFile createOutputFile (String name, FileContents contents)
		{
		return new OutputFileImpl (name, contents);
		}

	public OutputFile[] getOutputFiles ()
		{
		return outputFiles;
		}

	public String getResultID ()
		{
		return resultID;
		}

	public String getResultXML ()
		{
		return resultXML;
		}

	public String getResultsType ()
		{
		return resultsType;
		}

	public int getType ()
		{
		return type;
		}

	public boolean isUpdate ()
		{
		// Both update kinds count: TYPE_UPDATE (1) and TYPE_UPDATE_FORMATTER (2) give true, while
		// TYPE_START (0) and TYPE_END (3) give false.
		return (type == TYPE_UPDATE || type == TYPE_UPDATE_FORMATTER);
		}

	private static final boolean isValidType (int type)
		{
		switch (type)
			{
			case TYPE_START:
			case TYPE_UPDATE:
			case TYPE_UPDATE_FORMATTER:
			case TYPE_END:
				return true;
			}
		// Any value outside the four constants, such as 4 or -1, reaches this line and makes
		// setType throw an IllegalArgumentException.
		return false;
		}

	public void setOutputFile (OutputFile outputFile)
		{
		// Replaces any earlier array with a one-element array; a null argument gives an array
		// holding one null rather than a null array.
		setOutputFiles (new OutputFile[] { outputFile });
		}

	public void setOutputFiles (OutputFile[] outputFiles)
		{
		// Stores the caller's array itself rather than a copy, and getOutputFiles returns that
		// same reference.
		this.outputFiles = outputFiles;
		}

	public void setResultID (String resultID)
		{
		this.resultID = resultID;
		}

	public void setResultXML (String resultXML)
		{
		this.resultXML = resultXML;
		}

	public void setResultsType (String resultsType)
		{
		this.resultsType = resultsType;
		}

	public void setType (int type)
		{
		if (!isValidType (type)) throw new IllegalArgumentException ("Invalid type: " + type);
		
		this.type = type;
		}

	@Override
	public String toString ()
		{
		return "[ResultsMessageImpl: hcc=" + getHonorContractContext() +
			"; resultsType=" + getResultsType() +
			"; type=" + getType() +
			"; resultID=" + getResultID() +
			"]";
		}

	public static class OutputFileImpl implements OutputFile, Serializable
		{
		private static final long serialVersionUID = 1L;

		public FileContents contents;
		public String name;

		public OutputFileImpl (String name, FileContents contents)
			{
			super();

			this.name = name;
			this.contents = contents;
			}

		public FileContents getContents ()
			{
			return contents;
			}

		public String getName ()
			{
			return name;
			}
		}
	}
