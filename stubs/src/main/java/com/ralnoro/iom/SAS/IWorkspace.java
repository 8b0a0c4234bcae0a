// Stand-in for the vendor IOM's com.ralnoro.iom.SAS.IWorkspace,
// a session on a SAS workspace server.
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SASIOMDefs.GenericError;

/**
 * A workspace server session.
 */
public interface IWorkspace extends org.omg.CORBA.Object
{
   ILanguageService LanguageService();

   /**
    * End the session.
    */
   void Close() throws GenericError;
}
