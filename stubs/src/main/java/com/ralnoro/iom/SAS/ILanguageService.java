// Stand-in for the vendor IOM's com.ralnoro.iom.SAS.ILanguageService,
// the workspace server's interface that runs SAS code and returns its log and listing.
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControlSeqHolder;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineTypeSeqHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;

/**
 * Runs SAS code in a workspace.
 */
public interface ILanguageService extends org.omg.CORBA.Object
{
   /**
    * @param async Whether Submit returns before the code has run.
    */
   void Async(boolean async);

   /**
    * Run SAS code.
    */
   void Submit(String code) throws GenericError;

   /**
    * Take up to <code>count</code> lines of the log.
    */
   void FlushLogLines(int count, CarriageControlSeqHolder carriageControls,
                      LineTypeSeqHolder lineTypes, StringSeqHolder lines)
   throws GenericError;

   /**
    * Take up to <code>count</code> lines of the listing.
    */
   void FlushListLines(int count, CarriageControlSeqHolder carriageControls,
                       LineTypeSeqHolder lineTypes, StringSeqHolder lines)
   throws GenericError;
}
