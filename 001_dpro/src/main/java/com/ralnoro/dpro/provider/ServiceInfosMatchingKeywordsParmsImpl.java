package com.ralnoro.dpro.provider;

import com.ralnoro.dpro.common.DProUtil;

import java.io.Serializable;

public class ServiceInfosMatchingKeywordsParmsImpl
implements				ServiceInfosMatchingKeywordsParms, Serializable
{
	private	String[]	keywords;
	private	String	clientVersion;
	
	private	static final long	serialVersionUID = 1L;	
	
	public				ServiceInfosMatchingKeywordsParmsImpl()
	{
	}
	
	public				ServiceInfosMatchingKeywordsParmsImpl(final String[] keywords)
	{
		setKeywords(keywords);
	}
	
	public String				getClientDPROVersion()
	{
		return	clientVersion;
	}
	
	public	String[]			getKeywords()
	{
		return	DProUtil.cloneStringArray(keywords);
	}
	
	public void					setClientDPROVersion(final String clientVersion)
	{
		this.clientVersion = clientVersion;
	}
	
	public void				setKeywords(final String[] keywords)
	{
		if	(keywords == null)
		{
			this.keywords = null;
		}
		else
		{
			int	count = keywords.length;
			this.keywords = new String[count];
		
			for	(int i = 0; i < count; ++i)
			{
				this.keywords[i] = keywords[i];
			}
		}
	}
}
