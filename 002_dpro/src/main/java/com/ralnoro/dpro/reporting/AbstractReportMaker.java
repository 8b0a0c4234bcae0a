package com.ralnoro.dpro.reporting;

import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.results.FormattedResults;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * This class serves as the abstract superclass for various
 * ReportMaker implementations.
 */
public abstract class AbstractReportMaker implements ReportMaker
{
	/**
	 * Creates the metadata file for a report.  It should typically be called
	 * at the beginning of an implementations createReport() method.
	 * @param reportDir The directory in which to create the metadata file.
	 * @param results The FormattedResults object.
	 * @param encoding The encoding for the metadata file and report.
	 * @throws IOException
	 */
	protected void createReportMetadataFile(File reportDir, FormattedResults results, Charset encoding) throws IOException 
	{
		File f = new File(reportDir, ".dproReport");
		Properties props = new Properties();
		props.setProperty(KEY_FILE_VERSION, "1");
		DateFormat df = new SimpleDateFormat();  // Uses default locale and time zone...
		props.setProperty(KEY_DATE_CREATED, df.format(new Date()));
		props.setProperty(KEY_REPORT_TYPE, getReportType());
		props.setProperty(KEY_DPRO_SERVER, ProviderFactory.getLocalProviderName());
		props.setProperty(KEY_DPRO_VERSION, DProUtil.getLocalDPROVersion());
		props.setProperty(KEY_REPORT_ENCODING, encoding.name());
		props.setProperty(KEY_RESULTS_FILE, results.getFile().getAbsolutePath());
		String comments = "Metadata information about this DPRO report.  Do not edit.";
		
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f));
		try
		{
			// Properties.store(OutputStream, ...) writes in ISO-8859-1:
			props.store(out, comments);
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Helper method to print debugging information to System.err.
	 * @param msg The message to print.
	 */
	protected void debugPrint(String msg)
	{
		if (Boolean.getBoolean(PROPERTY_DEBUG))
		{
			msg = "[DEBUG ReportMaker]: " + msg;
			System.err.println(msg);
		}
	}
	
	/**
	 * Ensures that a valid java.nio.charset.Charset will be
	 * returned for a Charset.  If the Charset argument is null,
	 * UTF-8 will be returned as a fallback;  otherwise, the input
	 * Charset is returned.
	 * @param cs The Charset to evaluate.
	 * @return the valid charset
	 */
	protected Charset ensureValidCharset(Charset cs)
	{
		// Ensure a valid encoding is constructed in the event
		// that a null Charset is passed in:
		//
		if (cs == null)
		{
			cs = Charset.forName("UTF-8");
		}
		
		return cs;
	}
	
	/**
	 * Helper method to return number of milliseconds as seconds.
	 * @param ms The number of milliseconds.
	 * @return The number of seconds.
	 */
	public float millisToSeconds(long ms)
	{
		float seconds = Math.max(ms / 1000.0f, 0.0f);
		return seconds;
	}
}
