package com.ralnoro.dpro.common;

import com.ralnoro.dpro.contract.messages.ContractCompletedMessage;
import com.ralnoro.dpro.service.ServiceResults;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.rmi.RemoteException;

/**
 * Class representing error information appropriate for serialization, for
 * including in response messages.
 * @exclude
 */
public class ErrorInfoImpl implements ErrorInfo, Serializable
{
   private String errorServer;
   private String errorMessage;
   private String errorStackTrace;
   private String errorType;

   private ServiceResults serviceResults;
   private String commandExecuted;
   
   private ContractCompletedMessage[] ccms;

   private static final long serialVersionUID = 1L;

   /**
    * Creates a new <code>ErrorInfoImpl</code> object.
    * 
    * @param server -- name of the DPRO server reporting the error.
    * @param t -- exception that was thrown.
    */
   public ErrorInfoImpl(String server, Throwable t)
   {
      super();
      // Both arguments are required. A null server or throwable is rejected with a bare
      // NullPointerException before any field is set.
      if (server == null || t == null)
      {
         throw new NullPointerException();
      }

      errorServer = server;

      // Unwrap any RemoteException we might have got out of the server.
      while (t instanceof RemoteException && t.getCause() != null)
      {
         // A whole chain of nested RemoteExceptions is unwrapped. A RemoteException with no cause
         // stops the loop and is itself the one reported.
         t = t.getCause();
      }

      errorMessage = t.getMessage(); // exception message
      errorType = t.getClass().getName(); // exception class name
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      t.printStackTrace(pw); // exception stack trace

      /*
       * If the exception is a run action failure of a single contract, append
       * the stack trace of that contract's error to this stack trace.
       */
      if (t instanceof RunActionFailedException)
      {
         RunActionFailedException rafe = (RunActionFailedException)t;
         // The nested trace is appended only when exactly one contract was submitted, it errored
         // or timed out, and exactly one completed message exists. In every other case the trace
         // is the exception's own.
         if (rafe.getContractSubmittedCount() == 1)
         {
            if (rafe.getContractErrorCount() == 1
                  || rafe.getContractTimeoutCount() == 1)
            {
               ContractCompletedMessage[] ccms =
                  rafe.getContractCompletedMessages();
               if (ccms != null && ccms.length == 1)
               {
                  if (ccms[0] == null)
                  {
                     pw.println("No Error Information");
                  }
                  else if (ccms[0].isError() || ccms[0].isTimeout())
                  {
                     ErrorInfo ei = ccms[0].getErrorInfo();
                     pw.println(ei.getErrorStackTrace());
                  }
               }
            }
         }
      }
      
      errorStackTrace = sw.getBuffer().toString(); // stack trace
      pw.close();

      // These two branches exclude each other. Service results and command stay null for a run
      // action failure, and the completed messages stay null for a service failure.
      if (t instanceof ServiceFailedException)
      {
         ServiceFailedException sfe = (ServiceFailedException)t;
         serviceResults = sfe.getServiceResults();
         commandExecuted = sfe.getCommandExecuted();
      }
      else if (t instanceof RunActionFailedException)
      {
         RunActionFailedException rafe = (RunActionFailedException)t;
         ContractCompletedMessage[] ccms =
            rafe.getContractCompletedMessages();
         
         // The array reference is kept as given. The getter hands out copies of it.
         this.ccms = ccms;
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dpro.common.ErrorInfo#getCommandExecuted()
    */
   public String getCommandExecuted()
   {
      return commandExecuted;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dpro.common.ErrorInfo#getContractCompletedMessages()
    */
   public ContractCompletedMessage[] getContractCompletedMessages()
   {
      // This is a shallow copy, so callers can't replace entries in the stored array, but the
      // message objects are shared. It returns null when none were stored.
      ContractCompletedMessage[] copy = null;
      if (ccms != null)
      {
         copy = new ContractCompletedMessage[ccms.length];
         System.arraycopy(ccms, 0, copy, 0, ccms.length);
      }
   
      return copy;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dpro.common.ErrorInfo#getErrorDPROServer()
    */
   public String getErrorDPROServer()
   {
      return errorServer;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dpro.common.ErrorInfo#getErrorMessage()
    */
   public String getErrorMessage()
   {
      return errorMessage;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dpro.common.ErrorInfo#getErrorStackTrace()
    */
   public String getErrorStackTrace()
   {
      return errorStackTrace;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dpro.common.ErrorInfo#getErrorType()
    */
   public String getErrorType()
   {
      return errorType;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.dpro.common.ErrorInfo#getServiceResults()
    */
   public ServiceResults getServiceResults()
   {
      return serviceResults;
   }

   /**
    * Sets the service results.
    * 
    * @param results the ServiceResults for this object.
    */
   public void setServiceResults(ServiceResults results)
   {
      // This is the only field that can change after construction.
      this.serviceResults = results;
   }
}
