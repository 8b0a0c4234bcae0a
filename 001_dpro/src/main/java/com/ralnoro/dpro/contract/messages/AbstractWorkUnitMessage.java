package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.common.WorkUnit;
import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.Serializable;

/**
 *  The abstract base class for all WorkUnit related events within the 
 *  system.
 *
 *  @see WorkUnitMessage
 */

public abstract class AbstractWorkUnitMessage extends AbstractMessage implements WorkUnitMessage, Serializable{
    /**
     * Stored as given; null is accepted by both the constructor and the setter.
     */
    private WorkUnit workUnit;
    
    
    
    /**
     *  Creates a new instance of AbstractWorkUnitMessage class
     * @param hcc
     * @param wu
     */
    public AbstractWorkUnitMessage(HonorContractContext hcc, WorkUnit wu) {
        super(hcc);
        // Runs an overridable method from the constructor. A subclass override would run before
        // that subclass's own fields are initialised.
        setWorkUnit(wu);
    }
    
    /**
     *  Returns the WorkUnit associated with the Event.
     *
     *  @return  the WorkUnit associated with the Event.
     */
    public WorkUnit getWorkUnit() { return workUnit; }
    
    
    /**
     *  Sets the WorkUnit associated with the Event.
     *
     *  @param  workUnit  the new WorkUnit
     */
    public void setWorkUnit(WorkUnit workUnit) {
        this.workUnit = workUnit;
    }
}
