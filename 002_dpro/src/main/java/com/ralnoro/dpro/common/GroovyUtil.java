package com.ralnoro.dpro.common;

/**
 * Constants related to embedding Groovy in DPRO configurations.
 */
public class GroovyUtil
{

	/**
	 * The name of the Groovy binding class.
	 */
	public static final String CLASS_NAME_BINDING = "groovy.lang.Binding";

	/**
	 * The name of the Groovy shell class.
	 */
	public static final String CLASS_NAME_GROOVY_SHELL = "groovy.lang.GroovyShell";

	/**
	 * Private constructor prevents instantiation.
	 */
	private GroovyUtil()
	{
		// do nothing
	}
}
