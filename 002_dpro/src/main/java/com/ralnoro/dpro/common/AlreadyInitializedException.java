/*
 * Checked exception carrying no message or data beyond its serialization version.
 */
package com.ralnoro.dpro.common;

public class AlreadyInitializedException extends Exception {
	private static final long serialVersionUID = 1L;
}
