/*
 * Node-handler failure that can also carry the tallies of a contract run (submitted, ran, errors,
 * timeouts) and the per-contract completion messages. The counts stay zero until setContractInfo
 * is called. The message array is copied on the way in and cloned on the way out, so the array
 * itself is not shared with callers, though its elements are.
 */
package com.ralnoro.dpro.common;

import com.ralnoro.dpro.contract.messages.ContractCompletedMessage;

public class RunActionFailedException extends NodeHandlerException
{
   private int submittedCount,
               ranCount,
               errorCount,
               timeoutCount;
   private ContractCompletedMessage[] ccms;

   private static final long serialVersionUID = 1L;
   
   public RunActionFailedException( Throwable cause )
   {
      super(cause);
   }

   public RunActionFailedException( String message )
   {
      super(message);
   }

   public RunActionFailedException( String message, Throwable cause )
   {
      super(message, cause);
   }

   /**
    * Derived rather than stored: ran 10, errors 2 and timeouts 1 give 7.
    */
   public int getContractCleanCount()
   {
      return ranCount - errorCount - timeoutCount;
   }
   
   public ContractCompletedMessage [] getContractCompletedMessages()
   {
      // Null means no messages were ever set, or null was set.
      if ( ccms == null )
         return null;
      return (ContractCompletedMessage[])ccms.clone();
   }
   
   public int getContractErrorCount()
   {
      return errorCount;
   }
   
   public int getContractRunCount()
   {
      return ranCount;
   }
   
   public int getContractSubmittedCount()
   {
      return submittedCount;
   }
   
   public int getContractTimeoutCount()
   {
      return timeoutCount;
   }

   public void setContractCompletedMessages( ContractCompletedMessage[] ccms )
   {
      if ( ccms == null )
         this.ccms = null;
      else {
         int count = ccms.length;
         this.ccms = new ContractCompletedMessage[count];
         for ( int i = 0; i < count; i++ )
            this.ccms[i] = ccms[i];
      }
   }

   public void setContractInfo(int submitted, int ran, int errors, int timeouts)
   {
      this.submittedCount = submitted;
      this.ranCount = ran;
      this.errorCount = errors;
      this.timeoutCount = timeouts;
   }
}
