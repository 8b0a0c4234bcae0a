// Stand-in for the vendor IOM definitions' com.ralnoro.iom.SASIOMDefs.GenericError,
// the CORBA user exception a workspace server raises when a call fails.
package com.ralnoro.iom.SASIOMDefs;

import org.omg.CORBA.UserException;

/**
 * A failed call to the workspace server.
 */
public class GenericError extends UserException
{
   public GenericError(String message)
   {
      super(message);
   }
}
