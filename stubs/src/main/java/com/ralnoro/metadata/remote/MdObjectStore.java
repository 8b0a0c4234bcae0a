// Stand-in for the vendor metadata API's com.ralnoro.metadata.remote.MdObjectStore,
// the store that holds the metadata objects a query read until it is disposed.
package com.ralnoro.metadata.remote;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the metadata objects read into it by MdOMIUtil.
 */
public class MdObjectStore
{
   private final List objects = new ArrayList();

   void add(Root object)
   {
      objects.add(object);
   }

   /**
    * Release the objects read into this store.
    */
   public void dispose()
   {
      objects.clear();
   }
}
