package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.Serializable;

/**
 * <code>ShowReportMessageImpl</code> is the implementation of the {@link ShowReportMessage} interface.
 * 
 */
public class ShowReportMessageImpl extends AbstractReportMessage implements ShowReportMessage, Serializable {

   /**
    * Constructs a <code>ShowReportMessageImpl</code>.
    * 
    * @param hcc supporting infrastructure required for sending <code>ShowReportMessages</code> over the messaging
    *           system.
    * @param reportID locates the report for this <code>ShowReportMessageImpl</code> report specification object.
    */
   public ShowReportMessageImpl(HonorContractContext hcc, String reportID) {
      super(hcc);
      // The super call takes only the context, so the report ID is stored through the inherited
      // setter once the base part is built.
      setReportID(reportID);
   }

   @Override
   public String toString() {
      return "[ShowReportMessageImpl: context=" + getHonorContractContext() + "; reportID=" + getReportID() + "]";
   }

   private static final long serialVersionUID = 1L;
}
