package com.ralnoro.dpro.service;

import com.ralnoro.dpro.common.SerializableMap;

import java.io.Serializable;

/**
 * The parameters passed to a service.
 */
public interface ServiceParms extends Serializable
{
	/**
	 * Gets the parameter map, from parameter name to value.
	 */
	public SerializableMap getParams ();
}
