// Stand-in for the vendor connection services' com.ralnoro.services.connection.ConnectionFactoryConfiguration,
// what a connection factory is made for.
package com.ralnoro.services.connection;

/**
 * The configuration a connection factory is made for.
 */
public interface ConnectionFactoryConfiguration
{
}
