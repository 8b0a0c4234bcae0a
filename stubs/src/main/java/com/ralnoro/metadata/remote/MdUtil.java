// Stand-in for the vendor metadata API's utility object (MdFactory.getUtil()),
// of which DPRO calls only encrypt.
package com.ralnoro.metadata.remote;

import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

import java.rmi.RemoteException;

/**
 * Metadata utilities.
 */
public class MdUtil
{
   /**
    * Encode a password so that it can be stored or sent.
    * @param password The plain password.
    * @return the password in SasPasswordString's "sas002" encoding.
    */
   public String encrypt(String password) throws RemoteException
   {
      try
      {
         return SasPasswordString.encode("sas002", password);
      }
      catch (SasPasswordEncodingException e)
      {
         throw new RemoteException(e.getMessage(), e);
      }
   }
}
