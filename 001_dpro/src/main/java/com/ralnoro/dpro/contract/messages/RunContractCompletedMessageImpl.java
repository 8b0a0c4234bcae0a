package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.Serializable;

/**
 *  RunContractCompletedMessage
 *
 */

public class RunContractCompletedMessageImpl 
    extends AbstractMessage
    implements RunContractCompletedMessage, Serializable {
    
    /**
     * The context of the contract that was run, kept separately from the message's own context
     * returned by getHonorContractContext.
     */
    private HonorContractContext runHcc;
    
    /**
     * Null until setContractCompletedMessage is called; toString then prints "null".
     */
    private ContractCompletedMessage ccm;
    
    private static final long serialVersionUID = 1L;
    
    
    
    
    /**
     *  Creates a new instance of RunContractCompletedMessageImpl class
     * @param hcc
     * @param runHcc
     */
    public RunContractCompletedMessageImpl(HonorContractContext hcc, HonorContractContext runHcc) {
        super(hcc);
        
        this.runHcc = runHcc;
    }
    
    
    /**
     *  Returns the completed contract message of the contract that was run.
     *
     *  @return  the completed contract message of the contract that was run.
     */
    public ContractCompletedMessage getContractCompletedMessage() { return ccm; }
    
    
    /**
     *  Returns the HonorContractContext of the contract that was run.
     *
     *  @return  the HonorContractContext of the contract that was run.
     */
    public HonorContractContext getRunHonorContractContext() { return runHcc; }
    
    
    /**
     *  Sets the completed contract message associated with the running of the contract.
     *
     *  @param  ccm  the completed contract message
     */
    public void setContractCompletedMessage(ContractCompletedMessage ccm) {
        // Stored by reference; null is accepted.
        this.ccm = ccm;
    }
    
    
    /**
     *  String representation of object.
     *
     *  @return  string representation.
     */
    public String toString() {
        return new StringBuffer().
            append("[RunContractCompletedMessageImpl: ").
            append("context=").append(getHonorContractContext()).
            append("; runHcc=").append(getRunHonorContractContext()).
            append("; ccm=").append(getContractCompletedMessage()).
            append("]").
            toString();
    }
}
