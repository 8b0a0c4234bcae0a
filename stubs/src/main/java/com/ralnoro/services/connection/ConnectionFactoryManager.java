// Stand-in for the vendor connection services' com.ralnoro.services.connection.ConnectionFactoryManager,
// which makes one connection factory per configuration and keeps it until it is
// destroyed. The stand-in's factories connect in-process to a
// com.ralnoro.iom.SAS.LocalWorkspace instead of a remote IOM server.
package com.ralnoro.services.connection;

import com.ralnoro.iom.SAS.LocalWorkspace;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes and keeps connection factories.
 */
public class ConnectionFactoryManager
{
   private static final Map factories = new HashMap();

   public ConnectionFactoryManager()
   {
   }

   /**
    * @return the factory for the configuration, made on the first call.
    */
   public ConnectionFactoryInterface getFactory(ConnectionFactoryConfiguration config)
   throws ConnectionFactoryException
   {
      synchronized ( factories )
      {
         Factory factory = (Factory)factories.get(config);
         if ( factory == null )
         {
            factory = new Factory(config);
            factories.put(config, factory);
         }
         return factory;
      }
   }

   /**
    * @return the factory that getFactory made for the configuration.
    * @throws ConnectionFactoryException if there is none (or it was destroyed).
    */
   public static ConnectionFactoryInterface getConnectionFactory(ConnectionFactoryConfiguration config)
   throws ConnectionFactoryException
   {
      synchronized ( factories )
      {
         Factory factory = (Factory)factories.get(config);
         if ( factory == null )
            throw new ConnectionFactoryException("No connection factory for " + config);
         return factory;
      }
   }

   private static class Factory implements ConnectionFactoryInterface, ConnectionFactoryAdminInterface
   {
      private final ConnectionFactoryConfiguration config;
      private boolean destroyed;

      Factory(ConnectionFactoryConfiguration config)
      {
         this.config = config;
      }

      public synchronized ConnectionInterface getConnection(String user, String password)
      throws ConnectionFactoryException
      {
         if ( destroyed )
            throw new ConnectionFactoryException("The connection factory for " + config + " was destroyed.");
         // User and password are ignored here, so every call succeeds until destroy; a real server
         // refuses a connection whose credentials it cannot authenticate.
         return new Connection(new LocalWorkspace());
      }

      public ConnectionFactoryAdminInterface getAdminInterface()
      {
         return this;
      }

      public void destroy()
      {
         synchronized ( this )
         {
            destroyed = true;
         }
         synchronized ( factories )
         {
            if ( factories.get(config) == this )
               factories.remove(config);
         }
      }
   }

   private static class Connection implements ConnectionInterface
   {
      private final LocalWorkspace workspace;

      Connection(LocalWorkspace workspace)
      {
         this.workspace = workspace;
      }

      public org.omg.CORBA.Object getObject()
      {
         return workspace;
      }

      /**
       * Ends the workspace session if the caller has not closed it.
       */
      public void close()
      {
         workspace.Close();
      }
   }
}
