package com.ralnoro.dpro.formatter.standard;

/**
 * Formatter for Workspace Job Services.
 */
public class WorkspaceJobResultsFormatter extends ServiceResultsFormatter 
{
	/*
	 * Override the getType method so the results 
	 * are categorized as a Workspace Job Service.
	 */
	@Override
	protected String getType()
	{
		// Only the type label differs; all formatting is inherited.
		return "Workspace Server job";
	}
}
