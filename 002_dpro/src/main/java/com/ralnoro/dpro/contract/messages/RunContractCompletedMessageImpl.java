package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.Serializable;

/**
 * <code>RunContractCompletedMessageImpl</code> is the implementation of the {@link RunContractCompletedMessage}
 * interface.
 * 
 */
public class RunContractCompletedMessageImpl extends AbstractMessage implements RunContractCompletedMessage,
      Serializable {

   /**
    * Context of the controller that started the asynchronous run and receives this message, kept
    * apart from the messaging context passed to the superclass.
    */
   private HonorContractContext runHcc;
   /**
    * Stays null after construction until setContractCompletedMessage is called, so the getter and
    * toString can return or print null.
    */
   private ContractCompletedMessage ccm;

   /**
    * Constructs a <code>RunContractCompletedMessageImpl</code>.
    * 
    * @param hcc the network infrastucture related information for this <code>RunContractCompletedMessageImpl</code>.
    * @param runHcc the runtime state information of the <code>HonorContractController</code> that started this
    *        <code>HonorContractController</code> to asynchronously execute a contract, and is also the recipient of
    *        this message.
    */
   public RunContractCompletedMessageImpl(HonorContractContext hcc, HonorContractContext runHcc) {
      super(hcc);
      this.runHcc = runHcc;
   }

   /**
    * Returns the results associated with this <code>RunContractCompletedMessage</code>.
    * 
    * @return the results associated with this <code>RunContractCompletedMessage</code>.
    */
   @Override
   public ContractCompletedMessage getContractCompletedMessage() {
      return ccm;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dpro.contract.messages.RunContractMessage#getRunHonorContractContext()
    */
   @Override
   public HonorContractContext getRunHonorContractContext() {
      return runHcc;
   }

   /**
    * Sets the results associated with the current <code>RunContractCompletedMessageImpl</code> to
    * <code>ccm</code>.
    * 
    * @param ccm the results that should be associated with this <code>RunContractCompletedMessage</code>.
    */
   public void setContractCompletedMessage(ContractCompletedMessage ccm) {
      this.ccm = ccm;
   }

   @Override
   public String toString() {

      // String concatenation prints "null" for an unset ccm or runHcc instead of throwing.
      return "[RunContractCompletedMessageImpl: context=" + getHonorContractContext() + "; runHcc="
            + getRunHonorContractContext() + "; ccm=" + getContractCompletedMessage() + "]";
   }

   /**
    * The serialized form includes runHcc and ccm, so an incompatible field change should also
    * change this value.
    */
   private static final long serialVersionUID = 1L;
}
