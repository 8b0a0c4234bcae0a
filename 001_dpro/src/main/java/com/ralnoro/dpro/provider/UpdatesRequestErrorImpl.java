package com.ralnoro.dpro.provider;

import java.io.Serializable;

class		UpdatesRequestErrorImpl
implements		UpdatesRequestError, Serializable
{
	private int updatesNotInstalledReason;
	private String unknownErrorDesc;
	
  private	static final long	serialVersionUID = 1L;
	
	public 							 UpdatesRequestErrorImpl()
	{
		setUpdatesNotInstalledReason(1);
	}
	
	public                     UpdatesRequestErrorImpl(final String unknownErrorDesc)
	{
		setUpdatesNotInstalledReason(-1);
		setUnknownErrorDesc(unknownErrorDesc);
	}
	
	public String				getUnknownErrorDesc()
	{
		return	unknownErrorDesc;
	}
	
	public int					getUpdatesNotInstalledReason()
	{
		return	updatesNotInstalledReason;
	}
	
	public void					setUnknownErrorDesc(final String desc)
	{
		this.unknownErrorDesc = desc;
	}
	
	public void					setUpdatesNotInstalledReason(final int updateNotInstalledReason)
	{
		this.updatesNotInstalledReason = updateNotInstalledReason;
	}
	
	public String				toString()
	{
		return	new StringBuffer()
			.append("[UpdatesRequestErrorImpl: updatesNotInstalledReason=")
			.append(getUpdatesNotInstalledReason())
			.append("; unknownErrorDesc=")
			.append(getUnknownErrorDesc())
			.append("]")
			.toString();
	}
}
