/*
 * Holds the parameters for one contract request as a serializable value object whose fields are
 * filled through setters and read back through getters. The constructors set the contract and
 * variables and give granularity, timeout and original session ID their defaults. The FileList,
 * FileSet and Macro arrays are cloned when set and when read, so callers and this object never
 * share one array object, though the elements themselves are shared. toString reports counts
 * rather than array contents.
 */
package com.ralnoro.dpro.controller;

import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.Macro;

import java.io.Serializable;

/**
 *  Basic implementation of HonorContractParms
 */
public class HonorContractParmsImpl implements HonorContractParms, Serializable {

	private String contract;
	private String contractCode;
	private String locale;
	/**
	 * toString counts these as length/2, so the array is read as alternating name and value
	 * entries; a length of 5 reports 2 variables.
	 */
	private String[] variables;
	private FileList[] fileLists;
	private FileSet[] fileSets;
	private Macro[] macros;
	private int messageGranularity;
	private String clientVersion;
	/**
	 * Either -1 or a non-negative value, because setTimeout rejects every other negative number.
	 */
	private long timeout;
	/**
	 * Starts at -1 from the constructor until a caller sets a real ID.
	 */
	private long originalContractSessionID;
	
	private static final long serialVersionUID = 1L;

	public HonorContractParmsImpl() {
		// Delegates to the two-argument constructor so both constructors apply the same defaults.
		this(null, null);
	}
	
	public HonorContractParmsImpl(String contract, String[] variables) {
		setContract(contract);
		setVariables(variables);
		// These defaults go through the setters; -1 passes setTimeout's check, so construction
		// cannot throw.
		setMessageGranularity(0);
		setOriginalContractSessionID(-1);
		setTimeout(-1);
	}
	
	public String getClientDPROVersion() {
		return clientVersion;
	}
	
	public String getContract() {
		return contract;
	}
	
	public String getContractCode() {
		return contractCode;
	}
	/**
	 * @return A clone of the internal array (may return null).
	 */
	public FileList[] getFileLists() {
		FileList[] copy = null;
		
		if (fileLists != null) {
			// Array clone is shallow: the returned array is new but holds the same FileList
			// references.
			copy = (FileList[]) fileLists.clone();			
		}
		return copy;
	}

	/**
	 * @return A clone of the internal array (may return null).
	 */
	public FileSet[] getFileSets() {
		FileSet[] copy = null;
		
		if (fileSets != null) {
			copy = (FileSet[]) fileSets.clone();			
		}
		return copy;
	}

	public String getLocale() {
		return locale;
	}

	/**
	 * @return A clone of the internal array (may return null).
	 */
	public Macro[] getMacros() {
		Macro[] copy = null;
		
		if (macros != null) {
			copy = (Macro[]) macros.clone();			
		}
		return copy;
	}

	public int getMessageGranularity() {
		return messageGranularity;
	}
	
	public long getOriginalContractSessionID() {
		return originalContractSessionID;
	}
	
	public long getTimeout() {
		return timeout;
	}
	
	/**
	 * @return A clone of the internal array.
	 */
	public String[] getVariables() {
		return DProUtil.cloneStringArray(variables);
	}

	public void setClientDPROVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}
	
	public void setContract(String contract) {
		this.contract = contract;
	}

	public void setContractCode(String code) {
		this.contractCode = code;
	}

	/**
	 * @param fileLists A clone of fileLists is stored
	 */
	public void setFileLists(FileList[] fileLists) {
		// Clearing first makes a null argument leave the field null rather than keeping the
		// previous array.
		this.fileLists = null;
		if (fileLists != null) {
			this.fileLists = (FileList[]) fileLists.clone();
		}
	}

	/**
	 * @param fileSets A clone of fileSets is stored
	 */
	public void setFileSets(FileSet[] fileSets) {
		this.fileSets = null;
		if (fileSets != null) {
			this.fileSets = (FileSet[]) fileSets.clone();
		}
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	/**
	 * @param macros A clone of macros is stored
	 */
	public void setMacros(Macro[] macros) {
		this.macros = null;
		if (macros != null) {
			this.macros = (Macro[]) macros.clone();
		}
	}

	public void setMessageGranularity(int granularity) {
		messageGranularity = granularity;
	}

	public void setOriginalContractSessionID(long id) {
		this.originalContractSessionID = id;
	}

	public void setTimeout(long timeout) {
		// Only -1 is allowed below zero: -2 throws, while -1, 0 and 5000 are stored.
		if (timeout != -1 && timeout < 0) {
			throw new IllegalArgumentException();
		}
		this.timeout = timeout;
	}

	/**
	 * @param variables A clone of variables is stored
	 */
	public void setVariables(String[] variables) {
		this.variables = DProUtil.cloneStringArray(variables);
	}

	public String toString() {
		// Integer division drops an unpaired trailing entry, and a null array counts as 0.
		int varCount = (variables == null ? 0 : variables.length/2);
		int fileListCount = (fileLists == null ? 0 : fileLists.length);
		int fileSetCount = (fileSets == null ? 0 : fileSets.length);
		int macroCount = (macros == null ? 0 : macros.length);

		return "[HonorContractParmsImpl: contract=" + getContract() +
			"; variable count=" + varCount +
			"; fileList count=" + fileListCount +
			"; fileSet count=" + fileSetCount +
			"; macro count=" + macroCount +
			"; locale=" + getLocale() + 
			"; messageGranularity=" + getMessageGranularity() +
			"; clientDPROVersion=" + getClientDPROVersion() + 
			"; timeout=" + getTimeout() + 
			"; originalContractSessionID=" + getOriginalContractSessionID() +
			"]";
	}
}
