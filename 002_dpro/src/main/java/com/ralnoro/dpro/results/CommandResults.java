/*
 * Read-only view of one command's outcome, where TIME_UNKNOWN (-1) marks a time that was never
 * recorded.
 */
package com.ralnoro.dpro.results;

public interface CommandResults
{
	public static final long TIME_UNKNOWN = -1;

	public String getCommand();

	public String getExpectedRC();

	public String getRC();

	public long getTime();

}
