// Stand-in for the vendor connection services' com.ralnoro.services.connection.BridgeServer,
// the description of an IOM server: its class id, host and port.
package com.ralnoro.services.connection;

/**
 * An IOM server to connect to.
 */
public class BridgeServer
{
   private final String classID;
   private final String host;
   private final int port;

   /**
    * @param classID The class id of the server, e.g. a workspace server's.
    * @param host The server's host.
    * @param port The server's port.
    */
   public BridgeServer(String classID, String host, int port)
   {
      this.classID = classID;
      this.host = host;
      this.port = port;
   }

   public String toString()
   {
      return classID + "@" + host + ":" + port;
   }
}
