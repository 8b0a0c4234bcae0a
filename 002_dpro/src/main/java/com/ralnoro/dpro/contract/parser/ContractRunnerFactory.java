/*
 * Singleton factory in which each call builds a new ContractRunnerImpl bound to the given session
 * and client version.
 */
package com.ralnoro.dpro.contract.parser;

import com.ralnoro.dpro.controller.ContractSession;

public class ContractRunnerFactory {
	
	private static final ContractRunnerFactory INSTANCE = new ContractRunnerFactory();
	
	public ContractRunner createContractRunner(ContractSession session, String clientVersion) {
		return new ContractRunnerImpl(session, clientVersion);
	}
	
	public static ContractRunnerFactory getInstance() {
		return INSTANCE;
	}
	
}
// ContractRunnerFactory
