package com.ralnoro.dpro.common;

import java.io.Serializable;

/**
 * A simple implementation of {@link FilterSet}. Note that this class cannot
 * be used by multiple threads simultaneously if mutator methods are being called.
 * Attempting to do so will lead to undefined behavior, possibly (though not
 * necessarily) exceptions.
 */
public class FilterSetImpl implements FilterSet,Serializable
{
  /**
   * Creates a new instance, using "@" for both the begin and end token delimiters.
   */
  public FilterSetImpl()
  {
    // With the default delimiters a token is written as @NAME@.
    setBeginToken(DEFAULT_TOKEN_DELIMITER);
    setEndToken(DEFAULT_TOKEN_DELIMITER);
    // Starts as an empty array, not null, so getFilterCount() is 0 and FilterSetUtil's loops need
    // no null check.
    filters = new Filter[0];
  }

  /**
   * Adds a new filter.
   * @param token
   * the name of the token
   * @param value
   * the value to be used in place of any instances of the token contained
   * in a string to which this filter set is applied
   */
  public void addFilter(String token,String value)
  {
    // The array grows by one on each call and keeps insertion order. Duplicate tokens are allowed;
    // FilterSetUtil uses the first filter whose token matches.
    Filter[] temp = new Filter[filters.length+1];
    System.arraycopy(filters,0,temp,0,filters.length);
    temp[temp.length-1] = new FilterImpl(token,value);
    filters = temp;
  } // addFilter(String,String)

  /**
   * {@inheritDoc}
   */
  public String getBeginToken()
  {
    return beginToken;
  }

  /**
   * {@inheritDoc}
   */
  public String getEndToken()
  {
    return endToken;
  }

  /**
   * {@inheritDoc}
   */
  public Filter getFilter(int index)
  {
    // An index outside 0..getFilterCount()-1 throws ArrayIndexOutOfBoundsException.
    return filters[index];
  }

  /**
   * {@inheritDoc}
   */
  public int getFilterCount()
  {
    return filters.length;
  }

  /**
   * Sets the beginning delimiter of a token to be replaced. The end of a token
   * is marked by the end delimiter.
   * @param delimiter
   * the beginning delimiter
   * @see #setEndToken(String)
   */
  public void setBeginToken(String delimiter)
  {
    // Must not be null when the set is applied, since FilterSetUtil calls length() on it.
    beginToken = delimiter;
  }

  /**
   * Sets the end delimiter of a token to be replaced. The beginning of a token
   * is marked by the beginning delimiter.
   * @param delimiter
   * the end delimiter
   * @see #setBeginToken(String)
   */
  public void setEndToken(String delimiter)
  {
    endToken = delimiter;
  }

  /**
   * A simple filter.
   */
  static class FilterImpl implements FilterSet.Filter,Serializable
  {
    /**
     * Creates a new instance.
     * @param token
     * the name of the token in the strings to be filtered
     * @param value
     * the value to be substituted for instances of the token
     */
    public FilterImpl(String token,String value)
    {
      setToken(token);
      setValue(value);
    }

    /**
     * {@inheritDoc}
     */
    public String getToken()
    {
      return token;
    }

    /**
     * {@inheritDoc}
     */
    public String getValue()
    {
      return value;
    }

    /**
     * Sets the name of the token.
     * @param token
     * the name of the token
     */
    public void setToken(String token)
    {
      this.token = token;
    }

    /**
     * Sets the value.
     * @param value
     * the value to be substituted in place of any occurrences of the token
     */
    public void setValue(String value)
    {
      this.value = value;
    }

    private String token;
    private String value;
    private static final long serialVersionUID = 1L;
  } // class FilterImpl

  private String beginToken;
  private String endToken;
  private Filter[] filters;

  private static final String DEFAULT_TOKEN_DELIMITER = "@";

  private static final long serialVersionUID = 1L;
}
