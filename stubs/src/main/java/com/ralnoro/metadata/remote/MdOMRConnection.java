// Stand-in for the vendor metadata API's com.ralnoro.metadata.remote.MdOMRConnection,
// the connection to the metadata server. The stand-in's server is in memory
// (see MdOMIUtil), so connecting only records where the caller connected to.
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * The connection of an MdFactory to the metadata server.
 */
public class MdOMRConnection
{
   private String host;
   private String port;
   private String user;

   /**
    * Connect to the metadata server.
    * @param host The server's host.
    * @param port The server's port.
    * @param user The user id.
    * @param password The user's password.
    */
   public void makeOMRConnection(String host, String port, String user, String password)
   throws MdException, RemoteException
   {
      this.host = host;
      this.port = port;
      this.user = user;
   }

   /**
    * Close the connection.
    */
   public void closeOMRConnection() throws RemoteException
   {
      host = null;
      port = null;
      user = null;
   }
}
