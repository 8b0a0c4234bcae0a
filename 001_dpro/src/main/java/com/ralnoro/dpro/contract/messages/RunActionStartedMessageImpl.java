/*
 * Records, together with its HonorContractContext, how many contracts a run action is about to
 * run. The count is fixed at construction, because no setter exists, and toString prints it after
 * the context.
 */
package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;

/**
 *  RunActionStartedMessageImpl
 *
 */

public class RunActionStartedMessageImpl extends AbstractMessage 
    implements RunActionStartedMessage {
        
    
    private int contractsToRunCount;   
    
    
    
    private static final long serialVersionUID = 1L;
    
    
    
    
    /**
     *  Creates a new instance of RunActionStartedMessageImpl class
     * @param hcc
     * @param contractsToRunCount
     */
    public RunActionStartedMessageImpl(HonorContractContext hcc, int contractsToRunCount) {
        super(hcc);
        
        // The count is stored as given with no range check, so zero or negative values pass
        // through unchanged.
        this.contractsToRunCount = contractsToRunCount;
    }
    
    
    public int getContractsToRunCount() {
        return contractsToRunCount;
    }
    
    
    public String toString() {
        return new StringBuffer().
            append("[RunActionCompletedMessageImpl: ").
            append("context=").append(getHonorContractContext()).
            append("; contractsToRunCount=").append(getContractsToRunCount()).
            append("]").
            toString();
    }
}
