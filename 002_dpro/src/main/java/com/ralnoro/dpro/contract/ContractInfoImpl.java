/*
 * Holds the location of a contract file and its display details. The directory and file name are
 * fixed at construction, while description, display name, keywords and provider are filled in
 * later through setters and stay null until then.
 */
package com.ralnoro.dpro.contract;

import com.ralnoro.dpro.common.DProUtil;

import java.io.File;

/**
 * Simple implementation of {@link ContractInfo}.
 */
public class ContractInfoImpl implements ContractInfo
{
	private String	directory;
	private String	fileName;
	private String	description;
	private String	displayName;
	private String	keywords;
	private String	provider;

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new ContractInfoImpl.
	 *
	 * @param directory the directory that holds the contract file
	 * @param fileName the file name of the contract
	 */
	public ContractInfoImpl (String directory, String fileName)
	{
		this.directory = directory;
		this.fileName = fileName;
	}

	public String getDescription ()
	{
		return description;
	}

	public String getDirectory ()
	{
		return directory;
	}

	public String getDisplayName ()
	{
		return displayName;
	}

	public String getFileFullPath ()
	{
		// Joins with the platform separator, so directory "contracts" and file
		// "Check_contract.xml" give "contracts/Check_contract.xml" on Unix. A null directory
		// yields just the file name.
		return new File (directory, fileName).getPath ();
	}

	public String getFileName ()
	{
		return fileName;
	}

	public String getKeywords ()
	{
		return keywords;
	}

	public String getProvider ()
	{
		return provider;
	}

	public boolean matchesKeywords (String[] keywords)
	{
		// The parameter shadows the field, so this.keywords is the stored keyword string being
		// tested.
		return DProUtil.matchesKeywords (this.keywords, keywords);
	}

	public void setDescription (String description)
	{
		this.description = description;
	}

	public void setDisplayName (String displayName)
	{
		this.displayName = displayName;
	}

	public void setKeywords (String keywords)
	{
		this.keywords = keywords;
	}

	public void setProvider (String provider)
	{
		this.provider = provider;
	}
}
