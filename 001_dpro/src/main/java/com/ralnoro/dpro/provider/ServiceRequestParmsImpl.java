package com.ralnoro.dpro.provider;

import com.ralnoro.dpro.common.ContainerContext;
import com.ralnoro.dpro.service.ServiceParms;

import java.io.Serializable;

public class ServiceRequestParmsImpl
implements			ServiceRequestParms, Serializable
{
	private	ContainerContext		containerContext;
	private	String					serviceName;
	private	ServiceParms serviceParams;
	private	String					clientVersion;
	private long					timeout = 0;
	private	boolean					returnServiceResults = false;
	private	boolean					failIfFailure = true;
	private	boolean					failIfTimeout = true;
	private	static final long	serialVersionUID = 1L;
	
	public String				getClientDPROVersion()
	{
		return	clientVersion;
	}
	
	public ContainerContext		getContainerContext()
	{
		return	containerContext;
	}
	
	public boolean				getFailIfFailure()
	{
		return	failIfFailure;
	}
	
	public boolean				getFailIfTimeout()
	{
		return	failIfTimeout;
	}
	
	public boolean				getReturnServiceResults()
	{
		return	returnServiceResults;
	}
	
	public String				getServiceName()
	{
		return	serviceName;
	}
	
	public ServiceParms getServiceParameters()
	{
		return	serviceParams;
	}
	
	public long					getTimeout()
	{
		return	timeout;
	}
	
	public void					setClientDPROVersion(final String clientVersion)
	{
		this.clientVersion = clientVersion;
	}
	
	public void					setContainerContext(final ContainerContext containerContext)
	{
		this.containerContext = containerContext;
	}
	
	public void					setFailIfFailure(final boolean value)
	{
		failIfFailure = value;
	}
	
	public void					setFailIfTimeout(final boolean value)
	{
		failIfTimeout = value;
	}
	
	public void					setReturnServiceResults(final boolean returnServiceResults)
	{
		this.returnServiceResults = returnServiceResults;
	}
	
	public void					setServiceName(final String serviceName)
	{
		if	(serviceName == null)
		{
			throw	new NullPointerException();
		}
		
		this.serviceName = serviceName;
	}
	
	public	void				setServiceParameters(final ServiceParms serviceParams)
	{
		this.serviceParams = serviceParams;
	}
	
	public void					setTimeout(final long timeout)
	{
		if	(timeout != -1 && timeout < 0)
		{
			throw	new IllegalArgumentException();
		}
		
		this.timeout = timeout;
	}
	
	public String				toString()
	{
		return	new StringBuffer()
			.append("[ServiceRequestParmsImpl: ")
			.append("service=")
			.append(getServiceName())
			.append("; clientVersion=")
			.append(getClientDPROVersion())
			.append("; timeout=")
			.append(getTimeout())
			.append("; returnServiceResults=")
			.append(getReturnServiceResults())
			.append("; serviceParms=")
			.append(getServiceParameters())
			.append("; container=")
			.append(getContainerContext())
			.append("; failIfFailure=")
			.append(getFailIfFailure())
			.append("; failIfTimeout=")
			.append(getFailIfTimeout())
			.append("]")
			.toString();
	}		
}
