package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;

import java.io.Serializable;

/**
 *  DPROSystemMessage
 *
 */

public class DPROSystemMessageImpl 
    extends AbstractMessage
    implements DPROSystemMessage, Serializable {
    
    /**
     * May be null; toString then prints "null".
     */
    private String message;
    /**
     * False unless setServerShuttingDown(true) is called. False means the message is a general
     * system message rather than a shutdown notice.
     */
    private boolean serverShuttingDown;
    
    
    private static final long serialVersionUID = 1L;
    
    
    
    
    /**
     *  Creates a new instance of DPROSystemMessageImpl class
     * @param hcc
     * @param message
     */
    public DPROSystemMessageImpl(HonorContractContext hcc, String message) {
        super(hcc);
        
        this.message = message;
    }
    
    
    /**
     *  Returns the message associated with the Event.
     *
     *  @return  the message associated with the Event.
     */
    public String getMessage() { return message; }
    
    
    /**
     * DPROSystemMessage can refer to a server shutdown; if not so, then it is a more broadly defined
     * DPRO system message.
     * @return boolean
     */
    public boolean isServerShuttingDown() { return serverShuttingDown; }
    
    
    /**
     * The only way to mark this message as a shutdown notice.
     */
    public void setServerShuttingDown(boolean flag) {
        this.serverShuttingDown = flag;
    }
    
    
    /**
     *  String representation of object.
     *
     *  @return  string representation.
     */
    public String toString() {
        return new StringBuffer().
            append("[DPROSystemMessageImpl: ").
            append("context=").append(getHonorContractContext()).
            append(", message=").append(getMessage()).
            append(", serverShuttingDown=").append(isServerShuttingDown()).
            append("]").
            toString();
    }
}
