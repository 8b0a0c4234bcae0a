package com.ralnoro.dpro.common;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdOMRConnection;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.ServiceComponent;
import com.ralnoro.metadata.remote.TCPIPConnection;
import com.ralnoro.workspace.Workspace;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Wraps a Metadata Server connection and the repository used for lookups. Only the
 * host/port/user/password constructor opens a connection for disconnect to close.
 */
public class MetadataServerConnection
{
   private String host;
   private String port;
   private CMetadata repos;
   private MdOMRConnection workspace;
   private static final String MSG = "com.ralnoro.dpro.common.MetadataServerConnection";
   
   /**
    * Use the host, port, user, and password to connect to a Metadata Server
    * and find the first foundation repository.
    * @param host The name of the host to connect to.
    * @param port The port the Metadata Server is listening on.
    * @param user The userID to connect to the Metadata Server.
    * @param password The password needed to connect to the Metadata Server.
    * @throws RemoteException
    * @throws MdException
    */
   public MetadataServerConnection( String host,
                                    String port,
                                    String user,
                                    String password )
   throws RemoteException, MdException
   {
      this.host = host;
      this.port = port;

      // The connection must be open before the repository lookup, which returns null while
      // workspace is null.
      workspace = Workspace.getMdFactory().getConnection();
      workspace.makeOMRConnection(host, port, user, password);

      repos = getFoundationRepository();
      // A server with no repositories is reported as a RemoteException carrying localized text.
      if ( repos == null )
      {
         ResourceBundle msg = getErrorBundle();
         String desc =  msg.getString("Error.NoRepositories.txt");
         throw new RemoteException(desc);
      }
   }

   /**
    * Use the host, port, and CMetadata object associated with the repository that finds services.
    * @param host The name of the host to connect to.
    * @param port The port the Metadata Server is listening on.
    * @throws NullPointerException if <code>repos</code> is null.
    * @param repos The object that defines that repository in the Metadata Server.
    */
   public MetadataServerConnection(String host, String port, CMetadata repos)
   {
      this.host = host;
      this.port = port;
      this.repos = repos;
      // Host and port are stored before the check. No connection is made here, so disconnect does
      // nothing for instances built this way.
      if ( repos == null )
         throw new NullPointerException();
   }

   /**
    * Disconnect the connection to the Metadata Server.
    * @throws RemoteException
    */
   public synchronized void disconnect() throws RemoteException
   {
      // A second call finds workspace null and does nothing.
      if ( workspace != null )
      {
         workspace.closeOMRConnection();
         workspace = null;
      }
   }
   
   private ResourceBundle getErrorBundle()
   {
      return ResourceBundle.getBundle(MSG);
   }

   /**
    * Returns the first repository the server lists, or null when not connected or when none exist.
    */
   protected CMetadata getFoundationRepository()
   throws MdException, RemoteException
   {
      if ( workspace == null )
         return null;

      List repositories = Workspace.getMdFactory().getOMIUtil().getRepositories();

      if ( (repositories == null) || repositories.size() == 0 )
         return null;

      return (CMetadata)repositories.get(0);
   }

   /**
    * Get the host that this connection was made with.
    */
   public String getHost() { return host; }
   
   /**
    * Get the port that this connection was made with.
    */
   public String getPort() { return port; }
   
   /**
    * Get the providers that are registered to deploy solutions in the Metadata Server
    * that this object was created against.
    * @throws MdException
    * @throws RemoteException
    * @return A java.util.List of Strings that are in the form: Host:Port
    */
   public List getRegisteredProviders() throws MdException, RemoteException
   {
      // Get the objects that might contain provider definitions.
      MdObjectStore store = Workspace.getMdFactory().createObjectStore();
      // Selects ServiceComponent objects named "Deployment Tester" within repos.
      String options = "<XMLSELECT search=\"" + "ServiceComponent[@Name='" + "Deployment Tester']\"/>";
      List trList = Workspace.getMdFactory().getOMIUtil().getMetadataObjectsSubset(
         store, repos.getFQID(), "ServiceComponent", 388, options);
      
      // Make the list of providers.  A provider is defined by the host, port pair.
      List providerList = new ArrayList(3);
      Iterator dtIter = trList.iterator();
      while ( dtIter.hasNext() )
      {
         ServiceComponent comp = (ServiceComponent)dtIter.next();
         // Every provider connection of a matching component is expected to be a TCPIPConnection;
         // any other type raises ClassCastException.
         List pcList = comp.getProviderConnections();
         Iterator pcIter = pcList.iterator();
         while ( pcIter.hasNext() )
         {
            TCPIPConnection con = (TCPIPConnection)pcIter.next();
            String provider = con.getHostName() + ":" + con.getPort();
            // Duplicates are kept, so a provider listed under two components appears twice.
            providerList.add(provider);
         }
      }
      
      // The store is disposed only after all components have been read. The returned list holds
      // plain "host:port" strings.
      store.dispose();
      return providerList;
   }
}
