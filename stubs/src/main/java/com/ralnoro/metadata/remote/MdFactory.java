// Stand-in for the vendor metadata API's factory, the object that
// com.ralnoro.workspace.Workspace.getMdFactory() returns. It hands out the
// connection, query, store and utility objects of the in-memory metadata server.
package com.ralnoro.metadata.remote;

/**
 * Entry point to the metadata server.
 */
public class MdFactory
{
   private final MdOMRConnection connection = new MdOMRConnection();
   private final MdOMIUtil omiUtil = new MdOMIUtil();
   private final MdUtil util = new MdUtil();

   public MdOMRConnection getConnection()
   {
      return connection;
   }

   public MdOMIUtil getOMIUtil()
   {
      return omiUtil;
   }

   public MdObjectStore createObjectStore()
   {
      return new MdObjectStore();
   }

   public MdUtil getUtil()
   {
      return util;
   }
}
