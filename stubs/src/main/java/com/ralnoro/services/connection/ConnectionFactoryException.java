// Stand-in for the vendor connection services' com.ralnoro.services.connection.ConnectionFactoryException,
// thrown when a factory cannot be made or cannot connect.
package com.ralnoro.services.connection;

/**
 * A connection factory failure.
 */
public class ConnectionFactoryException extends Exception
{
   public ConnectionFactoryException(String message)
   {
      super(message);
   }
}
