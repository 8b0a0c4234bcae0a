// Stand-in for the vendor metadata API's com.ralnoro.metadata.remote.CMetadata,
// the object that stands for a repository on the metadata server.
package com.ralnoro.metadata.remote;

/**
 * A repository of the in-memory metadata stand-in.
 */
public class CMetadata implements Root
{
   private final String fqid;

   public CMetadata(String fqid)
   {
      this.fqid = fqid;
   }

   /**
    * @return the repository's fully qualified id.
    */
   public String getFQID()
   {
      return fqid;
   }
}
