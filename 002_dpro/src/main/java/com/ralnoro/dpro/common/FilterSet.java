package com.ralnoro.dpro.common;

import java.io.Serializable;

/**
 * Represents a set of tokens/values that will be replaced in a file. Each token is the search string, and each value is
 * the replacement value.
 * <P>
 * Each token is surrounded by a begin and end string (defaults are "@" and "@"), so if you used:
 * 
 * <pre>
 * FilterSetImpl fs = new FilterSetImpl();
 * fs.addFilter(&quot;java.home&quot;, &quot;C:\java&quot;);
 * 
 * Then all instances of &quot;@java.home@&quot; would be replaced with 'C:\java'.
 * </pre>
 * 
 * </P>
 * 
 * @see com.ralnoro.dpro.common.FilterSet.Filter
 */
public interface FilterSet extends Serializable
{

	/**
	 * Gets the begin token. Text that matches this exactly is handled as the start of a potential filter entry.
	 * 
	 * @return the start of a search/replace token
	 */
	public String getBeginToken();

	/**
	 * Gets the end token. Text that matches this exactly is handled as the end of a potential filter entry.
	 * 
	 * @return the end of a search/replace token
	 */
	public String getEndToken();

	/**
	 * Gets the filter defined at the specified index.
	 * 
	 * @param index the index in the filterset
	 * 
	 * @return the filter at the index
	 */
	Filter getFilter(int index);

	/**
	 * Gets the number of filters in this set.
	 * 
	 * @return the number of filters.
	 */
	int getFilterCount();

	/**
	 * Represents one token/value filter pair.
	 * 
	 * @see com.ralnoro.dpro.common.FilterSet
	 */
	public interface Filter extends Serializable
	{

		/**
		 * Gets the token value that should be replaced during a mapping operation.
		 * 
		 * @return the token value to replace
		 */
		public String getToken();

		/**
		 * Gets the value that the token maps to during a mapping operation.
		 * 
		 * @return the value the token maps to
		 */
		public String getValue();
	}
}
