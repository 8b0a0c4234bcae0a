package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.common.InvalidContractException;
import com.ralnoro.dpro.contract.messages.ContractCompletedMessage;

import java.io.File;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

/**
 * The ContractRunner parses and executes the contract.  Each section of the contract is handled
 * by a ContractNodeHandler.
 * @see ContractNodeHandler
 * @see ContractCompletedMessage
 */
public interface ContractRunner {
	
	/**
	 * In the shown caller, the text after variable replacement is passed first and the raw
	 * attribute text last. apiName and parmName name the node and attribute for the error message.
	 */
	public boolean ensureBoolean(
			String origValue,
			String apiName,
			String parmName,
			String parmValue) throws InvalidContractException ;
	
	public String getClientDPROVersion();
	
	public ResourceBundle getErrorBundle() ;
	
	public Pattern getPattern(String regex, String api, String parmName,
			String value, boolean required, File contract) throws InvalidContractException ;
	
	public boolean getSupportsDPROVersion(String version);
	
	/**
	 * Runs a contract.
	 * @param contractFile is an object pointing to file with the XML contract in it.
	 * @return the message describing the completed run.
	 */
	public ContractCompletedMessage runContract(File contractFile);
	
	/**
	 * Runs a contract.
	 * @param contractPathname is the path to the contract file.
	 * @return the message describing the completed run.
	 */
	public ContractCompletedMessage runContract(String contractPathname);

} // ContractRunner
