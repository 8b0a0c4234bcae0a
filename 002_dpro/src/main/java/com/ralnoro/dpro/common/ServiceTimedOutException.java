/*
 * Service failure that also records the timeout value that was exceeded, returned by
 * getTimeoutExceeded.
 */
package com.ralnoro.dpro.common;

public class ServiceTimedOutException extends ServiceFailedException
{
   private long timeout;
   private static final long serialVersionUID = 1L;
   
   public ServiceTimedOutException ( String message, long timeout )
   {
      super(message);
      this.timeout = timeout;
   }
   
   public long getTimeoutExceeded()
   {
      return timeout;
   }
}
