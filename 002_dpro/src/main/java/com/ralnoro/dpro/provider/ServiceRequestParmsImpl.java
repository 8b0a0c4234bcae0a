package com.ralnoro.dpro.provider;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.service.ServiceParms;

import java.io.Serializable;

/**
 * This class provides a passing mechanism to the Provider.serviceRequest
 * method.
 *
 */
public class ServiceRequestParmsImpl
    implements ServiceRequestParms, Serializable {
    private ContainerContext containerContext;
    private String clientVersion;
    private String serviceName;
    private ServiceParms serviceParams;
    /**
     * Defaults to 0, not NO_TIMEOUT_SPECIFIED, so an untouched object asks for a zero wait rather
     * than the provider default.
     */
    private long timeout = 0;
    /**
     * Failure and timeout both raise exceptions by default; results are returned by reference
     * unless changed.
     */
    private boolean failIfFailure = true;
    private boolean failIfTimeout = true;
    private boolean returnServiceResults = false;

    /**
     * Kept fixed so serialized requests still deserialize on the provider; changing it breaks
     * exchange with peers that use 1L.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Returns the version of the client.
     *
     * @return The version of the client; null indicates unknown.
     */
    public String getClientDPROVersion () {
        return clientVersion;
    }

    /**
     * Returns the ContainerContext that denotes the context for which
     * the service is running.
     *
     * @return  the ContainerContext
     *
     */
    public ContainerContext getContainerContext () {
        return containerContext;
    }




   /**
     * Returns a value that is true if an exception should be thrown if the
     * status of the service indicates failure (STATUS_FAIL), otherwise false.
     *
     * @return boolean
     *
     */
   public boolean getFailIfFailure() {
    return failIfFailure;
  }

   /**
     * Returns a value that is true if service processing should not be
     * allowed to continue if a timeout occurs.  Otherwise, false is returned.
     *
     * @return boolean
     *
     */
   public boolean getFailIfTimeout() {
    return failIfTimeout;
  }

    /**
     * Returns the flag indicating whether the caller wants the
     * ServiceResults object to be returned by reference or by value.  If
     * false, then the result will be returned by reference.  Otherwise,
     * it will be returned by value.  Refer to the
     * {@link Provider#serviceRequest Provider.serviceRequest} method for
     * additional details about return of service results.
     *
     * @return The flag indicating whether ServiceResults object is returned by value (true) or reference (false).
     */
    public boolean getReturnServiceResults () {
        return returnServiceResults;
    }

    /**
     * Gets the name of the service to execute.
     *
     * @return  The service name.
     */
    public String getServiceName () {
        return serviceName;
    }

    /**
     * Gets the service parameters to be used in processing
     * the service.
     *
     * @return The service parameters.
     *
     */
    public ServiceParms getServiceParameters () {
        return serviceParams;
    }

    /**
     * Returns the number of milliseconds to wait for the service to finish
     * processing the service request.
     *
     * @return long
     *
     */
    public long getTimeout () {
        // May return -1 (NO_TIMEOUT_SPECIFIED); callers must treat it as "use the provider
        // default", not as a wait time.
        return timeout;
    }


    /**
     * Sets the client DPRO version.
     *
     * @param version The version of the client
     *
     */
    public void setClientDPROVersion(String version) {
      this.clientVersion = version;
    }

    /**
     * Sets the ContainerContext for the service execution.
     *
     * @param containerContext the ContainerContext for which
     *                         the service is running
     */
    public void setContainerContext
            (ContainerContext containerContext) {
        // Stored by reference; null is accepted.
        this.containerContext = containerContext;
    }




   /**
    * Sets a flag that indicates if an exception should be thrown if
    * the status of the service indicates failure (STATUS_FAIL).
    *
    * @param flag A value that is true if an exception should
    * 									be thrown, otherwise false.
    * 
    */
   public void setFailIfFailure(boolean flag) {
    this.failIfFailure = flag;
  }

   /**
    * Sets a flag that indicates if an exception should be thrown if
    * the service timed out.
    * 
    * @param flag   A value that is true if an exception should be thrown, otherwise false.
    * 
    */
   public void setFailIfTimeout(boolean flag) {
    this.failIfTimeout = flag;
   }

    /**
     * Sets the flag indicating whether the caller wants the
     * ServiceResults object to be returned by reference or by value.  If
     * false, then the result will be returned by reference.  Otherwise,
     * it will be returned by value.  Refer to the
     * {@link Provider#serviceRequest Provider.serviceRequest} method for
     * additional details about return of service results.
     *
     * <strong>Note:</strong> even if ServiceResults are returned by reference,
     * it will be returned by value when it completes before the timeout (see
     * {@link #getTimeout timeout}) specified for the call.
     *
     * @param returnServiceResults The flag indicating whether ServiceResults object is returned by value
     *                             (true) or reference (false).
     */
    public void setReturnServiceResults (boolean returnServiceResults) {
        this.returnServiceResults = returnServiceResults;
    }

    /**
     * Sets the name of the service to execute.
     *
     * @param serviceName   String representing the Service name
     *
     * @exception NullPointerException   if service name is null
     */
    public void setServiceName (String serviceName) {
        // Rejects null up front, so serviceName is null only if this setter was never called.
        if ( serviceName == null ) throw new NullPointerException();
        this.serviceName = serviceName;
    }

    /**
     * Sets the service parameters to be used in processing
     * the service.
     *
     * @param serviceParams   ServiceParms
     *
     */
    public void setServiceParameters (ServiceParms serviceParams) {
        // Stored by reference; null is accepted and toString prints it as "null".
        this.serviceParams = serviceParams;
    }

    /**
     * Sets the number of milliseconds to wait for the service to finish
     * processing the service request if this call is to be synchronous.  If
     * the specified timeout number of milliseconds elapse without finishing,
     * the call will be deemed asynchronous and processing will continue in
     * the background.  The client will be returned control, and the results
     * can be obtained by polling. For examples, please refer to the
     * {@link Provider#poll(HonorContractContext)}.
     *
     * @param timeout The timeout.
     *
     * @exception IllegalArgumentException   if timeout is negative and not equal to
     *                                       {@link ServiceRequestParms#NO_TIMEOUT_SPECIFIED}
     *
     * @see #getTimeout()
     * @see #NO_TIMEOUT_SPECIFIED
     */
    public void setTimeout (long timeout) {
        // Accepts 0, positive values and exactly -1. For example, -2 throws
        // IllegalArgumentException and the previous timeout is kept.
        if ( timeout != NO_TIMEOUT_SPECIFIED && timeout < 0 ) throw new IllegalArgumentException();
        this.timeout = timeout;
    }

    /**
     * Returns a string representation of this object.
     * 
     * @return string representation of object
     */
    public String toString () {
    	// Includes the toString output of the service parameters and the container context.
    	return "[ServiceRequestParmsImpl:" +
	    " service=" + getServiceName() +
	    "; clientVersion=" + getClientDPROVersion() +
	    "; timeout=" + getTimeout() +
	    "; returnServiceResults=" + getReturnServiceResults() +
	    "; serviceParms=" + getServiceParameters() +
	    "; container=" + getContainerContext() +
	    "; failIfFailure=" + getFailIfFailure() +
	    "; failIfTimeout=" + getFailIfTimeout() +
	    "]";
    }
    
}
