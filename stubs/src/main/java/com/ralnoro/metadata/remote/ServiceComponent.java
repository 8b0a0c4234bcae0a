// Stand-in for the vendor metadata API's com.ralnoro.metadata.remote.ServiceComponent,
// a metadata object for a registered service and its provider connections.
package com.ralnoro.metadata.remote;

import java.util.List;

/**
 * A named service registered in the repository.
 */
public class ServiceComponent implements Root
{
   private final String name;
   private final List providerConnections;

   /**
    * @param name The service's name.
    * @param providerConnections The TCPIPConnections the service is reached at.
    */
   public ServiceComponent(String name, List providerConnections)
   {
      this.name = name;
      this.providerConnections = providerConnections;
   }

   public String getName()
   {
      return name;
   }

   /**
    * @return the TCPIPConnections the service is reached at.
    */
   public List getProviderConnections()
   {
      return providerConnections;
   }
}
