/*
 * Checked exception whose fixed message reports an invalid connector URL and says how to create a
 * new one.
 */
package com.pelroza.reports.exception;

public class InvalidTableauURLException extends Exception {

	@Override
	public String getMessage() {
		return "The connector URL seems to be invalid. Please create a new URL by logging into JIRA and clicking \"AIO Tableau > Create Connector\" from top-level menu.";
	}

}
