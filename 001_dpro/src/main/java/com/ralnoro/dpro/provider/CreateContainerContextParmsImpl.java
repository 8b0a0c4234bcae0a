package com.ralnoro.dpro.provider;

import java.io.Serializable;

public class CreateContainerContextParmsImpl
implements CreateContainerContextParms, Serializable
{
	private	String	clientVersion;
	private String  contractID;
	private long  contractSessionID;
	private	String	dir;
	private	boolean	isRootDir;
	private int lifespan;
	
	private	static final long	serialVersionUID = 1L;
	
	public						CreateContainerContextParmsImpl()
	{
		this(null);
	}
	
	public						CreateContainerContextParmsImpl(final String clientDPROVersion)
	{
		setClientDPROVersion(clientDPROVersion);
	}
	
	public	String				getClientDPROVersion()
	{
		return clientVersion;
	}
	
	public	String  getContractID()
	{
		return contractID;
	}
	
	public	long  getContractSessionID()
	{
		return contractSessionID;
	}
				
   	public	String				getDirectory()
	{
		return dir;
	}
	
   	public	boolean				getIsRootDir()
	{
		return isRootDir;
 	}
   			
   	public	int getLifespan()
   	{
   		return lifespan;
   	}
				
	public	void				setClientDPROVersion(final String clientVersion)
	{
		this.clientVersion = clientVersion;
	}
			
	public	void    setContractID(final String contractID)
	{
		this.contractID = contractID;
	}
			
	public	void    setContractSessionID(final long contractSessionID)
	{
		this.contractSessionID = contractSessionID;
	}
			
   	public	void				setDirectory(final String dir)
	{
		this.dir = dir;
	}
				
   	public	void				setIsRootDir(boolean isRootDir)
	{
		this.isRootDir = isRootDir;
	}
   			
	public	void                setLifespan(int lifespan)
	{
		this.lifespan = lifespan;
	}
   			
	public String				toString()
	{
		return	new StringBuffer()
			.append("[CreateContainerContextParmsImpl: clientDPROVersion=")
			.append(getClientDPROVersion())
			.append("; contractID=")
			.append(getContractID())
			.append("; contractSessionID=")
			.append(getContractSessionID())
			.append("; directory=")
			.append(getDirectory())
			.append("; lifeSpan=")
			.append(getLifespan())
			.append("; rootDir=")
			.append(getIsRootDir())
			.append("]")
			.toString();
	}		
}
