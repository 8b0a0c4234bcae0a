package com.ralnoro.dpro.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * A helper class with static methods for performing operations on {@link FilterSet} objects.
 */
public class FilterSetUtil
{

	/**
	 * Default constructor is private, since all methods are static.
	 */
	private FilterSetUtil()
	{
		// do nothing
	}

	/**
	 * Copies each line of the input to the output, replacing the tokens of the given filter sets with their values.
	 * 
	 * @param in the text to filter
	 * @param out where the filtered lines are written
	 * @param filterSets the filter sets to apply, or null
	 * 
	 * @throws IOException if the input can't be read
	 */
	public static void applyFilters(BufferedReader in, PrintWriter out, FilterSet[] filterSets) throws IOException
	{
		// With null filter sets, every line is still copied and given a line separator.
		int fsCount = filterSets == null ? 0 : filterSets.length;

		String line = null;
		while ((line = in.readLine()) != null)
		{
			for (int i = 0; i < fsCount; i++)
			{
				FilterSet fs = filterSets[i];
				int filterCount = fs.getFilterCount();
				String beg = fs.getBeginToken();
				int begLen = beg.length();
				String end = fs.getEndToken();

				int index = 0;
				// Tokens are matched within one line; a token split across a line break is never
				// replaced.
				while ((index = line.indexOf(beg, index)) > -1)
				{
					int endPos = line.indexOf(end, index + begLen);
					if (endPos == -1)
					{
						break;
					}

					String temp = line.substring(index + begLen, endPos);

					boolean replaced = false;
					for (int j = 0; j < filterCount; j++)
					{
						FilterSet.Filter f = fs.getFilter(j);
						if (f.getToken().equals(temp))
						{
							line = line.substring(0, index) + f.getValue() +
								line.substring(endPos + end.length());
							// Continue right after the inserted value
							index += f.getValue().length();
							replaced = true;
							break;
						}
					}

					// If we didn't replace anything, move past this range.
					if (!replaced)
					{
						// Skips only the begin token, so its end can start the next candidate: in
						// "@foo@bar@", an unknown "foo" leads to trying "bar".
						index += begLen;
					}
				}
			}
			
			// println adds the platform separator after every line, including the last.
			out.println(line);
		}
	}
}
