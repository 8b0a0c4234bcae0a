package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.Serializable;

/**
 *  RunContractMessage
 *
 *
 */

public class RunContractMessageImpl extends AbstractMessage 
    implements RunContractMessage, Serializable {
    
    /**
     * The contract to run, separate from the message's own context. It is set only in the
     * constructor and may be null.
     */
    private HonorContractContext runHcc;
    
    private static final long serialVersionUID = 1L;
    
    
    
    
    /**
     *  Creates a new instance of RunContractMessageImpl class
     * @param hcc
     * @param runHcc
     */
    public RunContractMessageImpl(HonorContractContext hcc, HonorContractContext runHcc) {
        super(hcc);
        
        this.runHcc = runHcc;
    }
    
    
    /**
     *  Returns a HonorContractContext for the contract to be run by the system.
     *
     *  @return  a HonorContractContext for the contract to be run by the system.
     */
    public HonorContractContext getRunHonorContractContext() { return runHcc; }
    
    
    /**
     *  String representation of object.
     *
     *  @return  string representation.
     */
    public String toString() {
        // Prints both contexts using their own string forms.
        return new StringBuffer().
            append("[RunContractMessageImpl: ").
            append("context=").append(getHonorContractContext()).
            append("; runHcc=").append(getRunHonorContractContext()).
            append("]").
            toString();
    }
}
