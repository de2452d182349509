/*
 * Checked exception whose fixed message reports an access code that fails to validate the
 * connector URL.
 */
package com.pelroza.reports.exception;

public class InvalidAccessCodeException extends Exception {

	@Override
	public String getMessage() {
		return "We are unable to validate this Web Data Connector URL with the given Access Code. Please check the URL and Access Code.";
	}

}
