package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.Serializable;

/**
 *  Implementation of the LoadReportMessage interface.
 *
 *  @see LoadReportMessage
 */

public class LoadReportMessageImpl 
    extends AbstractReportMessage 
    implements LoadReportMessage, Serializable {
    
    
    /**
     * The directory and report type are stored as given and may be null.
     */
    private String dir;
    
    private String reportType;
    
    
    
    private static final long serialVersionUID = 1L;
    
    
    
    
    /**
     *  Creates a new instance of LoadReportMessageImpl class provided the HonorContractContext
     * object, directory, reportID, and reportType provided
     *
     * @param  dir  directory containing the Report to load.
     */
    public LoadReportMessageImpl(HonorContractContext hcc, String dir, 
                                 String reportID, String reportType) {
        
        super(hcc);
        setDirectory(dir);
        // A null reportID throws NullPointerException here, so construction fails.
        setReportID(reportID);
        setReportType(reportType);
    }
    
    
    /**
     *  Returns the path to the directory containing the contents of
     *  the Report being loaded.
     *
     *  @return  the path to the directory containing the contents of
     *           the Report being loaded.
     */
    public String getDirectory() { return dir; }
    
    
    public String getReportType() { return reportType; }
    
    
    /**
     *  Sets the path to the directory containing the contents of the
     *  Report being loaded.
     *
     *  @param  dir  path to the directory containing the contents of 
     *               the Report being loaded.
     */
    public void setDirectory(String dir) { this.dir = dir; }
    
    
    /**
     *  Sets the report type for a report.
     *
     *  @param  type  the new report type
     */
    public void setReportType(String type) {
        this.reportType = type;
    }
    
    
    /**
     *  Returns a string representation of object.
     *
     *  @return  string representation.
     */
    public String toString() {
        // Prints the directory, report ID and type only.
        return new StringBuffer().
            append("[LoadReportMessageImpl: ").
            append("dir=").append(getDirectory()).
            append("; reportID=").append(getReportID()).
            append("; reportType=").append(getReportType()).            
            append("]").
            toString();
    }
}
