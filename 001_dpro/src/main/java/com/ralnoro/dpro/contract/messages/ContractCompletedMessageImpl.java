package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.ErrorInfo;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileSet;
import com.ralnoro.dpro.common.Macro;
import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.Serializable;

/**
 *  This class represents data about a contract that has completed execution.
 *  <p>
 *  This class may contain errors, timeout status, left open containers,
 *  and any variables imported by the executed contract.
 *
 */
public class ContractCompletedMessageImpl extends AbstractMessage 
    implements ContractCompletedMessage, Serializable {
        
    /**
     *  The error message, if any exist.
     */
    private ErrorInfo errorInfo;
        
    
    
    
    /**
     *  Container contexts that are left open by the executing contract.
     */
    private ContainerContext[] openContainers;
    /**
     * Each array is null until its setter is called with a non-null value. Getters turn null into
     * an empty array, so callers never see null.
     */
    private FileList[] importableFileLists;
    private FileSet[] importableFileSets;
    private Macro[] importableMacros;
    private String[] importableVars;
    
    /**
     * False unless setTimeout(true) is called. It is independent of errorInfo, so isError and
     * isTimeout can both be true.
     */
    private boolean timeout;
    
    
    
    
    private static final long serialVersionUID = 1L;
    
    
    
    
    /**
     *  Creates a new instance of ContractCompletedMessageImpl class
     * @param hcc
     */
    public ContractCompletedMessageImpl(HonorContractContext hcc) {
        super(hcc);
    }
    
    
    /**
     *  Gets the contract from the contract completed data object.
     */
    public String getContract() {
        // Reads the contract from the context. This throws NullPointerException if the message was
        // built with a null context.
        return getHonorContractContext().getContract();
    }
    
    
    /**
     *  Returns the errors associated with this Event.
     *
     *  @return  the errors associated with this Event.
     */
    public ErrorInfo getErrorInfo() { return errorInfo; }
    
    
    /**
     *  Returns a safe copy of FileList information imported from
     *  the contract.
     *
     */
    public FileList[] getImportableFileLists() {
        FileList[] temp = null;
        
        // Unset and set-to-null both read as an empty array, so callers can loop over the result
        // without a null check.
        if (importableFileLists == null) {
            temp = new FileList[0];
        } else {
            // Shallow copy: replacing slots in the returned array does not touch this message, but
            // the elements themselves are shared.
            temp = (FileList[]) importableFileLists.clone();
        }
        
        return temp;
    }
    
    
    /**
     *  Returns a safe copy of FileSet information imported from
     *  the contract.
     *
     */
    public FileSet[] getImportableFileSets() {
        FileSet[] temp = null;
        
        // Unset reads as an empty array, as in the other importable getters.
        if (importableFileSets == null) {
            temp = new FileSet[0];
        } else {
            temp = (FileSet[]) importableFileSets.clone();
        }
        
        return temp;
    }
    
    
    /**
     *  Returns a safe copy of Macro information imported from
     *  the contract.
     *
     */
    public Macro[] getImportableMacros() {
        Macro[] temp = null;
        
        // Unset reads as an empty array, as in the other importable getters.
        if (importableMacros == null) {
            temp = new Macro[0];
        } else {
            temp = (Macro[]) importableMacros.clone();
        }
        
        return temp;
    }
    
    
    /**
     *  Returns a safe copy of variable information imported from
     *  the contract.
     *
     */    
    public String[] getImportableVars() {
        String[] temp = null;
        
        // Unset reads as an empty array, as in the other importable getters.
        if (importableVars == null) {
            temp = new String[0];
        } else {
            temp = (String[]) importableVars.clone();
        }
        
        return temp;
    }
        
    
    /**
     *  Returns a safe copy of the container information that were left
     *  open by the contract.
     *
     */
    public ContainerContext[] getLeftOpenContainers() {
        ContainerContext[] temp = null;
        
        // Same contract as the importable getters: an empty array when unset and a shallow copy
        // otherwise, here made with arraycopy instead of clone.
        if (openContainers == null) {
            temp = new ContainerContext[0];
        } else {
            temp = new ContainerContext[openContainers.length];
            System.arraycopy(openContainers, 0, temp, 0, temp.length);
        }
        
        return temp;
    }
        
    
    /**
     *  Returns whether data object has error data.
     *
     *  @return  whether data object has error data
     */
    public boolean isError() { return (errorInfo != null); }
    
    
    /**
     * Returns whether data object has timeout property set
     */
    public boolean isTimeout() {
        return timeout;
    }
    
    
    /**
     *  Sets the errors associated with the Event.
     *
     *  @param  errorInfo  the new errors
     */
    
    public void setErrorInfo(ErrorInfo errorInfo) {
        this.errorInfo = errorInfo;
    }
    
    
    
    
    /**
     *  Sets the FileList information that was imported from
     *  a contract.
     *
     *  @param  fileLists  the fileList information
     */
    public void setImportableFileLists(FileList[] fileLists) {
        // Cleared first so that a null argument resets the list to unset.
        importableFileLists = null;
        
        if (fileLists != null) {
            // Copies the caller's array, so later changes to it do not reach this message. The
            // elements stay shared.
            importableFileLists = (FileList[]) fileLists.clone();
        }
    }
    
    
    /**
     *  Sets the FileSet information that was imported from
     *  a contract.
     *
     *  @param  fileSets  the fileSet information
     */
    public void setImportableFileSets(FileSet[] fileSets) {
        // Null resets to unset; otherwise a shallow copy is kept.
        importableFileSets = null;
        
        if (fileSets != null) {
            importableFileSets = (FileSet[]) fileSets.clone();
        }
    }
    
    
    /**
     *  Sets the Macro information that was imported from
     *  a contract.
     *
     *  @param  macros  the Macro information
     */
    public void setImportableMacros(Macro[] macros) {
        // Null resets to unset; otherwise a shallow copy is kept.
        importableMacros = null;
        
        if (macros != null) {
            importableMacros = (Macro[]) macros.clone();
        }
    }
    
    
    /**
     *  Sets the variable information that was imported from
     *  a contract.
     *
     *  @param  vars  the variable information
     */

    public void setImportableVars(String[] vars) {
        // Null resets to unset; otherwise a shallow copy is kept.
        importableVars = null;
        
        if (vars != null) {
            importableVars = (String[]) vars.clone();
        }
    }
    
    
    /**
     *  Sets the container information that were left open by the contract.
     *
     *  @param  containers  the container information
     */
    public void setLeftOpenContainers(ContainerContext[] containers) {
        // Null resets to unset; otherwise a shallow copy is kept.
        openContainers = null;
        
        if (containers != null) {
            openContainers = (ContainerContext[]) containers.clone();
        }
    }
    
    
    /**
     * Sets the timeout status for the result.
     * @param timeout
     */    
    public void setTimeout(boolean timeout) {
        this.timeout = timeout;
    }
    
    
    /**
     *  String representation of object.
     *
     *  @return  string representation
     */
    public String toString() {
        // Counts only, never the contents, with null counted as 0. For example, three open
        // containers and no imports give 3 followed by four zeros.
        int leftOpenContainerCount = (openContainers == null) ? 0 : openContainers.length;
        int importableFileListCount = (importableFileLists == null) ? 0 : importableFileLists.length;
        int importableFileSetCount = (importableFileSets == null) ? 0 : importableFileSets.length;
        int importableMacroCount = (importableMacros == null) ? 0 : importableMacros.length;
        int importableVarCount = (importableVars == null) ? 0 : importableVars.length;
        
        return new StringBuffer().
            append("[ContractCompletedMessageImpl: ").
            append("context=").append(getHonorContractContext()).
            append("; leftOpenContainerCount=").append(leftOpenContainerCount).
            append("; importableFileListCount=").append(importableFileListCount).
            append("; importableFileSetCount=").append(importableFileSetCount).
            append("; importableMacroCount=").append(importableMacroCount).
            append("; importableVarCount=").append(importableVarCount).
            append("; isError=").append(isError()).
            append("; isTimeout=").append(isTimeout()).            
            append("]").
            toString();
    }
}
