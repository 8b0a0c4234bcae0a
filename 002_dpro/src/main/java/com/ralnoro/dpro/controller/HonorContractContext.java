/*
 * Serializable identity of one contract session run, with equals defining when two contexts refer
 * to the same session.
 */
package com.ralnoro.dpro.controller;

import java.io.Serializable;

public interface HonorContractContext extends Serializable
{
	boolean equals(Object obj);

	String getClientDPROVersion();

	String getContract();

	long getContractSessionID();

	long getOriginalContractSessionID();

	String getProviderDPROVersion();

	String getProviderName();

	boolean isRunningRemotely();
}
