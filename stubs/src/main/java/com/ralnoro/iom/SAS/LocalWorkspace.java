// Stand-in for a SAS workspace server session (the object behind IWorkspace).
// SAS is not rebuilt: Submit keeps the submitted code, the log hands it back
// line by line (as a SAS log echoes its source), the listing is empty, and
// Close ends the session.
package com.ralnoro.iom.SAS;

import com.ralnoro.iom.SAS.ILanguageServicePackage.CarriageControlSeqHolder;
import com.ralnoro.iom.SAS.ILanguageServicePackage.LineTypeSeqHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;

import java.util.LinkedList;

import org.omg.CORBA.LocalObject;

/**
 * An in-process workspace session.
 */
public class LocalWorkspace extends LocalObject implements IWorkspace
{
   private final LanguageService languageService = new LanguageService();
   private boolean closed;

   public ILanguageService LanguageService()
   {
      return languageService;
   }

   /**
    * End the session; its log is dropped. Closing again does nothing.
    */
   public void Close()
   {
      closed = true;
      languageService.log.clear();
   }

   private void checkOpen() throws GenericError
   {
      if ( closed )
         throw new GenericError("The workspace is closed.");
   }

   private class LanguageService extends LocalObject implements ILanguageService
   {
      private final LinkedList log = new LinkedList();

      /**
       * The code has run when Submit returns either way, so this changes nothing.
       */
      public void Async(boolean async)
      {
      }

      public void Submit(String code) throws GenericError
      {
         checkOpen();
         String[] lines = code.split("\r\n|\r|\n");
         for ( int i = 0; i < lines.length; i++ )
            log.add(lines[i]);
      }

      public void FlushLogLines(int count, CarriageControlSeqHolder carriageControls,
                                LineTypeSeqHolder lineTypes, StringSeqHolder lines)
      throws GenericError
      {
         checkOpen();
         int n = Math.min(count, log.size());
         lines.value = new String[n];
         for ( int i = 0; i < n; i++ )
            lines.value[i] = (String)log.removeFirst();
         // Every line gets carriage control and line type 0 here, while a workspace server sets
         // them per line, for instance to mark errors, warnings and notes.
         carriageControls.value = new int[n];
         lineTypes.value = new int[n];
      }

      public void FlushListLines(int count, CarriageControlSeqHolder carriageControls,
                                 LineTypeSeqHolder lineTypes, StringSeqHolder lines)
      throws GenericError
      {
         checkOpen();
         lines.value = new String[0];
         carriageControls.value = new int[0];
         lineTypes.value = new int[0];
      }
   }
}
