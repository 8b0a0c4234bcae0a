package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;
import com.ralnoro.dpro.service.ServiceResults;

import java.io.Serializable;

/**
 * <code>ServiceCompletedMessageImpl</code> is the implementation of the {@link ServiceCompletedMessage} interface.
 * 
 */
public class ServiceCompletedMessageImpl extends AbstractMessage implements ServiceCompletedMessage, Serializable {

   private ServiceResults results;

   /**
    * Constructs a <code>ServiceCompletedMessageImpl</code>.
    * 
    * @param hcc supporting infrastructure for the <code>ServiceCompletedMessageImpl</code> messaging system.
    * @param results the <code>ServiceResults</code> for this <code>ServiceCompletedMessage</code>.
    */
   public ServiceCompletedMessageImpl(HonorContractContext hcc, ServiceResults results) {
      super(hcc);
      this.results = results;
   }

   @Override
   public ServiceResults getServiceResults() {
      return results;
   }

   @Override
   public String toString() {
      String temp = "[ServiceCompletedMessageImpl: context=" + getHonorContractContext();
      // The constructor accepts null results, so they are checked before being dereferenced.
      if (results != null) {
         // Assumes getServiceInfo() is non-null whenever results is set; only results itself is
         // checked.
         temp += ", service=" + results.getServiceName() + ", server=" + results.getServiceInfo().getHost();
      } else {
         temp += ", results==null";
      }
      temp += "]";
      return temp;
   }

   private static final long serialVersionUID = 1L;

}
