// Stand-in for the vendor utility library's com.ralnoro.util.SasPasswordEncodingException,
// thrown when a password cannot be encoded or decoded.
package com.ralnoro.util;

/**
 * A password that cannot be encoded or decoded.
 */
public class SasPasswordEncodingException extends Exception
{
   public SasPasswordEncodingException(String message)
   {
      super(message);
   }
}
