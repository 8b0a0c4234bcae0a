package com.ralnoro.dpro.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;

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
public class FilterSetImpl implements FilterSet, Serializable
{

	private String beginToken;
	private String endToken;

	/**
	 * Kept in insertion order; applyFilters takes the first filter whose token matches, so an
	 * earlier duplicate token wins.
	 */
	private FilterSet.Filter[] filters;

	private static final String DEFAULT_TOKEN_DELIMITER = "@";

	private static final long serialVersionUID = 1L;

	/**
	 * Creates an empty filter set.
	 */
	public FilterSetImpl()
	{
		setBeginToken(DEFAULT_TOKEN_DELIMITER);
		setEndToken(DEFAULT_TOKEN_DELIMITER);
		// An empty array rather than null, so getFilterCount returns 0 and loops need no null
		// check.
		filters = new FilterSet.Filter[0];
	}

	/**
	 * Adds a new filter to this set of filters.
	 * 
	 * @param token the token to search for, without the begin and end tokens
	 * @param value the text to substitute for the token
	 */
	public void addFilter(String token, String value)
	{
		// Each add copies the array; duplicate tokens are not rejected.
		FilterSet.Filter[] temp = new FilterSet.Filter[filters.length + 1];
		System.arraycopy(filters, 0, temp, 0, filters.length);
		temp[temp.length - 1] = new FilterImpl(token, value);
		filters = temp;
	}

	/**
	 * Gets the begin token. Text that matches this exactly is handled as the start of a potential filter entry.
	 * 
	 * @return the start of a search/replace token
	 */
	public String getBeginToken()
	{
		return beginToken;
	}

	/**
	 * Gets the end token. Text that matches this exactly is handled as the end of a potential filter entry.
	 * 
	 * @return the end of a search/replace token
	 */
	public String getEndToken()
	{
		return endToken;
	}

	/**
	 * Gets the filter defined at the specified index.
	 * 
	 * @param index the index in the filterset
	 * 
	 * @return the filter at the index
	 */
	public FilterSet.Filter getFilter(int index)
	{
		return filters[index];
	}

	/**
	 * Gets the number of filters in this set.
	 * 
	 * @return the number of filters.
	 */
	public int getFilterCount()
	{
		return filters.length;
	}

	/**
	 * Applies this filter set to the values of its own filters, repeatedly, until no value changes anymore.
	 * 
	 * @throws IOException if the values can't be filtered or reference each other cyclically
	 */
	public void recurse() throws IOException
	{
		int count = getFilterCount();
		// Apply this filter set to its own values, so values can reference other tokens.
		FilterSet[] filterSets = new FilterSet[] { this };

		// If we see that we modified any text, we need to run through all the mappings again, in case items
		// were dependent on each other.
		boolean modified;
		int passes = 0;
		do
		{
			modified = false;
			for (int i = 0; i < count; i++)
			{
				FilterSet.Filter filter = getFilter(i);
				// Filters a single value through this same set, so values can refer to other
				// tokens.
				BufferedReader r = new BufferedReader(new StringReader(filter.getValue()));
				StringWriter sw = new StringWriter();
				PrintWriter w = new PrintWriter(sw);
				// Now just resolve the string for the nested value.
				FilterSetUtil.applyFilters(r, w, filterSets);
				String result = sw.toString();
				// FilterSetUtil#applyFilters() adds a line separator to the end of each line.
				// Remove it before we compare or set the value.
				if (result.endsWith("\r\n"))
				{
					// readLine splits on line breaks, so any line break inside a value comes back
					// as println's platform separator.
					result = result.substring(0, result.length() - 2);
				}
				else if (result.endsWith("\n"))
				{
					result = result.substring(0, result.length() - 1);
				}

				if (!result.equals(filter.getValue()))
				{
					// The cast holds because addFilter is the only way filters are added and it
					// always creates FilterImpl.
					modified = true;
					((FilterImpl) filter).setValue(result);
				}
			}
		}
		while (modified && ++passes <= count);
		if (modified)
		{
			// Reached only when the final allowed pass still changed a value.
			throw new IOException("Filter values reference each other cyclically");
		}
	}

	/**
	 * Sets the begin token that marks the start of a token to replace.
	 * 
	 * @param beginToken the String that should be looked for when trying to find a match
	 */
	public void setBeginToken(String beginToken)
	{
		this.beginToken = beginToken;
	}

	/**
	 * Sets the end token that marks the end of a token to replace.
	 * 
	 * @param endToken the String that should be looked for when trying to find a match
	 */
	public void setEndToken(String endToken)
	{
		this.endToken = endToken;
	}

	/**
	 * Mutable so recurse() can rewrite values in place.
	 */
	static class FilterImpl implements FilterSet.Filter, Serializable
	{

		private String token;
		private String value;

		private static final long serialVersionUID = 1L;

		public FilterImpl(String token, String value)
		{
			setToken(token);
			setValue(value);
		}

		public String getToken()
		{
			return token;
		}

		public String getValue()
		{
			return value;
		}

		public void setToken(String token)
		{
			this.token = token;
		}

		public void setValue(String value)
		{
			this.value = value;
		}
	}
}
