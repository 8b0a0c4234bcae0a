package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.ErrorInfo;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.Macro;

/**
 * Outcome of one contract run: error details, timeout flag, containers left open, and the
 * importable file lists, file sets, macros and variables it set. In ContractCompletedMessageImpl,
 * isError is true exactly when getErrorInfo is non-null. The array getters there never return null
 * and give an empty array when nothing was set. Arrays are copied on the way in and on the way
 * out, so changing a returned or passed array does not change the message. Only the arrays are
 * copied; the elements stay shared with the caller.
 */
public interface ContractCompletedMessage extends Message
	{
	/**
	 * returns the contract this message is for.
	 *
	 * @return the contract this message is for.
	 */
	public String getContract ();

	/**
	 *
	 * @see #isError()
	 *
	 * @return an ErrorInfo object which describes the error, or null if
	 * there was no error
	 */
	public ErrorInfo getErrorInfo ();

	/**
	 * returns a list of importable FileLists that were set from the run of the contract.
	 *
	 * @return a list of importable FileLists that were set from the run of the contract.
	 */
	public FileList[] getImportableFileLists ();

	/**
	 * returns a list of importable FileSets that were set from the run of the
	 * contract
	 *
	 * @return a list of importable FileSets that were set from the run of the
	 *         contract
	 */
	public FileSet[] getImportableFileSets ();

	/**
	 * returns a list of importable Macros that were set from the run of the contract.
	 *
	 * @return a list of importable Macros that were set from the run of the contract.
	 */
	public Macro[] getImportableMacros ();

	/**
	 * returns a list of importable variables that were set from the run of the contract.
	 *
	 * @return a list of importable variables that were set from the run of the contract.
	 */
	public String[] getImportableVars ();

	/**
	 * @see #getErrorInfo()
	 *
	 * @return a list of containers that were left open after the run of the
	 *         contract
	 */
	public ContainerContext[] getLeftOpenContainers ();

	/**
	 * If the Contract had an error.
	 *
	 * @see #getErrorInfo()
	 *
	 * @return true if the Contract had an error.
	 */
	public boolean isError ();

	/**
	 * Whether this message is for a contract that timed out.
	 *
	 * @return if this message is for a contract that timed out.
	 */
	public boolean isTimeout ();

	/**
	 * sets a list of importable FileLists that were set from the run of the contract.
	 *
	 * @param importableFileLists
	 *            a list of importable FileLists that were set from the run of the
	 *            contract.
	 */
	public void setImportableFileLists (FileList[] importableFileLists);

	/**
	 * sets a list of importable FileSets that were set from the run of the
	 * contract
	 *
	 * @param importableFileSets
	 *            a list of importable FileSets that were set from the run of the
	 *            contract
	 */
	public void setImportableFileSets (FileSet[] importableFileSets);

	/**
	 * sets a list of importable Macros that were set from the run of the contract.
	 *
	 * @param importableMacros
	 *            a list of importable Macros that were set from the run of the
	 *            contract.
	 */
	public void setImportableMacros (Macro[] importableMacros);

	/**
	 * sets a list of importable variables that were set from the run of the contract.
	 *
	 * @param importableVars
	 *            a list of importable variables that were set from the run of the
	 *            contract.
	 */
	public void setImportableVars (String[] importableVars);

	/**
	 * sets the list of containers left open when the contract was run.
	 *
	 * @param openContainers
	 *            the list of containers left open when the contract was run.
	 */
	public void setLeftOpenContainers (ContainerContext[] openContainers);
	}
