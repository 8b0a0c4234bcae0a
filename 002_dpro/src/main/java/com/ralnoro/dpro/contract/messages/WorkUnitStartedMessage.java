package com.ralnoro.dpro.contract.messages;

/**
 * <code>WorkUnitStartedMessage</code> signals that a {@link com.ralnoro.dpro.common.WorkUnit} has been started.
 * 
 */
public interface WorkUnitStartedMessage extends WorkUnitMessage {
}
