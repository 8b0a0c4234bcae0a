package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.Serializable;

/**
 * Mail request for a report. The address and subject fields are plain strings, stored without any
 * parsing or validation.
 */
public class MailReportMessageImpl 
    extends AbstractReportMessage 
    implements MailReportMessage, Serializable {
    
    private String bcc;
    
    private String cc;
    
    private String from;
    
    private String subject;
    
    private String to;
    
    /**
     * Set to true by the constructor, so mail is summary-only unless a caller sets false.
     */
    private boolean summaryOnly;
    
    /**
     * False, with zipName null, until setZipReport is called. The setter changes both together so
     * that the name always goes with the flag.
     */
    private boolean doZip;
    
    private String zipName;
    
    
    
    private static final long serialVersionUID = 1L;
    
    
    
    
    /**
     *  Creates a new instance of MailReportMessageImpl class provided the HonorContractContext
     * object, and report identifier processed
     * 
     * @param hcc
     * @param reportID
     */
    public MailReportMessageImpl(HonorContractContext hcc, String reportID) {
        super(hcc);
        // A null reportID throws NullPointerException here, so construction fails.
        setReportID(reportID);
        setSummaryOnly(true);
    }
    
    
    public String getBCC() { return bcc; }
    
    
    public String getCC() { return cc; }
    
    
    public String getFrom() { return from; }
    
    
    public String getSubject() { return subject; }
    
    
    public boolean getSummaryOnly() { return summaryOnly; }
    
    
    public String getTo() { return to; }
    
    
    public String getZipName() { return zipName; }
    
    
    public boolean getZipReport() { return doZip; }
    
    
    public void setBCC(String bcc) { this.bcc = bcc; }
    
    
    public void setCC(String cc) { this.cc = cc; }
    
    
    public void setFrom(String from) { this.from = from; }
    
    
    public void setSubject(String subject) { this.subject = subject; }
    
    
    public void setSummaryOnly(boolean flag) { this.summaryOnly = flag; }
    
    
    public void setTo(String to) { this.to = to; }
    
    
    /**
     *  Sets whether the report's contents are zipped and the name to use.
     *
     *  @param  doZip      whether the report's contents are zipped.
     *  @param  zipName    the name to use when zipping up the report's contents.
     */
    public void setZipReport(boolean doZip, String zipName) {
        // zipName is stored even when doZip is false; nothing here requires a name when zipping.
        this.doZip = doZip;
        this.zipName = zipName;
    }
    
    
    /**
     *  Returns a string representation of object.
     *
     *  @return  string representation.
     */
    public String toString() {
        return new StringBuffer().
            append("[MailReportMessageImpl: ").
            append("from=").append(getFrom()).
            append("; to=").append(getTo()).
            append("; cc=").append(getCC()).
            append("; bcc=").append(getBCC()).
            append("; subject=").append(getSubject()).            
            append("; reportID=").append(getReportID()).
            append("]").
            toString();
    }
}
