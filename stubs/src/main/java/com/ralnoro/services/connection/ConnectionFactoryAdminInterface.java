// Stand-in for the vendor connection services' admin interface of a connection
// factory (ConnectionFactoryInterface.getAdminInterface()), of which DPRO calls only destroy.
package com.ralnoro.services.connection;

/**
 * Administration of a connection factory.
 */
public interface ConnectionFactoryAdminInterface
{
   /**
    * Shut the factory down; it is dropped from ConnectionFactoryManager.
    */
   void destroy();
}
