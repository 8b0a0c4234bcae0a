/*
 * Identifies a contract session by the session ID, contract name and provider name fixed when the
 * context is built. The controller finds sessions by comparing them with a caller's context
 * through equals. Version strings and the original session ID are carried for reporting and play
 * no part in equality. A null provider name means the session runs locally.
 */
package com.ralnoro.dpro.controller;

import java.io.Serializable;

public class HonorContractContextImpl implements HonorContractContext, 
		Serializable
{
	private static final long serialVersionUID = 1L;

	private String contractFileName;

	private long contractSessionID;

	private String provider;

	private String clientVersion;

	private String providerVersion;

	/**
	 * -1 means unset, and getOriginalContractSessionID then falls back to contractSessionID.
	 */
	private long originalContractSessionID = -1;

	public HonorContractContextImpl(ContractSession session, String provider, 
			String providerVersion, String clientVersion)
	{
		this.contractFileName = session.getContractName();
		this.contractSessionID = session.getSessionID();
		this.provider = provider;

		setClientDPROVersion(clientVersion);
		setProviderDPROVersion(providerVersion);
	}

	/**
	 * Accepts any HonorContractContext implementation and compares session ID, contract name and
	 * provider name, treating two nulls as equal; versions and the original session ID are
	 * ignored.
	 */
	public boolean equals(Object obj)
	{
		boolean eq = false;

		if (obj instanceof HonorContractContext)
		{
			HonorContractContext hcc = (HonorContractContext)obj;
			eq = (contractSessionID == hcc.getContractSessionID()) && 
				 (((contractFileName == null) && (hcc.getContract() == null)) ||
				  ((contractFileName != null) && contractFileName.equals(hcc.getContract()))) &&
				 (((provider == null) && (hcc.getProviderName() == null)) ||
				 ((provider != null) && provider.equals(hcc.getProviderName())));
		}

		return eq;
	}

	public String getClientDPROVersion()
	{
		return clientVersion;
	}

	public String getContract()
	{
		return contractFileName;
	}

	public long getContractSessionID()
	{
		return contractSessionID;
	}

	/**
	 * E.g. after setOriginalContractSessionID(7) this returns 7; if it was never set, it returns
	 * the context's own ID.
	 */
	public long getOriginalContractSessionID()
	{
		return (originalContractSessionID != -1) ? 
				originalContractSessionID : contractSessionID;
	}

	public String getProviderDPROVersion()
	{
		return providerVersion;
	}

	public String getProviderName()
	{
		return provider;
	}

	/**
	 * Uses only the session ID, which equal contexts always share, so it agrees with equals; IDs
	 * beyond the int range are truncated.
	 */
	public int hashCode()
	{
		return (int)contractSessionID;
	}

	/**
	 * A context counts as remote exactly when a provider name was supplied.
	 */
	public boolean isRunningRemotely()
	{
		return (provider != null);
	}

	public void setClientDPROVersion(String clientDPROVersion)
	{
		this.clientVersion = clientDPROVersion;
	}

	public void setOriginalContractSessionID(long id)
	{
		originalContractSessionID = id;
	}

	public void setProviderDPROVersion(String providerDPROVersion)
	{
		this.providerVersion = providerDPROVersion;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder("[");
		sb.append("HonorContractContextImpl: ");
		sb.append("contract=").append(getContract());
		sb.append(", contractSessionID=").append(getContractSessionID());
		sb.append(", providerName=").append(getProviderName());
		sb.append(", runningRemotely=").append(isRunningRemotely());
		sb.append(", clientDPROVersion=").append(getClientDPROVersion());
		sb.append(", providerDPROVersion=").append(getProviderDPROVersion());
		sb.append(", originalContractSessionID=").append(getOriginalContractSessionID());
		sb.append("]");

		return sb.toString();
	}
}
