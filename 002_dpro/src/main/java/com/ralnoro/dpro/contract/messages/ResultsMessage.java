/*
 * Carries results for a run in one of four phases given by the TYPE constants, along with a result
 * ID, XML, a results type and named output files, each pairing a name with FileContents.
 */
package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.common.FileContents;

import java.io.Serializable;

public interface ResultsMessage extends Message
	{
	public static final int TYPE_START = 0;
	public static final int TYPE_UPDATE = 1;
	public static final int TYPE_UPDATE_FORMATTER = 2;
	public static final int TYPE_END = 3;

	public static interface OutputFile extends Serializable
		{
		public FileContents getContents ();
		public String getName ();
		}

	public OutputFile[] getOutputFiles ();
	public String getResultID ();
	public String getResultXML ();
	public String getResultsType ();
	public int getType ();
	public boolean isUpdate ();
	}
