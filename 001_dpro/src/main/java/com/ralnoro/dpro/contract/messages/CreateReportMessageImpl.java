package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.Serializable;

/**
 *  Implementation of the CreateReportMessage interface.
 *
 *  @see CreateReportMessage
 */

public class CreateReportMessageImpl 
    extends AbstractReportMessage 
    implements CreateReportMessage, Serializable {

    /**
     * Defaults to true in the constructor, so the directory is cleaned unless a caller sets false.
     */
    private boolean cleanReportDir;
    
    /**
     * Null after construction until setReportDirectory is called; null is accepted.
     */
    private String reportDir;
    
    /**
     *  Requested output encoding for reports.
     */
    private String reportFileEncoding;
    
    /**
     * Both stay null until their setters are called; nothing here checks their values.
     */
    private String reportType;
    /**
     * Never null after construction, because the constructor routes through setResultsID.
     */
    private String resultsID;
    
    
    
    private static final long serialVersionUID = 1L;
    
    
    
    
    /**
     *  Creates a new instance of CreateReportMessageImpl class provided the HonorContractContext
     * object, resultsID, and reportID provided
     * 
     * @param hcc
     * @param resultsID
     * @param reportID
     */
    public CreateReportMessageImpl(HonorContractContext hcc, String resultsID, 
                                   String reportID) {
        super(hcc);
        
        // Both IDs are checked here: a null resultsID or reportID throws NullPointerException, so
        // construction fails.
        setResultsID(resultsID);
        setReportID(reportID);
        // Sets the defaults explicitly: no directory, and cleaning on.
        setReportDirectory(null);
        setCleanReportDirectory(true);
    }
    
    
    /**
     *  Returns whether the contents of the report directory should be deleted.
     *
     *  @return  whether the contents of the report directory should be deleted.
     */
    public boolean getCleanReportDirectory() { return cleanReportDir; }
    
    
    /**
     *  Returns the directory where the generated report files are saved.
     *
     *  @return  the directory where the generated report files are saved.
     */
    public String getReportDirectory() { return reportDir; }
    
    
    /**
     *  Returns the requested encoding for the report files.
     * 
     * @return String
     */    
    public String getReportFileEncoding() {
        return reportFileEncoding;
    }
    
    
    /**
     *  Returns the type of report to generate.
     *
     *  @return  the type of report to generate.
     */
    public String getReportType() { return reportType; }
    
    
    /**
     *  Returns the unique identifier for the Results associated with the 
     *  Report.
     *
     *  @return  the unique identifier for the Results associated with the 
     *           Report.
     */
    public String getResultsID() { return resultsID; }
    
    
    /**
     *  Sets whether the contents of the report directory should be deleted.
     *
     *  @param  clean  the new value for the clean report directory flag.
     */
    public void setCleanReportDirectory(boolean clean) {
        this.cleanReportDir = clean;
    }
    
    
    /**
     *  Sets the path to where the generated report files are saved.
     *
     *  @param  dir  the new directory.
     */
    public void setReportDirectory(String dir) { this.reportDir = dir; }
    
    
    /**
     *  Sets the requested encoding for the report files.
     *  
     * @param encoding
     */
    public void setReportFileEncoding(String encoding) {
        this.reportFileEncoding = encoding;
    }    
    
    
    /**
     *  Sets the type of report to generate.
     *
     *  @param  newType  new report type.
     */
    public void setReportType(String newType) { this.reportType = newType; }
    
    
    /**
     *  Sets the unique identifier for the Results associated with the Report.
     *
     *  @param  resultsID  the unique identifier for the Results associated 
     *                     with the Report.
     *
     *  @throws  NullPointerException  if Results identifier is <code>null</code>.
     */
    public void setResultsID(String resultsID) {
        // Throws with no message text, unlike setReportID.
        if (resultsID == null) throw new NullPointerException();
        
        this.resultsID = resultsID;
    }
    
    
    /**
     *  Returns a string representation of object.
     *
     *  @return  string representation.
     */
    public String toString() {
        return new StringBuffer().
            append("[CreateReportMessageImpl: context=").
            append(getHonorContractContext()).
            append("; resultsID=").append(getResultsID()).
            append("; reportID=").append(getReportID()).
            append("; reportType=").append(getReportType()).
            append("; reportDir=").append(getReportDirectory()).
            append("; cleanReportDir=").append(getCleanReportDirectory()).
            append("]").
            toString();
    }
}
