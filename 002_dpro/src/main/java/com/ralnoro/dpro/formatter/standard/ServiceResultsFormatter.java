/*
 * Builds a suite with one test from the log of a service run and hands it to the formatter writer.
 * doFormatImpl first makes the service log available in the container directory and reads it into
 * ServiceResults. It then derives the suite and test names and classifies the return code as pass,
 * warning or failure using the passingRCs and warningRCs parameters. Finally it attaches the run's
 * output files, stdout and stderr, and writes the suite. getType supplies the suite's label, and
 * WorkspaceJobResultsFormatter overrides only that label.
 */
package com.ralnoro.dpro.formatter.standard;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.common.DProUtil;
import com.ralnoro.dpro.common.FileList;
import com.ralnoro.dpro.common.FileListImpl;
import com.ralnoro.dpro.common.RCRules;
import com.ralnoro.dpro.common.ServiceFailedException;
import com.ralnoro.dpro.formatter.FormatterWriter;
import com.ralnoro.dpro.provider.Provider;
import com.ralnoro.dpro.provider.ProviderFactory;
import com.ralnoro.dpro.results.testing.AssociatedFile;
import com.ralnoro.dpro.results.testing.TestResult;
import com.ralnoro.dpro.results.testing.TestResultsReportInfo;
import com.ralnoro.dpro.results.testing.TestSuiteResult;
import com.ralnoro.dpro.service.Service;
import com.ralnoro.dpro.service.ServiceInfo;
import com.ralnoro.dpro.service.ServiceResults;
import com.ralnoro.dpro.service.ServiceResultsLogger;
import com.ralnoro.dpro.service.ServiceResultsLoggerFactory;
import com.ralnoro.dpro.service.standard.Copy;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Formatter for service results logs.
 */
public class ServiceResultsFormatter extends DefaultResultsFormatter {
	
	// Names for the formatter parameters
	public static final String PARAM_PASSING_RCS = "passingRCs";
	/**
	 * This is the prefix for per-RC description parameters; getResultDescription appends the
	 * decimal return code, so RC 8 looks up resultDescriptionForRC_8.
	 */
	public static final String PARAM_RESULT_DESC_PREFIX = "resultDescriptionForRC_";
	public static final String PARAM_WARNING_RCS = "warningRCs";
	public static final String PARAM_SERVICE_LOG = "serviceLog";
	public static final String PARAM_TEST_NAME = "testName";
	public static final String PARAM_TEST_DESC = "testDescription";
	public static final String PARAM_TEST_SUITE_NAME = "testSuiteName";
	public static final String PARAM_TEST_SUITE_DESC = "testSuiteDescription";

	private static final String MSG = ServiceResultsFormatter.class.getName ();
	
	/** Messages and text */
	private final static ResourceBundle msg = ResourceBundle.getBundle (MSG);
	
	protected FileListImpl doFormatImpl (Service s, ContainerContext container,
            ContainerContext toFormat, String[] filesToFormat, List fcsToFormat, FormatterWriter w, 
            Map params) throws ServiceFailedException

