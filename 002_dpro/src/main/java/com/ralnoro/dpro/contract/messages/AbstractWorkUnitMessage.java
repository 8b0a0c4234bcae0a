/*
 * Base for messages that carry a WorkUnit next to the context. The constructor stores the WorkUnit
 * through setWorkUnit, which accepts any value including null, and the WorkUnit can be replaced
 * later.
 */
package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.common.WorkUnit;
import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.Serializable;

public abstract class AbstractWorkUnitMessage extends AbstractMessage implements WorkUnitMessage, Serializable
	{
	private WorkUnit wu;

	public AbstractWorkUnitMessage(HonorContractContext hcc, WorkUnit wu)
		{
		super (hcc);
		setWorkUnit (wu);
		}

	public WorkUnit getWorkUnit ()
		{
		return wu;
		}

	public void setWorkUnit (WorkUnit wu)
		{
		this.wu = wu;
		}
	}
