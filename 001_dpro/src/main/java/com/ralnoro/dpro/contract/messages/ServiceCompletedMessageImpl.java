/*
 * Wraps the ServiceResults of a completed service together with its HonorContractContext. The
 * results are set once in the constructor and are only read afterwards. toString builds its text
 * in three stages: the context prefix, then either the service name and host or a null marker, and
 * finally the closing bracket.
 */
package com.ralnoro.dpro.contract.messages;

import com.ralnoro.dpro.controller.HonorContractContext;
import com.ralnoro.dpro.service.ServiceResults;

import java.io.Serializable;

/**
 *  ServiceCompletedMessageImpl
 *
 */

public class ServiceCompletedMessageImpl 
    extends AbstractMessage
    implements ServiceCompletedMessage, Serializable {
        
    
    private ServiceResults results;
    
    
    
    private static final long serialVersionUID = 1L;
    
    
    
    
    /**
     *  Creates a new instance of ServiceCompletedMessageImpl class
     * @param hcc
     * @param results
     */
    public ServiceCompletedMessageImpl(HonorContractContext hcc, ServiceResults results) {
        super(hcc);
        
        this.results = results;
    }
    
    
    /**
     *  Returns the service results.
     *
     *  @return  the service results.
     */
    public ServiceResults getServiceResults() { return results; }
    
    
    /**
     *  String representation of object.
     *
     *  @return  string representation.
     */
    public String toString() {
        String temp = new StringBuffer().
            append("[ServiceCompletedMessageImpl: ").
            append("context=").append(getHonorContractContext()).
            toString();        
        
        // Only results itself is checked for null here; the value returned by getServiceInfo() is
        // used directly to read the host.
        if (results != null) {
            temp = new StringBuffer().
                append(temp).
                append(", service=").append(results.getServiceName()).
                append(", server=").append(results.getServiceInfo().getHost()).
                toString();
        } else {
            // When results is null, the text ", results==null" takes the place of the service and
            // server fields, so toString still completes.
            temp = new StringBuffer().
                append(temp).
                append(", results==null").
                toString();
        }
                
        temp = new StringBuffer().
            append(temp).
            append("]").
            toString();
        
        return temp;
    }
}
