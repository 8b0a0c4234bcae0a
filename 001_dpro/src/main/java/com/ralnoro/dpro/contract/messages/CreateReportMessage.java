package com.ralnoro.dpro.contract.messages;

/**
 *  Event representing a request to create a report.
 */

public interface CreateReportMessage extends ReportMessage {
        
    
    /**
     *  Returns whether the contents of the report directory should be deleted.
     *
     *  @return  whether the contents of the report directory should be deleted.
     */
    public boolean getCleanReportDirectory();
    
    
    /**
     *  Returns the directory where the generated report files are saved.
     *
     *  @return  the directory where the generated report files are saved.
     */
    public String getReportDirectory();
    
    
    /**
     *  Returns the requested encoding for the report files.
     */
    public String getReportFileEncoding();
    
    /**
     *  Returns the type of report to generate.
     *
     *  @return  the type of report to generate.
     */
    public String getReportType();
    
    
    /**
     *  Returns the unique identifier for the Results associated with the 
     *  Report.
     *
     *  @return  the unique identifier for the Results associated with the 
     *           Report.
     */
    public String getResultsID();
}
