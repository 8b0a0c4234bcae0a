package com.ralnoro.dpro.contract.messages;

/**
 * <code>ShowReportMessage</code> requests that a specified report be made visible.
 * 
 */
public interface ShowReportMessage extends ReportMessage {

}
