package com.ralnoro.dpro.provider;

import com.ralnoro.dpro.common.DProUtil;

import java.io.Serializable;

/**
 * Provides a simple implementation of the {@link StoredContractInfosMatchingKeywordsParms} interface.
 *
 */
public class StoredContractInfosMatchingKeywordsParmsImpl implements
    StoredContractInfosMatchingKeywordsParms, Serializable {

  private String[] keywords;
    private String clientVersion;

  private static final long serialVersionUID = 1L;

  /**
   * Creates a new StoredContractInfosMatchingKeywordsParmsImpl object.
   */
  public StoredContractInfosMatchingKeywordsParmsImpl() {
    // Keywords stay null until set, and null means all contracts are of interest.
    super();
  }

  /**
   * Creates a new StoredContractInfosMatchingKeywordsParmsImpl object.
   * 
   * @param keywords The keywords to match in contracts.
   */
  public StoredContractInfosMatchingKeywordsParmsImpl(String[] keywords) {
    super();
    setKeywords(keywords);
  }

    /**
     * Returns the version of the client.
     *
     * @return The version of the client; null indicates unknown.
     */
    public String getClientDPROVersion () {
        return clientVersion;
    }

  /**
   * @return Returns a copy of the keywords.
   */
  public String[] getKeywords() {
    // Callers receive a copy, so changes to the returned array do not reach the stored keywords.
    return DProUtil.cloneStringArray(keywords);
  }

    /**
     * @param clientVersion The client version
     */
    public void setClientDPROVersion (String clientVersion) {
        this.clientVersion = clientVersion;
    }

  /**
   * @param keywords The keywords to set; they are copied.
   */
  public void setKeywords(String[] keywords) {
    // Null is kept distinct from an empty array: null matches all contracts, empty matches none.
    // The copy keeps later changes to the caller's array out.
    if ( keywords == null )
      this.keywords = null;
    else {
       int count = keywords.length;
       this.keywords = new String[count];
       for ( int i=0; i < count; ++i ) {
           this.keywords[i] = keywords[i];
       }
    }
  }

}
