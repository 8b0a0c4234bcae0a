/*
 * Marker type joining Map and Serializable, so one declared type demands both.
 */
package com.ralnoro.dpro.common;

import java.io.Serializable;
import java.util.Map;

public interface SerializableMap extends Map, Serializable
{

}
