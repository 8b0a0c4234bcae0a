package com.ralnoro.dpro.service;

import com.ralnoro.dpro.common.SerializableHashMap;
import com.ralnoro.dpro.common.SerializableMap;

/**
 * Simple implementation of {@link ServiceParms}. Callers fill in or replace
 * the public {@link #params} map directly.
 */
public class ServiceParmsImpl implements ServiceParms
{
	/**
	 * The parameter map, from parameter name to value.
	 */
	public SerializableMap params = new SerializableHashMap ();

	private static final long serialVersionUID = 1L;

	public ServiceParmsImpl ()
	{
	}

	public SerializableMap getParams ()
	{
		return params;
	}
}
