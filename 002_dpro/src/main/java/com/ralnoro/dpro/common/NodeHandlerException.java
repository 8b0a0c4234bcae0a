/*
 * Checked exception carrying a message, a cause, or both; the cause-only constructor passes a null
 * detail message.
 */
package com.ralnoro.dpro.common;

public class NodeHandlerException extends Exception
{
   private static final long serialVersionUID = 1L;

   public NodeHandlerException( Throwable cause )
   {
      super(null, cause);
   }

   public NodeHandlerException( String message )
   {
      this(message, null);
   }
   
   public NodeHandlerException( String message, Throwable cause )
   {
      super(message, cause);
   }
}
