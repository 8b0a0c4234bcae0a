package com.ralnoro.dpro.service;

import com.ralnoro.dpro.common.DProUtil;

/**
 * Simple implementation of {@link ServiceInfo}.
 */
public class ServiceInfoImpl implements ServiceInfo
{
	private String	name;
	private String	description;
	private long	defaultTimeout;
	private String	host;
	private String	keywords;
	private String	command;
	private boolean	internalService;

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new ServiceInfoImpl.
	 *
	 * @param name the name of the service
	 * @param desc the description of the service, or null
	 * @param defaultTimeout the default timeout in seconds, or 0 for none
	 * @param host the host that runs the service, or null
	 * @param keywords a semicolon delimited string of keywords, or null
	 */
	public ServiceInfoImpl (String name, String desc, long defaultTimeout, String host, String keywords)
	{
		this.name = name;
		this.description = desc;
		this.defaultTimeout = defaultTimeout;
		this.host = host;
		this.keywords = keywords;
	}

	public String getCommand ()
	{
		return command;
	}

	public long getDefaultTimeout ()
	{
		return defaultTimeout;
	}

	public String getDescription ()
	{
		return description;
	}

	public String getHost ()
	{
		return host;
	}

	public String getKeywords ()
	{
		return keywords;
	}

	public String getName ()
	{
		return name;
	}

	public boolean isInternalService ()
	{
		return internalService;
	}

	public boolean matchesKeywords (String[] keywords)
	{
		return DProUtil.matchesKeywords (this.keywords, keywords);
	}

	public void setCommand (String command)
	{
		this.command = command;
	}

	public void setHost (String host)
	{
		this.host = host;
	}

	public void setIsInternalService (boolean internalService)
	{
		this.internalService = internalService;
	}
}
