/*
 * Raw HashMap that also has the SerializableMap type; it adds nothing else.
 */
package com.ralnoro.dpro.common;

import java.util.HashMap;

public class SerializableHashMap extends HashMap implements SerializableMap
{
   private static final long serialVersionUID = 1L;
}
