// Stand-in for the vendor connection services' com.ralnoro.services.connection.ConnectionFactoryInterface,
// a factory of connections to the server of one configuration.
package com.ralnoro.services.connection;

/**
 * Makes connections to a server.
 */
public interface ConnectionFactoryInterface
{
   /**
    * Connect as a user.
    * @param user The user id.
    * @param password The password, plain or SasPasswordString-encoded.
    */
   ConnectionInterface getConnection(String user, String password)
   throws ConnectionFactoryException;

   ConnectionFactoryAdminInterface getAdminInterface();
}
