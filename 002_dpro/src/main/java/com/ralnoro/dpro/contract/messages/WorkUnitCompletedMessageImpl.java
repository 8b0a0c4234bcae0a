package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.common.WorkUnit;
import com.ralnoro.dpro.controller.HonorContractContext;

/**
 * <code>WorkUnitCompletedMessageImpl</code> is the implementation of the {@link WorkUnitCompletedMessage} interface.
 * 
 */
public class WorkUnitCompletedMessageImpl extends AbstractWorkUnitMessage implements WorkUnitCompletedMessage {

   /**
    * Constructs a <code>WorkUnitCompletedMessageImpl</code>.
    * 
    * @param hcc the run-time information for this <code>WorkUnitCompletedMessageImpl</code>.
    * @param workUnit the <code>WorkUnit</code> for this <code>WorkUnitCompletedMessageImpl</code>.
    */
   public WorkUnitCompletedMessageImpl(HonorContractContext hcc, WorkUnit workUnit) {
      // Storing the work unit is left to AbstractWorkUnitMessage; this class only adds the type
      // that signals completion.
      super(hcc, workUnit);
   }

   @Override
   public String toString() {
      // The work unit's own toString decides how it appears here, and a null one prints as "null".
      return "[WorkUnitCompletedMessageImpl: context=" + getHonorContractContext() + "; workUnit=" + getWorkUnit() + "]";
   }

   private static final long serialVersionUID = 1L;
}
