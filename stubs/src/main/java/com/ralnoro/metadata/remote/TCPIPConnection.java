// Stand-in for the vendor metadata API's com.ralnoro.metadata.remote.TCPIPConnection,
// a metadata object that tells where a service listens.
package com.ralnoro.metadata.remote;

/**
 * The host and port a service component is reached at.
 */
public class TCPIPConnection implements Root
{
   private final String hostName;
   private final String port;

   public TCPIPConnection(String hostName, String port)
   {
      this.hostName = hostName;
      this.port = port;
   }

   public String getHostName()
   {
      return hostName;
   }

   public String getPort()
   {
      return port;
   }
}
