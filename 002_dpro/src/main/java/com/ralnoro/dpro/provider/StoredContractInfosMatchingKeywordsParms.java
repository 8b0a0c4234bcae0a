package com.ralnoro.dpro.provider;

import java.io.Serializable;

/**
 * Encapsulates parameters for the {@link Provider#getStoredContractInfosMatchingKeywords
 * getStoredContractInfosMatchingKeywords} operation.
 *
 * 
 */
public interface StoredContractInfosMatchingKeywordsParms extends Serializable {
  
    /**
     * Returns the version of the client.
     *
     * @return The version of the client (to identify the version of interfaces being used to communicate with
     *         the provider); null indicates unknown.
     */
    public String getClientDPROVersion ();

  /**
   * Returns the keywords to match in contracts. Matching is performed in
   * a case-insensitive manner and by prefix matching the keywords to
   * the Keywords array in the ContractInfo object. An empty array indicates
   * that no keywords should be matched. A null value indicates
   * that all contracts are 
   * of interest without regard for keyword values.
   *
   * @return The keywords to match in contracts.
   */
  public String[] getKeywords ();
    
    /**
     * Sets the client DPRO version.
     *
     * @param version The version of the client (to identify the version of interfaces being used to communicate with
     *                the provider); null indicates unknown.
     */
    public void setClientDPROVersion (String version);

  /**
   * Sets the keywords to match in contracts. Matching is performed in
   * a case-insensitive manner and by prefix matching the keywords to
   * the Keywords array in the ContractInfo object. An empty array indicates
   * that no keywords should be matched. A null value indicates
   * that all contracts are 
   * of interest without regard for keyword values.
   *
   * @param keywords The keywords to match in contracts.
   */
  public void setKeywords (String[] keywords);
}
