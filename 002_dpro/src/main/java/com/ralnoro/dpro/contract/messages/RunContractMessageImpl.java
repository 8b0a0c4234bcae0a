package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.Serializable;

/**
 * <code>RunContractMessageImpl</code> is the implementation of the <code>RunContractMessage</code> interface.
 * 
 */
public class RunContractMessageImpl extends AbstractMessage implements RunContractMessage, Serializable {

   /**
    * Context of the controller that started the asynchronous run and receives this message;
    * separate from the publishing context handed to the superclass.
    */
   private HonorContractContext runHcc;

   /**
    * Constructs a <code>RunContractMessageImpl</code> object.
    * 
    * @param hcc the supporting infrastructure for publishing and propagating this
    *        <code>RunContractMessageImpl</code>.
    * @param runHcc the runtime status of the <code>HonorContractController</code> that started the
    *        <code>HonorContractController</code> to asynchronously execute a job, and is also the recipient of this
    *        message.
    */
   public RunContractMessageImpl(HonorContractContext hcc, HonorContractContext runHcc) {
      super(hcc);
      this.runHcc = runHcc;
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

   @Override
   public String toString() {
      // Concatenation renders a null runHcc as "null" rather than throwing.
      return "[RunContractMessageImpl: context=" + getHonorContractContext() + "; runHcc=" + getRunHonorContractContext()
            + "]";
   }

   private static final long serialVersionUID = 1L;
}
