/*
 * Serializable inputs for one honorContract call: a contract file name or inline code, file lists
 * and sets, macros, variables, message granularity, and version and session bookkeeping.
 * ControllerImpl uses the file name in preference to the code.
 */
package com.ralnoro.dpro.controller;

import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.Macro;

import java.io.Serializable;

public interface HonorContractParms extends Serializable
{
	/**
	 * Sentinel timeout value meaning that none was given.
	 */
	public final static long NO_TIMEOUT_SPECIFIED = -1l;

	public String getClientDPROVersion();

	public String getContract();

	public String getContractCode();

	public FileList[] getFileLists();

	public FileSet[] getFileSets();

	public String getLocale();

	public Macro[] getMacros();

	/**
	 * Values other than 1 or 2 are replaced by the controller's default.
	 */
	public int getMessageGranularity();

	/**
	 * Set on the context the controller builds, where -1 makes it report its own session ID
	 * instead.
	 */
	public long getOriginalContractSessionID();

	public long getTimeout();

	public String[] getVariables();

	public void setClientDPROVersion(String clientDPROVersion);

	public void setContract(String contractName);

	public void setContractCode(String contractCode);

	public void setFileLists(FileList[] fileLists);

	public void setFileSets(FileSet[] fileSets);

	public void setLocale(String locale);

	public void setMacros(Macro[] macros);

	public void setMessageGranularity(int granularity);

	public void setOriginalContractSessionID(long id);

	public void setTimeout(long timeout);

	public void setVariables(String[] variables);
}
