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
 * Manages the connection to a SAS Metadata Server, and provides access
 * to a specific metadata repository on that server.
 */
public class MetadataServerConnection
{
  /**
   * Creates a new instance. This opens a connection to the metadata server
   * <code>host:port</code>.
   * @param host
   * the host; this is the same value used when connecting to a context
   * using an OMA client (like SAS Management Console)
   * @param port
   * the port; same as for <code>host</code>
   * @param userid
   * the user id
   * @param password
   * the password
   * @throws RemoteException
   * if there is an RMI-related error
   * @throws MdException
   * if there is a metadata-related error
   */
  public MetadataServerConnection(String host,String port,String userid,
    String password)
    throws RemoteException,MdException
  {
    this.host = host;
    this.port = port;

    // Create the workspace here, because the metadata connection will be
    // spawned off of it.
    workspace = Workspace.getMdFactory().getConnection();
    // The connection must be open first, because getFoundationRepository() returns null while
    // workspace is null.
    workspace.makeOMRConnection(host,port,userid,password);
    // The first repository the server lists is used.
    repos = getFoundationRepository();

    if (repos == null)
    {
      String desc = getErrorBundle().getString("Error.NoRepositories.txt");
      throw new RemoteException(desc);
    }
  }

  /**
   * Creates a new instance, using an existing metadata repository.
   * @param host
   * the host
   * @param port
   * the port
   * @param repos
   * the repository
   */
  public MetadataServerConnection(String host,String port,CMetadata repos)
  {
    // This constructor never opens a connection, so workspace stays null, disconnect() does
    // nothing and getFoundationRepository() returns null. Whoever supplied repos owns its
    // connection.
    this.host = host;
    this.port = port;
    this.repos = repos;

    if (repos == null)
    {
      throw new NullPointerException();
    }
  }

  /**
   * Closes the connection opened by this object, if there is one.
   * @throws RemoteException
   * if there is an RMI error
   */
  public synchronized void disconnect()
    throws RemoteException
  {
    // A second call, or a call on an instance made with an existing repository, does nothing.
    if (workspace != null)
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
   * Returns a Foundation repository.
   * @return the metadata repository; this can be <code>null</code>
   * if this connection has already been closed
   * @throws com.ralnoro.metadata.remote.MdException
   * if there is a metadata-related error
   * @throws RemoteException
   * if there is an RMI error
   */
  protected CMetadata getFoundationRepository()
    throws MdException,RemoteException
  {
    if (workspace == null)
    {
      return null;
    }
    List repositories = Workspace.getMdFactory()
      .getOMIUtil().getRepositories();
    if (repositories == null || repositories.size() == 0)
    {
      return null;
    }

    // The order of the server's list decides which repository is chosen.
    CMetadata repos = (CMetadata)repositories.get(0);
    return repos;
  }

  /**
   * Returns the name of the host to which this object has connected.
   * @return the host
   */
  public String getHost()
  {
    return host;
  }

  /**
   * Returns the port on the server to which this object has connected.
   * @return the port
   */
  public String getPort()
  {
    return port;
  }

  /**
   * Returns the providers registered with the metadata server, as
   * <code>host:port</code> strings.
   * @return a list of all provider names registered with the metadata server
   * @throws com.ralnoro.metadata.remote.MdException
   * if a metadata-related error occurs
   * @throws RemoteException
   * if an RMI error occurs
   */
  public List getRegisteredProviders()
    throws MdException,RemoteException
  {
    MdObjectStore store = Workspace.getMdFactory().createObjectStore();
    // Limits the query to ServiceComponent objects named 'Deployment Tester'.
    String options = "<XMLSELECT search=\"ServiceComponent[@Name='Deployment Tester']\"/>";
    List trList = Workspace.getMdFactory().getOMIUtil()
      .getMetadataObjectsSubset(store,repos.getFQID(),"ServiceComponent",
      388,options);
    // The initial capacity of 3 only affects sizing; the list grows as needed.
    List providerList = new ArrayList(3);

    ServiceComponent comp;
    List pcList;
    TCPIPConnection con;
    String provider;
    Iterator dtIter = trList.iterator();
    while (dtIter.hasNext())
    {
      comp = (ServiceComponent)dtIter.next();
      pcList = comp.getProviderConnections();
      Iterator pcIter = pcList.iterator();
      while (pcIter.hasNext())
      {
        // Every provider connection is cast to TCPIPConnection; any other kind throws
        // ClassCastException.
        con = (TCPIPConnection)pcIter.next();
        provider = (new StringBuffer())
        .append(con.getHostName())
        .append(":")
        .append(con.getPort())
        .toString();
        providerList.add(provider);
      }
    }

    // The results are already held as plain strings, so the store can be released before
    // returning.
    store.dispose();
    return providerList;
  }

  private String host;
  private String port;
  private CMetadata repos;
  /**
   * null after disconnect() and for instances created from an existing repository.
   */
  private MdOMRConnection workspace;

  private static final String MSG =
    "com.ralnoro.dpro.common.MetadataServerConnection";
}
