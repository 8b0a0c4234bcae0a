package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;

/**
 *  The abstract base class for all Report related Messages within the 
 *  system.
 *
 *  @see ReportMessage
 */

abstract class AbstractReportMessage extends AbstractMessage implements ReportMessage {
    /**
     * Null until setReportID succeeds. Because the setter rejects null, a value once set can never
     * go back to null.
     */
    private String reportID;
            
    
    
    /**
     *  Creates a new instance of AbstractReportMessage class 
     * @param hcc
     */
    protected AbstractReportMessage(HonorContractContext hcc) {
        super(hcc);
    }
    
    /**
     *  Returns the report identifier. 
     *
     *  @return  the report identifier.
     */
    public String getReportID() { return reportID; }
    
    
    /**
     *  Sets the report identifier.
     *
     *  @param  reportID  the new report identifier.
     *
     *  @throws  NullPointerException  if the new report identifier is null.
     */
    public void setReportID(String reportID) {
        // Rejects null here so that subclass constructors calling this setter fail at construction
        // rather than later.
        if (reportID == null) {
            throw new NullPointerException("reportID cannot be null");
        } else {
            this.reportID = reportID;
        }
    }
}
