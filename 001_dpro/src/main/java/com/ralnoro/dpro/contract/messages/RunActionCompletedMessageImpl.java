/*
 * Reports the outcome of a run action as four contract counts: submitted, ran, errored and timed
 * out. setContractInfo replaces all four in one call. getContractCleanCount works out the clean
 * count from these values each time it is called instead of storing it.
 */
package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;

/**
 *  RunActionCompletedMessageImpl
 *
 */

public class RunActionCompletedMessageImpl extends AbstractMessage 
    implements RunActionCompletedMessage {
        
    
    private int submittedCount;
    private int ranCount;
    private int errorCount;
    private int timeoutCount;
    
    
    
    private static final long serialVersionUID = 1L;
    
    
    
    
    /**
     *  Creates a new instance of RunActionCompletedMessageImpl class
     * @param hcc
     */
    public RunActionCompletedMessageImpl(HonorContractContext hcc) {
        super(hcc);
    }
    
    
    /**
     * Clean count is ran minus errors minus timeouts; for example, ran 10, errors 2 and timeouts 1
     * gives 10 - 2 - 1 = 7. The result is negative when errors plus timeouts exceed ran.
     */
    public int getContractCleanCount() {
        return (ranCount - errorCount - timeoutCount);
    }
    
    
    public int getContractErrorCount() {
        return errorCount;
    }
    
    
    public int getContractRunCount() {
        return ranCount;
    }
    
    
    public int getContractSubmittedCount() {
        return submittedCount;
    }
    
    
    public int getContractTimeoutCount() {
        return timeoutCount;
    }
    
    
    /**
     * Until this is called, all four counts keep their field default of zero, so every getter,
     * including the clean count, returns 0.
     */
    public void setContractInfo(int submitted, int ran, int errors, int timeouts) {
        submittedCount = submitted;
        ranCount = ran;
        errorCount = errors;
        timeoutCount = timeouts;
    }
    
    
    public String toString() {
        return new StringBuffer().
            append("[RunActionCompletedMessageImpl: ").
            append("context=").append(getHonorContractContext()).
            append("; submitted=").append(getContractSubmittedCount()).
            append("; ran=").append(getContractRunCount()).
            append("; errored=").append(getContractErrorCount()).
            append("; timedout=").append(getContractTimeoutCount()).
            append("]").
            toString();
    }
}
