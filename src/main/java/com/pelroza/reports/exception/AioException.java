/*
 * Checked base class for the application's own errors, with an optional message.
 */
package com.pelroza.reports.exception;

public class AioException extends Exception {

	private static final long serialVersionUID = -7355231834019177104L;

	public AioException() {
		super();
	}
	public AioException(String message) {
		super(message);
	}
}
