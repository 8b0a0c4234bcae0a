package com.ralnoro.dpro.provider;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.service.ServiceParms;

import java.io.Serializable;

/**
 * The ServiceRequestParms interface provides passing parameters to
 * the Provider.serviceRequest method.
 *
 * 
 */
public interface ServiceRequestParms extends Serializable {
	/** 
     * Used as the value of GetTimeout indicating a timeout was not specified.
     */
	public static final long NO_TIMEOUT_SPECIFIED = -1;
	
	/**
    * Returns the version of the client.
    *
    * @return The version of the client; null indicates unknown.
    */

	public String getClientDPROVersion ();
   /**
    * Returns the ContainerContext that denotes the context for which
    * the service is running.
    *
    * @return  the ContainerContext
    *
    */
   public ContainerContext getContainerContext();

   /**
     * Returns a value that is true if an exception should be thrown if the
     * status of the service indicates failure (STATUS_FAIL), otherwise false.
     *
     * @return boolean
     *
     */
   public boolean getFailIfFailure();

   /**
     * Returns a value that is true if service processing should not be
     * allowed to continue if a timeout occurs.  Otherwise, false is returned.
     *
     * @return boolean
     *
     */
   public boolean getFailIfTimeout();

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
    public boolean getReturnServiceResults ();

   /**
     * Returns the service name.
     *
     * @return The service name
     *
     */
   public String getServiceName();


   /**
     * Returns the service parameters to be used in processing
     * the service.
     *
     * @return ServiceParms
     *
     */
   public ServiceParms getServiceParameters();

   /**
     * Returns the number of milliseconds to wait for the service to finish
     * processing the service request.  If GetReturnServiceResults is
     * true or GetFailIfTimeout is true, then the call will not exceed
     * this timeout.  If GetReturnServiceResults is false and
     * GetFailIfTimeout is false, the timeout value will be ignored.
     *
     * If GetTimeout is NO_TIMEOUT_SPECIFIED (-1) and GetReturnServiceResults is
     * true or GetFailIfTimeout is true, the default provider timeout will
     * let the service request time out.  If indefinite waiting is desired, the
     * client should provide a high value for GetTimeout, recognizing that networks
     * do timeout after a while and the client may receive a network error.
     *
     * @return long
     *
     */
   public long getTimeout();


    /**
     * Sets the client DPRO version.
     *
     * @param version The version of the client
     *
     */
    public void setClientDPROVersion(String version);

   /**
    * Sets the ContainerContext for the service execution.
    *
    * @param containerContext the ContainerContext for which
    *                         the service is running
    */
   public void setContainerContext
           (ContainerContext containerContext);

   /**
     * Sets a value that indicates whether to throw an exception if the
     * status of the service indicates failure (STATUS_FAIL) when the service
     * request finishes.  This applies only to
     * {@link #getReturnServiceResults synchronous} service requests because
     * an asynchronous service request will not fail until its results are
     * polled.
     *
     * @param failIfFailure  boolean
     *
     */
   public void setFailIfFailure(boolean failIfFailure);


   /**
     * Sets a value that indicates whether to throw an exception if a timeout
     * occurs before the service is completed.
     *
     * @param failIfTimeout  boolean
     *
     */
   public void setFailIfTimeout(boolean failIfTimeout);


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
    public void setReturnServiceResults (boolean returnServiceResults);


    /**
     * Sets the service name to be executed.
     *
     * @param serviceName   String representing the Service name
     *
     * @exception NullPointerException   if service name is null
     */
    public void setServiceName (String serviceName);

    /**
     * Sets the service parameters to be used in processing
     * the service.
     *
     * @param parms   ServiceParms
     *
     */
    public void setServiceParameters (ServiceParms parms);

    /**
     * Sets the number of milliseconds to wait for the service to finish
     * processing the service request if this call is to be synchronous.  If
     * the specified timeout number of milliseconds elapse without finishing,
     * the call will be deemed asynchronous and processing will continue in
     * the background.  The client will be returned control, and the results
     * can be obtained by polling. For examples, please refer to the
     * {@link Provider#poll(HonorContractContext)}.
     *
     * @param timeout long
     *
     * @exception IllegalArgumentException   if timeout is negative and not equal to 
     *                                       {@link ServiceRequestParms#NO_TIMEOUT_SPECIFIED}
     *
     * @see #getTimeout()
     * @see #NO_TIMEOUT_SPECIFIED
     */
    public void setTimeout (long timeout);
    
}
