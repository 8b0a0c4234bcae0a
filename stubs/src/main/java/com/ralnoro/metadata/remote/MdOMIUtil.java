// Stand-in for the vendor metadata API's query object (MdFactory.getOMIUtil()).
// It serves one in-memory repository. The repository holds one "Deployment Tester"
// ServiceComponent per DPRO provider named in the system property
// dpro.stub.providers, a comma-separated host:port list (default localhost:1099).
package com.ralnoro.metadata.remote;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Queries on the in-memory metadata server.
 */
public class MdOMIUtil
{
   /** The system property that lists the DPRO providers' host:port. */
   public static final String PROPERTY_PROVIDERS = "dpro.stub.providers";

   private static final String DEFAULT_PROVIDERS = "localhost:1099";

   private static final CMetadata REPOSITORY = new CMetadata("A0000001.A5DPRO00");

   // search="Type" or search="Type[@Name='name']" in an XMLSELECT option
   private static final Pattern SEARCH = Pattern.compile(
      "search=\"([^\"\\[]*)(?:\\[@Name='([^']*)'\\])?\"");

   /**
    * @return the repositories of the server: a List of CMetadata.
    */
   public List getRepositories()
   {
      List list = new ArrayList(1);
      list.add(REPOSITORY);
      return list;
   }

   /**
    * Read the objects of a type from a repository into a store.
    * @param store The store the objects are read into.
    * @param reposFQID The repository's fully qualified id.
    * @param type The metadata type, e.g. "ServiceComponent".
    * @param flags The request's flags; the in-memory server always returns
    * the whole objects, so they change nothing.
    * @param options The request's options; an XMLSELECT search on the name
    * is applied.
    * @return the matching objects.
    */
   public List getMetadataObjectsSubset(MdObjectStore store, String reposFQID,
                                        String type, int flags, String options)
   throws MdException
   {
      if ( !REPOSITORY.getFQID().equals(reposFQID) )
         throw new MdException("No repository with the id " + reposFQID);

      String name = null;
      if ( options != null )
      {
         Matcher m = SEARCH.matcher(options);
         if ( m.find() )
            name = m.group(2);
      }

      List result = new ArrayList();
      List objects = getObjects();
      for ( int i = 0; i < objects.size(); i++ )
      {
         Root object = (Root)objects.get(i);
         if ( !object.getClass().getSimpleName().equals(type) )
            continue;
         if ( name != null && !name.equals(((ServiceComponent)object).getName()) )
            continue;
         store.add(object);
         result.add(object);
      }
      return result;
   }

   /**
    * The objects of the repository, built from the providers' setting.
    */
   private List getObjects() throws MdException
   {
      List objects = new ArrayList();
      String[] entries = System.getProperty(PROPERTY_PROVIDERS, DEFAULT_PROVIDERS).split(",");
      for ( int i = 0; i < entries.length; i++ )
      {
         String entry = entries[i].trim();
         if ( entry.length() == 0 )
            continue;
         int colon = entry.lastIndexOf(':');
         if ( colon <= 0 || colon == entry.length() - 1 )
            throw new MdException(PROPERTY_PROVIDERS + ": not host:port: " + entry);
         List connections = new ArrayList(1);
         connections.add(new TCPIPConnection(entry.substring(0, colon), entry.substring(colon + 1)));
         objects.add(new ServiceComponent("Deployment Tester", connections));
      }
      return objects;
   }
}
