package com.ralnoro.dpro.contract;

import java.io.Serializable;

/**
 * Describes a stored contract: a contract that a provider offers to its
 * clients, as listed in a stored-contracts file.
 */
public interface ContractInfo extends Serializable
{
	/**
	 * Gets the description of the contract.
	 *
	 * @return the description, or null if none
	 */
	public String getDescription ();

	/**
	 * Gets the directory that holds the contract file.
	 */
	public String getDirectory ();

	/**
	 * Gets the name shown to users for the contract.
	 */
	public String getDisplayName ();

	/**
	 * Gets the path of the contract file: the file name in the directory.
	 */
	public String getFileFullPath ();

	/**
	 * Gets the file name of the contract, without the directory.
	 */
	public String getFileName ();

	/**
	 * Gets the keywords of the contract.
	 *
	 * @return a semicolon delimited string containing the keywords, or null
	 */
	public String getKeywords ();

	/**
	 * Gets the name of the provider that offers the contract.
	 *
	 * @return the provider name, or null if not known
	 */
	public String getProvider ();

	/**
	 * Determines whether the contract matches any of the given keywords.
	 * Matching is case-insensitive, and a given keyword matches a keyword of
	 * the contract that starts with it.
	 *
	 * @param keywords the keywords to match
	 * @return true if one of the keywords matches, otherwise false
	 */
	public boolean matchesKeywords (String[] keywords);
}
