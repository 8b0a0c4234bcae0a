package com.ralnoro.dpro.reporting;

import com.ralnoro.dpro.reporting.processflow.ProcessFlowTextReportMaker;
import com.ralnoro.dpro.reporting.testing.TestingHtmlReportMaker;
import com.ralnoro.dpro.reporting.testing.TestingTextReportMaker;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates ReportMaker instances and contains the methods used to initialize
 * the instances.  Instances are returned based on the results type and the
 * type of report that will be produced by the ReportMaker.
 *
 */
public class ReportMakerFactory
{
    //
    // Define a map of other maps.  The outer map matches results types to report
    // types, and in turn each report type in the inner map is matched to a
    // ReportMaker object
    //
    private Map     resultsTypeMap = new HashMap();

    /**
     * The singleton is built eagerly at class initialization, so every caller shares the same
     * ReportMaker instances.
     */
    private static final ReportMakerFactory INSTANCE = new ReportMakerFactory();

    protected ReportMakerFactory()
    {
        loadDefaultReportMakers();
    }

    public static ReportMakerFactory getInstance()
    {
        return INSTANCE;
    }

    /**
     * Returns a valid ReportMaker instance that can generate the specified type
     * of report for the specified type of results.  If a ReportMaker cannot be
     * found that can produce the specified report, then null is returned.
     */
    public ReportMaker getReportMaker( String resultsType,
                                       String reportType )
    {
        ReportMaker     rm = null;
        Map             resultTypeToMakerMap;

        // An unknown resultsType or reportType yields null rather than an exception.
        resultTypeToMakerMap = (Map)resultsTypeMap.get( resultsType );
        if ( resultTypeToMakerMap != null )
        {
            rm = (ReportMaker)resultTypeToMakerMap.get( reportType );
        }

        return rm;
    }

    /**
     * Initializes all known/supported report makers and adds them to the map of
     * ReportMakers.
     */
    protected void loadDefaultReportMakers()
    {
        ReportMaker rm;

        // Process flow
            Map processFlowMap = new HashMap();
            // "processFlow" and "tests" are the resultsType keys that getReportMaker callers must
            // pass.
            resultsTypeMap.put( "processFlow", processFlowMap );

            rm = new ProcessFlowTextReportMaker();
            // Makers are keyed by their own getReportType(), so two makers with the same type in
            // one inner map would replace each other. Both the process flow and testing text
            // makers use "_text", but they live in separate inner maps.
            processFlowMap.put( rm.getReportType(), rm );

        // Testing
            Map testingMap = new HashMap();
            resultsTypeMap.put( "tests", testingMap );

            rm = new TestingTextReportMaker();
            testingMap.put( rm.getReportType(), rm );

            rm = new TestingHtmlReportMaker();
            testingMap.put( rm.getReportType(), rm );
    }

}
