/*
 * Holds the outcome of one contract run: an optional error, a timeout flag, the containers left
 * open, and the FileLists, FileSets, Macros and variables the run marked as importable. The
 * contract name is not stored here; it is read from the context given to the constructor. Every
 * array is cloned on the way in and on the way out, so a caller cannot change the stored arrays
 * through a reference it holds, but the copies are shallow and the elements are shared. A null
 * array is stored as null but read back as an empty array.
 */
package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.ErrorInfo;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.Macro;
import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.Serializable;

public class ContractCompletedMessageImpl extends AbstractMessage implements ContractCompletedMessage, Serializable
	{
	/**
	 * Null means no error, and isError depends only on this field, so setting any ErrorInfo makes
	 * the message report an error.
	 */
	private ErrorInfo errorInfo;
	private ContainerContext[] openContainers;
	private FileList[] importableFileLists;
	private FileSet[] importableFileSets;
	private Macro[] importableMacros;
	private String[] importableVars;
	private boolean timeout;

	private static final long serialVersionUID = 1L;

	public ContractCompletedMessageImpl(HonorContractContext hcc)
		{
		super (hcc);
		}

	/**
	 * Delegates to the context, so this throws a NullPointerException if the message was built
	 * with a null context.
	 */
	public String getContract ()
		{
		return getHonorContractContext ().getContract ();
		}

	public ErrorInfo getErrorInfo ()
		{
		return errorInfo;
		}

	public FileList[] getImportableFileLists ()
		{
		FileList[] temp = null;

		// A missing list reads back as an empty array, so callers can loop over the result without
		// a null check; the other array getters follow the same pattern.
		if (importableFileLists == null)
			{
			temp = new FileList[0];
			}
		else
			{
			temp = (FileList[]) importableFileLists.clone ();
			}

		return temp;
		}

	public FileSet[] getImportableFileSets ()
		{
		FileSet[] temp = null;

		if (importableFileSets == null)
			{
			temp = new FileSet[0];
			}
		else
			{
			temp = (FileSet[]) importableFileSets.clone ();
			}

		return temp;
		}

	public Macro[] getImportableMacros ()
		{
		Macro[] temp = null;

		if (importableMacros == null)
			{
			temp = new Macro[0];
			}
		else
			{
			temp = (Macro[]) importableMacros.clone ();
			}

		return temp;
		}

	public String[] getImportableVars ()
		{
		String[] temp = null;

		if (importableVars == null)
			{
			temp = new String[0];
			}
		else
			{
			temp = (String[]) importableVars.clone ();
			}

		return temp;
		}

	public ContainerContext[] getLeftOpenContainers ()
		{
		ContainerContext[] temp = null;
		if (openContainers == null)
			{
			temp = new ContainerContext[0];
			}
		else
			{
			// Copies with System.arraycopy instead of clone, with the same effect: three stored
			// containers give a new three-element array holding the same three references.
			temp = new ContainerContext[openContainers.length];
			System.arraycopy (openContainers, 0, temp, 0, openContainers.length);
			}

		return temp;
		}

	public boolean isError ()
		{
		return errorInfo != null;
		}

	public boolean isTimeout ()
		{
		return timeout;
		}

	public void setErrorInfo (ErrorInfo errorInfo)
		{
		this.errorInfo = errorInfo;
		}

	public void setImportableFileLists (FileList[] importableFileLists)
		{
		// Cleared first so that a null argument erases any earlier value rather than leaving it in
		// place.
		this.importableFileLists = null;
		if (importableFileLists != null)
			{
			this.importableFileLists = (FileList[]) importableFileLists.clone ();
			}
		}

	public void setImportableFileSets (FileSet[] importableFileSets)
		{
		this.importableFileSets = null;
		if (importableFileSets != null)
			{
			this.importableFileSets = (FileSet[]) importableFileSets.clone ();
			}
		}

	public void setImportableMacros (Macro[] importableMacros)
		{
		this.importableMacros = null;
		if (importableMacros != null)
			{
			this.importableMacros = (Macro[]) importableMacros.clone ();
			}
		}

	public void setImportableVars (String[] importableVars)
		{
		this.importableVars = null;
		if (importableVars != null)
			{
			this.importableVars = (String[]) importableVars.clone ();
			}
		}

	public void setLeftOpenContainers (ContainerContext[] openContainers)
		{
		this.openContainers = null;
		if (openContainers != null)
			{
			this.openContainers = (ContainerContext[]) openContainers.clone ();
			}
		}

	/**
	 * Independent of errorInfo: a timed-out message still reports isError as false unless an
	 * ErrorInfo is also set.
	 */
	public void setTimeout (boolean timeout)
		{
		this.timeout = timeout;
		}

	@Override
	public String toString ()
		{
		// Only the array sizes are printed, with a null array counted as zero, so the text stays
		// short however many items the run produced.
		int leftOpenContainerCount = (openContainers == null) ? 0 : openContainers.length;
		int importableFileListCount = (importableFileLists == null) ? 0 : importableFileLists.length;
		int importableFileSetCount = (importableFileSets == null) ? 0 : importableFileSets.length;
		int importableMacroCount = (importableMacros == null) ? 0 : importableMacros.length;
		int importableVarCount = (importableVars == null) ? 0 : importableVars.length;

		return "[ContractCompletedMessageImpl: " +
		"context=" + getHonorContractContext () +
		"; leftOpenContainerCount=" + leftOpenContainerCount +
		"; importableFileListCount=" + importableFileListCount +
		"; importableFileSetCount=" + importableFileSetCount +
		"; importableMacroCount=" + importableMacroCount +
		"; importableVarCount=" + importableVarCount +
		"; isError=" + isError () +
		"; isTimeout=" + isTimeout () +
		"]";
		}
	}
