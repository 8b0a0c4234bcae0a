package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.Serializable;

/**
 *  Event representing a request to show a report.
 */

public class ShowReportMessageImpl extends AbstractReportMessage 
    implements ShowReportMessage, Serializable {
    private static final long serialVersionUID = 1L;
    
    
    
    
    
    /**
     *  Creates a new instance of ShowReportMessageImpl class
     * @param hcc
     * @param reportID
     */
    public ShowReportMessageImpl(HonorContractContext hcc, String reportID) {
        // A null reportID throws NullPointerException here; no other state is added beyond the
        // report ID.
        super(hcc);
        setReportID(reportID);
    }
    
    
    
    /**
     *  Returns a string representation of object.
     *
     *  @return  string representation.
     */
    public String toString() {
        return new StringBuffer().
            append("[ShowReportMessageImpl: ").
            append("context=").append(getHonorContractContext()).
            append("; reportID=").append(getReportID()).
            append("]").
            toString();
    }
}
