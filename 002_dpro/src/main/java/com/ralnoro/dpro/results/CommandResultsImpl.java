/*
 * Mutable holder for one command's outcome: it starts with only the command and an unknown time,
 * and setters fill in the return codes and the time.
 */
package com.ralnoro.dpro.results;

public class CommandResultsImpl implements CommandResults
{
	private String command;
	private String rc;
	private String expectedRC;
	private long time;

	public CommandResultsImpl(String command)
	{
		setCommand(command);
		setTime(TIME_UNKNOWN);
	}

	public String getCommand()
	{
		return command;
	}

	public String getExpectedRC()
	{
		return expectedRC;
	}

	public String getRC()
	{
		return rc;
	}

	public long getTime()
	{
		return time;
	}

	public void setCommand(String command)
	{
		// The command is the one required field, and the constructor passes through this check
		// too.
		if (command == null)
			throw new NullPointerException("command cannot be null");
		this.command = command;
	}

	public void setExpectedRC(String expectedRC)
	{
		this.expectedRC = expectedRC;
	}

	public void setRC(String rc)
	{
		this.rc = rc;
	}

	public void setTime(long time)
	{
		// Any time below -1 is clamped, so setTime(-5) stores -1 and getTime never returns less
		// than TIME_UNKNOWN.
		if (time < TIME_UNKNOWN)
			time = TIME_UNKNOWN;
		this.time = time;
	}

}
