package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.common.WorkUnit;
import com.ralnoro.dpro.controller.HonorContractContext;

/**
 *  Event representing the completion (success, failure, or cancelled) of a 
 *  WorkUnit.
 *
 *  @see WorkUnitMessage
 */

public class WorkUnitCompletedMessageImpl extends AbstractWorkUnitMessage 
    implements WorkUnitCompletedMessage {
        
    /**
     * Adds no state of its own; the work unit and context come from the base classes.
     */
    private static final long serialVersionUID = 1L;
    
    
    
    /**
     * Creates a new instance of WorkUnitCompletedMessageImpl class
     * 
     * @param hcc
     * @param workUnit
     */
    public WorkUnitCompletedMessageImpl(HonorContractContext hcc, WorkUnit workUnit) {
        // The work unit may be null; toString then prints "null" for it.
        super(hcc, workUnit);
    }
    
    
    /**
     * Returns the string representation of the object
     * @return string representation.
     */
    public String toString() {
        // The output relies on the string forms of the context and the WorkUnit.
        return new StringBuffer().
            append("[WorkUnitCompletedMessageImpl: ").
            append("context=").append(getHonorContractContext()).
            append("; workUnit=").append(getWorkUnit()).
            append("]").
            toString();        
    }
}
