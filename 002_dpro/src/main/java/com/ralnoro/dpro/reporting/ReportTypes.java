package com.ralnoro.dpro.reporting;

/**
 * Provides an official list of the supported compile time Report Types,
 * so that Client and Provider compilations see the same Report-type constants.
 *
 */
public interface ReportTypes 
{
	/** Used for _text reports: */
	static final String REPORT_TYPE_TEXT = "_text";
	/** Used for _html reports: */
	static final String REPORT_TYPE_HTML = "_html";
}
