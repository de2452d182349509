/*
 * Checked exception whose fixed message reports a wrong JIRA username or password.
 */
package com.pelroza.reports.exception;

public class AuthenticationException extends Exception {

	@Override
	public String getMessage() {
		return "Sorry, your JIRA username and password are incorrect - please try again.";
	}

}
