/*
 * Holds a text message and an integer logging level for the HonorContractContext given to the base
 * class. Both values can still be changed through their setters after construction, and toString
 * prints the context, message and level together.
 */
package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.Serializable;

/**
 *  InfoMessageImpl.
 *
 */
public class InfoMessageImpl extends AbstractMessage 
    implements InfoMessage, Serializable {
    private static final long serialVersionUID = 1L;
    
    
    
    
    
    private String message;
    private int loggingLevel;
    
    
    
    
    /**
     *  Creates a new instance of InfoMessageImpl class
     * @param hcc
     * @param message
     */
    public InfoMessageImpl(HonorContractContext hcc, String message) {
        super(hcc);
        
        this.message = message;
        // A new message has level -1 until setLoggingLevel is called, so getLoggingLevel returns
        // -1 for a message whose level was never set.
        loggingLevel = -1;
    }
    
    
    public int getLoggingLevel() {
        return loggingLevel;
    }
    
    public String getMessage() {
        return message;
    }
    
    
    public void setLoggingLevel(int level) {
        loggingLevel = level;
    }
    
    
    public void setMessage(String msg) {
        message = msg;
    }
    
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        
        sb.append("[InfoMessageImpl: ");
        sb.append("context=").append(getHonorContractContext());
        sb.append(", message=").append(message);
        sb.append(", loggingLevel=").append(loggingLevel);
        sb.append("]");
        
        return sb.toString();
    }
}
