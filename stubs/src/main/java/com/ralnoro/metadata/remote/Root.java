// Stand-in for the vendor metadata API's com.ralnoro.metadata.remote.Root,
// the base type of every metadata object. DPRO only names it as a return type.
package com.ralnoro.metadata.remote;

/**
 * Base type of the metadata objects held by the in-memory stand-in.
 */
public interface Root
{
}
