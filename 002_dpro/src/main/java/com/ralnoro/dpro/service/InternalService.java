package com.ralnoro.dpro.service;

import com.ralnoro.dpro.service.standard.StandardServiceNames;

/**
 * An internal service is a service implemented natively by a DPRO server.
 */
public interface InternalService extends StandardServiceNames
{
}
