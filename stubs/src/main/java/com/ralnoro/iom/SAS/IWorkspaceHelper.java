// Stand-in for the vendor IOM's com.ralnoro.iom.SAS.IWorkspaceHelper,
// which turns a CORBA object reference into an IWorkspace.
package com.ralnoro.iom.SAS;

import org.omg.CORBA.BAD_PARAM;

/**
 * Narrows object references to IWorkspace.
 */
public final class IWorkspaceHelper
{
   private IWorkspaceHelper()
   {
   }

   /**
    * @param obj A reference to a workspace.
    * @return obj as an IWorkspace, or null if obj is null.
    * @throws BAD_PARAM if obj is not a workspace.
    */
   public static IWorkspace narrow(org.omg.CORBA.Object obj)
   {
      if ( obj == null )
         return null;
      if ( !(obj instanceof IWorkspace) )
         throw new BAD_PARAM("Not an IWorkspace: " + obj.getClass().getName());
      return (IWorkspace)obj;
   }
}
