/*
 * Unchecked exception for a result file judged invalid, built from either a message or a cause.
 */
package com.ralnoro.dpro.results;

public class InvalidResultFileException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public InvalidResultFileException(String message) {
		super(message);
	}

	public InvalidResultFileException(Throwable cause) {
		super(cause);
	}
}
