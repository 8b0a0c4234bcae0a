// Stand-in for the vendor metadata API's com.ralnoro.metadata.remote.MdException,
// the checked exception a metadata call throws when the server refuses it.
package com.ralnoro.metadata.remote;

/**
 * Thrown when a metadata request cannot be carried out.
 */
public class MdException extends Exception
{
   public MdException(String message)
   {
      super(message);
   }
}
