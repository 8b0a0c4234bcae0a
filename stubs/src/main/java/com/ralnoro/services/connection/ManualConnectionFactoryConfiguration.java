// Stand-in for the vendor connection services' com.ralnoro.services.connection.ManualConnectionFactoryConfiguration,
// a connection factory configuration for one server given by hand.
package com.ralnoro.services.connection;

/**
 * A configuration naming one server.
 */
public class ManualConnectionFactoryConfiguration implements ConnectionFactoryConfiguration
{
   private final BridgeServer server;

   public ManualConnectionFactoryConfiguration(BridgeServer server)
   {
      this.server = server;
   }

   public String toString()
   {
      return String.valueOf(server);
   }
}