	{
		String serviceLog = getStringParam (params, PARAM_SERVICE_LOG);
		File localServiceLog = null;
		try {
			serviceLog = toFormat.getAbsoluteFilePath (serviceLog);
			// When the log's context is the container itself, the log is read in place. Otherwise
			// it is copied into the container directory under its own file name, which overwrites
			// any file of that name already there.
			if (container.equals (toFormat))
			{
				localServiceLog = new File(serviceLog);
			}
			else
			{
				File fromFile = new File (serviceLog);
				localServiceLog = new File (container.getDirectory(), fromFile.getName ());
				String providerName = toFormat.getProviderName ();
				// A local provider gets a plain file copy; any other provider is looked up by name
				// and the file is pulled from it.
				if (ProviderFactory.isLocalProvider (providerName))
				{
					Copy.copyLocal (localServiceLog, fromFile, false);
				} 
				else
				{
					Provider p = ProviderFactory.getProvider (providerName);
					Copy.copyFromRemote (localServiceLog, p, fromFile.getAbsolutePath(), false);				
				}				
			}
		} catch (Exception e) {
			// Failures in resolving or copying end here. The message shows the resolved path if
			// resolution succeeded, and the raw parameter value otherwise.
			String key = "Error.CopyingServiceLog.fmt.txt";
			String desc = DProUtil.formatString(msg, key,s.getName (), serviceLog);
			throw new ServiceFailedException (desc, e);
		}
		
		// Nothing is added to this list before it is returned, so the caller receives it without
		// entries.
		FileListImpl fileList = new FileListImpl (container.getDirectory (), container.getProviderName (), null);

		ServiceResults oldResults = null;
		// Read the results from the local copy of the service log
		try {
			ServiceResultsLoggerFactory srlf = ServiceResultsLoggerFactory.getInstance ();
			ServiceResultsLogger srl = srlf.createServiceResultsLogger ();
			// The log is always read from the local path, whether it was copied or used in place.
			oldResults = srl.read (localServiceLog.getAbsolutePath ());

		} catch (Exception e) {
			String key = "Error.ReadingServiceLog.fmt.txt";
			String desc = DProUtil.formatString(msg, key,s.getName(), e.getMessage ());
			throw new ServiceFailedException (desc, e);
		}
		
		// Get the properties of the service that was run
		ServiceInfo oldServiceInfo = oldResults.getServiceInfo ();


		/* -----------------------------------------------
		 * Get the return code
		 * ----------------------------------------------- */
		int oldRC = oldResults.getReturnCode ();

		// Now do the actual formatting
		try { 
			/* -----------------------------------------------
			 * Get a testSuiteName; if none was specified, use
			 * testName.  If that is also unspecified, use the
			 * name from the service info
			 * ----------------------------------------------- */
			String testSuiteName = (String)params.get (PARAM_TEST_SUITE_NAME);
			String testName = (String)params.get (PARAM_TEST_NAME);

			debugPrint ("... testSuiteName: "+testSuiteName);
			debugPrint ("... testName:      "+testName);
			
			// Name fallback: testSuiteName, then testName, then the service's name. For example,
			// if only testName="smoke" is given, both the suite and the test are named smoke.
			if (testSuiteName == null)
			{
				testSuiteName = testName;
				if (testSuiteName == null)
					testSuiteName = oldServiceInfo.getName();
			}
			
			String desc = (String)params.get(PARAM_TEST_SUITE_DESC);
			// The host recorded in the service info becomes the suite's provider.
			String provider = oldServiceInfo.getHost();
			TestSuiteResult result = new TestSuiteResult(testSuiteName, desc, provider);
			// Subclasses override getType to relabel the suite.
			result.setType (getType ());
			result.setTime (oldResults.getTime ());
			
			// Save the command, if available
			String command = oldServiceInfo.getCommand ();
			if (command != null)
			{
				result.setCommand (command);
			}

			/* -----------------------------------------------
			 * Construct a test result from this information
			 * ----------------------------------------------- */
			if (testName == null)
				testName = oldServiceInfo.getName();
			TestResult testRes = new TestResult(testName);
			desc = (String)params.get(PARAM_TEST_DESC);
			if(desc != null)
			{
				testRes.setDescription(desc);
			}
			testRes.setTime (oldResults.getTime ());
			// The return code is stored as text; oldRC + "" gives its decimal string.
			testRes.setRC (oldRC + "");

			/* -----------------------------------------------
			 * Get the associated rc rules and determine the
			 * results of the test
			 * ----------------------------------------------- */
			String passingRCs = (String)params.get(PARAM_PASSING_RCS);
			String warningRCs= (String)params.get(PARAM_WARNING_RCS);
			
			debugPrint ("... passingRCs: "+passingRCs);
			debugPrint ("... warningRCs: "+warningRCs);
			
			RCRules rcRules = RCRules.create (passingRCs, null);
			// The passing rules are recorded on the test even when the warning rules decide the
			// result.
			testRes.setExpectedRCs (rcRules.getRuleString());

			boolean set = false;
			// Warning rules are checked first and take precedence: an RC they accept becomes a
			// warning (4) even if the passing rules would also accept it, and set makes sure the
			// pass/fail branch is skipped.
			if(warningRCs != null) {
				//there is a warning
				RCRules warningRules = RCRules.create(warningRCs, null);
				testRes.setWarningRCs(warningRules.getRuleString());
				if(!warningRules.isUnexpectedRC(oldRC)){
					// warning result
					testRes.setResult(4);
					String resultDesc = getResultDescription (params, oldRC);
					testRes.setResultDescription(resultDesc);
					set = true;	
				}
			}
			// Without warningRCs, or when the RC falls outside them, the passing rules alone
			// choose failure (1) or pass (0). Only warnings and failures receive a result
			// description.
			if(!set) {
				if (rcRules.isUnexpectedRC (oldRC)) 
				{
					// failed result
					testRes.setResult(1);
					String resultDesc = getResultDescription (params, oldRC);
					testRes.setResultDescription(resultDesc);
				} 
				else 
				{
					// passed result
					testRes.setResult (0);
				}
			}
			/*
			 * Add the associated files from the service results
			 */
			FileList outputFiles = oldResults.getOutputFiles ();
			// A null list of output files counts as no files.
			int count = outputFiles == null ? 0 : outputFiles.getSize ();
			for (int i=0 ; i < count ; ++i) 
			{
				String outputFile = outputFiles.get (i);
				// Each file is recorded by its path alone. It is marked as relative to the results
				// output and is kept only if present in the results.
				AssociatedFile file = new AssociatedFile (null, null, outputFile);
				file.setLocationRelativeToResultsOutput(true);
				file.setOnlyIfInResults (true);
				testRes.addAssociatedFile (file);
			}
			
			result.setStdout (oldResults.getStdout ());
			result.setStderr (oldResults.getStderr ());

			/*
			 * Add the test result to the suite, set the Report Info and write the result suite out
			 */
			result.addTestResult (testRes);
			result.setReportInfo (new TestResultsReportInfo ());
			w.write (result);

		} catch (Exception e) {
			// Errors anywhere in building or writing the suite, including from the writer, are
			// reported under one message that names the service; a missing exception message falls
			// back to toString.
			String key = "Error.WritingOutput.fmt.txt";
			String text = e.getMessage ();
			if (text == null)
				text = e.toString ();
			String desc = DProUtil.formatString(msg, key,s.getName(), text);
			throw new ServiceFailedException (desc, e);
		}
		
		return fileList;

	}
	
	/**
	 * Returns the description parameter for this RC, or the bundle's generic
	 * unexpected-return-code text when no such parameter was given.
	 */
	private String getResultDescription (Map params, int rc) 
	{
		String param = PARAM_RESULT_DESC_PREFIX + rc;
		String resultDesc = (String)params.get (param);
		if (resultDesc == null)
		{
			resultDesc = msg.getString ("UnexpectedReturnCode.txt");
		}
		return resultDesc;
	}

	
	/**
	 * This is the category label stored on the suite.
	 */
	protected String getType()
	{
		return "Single Service";
	}
}
