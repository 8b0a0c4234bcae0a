package com.ralnoro.dpro.reporting.testing;

import com.ralnoro.dpro.contract.parser.GetTimeSpanStringNodeHandler;
import com.ralnoro.dpro.reporting.AbstractReportMaker;
import com.ralnoro.dpro.results.testing.TestSuiteResult;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The base class for testing report implementations
 *
 */
abstract class AbstractTestingReportMaker extends AbstractReportMaker {
	private static final String MSG = "com.ralnoro.dpro.reporting.testing.AbstractTestingReportMaker";
	private static final ResourceBundle msg = ResourceBundle.getBundle(MSG);	

	/**
	 * Given a test command, which may be null, return a 'pretty' formatted result
	 * which may be suitable for printing directly to a stream or adding directly
	 * to XML content.
	 * @param command The test command, which may be null
	 * @return Either the passed in command (if non-null) or a localized value indicating
	 *         the command is not available.
	 */
	protected String getPrettyCommand(String command) {
		return command != null ? command : msg.getString("NotAvailable.txt");
	}
	
	/**
	 * Prefers the suite's own time, taken as nanoseconds, over end minus start, taken as
	 * milliseconds; -1 marks an unset value. Either way the result is floored at one second, e.g.
	 * 250,000,000 ns gives 250 ms, reported as 1000 ms.
	 */
	protected String getRunTime(TestSuiteResult tsr) {
		String runTime = msg.getString("Unknown.txt");
		if (tsr.getTime() != -1) {
			long millis = tsr.getTime() / 1000000;
			millis = Math.max(1000, millis);
			runTime = GetTimeSpanStringNodeHandler.formatElapsedTime(millis);
		} else if (tsr.getStartTime() > -1 && tsr.getEndTime() > -1) {
			long millis = tsr.getEndTime() - tsr.getStartTime();
			millis = Math.max(1000, millis);
			runTime = GetTimeSpanStringNodeHandler.formatElapsedTime(millis);
		}
		return runTime;
	}
	
	protected String getString(String key) {
		String value = null;
		try {
			value = msg.getString(key);
		} catch (MissingResourceException mre) {
			// A missing key yields "!key!" rather than an exception, so a gap in the bundle shows
			// in the report instead of aborting it.
			value = "!" + key + "!";
		}
		return value;
	}

}
