/*
 * Signals that more than one tenant matches a client key and add-on key. ExceptionHandler shows
 * its message to the user but, unlike most shown types, also logs it and may e-mail it.
 */
package com.pelroza.reports.exception;

public class MultipleTenantsFoundException extends Exception {

	private static final long serialVersionUID = -904662550034097658L;
	String clientKey, addOnKey;

	public MultipleTenantsFoundException(String clientKey, String addOnKey) {
		this.clientKey = clientKey;
		this.addOnKey = addOnKey;
	}

	@Override
	public String getMessage() {
		return "More than one tenants found for ClientKey:" + clientKey + ", AddOnKey: " + addOnKey;
	}

}
