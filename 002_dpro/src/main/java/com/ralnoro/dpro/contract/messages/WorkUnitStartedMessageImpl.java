package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.common.WorkUnit;
import com.ralnoro.dpro.controller.HonorContractContext;

/**
 * <code>WorkUnitStartedMessageImpl</code> is the implementation of the {@link WorkUnitStartedMessage} interface.
 *
 */
public class WorkUnitStartedMessageImpl extends AbstractWorkUnitMessage implements WorkUnitStartedMessage {

	/**
	 * Constructs an <code>WorkUnitStartedMessageImpl</code> object.
	 * @param hcc the run-time information for this <code>WorkUnitStartedMessageImpl</code>.
	 * @param workUnit the workUnit for the current <code>WorkUnitStartedMessageImpl</code>.
	 */
	public WorkUnitStartedMessageImpl(HonorContractContext hcc, WorkUnit workUnit) {
		// Storing the work unit is left to AbstractWorkUnitMessage; this class only adds the type
		// that signals a start.
		super(hcc,workUnit);
	}

	  @Override
	  public String toString() {
	    // The work unit's own toString shapes this output, and a null one prints as "null".
	    return "[WorkUnitStartedMessageImpl: context=" + getHonorContractContext() + "; workUnit="
	    	+ getWorkUnit() + "]";
	  }
	
	   private static final long serialVersionUID = 1L;
}
