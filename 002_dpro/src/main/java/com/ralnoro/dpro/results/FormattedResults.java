package com.ralnoro.dpro.results;

import java.io.File;

/**
 * A FormattedResults object associates a Results ID with a file containing the formatted results. The
 * FormattedResults is completed when {@link #end()} is called.
 */
public interface FormattedResults {
	/**
	 * Appends the specified XML to this Results.
	 * 
	 * @param xml
	 *            The XML to append.
	 */
	public void append(String xml);

	/**
	 * Ends this Results.
	 * 
	 */
	public void end();

	/**
	 * Returns the directory in which this FormattedResults's results are (or will be) stored.
	 * 
	 * @return The directory in which the results are.
	 */
	public File getDirectory();

	/**
	 * The XML file receiving appended results. Its parent is the directory returned by
	 * getDirectory().
	 */
	public File getFile();
	
	/**
	 * Returns <tt>true</tt> if and only if this FormattedResults has had <tt>end()</tt> called upon it.
	 * 
	 * @return Whether this Results has completed.
	 */
	public boolean getHasCompleted();

	/**
	 * The ID passed in when the results were started. It forms part of the tracking key and the
	 * file names.
	 */
	public String getResultsID();
}
