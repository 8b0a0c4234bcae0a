package com.ralnoro.dpro.common;

import java.io.File;

/**
 * Thrown when a contract does not follow the expected syntax.
 * 
 */
public class ContractSyntaxException extends InvalidContractException {
	private static final long serialVersionUID = 1L;

	public ContractSyntaxException(String message) {
		super(message);
	}
	
	/**
	 * contractFile names the contract that broke the syntax; the one-argument form leaves it out.
	 */
	public ContractSyntaxException(String message, File contractFile) {
		super(message, contractFile);
	}
}
