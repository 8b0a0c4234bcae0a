package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.common.WorkUnit;
import com.ralnoro.dpro.controller.HonorContractContext;

/**
 * Default implementation of the WorkUnitStartedMessage interface.
 */

public class WorkUnitStartedMessageImpl extends AbstractWorkUnitMessage
		implements
			WorkUnitStartedMessage {

	/**
	 * Kept at 1 so serialized messages stay readable across builds. Change it only when the
	 * serialized form is meant to become incompatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a WorkUnitStartedMessageImpl instance. This object is immutable.
	 * 
	 * @param hcc The relevant HonorContractContext.
	 * @param workUnit The WorkUnit that spawned this message.
	 */
	public WorkUnitStartedMessageImpl(HonorContractContext hcc,
			WorkUnit workUnit) {
		super(hcc, workUnit);
	}


	/**
	 * Output looks like "[WorkUnitStartedMessageImpl: context=<ctx>; workUnit=<unit>]". This class
	 * adds no fields, so both parts come from the superclass getters.
	 */
	public String toString() {
		return new StringBuffer().append("[WorkUnitStartedMessageImpl: context=")
				.append(getHonorContractContext())
				.append("; workUnit=").append(getWorkUnit()).append("]").toString();
	}
	
}
