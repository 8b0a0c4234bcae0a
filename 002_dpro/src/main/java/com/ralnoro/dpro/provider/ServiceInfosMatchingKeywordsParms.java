package com.ralnoro.dpro.provider;

import java.io.Serializable;

/**
 * Encapsulates parameters for the {@link Provider#getServiceInfosMatchingKeywords
 * getServiceInfosMatchingKeywords} operation.
 *
 * 
 */
public interface ServiceInfosMatchingKeywordsParms extends Serializable {
  
    /**
     * Returns the version of the client.
     *
     * @return The version of the client (to identify the version of interfaces being used to communicate with
     *         the provider); null indicates unknown.
     */
    public String getClientDPROVersion ();

  /**
   * Returns the keywords to match in services. Matching is performed in
   * a case-insensitive manner and by prefix matching the keywords to
   * the keywords array in the {@link ServiceInfo} object. An empty array indicates
   * that no keywords should be matched (see  {@link ServiceInfo#getKeywords()} for
   * the mapping of keywords in service definitions to the array elements given to 
   * this parameter). A null value indicates that all services are of interest 
   * regardless of keyword values.
   *
   * @return The keywords to match in services.
   */
  public String[] getKeywords();
    
    /**
     * Sets the client DPRO version.
     *
     * @param version The version of the client (to identify the version of interfaces being used to communicate with
     *                the provider); null indicates unknown.
     */
    public void setClientDPROVersion (String version);

  /**
   * Sets the keywords to match in services. Matching is performed in
   * a case-insensitive manner and by prefix matching the keywords to
   * the keywords array in the {@link ServiceInfo} object. An empty array indicates
   * that no keywords should be matched (see  {@link ServiceInfo#getKeywords()} for
   * the mapping of keywords in service definitions to the array elements given to 
   * this parameter). A null value indicates that all services are of interest 
   * regardless of keyword values.
   *
   * @param keywords The keywords to match in services.
   */
  public void setKeywords(String[] keywords);

}
