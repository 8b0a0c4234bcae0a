package com.ralnoro.dpro.contract.messages;

/**
 * <code>WorkUnitCompletedMessage</code> signals that a {@link com.ralnoro.dpro.common.WorkUnit} has been completed.
 * 
 */
public interface WorkUnitCompletedMessage extends WorkUnitMessage {
}
