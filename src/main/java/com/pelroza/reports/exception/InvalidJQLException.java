/*
 * MalformedURLException subtype carrying a caller-supplied message, returned unchanged by
 * getMessage.
 */
package com.pelroza.reports.exception;

import java.net.MalformedURLException;

public class InvalidJQLException extends MalformedURLException {

	private String message;

	public InvalidJQLException(String message) {
		this.message = message;
	}

	@Override
	public String getMessage() {
		return this.message;
	}

}
