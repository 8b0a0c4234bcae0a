package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;

/**
 * <code>RunContractMessage</code> should be implemented for those messages that require access to the runtime state of
 * the <code>HonorContractController</code> that started the <code>HonorContractController</code> to asynchronously
 * execute an action.
 * 
 */
public interface RunContractMessage extends Message {

   /**
    * Returns the runtime status of the <code>HonorContractController</code> that started the
    * <code>HonorContractController</code> to asynchronously execute an action, and is also the recipient of this
    * message.
    * 
    * @return a <code>HonorContractContext</code> object.
    */
   public HonorContractContext getRunHonorContractContext();
}
