package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.common.WorkUnit;

/**
 * <code>WorkUnitMessage</code> carries information about a {@link WorkUnit}.
 * 
 */
public interface WorkUnitMessage extends Message {

   /**
    * Returns the <code>WorkUnit</code> for this <code>WorkUnitMessage</code>.
    * 
    * @return a <code>WorkUnit</code> object.
    */
   public WorkUnit getWorkUnit();
}
