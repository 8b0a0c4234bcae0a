package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.Serializable;

/**
 *  The abstract base class for all events within the DPRO system.
 *
 *  @see Message
 */

public abstract class AbstractMessage implements Message, Serializable {
    /**
     * Fixed at construction, since there is no setter. It may be null; every subclass toString
     * prints it through string conversion, so null shows as "null".
     */
    private HonorContractContext hcc;  
    
    
    
    /**
     *  Creates a new instance of AbstractMessage class
     * @param hcc
     */
    public AbstractMessage(HonorContractContext hcc) {
        // Explicit call to Object's constructor; it has no effect on state.
        super();
        this.hcc = hcc;
    }
    
    /**
     *  Returns the HonorContractContext associated with the Event.
     *
     *  @return  the HonorContractContext associated with the Event.
     */
    public HonorContractContext getHonorContractContext() { return hcc; }
}
