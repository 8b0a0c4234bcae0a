// Stand-in for the vendor connection services' com.ralnoro.services.connection.ConnectionInterface,
// a connection to an IOM server.
package com.ralnoro.services.connection;

/**
 * A connection to a server.
 */
public interface ConnectionInterface
{
   /**
    * @return the reference to the server's top object, e.g. its workspace.
    */
   org.omg.CORBA.Object getObject();

   /**
    * Close the connection.
    */
   void close();
}
